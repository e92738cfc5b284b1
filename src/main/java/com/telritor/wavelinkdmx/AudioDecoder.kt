package com.telritor.wavelinkdmx

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Decodes the first audio track into a raw file of little-endian 32-bit float mono samples at the
 * target rate.
 */
object AudioDecoder {
    /**
     * Dequeue wait of 10 ms, used only when a pass fed and drained nothing, so the loop does not
     * spin.
     */
    private const val TIMEOUT_US = 10_000L
    /**
     * Floats per write chunk, 8192 × 4 = 32768 bytes; also the starting size of the short
     * conversion buffer.
     */
    private const val WRITE_CHUNK = 8_192

    data class Result(
        val path: String,
        val sampleRate: Int,
        val frames: Int,
        val durationSec: Double,
        val sourceRate: Int,
        val sourceChannels: Int,
    )

    /**
     * Throws IllegalArgumentException without an audio track and IllegalStateException when
     * nothing decodes. onProgress runs on the calling thread with values in 0..1.
     */
    fun decodeToMonoFile(
        inputPath: String,
        targetRate: Int,
        cacheDir: File,
        onProgress: (Double) -> Unit,
    ): Result {
        val extractor = MediaExtractor()
        extractor.setDataSource(inputPath)

        var trackIndex = -1
        var format: MediaFormat? = null
        for (i in 0 until extractor.trackCount) {
            val f = extractor.getTrackFormat(i)
            // Only the first track whose MIME starts with "audio/" is used; later tracks are
            // ignored.
            if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                trackIndex = i
                format = f
                break
            }
        }
        /**
         * The extractor is released here because the try/finally further down has not been entered
         * yet.
         */
        if (trackIndex < 0 || format == null) {
            extractor.release()
            throw IllegalArgumentException("no audio track in $inputPath")
        }
        extractor.selectTrack(trackIndex)
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        var sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        /**
         * A missing duration leaves 0, which turns progress reporting off.
         */
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
            format.getLong(MediaFormat.KEY_DURATION)
        } else {
            0L
        }

        // Without a decoder for the track, or when it refuses the format, the extractor and the
        // codec are released here too, as the try/finally below is not entered yet.
        val codec = runCatching { MediaCodec.createDecoderByType(mime) }
            .onFailure { extractor.release() }.getOrThrow()
        runCatching { codec.configure(format, null, null, 0); codec.start() }
            .onFailure { codec.release(); extractor.release() }.getOrThrow()

        val out = File.createTempFile("wl_pcm_", ".f32", cacheDir)
        val stream = BufferedOutputStream(FileOutputStream(out), 64 * 1024)
        /**
         * Little-endian order makes every putFloat write little-endian bytes to the file.
         */
        val chunk = ByteBuffer.allocate(WRITE_CHUNK * Float.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)

        // Streaming linear resampler from the source rate to the target rate.
        // Keeps the previous source sample so interpolation can span packet
        // boundaries.
        val resampler = MonoResampler(chunk, stream, sourceRate, targetRate)

        val info = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        var lastPct = -1
        // Reused across drain iterations; grown when a packet is larger.
        var convBuf = ShortArray(WRITE_CHUNK)
        // Set once every output is drained; a decode that throws deletes its partial file.
        var decoded = false

        try {
            while (!outputDone) {
                // Feed every free input buffer before draining.
                var progressed = false
                while (!inputDone) {
                    // A zero timeout never blocks; feeding stops at the first input buffer that is
                    // not free.
                    val inIndex = codec.dequeueInputBuffer(0)
                    if (inIndex < 0) break
                    val buf = codec.getInputBuffer(inIndex)!!
                    val size = extractor.readSampleData(buf, 0)
                    // A negative size means no more samples; the empty end-of-stream buffer makes
                    // the codec emit its remaining output.
                    if (size < 0) {
                        codec.queueInputBuffer(
                            inIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                        )
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                        if (durationUs > 0) {
                            // Example: sampleTime 2_400_000 of 60_000_000 µs gives 4. Since
                            // lastPct starts at -1, that is reported as 0.04, and the next report
                            // needs 9 or more.
                            val pct = ((extractor.sampleTime * 100) / durationUs).toInt()
                            if (pct >= lastPct + 5) {
                                lastPct = pct
                                onProgress(pct / 100.0)
                            }
                        }
                        extractor.advance()
                    }
                    progressed = true
                }

                // Only wait for output when nothing was fed or drained yet.
                drain@ while (true) {
                    val outIndex = codec.dequeueOutputBuffer(
                        info, if (progressed) 0L else TIMEOUT_US,
                    )
                    when {
                        // A mid-stream format change updates the downmix channel count and the
                        // resampler ratio for all later samples.
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val fmt = codec.outputFormat
                            if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                                sourceRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            }
                            if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                                channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            }
                            resampler.setSourceRate(sourceRate)
                        }
                        outIndex >= 0 -> {
                            if (info.size > 0) {
                                val buf = codec.getOutputBuffer(outIndex)!!
                                buf.position(info.offset)
                                buf.limit(info.offset + info.size)
                                // ByteOrder.nativeOrder(): big-endian devices
                                // would otherwise read the 16-bit samples
                                // byte-swapped.
                                val sb = buf.order(ByteOrder.nativeOrder()).asShortBuffer()
                                val n = sb.remaining()
                                // Grows only; the array is never shrunk.
                                if (convBuf.size < n) convBuf = ShortArray(n)
                                sb.get(convBuf, 0, n)
                                when (channels) {
                                    1 -> for (i in 0 until n) {
                                        // Dividing by 32768 maps -32768..32767 onto -1.0 to about
                                        // 0.99997.
                                        resampler.accept(convBuf[i] / 32768f)
                                    }
                                    2 -> {
                                        // Average of the two channels.
                                        var i = 0
                                        while (i + 1 < n) {
                                            // Shorts add as Int, so the sum cannot overflow.
                                            // Example: 32767 + 32767 = 65534, and 65534 / 65536 ≈
                                            // 0.99997. An odd trailing short is dropped.
                                            resampler.accept((convBuf[i] + convBuf[i + 1]) / 65536f)
                                            i += 2
                                        }
                                    }
                                    else -> {
                                        var i = 0
                                        // Trailing shorts that do not fill a whole frame are
                                        // dropped.
                                        while (i + channels <= n) {
                                            var sum = 0f
                                            for (ch in 0 until channels) {
                                                sum += convBuf[i + ch] / 32768f
                                            }
                                            resampler.accept(sum / channels)
                                            i += channels
                                        }
                                    }
                                }
                            }
                            // Every dequeued buffer is returned, empty ones included, or the codec
                            // runs out of output buffers.
                            codec.releaseOutputBuffer(outIndex, false)
                            progressed = true
                            // The end-of-stream flag can arrive on a buffer with data; that data
                            // has already been resampled above.
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                outputDone = true
                                break@drain
                            }
                        }
                        else -> break@drain
                    }
                }
            }
            decoded = true
        } finally {
            // Flush the partial write chunk and release the codec even when
            // decoding aborts, so nothing leaks on error paths.
            try { resampler.flush() } catch (_: Exception) {}
            try { codec.stop() } catch (_: Exception) {}
            codec.release()
            extractor.release()
            // Runs after resampler.flush() has written the last partial chunk into the stream, so
            // those bytes reach the file. The file is closed even when that write fails; the
            // failure is thrown only for a decode that succeeded, so it cannot hide a decode error.
            val closed = runCatching { stream.use { it.flush() } }
            if (!decoded || closed.isFailure) out.delete()
            if (decoded) closed.getOrThrow()
        }

        val frames = resampler.written
        /**
         * An empty result deletes the temp file before throwing, so the caller only ever owns a
         * non-empty file.
         */
        if (frames == 0) {
            out.delete()
            throw IllegalStateException("decoded no audio from $inputPath")
        }

        return Result(
            path = out.absolutePath,
            sampleRate = targetRate,
            frames = frames,
            durationSec = frames.toDouble() / targetRate,
            sourceRate = sourceRate,
            sourceChannels = channels,
        )
    }

    /**
     * Linear interpolation. Output sample k sits at source position origin + k × ratio. Samples go
     * into chunk, which is written to out whenever it fills.
     */
    private class MonoResampler(
        private val chunk: ByteBuffer,
        private val out: OutputStream,
        sourceRate: Int,
        private val targetRate: Int,
    ) {
        /**
         * Example: 44100 / 22050 = 2.0 keeps every other position; 22050 / 44100 = 0.5 gives two
         * outputs per input.
         */
        private var ratio: Double = sourceRate.toDouble() / targetRate
        private var origin = 0.0
        private var inputIndex = 0L
        private var outIndex = 0L
        private var haveFirst = false
        private var prev = 0f
        var written = 0
            private set

        /**
         * inputIndex and outIndex keep counting; origin moves so that the next output keeps its
         * position and later ones step from it by the new ratio.
         */
        fun setSourceRate(rate: Int) {
            val newRatio = rate.toDouble() / targetRate
            origin += outIndex * (ratio - newRatio)
            ratio = newRatio
        }

        fun accept(sample: Float) {
            // The first sample only primes prev and becomes input index 0.
            if (!haveFirst) {
                prev = sample
                haveFirst = true
                inputIndex = 0
                return
            }
            inputIndex++
            while (true) {
                val srcPosition = origin + outIndex * ratio
                val base = kotlin.math.floor(srcPosition).toLong()
                // Emits each output whose position lies in [inputIndex − 1, inputIndex). Example:
                // with ratio 2, output 1 sits at 2.0 and is emitted when input 3 arrives, with
                // frac 0, so it equals input 2.
                if (base + 1 != inputIndex) break
                val frac = (srcPosition - base).toFloat()
                chunk.putFloat(prev + (sample - prev) * frac)
                // The chunk is emptied as soon as it fills, so the next putFloat always has room.
                if (!chunk.hasRemaining()) flush()
                written++
                outIndex++
            }
            prev = sample
        }

        fun flush() {
            // A no-op when empty; this writes to out but leaves flushing out to the caller.
            if (chunk.position() == 0) return
            out.write(chunk.array(), 0, chunk.position())
            chunk.clear()
        }
    }
}
