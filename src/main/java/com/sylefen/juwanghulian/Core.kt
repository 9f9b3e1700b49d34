/*
 * Standalone helpers for size and speed text, relative-path checking, collision-free file naming
 * and a non-cryptographic fingerprint; they share no state.
 */
package com.sylefen.juwanghulian

import java.io.File
import java.util.Locale

// 速率：bps。>0 才有值；0/未活动返回空串。1024 进制。
fun humanSpeed(bps: Double): String = when {
    // Thresholds run largest first and the first match wins, e.g. 1,572,864 bps gives 1.5MB/s.
    bps >= 1024.0 * 1024 * 1024 -> "%.1fGB/s".format(bps / 1024 / 1024 / 1024)
    bps >= 1024.0 * 1024 -> "%.1fMB/s".format(bps / 1024 / 1024)
    bps >= 1024 -> "%.0fKB/s".format(bps / 1024)
    bps > 0 -> "%.0fB/s".format(bps)
    else -> ""
}

fun humanSize(b: Long): String {
    // Below 1024 the exact byte count is printed with no decimals.
    if (b < 1024) return "$b B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var v = b.toDouble() / 1024.0
    var i = 0
    // i stops at 3, so TB is the largest unit and larger sizes just show more digits.
    while (v >= 1024 && i < 3) { v /= 1024.0; i++ }
    // Fewer decimals as the value grows: 1536 bytes gives 1.50 KB, 15360 gives 15.0 KB.
    val fmt = when { v >= 100 -> "%.0f"; v >= 10 -> "%.1f"; else -> "%.2f" }
    return String.format(Locale.CHINA, fmt, v) + " " + units[i]
}

// 规范化任意相对路径：分隔符→/、去./..、逐段白名单。清洗后为空返回 null；拒绝隐藏/控制/保留字符。
fun sanitize(input: String?): String? {
    if (input.isNullOrEmpty()) return null
    // Dot segments are dropped, not resolved, so "a/../b" becomes "a/b".
    val parts = input.split('/', '\\').filter { it.isNotEmpty() && it != "." && it != ".." }
    if (parts.isEmpty()) return null
    for (seg in parts) {
        // One bad segment rejects the whole path.
        if (seg.startsWith(".")) return null
        if (seg.length > 120) return null
        for (ch in seg) {
            if (ch in "<>:\"|?*" || ch.code < 0x20) return null
        }
    }
    return parts.joinToString("/")
}

// 同目录撞名追加 " (n)"，最多尝试到 9999。
fun uniqueName(dir: File, name: String): String {
    val ext = name.substringAfterLast('.', "")
    // For "x.tar.gz" ext is "gz" and stem "x.tar".
    val stem = if (ext.isEmpty()) name else name.removeSuffix(".$ext")
    var cand = name; var i = 1
    while (File(dir, cand).exists()) {
        // If "a.txt" exists the next try is "a (1).txt", then "a (2).txt".
        cand = if (ext.isEmpty()) "$stem ($i)" else "$stem ($i).$ext"
        i++
        if (i > 9999) break
    }
    return cand
}

// 文件指纹（非安全）：名|大小|修改时刻|路径 的两路哈希（FNV-1a + 混合），取 64 位十六进制。
fun fileHash(name: String, size: Long, mtime: Long, rel: String): String {
    val s = "$name|$size|$mtime|$rel"
    var h1 = 0x811c9dc5.toInt()
    var h2 = 0x1b873593
    for ((i, ch) in s.withIndex()) {
        val c = ch.code
        h1 = (h1 xor c) * 0x01000193
        val m = ((c + i) xor h2) * 0x85ebca6b.toInt()
        h2 = (m xor (m ushr 13)) * 0xc2b2ae35.toInt()
    }
    // Each 32-bit half prints as exactly 8 hex digits, giving 16 characters.
    return "%08x%08x".format(h1, h2)
}
