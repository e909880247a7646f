/*
 * Starts MainActivity through AndroidSystem and checks the splash removal, the status-bar
 * appearance, the answers on the com.app.jiyun/vpn channel, the handling of ipc STATUS_EVENT
 * broadcasts, and the crash reporter. VPN state is read back with getVpnState, which reports the
 * values stored in the IpcPrefs preferences. A channel call still waiting for a service reply is
 * failed when the activity is destroyed.
 */
package com.app.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowInsetsController;
import app.probe.HostLayout;
import app.util.IpcPrefs;
import com.app.jiyun.host.AndroidSystem;
import java.io.File;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AndroidSystem system = new AndroidSystem();

    @Test
    public void startRemovesSplashAtFirstFrameWithDarkBarIconsAndReadsState() {
        // Written before start so that getVpnState has these values to report; commit writes them
        // synchronously.
        IpcPrefs.get(RuntimeEnvironment.getApplication()).edit()
                .putString("mv_status", "connected").putBoolean("hy_running", true).commit();
        MainActivity activity = system.startActivity();
        HostLayout host = findHost(activity);
        assertNull("splash gone after the first frame", host.splashView);
        int appearance = activity.getWindow().getInsetsController().getSystemBarsAppearance();
        // APPEARANCE_LIGHT_STATUS_BARS being set means dark status-bar icons.
        assertTrue((appearance & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);
        Replies state = new Replies();
        system.call("com.app.jiyun/vpn", "getVpnState", null, state);
        Map<?, ?> m = (Map<?, ?>) state.value;
        assertEquals("connected", m.get("mv_status"));
        assertEquals(true, m.get("hy_running"));
        Replies unknown = new Replies();
        system.call("com.app.jiyun/vpn", "noSuchMethod", null, unknown);
        // An unknown method is answered with notImplemented rather than with an error.
        assertEquals("notImplemented", unknown.kinds.get(0));
        assertNotNull(system.handler("com.app.jiyun/probe_ws"));
    }

    @Test
    public void ipcBroadcastUpdatesStateAndDestroyFailsWaitingCalls() {
        MainActivity activity = system.startActivity();
        IpcPrefs.get(activity).edit().putString("mv_status", "connecting").putString("mv_last_error", "boom").commit();
        // setPackage keeps the broadcast inside the app and addresses it to the activity's
        // receiver.
        activity.sendBroadcast(new Intent("com.app.jiyun.ipc.STATUS_EVENT").setPackage(activity.getPackageName()));
        system.pump();
        Replies state = new Replies();
        system.call("com.app.jiyun/vpn", "getVpnState", null, state);
        assertEquals("boom", ((Map<?, ?>) state.value).get("mv_last_error"));
        Replies waiting = new Replies();
        Map<String, Object> args = new java.util.HashMap<>();
        args.put("action", "com.app.jiyun.hy.GET_STATUS");
        // GET_STATUS goes to the hysteria service, and no reply comes back in this setup, so the
        // call stays open until destroy.
        system.call("com.app.jiyun/vpn", "hysteria", args, waiting);
        assertFalse(waiting.answered());
        system.destroy();
        // On destroy, the waiting call is answered with the error code ACTIVITY_DESTROYED.
        assertEquals("error ACTIVITY_DESTROYED", waiting.kinds.get(0));
    }

    @Test
    public void uncaughtExceptionOnAnAppThreadWritesAReportAndPrunesTheOldest() throws Exception {
        MainActivity activity = system.startActivity();
        // A new process: the handler is installed again, for this test's files dir.
        app.util.NativeCrashReporter.installed = false;
        // installed is cleared just above so that install runs again, now writing to this
        // activity's files dir.
        app.util.NativeCrashReporter.install(activity);
        File dir = new File(activity.getFilesDir(), "crashes");
        // 51 old reports, with modification times rising so that crash_old_0 is the oldest. With
        // the new report that makes 52 files, and the test expects 51 left with crash_old_0
        // removed.
        for (int i = 0; i < 51; i++) {
            File old = new File(dir, "crash_old_" + i + ".json");
            old.createNewFile();
            old.setLastModified(1_000_000L + i);
        }
        Throwable[] chained = new Throwable[1];
        // Replaces the chained handler so the test can see that the throwable is passed on after
        // the report is written.
        app.util.NativeCrashReporter.previousHandler = (t, e) -> chained[0] = e;
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("kaboom");
        }, "app-worker");
        worker.start();
        // join returns only after the uncaught handler has run on the dying worker thread, so the
        // report exists by now.
        worker.join();
        File[] left = dir.listFiles();
        assertEquals(51, left.length);
        assertFalse("the oldest went", new File(dir, "crash_old_0.json").exists());
        File report = null;
        for (File f : left) if (!f.getName().startsWith("crash_old_")) report = f;
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(report.toPath()), "UTF-8"));
        assertEquals("疾云加速器", json.getString("app_name"));
        assertEquals("com.app.jiyun", json.getString("package_name"));
        assertEquals("1.0.0", json.getString("app_version"));
        assertEquals("app-worker", json.getString("thread"));
        assertEquals("java.lang.IllegalStateException", json.getString("exception_class"));
        assertEquals("kaboom", json.getString("message"));
        assertTrue(json.getString("stack").contains("IllegalStateException: kaboom"));
        assertEquals("kaboom", chained[0].getMessage());
    }

    static HostLayout findHost(MainActivity activity) {
        // The activity's root view is the first child of android.R.id.content, which is expected
        // to be a HostLayout.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (HostLayout) content.getChildAt(0);
    }
}
