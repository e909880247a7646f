// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (the engine cannot run here).
// There is no codec: a channel's handler object is kept as it is and called with plain Java values.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    // Registers the handler (a MethodCallHandler or a StreamHandler) for a channel name; null removes it.
    void setMessageHandler(String channel, Object handler);
}
