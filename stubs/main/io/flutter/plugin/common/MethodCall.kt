/* Stand-in for Flutter's MethodCall: a method name and its arguments, passed as they are. */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** The value of one key of a map argument; null when the arguments are no map. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
