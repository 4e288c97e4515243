/*
 * Pairs a channel code with its display label as immutable data.
 */
package com.fenrofen.app

data class ChannelInfo(
    val code: String,
    val label: String
)
