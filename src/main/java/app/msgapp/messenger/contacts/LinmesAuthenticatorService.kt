/*
 * Android service that hands clients the binder of one account authenticator, created with the
 * service itself.
 */
package app.msgapp.messenger.contacts

import android.app.Service
import android.content.Intent
import android.os.IBinder

class LinmesAuthenticatorService : Service() {

    private lateinit var authenticator: LinmesAccountAuthenticator

    /**
     * Android calls onCreate before onBind, so the lateinit authenticator is set by the time
     * onBind reads it.
     */
    override fun onCreate() {
        super.onCreate()
        authenticator = LinmesAccountAuthenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        return authenticator.iBinder
    }
}
