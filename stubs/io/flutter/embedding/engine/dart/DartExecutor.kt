// Stand-in for Flutter's DartExecutor: its messenger is the in-process BinaryMessenger of this stand-in.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
