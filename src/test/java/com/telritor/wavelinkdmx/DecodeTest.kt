/*
 * Tests mono decoding through AudioDecoder and the audio channel. TimedShadowMediaExtractor serves
 * synthetic PCM under made-up paths. track packs ints into little-endian shorts and registers
 * them, and floats reads the decoder's output file back as little-endian floats. Each test builds
 * a fresh activity, so the channel handlers are registered anew.
 */
package com.telritor.wavelinkdmx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedShadowMediaExtractor::class])
class DecodeTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity)

    private fun track(path: String, rate: Int, channels: Int, samples: IntArray) {
        val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { pcm.putShort(it.toShort()) }
        TimedShadowMediaExtractor.addPcm(path, pcm.array(), rate, channels)
    }

    private fun floats(path: String): FloatArray {
        val buffer = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        return FloatArray(buffer.remaining()).also { buffer.get(it) }
    }

    private fun decode(path: String, rate: Int) =
        AudioDecoder.decodeToMonoFile(path, rate, activity.cacheDir) {}

    @Test
    fun decodesStereoToMonoAtDefaultRateWithRisingProgress() {
        // Even indices are left and odd ones right: 44100 values make 22050 stereo frames at 44100
        // Hz, which is 0.5 s.
        val samples = IntArray(2 * 22050) { if (it % 2 == 0) it % 30000 - 15000 else 9000 - it % 17000 }
        track("/show/stereo.wav", 44100, 2, samples)
        dart.listenToProgress()
        // With no sampleRate argument the reply is expected at 22050 Hz, so halving 22050 frames
        // gives 11025.
        val reply = dart.call("audio", "decodeToMono", mapOf("path" to "/show/stereo.wav")).value as Map<*, *>
        assertEquals(listOf(22050, 11025, 0.5, 44100, 2),
            listOf("sampleRate", "frames", "durationSec", "sourceRate", "sourceChannels").map { reply[it] })
        // Output frame i comes from source frame 2i, averaged as (l+r)/2/32768 = (l+r)/65536. For
        // frame 0 that is (-15000 + 8999)/65536. The zero tolerance means the expected
        // downsampling simply takes every other frame.
        val expected = FloatArray(11025) { (samples[4 * it] + samples[4 * it + 1]) / 65536f }
        assertArrayEquals(expected, floats(reply["path"] as String), 0f)
        assertTrue(dart.progress.toString(), dart.progress.size > 10)
        // Progress must rise strictly, with no repeated values.
        assertTrue(dart.progress.zipWithNext().all { (a, b) -> a < b })
        assertTrue(dart.progress.all { it in 0.0..1.0 })
    }

    @Test
    fun upsamplingInterpolatesAndManyChannelsAverage() {
        track("/show/mono.wav", 11025, 1, intArrayOf(0, 1000, -3000, 5000))
        val up = decode("/show/mono.wav", 22050)
        // Doubling the rate puts midpoints between neighbours: 0, 500, 1000, -1000 (between 1000
        // and -3000), -3000, 1000 (between -3000 and 5000). Four source frames give six output
        // frames.
        assertArrayEquals(floatArrayOf(0f, 500f, 1000f, -1000f, -3000f, 1000f).map { it / 32768f }.toFloatArray(),
            floats(up.path), 1e-7f)

        track("/show/three.wav", 22050, 3, intArrayOf(300, 600, 900, -3000, 0, 0, 0, 0, 0))
        val three = decode("/show/three.wav", 22050)
        assertEquals(3, three.sourceChannels)
        // The frames (300,600,900) and (-3000,0,0) average to 600 and -1000. Only these two values
        // are expected in the file.
        assertArrayEquals(floatArrayOf(600f, -1000f).map { it / 32768f }.toFloatArray(), floats(three.path), 1e-7f)
    }

    @Test
    fun trackWithoutSamplesFailsAndLeavesNoFile() {
        track("/show/empty.wav", 44100, 2, IntArray(0))
        val error = runCatching { decode("/show/empty.wav", 22050) }.exceptionOrNull()
        assertTrue(error.toString(), error is IllegalStateException)
        // A failed decode must leave cacheDir with no partial output file.
        assertEquals(0, activity.cacheDir.listFiles()!!.size)
    }

    @Test
    fun refusesMissingPathAndPathWithoutAudioAndUnknownMethods() {
        // A missing path gives bad_args, and a path with no registered track gives decode_failed.
        assertEquals("bad_args", dart.call("audio", "decodeToMono", mapOf("sampleRate" to 22050)).error)
        assertEquals("decode_failed", dart.call("audio", "decodeToMono", mapOf("path" to "/show/none.wav")).error)
        assertEquals("notImplemented", dart.call("audio", "encode").error)
    }
}
