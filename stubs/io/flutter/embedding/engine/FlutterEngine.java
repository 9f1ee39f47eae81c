// Stand-in for the Flutter engine: it only holds the Dart executor that carries channel messages.
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
