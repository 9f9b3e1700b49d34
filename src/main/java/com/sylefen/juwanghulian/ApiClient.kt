/*
 * Talks to a file-sharing server over HttpURLConnection: listing, deleting, sending text, reading
 * server info, downloading, and resumable chunked uploads. Most requests go through conn, which
 * attaches the token and pin as headers when they are non-empty, while download links carry them
 * as query parameters instead. upload checks what the server already holds for its id, sends
 * metadata, PUTs the missing chunks on three worker threads, then posts finish.
 */
package com.sylefen.juwanghulian

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

import org.json.JSONObject

/** 文件接口与分块上传的 HTTP 客户端。 */
class ApiClient(private val base: String, private val token: String = "", private val pin: String = "") {

    /**
     * Called from upload worker threads with bytes per second counted only from bytes sent in this
     * run, and only once more than 0.3 s have passed.
     */
    var onSpeed: ((Double) -> Unit)? = null

    /**
     * The query is appended as given, so callers must URL-encode its values.
     */
    private fun url(path: String, query: String? = null): URL {
        val q = if (query != null) "$path?$query" else path
        return URL(base + q)
    }

    /**
     * Connect times out after 10 s and reads after 120 s.
     */
    private fun conn(path: String, method: String, query: String? = null): HttpURLConnection {
        val c = url(path, query).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10000
        c.readTimeout = 120000
        if (token.isNotEmpty()) c.setRequestProperty("x-juwanghulian-token", token)
        if (pin.isNotEmpty()) c.setRequestProperty("x-pin", pin)
        return c
    }

    /**
     * Reads the whole body as one JSON object; an HTTP error status makes inputStream throw
     * instead.
     */
    private fun bodyOf(c: HttpURLConnection): JSONObject =
        JSONObject(c.inputStream.bufferedReader().use { it.readText() })

