/*
 * Stand-in for Flutter's EventChannel over the stand-in BinaryMessenger: the Dart side's "listen"
 * and "cancel" calls reach the StreamHandler, and each event goes to the Dart side as it is (an
 * error as a BinaryMessenger.Reply with its code, the end of the stream as null).
 */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.Handler { message, reply ->
                val call = message as MethodCall
                if (call.method == "listen") {
                    it.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event)
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            messenger.send(name, BinaryMessenger.Reply(code = errorCode, message = errorMessage, details = errorDetails))
                        override fun endOfStream() = messenger.send(name, null)
                    })
                } else {
                    it.onCancel(call.arguments)
                }
                reply(null)
            }
        })
    }
}
