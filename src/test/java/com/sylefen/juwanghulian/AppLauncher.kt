package com.sylefen.juwanghulian

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start under Robolectric: sets up MainActivity and keeps it serving for -Dapp.seconds seconds.
// The default test run leaves it out; the README says how to run it.
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test fun run() {
        val app = startApp()
        println(app.get().status.text)
        val end = System.currentTimeMillis() + (System.getProperty("app.seconds") ?: "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        println(app.get().status.text)
        app.pause().stop().destroy()
    }
}
