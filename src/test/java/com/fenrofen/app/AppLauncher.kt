/*
 * Builds the activity through Robolectric's full lifecycle and waits for an update dialog. It then
 * prints the title, channel badge, last loaded URL and user agent, and, if a dialog appeared, its
 * title, message and visible buttons.
 */
package com.fenrofen.app

import android.app.AlertDialog
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The README's start command (plain `mvn test` doesn't run it): launches MainActivity as Android
 * does, reaching the backend through the JVM's proxy settings, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.webView)
        // runCatching swallows idleUntil's timeout failure. A run with no update therefore still
        // prints the screen, after the ten-second wait.
        runCatching { idleUntil("update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null } }
        println("title:      " + activity.findViewById<TextView>(R.id.titleText).text)
        println("channel:    " + activity.findViewById<TextView>(R.id.channelBadge).text)
        println("loaded URL: " + shadowOf(web).lastLoadedUrl)
        println("user agent: " + web.settings.userAgentString)
        // The early return prints "no update dialog" when none was shown.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? ?: return println("no update dialog")
        println("dialog:     " + shadowOf(dialog).title + ": " + shadowOf(dialog).message.toString().replace("\n", " / "))
        // A forced update hides the negative button, so only the buttons that are visible get
        // printed.
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map { dialog.getButton(it) }
            .filter { it.visibility == android.view.View.VISIBLE }.forEach { println("button:     " + it.text) }
    }
}
