/*
 * Sends install, daily-active and custom-event reports as JSON POSTs on background IO coroutines.
 * Each report carries channel, build and device fields plus a SHA-256 device hash.
 * reportInstallAndActive uses shared preferences so the install report succeeds once and the
 * active report once per calendar day. Each flag is written only after a successful post, so a
 * failed send is retried on the next call. Every post goes through postJsonWithFallback, which
 * crosses base URLs from DomainFailoverManager with path variants until postJson accepts a reply,
 * then marks that base as working.
 */
package com.fenrofen.app

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object AppReporter {

    private const val PREFS = "webshell_app_reporter"
    private const val KEY_INSTALL_REPORTED = "install_reported"
    private const val KEY_LAST_ACTIVE_DATE = "last_active_date"

    fun reportInstallAndActive(context: Context, channelInfo: ChannelInfo, preferredBaseUrl: String = "") {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val deviceHash = getDeviceHash(context)
        // The day is taken in a fixed UTC+8 zone, so the daily boundary ignores the device's zone;
        // 23:30 UTC is already 07:30 of the next day here.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date())

        CoroutineScope(Dispatchers.IO).launch {
            val installReported = sp.getBoolean(KEY_INSTALL_REPORTED, false)
            if (!installReported) {
                val payload = basePayload(context, channelInfo, deviceHash).put("event", "install")
                if (postJsonWithFallback(context, preferredBaseUrl, "/api/app_report_install.php", payload)) {
                    sp.edit().putBoolean(KEY_INSTALL_REPORTED, true).apply()
                }
            }

            // A missing key never equals a formatted date, so the first call always attempts the
            // active report.
            val lastDate = sp.getString(KEY_LAST_ACTIVE_DATE, "")
            if (lastDate != today) {
                val payload = basePayload(context, channelInfo, deviceHash).put("event", "daily_active")
                if (postJsonWithFallback(context, preferredBaseUrl, "/api/app_report_active.php", payload)) {
                    sp.edit().putString(KEY_LAST_ACTIVE_DATE, today).apply()
                }
            }
        }
    }

    fun reportEvent(
        context: Context,
        channelInfo: ChannelInfo,
        eventName: String,
        extra: JSONObject? = null,
        preferredBaseUrl: String = ""
    ) {
        // The payload is built on the caller's thread before launching, and uses the key
        // "event_name" rather than "event"; extra is nested under "extra" only when given.
        val payload = basePayload(context, channelInfo, getDeviceHash(context))
            .put("event_name", eventName)
            .apply {
                if (extra != null) put("extra", extra)
            }
        CoroutineScope(Dispatchers.IO).launch {
            postJsonWithFallback(context, preferredBaseUrl, "/api/app_report_event.php", payload)
        }
    }

    fun getDeviceHash(context: Context): String {
        return buildDeviceHash(context)
    }

    private fun basePayload(context: Context, channelInfo: ChannelInfo, deviceHash: String): JSONObject {
        return JSONObject()
            .put("channel_code", channelInfo.code)
            .put("device_hash", deviceHash)
            .put("platform", "android")
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("version_name", BuildConfig.VERSION_NAME)
            .put("brand", Build.BRAND ?: "")
            .put("model", Build.MODEL ?: "")
            .put("android_version", Build.VERSION.RELEASE ?: "")
            .put("package_name", context.packageName)
    }

    private fun postJsonWithFallback(
        context: Context,
        preferredBaseUrl: String,
        path: String,
        payload: JSONObject
    ): Boolean {
        // The linked set keeps priority order and drops repeats, so a base appearing twice is
        // tried once; blank bases are skipped.
        val basesInPriority = linkedSetOf<String>().apply {
            DomainFailoverManager.normalizePublicBase(preferredBaseUrl).takeIf { it.isNotBlank() }?.let { add(it) }
            DomainFailoverManager.getCurrentBaseUrl(context).takeIf { it.isNotBlank() }?.let { add(it) }
            DomainFailoverManager.getBootstrapCandidates(context).forEach { add(it) }
            DomainFailoverManager.normalizePublicBase("https://example.com").takeIf { it.isNotBlank() }?.let { add(it) }
        }
        // For "/api/app_report_event.php" this yields that path, "/api/app_report_event" and
        // "/api/app/report_event.php"; for a path matching none of the rewrites, the third entry
        // equals the first and distinct removes it.
        val pathCandidates = listOf(
            path,
            path.removeSuffix(".php"),
            path.replace("/api/app_report_install.php", "/api/app/report_install.php")
                .replace("/api/app_report_active.php", "/api/app/report_active.php")
                .replace("/api/app_report_event.php", "/api/app/report_event.php")
                .replace("/api/app_bootstrap.php", "/api/app/bootstrap.php")
                .replace("/api/app_version.php", "/api/app/version.php")
        ).filter { it.isNotBlank() }.distinct()

        for (base in basesInPriority) {
            for (candidatePath in pathCandidates) {
                val url = DomainFailoverManager.buildUrl(base, candidatePath)
                // URLs that buildUrl leaves blank or without an http(s) scheme are skipped rather
                // than posted.
                if (url.isBlank() || !url.startsWith("http")) continue
                if (postJson(url, payload)) {
                    // Only the base is recorded; which path variant answered is not kept.
                    DomainFailoverManager.markDomainSuccess(context, base)
                    return true
                }
            }
        }
        return false
    }

    private fun postJson(url: String, payload: JSONObject): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Timeouts are in milliseconds, and attempts run one after another, so each dead
            // candidate can cost up to about 25 seconds.
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        return try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
            val code = conn.responseCode
            // A non-2xx status makes the caller move on to the next candidate.
            if (code !in 200..299) return false
            // A failed body read becomes an empty body, which counts as success below.
            val body = runCatching { BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() } }.getOrDefault("")
            // A non-JSON body fails; a JSON body fails only when its "ok" is false.
            if (body.isBlank() || body.trimStart().startsWith("{") || body.trimStart().startsWith("[")) {
                // If parsing throws, the raw text decides: a truncated {"ok":false, or an array
                // such as [{"ok":false}], fails because it contains "false".
                !(body.contains("\"ok\"") && runCatching { !JSONObject(body).optBoolean("ok", true) }.getOrDefault(body.contains("false")))
            } else {
                false
            }
        } catch (e: Throwable) {
            // Any write, connect or read error inside the try is reported as failure, and finally
            // still disconnects.
            false
        } finally {
            conn.disconnect()
        }
    }

    private fun buildDeviceHash(context: Context): String {
        // Missing values become empty strings, and the parts are joined with "|", so the same
        // inputs always give the same hash.
        val raw = listOf(
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            Build.BRAND ?: "",
            Build.MODEL ?: "",
            Build.DEVICE ?: ""
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
