/*
 * Bridges a Flutter EventChannel to CallAudioRouteManager: listening installs a listener that
 * forwards each route state to the sink, and cancelling clears it.
 */
package app.msgapp.messenger

import io.flutter.plugin.common.EventChannel

class AudioRouteStreamHandler(
    private val audioRoutes: CallAudioRouteManager,
) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        audioRoutes.setEventListener { state -> events.success(state) }
    }

    override fun onCancel(arguments: Any?) {
        // Passing null detaches the sink, so no events are sent after Flutter stops listening.
        audioRoutes.setEventListener(null)
    }
}
