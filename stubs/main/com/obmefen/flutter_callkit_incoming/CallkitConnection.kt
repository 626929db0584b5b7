/*
 * Stand-in for the flutter_callkit_incoming plugin's CallkitConnection: an open telecom
 * Connection that can be found by its callId from its creation until it is destroyed. The
 * plugin's ConnectionService is not rebuilt; a caller creates connections as Telecom would.
 */
package com.obmefen.flutter_callkit_incoming

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionDestroyHook
import java.util.concurrent.ConcurrentHashMap

open class CallkitConnection(val callId: String, bundle: Bundle) : Connection() {
    init {
        extras = bundle
        connections[callId] = this
        ConnectionDestroyHook.onDestroyed(this) { connections.remove(callId, this) }
    }

    /** Asks Telecom for the audio route; true means it was requested. */
    open fun requestAudioRoute(route: Int): Boolean {
        @Suppress("DEPRECATION")
        setAudioRoute(route)
        return true
    }

    companion object {
        private val connections = ConcurrentHashMap<String, CallkitConnection>()

        fun find(callId: String): CallkitConnection? = connections[callId]
    }
}
