/*
 * Finds peers on the local network by broadcasting JSON "here" and "who" datagrams and keeping a
 * table of who answered. start() binds the socket, launches a receive thread and a 2.5s timer; the
 * receive thread feeds handleMessage, the timer sends messages and calls prune. peers and lastSeen
 * are shared by both threads and only touched under lock, and onChange fires from either thread
 * after the lock is released. stop() ends both threads by clearing running and closing the socket.
 */
package com.sylefen.juwanghulian

import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import org.json.JSONObject

// UDP 局域网发现（端口 8898，JSON 帧）。
// here(每 2.5s 定时 + 响应 who) / who(每 10s 广播) / 9s 无动静判离线
class Discovery(
    private val selfId: String,
    selfName: String,
    private val selfToken: String,
    private val multicastLock: WifiManager.MulticastLock?,
) {
    /**
     * True only between a successful start() and stop().
     */
    var enabled = false
        private set
    @Volatile private var selfName: String = selfName
    /**
     * Read each time a "here" is built, so a change is announced on the next broadcast; receivers
     * drop ports of 0 or below.
     */
    @Volatile var selfPort: Int = 0          // 在 here 中通告的端口
    /**
     * peers and lastSeen always hold the same keys and are changed together.
     */
    private val peers = LinkedHashMap<String, Peer>()   // id → Peer
    private val lastSeen = HashMap<String, Long>()      // id → ms
    private val lock = Any()
    private var socket: DatagramSocket? = null
    @Volatile private var running = false
    private var timer: Timer? = null
    private var tick = 0
    @Volatile var hereSent: Long = 0        // 广播 here 发送计数
        private set
    @Volatile var hereRecv: Long = 0        // 收到对端 here 计数
        private set
    val startedAt = System.currentTimeMillis()
    var onChange: (() -> Unit)? = null       // 在线表变动回调（在后台线程调用）

    fun start(): Boolean {
        try {
            // Not reference-counted, so the single release in stop() or the failure path undoes
            // it.
            multicastLock?.setReferenceCounted(false)
            multicastLock?.acquire()
            // Built unbound so reuseAddress can be set before bind.
            val s = DatagramSocket(null)
            s.reuseAddress = true
            s.bind(InetSocketAddress(Cfg.DISCOVERY_PORT))
            socket = s
        } catch (e: Exception) { try { multicastLock?.release() } catch (x: Exception) {}; return false }
        // Set before the thread starts and before the first send, which both return early while
        // running is false.
        running = true
        enabled = true
        thread(name = "juwanghulian-recv") { recvLoop() }
        send(hereMessage(), null)     // 启动先广播一次
        timer = Timer("juwanghulian-tick", true)
        timer!!.schedule(object : TimerTask() {
            override fun run() = onTick()
        }, 2500, 2500)
        return true
    }

    fun stop() {
        running = false
        enabled = false
        timer?.cancel()
        // Closing the socket breaks the blocked receive() so recvLoop can see running is false.
        try { socket?.close() } catch (e: Exception) {}
        try { multicastLock?.release() } catch (e: Exception) {}
    }

    fun renameSelf(n: String) {
        // Blank names are ignored; a valid one is broadcast at once if running.
        if (n.isBlank()) return
        selfName = n.trim()
        if (running) send(hereMessage(), null)
    }

    // MARK: 收发

    private fun hereMessage(): JSONObject = JSONObject().apply {
        put("v", 1); put("t", "here"); put("id", selfId); put("name", selfName)
        put("port", selfPort); put("pin", false); put("token", selfToken); put("plat", "android")
    }

    private fun probeMessage(): JSONObject = JSONObject().apply {
        put("v", 1); put("t", "who"); put("id", selfId)
    }

    private fun send(obj: JSONObject, unicast: String?) {
        // A silent no-op before start() or after stop().
        val socket = socket ?: return; if (!running) return
        // Counted before sending, so it counts attempts; unicast replies to "who" are not counted.
        if (unicast == null && obj.optString("t") == "here") hereSent++   // 仅计广播 here
        try {
            val data = obj.toString().toByteArray(Charsets.UTF_8)
            // Each target is tried on its own, so one bad address does not stop the rest.
            val targets = unicast?.let { listOf(it) } ?: HostInfo.broadcastTargets()
            for (ip in targets) {
                try {
                    val addr = InetAddress.getByName(ip)
                    socket.send(DatagramPacket(data, data.size, addr, Cfg.DISCOVERY_PORT))
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {}
    }

    private fun recvLoop() {
        // Datagrams longer than 4096 bytes are cut to the buffer size by receive().
        val buf = ByteArray(4096)
        while (running) {
            try {
                val pkt = DatagramPacket(buf, buf.size)
                socket!!.receive(pkt)
                val ip = pkt.address.hostAddress ?: continue
                handleMessage(String(buf, 0, pkt.length, Charsets.UTF_8), ip)
            } catch (e: Exception) {
                // Brief pause so repeated errors do not spin the thread.
                if (running) Thread.sleep(10)
            }
        }
    }

    private fun handleMessage(text: String, ip: String) {
        if (text.length > 4096) return
        val obj = try { JSONObject(text) } catch (e: Exception) { return }
        if (obj.optInt("v") != 1) return
        val id = obj.optString("id")
        if (id.isEmpty() || id == selfId) return
        when (obj.optString("t")) {
            "who" -> send(hereMessage(), ip)
            "here" -> {
                // Counted before the port check, so invalid "here" messages are included.
                hereRecv++
                val port = obj.optInt("port")
                if (port <= 0) return
                // Missing name falls back to the sender IP and is cut to 60 characters; an empty
                // name also becomes the IP.
                val name = obj.optString("name", ip).take(60)
                val peer = Peer(
                    id = id, name = name.ifEmpty { ip }, ip = ip, port = port,
                    pin = obj.optBoolean("pin"), token = obj.optString("token"),
                    plat = obj.optString("plat").take(12)
                )
                val changed: Boolean
                synchronized(lock) {
                    val prev = peers[id]
                    peers[id] = peer
                    lastSeen[id] = System.currentTimeMillis()
                    // token and plat changes are stored but do not count as a change; lastSeen is
                    // refreshed on every "here".
                    changed = prev == null || prev.ip != peer.ip || prev.port != peer.port || prev.name != peer.name || prev.pin != peer.pin
                }
                // Called outside the lock so the callback may call list() without deadlock.
                if (changed) onChange?.invoke()
            }
        }
    }

    // MARK: 定时

    private fun onTick() {
        tick++
        send(hereMessage(), null)                // 每 2.5s 广播 here
        // True on ticks 4, 8, 12…, i.e. every 10s.
        if (tick % 4 == 0) send(probeMessage(), null)   // 每 10s 广播 who
        prune()
    }

    private fun prune() {
        val now = System.currentTimeMillis()
        val changed: Boolean
        synchronized(lock) {
            var c = false
            val iter = peers.entries.iterator()
            while (iter.hasNext()) {
                val e = iter.next()
                // A peer with no lastSeen counts as time 0 and is removed; otherwise it survives
                // about three missed 2.5s broadcasts, since 9000ms exceeds 3×2500.
                if (now - (lastSeen[e.key] ?: 0L) > 9000) { iter.remove(); lastSeen.remove(e.key); c = true }
            }
            changed = c
        }
        if (changed) onChange?.invoke()
    }

    /**
     * Returns a sorted copy, so callers can read it without holding the lock.
     */
    fun list(): List<Peer> = synchronized(lock) { peers.values.toList().sortedBy { it.name } }
}
