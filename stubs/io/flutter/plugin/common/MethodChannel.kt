// Stand-in for Flutter's MethodChannel: a named channel on the stand-in BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * This stub lacks error(), which Flutter's Result has.
     */
    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }
}
