/*
 * Runs the keepalive loop of both VPN services through the com.app.jiyun/vpn method channel and
 * checks what reaches a local HTTP endpoint. setUp starts an HttpServer on a free loopback port
 * that answers /ka from the answers queue and records each request's Authorization header and body
 * in posts, then starts the activity. Each test starts keepalive, advances or awaits the
 * AndroidSystem clock, and then checks the posted JSON, the STATUS_EVENT broadcasts that the
 * replies cause, and whether posting goes on.
 */
package com.app.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.app.jiyun.host.AndroidSystem;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Keepalive in both services against an HTTP server of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class KeepaliveTest {
    private final AndroidSystem system = new AndroidSystem();
    private final List<String[]> posts = new CopyOnWriteArrayList<>();  // {authorization, body}
    /**
     * Queued replies. The last one is reused for every later request, so a single entry answers
     * all the posts.
     */
    private final ConcurrentLinkedQueue<Object[]> answers = new ConcurrentLinkedQueue<>();  // {status, body}
    private HttpServer server;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back for url below; a backlog of 0
        // leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ka", ex -> {
            posts.add(new String[] {ex.getRequestHeaders().getFirst("Authorization"),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Polls only while more than one answer is queued, so the final answer stays in place
            // for later posts.
            Object[] a = answers.size() > 1 ? answers.poll() : answers.peek();
            byte[] body = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders((Integer) a[0], body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ka";
        system.startActivity();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Sends an intent action with extras over the named channel, hysteria or mivpn, then pumps so
     * the reply is delivered. Extras alternate name and value and go into a map under extras, next
     * to the action.
     */
    private void send(String channel, String action, Object... extras) {
        Map<String, Object> e = new HashMap<>();
        for (int i = 0; i < extras.length; i += 2) e.put((String) extras[i], extras[i + 1]);
        Map<String, Object> args = new HashMap<>();
        args.put("action", action);
        args.put("extras", e);
        Replies r = new Replies();
        system.call("com.app.jiyun/vpn", channel, args, r);
        system.pump();
        // Only the first reply kind is checked, so a rejected start fails here and not later as
        // missing posts.
        assertEquals("success", r.kinds.get(0));
    }

    private void startKeepalive(String channel, String prefix) {
        // An interval of 1 second, so a post falls due once per second. The prefix selects the
        // service's action namespace: hy. for hysteria, vpn. for mivpn.
        send(channel, prefix + "ACTION_START_KEEPALIVE", "ka_url", url, "ka_token", "t1", "ka_node_id", "n1",
                "ka_session_uuid", "s1", "ka_device_id", "d1", "ka_interval_sec", 1, "ka_protocol", "hy2");
    }

    private List<String> statusEvents() {
        List<String> out = new ArrayList<>();
        // Keeps only the vpn_status of STATUS_EVENT broadcasts, in the order they were sent.
        for (Intent i : system.newBroadcasts()) {
            if ("com.app.jiyun.ipc.STATUS_EVENT".equals(i.getAction())) out.add(i.getStringExtra("vpn_status"));
        }
        return out;
    }

    private JSONObject body(int i) throws Exception {
        return new JSONObject(posts.get(i)[1]);
    }

    @Test
    public void postsEachIntervalAndTakesTheNewSessionUuid() throws Exception {
        answers.add(new Object[] {200, "{\"data\":{\"session_uuid\":\"s2\"}}"});
        startKeepalive("hysteria", "com.app.jiyun.hy.");
        // Half an interval with no post shows that the first post waits a full interval instead of
        // firing at start.
        system.advance(500);
        assertTrue("nothing before one interval", posts.isEmpty());
        // Two posts: the first carries the original session, the second comes after the reply
        // replaced it.
        assertTrue(system.await(() -> posts.size() >= 2, 10_000));
        assertEquals("Bearer t1", posts.get(0)[0]);
        JSONObject first = body(0);
        assertEquals("n1", first.getString("node_id"));
        assertEquals("s1", first.getString("session_uuid"));
        assertEquals("d1", first.getString("device_id"));
        assertEquals("android", first.getString("platform"));
        assertEquals("1.0.0", first.getString("app_version"));
        assertEquals("hy2", first.getString("protocol"));
        List<String> events = statusEvents();
        // The reply's data object is forwarded as a downlink event, and its session_uuid is both
        // announced and used in the next body.
        assertTrue(events.toString(), events.contains("keepalive:downlink:{\"session_uuid\":\"s2\"}"));
        assertTrue(events.contains("keepalive:uuid_updated:s2"));
        assertEquals("s2", body(1).getString("session_uuid"));
    }

    @Test
    public void tokenAndTelemetryUpdatesReachTheNextPostAndStopEndsThem() throws Exception {
        answers.add(new Object[] {200, "{}"});
        startKeepalive("mivpn", "com.app.jiyun.vpn.");
        // Token and telemetry change before the first post falls due, one second after start, so
        // that first post already carries both.
        send("mivpn", "com.app.jiyun.vpn.ACTION_UPDATE_KEEPALIVE_TOKEN", "ka_token", "t2");
        send("mivpn", "com.app.jiyun.vpn.ACTION_UPDATE_KEEPALIVE_TELEMETRY",
                "ka_telemetry", "{\"quality\":{\"rtt\":5},\"node_demoted\":true,\"probe_stage\":2,\"other\":1}");
        assertTrue(system.await(() -> posts.size() >= 1, 10_000));
        assertEquals("Bearer t2", posts.get(0)[0]);
        JSONObject b = body(0);
        assertEquals(5, b.getJSONObject("quality").getInt("rtt"));
        assertTrue(b.getBoolean("node_demoted"));
        assertEquals(2, b.getInt("probe_stage"));
        // Only quality, node_demoted and probe_stage are copied from the telemetry; any other key
        // is dropped.
        assertFalse(b.has("other"));
        send("mivpn", "com.app.jiyun.vpn.ACTION_UPDATE_KEEPALIVE_TELEMETRY", "ka_telemetry", "not json");
        int seen = posts.size();
        assertTrue(system.await(() -> posts.size() > seen, 10_000));
        // Malformed telemetry clears the earlier values instead of being ignored, so the next body
        // has no quality.
        assertFalse("malformed telemetry adds nothing", body(seen).has("quality"));
        send("mivpn", "com.app.jiyun.vpn.ACTION_STOP_KEEPALIVE");
        int stopped = posts.size();
        // Two and a half intervals pass after the stop with no new post, which shows the schedule
        // has ended.
        system.advance(2500);
        assertEquals(stopped, posts.size());
    }

    @Test
    public void terminalAnswersBroadcastAndEndThePosts() {
        // Each case is an HTTP status, a reply body and the event expected. 404 with an empty body
        // revokes the session; 409 revokes only when data.reason is session_revoked and otherwise
        // reports node_offline_409.
        String[][] cases = {
            {"404", "{}", "keepalive:session_revoked"},
            {"409", "{\"message\":\"kicked\",\"data\":{\"reason\":\"session_revoked\"}}", "keepalive:session_revoked"},
            {"409", "{\"data\":{\"reason\":\"node_down\"}}", "keepalive:node_offline_409"},
        };
        for (String[] c : cases) {
            // Reset for each case, since every case starts keepalive again on the same service.
            answers.clear();
            answers.add(new Object[] {Integer.parseInt(c[0]), c[1]});
            posts.clear();
            startKeepalive("hysteria", "com.app.jiyun.hy.");
            assertTrue(system.await(() -> statusEvents().contains(c[2]), 10_000));
            int after = posts.size();
            system.advance(2500);
            // Once a terminal event is sent the schedule stops, so 2.5 more intervals add no post.
            assertEquals(c[2] + " ends the schedule", after, posts.size());
        }
    }

    @Test
    public void serverErrorsAndNoServerRetryAtTheNextInterval() {
        // A 500 is not terminal: posts continue at the interval and no status event is sent.
        answers.add(new Object[] {500, "oops"});
        startKeepalive("hysteria", "com.app.jiyun.hy.");
        assertTrue(system.await(() -> posts.size() >= 2, 10_000));
        assertTrue(statusEvents().isEmpty());
        // With the server gone, each attempt fails and is logged under NativeKeepalive. The
        // schedule keeps trying and still broadcasts nothing.
        server.stop(0);
        system.advance(2500);
        long failures = ShadowLog.getLogsForTag("NativeKeepalive").stream()
                .filter(l -> l.msg.startsWith("request failed")).count();
        assertTrue("each interval tries again: " + failures, failures >= 2);
        assertTrue(statusEvents().isEmpty());
    }
}
