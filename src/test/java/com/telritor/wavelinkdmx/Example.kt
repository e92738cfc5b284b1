/*
 * Runs the whole pipeline from the command line on a real WAV file and prints each reply.
 * javax.sound reads the file and converts it to signed 16-bit little-endian PCM, which is
 * registered with TimedShadowMediaExtractor under the file's own path. Then, through DartSide, it
 * decodes to mono, prints the first samples, and drives the player through load, play, seek, pause
 * and release. Playback time is Robolectric's simulated clock, so a run takes no real track time.
 */
package com.telritor.wavelinkdmx

import android.os.Looper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the app's jobs on a WAV file: mvn -q test -Dtest=Example -Daudio=path/to/file.wav
 * [-DsampleRate=N]. Robolectric is the device; this class plays the Dart side.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedShadowMediaExtractor::class])
class Example {
    @Test
    fun run() {
        // fail returns Nothing, which is what lets it serve as the early return here.
        val path = System.getProperty("audio") ?: return fail("give a WAV file: -Daudio=path/to/file.wav")
        val wav = try {
            AudioSystem.getAudioInputStream(File(path))
        } catch (e: Exception) {
            return fail("cannot read $path: $e")
        }
        val rate = wav.format.sampleRate.toInt()
        val channels = wav.format.channels
        // The arguments are rate, 16 bits, channels, signed and little-endian, which is the layout
        // addPcm and the decoder read.
        val pcm16 = AudioFormat(rate.toFloat(), 16, channels, true, false)
        TimedShadowMediaExtractor.addPcm(path, AudioSystem.getAudioInputStream(pcm16, wav).readAllBytes(), rate, channels)

        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(app.get())
        dart.listenToProgress()
        val args = mutableMapOf<String, Any?>("path" to path)
        System.getProperty("sampleRate")?.let { args["sampleRate"] = it.toInt() }
        val decoded = dart.call("audio", "decodeToMono", args)
        dart.progress.forEach { println("progress $it") }
        println("decodeToMono -> $decoded")
        // The run stops if the reply carries no path, which is the case for an error reply.
        val file = (decoded.value as? Map<*, *>)?.get("path") as String? ?: return fail("decode failed")
        val samples = ByteBuffer.wrap(File(file).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        println("first samples: " + (0 until minOf(8, samples.limit())).map { samples[it] })

        // The load reply's durationMs sets the simulated waits below.
        val durationMs = (dart.call("player", "load", mapOf("path" to path)).also { println("load -> $it") }
            .value as Map<*, *>)["durationMs"] as Int
        val clock = shadowOf(Looper.getMainLooper())
        println("play -> " + dart.call("player", "play"))
        // idleFor moves the looper clock forward, so the position should advance by a quarter of
        // the track.
        clock.idleFor(Duration.ofMillis(durationMs / 4L))
        println("state -> " + dart.call("player", "state"))
        println("seek -> " + dart.call("player", "seek", mapOf("ms" to durationMs / 2)))
        println("pause -> " + dart.call("player", "pause"))
        println("state -> " + dart.call("player", "state"))
        println("play -> " + dart.call("player", "play"))
        // Waiting a whole duration after seeking to the midpoint runs the track to its end before
        // the final state call.
        clock.idleFor(Duration.ofMillis(durationMs.toLong()))
        println("state -> " + dart.call("player", "state"))
        println("release -> " + dart.call("player", "release"))
        app.destroy()
    }
}
