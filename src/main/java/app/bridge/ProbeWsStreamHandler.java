package app.bridge;

import io.flutter.plugin.common.EventChannel;

/**
 * Keeps the Dart side's event sink on the bridge while it listens on probe_ws_events; sendEvent
 * delivers to it and drops events once the listener is gone.
 */
public final class ProbeWsStreamHandler implements EventChannel.StreamHandler {
    public final ProbeWsBridge bridge;

    public ProbeWsStreamHandler(ProbeWsBridge bridge) {
        this.bridge = bridge;
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        bridge.session = events;
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onCancel(Object arguments) {
        bridge.session = null;
    }
}
