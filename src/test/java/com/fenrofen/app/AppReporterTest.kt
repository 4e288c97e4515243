/*
 * Tests AppReporter against a TestBackend. Install reports repeat until an answer has ok true, and
 * active reports are sent once per stored date. Event reports try each path on a base before
 * moving to the next base. Also covered are the device hash and ChannelResolver's fallback when
 * the app has no meta-data.
 */
package com.fenrofen.app

import android.content.Context
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppReporterTest {
    private val backend = TestBackend()
    private val context = RuntimeEnvironment.getApplication()
    private val channel = ChannelInfo("official", "OFFICIAL")

    @After
    fun tearDown() = backend.close()

    @Test
    fun installReportedUntilItSucceedsAndActiveOnceADay() {
        // These are the preference file and keys AppReporter writes. The test reads them to see
        // which reports counted as done.
        val prefs = context.getSharedPreferences("webshell_app_reporter", Context.MODE_PRIVATE)
        fun count(kind: String) = backend.requestsTo("/api/app_report_$kind.php").size
        // An answer of ok false leaves install_reported unset, while the active answer "{}" is
        // enough for last_active_date to be stored.
        backend.answer("/api/app_report_install.php", """{"ok":false}""")
        backend.answer("/api/app_report_active.php", "{}")
        AppReporter.reportInstallAndActive(context, channel, "http://a.example")
        idleUntil("active report") { prefs.contains("last_active_date") }
        assertFalse(prefs.getBoolean("install_reported", false))

        backend.answer("/api/app_report_install.php", """{"ok":true}""")
        AppReporter.reportInstallAndActive(context, channel, "http://a.example")
        idleUntil("install report") { prefs.getBoolean("install_reported", false) }
        // Gives a stray second active report time to arrive before the test checks that the same
        // day produced only one.
        Thread.sleep(500)
        assertEquals(1, count("active"))

        val installs = count("install")
        // Moving the stored date to a past day makes the next call count as a new day. Install is
        // not sent again because it is already recorded.
        prefs.edit().putString("last_active_date", "2000-01-01").commit()
        AppReporter.reportInstallAndActive(context, channel, "http://a.example")
        idleUntil("next day's active report") { count("active") == 2 }
        assertEquals(installs, count("install"))
    }

    @Test
    fun failedAnswersMoveOnToNextPathThenNextBase() {
        // c is marked as current. The preferred base is passed with a path, "/x", and only its
        // base is tried.
        DomainFailoverManager.saveKnownDomains(context, listOf("http://c.example", "http://b.example"))
        DomainFailoverManager.markDomainSuccess(context, "http://c.example")
        // On a, the first path answers ok false and the second answers plain text, and both count
        // as failures; the third path gets a 404. c has no answers at all. b's empty 200 answer
        // counts as success.
        backend.answer("a.example/api/app_report_event.php", """{"ok":false}""")
        backend.answer("a.example/api/app_report_event", "done")
        backend.answer("b.example/api/app_report_event.php", "")
        AppReporter.reportEvent(context, channel, "e", null, "http://a.example/x")
        idleUntil("success on b") { DomainFailoverManager.getCurrentBaseUrl(context) == "http://b.example" }
        val paths = listOf("/api/app_report_event.php", "/api/app_report_event", "/api/app/report_event.php")
        // Expected order: all three paths on a (the preferred base), then all three on c (the
        // current base), then only the first path on b.
        assertEquals(listOf("a.example", "c.example").flatMap { host -> paths.map { host + it } } + ("b.example" + paths[0]),
            backend.requests.map { it.host + it.path })
    }

    @Test
    fun deviceHashIsSha256HexOfIdAndBuild() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        // SHA-256 of "abc|robolectric|robolectric|robolectric": Robolectric's brand, model and device.
        assertEquals("a8edb7e229583cda85d53dc5637953473d445dfc915e075f72198f6eb4bf8219", AppReporter.getDeviceHash(context))
    }

    @Test
    fun channelIsOfficialWithoutMetaData() {
        // With the app's meta-data cleared, ChannelResolver falls back to the official channel.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo.metaData = null
        assertEquals(ChannelInfo("official", "OFFICIAL"), ChannelResolver.resolve(context))
    }
}
