/*
 * Remembers which base URL last worked and a growing, ordered list of known bases, both kept in
 * private SharedPreferences. Reporting a success stores that base as current and merges it into
 * the known list. Candidate lists put the current base first and then the known ones without
 * duplicates, and the next-base lookup picks the first that differs from the one in use. Every
 * stored or compared value first passes through normalizeBaseUrl, so bad input becomes "" instead
 * of throwing.
 */
package com.fenrofen.app

import android.content.Context
import android.net.Uri

object DomainFailoverManager {

    private const val PREFS = "webshell_domain_failover"
    private const val KEY_CURRENT_BASE = "current_base"
    /**
     * Stored as one '|'-joined string, which getKnownDomains splits again.
     */
    private const val KEY_KNOWN_DOMAINS = "known_domains"

    fun getSeedBootstrapUrl(): String {
        return "http://app.seed-host.example/bootstrap.json"
    }

    fun getCurrentBaseUrl(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return normalizeBaseUrl(sp.getString(KEY_CURRENT_BASE, "").orEmpty())
    }

    fun markDomainSuccess(context: Context, baseUrl: String) {
        val normalized = normalizeBaseUrl(baseUrl)
        if (normalized.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CURRENT_BASE, normalized)
            .apply()
        // apply() updates the in-memory preferences at once, so saveKnownDomains already reads the
        // new current base and puts it first.
        saveKnownDomains(context, listOf(normalized))
    }

    fun saveKnownDomains(context: Context, domains: List<String>) {
        if (domains.isEmpty()) return
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val merged = linkedSetOf<String>()
        normalizeBaseUrl(sp.getString(KEY_CURRENT_BASE, "").orEmpty())
            .takeIf { it.isNotBlank() }
            ?.let(merged::add)
        merged.addAll(getKnownDomains(context))
        merged.addAll(domains.map(::normalizeBaseUrl).filter { it.isNotBlank() })
        sp.edit()
            .putString(KEY_KNOWN_DOMAINS, merged.joinToString("|"))
            .apply()
    }

    fun getBootstrapCandidates(context: Context): List<String> {
        val list = linkedSetOf<String>()
        getCurrentBaseUrl(context).takeIf { it.isNotBlank() }?.let(list::add)
        getKnownDomains(context).forEach(list::add)
        return list.toList()
    }

    // First known candidate that differs from the given base, or "" if none.
    fun getNextBaseUrl(context: Context, currentBaseUrl: String): String {
        val current = normalizeBaseUrl(currentBaseUrl)
        // With candidates [a, b]: current a gives b; a current not in the list gives a; a single
        // candidate equal to current gives "".
        return getBootstrapCandidates(context).firstOrNull { it != current } ?: ""
    }

    fun buildUrl(context: Context, path: String): String {
        return buildUrl(getCurrentBaseUrl(context), path)
    }

    fun buildUrl(baseUrl: String, path: String): String {
        val normalizedBase = normalizeBaseUrl(baseUrl)
        if (normalizedBase.isBlank()) return ""
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        return normalizedBase.trimEnd('/') + normalizedPath
    }

    fun normalizePublicBase(url: String): String = normalizeBaseUrl(url)

    fun buildDefaultHomeUrl(baseUrl: String): String {
        return normalizeBaseUrl(baseUrl).trimEnd('/') + "/?app=1"
    }

    fun rewriteUrlToBase(url: String, newBaseUrl: String): String {
        if (url.isBlank()) return buildDefaultHomeUrl(newBaseUrl)
        return runCatching {
            val current = Uri.parse(url)
            val target = Uri.parse(normalizeBaseUrl(newBaseUrl))
            current.buildUpon()
                .scheme(target.scheme)
                .encodedAuthority(target.encodedAuthority)
                .build()
                .toString()
        }.getOrElse {
            buildDefaultHomeUrl(newBaseUrl)
        }
    }

    fun extractBaseUrl(url: String): String {
        if (url.isBlank()) return ""
        return runCatching {
            val uri = Uri.parse(url)
            if (uri.scheme.isNullOrBlank() || uri.encodedAuthority.isNullOrBlank()) return ""
            "${uri.scheme}://${uri.encodedAuthority}".trimEnd('/')
        }.getOrDefault("")
    }

    private fun getKnownDomains(context: Context): List<String> {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return sp.getString(KEY_KNOWN_DOMAINS, "")
            .orEmpty()
            .split('|')
            .map(::normalizeBaseUrl)
            .filter { it.isNotBlank() }
            .distinct()
    }

    // Reduces a URL to "scheme://authority" for http/https; anything else yields "".
    private fun normalizeBaseUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return ""
        return runCatching {
            val uri = Uri.parse(trimmed)
            val scheme = uri.scheme.orEmpty().lowercase()
            val authority = uri.encodedAuthority.orEmpty()
            if ((scheme == "http" || scheme == "https") && authority.isNotBlank()) {
                "$scheme://$authority".trimEnd('/')
            } else {
                ""
            }
        }.getOrDefault("")
    }
}
