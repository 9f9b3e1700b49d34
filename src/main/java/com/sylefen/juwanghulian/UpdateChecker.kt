/*
 * Reads a JSON update manifest over HTTP into an Info and compares dotted version strings; a
 * system property can replace the manifest URL.
 */
package com.sylefen.juwanghulian

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** 检查服务器上是否有新版本（读 manifest） */
object UpdateChecker {
    const val MANIFEST_URL = "https://updates.example/app/update.json"
    const val PAGE_URL = "https://updates.example/app/"

    data class Info(val latest: String, val notes: List<String>, val page: String,
                    val url: String = "", val md5: String = "", val size: Long = 0L)

    fun isNewer(a: String, b: String): Boolean {
        /**
         * Parts are compared numerically, non-numeric parts count as 0 and the shorter list is
         * padded with 0: "1.10" vs "1.9" is true, "1.0" vs "1" is false.
         */
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** 抓取 manifest；失败返回 null */
    fun fetch(): Info? = try {
        val conn = (URL(System.getProperty("juwanghulian.manifest") ?: MANIFEST_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 10000
        }
        // The connection is closed even when reading fails; any exception, such as an HTTP error
        // status or invalid JSON, makes fetch return null.
        val text = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
        val j = JSONObject(text)
        val notes = mutableListOf<String>()
        j.optJSONArray("notes")?.let { arr -> for (i in 0 until arr.length()) notes.add(arr.optString(i)) }
        val filesObj = j.optJSONObject("files")
        val androidObj = filesObj?.optJSONObject("android")
        // Missing fields become empty strings or 0, an empty page falls back to PAGE_URL, and md5
        // is lowercased.
        Info(latest = j.optString("latest"), notes = notes,
            page = j.optString("page").ifEmpty { PAGE_URL },
            url = androidObj?.optString("url") ?: "",
            md5 = (androidObj?.optString("md5") ?: "").lowercase(),
            size = androidObj?.optLong("size") ?: 0L)
    } catch (e: Exception) { null }
}
