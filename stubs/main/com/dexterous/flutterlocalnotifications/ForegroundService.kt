/* Stand-in for the flutter_local_notifications plugin's ForegroundService: a plain Service. */
package com.dexterous.flutterlocalnotifications

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class ForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
