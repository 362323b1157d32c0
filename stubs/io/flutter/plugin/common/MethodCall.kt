// Stand-in for Flutter's MethodCall: a method name and the arguments that the Dart side sent with it.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
