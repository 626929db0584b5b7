/*
 * Stand-in for Flutter's MethodChannel over the stand-in BinaryMessenger: calls from Dart reach
 * the handler as MethodCall objects, and the handler's one answer goes back as a
 * BinaryMessenger.Reply; invokeMethod sends a MethodCall to the Dart side.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.Handler { message, reply ->
                it.onMethodCall(message as MethodCall, object : Result {
                    override fun success(result: Any?) = reply(BinaryMessenger.Reply(value = result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply(BinaryMessenger.Reply(code = errorCode, message = errorMessage, details = errorDetails))
                    override fun notImplemented() = reply(BinaryMessenger.Reply(notImplemented = true))
                })
            }
        })
    }

    /** Calls a Dart method; with no Dart handler the callback gets notImplemented. */
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments)) { reply ->
            val answer = reply as BinaryMessenger.Reply?
            when {
                callback == null -> Unit
                answer == null || answer.notImplemented -> callback.notImplemented()
                answer.code != null -> callback.error(answer.code, answer.message, answer.details)
                else -> callback.success(answer.value)
            }
        }
    }
}
