/*
 * Tests AppBootstrapService under Robolectric, with a TestBackend answering its HTTP requests. The
 * tests cover parsing the seed answer into BootstrapInfo, parsing update answers, how the JSON GET
 * and POST helpers treat error statuses and bodies that don't parse, and how fetchUpdate walks the
 * known bases. The backend is closed after each test.
 */
package com.fenrofen.app

import com.fenrofen.app.AppBootstrapService as Service
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppBootstrapServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and answer table.
     * Building the backend also points the JVM's HTTP proxy at it.
     */
    private val backend = TestBackend()

    @After
    fun tearDown() = backend.close()

    /**
     * Wraps the payload under a "data" key, the shape the seed answer has in these tests.
     */
    private fun seed(data: String) = Service.parseSeedBootstrap(JSONObject("""{"data":$data}"""))

    @Test
    fun seedGivesDefaultsOrderedDomainsAndHome() {
        assertEquals(BootstrapInfo("", "91COC", "91COC/1.0.3"), seed("{}"))
        val seed = seed("""{"home_url":"http://a.example/h","domains":["http://b.example"," ","http://a.example","http://b.example"]}""")
        assertEquals(listOf("http://a.example", "http://b.example"), seed.domains)
        assertEquals("http://a.example", seed.resolvedBaseUrl)
        assertEquals("http://b.example/?app=1", seed("""{"domains":["http://b.example"]}""").homeUrl)
    }

    @Test
    fun updateOnlyWhenNewerWithApk() {
        assertEquals(UpdateInfo(5, "5", true, "u", "log"),
            Service.parseUpdate(JSONObject("""{"data":{"version_code":5,"apk_url":"u","is_force":true,"update_log":"log"}}""")))
        assertEquals("2.0", Service.parseUpdate(JSONObject("""{"version_code":7,"version_name":"2.0","apk_url":"u"}"""))?.versionName)
        assertNull(Service.parseUpdate(JSONObject("""{"version_code":4,"apk_url":"u"}""")))
        assertNull(Service.parseUpdate(JSONObject("""{"version_code":9}""")))
    }

    @Test
    fun jsonRequestsKeepNon2xxJsonAndDropOtherBodies() {
        backend.answer("/err", """{"e":1}""", 500)
        backend.answer("/bad", "not json")
        backend.answer("/blank", "")
        assertEquals(1, Service.requestJsonGet("http://a.example/err")?.getInt("e"))
        assertEquals(1, Service.requestJsonPost("http://a.example/err", JSONObject())?.getInt("e"))
        assertNull(Service.requestJsonPost("http://a.example/bad", JSONObject()))
        assertNull(Service.requestJsonGet("http://a.example/blank"))
    }

    @Test
    fun fetchUpdateMovesPastBaseWithoutJsonAndMarksTheOneThatAnswered() {
        val context = RuntimeEnvironment.getApplication()
        DomainFailoverManager.saveKnownDomains(context, listOf("http://a.example", "http://b.example"))
        backend.answer("a.example/api/app_version.php", "")
        backend.answer("b.example/api/app_version.php", """{"version_code":5,"apk_url":"http://b.example/x.apk"}""")
        val update = runBlocking { Service.fetchUpdate(context, ChannelInfo("official", "OFFICIAL")) }
        assertEquals("http://b.example/x.apk", update?.apkUrl)
        assertEquals("http://b.example", DomainFailoverManager.getCurrentBaseUrl(context))
    }
}
