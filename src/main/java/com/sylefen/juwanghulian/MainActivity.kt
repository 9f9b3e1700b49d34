/*
 * Runs the device side of the app: it keeps a device id and token in shared preferences, wires the
 * server's callbacks and Discovery's peer list into one screen, and turns taps into ApiClient
 * calls against peers. In onCreate, server.start() comes before discovery.selfPort is read from
 * server.port, and peersProvider is a closure that reads discovery each time it is asked. The
 * screen is rebuilt on every refresh from sendTasks, the server's receive snapshot and logLines,
 * by a one-second ticker that runs only between onResume and onPause. Network calls run on io (in
 * parallel) or sender (one upload at a time), and their results return through runOnUiThread.
 */
package com.sylefen.juwanghulian

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

// 主界面：启动 HTTP 服务与局域网发现；界面在代码中搭建。
class MainActivity : Activity() {
    /**
     * Not private: the tests read server, discovery and status directly.
     */
    lateinit var server: HttpServer
    lateinit var discovery: Discovery
    lateinit var status: TextView
    private lateinit var peerBox: LinearLayout
    private lateinit var sendBox: LinearLayout
    private lateinit var recvBox: LinearLayout
    private lateinit var logBox: LinearLayout
    /**
     * Lazy, because an activity has no base context while its fields are being initialised; the
     * keys used here are id, token, name and root.
     */
    private val prefs by lazy { getSharedPreferences("juwanghulian", Context.MODE_PRIVATE) }
    /**
     * Filled in onCreate; showBurn uses it for the loopback discard call.
     */
    private var token = ""
    private val io = Executors.newCachedThreadPool()
    private val sender = Executors.newSingleThreadExecutor()   // 发送任务逐个执行
    /**
     * Nothing in this class removes entries, so finished, failed and cancelled uploads stay listed
     * with their last state.
     */
    private val sendTasks = mutableListOf<TransferTask>()
    private val logLines = mutableListOf<String>()
    /**
     * Set in peerDialog before the picker opens, and read back in onActivityResult, which arrives
     * as a separate callback.
     */
    private var pickTarget: Peer? = null
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again 1000 ms later; removeCallbacks in onPause drops that pending
     * post, which ends the chain.
     */
    private val ticker = object : Runnable {
        override fun run() { refresh(); ui.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Generated only on the first start and then saved, so the id (12 hex chars) and token
        // (32) stay the same across restarts.
        val id = kept("id") { hex(12) }
        token = kept("token") { hex(32) }
        // A stored name wins; otherwise Build.MODEL. The root falls back to "share" under the
        // external files dir, or under filesDir when that dir is null.
        val name = prefs.getString("name", null) ?: Build.MODEL
        val root = File(prefs.getString("root", null) ?: File(getExternalFilesDir(null) ?: filesDir, "share").path)
        server = HttpServer(id, name, token, root)
        // Each callback is wrapped in runOnUiThread, because log and showBurn change views and
        // must run on the main thread whichever thread calls them.
        server.onFileReceived = { item -> runOnUiThread { log("${item.path}（${humanSize(item.size)}）") } }
        server.onLog = { line -> runOnUiThread { log(line) } }
        server.onBurnText = { bid, text, from -> runOnUiThread { showBurn(bid, text, from) } }
        server.start()
        // The service may be absent, and then Discovery gets a null multicast lock.
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        discovery = Discovery(id, name, token, wifi?.createMulticastLock("juwanghulian"))
        // Read only after server.start(), so discovery advertises the port the running server
        // reports.
        discovery.selfPort = server.port
        discovery.onChange = { runOnUiThread { refresh() } }
        // Built on each request, so each answer reflects the peers discovery knows at that moment;
        // AppTest reads the peers and enabled fields of this through /api/peers.
        server.peersProvider = {
            val self = JSONObject().put("id", id).put("name", server.deviceName).put("port", server.port).put("plat", "android")
            Triple(self, discovery.list().map { peerJson(it) }, discovery.enabled)
        }
        discovery.start()
        buildViews()
        refresh()
    }

    /**
     * Posting the ticker starts an immediate refresh and then one every second while the screen is
     * visible.
     */
    override fun onResume() { super.onResume(); ui.post(ticker) }
    override fun onPause() { ui.removeCallbacks(ticker); super.onPause() }

    override fun onDestroy() {
        server.stop()
        discovery.stop()
        super.onDestroy()
    }

    /**
     * Returns the saved value, or makes one, saves it with apply() and returns it; e.g. kept("id")
     * { hex(12) } stores a 12-char id on the first launch only.
     */
    private fun kept(key: String, make: () -> String): String =
        prefs.getString(key, null) ?: make().also { prefs.edit().putString(key, it).apply() }

    /**
     * A dashless UUID string has 32 hex characters, so n above 32 still gives 32.
     */
    private fun hex(n: Int) = UUID.randomUUID().toString().replace("-", "").take(n)

    private fun peerJson(p: Peer) = JSONObject().put("id", p.id).put("name", p.name).put("ip", p.ip)
        .put("port", p.port).put("pin", p.pin).put("token", p.token).put("plat", p.plat)

    // MARK: 界面

    private fun buildViews() {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        col.addView(LinearLayout(this).apply {
            addView(button("改名") { renameDialog() })
            addView(button("存储目录") { rootDialog() })
            addView(button("检查更新") { checkUpdate() })
        })
        status = TextView(this)
        col.addView(status)
        peerBox = section(col, "附近设备")
        sendBox = section(col, "发送")
        recvBox = section(col, "接收")
        logBox = section(col, "记录")
        setContentView(ScrollView(this).apply { addView(col) })
    }

    private fun button(label: String, click: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { click() } }

    /**
     * Adds the title, then an empty vertical box that refresh fills, and returns that box.
     */
    private fun section(col: LinearLayout, title: String): LinearLayout {
        col.addView(TextView(this).apply { text = title; textSize = 18f; setPadding(0, 32, 0, 8) })
        return LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; col.addView(this) }
    }

