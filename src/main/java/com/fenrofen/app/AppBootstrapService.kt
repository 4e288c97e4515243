/*
 * Fetches startup configuration and update information over HTTP, relying on DomainFailoverManager
 * to choose hosts and to record which ones answered. fetchBootstrap sends a GET to a seed URL and
 * parses the reply into BootstrapInfo. It then stores the domain list and marks the resolved base
 * URL as working. fetchUpdate posts version and device data to each candidate base URL in turn
 * until one returns JSON. Both run on Dispatchers.IO and return null instead of throwing when
 * nothing usable comes back, and both share the timeout and status handling of the two request
 * helpers.
 */
package com.fenrofen.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object AppBootstrapService {
    fun buildUrl(context: Context, path: String): String {
        return DomainFailoverManager.buildUrl(context, path)
    }

    /**
     * Returns null when no seed URL is configured or the request yields no JSON. Saving domains
     * and marking success happen only for non-blank values, so a sparse reply leaves the stored
     * state untouched.
     */
    suspend fun fetchBootstrap(context: Context): BootstrapInfo? = withContext(Dispatchers.IO) {
        val seedUrl = DomainFailoverManager.getSeedBootstrapUrl()
        if (seedUrl.isBlank()) {
            return@withContext null
        }

        val json = requestJsonGet(seedUrl) ?: return@withContext null
        val bootstrap = parseSeedBootstrap(json)
        if (bootstrap.domains.isNotEmpty()) {
            DomainFailoverManager.saveKnownDomains(context, bootstrap.domains)
        }
        if (bootstrap.resolvedBaseUrl.isNotBlank()) {
            DomainFailoverManager.markDomainSuccess(context, bootstrap.resolvedBaseUrl)
        }
        bootstrap
    }

    suspend fun fetchUpdate(context: Context, channelInfo: ChannelInfo): UpdateInfo? =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("channel_code", channelInfo.code)
                .put("platform", "android")
                .put("version_code", BuildConfig.VERSION_CODE)
                .put("device_hash", AppReporter.getDeviceHash(context))

            // A null response from a network error, an empty body or unparseable JSON moves on to
            // the next candidate. The first host that answers is marked successful and ends the
            // loop, even when parseUpdate then returns null because no newer version exists.
            for (baseUrl in DomainFailoverManager.getBootstrapCandidates(context)) {
                val response = requestJsonPost(
                    DomainFailoverManager.buildUrl(baseUrl, "/api/app_version.php"),
                    payload,
                ) ?: continue
                DomainFailoverManager.markDomainSuccess(context, baseUrl)
                return@withContext parseUpdate(response)
            }

            null
        }

    internal fun parseSeedBootstrap(json: JSONObject): BootstrapInfo {
        // A missing "data" object is treated as empty, so the title and UA suffix fall back to the
        // build values.
        val data = json.optJSONObject("data") ?: JSONObject()
        val seedHomeUrl = data.optString("home_url").trim()
        val title = data.optString("title").ifBlank { BuildConfig.APP_LABEL }
        val uaSuffix = data.optString("ua_suffix").ifBlank { "${BuildConfig.APP_UA_NAME}/${BuildConfig.VERSION_NAME}" }
        val seedBaseUrl = DomainFailoverManager.extractBaseUrl(seedHomeUrl)

        // The base of home_url comes first, then each trimmed non-blank entry of "domains".
        // distinct keeps only the first occurrence of a repeated value, so the seed base keeps the
        // front position.
        val domains = buildList {
            if (seedBaseUrl.isNotBlank()) {
                add(seedBaseUrl)
            }
            data.optJSONArray("domains")?.let { array ->
                for (index in 0 until array.length()) {
                    val domain = array.optString(index).trim()
                    if (domain.isNotBlank()) {
                        add(domain)
                    }
                }
            }
        }.distinct()

        // Example: with a blank home_url and domains ["x", "y"], the resolved base is "x" and the
        // home URL is built from "x". If everything is blank, both results stay empty.
        val resolvedBaseUrl = seedBaseUrl.ifBlank { domains.firstOrNull().orEmpty() }
        val resolvedHomeUrl = seedHomeUrl.ifBlank {
            if (resolvedBaseUrl.isNotBlank()) {
                DomainFailoverManager.buildDefaultHomeUrl(resolvedBaseUrl)
            } else {
                ""
            }
        }

        return BootstrapInfo(
            resolvedHomeUrl,
            title,
            uaSuffix,
            domains,
            resolvedBaseUrl,
        )
    }

    internal fun parseUpdate(json: JSONObject): UpdateInfo? {
        // Accepts either a reply wrapped in "data" or a flat object.
        val data = json.optJSONObject("data") ?: json
        val versionCode = data.optInt("version_code", 0)
        val versionName = data.optString("version_name")
        val apkUrl = data.optString("apk_url")
        // Only offer versions newer than the running one
        if (versionCode <= BuildConfig.VERSION_CODE || apkUrl.isBlank()) {
            return null
        }
        return UpdateInfo(
            versionCode = versionCode,
            versionName = versionName.ifBlank { versionCode.toString() },
            force = data.optBoolean("is_force", false),
            apkUrl = apkUrl,
            updateLog = data.optString("update_log"),
        )
    }

    /**
     * For a non-2xx status the error stream is read and parsed, so the caller gets whatever JSON
     * the server sent. Any exception inside the try, such as a timeout or malformed JSON, becomes
     * null, and finally disconnects the opened connection.
     */
    internal fun requestJsonGet(url: String): JSONObject? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            doInput = true
            setRequestProperty("Accept", "application/json")
        }

        return try {
            val status = connection.responseCode
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            } ?: return null

            val text = stream.bufferedReader().use { it.readText() }
            if (text.isBlank()) null else JSONObject(text)
        } catch (e: Throwable) {
            null
        } finally {
            connection.disconnect()
        }
    }

    internal fun requestJsonPost(url: String, payload: JSONObject): JSONObject? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }

        return try {
            // The body is written before responseCode is read, because reading the status is what
            // sends the request and waits for the reply.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            } ?: return null

            val text = stream.bufferedReader().use { it.readText() }
            if (text.isBlank()) null else JSONObject(text)
        } catch (e: Throwable) {
            null
        } finally {
            connection.disconnect()
        }
    }
}
