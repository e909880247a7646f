/*
 * Sends periodic authenticated JSON POSTs to a configured URL from a dedicated HandlerThread,
 * reporting node, session and optional quality data, and turns each HTTP reply into a
 * KeepaliveResult or null. start stores the configuration, tears down any earlier thread through
 * stop, and posts the first DispatchRunnable one interval later, tagged with lock. stop and
 * wakeNow cancel by that same token. requestKeepalive blocks on network I/O for up to the two
 * 8-second timeouts, so it must stay off the main thread.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.power.WakeLockHolder
import app.runner.DispatchRunnable
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.Volatile
import org.json.JSONObject

class NativeKeepalive(val context: Context) {

    var thread: HandlerThread? = null
    @JvmField var handler: Handler? = null

    /**
     * Cleared by stop and checked by wakeNow, so a late wake after stop posts nothing.
     */
    @JvmField @Volatile
    var running = false

    // 配置（start 时写入）
    var baseUrl = ""
    var token = ""
    @JvmField var nodeId = ""
    @JvmField var sessionUuid = ""
    var deviceId = ""
    var protocol = ""
    @JvmField var intervalMs = 30_000L

    /**
     * Parsed afresh on every request; only the keys quality, node_demoted and probe_stage are
     * copied into the body.
     */
    @Volatile
    var qualityJson: String? = null

    @JvmField val wakeLock = WakeLockHolder(context, "jiyun:keepalive")
    @JvmField val lock = Any()

    /**
     * Read once on first use; any failure, or a missing versionName, leaves it empty, and then
     * app_version is left out of the body.
     */
    val appVersion: String by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)?.versionName ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    fun start(
        baseUrl: String,
        token: String,
        nodeId: String,
        sessionUuid: String,
        deviceId: String,
        intervalSec: Int,
        protocol: String,
    ) {
        // Stopping first means a repeated start never leaves two threads or stale callbacks from
        // the previous configuration running.
        stop()
        this.baseUrl = baseUrl
        this.token = token
        this.nodeId = nodeId
        this.sessionUuid = sessionUuid
        this.deviceId = deviceId
        this.protocol = protocol
        // Multiplying by a Long avoids Int overflow; for example 30 gives 30_000 ms.
        this.intervalMs = intervalSec * 1000L
        // Dropped so quality data from an earlier session is not sent with the new one.
        this.qualityJson = null
        this.running = true

        val ht = HandlerThread("NativeKeepaliveThread")
        ht.start()
        thread = ht
        handler = Handler(ht.looper)

        Log.i("NativeKeepalive", "start node=$nodeId interval=${intervalSec}s protocol=$protocol")

        if (running) {
            // The first request waits a full interval; the lock token lets stop and wakeNow remove
            // it without touching other messages.
            handler?.postDelayed(DispatchRunnable(this, 12), lock, intervalMs)
        }
    }

    fun stop() {
        running = false
        // Removes only the callbacks and messages posted with lock as their token.
        handler?.removeCallbacksAndMessages(lock)
        try { wakeLock.release() } catch (_: Exception) {}
        // quitSafely lets messages already due finish before the looper exits; later ones are
        // dropped.
        try { thread?.quitSafely() } catch (_: Exception) {}
        thread = null
        handler = null
        Log.i("NativeKeepalive", "stopped")
    }

    /** Runs the next request at once, e.g. when the device wakes; the schedule goes on from there. */
    fun wakeNow() {
        if (!running) return
        val h = handler ?: return
        h.removeCallbacksAndMessages(lock)
        // Scheduled at the current uptime, so it runs as soon as the looper reaches it, after the
        // pending ones are cleared.
        h.postAtTime(DispatchRunnable(this, 12), lock, android.os.SystemClock.uptimeMillis())
    }

    fun broadcastStatus(status: String) {
        runCatching {
            Intent("com.app.jiyun.ipc.STATUS_EVENT").apply {
                // Setting the package limits delivery to receivers inside this app.
                `package` = context.packageName
                putExtra("vpn_status", "keepalive:$status")
            }.let { context.sendBroadcast(it) }
        }
    }

    fun requestKeepalive(): KeepaliveResult? {
        return try {
            val conn = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                doOutput = true
                connectTimeout = 8_000
                readTimeout = 8_000
            }

            val body = JSONObject().apply {
                put("node_id", nodeId)
                put("session_uuid", sessionUuid)
                // device_id and app_version are sent only when non-empty; node_id, session_uuid
                // and protocol are always sent, even when empty.
                if (deviceId.isNotEmpty()) put("device_id", deviceId)
                put("platform", "android")
                if (appVersion.isNotEmpty()) put("app_version", appVersion)
                put("protocol", protocol)
                qualityJson?.let { qj ->
                    runCatching {
                        val q = JSONObject(qj)
                        q.optJSONObject("quality")?.let { put("quality", it) }
                        if (q.has("node_demoted")) put("node_demoted", q.optBoolean("node_demoted", false))
                        if (q.has("probe_stage")) put("probe_stage", q.optInt("probe_stage", 0))
                    }
                }
            }

            conn.outputStream.use { it.write(body.toString().toByteArray()) }

            // 200 gives code 15 with any new session id, 404 gives 30, and 409 gives 22 with the
            // server message or else 29. Any other status, or any exception, yields null.
            when (conn.responseCode) {
                200 -> {
                    val text = conn.inputStream.bufferedReader().readText()
                    val json = runCatching { JSONObject(text) }.getOrNull()
                    val data = json?.optJSONObject("data")
                    if (data != null) {
                        broadcastStatus("downlink:$data")
                    }
                    // The id inside data wins when non-empty; with data.session_uuid "" and a
                    // top-level "abc", the result is "abc".
                    val updatedSession = data?.optString("session_uuid")?.takeIf { it.isNotEmpty() }
                        ?: json?.optString("session_uuid")?.takeIf { it.isNotEmpty() }
                    KeepaliveResult(15, null, updatedSession)
                }
                404 -> KeepaliveResult(30, null, null)
                409 -> {
                    // A revoked session carries the server message; other rejections do not.
                    val errText = runCatching { conn.errorStream?.bufferedReader()?.readText() }.getOrNull() ?: ""
                    val json = runCatching { JSONObject(errText) }.getOrNull()
                    val data = json?.optJSONObject("data")
                    val reason = data?.optString("reason") ?: ""
                    val msg = json?.optString("message") ?: ""
                    if (reason == "session_revoked") {
                        KeepaliveResult(22, msg, null)
                    } else {
                        KeepaliveResult(29, null, null)
                    }
                }
                else -> {
                    Log.w("NativeKeepalive", "unexpected HTTP ${conn.responseCode}, retry later")
                    null
                }
            }.also { conn.disconnect() } // frees the connection and its streams each interval
        } catch (e: Exception) {
            Log.w("NativeKeepalive", "request failed: ${e.message}")
            null
        }
    }
}
