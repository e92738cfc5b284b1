package com.telritor.wavelinkdmx

import android.media.AudioAttributes
import android.media.MediaPlayer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Local audio playback via android.media.MediaPlayer, driven over a method
 * channel.
 *
 * Completion is tracked from the completion listener and reported as
 * `completed` with every state snapshot.
 */
class ShowPlayer {
    private var player: MediaPlayer? = null
    /**
     * Set by the completion listener and cleared by load, seek, play and release.
     */
    private var completed = false
    /** Answers a load that is still preparing; release calls it, so that call never hangs. */
    private var cancelLoad: (() -> Unit)? = null

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "load" -> {
                val path = call.argument<String>("path")
                if (path == null) {
                    result.error("bad_args", "path is required", null)
                    return
                }
                load(path, result)
            }
            "seek" -> withPlayer(result) { p ->
                val ms = call.argument<Int>("ms") ?: 0
                completed = false
                // SEEK_CLOSEST: land on the exact requested position rather
                // than on a nearby sync frame.
                p.seekTo(ms.toLong(), MediaPlayer.SEEK_CLOSEST)
                // seekTo is asynchronous, so positionMs here may still show the old position.
                result.success(state(p))
            }
            "play" -> withPlayer(result) { p ->
                completed = false
                // An IllegalStateException from start is reported as bad_state by withPlayer.
                p.start()
                result.success(state(p))
            }
            "pause" -> withPlayer(result) { p ->
                if (p.isPlaying) p.pause()
                result.success(state(p))
            }
            "state" -> {
                val p = player
                if (p == null) {
                    result.success(null)
                    return
                }
                result.success(state(p))
            }
            "release" -> {
                release()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun load(path: String, result: MethodChannel.Result) {
        // The previous player is released first, with its listeners detached, so its callbacks
        // cannot answer the new call.
        release()
        val p = MediaPlayer()
        // Assigned before preparing, so calls that arrive before onPrepared reach an unprepared
        // player.
        player = p
        completed = false
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            p.setDataSource(path)
            p.setOnCompletionListener { completed = true }
            // The result callback must fire exactly once; guard the
            // prepare-failure path against also firing from the error
            // listener with a boolean latch.
            var settled = false
            p.setOnPreparedListener {
                if (!settled) {
                    settled = true
                    result.success(mapOf("durationMs" to it.duration))
                }
            }
            p.setOnErrorListener { _, what, extra ->
                if (!settled) {
                    settled = true
                    result.error("player_error", "MediaPlayer error $what/$extra", null)
                }
                if (player === p) release()
                // Returning true marks the error handled, so the completion listener does not fire
                // and set completed.
                true
            }
            p.prepareAsync()
            cancelLoad = {
                if (!settled) result.error("load_failed", "released while preparing", null)
                settled = true
            }
        } catch (e: Exception) {
            // This covers failures before preparing; preparation errors arrive through the error
            // listener instead.
            release()
            result.error("load_failed", e.message, null)
        }
    }

    private fun withPlayer(result: MethodChannel.Result, block: (MediaPlayer) -> Unit) {
        val p = player
        if (p == null) {
            result.error("no_track", "no track loaded", null)
            return
        }
        try {
            block(p)
        } catch (e: IllegalStateException) {
            result.error("bad_state", e.message, null)
        }
    }

    private fun state(p: MediaPlayer): Map<String, Any> = mapOf(
        "positionMs" to p.currentPosition,
        "playing" to p.isPlaying,
        "completed" to completed,
    )

    fun release() {
        player?.run {
            // Listeners are cleared before release so a released player cannot settle a result or
            // set completed; a load still preparing is answered below instead.
            setOnErrorListener(null)
            setOnPreparedListener(null)
            setOnCompletionListener(null)
            release()
        }
        player = null
        completed = false
        cancelLoad?.invoke()
        cancelLoad = null
    }
}
