// Stand-in for Flutter's BinaryMessenger: keeps each channel's handler by name, so a caller playing
// the Dart side can send a call and read the Result, and records what the app sends to Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    /** Calls the app made to Dart, as "channel method" to arguments. */
    val toDart = ArrayList<Pair<String, Any?>>()

    fun send(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { methodHandlers.getValue(channel).onMethodCall(MethodCall(method, arguments), it) }

    fun listen(channel: String, sink: EventChannel.EventSink) = streamHandlers.getValue(channel).onListen(null, sink)

    fun cancel(channel: String) = streamHandlers.getValue(channel).onCancel(null)

    /** The Result as the Dart side sees it. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var answered = false

        override fun success(result: Any?) { value = result; answered = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; value = errorMessage; answered = true
        }
        override fun notImplemented() = error("notImplemented", null, null)
        override fun toString() = if (errorCode == null) "$value" else "error $errorCode: $value"
    }
}
