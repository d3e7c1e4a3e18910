// Stand-in for the Flutter embedding's engine, which no registry serves here: it runs no Dart, it
// only holds the messenger through which the Dart side's calls arrive.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built without a Context, unlike the real FlutterEngine, whose constructors all need one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
