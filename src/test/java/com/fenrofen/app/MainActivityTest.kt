/*
 * Drives MainActivity under Robolectric with a TestBackend that serves a seed bootstrap and
 * successful report endpoints. Each test launches the activity and waits for the first loadUrl,
 * then checks views, the user agent, update dialogs, started intents, failover and the chrome
 * client. No page really loads, so errors and chrome events are sent straight to the clients the
 * activity installed.
 */
package com.fenrofen.app

import android.app.AlertDialog
import android.content.Intent.ACTION_VIEW
import android.net.Uri
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The seed answer is matched by path alone, so any host gets it. Its home is a.example, and
     * its domain list adds b. The report endpoints answer ok true so that reports do not retry.
     */
    private val backend = TestBackend().apply {
        answer("/bootstrap.json", """{"data":{"home_url":"http://a.example/h","title":"Site","ua_suffix":"Site/2","domains":["http://b.example"]}}""")
        listOf("install", "active", "event").forEach { answer("/api/app_report_$it.php", """{"ok":true}""") }
    }
    private lateinit var activity: MainActivity
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    /**
     * This is the last URL passed to loadUrl. It stays null until the bootstrap block runs.
     */
    private val loaded get() = shadowOf(web).lastLoadedUrl
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()

    @After
    fun tearDown() = backend.close()

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup runs onCreate through resume. The bootstrap coroutine finishes on later looper
        // idles, so waiting for a loaded URL means the bootstrap has been applied.
        idleUntil("home page") { loaded != null }
    }

    private fun updateDialog(json: String): AlertDialog {
        // Set before launch, because the update check runs once, at the end of the bootstrap
        // block.
        backend.answer("/api/app_version.php", json)
        launch()
        idleUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun assertOpened(url: String) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ACTION_VIEW to Uri.parse(url), intent.action to intent.data)
    }

    @Test
    fun opensScreenWithChannelBadge() {
        launch()
        assertEquals(listOf(VISIBLE, VISIBLE, VISIBLE, GONE), listOf(R.id.mainContent, R.id.reloadButton,
            R.id.openExternalButton, R.id.fullscreenContainer).map { view<View>(it).visibility })
        assertEquals("OFFICIAL", text(R.id.channelBadge))
    }

    @Test
    fun bootstrapSetsTitleUserAgentAndHome() {
        launch()
        assertEquals("http://a.example/h" to "Site", loaded to text(R.id.titleText))
        assertEquals(true, web.settings.userAgentString.endsWith(" Site/2"))
        // The seed's domains are stored with the home base first.
        assertEquals(listOf("http://a.example", "http://b.example"), DomainFailoverManager.getBootstrapCandidates(activity))
        // Without an answer for this path the backend gives a 404. Waiting for the request makes
        // sure the check has run before asserting that no dialog appeared.
        idleUntil("update check") { backend.requestsTo("/api/app_version.php").isNotEmpty() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun withoutSeedAnswerUsesBuiltInDefaults() {
        // An empty seed answer makes every bootstrap step fall back to its build-time default.
        backend.answer("/bootstrap.json", "")
        launch()
        assertEquals("https://example.com/?app=1" to "91COC", loaded to text(R.id.titleText))
        assertEquals(true, web.settings.userAgentString.endsWith(" 91COC/1.0.3"))
    }

    @Test
    fun updateDialogOpensApkOrWaitsForLater() {
        // A wrapped answer with a code newer than the build, so a non-forced dialog is expected.
        val dialog = updateDialog("""{"data":{"version_code":5,"version_name":"1.0.4","apk_url":"http://a.example/a.apk","update_log":"Fixes"}}""")
        assertEquals("New version available" to "1.0.4\nFixes", "${shadowOf(dialog).title}" to "${shadowOf(dialog).message}")
        assertEquals("Later" to true, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text to shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertOpened("http://a.example/a.apk")
        // The non-forced dialog closes after opening the APK link.
        assertEquals(false, dialog.isShowing)
    }

    @Test
    fun forcedUpdateCannotBeDismissed() {
        // An answer without the "data" wrapper, marked as forced.
        val dialog = updateDialog("""{"version_code":6,"apk_url":"http://a.example/b.apk","is_force":true}""")
        assertEquals(GONE to false, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility to shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The forced dialog stays open after the APK link is opened.
        assertEquals(true, dialog.isShowing)
    }

    @Test
    fun reportsInstallAndDailyActiveToResolvedBase() {
        launch()
        idleUntil("reports") { backend.requestsTo("/api/app_report_active.php").isNotEmpty() }
        // single() fails if install was reported more than once. a.example is the seed's resolved
        // base.
        val install = backend.requestsTo("/api/app_report_install.php").single()
        assertEquals("a.example" to "install", install.host to JSONObject(install.body).getString("event"))
    }

    @Test
    fun failedPageMovesToNextDomainOnceThenShowsLoadFailed() {
        launch()
        // Calls the activity's WebViewClient directly with a main-frame request, since no real
        // load happens.
        fun fail(url: String) = shadowOf(web).webViewClient.onReceivedError(web, MainFrame(url), Failure())
        fail("http://a.example/page?x=1")
        // b comes from the seed's domain list, and the path and query are carried over.
        assertEquals("http://b.example/page?x=1", loaded)
        idleUntil("failover event") { backend.requestsTo("/api/app_report_event.php").isNotEmpty() }
        val event = JSONObject(backend.requestsTo("/api/app_report_event.php").single().body)
        assertEquals("domain_failover", event.getString("event_name"))
        val extra = event.getJSONObject("extra")
        assertEquals("http://a.example" to "http://b.example", extra.getString("from") to extra.getString("to"))

        // A second failure of the same page finds the next base already tried, so nothing new
        // loads and the load-failed toast shows.
        fail("http://b.example/page?x=1")
        assertEquals("http://b.example/page?x=1", loaded)
        assertEquals(activity.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reloadsAndOpensPageInBrowser() {
        launch()
        view<View>(R.id.reloadButton).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        view<View>(R.id.openExternalButton).performClick()
        // The button opens webView.url, which is the bootstrapped home page here.
        assertOpened("http://a.example/h")
    }

    @Test
    fun progressBarAndFullScreenVideo() {
        launch()
        val chrome = shadowOf(web).webChromeClient
        val progressBar = view<ProgressBar>(R.id.progressBar)
        chrome.onProgressChanged(web, 40)
        assertEquals(40 to VISIBLE, progressBar.progress to progressBar.visibility)
        chrome.onProgressChanged(web, 100)
        assertEquals(GONE, progressBar.visibility)

        // A plain View is given as the custom view so the container's child can be compared by
        // identity.
        val video = View(activity)
        val container = view<FrameLayout>(R.id.fullscreenContainer)
        chrome.onShowCustomView(video, CustomViewCallback { })
        assertEquals(listOf(video, VISIBLE, GONE), listOf(container.getChildAt(0), container.visibility, view<View>(R.id.mainContent).visibility))
        chrome.onHideCustomView()
        assertEquals(listOf(0, GONE, VISIBLE), listOf(container.childCount, container.visibility, view<View>(R.id.mainContent).visibility))
    }

    /**
     * Reports itself as a main-frame request, which is the only kind that reaches failOver.
     */
    private class MainFrame(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The activity never reads the error's fields; only the request decides what happens.
     */
    private class Failure : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "host lookup"
    }
}
