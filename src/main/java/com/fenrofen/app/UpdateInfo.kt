/*
 * Carries version, download and change-log details of an app release as immutable data.
 */
package com.fenrofen.app

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val force: Boolean,
    val apkUrl: String,
    val updateLog: String
)
