// Stand-in for the Flutter engine's method call: a method name and its arguments.
package io.flutter.plugin.common

/**
 * Flutter's version also reads JSONObject arguments and throws for other non-null argument types.
 */
class MethodCall(val method: String, val arguments: Any?) {

    /** The value of [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
