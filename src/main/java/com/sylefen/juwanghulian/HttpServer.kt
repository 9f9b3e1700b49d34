/*
 * Serves a storage directory over a small hand-written HTTP/1.1 server on raw sockets. It handles
 * file listing, ranged downloads, deletion, resumable chunked uploads, and posted text that
 * becomes either a saved file or a one-time message. start binds a port and runs acceptLoop, which
 * starts one thread per connection. Each connection loops through readRequest, the origin/token
 * gate in handleRequest, and the route table in handleAuthed, which answers through respond,
 * sendJson or download. Uploads are staged under root/.parts/<id> in the order meta, chunks, then
 * finish, and progress is tracked in recvTasks under recvLock. One-time messages live in the
 * concurrent burns map.
 */
package com.sylefen.juwanghulian

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * 极简 HTTP 文件与分享服务器：手机上存一份，电脑浏览器取，反过来同理。
 */
class HttpServer(private val deviceId: String, deviceName: String, private val token: String, root: File) {

    /** 接收中的任务 */
    class ReceiveTask(val id: String) {
        /**
         * size comes from the meta upload's size field. received grows by each chunk's byte count,
         * and uploadFinish overwrites it with the final file length.
         */
        @Volatile var size = 0L
        @Volatile var received = 0L
        @Volatile var name = ""
        @Volatile var from = ""
        /**
         * speed is in bytes per second, smoothed across chunks. lastChunkAt stays 0 until the
         * first chunk arrives, so the first chunk yields no speed sample.
         */
        @Volatile var speed = 0.0
        @Volatile var lastChunkAt = 0L
        /** 接收中 已完成 失败 */
        @Volatile var state = "接收中"
        /**
         * doneAt of 0 means the task is still running. A nonzero value marks the finish or failure
         * time and starts the 8-second expiry in recvUpdate.
         */
        @Volatile var doneAt = 0L
    }

    /** 多个连接线程会同时更新任务表，用锁守住 */
    private val recvLock = Any()
    /**
     * Insertion order is kept, so snapshots list tasks in the order their first request arrived.
     */
    private val recvTasks = LinkedHashMap<String, ReceiveTask>()

    /** 设备名，启动后可改 */
    @Volatile var deviceName: String = deviceName

    /**
     * Every task read or write goes through here under recvLock. It prunes finished tasks, creates
     * the task for an unseen id, and runs edit while the lock is still held, so concurrent chunk
     * threads for one id never interleave their updates.
     */
    private fun recvUpdate(id: String, ip: String, edit: (ReceiveTask) -> Unit): ReceiveTask {
        synchronized(recvLock) {
            // 清理完成超过 8 秒的任务
            val now = System.currentTimeMillis()
            // doneAt 0 is excluded by the range start of 1. For example, with now=100000 a task
            // with doneAt=91000 falls in 1..92000 and is removed, while doneAt=93000 stays.
            recvTasks.entries.removeAll { it.value.doneAt in 1..(now - 8000) }
            val t = recvTasks.getOrPut(id) { ReceiveTask(id) }
            // Only the first request for an id records the peer address. Later chunks from another
            // address do not change it.
            if (t.from.isEmpty()) t.from = ip
            edit(t)
            return t
        }
    }

    /**
     * Copies the task references under the lock. Fields read afterwards are volatile, so callers
     * see current values without holding recvLock.
     */
    val receiveTasksSnapshot: List<ReceiveTask>
        get() = synchronized(recvLock) { recvTasks.values.toList() }

    /** 存储目录，可切换 */
    var root: File = root
    /** 实际监听端口，被占用时会自动换下一个 */
    var port = 0
        private set
    /**
     * Set by start and closed by stop. acceptLoop dereferences it with !!, so acceptLoop runs only
     * after start has assigned it.
     */
    private var server: ServerSocket? = null
    @Volatile private var running = false

    /**
     * All callbacks are invoked on the connection thread that served the request, not on any UI
     * thread.
     */
    var onFileReceived: ((FileItem) -> Unit)? = null

