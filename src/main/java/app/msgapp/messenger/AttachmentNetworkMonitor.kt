/*
 * Reports the device's network kind to Flutter for attachment handling, as one of "offline",
 * "mobile", "roaming", "wifi" or "unknown". The method channel answers "current" with a one-off
 * classification of the active network. The event channel streams changes through a
 * default-network callback. The callback field holds the single live registration: onListen
 * replaces any earlier one, onCancel unregisters it, and posted events are dropped once their
 * callback is no longer current.
 */
package app.msgapp.messenger

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class AttachmentNetworkMonitor(
    context: Context,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    private val manager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())
    private val events = EventChannel(
        messenger,
        "app.msgapp.messenger/attachment_network/events",
    )
    private val methods = MethodChannel(
        messenger,
        "app.msgapp.messenger/attachment_network",
    )
    private var callback: ConnectivityManager.NetworkCallback? = null

    init {
        events.setStreamHandler(this)
        methods.setMethodCallHandler { call, result ->
            if (call.method == "current") {
                result.success(current())
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Any throwable from the connectivity calls yields "unknown" rather than an error reply on the
     * channel.
     */
    private fun current(): String = try {
        val network = manager.activeNetwork
        if (network == null) {
            "offline"
        } else {
            classify(network, manager.getNetworkCapabilities(network))
        }
    } catch (_: Throwable) {
        "unknown"
    }

    private fun classify(
        network: Network,
        capabilities: NetworkCapabilities?,
    ): String {
        // Missing capabilities give "unknown", as do transports other than VPN, cellular, Wi-Fi or
        // Ethernet.
        val caps = capabilities ?: return "unknown"
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // A VPN transport is always reported as unknown.
            return "unknown"
        }
        // Cellular is checked first, so a network that also reports Wi-Fi is classified as mobile
        // or roaming; Ethernet is reported as "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // From API 28, roaming means the NOT_ROAMING capability is absent; older releases
                // read the deprecated NetworkInfo flag, and a null NetworkInfo makes classify
                // return "unknown".
                val roaming = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                } else {
                    @Suppress("DEPRECATION")
                    manager.getNetworkInfo(network)?.isRoaming ?: return "unknown"
                }
                if (roaming) {
                    "roaming"
                } else {
                    "mobile"
                }
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                "wifi"
            else -> "unknown"
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        // Drops any previous registration first, so at most one callback is registered at a time.
        onCancel(null)
        val next = object : ConnectivityManager.NetworkCallback() {
            private var currentNetwork: Network? = null

            private fun emit(value: String) {
                main.post {
                    // Posts can run after onCancel or a newer onListen, so the identity check
                    // discards events from a callback that has been replaced or cancelled.
                    if (callback === this) {
                        sink.success(value)
                    }
                }
            }

            override fun onAvailable(network: Network) {
                currentNetwork = network
                // Placeholder until onCapabilitiesChanged delivers the real classification.
                emit("unknown")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // Only the tracked default network is reported.
                if (network != currentNetwork) return
                emit(
                    try {
                        classify(network, capabilities)
                    } catch (_: Throwable) {
                        "unknown"
                    },
                )
            }

            override fun onLost(network: Network) {
                if (network != currentNetwork) return
                // Cleared so later capability updates for the lost network are ignored.
                currentNetwork = null
                emit("offline")
            }

            override fun onUnavailable() {
                emit("offline")
            }
        }
        // Set before registering so the emit guard already accepts events that fire right after
        // registration.
        callback = next
        try {
            manager.registerDefaultNetworkCallback(next)
            // Sends an initial snapshot straight away; later values arrive through the posted
            // callback events.
            sink.success(current())
        } catch (_: RuntimeException) {
            // Registration failed: report unknown, not offline.
            onCancel(null)
            sink.success("unknown")
        }
    }

    override fun onCancel(arguments: Any?) {
        val current = callback
        // Cleared before unregistering so pending posts are dropped even if unregistering throws.
        callback = null
        if (current != null) {
            try {
                manager.unregisterNetworkCallback(current)
            } catch (_: Throwable) {
                // Failures to unregister are ignored.
            }
        }
    }

    /**
     * Unregisters the network callback and detaches both platform channels.
     */
    fun dispose() {
        onCancel(null)
        events.setStreamHandler(null)
        methods.setMethodCallHandler(null)
    }
}
