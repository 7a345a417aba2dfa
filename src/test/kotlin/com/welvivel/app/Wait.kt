/*
 * Polls a condition from a test while driving Robolectric's main looper, for work that finishes on
 * background threads and posts back.
 */
package com.welvivel.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper until [cond] holds, for at most [timeoutMs] of real time; says whether it
 * held. Each round runs what is due after moving the looper's clock on by [stepMs] (0: the clock
 * stands still), then waits a little so that background work can post back.
 */
fun waitUntil(timeoutMs: Long = 15_000, stepMs: Long = 0, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // A positive step also fires delayed posts: with 100, a task posted 250 ms ahead runs on
        // the third round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (cond()) return true
        if (System.currentTimeMillis() >= end) return false
        Thread.sleep(20)
    }
}
