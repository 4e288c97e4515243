/*
 * Groups the settings the app starts from; domains, resolved base and update details are optional
 * by default.
 */
package com.fenrofen.app

data class BootstrapInfo(
    val homeUrl: String,
    val title: String,
    val userAgentSuffix: String,
    val domains: List<String> = emptyList(),
    val resolvedBaseUrl: String = "",
    val updateInfo: UpdateInfo? = null
)