    fun files(): List<FileItem> {
        // A missing "files" array gives an empty list; any entry lacking p, n, s or t throws
        // JSONException.
        val arr = bodyOf(conn("/api/files", "GET")).optJSONArray("files") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            FileItem(
                o.getString("p"),
                o.getString("n"),
                o.getLong("s"),
                o.getDouble("t"),
            )
        }
    }

    fun delete(path: String) {
        // Reading responseCode is what sends the request; the status itself is not checked.
        conn("/api/file", "DELETE", "p=" + URLEncoder.encode(path, "UTF-8")).responseCode
    }

    @JvmOverloads
    fun sendText(text: String, burn: Boolean = false): JSONObject {
        val c = conn("/api/text", "POST")
        c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().apply { put("text", text); put("burn", burn) }.toString().toByteArray()) }
        return bodyOf(c)
    }

    /**
     * Any failure is swallowed.
     */
    fun discardBurn(id: String) { try { conn("/api/burn/$id", "DELETE").responseCode } catch (e: Exception) {} }

    fun info(): JSONObject? = try { bodyOf(conn("/api/info", "GET")) } catch (e: Exception) { null }

    private fun statusJson(id: String): JSONObject = bodyOf(conn("/api/upload/$id", "GET"))

    fun upload(
        fileName: String, rel: String, size: Long, mtime: Long,
        open: () -> java.io.InputStream,
        onProgress: (Long) -> Unit,
        isCancelled: () -> Boolean,
    ): FileItem {
        // This id names the upload in every status, meta, chunk, delete and finish URL.
        val id = fileHash(fileName, size, mtime, rel)
        val chunkSize = Cfg.CHUNK_SIZE.toLong()
        // Ceiling division with a floor of one: chunkSize 4 and size 10 give (10+3)/4 = 3 chunks,
        // and size 0 still gives 1.
        val totalChunks = maxOf(1, ((size + chunkSize - 1) / chunkSize).toInt())
        val received = mutableSetOf<Int>()
        // 断点续传：查询服务端已收到的分块，文件大小不符时全部重传
        try {
            val st = statusJson(id)
            if (st.optBoolean("exists")) {
                val arr = st.optJSONArray("received")
                if (arr != null) for (i in 0 until arr.length()) received.add(arr.getInt(i))
                val meta = st.optJSONObject("meta")
                if (meta != null && meta.optLong("size", -1) != size) received.clear()
            }
        } catch (e: Exception) {}
        // Counts each received chunk as full size, capped at size: size 10, chunk 4, received
        // {0,2} gives min(10, 8) = 8 even though those chunks hold 6 bytes.
        val doneInit = if (received.isEmpty()) 0L else minOf(size, received.size * chunkSize)
        onProgress(doneInit)
        // Metadata is sent on every call, including resumes; its status is not checked.
        val mc = conn("/api/upload/$id/meta", "PUT")
        mc.doOutput = true; mc.setRequestProperty("Content-Type", "application/json")
        mc.outputStream.use { it.write(JSONObject().apply {
            put("name", fileName); put("rel", rel); put("size", size); put("chunks", totalChunks); put("mtime", mtime)
        }.toString().toByteArray()) }
        mc.responseCode

        val start = System.currentTimeMillis()
        val done = java.util.concurrent.atomic.AtomicLong(doneInit)
        val err = java.util.concurrent.atomic.AtomicReference<Exception?>(null)
        val abort = java.util.concurrent.atomic.AtomicBoolean(false)
        // The blen > 0 test drops the lone chunk of an empty file, so size 0 leaves nothing
        // pending and the latch starts at zero.
        val pending = (0 until totalChunks).filter { i ->
            val blen = minOf(chunkSize, size - i * chunkSize).toInt(); blen > 0 && i !in received
        }
        // Every task counts down in finally, including early returns, so await ends once all tasks
        // finish.
        val latch = CountDownLatch(pending.size)
        val pool = Executors.newFixedThreadPool(3)
        for (i in pending) {
            val off = i.toLong() * chunkSize
            val blen = minOf(chunkSize, size - off).toInt()
            pool.execute {
                try {
                    if (abort.get() || isCancelled()) return@execute
                    val buf = ByteArray(blen)
                    var read = 0
                    // Each task opens its own stream and skips to its offset, so open must return
                    // a new stream from the start of the data and may be called from three threads
                    // at once.
                    open().use { stream ->
                        var skipped = 0L
                        while (skipped < off) { val s = stream.skip(off - skipped); if (s <= 0) break; skipped += s }
                        // A stream that ends early leaves read below blen; read == 0 makes the
                        // task send nothing.
                        while (read < blen) { val r = stream.read(buf, read, blen - read); if (r <= 0) break; read += r }
                    }
                    if (read == 0 || abort.get() || isCancelled()) return@execute
                    val c = conn("/api/upload/$id/$i", "PUT")
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/octet-stream")
                    c.setFixedLengthStreamingMode(read)
                    c.outputStream.use { it.write(buf, 0, read) }
                    if (c.responseCode >= 400) throw Exception("上传分块失败 HTTP ${c.responseCode}")
                    // done is shared by all tasks, so onProgress runs on worker threads and calls
                    // may interleave.
                    val now = done.addAndGet(read.toLong())
                    onProgress(now)
                    val elapsed = (System.currentTimeMillis() - start) / 1000.0
                    if (elapsed > 0.3) onSpeed?.invoke((now - doneInit) / elapsed)
                } catch (e: Exception) {
                    abort.set(true); err.compareAndSet(null, e)
                } finally { latch.countDown() }
            }
        }
        latch.await(); pool.shutdown()
        // A chunk error is rethrown before the cancel branch, so the server-side upload is not
        // deleted in that case.
        err.get()?.let { throw it }
        if (isCancelled() || abort.get()) {
            try { conn("/api/upload/$id", "DELETE").responseCode } catch (e: Exception) {}
            throw InterruptedException("")
        }
        // Finish takes an empty JSON body and its reply must hold p, n, s and t.
        val fc = conn("/api/upload/$id/finish", "POST")
        fc.doOutput = true; fc.setRequestProperty("Content-Type", "application/json")
        fc.outputStream.use { it.write("{}".toByteArray()) }
        val res = bodyOf(fc)
        return FileItem(
            res.getString("p"),
            res.getString("n"),
            res.getLong("s"),
            res.getDouble("t"),
        )
    }

    /** 构造下载链接。 */
    fun downloadUrl(path: String): String {
        val queries = mutableListOf<String>()
        if (token.isNotEmpty()) queries.add("token=" + URLEncoder.encode(token, "UTF-8"))
        if (pin.isNotEmpty()) queries.add("pin=" + URLEncoder.encode(pin, "UTF-8"))
        val query = queries.joinToString("&")
        // URLEncoder turns spaces into "+", which is swapped for %20; slashes are encoded too, so
        // the path becomes one segment.
        return base + "/d/" + URLEncoder.encode(path, "UTF-8").replace("+", "%20") +
            if (query.isEmpty()) "" else "?$query"
    }

    fun download(path: String, dest: java.io.File) {
        val p = "/d/" + URLEncoder.encode(path, "UTF-8").replace("+", "%20")
        val query = buildList {
            if (token.isNotEmpty()) add("token=" + URLEncoder.encode(token, "UTF-8"))
            if (pin.isNotEmpty()) add("pin=" + URLEncoder.encode(pin, "UTF-8"))
        }.joinToString("&")
        // Built without conn, so no auth headers or custom timeouts are set; auth rides only in
        // the query.
        val c = url(p, query).openConnection() as HttpURLConnection
        if (c.responseCode >= 400) throw Exception("${c.responseCode}")
        // Overwrites dest, copying with a 1 MiB buffer.
        java.io.FileOutputStream(dest).use { out -> c.inputStream.use { it.copyTo(out, 1 shl 20) } }
    }
}
