package com.sylefen.juwanghulian

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

// Shared by the tests: the started app, waiting with the main looper idled, views and dialogs found by their text.

fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun texts(v: View): List<TextView> = when (v) {
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    is TextView -> listOf(v)
    else -> emptyList()
}

fun MainActivity.view(prefix: String): TextView? = texts(window.decorView).firstOrNull { it.text.startsWith(prefix) }

fun MainActivity.click(prefix: String) { view(prefix)!!.performClick(); idle() }

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

/** The newest dialog's title while it shows, else "". */
fun shownTitle(): String = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).title.toString() } ?: ""

/** Taps the list entry that starts with [label] in the newest dialog. */
fun chooseItem(label: String) {
    val s = shadowOf(dialog())
    s.clickOnItem(s.items.indexOfFirst { it.startsWith(label) })
    idle()
}

/** Types [text] into the newest dialog's field and taps its positive button. */
fun enter(text: String) {
    val d = dialog()
    (shadowOf(d).view as EditText).setText(text)
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/** A here frame as another device on this machine sends it. */
fun announce(id: String, name: String, port: Int, token: String) {
    val data = JSONObject().put("v", 1).put("t", "here").put("id", id).put("name", name).put("port", port)
        .put("pin", false).put("token", token).put("plat", "linux").toString().toByteArray()
    DatagramSocket().use { it.send(DatagramPacket(data, data.size, InetAddress.getByName("127.0.0.1"), Cfg.DISCOVERY_PORT)) }
}

class Reply(val code: Int, val body: String, val conn: HttpURLConnection)

fun http(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), body: ByteArray? = null): Reply {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = method
    for ((k, v) in headers) c.setRequestProperty(k, v)
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body) } }
    val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
    return Reply(c.responseCode, stream?.bufferedReader()?.use { it.readText() } ?: "", c)
}
