/*
 * Tests the two ExternalSyntheticApiModelOutline0.m overloads against Robolectric. The test
 * expects the three-argument call to return a channel whose id, name and importance match its
 * arguments. It expects the four-argument call on a service to leave Robolectric's last foreground
 * notification id and notification, and the service's foreground type, equal to what was passed.
 */
package com.telritor.wavelinkdmx

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import de.julianassmann.flutter_background.IsolateHolderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundTest {
    @Test
    fun makesChannelAndPutsServiceInForegroundWithItsType() {
        val channel = ExternalSyntheticApiModelOutline0.m("show", "Show", NotificationManager.IMPORTANCE_LOW)
        assertEquals(listOf("show", "Show", NotificationManager.IMPORTANCE_LOW),
            listOf(channel.id, channel.name, channel.importance))

        // IsolateHolderService is the plain Service from the stubs, so only Android's own Service
        // behaviour is exercised.
        val service = Robolectric.setupService(IsolateHolderService::class.java)
        val notification = Notification.Builder(service, "show").build()
        val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        ExternalSyntheticApiModelOutline0.m(service, 7, notification, type)
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        assertSame(notification, shadowOf(service).lastForegroundNotification)
        assertEquals(type, service.foregroundServiceType)
    }
}
