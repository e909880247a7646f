/*
 * Runs the app's VPN service: it builds the TUN interface, hands a duplicated copy of its
 * descriptor to the tunnel code, and routes each incoming intent action to a matching handler. The
 * initial start (any unrecognised or null action) configures the Builder with routes, IPv6 policy
 * and self-exclusion, establishes the interface, swaps the new descriptor in under the fdTracker
 * lock, and reports through a TUN_READY broadcast. Tunnel start, stop, status and MTU requests
 * each run on their own worker thread. Process-wide state lives in the companion object, and
 * results and errors are stored in the "vpn_ipc" preferences for the app to read.
 */
package com.app.jiyun

import app.runner.DispatchRunnable
import app.bridge.HysteriaControlTask
import app.bridge.HysteriaStartTask
import app.bridge.NativeKeepalive
import app.bridge.ProbeFileLog
import mtu.SetMtuTask
import app.vpn.TunFdTracker
import app.util.NativeCrashReporter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.LocalServerSocket
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File

import org.json.JSONArray

/**
 * Hysteria VPN Service：自建 TUN，并处理 Hysteria 启停、状态查询、MTU 与内嵌保活相关的 intent。
 */
class HysteriaVpnService : VpnService() {

    /** 内嵌保活（ACTION_START_KEEPALIVE 时懒创建）。 */
    private var keepalive: NativeKeepalive? = null

    /** Native 方法：注册 VPN Service 实例 */
    private external fun nativeRegisterService()

    /** Native 方法：注销 VPN Service 实例 */
    private external fun nativeUnregisterService()

    /**
     * Process-wide state shared by every service instance and by the worker tasks. fdTracker
     * doubles as the lock for library loading, control-socket startup and descriptor swaps.
     */
    companion object {
        /** JNI 库已加载标记（避免重复 loadLibrary） */
        @Volatile private var librariesLoaded = false

        // JvmField exposes this as a plain static field to Java-side callers. Within this class it
        // is only ever set to false: on TUN replacement, on teardown and on destroy.
        @JvmField @Volatile var tunRunning = false
        // Raw int of the detached SDK copy of the TUN descriptor, or -1 when there is none. This
        // class closes it on teardown, on destroy, or when a newer TUN replaces it.
        @Volatile var tunFd: Int = -1

        /** 当前 TUN ParcelFileDescriptor */
        @Volatile var tunDescriptor: ParcelFileDescriptor? = null

        /** 当前 Service 实例 */
        @JvmField @Volatile var instance: HysteriaVpnService? = null

        /** FD Control Server 的 LocalServerSocket（进程内单例） */
        @Volatile var controlSocket: LocalServerSocket? = null

        /** TUN fd 生命周期追踪，同时作为本类的同步锁。 */
        @JvmField val fdTracker = TunFdTracker()

        /** 加载 native 库（已加载则跳过）；失败时异常抛给调用方。 */
        private fun ensureLibsLoaded() {
            // Holding the lock means two concurrent callers cannot both see the flag as false. If
            // either loadLibrary call throws, the flag stays false, so the next onCreate tries
            // again.
            synchronized(fdTracker) {
                if (!librariesLoaded) {
                    System.loadLibrary("hysteria")
                    System.loadLibrary("darkvpn_jni")
                    librariesLoaded = true
                }
            }
        }

        /** FD Control Server 监听的 LocalServerSocket 名。 */
        const val FD_CONTROL_SOCKET_NAME = "bobo_vpn_fd_control"

        // A /126 prefix leaves four addresses. The service claims the first one for its side of
        // the TUN.
        private const val TUN_IPV6_ADDR = "fdfe:dcba:9876::1"
        private const val TUN_IPV6_PREFIX = 126
        private const val TUN_IPV6_ROUTE = "2000::"
        // The 2000::/3 route covers 2000:: through 3fff:…. Link-local fe80::/10, unique-local
        // fc00::/7 and multicast ff00::/8 fall outside it and are not routed into the TUN.
        private const val TUN_IPV6_ROUTE_PREFIX = 3  // 2000::/3 = 全球单播（不含多播等）

        /** 解析 route JSON（[{"address","prefix"}]）→ Builder.addRoute。一条都没加上（null/空/解析失败）→
         *  0.0.0.0/0 全包 fallback。 */
        private fun applyRoutes(builder: VpnService.Builder, json: String?) {
            // Counts only the entries that were actually added. That count, not whether parsing
            // succeeded, decides whether the catch-all fallback is used.
            var applied = 0
            if (!json.isNullOrBlank()) {
                try {
                    val arr = JSONArray(json)
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val addr = o.optString("address", "").trim()
                        val pfx = o.optInt("prefix", -1)
                        if (addr.isEmpty() || pfx !in 0..32) continue
                        builder.addRoute(addr, pfx)
                        applied++
                    }
                } catch (t: Throwable) {
                    // route 解析失败 → 按已加条数决定是否全包 fallback（不让 JSON 坏毁掉 TUN 建立）
                }
            }
            // Covers null, "[]", a malformed string, and arrays whose entries were all skipped.
            // Routes added before a mid-array parse error are kept, and in that case no fallback
            // is added.
            if (applied == 0) {
                builder.addRoute("0.0.0.0", 0)
            }
        }

