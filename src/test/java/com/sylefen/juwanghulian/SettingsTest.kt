/*
 * Covers rename, storage folder and update check through the same buttons and dialogs a user taps,
 * then restarts the activity to prove the name and folder persist. The update checks serve a
 * manifest from the app's own server and point the juwanghulian.manifest system property at it, so
 * tearDown puts that property back as the run started.
 */
package com.sylefen.juwanghulian

import android.app.AlertDialog
import android.content.Intent
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Jobs 17-19: rename, storage folder, update check.
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A var so a test can destroy the activity and start a fresh one to read back what was saved.
     */
    private var app = startApp()
    private val act get() = app.get()
    private val api get() = ApiClient("http://127.0.0.1:${act.server.port}")
    private val manifestSetting = System.getProperty("juwanghulian.manifest")

    @After fun tearDown() {
        app.pause().stop().destroy()
        System.setProperty("juwanghulian.manifest", manifestSetting)
    }

    @Test fun renamesDeviceAndKeepsName() {
        act.click("改名"); enter("客厅平板")
        assertEquals("客厅平板", api.info()!!.getString("device"))
        assertTrue(act.status.text.startsWith("客厅平板\n"))
        // A blank name must leave the previous name in place.
        act.click("改名"); enter("   ")
        assertEquals("客厅平板", api.info()!!.getString("device"))
        app.pause().stop().destroy()
        app = startApp()
        assertEquals("客厅平板", api.info()!!.getString("device"))
    }

    /**
     * The new folder's files must be served at once and its path kept after a restart.
     */
    @Test fun switchesStorageFolder() {
        val dir = Files.createTempDirectory("store").toFile()
        File(dir, "there.txt").writeText("x")
        act.click("存储目录"); enter(dir.path)
        assertEquals(listOf("there.txt"), api.files().map { it.path })
        app.pause().stop().destroy()
        app = startApp()
        assertEquals(dir.path, act.server.root.path)
    }

    private fun check(latest: String) {
        // Written into the app's own root, so the /d/update.json URL set below serves it.
        File(act.server.root, "update.json").writeText(
            """{"latest":"$latest","notes":["更快","更稳"],"page":"http://127.0.0.1/app/"}""")
        System.setProperty("juwanghulian.manifest", "http://127.0.0.1:${act.server.port}/d/update.json")
        act.click("检查更新")
    }

    @Test fun newerVersionOffersThePage() {
        check("2.14.0")
        waitFor("the update dialog") { shownTitle() == "发现新版本 2.14.0" }
        // The notes are joined with newlines into the dialog message.
        assertEquals("更快\n更稳", shadowOf(dialog()).message)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val view = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://127.0.0.1/app/", view.dataString)
    }

    @Test fun sameVersionOrNoManifestIsToldApart() {
        // Equal to Cfg.VERSION means no newer version.
        check(Cfg.VERSION)
        waitFor("已是最新版本") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        // With the property back as the run started, the check is expected to fail.
        System.setProperty("juwanghulian.manifest", manifestSetting)
        act.click("检查更新")
        waitFor("检查更新失败") { ShadowToast.getTextOfLatestToast() == "检查更新失败" }
    }
}
