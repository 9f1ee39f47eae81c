// Stand-in for Flutter's BinaryMessenger: carries method calls as in-process objects, no codec.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface BinaryMessenger {
    void setMethodCallHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler);

    void send(@NonNull String channel, @NonNull MethodCall call);
}
