/*
 * Part of the CallkitConnection stand-in: Connection.destroy() tells only its package-private
 * listeners, so this hook lives in the framework's package to hear of it.
 */
package android.telecom

object ConnectionDestroyHook {
    fun onDestroyed(connection: Connection, action: () -> Unit) {
        connection.addConnectionListener(object : Connection.Listener() {
            override fun onDestroyed(c: Connection) = action()
        })
    }
}
