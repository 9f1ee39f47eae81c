// Stand-in for the Flutter engine's Dart executor. No Dart runs here: messages stay in-process
// objects, with no codec, and the Dart side has two doors, callFromDart and setDartListener.
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, Consumer<MethodCall>> dartListeners = new HashMap<>();

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    @Override
    public void send(@NonNull String channel, @NonNull MethodCall call) {
        Consumer<MethodCall> listener = dartListeners.get(channel);
        if (listener != null) listener.accept(call);
    }

    /** Dart calls a platform method on the channel; a channel with no handler is not implemented. */
    public void callFromDart(@NonNull String channel, @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }

    /** Dart receives each method that the platform invokes on the channel. */
    public void setDartListener(@NonNull String channel, @Nullable Consumer<MethodCall> listener) {
        dartListeners.put(channel, listener);
    }
}
