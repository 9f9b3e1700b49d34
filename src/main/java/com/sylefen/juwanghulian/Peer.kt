/*
 * Holds one peer's connection details and builds its display text. The alias wins over the name,
 * manual peers are labelled 手动 whatever their platform, and the subtitle adds the address and an
 * offline marker.
 */
package com.sylefen.juwanghulian

data class Peer(
    val id: String,
    val name: String,
    val ip: String,
    val port: Int,
    val pin: Boolean,
    val token: String,
    val plat: String,
    val alias: String = "",
    val manual: Boolean = false,
    val online: Boolean = true
) {
    val platformLabel: String
        get() = if (manual) "手动" else when (plat) {
            "android" -> "Android"; "darwin" -> "Mac"
            "win32", "windows" -> "Windows"; "linux" -> "Linux"; "" -> "设备"; else -> plat
        }
    val displayName: String get() = if (alias.isBlank()) name else alias
    val subtitle: String
        get() {
            // The original name shows only when both an alias and a name are set: alias "Desk" and
            // name "PC1" give the prefix "原名 PC1 · ".
            val orig = if (alias.isBlank() || name.isBlank()) "" else "原名 $name · "
            return "$orig$platformLabel · $ip:$port" + if (online) "" else " · 离线"
        }
}
