package com.evrodor.m3uplayer

/** The server's answer to an access check. UNKNOWN means the check itself failed. */
data class AccessResult(
    val allowed: Boolean,
    val reason: Reason,
    val forceReload: Boolean = false
) {
    enum class Reason { OK, BLOCKED, VERSION, UNKNOWN }
}