    var onBurnText: ((id: String, text: String, from: String) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null
    /**
     * The Triple is self, peers and enabled. When no provider is set, /api/peers answers with
     * empty self and peers and enabled false.
     */
    var peersProvider: (() -> Triple<JSONObject, List<JSONObject>, Boolean>)? = null

    /**
     * Creates the new root and its .parts staging directory before switching. Uploads whose chunks
     * were staged under the old root are not found under the new one, because every upload path is
     * resolved against the current root.
     */
    fun switchRoot(newRoot: File) {
        newRoot.mkdirs()
        File(newRoot, ".parts").mkdirs()
        root = newRoot
    }

    /**
     * A blank name is ignored. Any other name is stored trimmed.
     */
    fun setName(n: String) { if (n.isNotBlank()) deviceName = n.trim() }

    /** 从 8899 起依次尝试 20 个端口 */
    fun start(): Boolean {
        root.mkdirs()
        File(root, ".parts").mkdirs()
        // Tries the ports HTTP_PORT0 through HTTP_PORT0+19 in order, and the first one that binds
        // wins. When all 20 throw, start returns false and running stays unchanged.
        for (i in 0..19) {
            try {
                val p = Cfg.HTTP_PORT0 + i
                val s = ServerSocket(p)
                s.reuseAddress = true
                server = s
                port = p
                running = true
                // The accept loop runs on its own thread so start returns right after binding.
                thread(name = "juwanghulian-accept") { acceptLoop() }
                return true
            } catch (_: Exception) {
                // 端口被占用，试下一个
            }
        }
        return false
    }

    fun stop() {
        running = false
        // Closing the socket makes the blocked accept throw, and acceptLoop then sees running
        // false and exits.
        try { server?.close() } catch (_: Exception) {}
    }

    private fun acceptLoop() {
        while (running) {
            try {
                val sock = server!!.accept()
                thread(name = "juwanghulian-conn") { handle(sock) }
            } catch (_: Exception) {
                // While running, an accept failure is ignored and the loop keeps accepting.
                if (!running) break
            }
        }
    }

    /**
     * 处理一个连接，支持 keep-alive 在同一连接上连续处理多个请求。
     */
    private fun handle(sock: Socket) {
        try {
            sock.tcpNoDelay = true
            // A read blocked for 120 s throws. fillFrom turns that into end-of-stream, so
            // readRequest returns null and the idle connection closes.
            sock.soTimeout = 120_000
            val peerIp = try { sock.inetAddress?.hostAddress ?: "" } catch (_: Exception) { "" }
            val input = sock.getInputStream()
            val output = sock.getOutputStream()
            var keepAlive = true
            while (keepAlive && running) {
                // A null request covers end of stream, oversize headers or body, and malformed
                // request lines, and in every case the connection is closed.
                val req = readRequest(input) ?: break
                // Only a client's Connection: close ends the loop after this response. Responses
                // themselves always say keep-alive.
                keepAlive = !(req.header("connection").lowercase().contains("close"))
                handleRequest(output, req, peerIp)
            }
        } catch (_: Exception) {
            // 客户端断开不算错误
        } finally {
            try { sock.close() } catch (_: Exception) {}
        }
    }

    private fun readRequest(input: InputStream): HttpRequest? {
        // 一直读到头部结束（空行）
        val buf = ArrayDeque<Byte>()
        var headerEnd = -1
        while (headerEnd < 0) {
            // Gives up once more than 256 KiB is buffered with no blank line. The check runs
            // before each read, so the buffer can exceed the limit by at most one 256 KiB read.
            if (buf.size > 256 * 1024) return null
            if (!fillFrom(input, buf)) return null
            headerEnd = findHeaderEnd(buf)
        }
        // headerEnd points just past CRLFCRLF, and dropping 2 bytes keeps one trailing CRLF. For
        // example, "GET / HTTP/1.1\r\n\r\n" gives headerEnd 18 and a 16-byte header text ending in
        // "\r\n", whose empty split piece is filtered out.
        val headerBytes = ByteArray(headerEnd - 2) { buf[it] }
        val headerText = String(headerBytes, Charsets.UTF_8)
        val lines = headerText.split("\r\n").filter { it.isNotEmpty() }
        if (lines.isEmpty()) return null
        // The request line must have at least a method and a target. The protocol version is not
        // checked.
        val first = lines[0].split(" ")
        if (first.size < 2) return null
        val method = first[0].uppercase()
        val rawPath = first[1]
        val qIdx = rawPath.indexOf('?')
        val pathRaw = if (qIdx >= 0) rawPath.substring(0, qIdx) else rawPath
        val query = mutableMapOf<String, String>()
        if (qIdx >= 0) {
            for (pair in rawPath.substring(qIdx + 1).split('&')) {
                if (pair.isEmpty()) continue
                val kv = pair.split("=", limit = 2)
                // Keys and values are URL-decoded separately, a pair without '=' maps to an empty
                // string, and a repeated key keeps its last value.
                query[URLDecoder.decode(kv[0], "UTF-8")] = if (kv.size > 1) URLDecoder.decode(kv[1].replace("+", " "), "UTF-8") else ""
            }
        }
        // The path is decoded only after the query is split off, so an encoded '?' (%3F) stays
        // part of the path.
        val path = URLDecoder.decode(pathRaw, "UTF-8")
        val headers = mutableMapOf<String, String>()
        for (i in 1 until lines.size) {
            val idx = lines[i].indexOf(':')
            if (idx <= 0) continue
            // Header names are lowercased, which is why lookups use lowercase names. Lines without
            // a colon, or starting with one, are skipped, and a repeated header keeps its last
            // value.
            headers[lines[i].substring(0, idx).trim().lowercase()] = lines[i].substring(idx + 1).trim()
        }
        val contentLength = headers["content-length"]?.toLongOrNull() ?: 0L
        // A negative or over-256 MiB Content-Length rejects the request, which closes the
        // connection. A missing or unparsable one counts as 0.
        if (contentLength < 0 || contentLength > (256L * 1024 * 1024)) return null
        // 读满请求体
        while (buf.size - headerEnd < contentLength) {
            if (!fillFrom(input, buf)) return null
        }
        // toInt cannot overflow here because the check above caps contentLength at 256 MiB.
        val body = if (contentLength > 0) ByteArray(contentLength.toInt()) { buf[headerEnd + it] } else ByteArray(0)
        // 丢掉已消费的字节
        for (i in 0 until headerEnd + contentLength.toInt()) if (buf.isNotEmpty()) buf.removeFirst()
        return HttpRequest(method, path, query, headers, body)
    }

    private fun fillFrom(stream: InputStream, deque: ArrayDeque<Byte>): Boolean {
        val tmp = ByteArray(256 * 1024)
        // Any read exception, 0 or -1 reports false, so callers treat a timeout the same as the
        // client closing.
        val n = try { stream.read(tmp) } catch (_: Exception) { -1 }
        if (n <= 0) return false
        for (i in 0 until n) deque.addLast(tmp[i])
        return true
    }

    private fun findHeaderEnd(deque: ArrayDeque<Byte>): Int {
        // Rescans from the start after every read and returns the index just past the first CR LF
        // CR LF, or -1 if it has not arrived yet.
        for (i in 0 until deque.size - 3) {
            if (deque[i].toInt() == 13 && deque[i + 1].toInt() == 10 && deque[i + 2].toInt() == 13 && deque[i + 3].toInt() == 10) {
                return i + 4
            }
        }
        return -1
    }

    private fun writeAll(output: OutputStream, data: ByteArray) { output.write(data); output.flush() }

    /**
     * Content-Length is always derived from body. extraHeaders therefore must not carry its own
     * Content-Length, which is why download writes its head itself.
     */
    private fun respond(output: OutputStream, status: Int, extraHeaders: List<Pair<String, String>>, body: ByteArray) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(status).append(' ').append(statusText(status)).append("\r\n")
        for ((k, v) in extraHeaders) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("Content-Length: ").append(body.size).append("\r\n")
        sb.append("Access-Control-Allow-Origin: *\r\n")
        sb.append("Access-Control-Allow-Methods: GET, HEAD, PUT, POST, DELETE, OPTIONS\r\n")
        sb.append("Access-Control-Allow-Headers: content-type, x-pin, x-juwanghulian-token, range\r\n")
        sb.append("Access-Control-Expose-Headers: content-length, content-range, content-disposition, accept-ranges\r\n")
        sb.append("Connection: keep-alive\r\n\r\n")
        writeAll(output, sb.toString().toByteArray(Charsets.UTF_8))
        if (body.isNotEmpty()) writeAll(output, body)
    }

