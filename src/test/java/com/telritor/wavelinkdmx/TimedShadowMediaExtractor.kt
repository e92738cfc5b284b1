/*
 * Extends Robolectric's MediaExtractor shadow so that sample times follow the PCM bytes consumed.
 * selectTrack records the track whose format sets the byte rate. readSampleData remembers the size
 * of the last read, and each successful advance adds that size to the running byte count.
 * getSampleTime turns the count into microseconds, so a caller must read each sample before
 * advancing past it. addPcm registers the same bytes for the extractor and the media player.
 */
package com.telritor.wavelinkdmx

import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Stands in for the device's extractor: Robolectric's, plus each sample's time worked out from the
 * 16-bit PCM bytes read so far and the track's rate and channels (Robolectric's leaves it at 0).
 */
@Implements(MediaExtractor::class)
class TimedShadowMediaExtractor : ShadowMediaExtractor() {
    private var track = 0
    private var lastRead = 0
    /**
     * Bytes of all samples before the current one; this count is never reset.
     */
    private var bytesBefore = 0L

    @Implementation
    override fun selectTrack(index: Int) {
        super.selectTrack(index)
        track = index
    }

    @Implementation
    override fun readSampleData(buffer: ByteBuffer, offset: Int): Int =
        super.readSampleData(buffer, offset).also { lastRead = it }

    @Implementation
    override fun advance(): Boolean = super.advance().also { if (it) bytesBefore += lastRead }

    @Implementation
    fun getSampleTime(): Long {
        val format = getTrackFormat(track)
        val bytesPerSecond = 2L * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) *
            format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // For stereo at 44100 Hz, bytesPerSecond is 176400, so 88200 bytes before the current
        // sample gives 500000 µs.
        return bytesBefore * 1_000_000 / bytesPerSecond
    }

    companion object {
        /** Registers 16-bit little-endian PCM at path as an audio/raw track and as playable media. */
        fun addPcm(path: String, pcm: ByteArray, rate: Int, channels: Int) {
            // Frames are bytes / (2 × channels), scaled to µs and then divided by rate, with
            // truncation. For example, 352800 stereo bytes at 44100 Hz is 88200 frames, which is
            // 2000000 µs.
            val durationUs = pcm.size / (2L * channels) * 1_000_000 / rate
            val format = MediaFormat.createAudioFormat("audio/raw", rate, channels)
            format.setLong(MediaFormat.KEY_DURATION, durationUs)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm)
            // The player is given the same duration in ms, so load and the extractor agree on the
            // track length.
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(path),
                ShadowMediaPlayer.MediaInfo((durationUs / 1000).toInt(), 0),
            )
        }
    }
}
