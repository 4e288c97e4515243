/*
 * Hosts one WebView for the site. On start it fetches a bootstrap answer on a main-thread
 * coroutine, which sets the title, user-agent suffix, preferred base and home URL, and falls back
 * to build-time values when the answer is missing. After the first page load starts, it reports
 * install and active state, then asks for an update and shows a dialog if one comes back.
 * Main-frame load errors go to failOver, which moves the same page to the next known base and
 * remembers which bases were tried for that page. The chrome client drives the progress bar and
 * swaps the page for a full-screen custom view and back.
 */
package com.fenrofen.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : Activity() {

    /**
     * Uses the main dispatcher, so the bootstrap block can touch views between its suspending
     * calls. The SupervisorJob keeps one failing child from cancelling the whole scope, and
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var channel: ChannelInfo
    private lateinit var mainContent: View
    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    private lateinit var fullscreenContainer: FrameLayout
    /**
     * Stays empty until the bootstrap block sets it, and also when the bootstrap gives no base. It
     * is passed to every report call; AppReporterTest shows that reports try this base first.
     */
    private var preferredBaseUrl = ""

    // The page that is failing over (its URL without the base) and the bases already tried for it.
    private var failoverPage = ""
    /**
     * Holds the bases already used for failoverPage. failOver relies on add returning false for a
     * base that is already present.
     */
    private val triedBases = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The channel is resolved first because the badge and every later report use it. It is
        // lateinit, so reading it before this line would throw.
        channel = ChannelResolver.resolve(this)

        val titleText = findViewById<TextView>(R.id.titleText)
        titleText.text = getString(R.string.app_name)
        findViewById<TextView>(R.id.channelBadge).text = channel.label
        mainContent = findViewById(R.id.mainContent)
        progressBar = findViewById(R.id.progressBar)
        fullscreenContainer = findViewById(R.id.fullscreenContainer)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Both clients are installed before any loadUrl, so the first page's errors and progress
        // reach them.
        webView.webViewClient = ShellWebViewClient()
        webView.webChromeClient = ShellChromeClient()
        findViewById<View>(R.id.reloadButton).setOnClickListener { webView.reload() }
        // webView.url is null before any page has loaded; in that case the button does nothing.
        findViewById<View>(R.id.openExternalButton).setOnClickListener { webView.url?.let(::openUrl) }

        // Runs in order: title, user agent, preferred base, home page load, reports, update check.
        // A null bootstrap means the fetch gave nothing usable, and each step then uses its
        // default.
        scope.launch {
            val bootstrap = AppBootstrapService.fetchBootstrap(this@MainActivity)
            titleText.text = bootstrap?.title ?: BuildConfig.APP_LABEL
            val uaSuffix = bootstrap?.userAgentSuffix ?: "${BuildConfig.APP_UA_NAME}/${BuildConfig.VERSION_NAME}"
            // The suffix is appended to WebView's default agent rather than replacing it. It is
            // set before loadUrl so that the first request already carries it.
            webView.settings.userAgentString = "${webView.settings.userAgentString} $uaSuffix"
            preferredBaseUrl = bootstrap?.resolvedBaseUrl.orEmpty()
            webView.loadUrl(bootstrap?.homeUrl.orEmpty().ifBlank {
                val base = DomainFailoverManager.getCurrentBaseUrl(this@MainActivity)
                DomainFailoverManager.buildDefaultHomeUrl(base.ifBlank { BuildConfig.APP_BASE_URL })
            })

            // Reporting starts only after the first loadUrl, and the update check runs last.
            // fetchUpdate gives null when there is no newer version with an APK, and then no
            // dialog appears.
            AppReporter.reportInstallAndActive(this@MainActivity, channel, preferredBaseUrl)
            AppBootstrapService.fetchUpdate(this@MainActivity, channel)?.let(::showUpdateDialog)
        }
    }

    override fun onDestroy() {
        // Cancels the bootstrap coroutine so that it does not resume and touch the views of a
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. It is used both for the current page and
     * for the update APK link.
     */
    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * A forced update gets no Later button and cannot be cancelled with back or by tapping
     * outside. The message is the version name and the update log on two lines.
     */
    private fun showUpdateDialog(update: UpdateInfo) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage("${update.versionName}\n${update.updateLog}")
            .setCancelable(!update.force)
            .setPositiveButton(R.string.update_now, null)
            .apply { if (!update.force) setNegativeButton(R.string.update_later, null) }
            .show()
        // Set after show() so that a forced update stays open when its only button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            openUrl(update.apkUrl)
            // Replacing the listener also removes the dialog's built-in dismiss on click, so a
            // non-forced dialog is closed here by hand.
            if (!update.force) dialog.dismiss()
        }
    }

    private fun failOver(failedUrl: String) {
        val failedBase = DomainFailoverManager.extractBaseUrl(failedUrl)
        val page = failedUrl.removePrefix(failedBase)
        if (page != failoverPage) {
            failoverPage = page
            triedBases.clear()
        }
        triedBases += failedBase
        val nextBase = DomainFailoverManager.getNextBaseUrl(this, failedBase)
        // A blank answer means no other base is known. A failed add means that base was already
        // tried for this page, which stops endless cycling. Either way the failed page stays and
        // only a toast shows.
        if (nextBase.isBlank() || !triedBases.add(nextBase)) {
            Toast.makeText(this, R.string.load_failed, Toast.LENGTH_SHORT).show()
            return
        }
        val extra = JSONObject().put("from", failedBase).put("to", nextBase)
        AppReporter.reportEvent(this, channel, "domain_failover", extra, preferredBaseUrl)
        // The rewrite keeps the failed URL's path, query and fragment and swaps only the scheme,
        // host and port.
        webView.loadUrl(DomainFailoverManager.rewriteUrlToBase(failedUrl, nextBase))
    }

    private inner class ShellWebViewClient : WebViewClient() {
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures move to another base. Failed subresources such as images or
            // scripts are ignored.
            if (request.isForMainFrame) failOver(request.url.toString())
        }
    }

    private inner class ShellChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progressBar.progress = newProgress
            // Progress runs from 0 to 100, and the bar hides once it reaches 100.
            progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // The custom view (for example full-screen video) fills the container while the usual
            // screen is hidden.
            fullscreenContainer.addView(view)
            fullscreenContainer.visibility = View.VISIBLE
            mainContent.visibility = View.GONE
        }

        override fun onHideCustomView() {
            // Clears the custom view so that the next show starts with an empty container.
            fullscreenContainer.removeAllViews()
            fullscreenContainer.visibility = View.GONE
            mainContent.visibility = View.VISIBLE
        }
    }
}
