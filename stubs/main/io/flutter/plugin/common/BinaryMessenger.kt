/*
 * Stand-in for the Flutter engine's BinaryMessenger. There is no engine and no codec here:
 * objects pass as they are. The platform side registers handlers on channel names (what
 * MethodChannel and EventChannel do); the other side of the messenger plays the Dart UI: it calls
 * a channel method and gets the reply, listens to an event stream, and answers the calls that the
 * platform makes to Dart.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    /** A message handler: it gets the message and a function that sends the one reply. */
    fun interface Handler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    /** What the Dart side gets back from a method call: a value, an error, or notImplemented. */
    data class Reply(
        val value: Any? = null,
        val code: String? = null,
        val message: String? = null,
        val details: Any? = null,
        val notImplemented: Boolean = false,
    )

    private val platform = linkedMapOf<String, Handler>()
    private val dart = linkedMapOf<String, Handler>()

    /** The channel names that have a platform handler, in the order they were registered. */
    val channels: List<String> get() = synchronized(this) { platform.keys.toList() }

    /** Platform side: registers (or with null removes) the handler of a channel. */
    fun setMessageHandler(channel: String, handler: Handler?) = synchronized(this) {
        if (handler == null) platform.remove(channel) else platform[channel] = handler
    }

    /** Platform side: sends a message to Dart. With no Dart handler the reply is null. */
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)? = null) {
        val handler = synchronized(this) { dart[channel] }
        if (handler == null) reply?.invoke(null) else handler.onMessage(message) { reply?.invoke(it) }
    }

    /** Dart side: registers (or with null removes) the handler of a channel. */
    fun setDartHandler(channel: String, handler: Handler?) = synchronized(this) {
        if (handler == null) dart.remove(channel) else dart[channel] = handler
    }

    /** Dart side: sends a message to the platform. With no platform handler the reply is null. */
    fun sendFromDart(channel: String, message: Any?, reply: (Any?) -> Unit = {}) {
        val handler = synchronized(this) { platform[channel] }
        if (handler == null) reply(null) else handler.onMessage(message, reply)
    }

    /** Dart side: calls a method; the reply arrives when the platform answers (null until then). */
    fun invoke(channel: String, method: String, arguments: Any? = null, reply: (Reply?) -> Unit) =
        sendFromDart(channel, MethodCall(method, arguments)) { reply(it as Reply?) }

    /** Dart side: listens to an event channel; every event lands in the returned list. */
    fun listen(channel: String, arguments: Any? = null): MutableList<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        setDartHandler(channel) { message, reply -> events.add(message); reply(null) }
        sendFromDart(channel, MethodCall("listen", arguments))
        return events
    }
}
