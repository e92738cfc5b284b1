/*
 * Stands in for Dart in tests. It takes the handlers MainActivity registered on the messenger,
 * calls them directly, and turns each Result callback into a Reply. call blocks by idling
 * Robolectric's main looper until a reply arrives or two minutes pass, so handlers that answer
 * from posted work still finish. listenToProgress subscribes once to the audio_progress stream,
 * and progress keeps growing across calls for the life of the object. The constructor reads
 * flutterEngine, so it must run after the activity's onCreate.
 */
package com.telritor.wavelinkdmx

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: calls MainActivity's channels and waits on the main looper for replies. */
class DartSide(activity: MainActivity) {
    /** A reply: the value, or the error code ("notImplemented" for that answer). */
    data class Reply(val value: Any?, val error: String? = null)

    /**
     * Handlers sit under full channel names, so call prefixes the package to its short channel
     * name.
     */
    private val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
    val progress = mutableListOf<Double>()

    fun listenToProgress() {
        val handler = handlers["com.telritor.wavelinkdmx/audio_progress"] as EventChannel.StreamHandler
        handler.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                progress += event as Double
            }
        })
    }

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        var reply: Reply? = null
        val handler = handlers["com.telritor.wavelinkdmx/$channel"] as MethodChannel.MethodCallHandler
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(errorMessage, errorCode)
            }
            override fun notImplemented() { reply = Reply(null, "notImplemented") }
        })
        // Idles at least once, so that work the call posted (a seek, say) is done before the next.
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val deadline = System.currentTimeMillis() + 120_000
        // Each pass sleeps so work on other threads can move on, then idles again so replies they
        // post to the main looper get delivered.
        while (reply == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(2)
            looper.idle()
        }
        // error() throws IllegalStateException when the deadline passes with no reply.
        return reply ?: error("no reply to $method on $channel")
    }
}
