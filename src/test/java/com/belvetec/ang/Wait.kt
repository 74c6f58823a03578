/*
 * Polls up to 600 times with 50 ms sleeps, about 30 seconds, and runs queued main-thread work in
 * each round.
 */
package com.belvetec.ang

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until read() gives a value, for answers that arrive from other threads. */
fun <T> waitFor(read: () -> T?): T {
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}