        /** 把 ipv6_policy 映射到 TUN 的 IPv6 配置。
         *  - "inet_only"：不接管 IPv6
         *  - 其它值：认领 fdfe:dcba:9876::1/126，路由 2000::/3，IPv6 全进 TUN */
        private fun configureIpv6(builder: VpnService.Builder, policy: String) {
            // Only the exact string "inet_only" opts out. The empty default passed from
            // onStartCommand takes the else branch, so IPv6 is claimed.
            when (policy) {
                "inet_only" -> {
                    // 不 addAddress / addRoute IPv6：App 发出的 IPv6 包会走物理网（可能泄漏），这是 inet_only 的语义。
                    Log.i("HysteriaVpnService", "configureIpv6: inet_only → 不接管 IPv6（直出物理网，可能泄漏）")
                }
                else -> {
                    // If addAddress succeeds but addRoute throws, the address stays on the builder
                    // without an IPv6 route. The builder keeps going with its IPv4 setup.
                    runCatching {
                        builder.addAddress(TUN_IPV6_ADDR, TUN_IPV6_PREFIX)
                        builder.addRoute(TUN_IPV6_ROUTE, TUN_IPV6_ROUTE_PREFIX)
                        Log.i("HysteriaVpnService", "configureIpv6: $policy → 认领全球单播 IPv6 " +
                                "(${TUN_IPV6_ADDR}/${TUN_IPV6_PREFIX} route=${TUN_IPV6_ROUTE}/${TUN_IPV6_ROUTE_PREFIX})")
                    }.onFailure { e ->
                        // IPv6 配置失败不致命，IPv4 仍可用
                        Log.w("HysteriaVpnService", "configureIpv6: 配置失败（不致命，IPv4 仍可用）: ${e.message}")
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The crash reporter and the native log path are set before the libraries load, so a
        // failure during loading is already covered.
        NativeCrashReporter.install(this)
        // native 日志写到 files/hysteria_native.log
        ProbeFileLog.logFilePath = File(filesDir, "hysteria_native.log").absolutePath

        try {
            ensureLibsLoaded()
        } catch (e: Throwable) {
            Log.e("HysteriaVpnService", "ensureLibsLoaded 失败（legacy flavor 可能无 libhysteria.so）: ${e.message}", e)
            // The write uses commit, not apply, so the write finishes before stopSelf.
            // MODE_MULTI_PROCESS lets another process re-read the file.
            applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                .edit().putString("hy_last_error", "native_libs_missing").commit()
            // 库缺失：先进前台再停止本 Service
            runCatching {
                createNotificationChannel()
                startForeground(102, buildNotification())
            }.onFailure { Log.w("HysteriaVpnService", "onCreate 兜底 startForeground 失败(忽略): ${it.message}") }
            stopSelf()
            return
        }
        // Runs only after the libraries loaded. On the failure path, instance is set later by
        // onStartCommand instead.
        instance = this
        runCatching { nativeRegisterService() }
            .onSuccess { Log.i("HysteriaVpnService", "nativeRegisterService done (死代码兜底，SDK 走 UDS)") }
            .onFailure { Log.e("HysteriaVpnService", "nativeRegisterService 失败: ${it.message}", it) }
    }

    override fun onDestroy() {
        Log.i("HysteriaVpnService", "onDestroy 开始")
        fdTracker.snapshot(tunDescriptor, "onDestroy: 开始前 snapshot")
        // The identity check keeps a newer instance that has already registered itself from being
        // cleared.
        if (instance === this) instance = null
        runCatching { keepalive?.stop() }
        TunFdTracker.clearControlSocket()
        tunRunning = false
        // tunFd is read into a local and reset to -1 before closing, so other readers see -1
        // rather than a descriptor that is being closed. After tearDownAndStop has already run,
        // this pass finds tunFd at -1 and tunDescriptor null.
        val fdToClose = tunFd
        tunFd = -1
        TunFdTracker.closeFd(fdToClose, "onDestroy")
        // The service's own TUN pfd goes too, so the VPN interface is released.
        tunDescriptor?.let { fdTracker.use(it, "onDestroy") }
        tunDescriptor = null
        // 清"引擎运行中"持久化标记；同步 commit 保进程立刻死也能落盘。
        applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
            .edit().putBoolean("hy_running", false).commit()
        runCatching { nativeUnregisterService() }
            .onFailure { Log.w("HysteriaVpnService", "nativeUnregisterService 失败: ${it.message}") }
        // 通知 App 已断开（失败忽略）
        runCatching {
            // setPackage limits the broadcast to this app's own receivers.
            val intent = Intent("com.app.jiyun.ipc.STATUS_EVENT").apply {
                setPackage(packageName)
                putExtra("vpn_status", "disconnected")
            }
            sendBroadcast(intent)
        }
        Log.i("HysteriaVpnService", "onDestroy 结束（系统应撤销 VPN 指示符）")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reassigned on every command, not only in onCreate.
        instance = this
        // FD Control Server 懒启动：进程内只起一次，加锁防并发重复 bind。
        synchronized(fdTracker) {
            // controlSocket is never reset to null in this class, so the server starts once per
            // process. If binding fails, it stays null and the next command retries.
            if (controlSocket == null) {
                try {
                    val server = LocalServerSocket(FD_CONTROL_SOCKET_NAME)
                    controlSocket = server
                    // The thread is a daemon, so it does not keep the process alive on its own.
                    Thread(DispatchRunnable(server, 10), "FdControlThread").apply {
                        isDaemon = true
                        start()
                    }
                } catch (e: Exception) {
                    // 控制口起不来不阻塞 VPN 继续起，只记 log 与探针
                    Log.e("HysteriaVpnService", "ensureFdControlServerStarted 失败: ${e.message}", e)
                    ProbeFileLog.writeLine("❌ FD Control(protect) server 启动失败: ${e.message}（protect 全挂→QUIC 出不去）")
                }
            }
        }
        val action = intent?.action
        // Commands without req_id, including a null intent, report -1 in their replies.
        val reqId = intent?.getIntExtra("req_id", -1) ?: -1
        when (action) {
            "com.app.jiyun.HYSTERIA_STOP" -> {
                Log.i("HysteriaVpnService", "onStartCommand 收到 ACTION_STOP → tearDownAndStop")
                createNotificationChannel()
                // Foreground is entered before teardown, matching the other start paths. A failure
                // here is only logged, and teardown still runs.
                runCatching { startForeground(102, buildNotification()) }
                    .onFailure { e -> Log.w("HysteriaVpnService", "ACTION_STOP 路径 startForeground 失败(忽略): ${e.message}") }
                tearDownAndStop("ACTION_STOP")
                // Stops the system from recreating the service after an explicit stop, unlike the
                // START_STICKY used by every other path.
                return START_NOT_STICKY
            }
            "com.app.jiyun.hy.ACTION_START_KEEPALIVE" -> {
                // ka_url, ka_token, ka_node_id and ka_session_uuid are required: if any is
                // missing, nothing starts. Device id and protocol default to "", and the interval
                // defaults to 30 seconds.
                if (intent == null) return START_STICKY
                val url = intent.getStringExtra("ka_url") ?: return START_STICKY
                val token = intent.getStringExtra("ka_token") ?: return START_STICKY
                val nodeId = intent.getStringExtra("ka_node_id") ?: return START_STICKY
                val sessionUuid = intent.getStringExtra("ka_session_uuid") ?: return START_STICKY
                val deviceId = intent.getStringExtra("ka_device_id") ?: ""
                val intervalSec = intent.getIntExtra("ka_interval_sec", 30)
                val protocol = intent.getStringExtra("ka_protocol") ?: ""
                // One NativeKeepalive is created lazily and reused, so a repeat start command
                // calls start again on the same object.
                if (keepalive == null) keepalive = NativeKeepalive(applicationContext)
                keepalive!!.start(url, token, nodeId, sessionUuid, deviceId, intervalSec, protocol)
            }
            "com.app.jiyun.hy.ACTION_STOP_KEEPALIVE" -> keepalive?.stop()
            "com.app.jiyun.hy.ACTION_UPDATE_KEEPALIVE_TOKEN" -> {
                // 通知正在运行的 keepalive loop 新 token
                val token = intent?.getStringExtra("ka_token") ?: return START_STICKY
                // With no keepalive created yet, the new token is dropped without any record.
                val ka = keepalive
                if (ka != null) {
                    ka.token = token
                    Log.d("NativeKeepalive", "token updated")
                }
            }
            "com.app.jiyun.hy.ACTION_UPDATE_KEEPALIVE_TELEMETRY" -> {
                // 运行中 service 收遥测 → 转交 keepalive loop（空白视为无）
                keepalive?.qualityJson = intent?.getStringExtra("ka_telemetry")?.takeIf { it.isNotBlank() }
            }
            "com.app.jiyun.hy.START_VPN" -> {
                // With no config extra, the start task receives the literal "{}".
                val config = intent?.getStringExtra("config") ?: "{}"

                val freshSdkFd = fdTracker.owned()

                Log.i("HysteriaVpnService", "ACTION_HY_START_VPN reqId=$reqId stored_fd=$tunFd fresh_fd=$freshSdkFd configLen=${config.length}")

                // hy_sdk_fd is written before validation, so an unusable value is also stored for
                // the app to see.
                applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                    .edit().putInt("hy_sdk_fd", freshSdkFd).commit()

                // Zero counts as unusable too. Only a positive value reaches HysteriaStartTask,
                // and a failure is answered on VPN_STARTED with the same req_id.
                if (freshSdkFd <= 0) {
                    Log.e("HysteriaVpnService", "ACTION_HY_START_VPN: TUN fd 不可用 freshSdkFd=$freshSdkFd stored=$tunFd")
                    val errIntent = Intent("com.app.jiyun.ipc.VPN_STARTED").apply {
                        setPackage(packageName); putExtra("req_id", reqId)
                        putExtra("error", "tun_fd_unavailable(fresh=$freshSdkFd)")
                    }
                    sendBroadcast(errIntent)
                } else {
                    // 在独立线程里启动隧道
                    // Each START_VPN command spawns its own thread; concurrent requests are not
                    // merged.
                    Thread(HysteriaStartTask(config, freshSdkFd, this, reqId), "HyStartVPN-${reqId}").start()
                }
            }
            "com.app.jiyun.hy.STOP_VPN" -> {
                Log.i("HysteriaVpnService", "ACTION_HY_STOP_VPN reqId=$reqId")
                // The third argument is 0 on this stop path and 1 on the status path. Both replies
                // are built off the main thread.
                Thread(
                    HysteriaControlTask(this, reqId, 0),
                    "HyStopVPN-${reqId}"
                ).start()
            }
            "com.app.jiyun.hy.GET_STATUS" -> {
                Log.i("HysteriaVpnService", "ACTION_HY_GET_STATUS reqId=$reqId")
                Thread(
                    HysteriaControlTask(this, reqId, 1),
                    "HyGetStatus-${reqId}"
                ).start()
            }
            "com.app.jiyun.hy.SET_MTU" -> {
                // The default here is 1400, which differs from the 1350 used for the TUN MTU at
                // establish time.
                val mtu = intent?.getIntExtra("mtu", 1400) ?: 1400
                Log.i("HysteriaVpnService", "ACTION_HY_SET_MTU reqId=$reqId mtu=$mtu")
                Thread(
                    SetMtuTask(this, mtu, reqId, 1),
                    "HySetMTU-${reqId}"
                ).start()
            }
            else -> {
                // 初始启动：establish TUN → dup 出 SDK fd → TUN_READY 广播回报
                createNotificationChannel()
                // Any failure to enter foreground is swallowed, and the TUN is still attempted.
                runCatching { startForeground(102, buildNotification()) }

                try {
                    val mtu = intent?.getIntExtra("tun_mtu", 1350) ?: 1350

                    val inet4RoutesJson = intent?.getStringExtra("inet4_routes_json")
                    val ipv6Policy = intent?.getStringExtra("ipv6_policy") ?: ""

                    // true → addDisallowedApplication(本包)，TUN 排除本 App 流量
                    val excludeSelf = intent?.getBooleanExtra("exclude_self", true) ?: true

                    // dns_server 缺失或为空时退回 8.8.8.8
                    val dnsServer = intent?.getStringExtra("dns_server")?.trim()?.ifEmpty { null } ?: "8.8.8.8"
                    Log.i("HysteriaVpnService", "TUN dns_server=$dnsServer (sentinel=${dnsServer != "8.8.8.8"})")

                    val builder = Builder()
                            .setSession("疾云加速器 - Hysteria")
                            .setMtu(mtu)
                            .addAddress("172.19.0.1", 24)
                            .addAddress("172.19.0.2", 24)
                            .addDnsServer(dnsServer)
                            .setBlocking(false)
                    applyRoutes(builder, inet4RoutesJson)
                    configureIpv6(builder, ipv6Policy)
                    if (excludeSelf) {
                        excludeSelfFromTun(builder)
                    } else {
                        Log.i("HysteriaVpnService", "route_mode=global exclude_self=false -> 本 App 流量也走 TUN")
                    }
                    // VpnService.establish returns null when the app is not prepared, for example
                    // when VPN consent was never granted or has been revoked.
                    val pfd = builder.establish()

                    if (pfd != null) {
                        fdTracker.snapshot(pfd, "establish: 新 TUN pfd")
                        val baseFd = pfd.fd
                        // 替换旧 pfd：先释放旧的，再登记新的
                        synchronized(fdTracker) {
                            val old = tunDescriptor
                            if (old != null) {
                                fdTracker.snapshot(old, "replace: 旧 pfd 即将释放")
                                fdTracker.use(old, "replace")
                            }
                            fdTracker.snapshot(pfd, "replace: 新 pfd 接管")
                            tunDescriptor = pfd
                        }
                        // 给 SDK 的 fd 用 dup 出的独立副本，与 Service 持有的 pfd 生命周期分开
                        val sdkFd = try {
                            // The dup gives an independent descriptor, and detachFd hands its raw
                            // int out of the wrapper. Replacing or closing tunDescriptor then does
                            // not close the SDK copy; that copy is closed only through tunFd, in
                            // teardown or when a newer TUN replaces it. Dup copies share file status
                            // flags, so the SDK copy is non-blocking too.
                            TunFdTracker.mark(ParcelFileDescriptor.dup(pfd.fileDescriptor).detachFd())
                        } catch (e: Exception) {
                            // By this point the new pfd is already published as tunDescriptor, and
                            // tunFd still holds the previous SDK copy. The early return skips the
                            // success steps below.
                            android.util.Log.e("HysteriaVpnService", "dup tun fd for SDK 失败", e)
                            TunFdTracker.clearControlSocket()
                            val errMsg = "dup_fd_failed: ${e.message}"
                            applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                                .edit().putString("hy_last_error", errMsg).commit()
                            sendTunReady(reqId, -1)
                            stopSelf()
                            return START_STICKY
                        }
                        // The SDK copy of a replaced TUN is closed once the new one is published.
                        val oldSdkFd = tunFd
                        tunFd = sdkFd
                        TunFdTracker.closeFd(oldSdkFd, "replace")
                        // The flag is cleared here and the stored hy_running is set to false,
                        // because only the TUN exists so far and no tunnel is up yet.
                        tunRunning = false // TUN 就绪，尚未建隧道
                        // TUN 就绪时"引擎运行中"标记仍为 false
                        applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                            .edit().putBoolean("hy_running", false).commit()

                        // TUN 就绪成功 → 清上次可能遗留的错误信息
                        applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                            .edit().putString("hy_last_error", null).commit()
                        // base_fd is the Builder's own descriptor and sdk_fd is the detached copy.
                        // Both are logged so the two can be matched in the probe log.
                        Log.i("HysteriaVpnService", "TUN established base_fd=$baseFd sdk_fd=$sdkFd mtu=$mtu")
                        // 新连接起点标记：每次 TUN 重建都打
                        ProbeFileLog.writeLine(
                            "═══ 新连接：TUN established base_fd=$baseFd sdk_fd=$sdkFd mtu=$mtu" +
                                (if (sdkFd >= 3) "（fd 正常）" else "（⚠️ fd<3 异常→tun_read 会为0）")
                        )
                        // The broadcast carries token 1, not the descriptor number itself.
                        sendTunReady(reqId, 1)
                    } else {
                        // This branch leaves tunDescriptor unchanged and records a fixed error
                        // string before stopping.
                        tunFd = -1
                        applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                            .edit().putString("hy_last_error", "tun_establish_failed").commit()
                        sendTunReady(reqId, -1)
                        stopSelf()
                    }
                } catch (e: Exception) {
                    // This catches Builder errors as well, such as the IllegalArgumentException
                    // that addDnsServer throws for a dns_server like "abc". That error's message
                    // is what gets stored.
                    android.util.Log.e("HysteriaVpnService", "onStartCommand establish 异常", e)
                    tunFd = -1
                    // 持久化错误：App 之后可从 SharedPreferences 读到原因
                    val errMsg = e.message ?: e.javaClass.simpleName
                    applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
                        .edit().putString("hy_last_error", errMsg).commit()
                    sendTunReady(reqId, -1)
                    stopSelf()
                }
            }
        }
        // Reached by the keepalive, control and initial-start paths. Early returns inside those
        // branches also use START_STICKY, except on the stop path.
        return START_STICKY
    }

    /** 拆除 TUN 与保活并停止本 Service。 */
    private fun tearDownAndStop(reason: String) {
        // Called only from the HYSTERIA_STOP action. Native unregistration and the disconnected
        // broadcast are left to onDestroy, which follows stopSelf.
        Log.i("HysteriaVpnService", "tearDownAndStop reason=$reason 开始")
        fdTracker.snapshot(tunDescriptor, "tearDownAndStop: 开始前 snapshot")
        try {
            // A failure stopping the keepalive is swallowed, so the descriptors below are still
            // released.
            keepalive?.stop()
        } catch (e: Exception) {
            // 停保活失败不影响拆除
        }
        TunFdTracker.clearControlSocket()
        tunRunning = false
        val fdToClose = tunFd
        tunFd = -1
        TunFdTracker.closeFd(fdToClose, "tearDown")
        tunDescriptor?.let { fdTracker.use(it, "tearDown") }
        tunDescriptor = null
        applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
            .edit().putBoolean("hy_running", false).commit()
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification down.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
            .onFailure { Log.w("HysteriaVpnService", "stopForeground 失败: ${it.message}") }
        stopSelf()
        Log.i("HysteriaVpnService", "tearDownAndStop reason=$reason 结束")
    }

    private fun createNotificationChannel() {
        // Called before every startForeground, and repeated calls with the same id are allowed.
        // IMPORTANCE_LOW shows the notification without sound.
        val ch = NotificationChannel(
            "hysteria_vpn_channel",
            "VPN (Hysteria)",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        // The explicit intent brings the notification's stop button back into onStartCommand's
        // HYSTERIA_STOP branch.
        val stopIntent = Intent(this, HysteriaVpnService::class.java).apply {
            action = "com.app.jiyun.HYSTERIA_STOP"
        }
        // Request code 0 with this same intent gives the same PendingIntent on each rebuild.
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12.
        val stopPi = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // The channel id must match the one created in createNotificationChannel. Every
        // startForeground call in this class uses id 102.
        val notification = Notification.Builder(this, "hysteria_vpn_channel")
            .setSmallIcon(R.drawable.ic_launcher_neon)
            .setContentTitle("疾云加速器")
            .setContentText("Hysteria VPN 正在运行")
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", stopPi)
            .setOngoing(true)
            .build()
        return notification
    }

    /**
     * 把本包排除出 TUN（addDisallowedApplication）；失败只记 log，退回全 TUN。
     */
    private fun excludeSelfFromTun(builder: Builder) {
        try {
            // Excluded traffic leaves through the physical network instead of the TUN. If this
            // fails, the app's own traffic stays in the TUN.
            builder.addDisallowedApplication(packageName)
            android.util.Log.i("HysteriaVpnService", "excludeSelfFromTun: addDisallowedApplication(\"$packageName\") ok")
        } catch (e: Exception) {
            android.util.Log.w("HysteriaVpnService", "excludeSelfFromTun 失败(忽略): ${e.message}")
        }
    }

    /**
     * 发 TUN_READY 广播给 App：fdToken 参数 1=就绪，-1=失败。
     */
    private fun sendTunReady(reqId: Int, fdToken: Int) {
        // Delivery is limited to this package, and req_id lets the app match the reply to its
        // request.
        val intent = Intent("com.app.jiyun.ipc.TUN_READY").apply {
            setPackage(packageName)
            putExtra("req_id", reqId)
            putExtra("fd_token", fdToken)
        }
        sendBroadcast(intent)
    }

    // ── 系统 callback override ──

    override fun onTaskRemoved(rootIntent: Intent?) {
        // App Task 被移除（从 Recents 划掉等）→ VPN Service 继续运行
        Log.i("HysteriaVpnService", "onTaskRemoved: App 任务已移除，VPN Service 继续运行")
    }

}
