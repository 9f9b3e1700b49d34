/*
 * Carries one request as plain values for the handlers; header() lowercases the name it is given,
 * so callers may pass any case.
 */
package com.sylefen.juwanghulian

// 一个已解析的 HTTP 请求：头部名已转小写；缺失的头部或查询参数取空串。
class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    fun header(name: String): String = headers[name.lowercase()] ?: ""
    fun q(name: String): String = query[name] ?: ""
}