    /**
     * Codes not listed here fall back to the reason text "OK".
     */
    private fun statusText(c: Int) = when (c) {
        200 -> "OK"; 204 -> "No Content"; 206 -> "Partial Content"
        400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"
        404 -> "Not Found"; 416 -> "Range Not Satisfiable"; 500 -> "Internal Server Error"
        else -> "OK"
    }

    private fun json(obj: Any) = obj.toString().toByteArray(Charsets.UTF_8)
    /**
     * A String argument's toString is the string itself, so callers can pass ready-made JSON text
     * as well as JSONObject instances.
     */
    private fun sendJson(output: OutputStream, status: Int, obj: Any) =
        respond(output, status, listOf("Content-Type" to "application/json; charset=utf-8"), json(obj))

    private fun handleRequest(output: OutputStream, req: HttpRequest, peerIp: String = "") {
        // Preflight requests get 204 with the CORS headers before any token check, so browsers can
        // go on to send the real request.
        if (req.method == "OPTIONS") { respond(output, 204, emptyList(), ByteArray(0)); return }
        // 跨源访问 API 或下载时需要令牌
        val origin = req.header("origin")
        val host = req.header("host").substringBefore(':')
        if (origin.isNotEmpty() && runCatching { java.net.URI(origin).host != host }.getOrDefault(true)) {
            if (req.path.startsWith("/api/") || req.path.startsWith("/d/")) {
                // The header takes priority, and the token query parameter is the fallback for
                // plain links such as download URLs.
                val given = if (req.header("x-juwanghulian-token").isNotEmpty()) req.header("x-juwanghulian-token") else req.q("token")
                if (given != token) { sendJson(output, 403, "{\"error\":\"跨设备访问需要令牌\"}"); return }
            }
        }
        handleAuthed(output, req, peerIp)
    }

