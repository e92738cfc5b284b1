// Stand-in for the background plugin's foreground service, which keeps the Dart isolate alive:
// a plain Service that binds nothing.
package de.julianassmann.flutter_background

import android.app.Service
import android.content.Intent
import android.os.IBinder

class IsolateHolderService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
