/*
 * Sends to a second HttpServer that plays the other phone, made visible to the app by an
 * announce() frame. setUp starts it first, because the frame carries its port, then waits for its
 * row. Tests drive the real dialogs by text. File picks are faked: PickedFiles answers the name
 * and size query, and the shadow content resolver hands out the streams each test registers.
 */
package com.sylefen.juwanghulian

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// Jobs 14-16: a second HttpServer stands for the other phone, reached through a here frame.
@RunWith(RobolectricTestRunner::class)
class SendTest {
    /** Picked files: content://test.files/<size>/<name>, read from the streams the test registers. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf<Any?>(uri.lastPathSegment, uri.pathSegments[0].toLong())) }
        /**
         * The app only queries and opens streams, so the other operations report nothing done.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app = startApp()
    private val act get() = app.get()
    private val otherRoot: File = Files.createTempDirectory("other").toFile()
    /**
     * Its token "tok" is the one announced, so the app's requests to it carry tok, as the opened
     * URL below shows.
     */
    private val other = HttpServer("other-id", "对面手机", "tok", otherRoot)

    @Before fun setUp() {
        other.start()
        // Registered under the authority that pick() builds its URIs with.
        Robolectric.setupContentProvider(PickedFiles::class.java, "test.files")
        announce("other-id", "对面手机", other.port, "tok")
        waitFor("the peer row") { act.view("对面手机\n") != null }
    }

    @After fun tearDown() { app.pause().stop().destroy(); other.stop() }

    private fun peerAction(label: String) { act.click("对面手机\n"); chooseItem(label) }

    @Test fun sendsTextAndBurnMessage() {
        peerAction("发送文字"); enter("你好，对面")
        waitFor("已发送") { ShadowToast.getTextOfLatestToast() == "已发送" }
        // Exactly one clipboard file with the sent text must exist on the other side.
        assertEquals(listOf("你好，对面"), otherRoot.listFiles()!!.filter { it.name.startsWith("剪贴板-") }.map { it.readText() })

        var burnt = ""
        // Replaced to capture the burn text on the receiving server instead of showing a dialog.
        other.onBurnText = { _, text, _ -> burnt = text }
        peerAction("阅后即焚"); enter("只此一次")
        waitFor("the burn message") { burnt == "只此一次" }

        // Empty text must end in the failure toast, not "已发送".
        peerAction("发送文字"); enter("")
        waitFor("发送失败") { ShadowToast.getTextOfLatestToast() == "发送失败" }
    }

    /**
     * The open function lets a test block or throw when the app opens the stream; the size in the
     * URI is data.size.
     */
    private fun pick(name: String, data: ByteArray, open: () -> InputStream = { data.inputStream() }) {
        val uri = Uri.parse("content://test.files/${data.size}/$name")
        shadowOf(act.contentResolver).registerInputStreamSupplier(uri) { open() }
        peerAction("发送文件")
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // Hands back the picked URI as the picker's result without running a picker.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test fun sendsFileInChunks() {
        // CHUNK_SIZE + 100 bytes forces a second chunk.
        val data = ByteArray(Cfg.CHUNK_SIZE + 100) { (it * 7).toByte() }
        pick("视频.mp4", data)
        waitFor("已完成") { act.view("视频.mp4 → 对面手机")?.text?.endsWith("已完成") == true }
        assertTrue(act.view("视频.mp4 → 对面手机")!!.text.contains("${humanSize(data.size.toLong())}/${humanSize(data.size.toLong())}"))
        assertTrue(data.contentEquals(File(otherRoot, "视频.mp4").readBytes()))
    }

    @Test fun laterTaskWaitsAndCanBeCancelled() {
        val gate = CountDownLatch(1)
        // The first stream blocks on the latch and holds the single sender thread, so the second
        // task cannot start.
        pick("first.bin", ByteArray(10)) { gate.await(); ByteArray(10).inputStream() }
        pick("second.bin", ByteArray(10))
        waitFor("the first running") { act.view("first.bin")?.text?.endsWith("传输中") == true }
        assertTrue(act.view("second.bin")!!.text.endsWith("等待中"))
        // Sets the second task's cancelled flag while it waits; once the gate opens the first
        // finishes, the second ends 已取消, and nothing of it arrives.
        act.click("second.bin")
        gate.countDown()
        waitFor("已取消") { act.view("second.bin")?.text?.endsWith("已取消") == true }
        waitFor("the first done") { act.view("first.bin")?.text?.endsWith("已完成") == true }
        assertFalse(File(otherRoot, "second.bin").exists())
    }

    @Test fun failedChunkShowsFailureNotCancel() {
        // A stream that throws IOException must end as 失败, not 已取消.
        pick("lost.bin", ByteArray(10)) { throw java.io.IOException("gone") }
        waitFor("the end") { act.view("lost.bin")!!.text.let { it.endsWith("失败") || it.endsWith("已取消") } }
        assertTrue(act.view("lost.bin")!!.text.endsWith("失败"))
    }

    private fun browse(): List<String> {
        val before: AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
        peerAction("浏览文件")
        // The dialog must be a new one, not the dialog shown before the action, with a title
        // naming the peer and its free space.
        waitFor("the file list") { dialog() !== before && shownTitle().startsWith("对面手机 · 可用 ") }
        return shadowOf(dialog()).items.map { it.toString() }
    }

    @Test fun browsesDownloadsOpensAndDeletesPeerFiles() {
        File(otherRoot, "a.jpg").writeText("image")
        File(otherRoot, "b.txt").writeText("text")
        // Entries show path and size in parentheses, a.jpg before b.txt.
        assertEquals(listOf("a.jpg（5 B）", "b.txt（4 B）"), browse())
        chooseItem("a.jpg"); chooseItem("下载")
        waitFor("the download") { act.view("下载：a.jpg") != null }
        assertEquals("image", File(act.server.root, "a.jpg").readText())

        browse(); chooseItem("a.jpg"); chooseItem("打开")
        val view = shadowOf(act).nextStartedActivity
        assertEquals("http://127.0.0.1:${other.port}/d/a.jpg?token=tok", view.dataString)
        assertEquals("image/*", view.type)

        browse(); chooseItem("b.txt")
        val before = dialog()
        chooseItem("删除")
        // Deleting reopens the list as a new dialog, which now lacks b.txt.
        waitFor("the list again") { dialog() !== before }
        assertEquals(listOf("a.jpg（5 B）"), shadowOf(dialog()).items.map { it.toString() })
        assertFalse(File(otherRoot, "b.txt").exists())
    }
}