    /**
     * Rows get a click listener only when click is given, so log and receive rows do nothing on
     * tap.
     */
    private fun row(box: LinearLayout, text: String, click: (() -> Unit)? = null) {
        box.addView(TextView(this).apply {
            this.text = text; setPadding(0, 12, 0, 12)
            if (click != null) setOnClickListener { click() }
        })
    }

    /**
     * Clears and refills all four sections on every call (from the ticker, from log and from
     * discovery changes), so it must run on the main thread.
     */
    private fun refresh() {
        status.text = buildString {
            append(server.deviceName)
            // One reachable URL per local IPv4 address.
            for (ip in HostInfo.ipv4Addresses()) append("\nhttp://$ip:${server.port}")
            append("\n发现：广播 ${discovery.hereSent} · 收到 ${discovery.hereRecv}")
        }
        peerBox.removeAllViews()
        // The row text is "displayName\nsubtitle"; the tests find peers by this prefix.
        for (p in discovery.list()) row(peerBox, "${p.displayName}\n${p.subtitle}") { peerDialog(p) }
        sendBox.removeAllViews()
        // A tap only sets the cancelled flag, which the upload's cancel check reads; SendTest
        // cancels a task that is still waiting this way.
        for (t in sendTasks) row(sendBox, "${t.displayName} → ${t.target.displayName}  " +
            "${humanSize(t.sent)}/${humanSize(t.totalSize)} ${humanSpeed(t.speed)} ${t.state}") { if (t.isActive) t.cancelled = true }
        recvBox.removeAllViews()
        for (t in server.receiveTasksSnapshot) row(recvBox, "${t.name}  " +
            "${humanSize(t.received)}/${humanSize(t.size)} ${humanSpeed(t.speed)} ${t.state} · ${t.from}")
        logBox.removeAllViews()
        for (line in logLines) row(logBox, line)
    }

    /**
     * Appends, then redraws at once rather than waiting for the next tick.
     */
    private fun log(line: String) { logLines.add(line); refresh() }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * The typed text is passed on untrimmed; the callers deal with blank input.
     */
    private fun inputDialog(title: String, value: String, button: String, ok: (String) -> Unit) {
        val input = EditText(this).apply { setText(value) }
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setPositiveButton(button) { _, _ -> ok(input.text.toString()) }.show()
    }

