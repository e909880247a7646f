// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor: no Dart VM runs here;
// it keeps the handlers registered per channel name so the Dart side's stand-in can reach them.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    // The handler registered for channel, or null.
    public Object getMessageHandler(String channel) {
        return handlers.get(channel);
    }
}
