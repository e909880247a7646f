// Stand-in for Dart and the Android system at the app's start: a console on standard input. It creates
// MainActivity under Robolectric, then plays the Dart side (method calls, event listeners) and the
// system (service intents, VPN consent, network changes, revoking the VPN, passing time), printing what
// comes back.
// Not a *Test, so surefire skips it; the README's start runs it through JUnitCore.
package com.app.jiyun.host;

import android.content.Intent;
import android.content.SharedPreferences;
import app.util.IpcPrefs;
import com.app.jiyun.VpnChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private final PrintStream out = System.out;
    private AndroidSystem system;

    @Test
    public void session() throws Exception {
        logTo(Boolean.getBoolean("log") || "1".equals(System.getProperty("log")));
        system = new AndroidSystem();
        pointSelfProbeAtLoopback();
        system.startActivity();
        print("ready MainActivity is up (resumed)");
        // Input is read on its own thread, so replies that come later print while the console waits.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
            }
            lines.add("quit");
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line != null) {
                line = line.trim();
                if (line.equals("quit")) break;
                if (!line.isEmpty() && !line.startsWith("#")) {
                    try {
                        run(line);
                    } catch (Exception e) {
                        print("failed " + e);
                    }
                }
            }
            system.pump();
            printBroadcasts();
        }
        print("bye");
    }

    private void run(String line) throws Exception {
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "call": {
                system.call(w[1], w[2], w.length > 3 ? fromJson(w[3]) : null, new PrintingResult(w[2]));
                break;
            }
            case "listen":
                if (!system.listen(w[1], new PrintingSink(w[1]))) print("failed no stream handler on " + w[1]);
                break;
            case "intent": {
                Intent intent = new Intent();
                intent.setClassName(RuntimeEnvironment.getApplication(), "com.app.jiyun." + w[1]);
                String rest = line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "";
                if (!rest.isEmpty() && !rest.startsWith("{")) {
                    String[] a = rest.split("\\s+", 2);
                    intent.setAction(a[0]);
                    rest = a.length > 1 ? a[1] : "";
                }
                if (rest.startsWith("{")) putExtras(intent, new JSONObject(rest));
                system.deliver(intent);
                break;
            }
            case "consent":
                if (!system.consent(w[1].equals("ok"))) print("failed no consent prompt is pending");
                break;
            case "network":
                system.network(w[1]);
                break;
            case "revoke":
                if (system.revoke() == 0) print("failed no VpnService runs");
                break;
            case "wait": {
                long ms = Long.parseLong(w[1]);
                long end = System.currentTimeMillis() + ms;
                while (System.currentTimeMillis() < end) {
                    system.advance(Math.min(50, end - System.currentTimeMillis()));
                    printBroadcasts();
                }
                break;
            }
            case "prefs":
                print("prefs " + toJson(IpcPrefs.get(RuntimeEnvironment.getApplication()).getAll()));
                break;
            case "destroy":
                system.destroy();
                print("destroyed MainActivity (finished: " + system.activity.get().isDestroyed() + ")");
                break;
            default:
                print("failed unknown command: " + w[0]);
        }
    }

    private void printBroadcasts() {
        for (Intent i : system.newBroadcasts()) {
            print("broadcast " + i.getAction() + " " + toJson(VpnChannel.Companion.extrasOf(i)));
        }
    }

    private synchronized void print(String s) {
        out.println(s);
        out.flush();
    }

    /** The app's log goes to target/logcat.txt (which the logcat stand-in prints), and with -Dlog=1 here too. */
    private void logTo(boolean echo) throws IOException {
        OutputStream file = new FileOutputStream("target/logcat.txt");
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override public void write(int b) throws IOException {
                file.write(b);
                if (echo) out.write(b);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                file.write(b, off, len);
                if (echo) out.write(b, off, len);
            }
        }, true);
    }

    /** The diagnostics' self probe connects to a listener of ours on 127.0.0.1. */
    private void pointSelfProbeAtLoopback() throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = listener.accept()) {
                    s.getInputStream();
                } catch (IOException e) {
                    return;
                }
            }
        }, "self-probe-listener");
        t.setDaemon(true);
        t.start();
        SharedPreferences.Editor e = IpcPrefs.get(RuntimeEnvironment.getApplication()).edit();
        e.putString("self_probe_host", "127.0.0.1").putInt("self_probe_port", listener.getLocalPort()).commit();
    }

    private final class PrintingResult implements MethodChannel.Result {
        private final String method;

        PrintingResult(String method) {
            this.method = method;
        }

        @Override public void success(Object result) {
            print("reply " + method + " success " + toJson(result));
        }

        /**
         * The details argument is dropped here, while Flutter passes it to Dart as the
         * PlatformException's details.
         */
        @Override public void error(String code, String message, Object details) {
            print("reply " + method + " error " + code + " " + message);
        }

        @Override public void notImplemented() {
            print("reply " + method + " notImplemented");
        }
    }

    private final class PrintingSink implements EventChannel.EventSink {
        private final String channel;

        PrintingSink(String channel) {
            this.channel = channel;
        }

        @Override public void success(Object event) {
            print("event " + channel + " " + toJson(event));
        }

        /**
         * details is dropped here as well, while Flutter hands it to the Dart stream's
         * PlatformException.
         */
        @Override public void error(String code, String message, Object details) {
            print("event " + channel + " error " + code + " " + message);
        }

        @Override public void endOfStream() {
            print("event " + channel + " end");
        }
    }

    static void putExtras(Intent intent, JSONObject extras) throws JSONException {
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = extras.get(k);
            if (v instanceof Integer) intent.putExtra(k, (Integer) v);
            else if (v instanceof Long) intent.putExtra(k, (Long) v);
            else if (v instanceof Number) intent.putExtra(k, ((Number) v).doubleValue());
            else if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
            else if (v != JSONObject.NULL) intent.putExtra(k, v.toString());
        }
    }

    /** JSON text to plain Java values (Map, List, String, Integer/Long/Double, Boolean, null), as Dart's codec gives. */
    static Object fromJson(String text) throws JSONException {
        return plain(new JSONTokener(text).nextValue());
    }

    private static Object plain(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) l.add(plain(((JSONArray) v).get(i)));
            return l;
        }
        return v == JSONObject.NULL ? null : v;
    }

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Map || v instanceof Collection) return String.valueOf(JSONObject.wrap(v));
        if (v instanceof String) return JSONObject.quote((String) v);
        return String.valueOf(v);
    }
}
