/*
 * Checks that the package's launch intent resolves to MainActivity and that setting up the
 * activity from it applies LaunchTheme. The window must have a background and the activity an
 * engine, which onCreate creates.
 */
package com.telritor.wavelinkdmx

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensMainActivityWithLaunchTheme() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // callGetThemeResId gives the theme resource set on the activity.
        assertEquals(R.style.LaunchTheme, shadowOf(activity).callGetThemeResId())
        assertNotNull(activity.window.decorView.background)
        assertNotNull(activity.flutterEngine)
    }
}
