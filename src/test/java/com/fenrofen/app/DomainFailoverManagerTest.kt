/*
 * Tests DomainFailoverManager's URL helpers: reducing a URL to its scheme and authority, joining a
 * base and a path, ordering stored candidates, and moving a URL onto another base. Stored domains
 * persist in the Robolectric app's storage, which each test starts fresh.
 */
package com.fenrofen.app

import com.fenrofen.app.DomainFailoverManager as Domains
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DomainFailoverManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun basesAreSchemeAndAuthorityOfHttpOnly() {
        // The input is trimmed and the scheme lowercased. The port is kept, and the path and query
        // are dropped. A non-HTTP scheme, or no scheme at all, gives "".
        assertEquals("http://a.example:8080", Domains.normalizePublicBase(" HTTP://a.example:8080/x?y=1 "))
        assertEquals("", Domains.normalizePublicBase("ftp://a.example"))
        assertEquals("", Domains.normalizePublicBase("a.example/x"))
        // The join leaves exactly one slash between base and path. An empty base gives "".
        assertEquals("https://a.example/api/x", Domains.buildUrl("https://a.example/", "api/x"))
        assertEquals("", Domains.buildUrl("", "/api/x"))
    }

    @Test
    fun candidatesKeepCurrentFirstWithoutRepeats() {
        assertEquals("", Domains.getNextBaseUrl(context, "http://a.example"))
        // The duplicate and the trailing slash collapse to one entry for a. Marking b, even with a
        // path, puts it first, and the next base after b is a.
        Domains.saveKnownDomains(context, listOf("http://a.example/", "http://b.example", "http://a.example"))
        Domains.markDomainSuccess(context, "http://b.example/x")
        assertEquals(listOf("http://b.example", "http://a.example"), Domains.getBootstrapCandidates(context))
        assertEquals("http://a.example", Domains.getNextBaseUrl(context, "http://b.example"))
        // AppBootstrapService.buildUrl joins the path onto the current base, which is b here.
        assertEquals("http://b.example/api", AppBootstrapService.buildUrl(context, "api"))
    }

    @Test
    fun rewrittenUrlKeepsPathAndQuery() {
        // The scheme, host and port come from the target, and the path, query and fragment from
        // the source URL. The target's own path is dropped.
        assertEquals("https://b.example:8443/p/q?x=1#top",
            Domains.rewriteUrlToBase("http://a.example/p/q?x=1#top", "https://b.example:8443/other"))
        // An empty source URL gives the base's default home with "/?app=1".
        assertEquals("http://b.example/?app=1", Domains.rewriteUrlToBase("", "http://b.example"))
    }
}
