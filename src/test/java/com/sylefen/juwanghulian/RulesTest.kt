/*
 * Plain JUnit tests with no Android runner: each pins sample inputs to the exact outputs the
 * helpers must give.
 */
package com.sylefen.juwanghulian

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules that the jobs rest on: paths, names, versions, sizes and peer labels.
class RulesTest {
    @Test fun sanitizeKeepsPathsInsideTheRoot() {
        // ".." segments are dropped rather than rejected, so "../../etc/passwd" stays inside the
        // root as etc/passwd.
        assertEquals("etc/passwd", sanitize("../../etc/passwd"))
        // Backslashes count as separators and "." segments vanish.
        assertEquals("a/b.txt", sanitize("a\\.\\b.txt"))
        // null means refused: a .parts path, a colon, or nothing left after cleaning.
        assertNull(sanitize(".parts/x"))
        assertNull(sanitize("a/b:c"))
        assertNull(sanitize("/../"))
    }

    @Test fun uniqueNameCountsUpOnCollision() {
        val dir = Files.createTempDirectory("names").toFile()
        File(dir, "a.txt").writeText(""); File(dir, "a (1).txt").writeText(""); File(dir, "notes").writeText("")
        // a.txt and a (1).txt both exist, so the counter goes to 2, placed before the extension; a
        // name without an extension gets " (1)" at the end.
        assertEquals("a (2).txt", uniqueName(dir, "a.txt"))
        assertEquals("notes (1)", uniqueName(dir, "notes"))
        assertEquals("b.txt", uniqueName(dir, "b.txt"))
    }

    @Test fun versionsCompareByNumber() {
        assertTrue(UpdateChecker.isNewer("2.14", "2.13.12"))
        // Parts compare as numbers, so 10 beats 9; "1.2" is not newer than "1.2.0".
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"))
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.0"))
        assertFalse(UpdateChecker.isNewer("2.13.11", "2.13.12"))
    }

    @Test fun sizesAndSpeedsReadable() {
        assertEquals("1023 B", humanSize(1023))
        // 1536 / 1024 = 1.5 gives "1.50 KB" with two decimals, while 10 MB gives one; a speed of 0
        // shows nothing.
        assertEquals("1.50 KB", humanSize(1536))
        assertEquals("10.0 MB", humanSize(10L * 1024 * 1024))
        assertEquals("2.0MB/s", humanSpeed(2.0 * 1024 * 1024))
        assertEquals("", humanSpeed(0.0))
    }

    @Test fun peerLabels() {
        val p = Peer("i", "Pixel", "127.0.0.5", 8899, false, "t", "android")
        assertEquals("Pixel" to "Android · 127.0.0.5:8899", p.displayName to p.subtitle)
        val q = p.copy(alias = "我的手机", online = false, plat = "win32")
        assertEquals("我的手机" to "原名 Pixel · Windows · 127.0.0.5:8899 · 离线", q.displayName to q.subtitle)
        assertEquals("手动", p.copy(manual = true).platformLabel)
        assertTrue(FileItem("a/b.JPG", "b.JPG", 1, 0.0).isImage)
    }
}
