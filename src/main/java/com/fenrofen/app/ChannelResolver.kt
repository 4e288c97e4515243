/*
 * Reads a channel code from the app's manifest metadata and wraps it in a ChannelInfo whose label
 * is the uppercased code.
 */
package com.fenrofen.app

import android.content.Context
import android.content.pm.PackageManager
import java.util.Locale

object ChannelResolver {

    fun resolve(context: Context): ChannelInfo {
        val raw = runCatching {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            appInfo.metaData?.getString("co.tv365.app.CHANNEL_CODE").orEmpty()
        }.getOrDefault("")

        // A missing key, absent metadata or a failed lookup all leave raw empty, so the code falls
        // back to "official", labelled "OFFICIAL".
        val normalized = raw.ifBlank { "official" }
        return ChannelInfo(
            code = normalized,
            label = normalized.uppercase(Locale.ROOT)
        )
    }
}
