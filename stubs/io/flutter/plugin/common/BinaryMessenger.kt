// Stand-in for Flutter's BinaryMessenger: instead of encoding messages for a Dart isolate, it keeps each
// channel's method-call handler and delivers calls to it in-process.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Plays the Dart side: sends [call] on [channel] as Dart's invokeMethod would and passes the answer to
     * [result]. A channel with no handler answers not implemented, as Flutter does.
     */
    fun sendFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
