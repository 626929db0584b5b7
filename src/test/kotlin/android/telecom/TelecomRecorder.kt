package android.telecom

import android.os.OutcomeReceiver
import java.util.concurrent.Executor

/** Test helper: records what a Connection asks Telecom for (its listeners are package-private). */
class TelecomRecorder(connection: Connection) {
    val routes = mutableListOf<Int>()
    val endpoints = mutableListOf<Int>()

    init {
        connection.addConnectionListener(object : Connection.Listener() {
            override fun onAudioRouteChanged(c: Connection, route: Int, bluetoothAddress: String?) {
                routes += route
            }

            override fun onEndpointChanged(c: Connection, endpoint: CallEndpoint, executor: Executor, receiver: OutcomeReceiver<Void, CallEndpointException>) {
                endpoints += endpoint.endpointType
            }
        })
    }
}
