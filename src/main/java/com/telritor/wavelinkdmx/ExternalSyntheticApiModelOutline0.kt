/*
 * Static helpers that build a NotificationChannel from id, name and importance, and start an
 * IsolateHolderService in the foreground with a notification and service type; the argument-less m
 * does nothing.
 */
package com.telritor.wavelinkdmx

import android.app.Notification
import android.app.NotificationChannel
import de.julianassmann.flutter_background.IsolateHolderService

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(service: IsolateHolderService, id: Int, notification: Notification, serviceType: Int) {
        service.startForeground(id, notification, serviceType)
    }
}