    // 网络操作在后台执行，结果回到界面线程
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        // runCatching turns any exception from work into a failed Result, so done always runs on
        // the main thread, with success or failure.
        io.execute { val r = runCatching(work); runOnUiThread { done(r) } }
    }

    private fun showBurn(id: String, text: String, from: String) {
        AlertDialog.Builder(this).setTitle("阅后即焚 · 来自 $from").setMessage(text)
            .setPositiveButton("关闭", null)
            .setOnDismissListener { io.execute { ApiClient("http://127.0.0.1:${server.port}", token).discardBurn(id) } }
            .show()
    }

    // MARK: 本机设置

    private fun renameDialog() = inputDialog("改名", server.deviceName, "确定") { n ->
        server.setName(n)
        // The server is renamed first; discovery then announces the new name.
        discovery.renameSelf(n)
        // Saves server.deviceName, not the typed text, so whatever the server kept is what
        // persists; SettingsTest types "   " and expects the old name to remain.
        prefs.edit().putString("name", server.deviceName).apply()
        refresh()
    }

    /**
     * Saves server.root.path as it stands after switchRoot, not the text as typed.
     */
    private fun rootDialog() = inputDialog("存储目录", server.root.path, "确定") { path ->
        server.switchRoot(File(path))
        prefs.edit().putString("root", server.root.path).apply()
    }

    /**
     * A null info or a thrown fetch both end as "检查更新失败"; otherwise isNewer compares by number, so
     * latest "2.14.0" against an older Cfg.VERSION opens the dialog.
     */
    private fun checkUpdate() = background({ UpdateChecker.fetch() }) { r ->
        val info = r.getOrNull()
        when {
            info == null -> toast("检查更新失败")
            UpdateChecker.isNewer(info.latest, Cfg.VERSION) -> AlertDialog.Builder(this)
                .setTitle("发现新版本 ${info.latest}").setMessage(info.notes.joinToString("\n"))
                .setPositiveButton("前往") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.page))) }
                .setNegativeButton("稍后", null).show()
            else -> toast("已是最新版本")
        }
    }

    // MARK: 对端

    private fun api(p: Peer) = ApiClient("http://${p.ip}:${p.port}", p.token)

    /**
     * Items 0 and 1 share one input dialog and differ only in the burn flag (i == 1); 2 opens the
     * system picker and 3 browses.
     */
    private fun peerDialog(p: Peer) {
        AlertDialog.Builder(this).setTitle(p.displayName)
            .setItems(arrayOf("发送文字", "阅后即焚", "发送文件", "浏览文件")) { _, i ->
                when (i) {
                    0, 1 -> inputDialog(if (i == 1) "阅后即焚" else "发送文字", "", "发送") { text ->
                        background({ api(p).sendText(text, i == 1) }) { toast(if (it.isSuccess) "已发送" else "发送失败") }
                    }
                    2 -> {
                        // Kept because the picked file arrives later in onActivityResult.
                        pickTarget = p
                        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), REQ_PICK)
                    }
                    else -> browse(p)
                }
            }.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        val peer = pickTarget
        // Any other request, a cancelled pick, no uri or no remembered peer ends here without
        // adding a task.
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || uri == null || peer == null) return
        // Stay "文件" and 0 when the provider returns no row; getString(0) and getLong(1) follow the
        // order of the projection.
        var name = "文件"
        var size = 0L
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) { name = c.getString(0); size = c.getLong(1) }
        }
        // The display name also serves as the relative path, so the file lands at the top of the
        // peer's root, e.g. 视频.mp4 in SendTest. The stream is opened only when the upload asks for
        // it.
        val task = TransferTask(name, name, size, { contentResolver.openInputStream(uri)!! }, target = peer)
        sendTasks.add(task)
        refresh()
        // sender has one thread, so a second pick shows its initial state until the earlier send
        // returns.
        sender.execute { send(task) }
    }

    /**
     * The state goes 传输中, then 合并中 once progress reaches totalSize, then 已完成, 已取消
     * (InterruptedException) or 失败 (any other Exception); closeSource, when set, runs in every
     * case.
     */
    private fun send(t: TransferTask) {
        val api = api(t.target)
        // Written from the sender thread and read by refresh to show the speed.
        api.onSpeed = { t.speed = it }
        t.state = "传输中"
        // Starts at offset 0.
        t.state = try {
            api.upload(t.displayName, t.relPath, t.totalSize, 0L, t.openStream,
                { t.sent = it; if (it >= t.totalSize) t.state = "合并中" }, { t.cancelled })
            "已完成"
        } catch (e: InterruptedException) { "已取消" } catch (e: Exception) { "失败" } finally { t.closeSource?.invoke() }
        // Redraws once with the final state, even when the ticker is paused.
        runOnUiThread { refresh() }
    }

    private fun browse(p: Peer) {
        val api = api(p)
        // Both calls run in one background job; any failure returns here silently, with no dialog
        // or toast.
        background({ Pair(api.info(), api.files()) }) { r ->
            val (info, files) = r.getOrNull() ?: return@background
            // Shows 0 free when info is null or has no storage object.
            val free = info?.optJSONObject("storage")?.optLong("free") ?: 0L
            AlertDialog.Builder(this).setTitle("${info?.optString("device") ?: p.displayName} · 可用 ${humanSize(free)}")
                .setItems(files.map { "${it.path}（${humanSize(it.size)}）" }.toTypedArray()) { _, i -> fileDialog(p, files[i]) }
                .show()
        }
    }

    private fun fileDialog(p: Peer, f: FileItem) {
        val api = api(p)
        AlertDialog.Builder(this).setTitle(f.name).setItems(arrayOf("下载", "打开", "删除")) { _, i ->
            when (i) {
                0 -> {
                    // uniqueName avoids overwriting: with a.txt already in the root, the copy is
                    // saved as "a (1).txt".
                    val dest = File(server.root, uniqueName(server.root, f.name))
                    background({ api.download(f.path, dest) }) { if (it.isSuccess) log("下载：${dest.name}（${humanSize(f.size)}）") }
                }
                // The type is chosen from the file's kind; for other files it is null and the
                // viewer is picked from the URL alone.
                1 -> startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(api.downloadUrl(f.path)),
                    if (f.isImage) "image/*" else if (f.isVideo) "video/*" else null))
                else -> background({ api.delete(f.path) }) { browse(p) }
            }
        }.show()
    }

    companion object {
        const val REQ_PICK = 1
    }
}
