/*
 * Checks MainActivity with its own server over loopback. Each test gets a fresh activity from the
 * field initialiser; setUp reads the port and root from its server, and tearDown destroys it.
 * Requests use ApiClient, or raw http() when status codes or headers matter. Checks that read the
 * screen go through waitFor, since server callbacks reach views via runOnUiThread and the main
 * looper must be idled.
 */
package com.sylefen.juwanghulian

import android.app.AlertDialog
import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The started MainActivity and its own server: jobs 1-13.
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own activity and
     * server.
     */
    private val app = startApp()
    private val act get() = app.get()
    private lateinit var base: String
    private lateinit var root: File
    private lateinit var api: ApiClient

    @Before fun setUp() {
        base = "http://127.0.0.1:${act.server.port}"
        root = act.server.root
        // Built without a token; these tests send no Origin header and still get answers.
        api = ApiClient(base)
    }

    @After fun tearDown() { app.pause().stop().destroy() }

    /**
     * The id served over HTTP must be the one saved in prefs, and the status text must start with
     * the served device name.
     */
    @Test fun startKeepsIdentityAndServesInfo() {
        val prefs = act.getSharedPreferences("juwanghulian", Context.MODE_PRIVATE)
        val info = api.info()!!
        assertEquals(prefs.getString("id", null), info.getString("id"))
        assertEquals(act.server.port, info.getInt("port"))
        assertTrue(act.status.text.startsWith(info.getString("device")))
        assertTrue(act.status.text.contains("发现：广播 "))
    }

    @Test fun listsSharedFiles() {
        File(root, "a.txt").writeText("hello")
        File(root, "sub").mkdirs(); File(root, "sub/b.bin").writeBytes(ByteArray(3))
        // Nested files are listed by slash-joined relative path, in the order a.txt, then
        // sub/b.bin.
        assertEquals(listOf("a.txt" to 5L, "sub/b.bin" to 3L), api.files().map { it.path to it.size })
    }

    @Test fun downloadsWholeAndByRange() {
        File(root, "文 档.txt").writeText("0123456789")
        val dest = File.createTempFile("down", ".txt")
        api.download("文 档.txt", dest)
        assertEquals("0123456789", dest.readText())
        // A file name with a space and CJK characters must survive downloadUrl's URL building.
        val part = http(api.downloadUrl("文 档.txt"), headers = mapOf("Range" to "bytes=2-5"))
        // bytes=2-5 of ten bytes gives 206 with "2345", Content-Range bytes 2-5/10 and a length of
        // 4 (5 - 2 + 1).
        assertEquals(206, part.code); assertEquals("2345", part.body)
        assertEquals("bytes 2-5/10", part.conn.getHeaderField("Content-Range"))
        assertEquals(4L, part.conn.contentLengthLong)
        // A suffix range "-3" means the last three bytes, "789".
        assertEquals("789", http(api.downloadUrl("文 档.txt"), headers = mapOf("Range" to "bytes=-3")).body)
        // A range that starts at the size (10 of 10) is refused with 416.
        assertEquals(416, http(api.downloadUrl("文 档.txt"), headers = mapOf("Range" to "bytes=10-")).code)
        assertEquals(404, http("$base/d/missing.txt").code)
    }

    @Test fun deletesAFile() {
        File(root, "gone.txt").writeText("x")
        api.delete("gone.txt")
        assertFalse(File(root, "gone.txt").exists())
        // The deletion must also reach the 记录 section through onLog.
        waitFor("the log line") { act.view("删除：gone.txt") != null }
    }

    @Test fun savesTextAsClipboardFileAndBurnsOnce() {
        val saved = api.sendText("你好")
        // Plain text is saved as a file whose relative name comes back under "p" and starts with
        // "剪贴板-".
        assertEquals("你好", File(root, saved.getString("p")).readText())
        assertTrue(saved.getString("p").startsWith("剪贴板-"))
        waitFor("the received file in 记录") { act.view(saved.getString("p")) != null }

        val id = api.sendText("秘密", burn = true).getString("id")
        // Reading either the /b/<id> page or /api/burn/<id> consumes the message, so the other
        // route then answers 404.
        assertTrue(http("$base/b/$id").body.contains("秘密"))
        assertEquals(404, http("$base/api/burn/$id").code)
        val other = api.sendText("再一次", burn = true).getString("id")
        assertEquals("再一次", JSONObject(http("$base/api/burn/$other").body).getString("text"))
        assertEquals(404, http("$base/b/$other").code)

        // Text of only spaces is refused with 400.
        assertEquals(400, http("$base/api/text", "POST", body = "{\"text\":\"  \"}".toByteArray()).code)
    }

    @Test fun receivesChunkedUploadResumedFromStatus() {
        // CHUNK_SIZE + 10 bytes makes two chunks: chunk 0 is full and chunk 1 holds 10 bytes.
        val data = ByteArray(Cfg.CHUNK_SIZE + 10) { (it % 251).toByte() }
        // Uses the same name, size, 7L and rel as the upload call below, so both address the same
        // upload id.
        val id = fileHash("big.bin", data.size.toLong(), 7L, "in/big.bin")
        // An earlier attempt sent the meta and the first chunk only.
        http("$base/api/upload/$id/meta", "PUT", body = "{\"name\":\"big.bin\",\"rel\":\"in/big.bin\",\"size\":${data.size}}".toByteArray())
        http("$base/api/upload/$id/0", "PUT", body = data.copyOf(Cfg.CHUNK_SIZE))
        val progress = mutableListOf<Long>()
        val item = api.upload("big.bin", "in/big.bin", data.size.toLong(), 7L, { data.inputStream() },
            { synchronized(progress) { progress.add(it) } }, { false })
        // The first report is CHUNK_SIZE, not 0, which shows chunk 0 was taken as already present
        // and only chunk 1 was sent.
        assertEquals(listOf(Cfg.CHUNK_SIZE.toLong(), data.size.toLong()), progress)
        assertEquals("in/big.bin", item.path)
        assertTrue(data.contentEquals(File(root, "in/big.bin").readBytes()))
        val task = JSONObject(http("$base/api/receive-tasks").body).getJSONArray("tasks").getJSONObject(0)
        assertEquals("已完成", task.getString("state")); assertEquals(data.size.toLong(), task.getLong("received"))
        // Matches the receive row prefix refresh builds: name plus two spaces.
        waitFor("the receive row") { act.view("big.bin  ") != null }
        // A cancelled upload leaves no parts behind; finishing it then fails.
        http("$base/api/upload/$id/meta", "PUT", body = "{\"name\":\"x.bin\",\"size\":1}".toByteArray())
        http("$base/api/upload/$id", "DELETE")
        // After the DELETE, finish must find nothing for this id.
        assertEquals(404, http("$base/api/upload/$id/finish", "POST", body = "{}".toByteArray()).code)
    }

    @Test fun showsPeersFromDiscovery() {
        announce("peer-1", "书房电脑", 9999, "tk")
        waitFor("the peer row") { act.view("书房电脑\nLinux · 127.0.0.1:9999") != null }
        val peers = JSONObject(http("$base/api/peers").body)
        assertEquals("书房电脑", peers.getJSONArray("peers").getJSONObject(0).getString("name"))
        assertTrue(peers.getBoolean("enabled"))
        assertTrue(act.discovery.hereRecv >= 1)
    }

    /**
     * A foreign Origin gets 403 on both /api and /d; the token query parameter lifts that, and a
     * loopback Origin on any port is answered.
     */
    @Test fun refusesCrossOriginWithoutToken() {
        assertEquals(403, http("$base/api/info", headers = mapOf("Origin" to "http://evil.example")).code)
        assertEquals(403, http("$base/d/a.txt", headers = mapOf("Origin" to "http://evil.example")).code)
        val token = act.getSharedPreferences("juwanghulian", Context.MODE_PRIVATE).getString("token", null)!!
        assertEquals(200, http("$base/api/info?token=$token", headers = mapOf("Origin" to "http://evil.example")).code)
        assertEquals(200, http("$base/api/info", headers = mapOf("Origin" to "http://127.0.0.1:1234")).code)
    }

    @Test fun closingBurnDialogDiscardsMessage() {
        val id = api.sendText("只看一次", burn = true).getString("id")
        // The title names the sender by its address, here 127.0.0.1.
        waitFor("the burn dialog") { shownTitle() == "阅后即焚 · 来自 127.0.0.1" }
        assertEquals("只看一次", shadowOf(dialog()).message)
        // The positive button dismisses the dialog, and that dismiss starts the discard on io.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        Thread.sleep(1000) // a read of /b/<id> would burn it too, so the discard is given time first
        assertTrue(http("$base/b/$id").body.contains("消息已焚毁"))
    }
}
