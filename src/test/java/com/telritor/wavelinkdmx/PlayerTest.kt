/*
 * Tests the player channel over Robolectric's simulated clock. Each state reply is a map of
 * positionMs, playing and completed, built here by state. The first test covers the whole
 * lifecycle, including teardown by activity destroy. The second checks the error codes for calls
 * made with no track, no path or no media.
 */
package com.telritor.wavelinkdmx

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(app.get())
    private val clock = shadowOf(Looper.getMainLooper())

    private fun player(method: String, arguments: Map<String, Any?>? = null) = dart.call("player", method, arguments)

    private fun state(positionMs: Int, playing: Boolean, completed: Boolean = false) =
        mapOf("positionMs" to positionMs, "playing" to playing, "completed" to completed)

    @Test
    fun playsSeeksPausesCompletesAndReleases() {
        // 2 bytes × 2 channels × 44100 frames × 2 seconds of silence, which addPcm turns into a
        // 2000 ms track.
        TimedShadowMediaExtractor.addPcm("/show/a.wav", ByteArray(2 * 2 * 44100 * 2), 44100, 2)
        assertEquals(mapOf("durationMs" to 2000), player("load", mapOf("path" to "/show/a.wav")).value)
        assertEquals(state(0, true), player("play").value)
        clock.idleFor(Duration.ofMillis(500))
        assertEquals(state(500, true), player("state").value)
        player("seek", mapOf("ms" to 1200))
        // Pause reports the position seek set, 1200, even though play was not resumed.
        assertEquals(state(1200, false), player("pause").value)
        player("play")
        clock.idleFor(Duration.ofSeconds(1))
        // Starting at 1200 with 800 ms left, a 1 s wait should stop at 2000, not playing, with
        // completed set.
        assertEquals(state(2000, false, true), player("state").value)
        assertEquals(DartSide.Reply(null), player("release"))
        // After release, state answers success with a null value rather than an error.
        assertNull(player("state").value)

        player("load", mapOf("path" to "/show/a.wav"))
        // Destroying the activity must also drop a loaded player, just as release does.
        app.destroy()
        assertNull(player("state").value)
    }

    @Test
    fun refusesCallsWithoutTrackPathOrMedia() {
        // Before any load, play, seek and pause all reply no_track.
        for (method in listOf("play", "seek", "pause")) assertEquals(method, "no_track", player(method).error)
        assertEquals("bad_args", player("load").error)
        assertEquals("load_failed", player("load", mapOf("path" to "/show/none.wav")).error)
    }
}
