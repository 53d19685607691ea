// Stand-in for the Flutter engine's messenger, where the Dart side's part is played:
// callFromDart sends a method call to a named channel's handler and returns its reply,
// and every call the app sends to Dart (invokeMethod) is kept in callsToDart.
package io.flutter.plugin.common

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Flutter's BinaryMessenger is an interface that sends encoded bytes, while this class passes
 * method calls to handlers as plain objects, with no codec.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val callsToDart = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers [method] to [channel]; a channel without a handler answers not-implemented. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    fun sendToDart(channel: String, call: MethodCall) {
        callsToDart.add(channel to call)
    }

    /** The reply to one call; it may come after callFromDart has returned. */
    class Reply : MethodChannel.Result {
        @Volatile var answered = false
            private set
        var value: Any? = null
            private set
        var errorCode: String? = null
            private set
        var notImplemented = false
            private set

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            value = errorMessage
            answered = true
        }

        override fun notImplemented() {
            notImplemented = true
            answered = true
        }

        override fun toString(): String = when {
            !answered -> "no reply yet"
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $value"
            else -> "success $value"
        }
    }
}
