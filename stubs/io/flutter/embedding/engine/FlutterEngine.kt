// Stand-in for Flutter's FlutterEngine: no Dart isolate or renderer runs here; the engine only holds the
// DartExecutor whose messenger carries method-channel calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * This takes no Context, unlike Flutter's constructor.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
