/*
 * waitFor returns the condition's last value, so it gives false after the timeout. It idles the
 * main looper every 10 ms because, under Robolectric's paused looper, callbacks posted there run
 * only when a test drains it.
 */
package com.quanevo.bfg.placeholder

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// What the engine stand-in got: its NativeGame lines, and a wait that runs the main looper
object NativeLog {
    fun lines(): List<String> = ShadowLog.getLogsForTag("NativeGame").map { it.msg }

    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }
}
