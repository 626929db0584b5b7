/*
 * Service that gives the sync framework the binder of a single adapter shared by the whole
 * process.
 */
package app.msgapp.messenger.contacts

import android.app.Service
import android.content.Intent
import android.os.IBinder

class LinmesContactsSyncService : Service() {

    override fun onCreate() {
        super.onCreate()
        // The lock and null check create the adapter only once per process, even if the service is
        // created again.
        synchronized(lock) {
            if (adapter == null) {
                // The application context is passed so the long-lived adapter does not keep this
                // service instance.
                adapter = LinmesContactsSyncAdapter(applicationContext)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return adapter?.syncAdapterBinder
    }

    /**
     * Companion fields outlive each service instance, so later instances reuse the same adapter.
     */
    companion object {
        private val lock = Any()
        private var adapter: LinmesContactsSyncAdapter? = null
    }
}