    private fun handleAuthed(output: OutputStream, req: HttpRequest, peerIp: String) {
        val p = req.path
        // Branches are tested top to bottom and the first match wins, so a new route placed above
        // an existing one can shadow it.
        when {
            // 设备与存储信息
            p == "/api/info" && req.method == "GET" -> sendJson(output, 200, JSONObject().apply {
                put("device", deviceName); put("id", deviceId)
                put("ips", JSONArray(HostInfo.ipv4Addresses())); put("port", port)
                // pin is always reported as false.
                put("pin", false)
                put("storage", JSONObject().apply { put("free", root.usableSpace); put("total", root.totalSpace) })
                put("chunkSize", Cfg.CHUNK_SIZE); put("discovery", true); put("version", Cfg.VERSION); put("platform", "android")
            })

            // 发现的设备
            p == "/api/peers" && req.method == "GET" -> {
                val pr = peersProvider?.invoke()
                if (pr == null) sendJson(output, 200, "{\"self\":{},\"peers\":[],\"enabled\":false}")
                else sendJson(output, 200, JSONObject().apply { put("self", pr.first); put("peers", JSONArray(pr.second)); put("enabled", pr.third) })
            }

            // 列出存储目录里的文件
            p == "/api/files" && req.method == "GET" -> {
                val files = listFiles()
                val arr = JSONArray()
                for (f in files) arr.put(JSONObject().apply { put("p", f.path); put("n", f.name); put("s", f.size); put("t", f.mtime) })
                // walk stops at 5000 entries, so reaching that count is reported as a possibly
                // incomplete list.
                sendJson(output, 200, JSONObject().apply { put("files", arr); put("truncated", files.size >= 5000) })
            }

            // 正在接收的任务
            p == "/api/receive-tasks" && req.method == "GET" -> {
                val arr = JSONArray()
                for (t in receiveTasksSnapshot) arr.put(JSONObject().apply {
                    put("id", t.id); put("name", t.name); put("size", t.size); put("received", t.received)
                    put("speed", t.speed); put("from", t.from); put("state", t.state)
                })
                sendJson(output, 200, JSONObject().apply { put("tasks", arr) })
            }

            // 文本：阅后即焚，或存为剪贴板文件
            p == "/api/text" && req.method == "POST" -> {
                try {
                    val body = String(req.body, Charsets.UTF_8)
                    val obj = JSONObject(body)
                    val text = obj.optString("text", "")
                    if (text.isBlank()) throw Exception()
                    // The burn flag accepts a boolean, any nonzero number, or the strings "1",
                    // "true" and "yes" in any case. Anything else, including absence, means save
                    // as a file.
                    val burn = when (val bv = obj.opt("burn")) {
                        is Boolean -> bv; is Number -> bv.toInt() != 0
                        is String -> bv.lowercase() in listOf("1", "true", "yes"); else -> false }
                    if (burn) {
                        // The message is kept only in memory and handed to onBurnText. It is not
                        // written to root.
                        val id = storeBurn(text, peerIp)
                        onBurnText?.invoke(id, text, peerIp)
                        sendJson(output, 200, JSONObject().apply {
                            // s is the UTF-8 byte count, not the character count. For example,
                            // "你好" reports 6.
                            put("ok", true); put("burn", true); put("id", id); put("s", text.toByteArray().size); put("t", System.currentTimeMillis().toDouble())
                        })
                    } else {
                        val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.CHINA).format(java.util.Date())
                        // The base name carries a second-resolution timestamp, and uniqueName is
                        // given the root directory and that base name.
                        val name = uniqueName(root, "剪贴板-$stamp.txt")
                        File(root, name).writeText(text)
                        val item = FileItem(name, name, text.toByteArray().size.toLong(), System.currentTimeMillis().toDouble())
                        onFileReceived?.invoke(item)
                        sendJson(output, 200, JSONObject().apply { put("ok", true); put("p", name); put("n", name); put("s", item.size); put("t", item.mtime) })
                    }
                } catch (_: Exception) { sendJson(output, 400, "{\"error\":\"内容为空\"}") }
            }

            // 一次性消息页面
            p.startsWith("/b/") && req.method == "GET" -> burnPage(output, p.removePrefix("/b/"))

            // 一次性消息：取出或销毁
            p.startsWith("/api/burn/") -> {
                val id = p.removePrefix("/api/burn/")
                // DELETE discards the message without returning it. Any other method reads and
                // removes it, so each message can be fetched once.
                if (req.method == "DELETE") { takeBurn(id); sendJson(output, 200, "{\"ok\":true}") }
                else {
                    val burn = takeBurn(id)
                    if (burn == null) sendJson(output, 404, "{\"error\":\"消息已焚毁\"}")
                    else sendJson(output, 200, JSONObject().apply { put("ok", true); put("text", burn.text); put("from", burn.from); put("s", burn.text.toByteArray().size) })
                }
            }

            // 分块上传：查询状态或取消
            Regex("^/api/upload/([a-f0-9]+)$").find(p) != null -> {
                // The $ anchor keeps this pattern from matching the /meta, /finish and chunk
                // paths, so those requests fall through to their own branches. Only GET and DELETE
                // are handled here.
                val id = Regex("^/api/upload/([a-f0-9]+)$").find(p)!!.groupValues[1]
                when (req.method) {
                    "GET" -> uploadStatus(output, id)
                    "DELETE" -> { File(root, ".parts/$id").deleteRecursively(); sendJson(output, 200, "{\"ok\":true}") }
                }
            }

            // Must come before chunks and finish, since uploadFinish takes the final name from
            // meta.json. The raw body is saved as is, even when it is not valid JSON.
            Regex("^/api/upload/([a-f0-9]+)/meta$").find(p) != null && req.method == "PUT" -> {
                val id = Regex("^/api/upload/([a-f0-9]+)/meta$").find(p)!!.groupValues[1]
                val dir = File(root, ".parts/$id")
                dir.mkdirs()
                File(dir, "meta.json").writeBytes(req.body)
                // The task name is the last segment of rel, or of name when rel is empty, falling
                // back to "文件". A parse failure only skips the task update, and the response is
                // still ok.
                try { val mo = JSONObject(String(req.body, Charsets.UTF_8)); val rel = mo.optString("rel", ""); val nm = if (rel.isNotEmpty()) rel else mo.optString("name", ""); recvUpdate(id, peerIp) { it.name = nm.substringAfterLast('/').ifEmpty { "文件" }; it.size = mo.optLong("size", 0) } } catch (_: Exception) {}
                sendJson(output, 200, "{\"ok\":true}")
            }

            Regex("^/api/upload/([a-f0-9]+)/finish$").find(p) != null && req.method == "POST" -> {
                val id = Regex("^/api/upload/([a-f0-9]+)/finish$").find(p)!!.groupValues[1]
                uploadFinish(output, id, peerIp)
            }

            // 上传分块: /api/upload/<id>/<index>
            Regex("^/api/upload/([a-f0-9]+)/(\\d+)$").find(p) != null && req.method == "PUT" -> {
                val match = Regex("^/api/upload/([a-f0-9]+)/(\\d+)$").find(p)!!
                val id = match.groupValues[1]
                val index = match.groupValues[2].toInt()
                // Only indices 0 through 100000 are accepted.
                if (index < 0 || index >= 100001) { sendJson(output, 400, "{\"error\":\"bad index\"}"); return }
                val dir = File(root, ".parts/$id")
                dir.mkdirs()
                // Zero-padding makes the names sort lexically in index order. For example, index 7
                // becomes 000000000007.part, and resending an index overwrites that chunk.
                File(dir, index.toString().padStart(12, '0') + ".part").writeBytes(req.body)
                recvUpdate(id, peerIp) {
                    val now = System.currentTimeMillis()
                    val dt = now - it.lastChunkAt
                    // Each sample is averaged half and half with the previous speed. For example,
                    // a 1048576-byte chunk 500 ms after the last gives 2097152 B/s, and with a
                    // previous speed of 1000000 the new speed is 1548576.
                    if (it.lastChunkAt > 0 && dt > 50) { // 间隔太短时不计速度，避免瞬时值暴涨
                        val inst = req.body.size * 1000.0 / dt
                        it.speed = if (it.speed > 0) it.speed * 0.5 + inst * 0.5 else inst
                    }
                    it.lastChunkAt = now
                    // A resent chunk is counted again here until finish replaces received with the
                    // real file length.
                    it.received += req.body.size
                }
                sendJson(output, 200, "{\"ok\":true,\"index\":$index,\"bytes\":${req.body.size}}")
            }

            // 下载
            p.startsWith("/d/") && (req.method == "GET" || req.method == "HEAD") -> {
                // The rest of the path after /d/ is the relative file path, which download
                // validates itself.
                val rel = p.removePrefix("/d/")
                download(output, rel, req)
            }

            // 删除文件
            p == "/api/file" && req.method == "DELETE" -> {
                // The p query value must pass sanitize and then the canonical-path check below
                // before anything is deleted.
                val rel = sanitize(req.q("p"))
                if (rel == null) { sendJson(output, 400, "{\"error\":\"bad path\"}"); return }
                val f = File(root, rel)
                // Canonical paths resolve .. and symlinks, so a target that ends up outside root
                // is refused.
                if (!f.canonicalPath.startsWith(root.canonicalPath)) { sendJson(output, 400, "{\"error\":\"bad path\"}"); return }
                f.delete()
                onLog?.invoke("删除：$rel")
                sendJson(output, 200, "{\"ok\":true}")
            }

            // The device name is JSON-quoted because it is inserted into a hand-built JSON string.
            p == "/" -> sendJson(output, 200, "{\"app\":\"JuwangHulian\",\"version\":\"${Cfg.VERSION}\",\"device\":${JSONObject.quote(deviceName)}}")

            else -> sendJson(output, 404, "{\"error\":\"not found\"}")
        }
    }

    // 阅后即焚消息：16 位随机 ID，十分钟后过期
    private class BurnItem(val text: String, val from: String, val at: Long)
    /**
     * Concurrent because connection threads store and take messages at the same time.
     */
    private val burns = java.util.concurrent.ConcurrentHashMap<String, BurnItem>()
    private fun storeBurn(text: String, from: String): String {
        val now = System.currentTimeMillis()
        /**
         * Messages older than 10 minutes are pruned only when a new one is stored. takeBurn also
         * rejects them on read.
         */
        burns.entries.removeAll { now - it.value.at > 10 * 60_000 }
        /**
         * The id is the first 16 hex characters of a random UUID with the dashes removed.
         */
        val id = java.util.UUID.randomUUID().toString().replace("-", "").take(16)
        burns[id] = BurnItem(text, from, now)
        return id
    }
    private fun takeBurn(id: String): BurnItem? {
        val burn = burns.remove(id) ?: return null          // 取出即删除，只能读一次
        // An expired message is already removed by the line above, so it is gone even though null
        // is returned.
        if (System.currentTimeMillis() - burn.at > 10 * 60_000) return null
        return burn
    }
    /**
     * & is replaced first so the entities added by the later replacements are not escaped again.
     */
    private fun htmlEscape(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    private fun burnPage(output: OutputStream, id: String) {
        // Opening the page itself consumes the message, so a reload or a second viewer gets the
        // 404 page.
        val burn = takeBurn(id)
        val (status, body) = if (burn == null) 404 to HTML_HEAD + """
<div class="top"><span class="dot"></span>消息已焚毁</div>
<p>这条一次性消息已被查看过，或已超过 10 分钟有效期。<br>内容不会留下任何副本。</p>
<div class="bar">局网互联 · 阅后即焚</div>
</div></body></html>""" else 200 to HTML_HEAD + """
<div class="top"><span class="dot"></span>一次性消息 · 打开即焚</div>
<pre id="c">${htmlEscape(burn.text)}</pre>
<div class="bar">来自 ${htmlEscape(burn.from.ifEmpty { "局域网设备" })} · 服务器已删除这条消息，刷新即失效
<button onclick="cp()">复制</button></div>
<script>
function cp(){
  var t=document.getElementById('c').textContent, b=document.querySelector('button');
  function ok(){ b.textContent='已复制'; }
  function fb(){
    var r=document.createRange(); r.selectNodeContents(document.getElementById('c'));
    var s=getSelection(); s.removeAllRanges(); s.addRange(r);
    try{ document.execCommand('copy'); ok(); }catch(e){}
  }
  if(navigator.clipboard && window.isSecureContext){ navigator.clipboard.writeText(t).then(ok,fb); } else { fb(); }
}
</script>
</div></body></html>"""
        // 不缓存、不发送来源、不被索引
        respond(output, status,
            listOf("Content-Type" to "text/html; charset=utf-8", "Cache-Control" to "no-store, max-age=0",
                "Referrer-Policy" to "no-referrer", "X-Robots-Tag" to "noindex"),
            body.toByteArray(Charsets.UTF_8))
    }

    /**
     * Opens the body and div.card, and both page bodies in burnPage close them.
     */
    private val HTML_HEAD = """
<!doctype html><html lang="zh-CN"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
<meta name="referrer" content="no-referrer">
<meta name="robots" content="noindex,nofollow">
<title>一次性消息 · 局网互联</title>
<style>
*{box-sizing:border-box}
body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;
background:#111214;color:#e8e8ea;font:15px/1.7 -apple-system,"PingFang SC","Microsoft YaHei",sans-serif;
padding:20px;padding-bottom:calc(20px + env(safe-area-inset-bottom))}
.card{width:100%;max-width:680px;background:#191b1e;border:1px solid #2a2d31;border-radius:16px;padding:22px;
box-shadow:0 18px 50px rgba(0,0,0,.45)}
.top{display:flex;align-items:center;gap:8px;margin-bottom:14px;color:#f0997b;font-size:13px;font-weight:600}
.dot{width:7px;height:7px;border-radius:50%;background:#d85a30;box-shadow:0 0 8px #d85a30}
pre{margin:0;white-space:pre-wrap;word-break:break-word;background:#101113;border:1px solid #26292d;
border-radius:11px;padding:16px;font:13px/1.65 ui-monospace,SFMono-Regular,Menlo,Consolas,monospace;
max-height:58vh;overflow:auto}
.bar{display:flex;align-items:center;gap:10px;margin-top:14px;font-size:12px;color:#8a8d92;flex-wrap:wrap}
button{margin-left:auto;background:#2f3338;color:#e8e8ea;border:0;border-radius:9px;padding:9px 16px;
font-size:12.5px;cursor:pointer}
p{margin:0;color:#8a8d92;font-size:13px}
</style></head><body><div class="card">
"""

    /** 查询已收到的分块，供断点续传使用 */
    private fun uploadStatus(output: OutputStream, id: String) {
        // Lets a client resume: exists tells whether staging started, received lists the indices
        // already stored, and meta returns the saved metadata.
        val dir = File(root, ".parts/$id")
        val received = mutableListOf<Int>()
        var meta: JSONObject? = null
        if (dir.exists()) {
            // Padded names parse back to their index, so 000000000007 gives 7. The list follows
            // directory order, not numeric order.
            dir.listFiles()?.forEach { f ->
                if (f.name.endsWith(".part")) f.nameWithoutExtension.toIntOrNull()?.let { received.add(it) }
            }
            val metaFile = File(dir, "meta.json")
            if (metaFile.exists()) runCatching { meta = JSONObject(metaFile.readText()) }
        }
        sendJson(output, 200, JSONObject().apply {
            // meta is JSON null when meta.json is missing or unparsable.
            put("exists", dir.exists()); put("received", JSONArray(received)); put("chunkSize", Cfg.CHUNK_SIZE); put("meta", meta ?: JSONObject.NULL)
        })
    }

    /** 按序号拼接分块，生成最终文件 */
    private fun uploadFinish(output: OutputStream, id: String, peerIp: String = "") {
        val dir = File(root, ".parts/$id")
        // A missing staging directory marks the task failed, which also starts its 8-second
        // expiry.
        if (!dir.exists()) { recvUpdate(id, peerIp) { it.state = "失败"; it.doneAt = System.currentTimeMillis() }; sendJson(output, 404, "{\"error\":\"upload not found\"}"); return }
        // Chunks are ordered by parsed index. The server does not check for gaps, so the file is
        // made from whatever chunks exist.
        val parts = (dir.listFiles()?.filter { it.name.endsWith(".part") } ?: emptyList())
            .sortedBy { it.nameWithoutExtension.toIntOrNull() ?: 0 }
        // This case answers 400 without changing the task's state.
        if (parts.isEmpty()) { sendJson(output, 400, "{\"error\":\"no chunks\"}"); return }
        val metaFile = File(dir, "meta.json")
        val meta = runCatching { JSONObject(metaFile.readText()) }.getOrNull()
        // rel is preferred over name, an empty rel falls back to name, and missing meta gives an
        // empty string.
        val storedRel = (meta?.optString("rel", "")?.ifEmpty { null } ?: meta?.optString("name", "") ?: "")
        // A null from sanitize rejects the stored name and leaves the staged chunks in place.
        val rel = sanitize(storedRel) ?: return sendJson(output, 400, "{\"error\":\"bad stored name\"}")
        // For example, rel "photos/trip/a.jpg" gives relDir "photos/trip" and file name "a.jpg". A
        // rel with no '/' puts the file directly in root.
        val relDir = rel.substringBeforeLast('/', "")
        val finalDir = if (relDir.isEmpty()) root else File(root, relDir)
        finalDir.mkdirs()
        // The check runs on the created directory's canonical path, so a relDir that resolves
        // outside root is refused.
        if (!finalDir.canonicalPath.startsWith(root.canonicalPath)) { sendJson(output, 400, "{\"error\":\"bad path\"}"); return }
        val finalName = uniqueName(finalDir, rel.substringAfterLast('/'))
        val finalFile = File(finalDir, finalName)
        // Chunks are appended in sorted order through a 1 MiB copy buffer.
        finalFile.outputStream().use { out ->
            for (part in parts) part.inputStream().use { it.copyTo(out, 1 shl 20) }
        }
        // Staging is deleted only after the whole file is written, so a failed write leaves the
        // chunks for a retry.
        dir.deleteRecursively()
        val item = FileItem(if (relDir.isEmpty()) finalName else "$relDir/$finalName", finalName, finalFile.length(), System.currentTimeMillis().toDouble())
        // The final length replaces the running byte count, and doneAt starts the 8-second removal
        // from the task list.
        recvUpdate(id, peerIp) { it.received = item.size; it.speed = 0.0; it.state = "已完成"; it.doneAt = System.currentTimeMillis() }
        onFileReceived?.invoke(item)
        onLog?.invoke("接收完成：${item.path}（${humanSize(item.size)}）")
        sendJson(output, 200, JSONObject().apply { put("ok", true); put("p", item.path); put("n", item.name); put("s", item.size); put("t", item.mtime) })
    }

    private fun download(output: OutputStream, relRaw: String, req: HttpRequest) {
        val rel = sanitize(relRaw)
        if (rel == null) { sendJson(output, 400, "{\"error\":\"bad path\"}"); return }
        val f = File(root, rel)
        // Outside root, missing and directory targets all answer 404.
        if (!f.canonicalPath.startsWith(root.canonicalPath) || !f.isFile) { sendJson(output, 404, "{\"error\":\"not found\"}"); return }
        val size = f.length()
        val name = f.name
        // The plain filename replaces control characters, non-ASCII characters and quotes with
        // '_'. The filename* parameter carries the exact name percent-encoded as UTF-8.
        val safeName = name.map { c -> if (c.code < 32 || c.code >= 127 || c == '"') '_' else c }.joinToString("")
        // URLEncoder encodes spaces as +, so they are changed to %20 for the header.
        val encoded = java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        val contentType = mimeOf(name)

        var start = 0L
        // An empty file gives end -1, so the Content-Length below is 0.
        var end = size - 1
        var status = 200
        val headers = mutableListOf(
            "Content-Type" to contentType,
            "Accept-Ranges" to "bytes",
            "Content-Disposition" to "attachment; filename=\"$safeName\"; filename*=UTF-8''$encoded",
        )
        val rangeHeader = req.header("range")
        if (rangeHeader.isNotEmpty()) {
            val r = parseRange(rangeHeader, size)
            // An unusable range answers 416 with the total size and no body.
            if (r == null) { respond(output, 416, listOf("Content-Range" to "bytes */$size"), ByteArray(0)); return }
            start = r.first; end = r.second
            status = 206
            headers += "Content-Range" to "bytes $start-$end/$size"
        }
        // For example, a 1000-byte file with range bytes=200- sends 200..999 and a Content-Length
        // of 800.
        headers += "Content-Length" to (end - start + 1).toString()

        // The head is written by hand because respond would take Content-Length from an in-memory
        // body.
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(status).append(' ').append(statusText(status)).append("\r\n")
        for ((k, v) in headers) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("Access-Control-Allow-Origin: *\r\n")
        sb.append("Access-Control-Expose-Headers: content-length, content-range, content-disposition, accept-ranges\r\n")
        sb.append("Connection: keep-alive\r\n\r\n")
        writeAll(output, sb.toString().toByteArray(Charsets.UTF_8))

        // HEAD requests and empty files end after the headers.
        if (req.method == "HEAD" || size == 0L) return
        FileInputStream(f).use { fis ->
            fis.skip(start)
            val buf = ByteArray(1 shl 20)
            var remain = end - start + 1
            while (remain > 0) {
                // Streams in 1 MiB reads until the range is sent or the file ends early.
                val n = fis.read(buf, 0, minOf(remain, buf.size.toLong()).toInt())
                if (n <= 0) break
                output.write(buf, 0, n)
                remain -= n
            }
            output.flush()
        }
    }

    /**
     * Handles a single range only. For example, "bytes=0-1,5-6" splits into "0" and "1,5-6", the
     * second toLong throws, and null is returned.
     */
    private fun parseRange(s: String, size: Long): Pair<Long, Long>? {
        if (!s.startsWith("bytes=")) return null
        val r = s.removePrefix("bytes=").split("-", limit = 2)
        if (r.size != 2) return null
        return try {
            if (r[0].isEmpty()) {
                // A suffix range takes the last len bytes. For example, size 1000 with -100 gives
                // 900..999, and a len larger than the file starts at 0.
                val len = r[1].toLong(); maxOf(0L, size - len) to (size - 1)
            } else {
                val st = r[0].toLong()
                val ed = if (r[1].isEmpty()) size - 1 else r[1].toLong().coerceAtMost(size - 1)
                // The end is capped at size-1, so 500-2000 on 1000 bytes gives 500..999. A start
                // at or past the end of the file gives null.
                if (st > ed || st >= size) null else st to ed
            }
        } catch (_: Exception) { null }
    }

    /**
     * The type is picked from the lowercased extension, and names without a dot fall to
     * octet-stream.
     */
    private fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"
        "webp" -> "image/webp"; "mp4" -> "video/mp4"; "mov" -> "video/quicktime"
        "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "wav" -> "audio/wav"
        "json" -> "application/json"; "txt" -> "text/plain; charset=utf-8"; "pdf" -> "application/pdf"
        "zip" -> "application/zip"; "apk" -> "application/vnd.android.package-archive"
        "svg" -> "image/svg+xml"; "html" -> "text/html; charset=utf-8"; "md" -> "text/markdown; charset=utf-8"
        else -> "application/octet-stream"
    }

    fun listFiles(): List<FileItem> {
        val list = mutableListOf<FileItem>()
        walk(root, "", list, 0)
        // Results are sorted by relative path, so files in a directory appear together.
        if (list.size > 1) list.sortBy { it.path }
        return list
    }

    private fun walk(dir: File, base: String, out: MutableList<FileItem>, depth: Int) {
        // Recursion stops at depth 6 or once 5000 files are collected, and the limit is checked
        // again after each addition.
        if (out.size >= 5000 || depth > 6) return
        val entries = dir.listFiles() ?: return
        for (e in entries) {
            // Names starting with a dot are skipped, which also hides the .parts staging
            // directory.
            if (e.name.startsWith(".")) continue
            val rel = if (base.isEmpty()) e.name else "$base/${e.name}"
            if (e.isDirectory) {
                walk(e, rel, out, depth + 1)
                if (out.size >= 5000) return
            } else if (e.isFile) {
                out.add(FileItem(rel, e.name, e.length(), e.lastModified().toDouble()))
                if (out.size >= 5000) return
            }
        }
    }
}
