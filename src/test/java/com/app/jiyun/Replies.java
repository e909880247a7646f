/*
 * Collects each reply a channel handler gives into kinds, in arrival order, and keeps the latest
 * payload in value; answered() turns true at the first reply.
 */
package com.app.jiyun;

import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;

/** Records what a Dart call got back: "success", "error <code>" or "notImplemented", and the value. */
public final class Replies implements MethodChannel.Result {
    public final List<String> kinds = new ArrayList<>();
    public Object value;

    @Override public synchronized void success(Object result) {
        kinds.add("success");
        value = result;
    }

    @Override public synchronized void error(String code, String message, Object details) {
        kinds.add("error " + code);
        // An error keeps only its message as value, and details are dropped; notImplemented leaves
        // value as it was.
        value = message;
    }

    @Override public synchronized void notImplemented() {
        kinds.add("notImplemented");
    }

    public synchronized boolean answered() {
        return !kinds.isEmpty();
    }
}
