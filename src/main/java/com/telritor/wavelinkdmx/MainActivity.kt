/*
 * Hosts the Flutter engine and connects three channels to native audio code. Player method calls
 * go straight to ShowPlayer. A decodeToMono call is checked for a path, then AudioDecoder runs it
 * on a background thread, and its progress goes to whichever Dart listener holds the progress
 * stream. The decoded file's path, rates, frame count and duration come back as a map, or an
 * exception comes back as a decode_failed error. On destroy the decode thread is stopped and the
 * player released.
 */
package com.telritor.wavelinkdmx

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    companion object {
        private const val METHOD_CHANNEL = "com.telritor.wavelinkdmx/audio"
        private const val PROGRESS_CHANNEL = "com.telritor.wavelinkdmx/audio_progress"
        private const val PLAYER_CHANNEL = "com.telritor.wavelinkdmx/player"
    }

    /**
     * A single thread, so decode requests queue up and run one after another, never at the same
     * time.
     */
    private val decodeExecutor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null only while Dart listens to the progress stream; progress sent with no listener is
     * dropped.
     */
    private var progressSink: EventChannel.EventSink? = null
    private val showPlayer = ShowPlayer()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Native playback of the decoded show audio.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PLAYER_CHANNEL)
            .setMethodCallHandler { call, result -> showPlayer.handle(call, result) }

        EventChannel(flutterEngine.dartExecutor.binaryMessenger, PROGRESS_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                    progressSink = sink
                }

                override fun onCancel(arguments: Any?) {
                    progressSink = null
                }
            })

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "decodeToMono" -> {
                        val path = call.argument<String>("path")
                        // Target output rate; when the sampleRate argument is missing it falls
                        // back to 22050 Hz.
                        val sampleRate = call.argument<Int>("sampleRate") ?: 22050
                        if (path == null) {
                            result.error("bad_args", "path is required", null)
                            return@setMethodCallHandler
                        }
                        decodeExecutor.execute {
                            try {
                                // Progress fractions from 0 to 1, at least 0.05 apart, are posted
                                // to the main thread; progressSink is read when the post runs, so
                                // a stream cancelled in between drops them.
                                val decoded = AudioDecoder.decodeToMonoFile(
                                    inputPath = path,
                                    targetRate = sampleRate,
                                    cacheDir = cacheDir,
                                ) { p -> main.post { progressSink?.success(p) } }
                                // The reply is posted to the main looper because the decode runs
                                // on the executor thread, and channel results are answered on the
                                // platform thread.
                                main.post {
                                    result.success(
                                        mapOf(
                                            "path" to decoded.path,
                                            "sampleRate" to decoded.sampleRate,
                                            "frames" to decoded.frames,
                                            "durationSec" to decoded.durationSec,
                                            "sourceRate" to decoded.sourceRate,
                                            "sourceChannels" to decoded.sourceChannels,
                                        )
                                    )
                                }
                            } catch (e: Exception) {
                                main.post {
                                    result.error("decode_failed", e.message, null)
                                }
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    override fun onDestroy() {
        // Interrupts the running decode and drops decodes not yet started, before the player is
        // released.
        decodeExecutor.shutdownNow()
        showPlayer.release()
        super.onDestroy()
    }
}
