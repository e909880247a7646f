/*
 * Runs the Android VPN service that hosts a libbox kernel. It owns the foreground notification,
 * the TUN descriptor, the libbox command server, and the helpers that watch the kernel, the
 * network and the keepalive. Start, reconfigure, stop and revoke requests arrive through
 * onStartCommand, onRevoke and libbox callbacks. They are posted to one worker Handler, so
 * startVpn, softRecover and teardown run one after another on that thread. startVpn tries a hot
 * reload of a running kernel and otherwise does a cold start: setup, command server,
 * startOrReloadService, with openTun building the system TUN when libbox asks for it. Status
 * changes go to a static field, shared preferences and an in-package broadcast.
 */
package com.app.jiyun

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log
import app.bridge.DefaultNetworkCallback
import app.bridge.UnderlyingNetworkSupplier
import app.bridge.NativeKeepalive
import app.bridge.VpnMode
import app.bridge.VpnServiceCallback
import app.bridge.VpnServiceTask
import app.kernel.KernelStatusClient
import certs.CertificateIterator
import app.bridge.ServiceActionRunnable
import iterators.InterfaceListIterator
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import iterators.ListStringIterator
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections
import kernel.KernelWatcher
import app.common.LogHelper
import netmonitor.NetworkMonitor
import netmonitor.NetworkMonitorCallback
import app.power.WakeLockHolder

/**
 * Serves as the VpnService, as libbox's PlatformInterface and as its CommandServerHandler; the
 * cold path passes this object in both roles to Libbox.newCommandServer.
 */
class MivpnVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Set only by a successful cold start and cleared by cleanupNativeResources; while it and
     * tunFd are both set and state is TUNNEL, startVpn takes the hot-reload path.
     */
    var commandServer: CommandServer? = null
    /**
     * Descriptor from the latest Builder.establish; openTun closes the previous one when replacing
     * it, and cleanupNativeResources closes and clears it.
     */
    var tunFd: ParcelFileDescriptor? = null
    /**
     * Created on the first ACTION_START_KEEPALIVE and reused afterwards; performFullTeardown stops
     * it but keeps the instance for a later start.
     */
    var keepalive: NativeKeepalive? = null
    /**
     * Stopped and cleared before every reload and replaced by a fresh watcher after a successful
     * one, so at most one watcher from this class is running.
     */
    var kernelWatcher: KernelWatcher? = null
    /**
     * Replaced on each cold start, after the previous one is stopped; performFullTeardown stops
     * and clears it.
     */
    var networkMonitor: NetworkMonitor? = null
    /**
     * Null until the first cold start finishes; softRecover acquires it for 30 s around a reload
     * and releases it in a finally block.
     */
    var wakeLock: WakeLockHolder? = null
    // The kernel's stats and disconnects, for as long as its command server runs.
    var kernelStatus: KernelStatusClient? = null

    /**
     * Volatile because onStartCommand writes it on the main thread while worker tasks read it;
     * softRecover gives up while it is true.
     */
    @JvmField @Volatile var stopping = false
    /**
     * Reset to 0 after every successful start or reload; only a failed softRecover reload raises
     * it, and it also picks the retry delay.
     */
    @JvmField @Volatile var recoverAttempts = 0
    /**
     * Holds the config as received, with its __RULE_SET_DIR__ and __LOG_FILE__ placeholders still
     * in it, so softRecover can resolve it again.
     */
    var lastConfigJson: String? = null

    /**
     * 冷路径序列号：每次走冷启动路径时更新，openTun 日志里用来与 latestSetupSeq 对照。
     */
    var coldSetupSeq: Long = 0L

    companion object {
        private const val TAG = "MivpnVpnService"
        private const val NOTIFICATION_CHANNEL_ID = "jiyun_vpn"
        private const val NOTIFICATION_ID = 8701
        /**
         * softRecover still tries a reload when the count equals this value; a failure at that
         * count leads to teardown instead of another retry.
         */
        private const val MAX_RECOVER_ATTEMPTS = 3
        /**
         * Passed to Libbox.setup and, when true, turns auto redirect off in every OverrideOptions
         * built for a start or reload.
         */
        private const val FIX_ANDROID_STACK = true

        /**
         * Only ACTION_STOP and ACTION_RECONFIGURE reach the worker thread; the keepalive actions
         * are handled directly in onStartCommand.
         */
        const val ACTION_STOP = "com.app.jiyun.vpn.ACTION_STOP"
        const val ACTION_START_KEEPALIVE = "com.app.jiyun.vpn.ACTION_START_KEEPALIVE"
        const val ACTION_STOP_KEEPALIVE = "com.app.jiyun.vpn.ACTION_STOP_KEEPALIVE"
        const val ACTION_UPDATE_KEEPALIVE_TOKEN = "com.app.jiyun.vpn.ACTION_UPDATE_KEEPALIVE_TOKEN"
        const val ACTION_UPDATE_KEEPALIVE_TELEMETRY = "com.app.jiyun.vpn.ACTION_UPDATE_KEEPALIVE_TELEMETRY"
        const val ACTION_RECONFIGURE = "com.app.jiyun.vpn.ACTION_RECONFIGURE"
        /**
         * Read both by ACTION_RECONFIGURE and by a plain start intent that carries no action.
         */
        const val EXTRA_CONFIG_JSON = "config_json"

        // 进程内 VPN 状态
        @JvmField @Volatile var status: String = "disconnected"
        /** 进程内服务实例 */
        @JvmField @Volatile var instance: MivpnVpnService? = null

        /**
         * Produces "address/prefix". For IPv6, the address is rebuilt from its raw bytes, so the
         * text has no scope suffix: fe80::1%wlan0 with prefix 64 becomes "fe80::1/64".
         */
        @JvmStatic
        fun formatInterfaceAddress(value: InterfaceAddress): String {
            val address = value.address
            val prefix = value.networkPrefixLength
            return if (address is Inet6Address) {
                "${InetAddress.getByAddress(address.address).hostAddress}/$prefix"
            } else {
                "${address.hostAddress}/$prefix"
            }
        }

        /**
         * Drains the iterator while collecting, so the caller must pass one it will not read
         * again.
         */
        @JvmStatic
        fun logStringIterator(iterator: StringIterator, label: String) {
            val values = mutableListOf<String>()
            while (iterator.hasNext()) values += iterator.next()
            Log.i("MivpnVpnService", "$label [count=${values.size}]: ${values.joinToString(", ")}")
        }

        /**
         * Also drains its iterator; logTunOptionsFull fetches a new iterator from TunOptions for
         * each call.
         */
        @JvmStatic
        fun logRoutePrefixes(label: String, iterator: RoutePrefixIterator) {
            val entries = mutableListOf<String>()
            while (iterator.hasNext()) {
                val route = iterator.next()
                entries += "${route.address()}/${route.prefix()} mask=${route.mask()} string=${route.string()}"
            }
            Log.i("MivpnVpnService", "$label [count=${entries.size}]: ${entries.joinToString(" | ")}")
        }

        /**
         * Passes the default network's interface name, index and flags to libbox's listener. It
         * returns silently when link properties or capabilities are missing, when the network
         * lacks NOT_VPN, or when there is no interface name. Exceptions are logged, not thrown.
         */
        @JvmStatic
        fun reportDefaultInterface(
            connectivityManager: ConnectivityManager,
            network: Network,
            listener: InterfaceUpdateListener,
        ) {
            try {
                val linkProperties = connectivityManager.getLinkProperties(network)
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                if (linkProperties == null || capabilities == null) {
                    Log.w("MivpnVpnService", "reportDefaultInterface: link/caps null, skip")
                    return
                }
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    Log.w("MivpnVpnService", "reportDefaultInterface: skip VPN network itself")
                    return
                }
                val name = linkProperties.interfaceName ?: return
                // Index is -1 when the name has no matching NetworkInterface or the lookup throws.
                val index = runCatching {
                    NetworkInterface.getByName(name)?.index ?: -1
                }.getOrDefault(-1)
                // Lack of NOT_METERED is reported as expensive and lack of NOT_CONGESTED as
                // constrained; a metered cellular network therefore gives expensive=true.
                val isExpensive = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                val isConstrained = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
                listener.updateDefaultInterface(name, index, isExpensive, isConstrained)
                Log.i(
                    "MivpnVpnService",
                    "updateDefaultInterface: name=$name index=$index expensive=$isExpensive constrained=$isConstrained",
                )
            } catch (err: Exception) {
                Log.w("MivpnVpnService", "reportDefaultInterface error", err)
            }
        }
    }

    // 单线程 worker：串行化 VPN 启动、重配置、停止与软恢复。
    lateinit var workerThread: HandlerThread
    /**
     * Both are set in onCreate, which Android runs before any onStartCommand, onRevoke or libbox
     * callback can post to them.
     */
    lateinit var workerHandler: Handler

    // startVpn 每次进入时递增的序列号，用于日志对照。
    var latestSetupSeq: Long = 0

    /**
     * Set by startDefaultInterfaceMonitor; closeDefaultInterfaceMonitor or cleanupNativeResources
     * unregisters it and clears it.
     */
    var defaultNetworkCallback: DefaultNetworkCallback? = null
    /**
     * Read at call time by the supplier handed to NetworkMonitor, so the monitor always sees the
     * latest default network.
     */
    @JvmField var defaultNetwork: Network? = null

    // 当前隧道状态，由 worker 线程维护。startVpn 据此决定是否走热重载。
    @JvmField @Volatile var state: VpnMode = VpnMode.IDLE

    // 延迟初始化的 DNS 传输实例。
    val dnsTransportLazy = lazy(UnderlyingNetworkSupplier(this, 0) as () -> LocalDNSTransport)
    /**
     * Registers the instance, starts the worker and goes foreground at once, before any start
     * command is handled.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        workerThread = HandlerThread("MivpnVpnWorker").apply {
            // A daemon thread does not keep the process alive if the service is torn down without
            // quitting it.
            isDaemon = true
            start()
        }
        workerHandler = Handler(workerThread.looper)

        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "VPN 服务",
            NotificationManager.IMPORTANCE_LOW,
        )
        // Creating a channel that already exists with this id does not add a second one.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        // Android 14 and later get the special-use foreground type; older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION_ID, buildNotification("VPN 准备中"), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else
            startForeground(NOTIFICATION_ID, buildNotification("加速准备中"))
    }

    /**
     * Every notify uses NOTIFICATION_ID with a notification from here, so each call replaces the
     * text of the one shown by onCreate.
     */
    fun buildNotification(text: String): Notification {
        return Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("疾云加速器")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .build()
    }

    /**
     * 记录状态到共享偏好并向本应用广播状态变化。
     */
    fun broadcastStatus(newStatus: String, error: String?) {
        // The static field is set first, so code in this process reading status sees the new value
        // before the broadcast goes out.
        MivpnVpnService.status = newStatus
        // commit writes synchronously, so a reader of "mv_status" in another process sees the
        // value no later than the broadcast; MODE_MULTI_PROCESS makes such readers reload the
        // file.
        applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
            .edit().putString("mv_status", newStatus).commit()
        // The broadcast is limited to this package, and any failure in sending it is swallowed.
        runCatching {
            val intent = Intent("com.app.jiyun.ipc.STATUS_EVENT")
            intent.setPackage(packageName)
            intent.putExtra("vpn_status", newStatus)
            if (error != null) intent.putExtra("error", error)
            sendBroadcast(intent)
        }
    }

    // ========== Service lifecycle ==========
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Keepalive actions run here on the main thread; only tunnel work is posted to the worker.
        val action = intent?.action

        if (action == ACTION_STOP) {
            // Raising the flag before posting makes a softRecover that is already queued abort
            // when it runs.
            stopping = true
            // 停止指令插到队列最前面执行
            workerHandler.postAtFrontOfQueue(ServiceActionRunnable(this, 0))
            return START_NOT_STICKY
        } else if (action == ACTION_START_KEEPALIVE) {
            // The URL, token, node id and session id are required; if any is missing the intent is
            // ignored. The device id and protocol default to "", and the interval defaults to 30
            // s.
            val url = intent?.getStringExtra("ka_url") ?: return START_STICKY
            val token = intent?.getStringExtra("ka_token") ?: return START_STICKY
            val nodeId = intent?.getStringExtra("ka_node_id") ?: return START_STICKY
            val sessionUuid = intent?.getStringExtra("ka_session_uuid") ?: return START_STICKY
            val deviceId = intent?.getStringExtra("ka_device_id") ?: ""
            val intervalSec = intent?.getIntExtra("ka_interval_sec", 30) ?: 30
            val protocol = intent?.getStringExtra("ka_protocol") ?: ""
            if (keepalive == null) keepalive = NativeKeepalive(applicationContext)
            keepalive!!.start(url, token, nodeId, sessionUuid, deviceId, intervalSec, protocol)
            return START_STICKY
        } else if (action == ACTION_STOP_KEEPALIVE) {
            keepalive?.stop()
            return START_STICKY
        } else if (action == ACTION_UPDATE_KEEPALIVE_TOKEN) {
            val token = intent?.getStringExtra("ka_token") ?: return START_STICKY
            // A token that arrives before any keepalive exists is dropped.
            keepalive?.let {
                it.token = token
                Log.d("NativeKeepalive", "token updated")
            }
            return START_STICKY
        } else if (action == ACTION_UPDATE_KEEPALIVE_TELEMETRY) {
            // A missing or blank telemetry string clears qualityJson to null.
            keepalive?.qualityJson = intent?.getStringExtra("ka_telemetry")?.let { if (it.isNotBlank()) it else null }
            return START_STICKY
        }

        if (action == ACTION_RECONFIGURE) {
            // A reconfigure without a config is ignored and changes no status.
            val cfg = intent?.getStringExtra(EXTRA_CONFIG_JSON)
                ?: return START_STICKY
            // The "switching" status is sent before the task is queued, so listeners see it while
            // the worker is still busy.
            broadcastStatus("connecting", "switching")
            workerHandler.post(VpnServiceTask(this, cfg, 1))
            return START_STICKY
        }

        // After a sticky restart the system delivers a null intent, which ends here and returns
        // START_NOT_STICKY without starting a tunnel; the service started in the foreground by
        // onCreate then stops.
        if (intent == null) {
            stopForegroundService()
            stopSelf()
        }
        // A non-null intent with an unknown action and no config also ends here, doing nothing.
        val configJson = intent?.getStringExtra(EXTRA_CONFIG_JSON)
            ?: return START_NOT_STICKY

        // A fresh start clears the stopping flag and the last stored error before the task is
        // queued.
        stopping = false
        broadcastStatus("connecting", null)
        applicationContext.getSharedPreferences("vpn_ipc", Context.MODE_MULTI_PROCESS)
            .edit().putString("mv_last_error", null).commit()
        workerHandler.post(VpnServiceTask(this, configJson, 2))
        return START_STICKY
    }

    /**
     * Drops all queued worker tasks, then waits up to 8 s for a running one to finish before
     * tearing down here on the main thread. If the wait times out, teardown runs anyway.
     */
    override fun onDestroy() {
        instance = null
        workerHandler.removeCallbacksAndMessages(null)
        workerThread.quitSafely()
        // 等待 worker 线程退出后再做完整清理
        try { workerThread.join(8000L) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); Log.w(TAG, "worker join interrupted") }
        performFullTeardown()
        stopForegroundService()
        super.onDestroy()
    }

    /** 用户从系统 VPN 设置直接关闭时调用，交给 worker 释放资源。 */
    override fun onRevoke() {
        Log.i(TAG, "onRevoke: 用户从系统设置关闭 VPN")
        workerHandler.post(ServiceActionRunnable(this, 3))
    }

    /**
     * Only logs; removing the task neither stops the service nor the tunnel.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "onTaskRemoved: App 任务已移除，VPN Service 继续运行")
    }

    /**
     * 软恢复：不 closeService、不重建 TUN；reload 前停掉 KernelWatcher，reload 后重新建立。
     *
     * 失败时按退避重试，超过 MAX_RECOVER_ATTEMPTS 后 full teardown。
     * 仅在 state==TUNNEL 时执行。
     */
    fun softRecover(reason: String) {
        if (stopping) { Log.i(TAG, "SOFT_RECOVER: aborted (isStopping)"); return }
        if (state != VpnMode.TUNNEL) { Log.i(TAG, "SOFT_RECOVER: aborted (not TUNNEL)"); return }
        val attempt = recoverAttempts
        // Trace: recoverAttempts 4 ends the service here. At 3 the reload is still tried once, and
        // a failure then takes the teardown branch below, because 3 < 3 is false.
        if (attempt > MAX_RECOVER_ATTEMPTS) {
            Log.w(TAG, "SOFT_RECOVER: exceeded MAX_RECOVER_ATTEMPTS=3 → teardown")
            broadcastStatus("disconnected", "max_retries")
            performFullTeardown()
            stopForegroundService()
            stopSelf()
            return
        }
        // Without a stored config there is nothing to reload, so the service stops.
        val cfg = lastConfigJson
        if (cfg == null) {
            Log.w(TAG, "SOFT_RECOVER: no lastConfigJson → teardown")
            broadcastStatus("disconnected", "no_config")
            performFullTeardown()
            stopForegroundService()
            stopSelf()
            return
        }
        // 没有可用的非 VPN 联网网络时不消耗重试次数，等网络恢复再试
        val hasNetwork = try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            val caps = if (active != null) cm.getNetworkCapabilities(active) else null
            // The active network must have INTERNET and NOT_VPN; any exception while checking
            // counts as no network.
            caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } catch (_: Exception) { false }
        // Nothing is scheduled and the count is unchanged, so another trigger has to call
        // softRecover again.
        if (!hasNetwork) {
            Log.w(TAG, "SOFT_RECOVER: no network (attempt=$attempt), will retry on onNetworkRecovered")
            return
        }
        Log.i(TAG, "SOFT_RECOVER: attempt=$attempt reason=$reason")
        broadcastStatus("connecting", "recovering")

        var ok = false
        try {
            try {
                // Before the first cold start the wake lock is null and this does nothing.
                wakeLock?.acquire(30_000L)
                // 1. 停止 KernelWatcher
                try { kernelWatcher?.stop() } catch (_: Exception) {}
                kernelWatcher = null
                // 2. reload（不 closeService、不重建 TUN）
                val cs = commandServer
                // With no command server, ok stays false and the run is treated as a failed
                // attempt.
                if (cs != null) {
                    // 解析 config 占位符
                    val ruleSetDir = File(filesDir, "rule-sets")
                    ruleSetDir.mkdirs()
                    // The same placeholder substitution as in startVpn; lastConfigJson itself
                    // keeps the placeholders.
                    var resolved = cfg.replace("__RULE_SET_DIR__", ruleSetDir.absolutePath)
                    val kernelLog = File(filesDir, "kernel.log")
                    resolved = resolved.replace("__LOG_FILE__", kernelLog.absolutePath)

                    val overrideOptions = OverrideOptions()
                    if (FIX_ANDROID_STACK) overrideOptions.setAutoRedirect(false)
                    cs.startOrReloadService(resolved, overrideOptions)
                    // 3. reload 后重建 KernelWatcher
                    val newWatcher = createKernelWatcher()
                    newWatcher.start()
                    kernelWatcher = newWatcher
                    ok = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "reloadKernelInline failed: ${e.message}", e)
            }
        } finally {
            // Runs on both success and failure, so the 30 s hold never outlasts the reload.
            wakeLock?.release()
        }
        if (ok) {
            recoverAttempts = 0
            broadcastStatus("connected", null)
            Log.i(TAG, "SOFT_RECOVER: success on attempt=$attempt")
            return
        }
        Log.w(TAG, "SOFT_RECOVER: reloadKernelInline failed attempt=$attempt")
        // Delay is min(1000 × 2^min(n,2), 5000) ms for the current count n: n=0 gives 1 s, n=1
        // gives 2 s, and n=2 gives 4 s, so at most 4 s.
        if (recoverAttempts < MAX_RECOVER_ATTEMPTS) {
            val cappedShift = when {
                recoverAttempts < 2 -> recoverAttempts
                else -> 2
            }
            val delayMs = minOf(1_000L * (1L shl cappedShift), 5_000L)
            // This attempt is spent; a kernel disconnect may have counted it already.
            recoverAttempts = attempt + 1
            workerHandler.postDelayed(ServiceActionRunnable(this, 2), delayMs)
        } else {
            broadcastStatus("disconnected", "recover_failed")
            performFullTeardown()
            stopForegroundService()
            stopSelf()
        }
    }

    // ========== PlatformInterface ==========

    override fun autoDetectInterfaceControl(fd: Int) {
        this.protect(fd)
    }

    override fun checkPlatformShell() {}

    override fun clearDNSCache() {}

    /**
     * Returns at once when neither a command server nor a TUN exists. Each close is wrapped
     * separately, so one failure does not stop the later steps.
     */
    fun cleanupNativeResources(context: String) {
        if (commandServer == null && tunFd == null) return
        Log.i(TAG, "cleanupNativeResources: $context")
        // The status client goes first, so this close is not reported as the kernel going down.
        kernelStatus?.disconnect()
        kernelStatus = null
        try {
            // closeService stops the running kernel service before close shuts down the command
            // server itself.
            commandServer?.closeService()
        } catch (err: Exception) {
            Log.w(TAG, "$context closeService: ${err.message}")
        }
        try {
            commandServer?.close()
        } catch (err: Exception) {
            Log.w(TAG, "$context commandServer.close: ${err.message}")
        }
        commandServer = null
        try {
            tunFd?.close()
        } catch (err: Exception) {
            Log.w(TAG, "$context tunFd.close: ${err.message}")
        }
        tunFd = null
        // Fields are cleared before unregistering, so they end up null even if unregistering
        // throws.
        defaultNetworkCallback?.let {
            defaultNetworkCallback = null
            defaultNetwork = null
            try {
                val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(it)
                Log.i(TAG, "$context: defaultNetworkCallback fallback unregistered")
            } catch (err: Exception) {
                Log.w(TAG, "$context: fallback unregisterNetworkCallback: ${err.message}")
            }
        }
    }

    /**
     * Builds a new watcher on each call. The suspend lambda reads commandServer when it runs, so
     * it always reaches the current server; powerWake cuts short the keepalive's sleep.
     */
    fun createKernelWatcher(): KernelWatcher = KernelWatcher(
        this,
        suspend = { commandServer?.sleep() },
        powerWake = {
            Log.i(TAG, "KernelWatcher POWER_WAKE — interrupting NativeKeepalive sleep")
            keepalive?.wakeNow()
        },
        onSuspended = VpnServiceCallback(this, 1),
    )

    /**
     * The listener argument is not used; the callback stored by startDefaultInterfaceMonitor is
     * unregistered, and a failure is only logged.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        val callback = defaultNetworkCallback ?: return
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            LogHelper.logFailure("unregisterNetworkCallback error: ", e.message, TAG)
        }
        defaultNetworkCallback = null
        defaultNetwork = null
    }

    override fun closeNeighborMonitor(listener: NeighborUpdateListener?) {
        // No-op stub
    }

    /**
     * No agent is available, so -1 is returned.
     */
    override fun connectSSHAgent(): Int = -1

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // Every owner lookup fails with this exception.
        throw Exception("not supported")
    }

    /**
     * Joins each ConnectivityManager network to the java.net NetworkInterface with the same name.
     * Networks lacking link properties, capabilities, a name or a matching interface are skipped,
     * and listing failures give empty inputs.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = try {
            @Suppress("DEPRECATION")
            connectivityManager.allNetworks
        } catch (e: Exception) { emptyArray<Network>() }

        val systemInterfaces: List<NetworkInterface> = try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
        } catch (e: Exception) { emptyList() }

        val boxInterfaces = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()

        for (network in networks) {
            val linkProperties = connectivityManager.getLinkProperties(network) ?: continue
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            val name = linkProperties.interfaceName ?: continue

            val systemInterface = systemInterfaces.firstOrNull { it.name == name } ?: continue
            val boxInterface = io.nekohasekai.libbox.NetworkInterface()
            boxInterface.name = name
            boxInterface.index = systemInterface.index
            // From Android 12 the interface MTU is read, falling back to 1500 on error; older
            // versions always report 1500.
            boxInterface.mtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { systemInterface.mtu }.getOrDefault(1500)
            } else {
                1500
            }

            // Addresses that fail to format are left out rather than failing the whole interface.
            boxInterface.addresses = ListStringIterator(systemInterface.interfaceAddresses.mapNotNull {
                runCatching { formatInterfaceAddress(it) }.getOrNull()
            }.iterator())

            // DNS servers whose hostAddress is null are dropped.
            val dnsList = linkProperties.dnsServers.mapNotNull { it.hostAddress }
            boxInterface.dnsServer = ListStringIterator(dnsList.iterator())

            // 接口类型：0 = WIFI，1 = 蜂窝，2 = 以太网，3 = 其他
            boxInterface.type = when {
                // Checks run in order, so a network with both Wi-Fi and cellular transports
                // reports 0.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }

            var flags = 0
            // UP and RUNNING come only from the INTERNET capability, not from the interface state;
            // a Wi-Fi network with INTERNET that supports multicast gets UP|RUNNING|MULTICAST.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
            }
            if (systemInterface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
            if (systemInterface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
            if (systemInterface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
            boxInterface.flags = flags

            boxInterface.metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

            boxInterfaces.add(boxInterface)
        }

        return InterfaceListIterator(boxInterfaces.iterator())
    }

    /**
     * Always reports the system proxy as unavailable and disabled.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        status.setAvailable(false)
        status.setEnabled(false)
        return status
    }

    override fun includeAllNetworks(): Boolean = false

    /**
     * 完整停止：释放 KernelWatcher、NetworkMonitor、wake lock、保活与 libbox 原生资源。
     */
    fun performFullTeardown() {
        stopping = true
        state = VpnMode.IDLE

        try { kernelWatcher?.stop() } catch (_: Exception) {}
        kernelWatcher = null
        try { networkMonitor?.stop() } catch (_: Exception) {}
        networkMonitor = null
        try { wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        try { keepalive?.stop() } catch (_: Exception) {}
        cleanupNativeResources("performFullTeardown")

        // With coldSetupSeq at 0, openTun logs show coldSeq=0 until the next cold start sets it
        // again.
        coldSetupSeq = 0

        broadcastStatus("disconnected", null)
    }

    /**
     * 在 worker 线程执行：已有隧道时先尝试热重载，失败或无隧道时走冷启动。
     */
    fun startVpn(configJson: String) {
        // Raised on every call, hot or cold, so each log line can be tied to one setup.
        val mySeq = ++latestSetupSeq
        Log.i(TAG, "VPN_SETUP seq=$mySeq entry status=${status} hasCmd=${commandServer != null} hasTun=${tunFd != null}")
        // 热重载路径：commandServer + tunFd 都在 && state==TUNNEL 才走 libbox startOrReloadService。
        if (commandServer != null && tunFd != null && state == VpnMode.TUNNEL) {
            try {
                // config 占位符解析 + libbox 热重载
                try { kernelWatcher?.stop() } catch (e: Exception) {}
                kernelWatcher = null
                val ruleSetDir = File(filesDir, "rule-sets")
                ruleSetDir.mkdirs()
                var resolvedConfig = configJson.replace("__RULE_SET_DIR__", ruleSetDir.absolutePath)
                val kernelLog = File(filesDir, "kernel.log")
                resolvedConfig = resolvedConfig.replace("__LOG_FILE__", kernelLog.absolutePath)

                val overrideOptions = OverrideOptions()
                if (FIX_ANDROID_STACK) overrideOptions.setAutoRedirect(false)
                commandServer!!.startOrReloadService(resolvedConfig, overrideOptions)
                val watcher = createKernelWatcher()
                watcher.start()
                kernelWatcher = watcher
                // Stored only after the reload succeeds, so softRecover reuses the last config
                // that was actually running.
                lastConfigJson = configJson
                recoverAttempts = 0  // 热重载成功，归零重试计数
                broadcastStatus("connected", null)
                val nm = getSystemService(NotificationManager::class.java)
                nm.notify(NOTIFICATION_ID, buildNotification("加速已切换线路"))
                Log.i(TAG, "VPN_SETUP seq=$mySeq hot_reload=OK")
                return
            } catch (e: Exception) {
                Log.w(TAG, "libbox hot-reload 失败（回退到全量重启）: ${e.message}", e)
                // fall through to cold start
            }
        }

        // 冷路径：setup → CommandServer → startOrReloadService
        Log.i(TAG, "VPN_SETUP seq=$mySeq cold_path=enter")
        // The flags are set before any native work, so a failure later in this path leaves state
        // at TUNNEL.
        stopping = false
        state = VpnMode.TUNNEL

        // Closes the previous kernel status client, server, TUN and interface callback before
        // setup.
        cleanupNativeResources("pre-start cleanup")

        val setupOptions = SetupOptions()
        setupOptions.setBasePath(filesDir.absolutePath)
        val workingDir = File(filesDir, "working")
        workingDir.mkdirs()
        setupOptions.setWorkingPath(workingDir.absolutePath)
        val tempDir = File(cacheDir, "sb-temp")
        tempDir.mkdirs()
        setupOptions.setTempPath(tempDir.absolutePath)
        // Listen port and secret are fixed values, the same on every cold start.
        setupOptions.setCommandServerListenPort(8964)
        val secret = "COMMAND_SERVER_SECRET_PLACEHOLDER"
        setupOptions.setCommandServerSecret(secret)
        setupOptions.setLogMaxLines(500L)
        setupOptions.setDebug(false)
        setupOptions.setFixAndroidStack(FIX_ANDROID_STACK)
        // Called on each cold start, with the paths created just above.
        Libbox.setup(setupOptions)
        Log.i(TAG, "AAB=${setupOptions} pid=${android.os.Process.myPid()}")

        // Copy rule-set assets to filesDir
        val ruleSetDir = File(filesDir, "rule-sets")
        ruleSetDir.mkdirs()
        val assetManager = this.assets
        // If the asset listing fails, no rule sets are copied and the config may reference missing
        // files.
        val ruleSetFiles: List<String> = try {
            assetManager.list("rule-sets")?.toList() ?: emptyList()
        } catch (e: Exception) { LogHelper.logFailure("list assets rule-sets error: ", e.message, TAG); emptyList() }
        for (file in ruleSetFiles) {
            // Each asset overwrites its copy; a failed copy is logged and the remaining files are
            // still copied.
            val dest = File(ruleSetDir, file)
            try {
                assetManager.open("rule-sets/$file").use { input ->
                    dest.outputStream().use { output -> input.copyTo(output) }
                }
                Log.i(TAG, "rule-set ready: ${dest.absolutePath} (${dest.length()} B)")
            } catch (e: Exception) {
                Log.e(TAG, "copy rule-set $file failed", e)
            }
        }

        // Clear stale kernel.log and resolve placeholders
        val kernelLog = File(filesDir, "kernel.log")
        // Truncated so the log holds only output from this run; a failure here does not stop the
        // start.
        try { kernelLog.writeText("") } catch (e: Exception) { LogHelper.logFailure("clear kernel.log: ", e.message, TAG) }
        val resolvedConfig = configJson
            .replace("__RULE_SET_DIR__", ruleSetDir.absolutePath)
            .replace("__LOG_FILE__", kernelLog.absolutePath)

        // start 失败时关闭、等待 800ms 后新建实例再试一次
        var cs = Libbox.newCommandServer(this, this)
        try {
            cs.start()
        } catch (startErr: Exception) {
            Log.w(TAG, "CommandServer.start 失败一次（${startErr.message}），关闭并重试", startErr)
            try { cs.close() } catch (e: Exception) { LogHelper.logFailure("retry close: ", e.message, TAG) }
            try { Thread.sleep(800) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
            cs = Libbox.newCommandServer(this, this)
            // A second start failure is thrown out of startVpn, leaving commandServer unset.
            cs.start()
            Log.i(TAG, "CommandServer 重试启动成功")
        }
        commandServer = cs
        // Connected after the server is assigned; cleanupNativeResources disconnects it first so
        // its own close is not reported.
        kernelStatus = KernelStatusClient(VpnServiceCallback(this, 0), VpnServiceCallback(this, 2)).connect()

        val overrideOptions = OverrideOptions()
        if (FIX_ANDROID_STACK)
            overrideOptions.setAutoRedirect(false)

        // Set just before startOrReloadService so openTun calls made during it log the same number
        // as latestSetupSeq.
        coldSetupSeq = mySeq
        commandServer!!.startOrReloadService(resolvedConfig, overrideOptions)
        Log.i(TAG, "VPN_SETUP seq=$mySeq cold_path=startOrReload_done")

        lastConfigJson = configJson
        recoverAttempts = 0

        // 启动 KernelWatcher
        val newWatcher = createKernelWatcher()
        newWatcher.start()
        kernelWatcher = newWatcher

        // 启动 NetworkMonitor：注册默认网络回调（只注册一次，失败时复位）
        networkMonitor?.stop()
        val monitor = NetworkMonitor(
            this,
            { reason -> workerHandler.post(VpnServiceTask(this, reason, 0)) },
            { defaultNetwork },
            UnderlyingNetworkSupplier(this, 2),
        )
        val running = monitor.running
        // Registers only when the monitor is not already running; on failure, callback and running
        // are reset so the monitor reads as stopped.
        if (running.compareAndSet(false, true)) {
            val manager = monitor.context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = NetworkMonitorCallback(monitor, manager)
            monitor.callback = callback
            try {
                manager.registerDefaultNetworkCallback(callback)
                Log.i("NetMonitor", "registered default network callback")
            } catch (e: Exception) {
                Log.e("NetMonitor", "register failed: ${e.message}", e)
                monitor.callback = null
                running.set(false)
            }
        }
        // Stored even when registration failed, so performFullTeardown can still stop it.
        networkMonitor = monitor

        // 隧道阶段持有 wake lock
        wakeLock = WakeLockHolder(this, "jiyun:vpn-tunnel")

        broadcastStatus("connected", null)
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, buildNotification("线路已连接"))
        Log.i(TAG, "VPN started successfully")
    }

    fun stopForegroundService() {
        // STOP_FOREGROUND_REMOVE also removes the notification; a failure is only logged.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Exception) { LogHelper.logFailure("stopForeground: ", e.message, TAG) }
    }

    override fun localDNSTransport(): LocalDNSTransport {
        // Creates the transport on the first call and reuses it after that.
        return dnsTransportLazy.value
    }

    override fun lookupSFTPServer(): String? {
        return null
    }

    override fun lookupUser(name: String): PlatformUser? {
        return null
    }

    override fun writeDebugMessage(message: String) {
        // Forward libbox debug messages to Android logcat
        android.util.Log.i("Libbox", message)
    }

    override fun triggerNativeCrash() {}

    /**
     * Put at the front of the queue so it runs before pending starts or recoveries.
     */
    override fun serviceStop() {
        // 停止插到队列最前面执行
        workerHandler.postAtFrontOfQueue(ServiceActionRunnable(this, 4))
    }

    /**
     * Reload requests from libbox are ignored; reloads happen only through startVpn and
     * softRecover.
     */
    override fun serviceReload() {}

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification?) {
        // sing-box internal notification — no-op
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        // 不碰系统代理
    }

    /**
     * A null listener registers nothing. The callback is stored before registering, so the field
     * is already set if it fires at once.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        if (listener == null) return
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = DefaultNetworkCallback(this, connectivityManager, listener)
        defaultNetworkCallback = callback
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
            Log.i(TAG, "registerDefaultNetworkCallback ok")
            // 启动时若已有默认网络，主动上报一次
            val initial = connectivityManager.activeNetwork ?: return
            defaultNetwork = initial
            reportDefaultInterface(connectivityManager, initial, listener)
        } catch (e: Exception) {
            Log.e(TAG, "registerDefaultNetworkCallback failed", e)
            // Cleared and rethrown so libbox sees the failure and no unregistered callback is left
            // in the field.
            defaultNetworkCallback = null
            throw e
        }
    }

    override fun startNeighborMonitor(listener: NeighborUpdateListener?) {
        // No-op stub
    }

    override fun systemCertificates(): StringIterator {
        return CertificateIterator(1)
    }

    override fun tailscaleHostname(): String? {
        return null
    }

    override fun underNetworkExtension(): Boolean {
        return false
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        return true
    }

    override fun usePlatformShell(): Boolean {
        return false
    }

    override fun useProcFS(): Boolean {
        return false
    }

    /**
     * Only IPv4 addresses and routes from the options are applied to the builder; the IPv6 lists
     * are logged but not added.
     */
    override fun openTun(options: TunOptions): Int {
        // 记录本次 openTun 与冷启动/最新 setup 序列号的对应关系
        Log.i(
            TAG,
            "VPN_SETUP openTun coldSeq=$coldSetupSeq latestSetupSeq=$latestSetupSeq " +
                "(新建/替换系统 TUN；热重载成功路径不应出现与**同一次** hot_reload 同序号的本行)",
        )
        logTunOptionsFull(options)
        val builder = Builder()
        builder.setMtu(options.getMTU())
        builder.setSession("疾云加速器")

        val ipv4Addresses = options.getInet4Address()
        while (ipv4Addresses.hasNext()) {
            val addr = ipv4Addresses.next()
            builder.addAddress(addr.address(), addr.prefix())
        }

        val routeAddresses = options.getInet4RouteAddress()
        var hasV4DefaultRoute = false
        while (routeAddresses.hasNext()) {
            val route = routeAddresses.next()
            builder.addRoute(route.address(), route.prefix())
            // Any route with prefix 0 counts as the default route, whatever its address.
            if (route.prefix() == 0) hasV4DefaultRoute = true
        }
        // 配置里没有 IPv4 默认路由时补一条 0.0.0.0/0
        if (!hasV4DefaultRoute) {
            try {
                builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
                Log.i(TAG, "openTun: 补充默认路由 0.0.0.0/0 -> tun")
            } catch (e: Exception) {
                LogHelper.logFailure("openTun: add default inet4 route failed: ", e.message, TAG)
            }
        }

        // DNS 迭代出错时回退到 8.8.8.8，后面的 establish 照常执行
        try {
            val dnsList = options.getDNSServerAddress()
            // Null or empty entries are skipped; an empty list adds no DNS server, since the
            // fallback applies only when iteration throws.
            while (dnsList != null && dnsList.hasNext()) {
                val dns = dnsList.next()
                if (dns.isNullOrEmpty()) continue
                builder.addDnsServer(dns)
            }
        } catch (ex: Exception) {
            builder.addDnsServer("8.8.8.8")
        }

        // 排除本应用自身的流量，不经过 TUN
        try {
            // Excluding this package means sockets the app opens itself bypass the TUN without
            // needing protect.
            builder.addDisallowedApplication(packageName)
            Log.i(TAG, "openTun: addDisallowedApplication(\"$packageName\") ok — 本机流量不经 libbox TUN")
        } catch (e: Exception) {
            LogHelper.logFailure("openTun: addDisallowedApplication 失败(忽略): ", e.message, TAG)
        }

        // establish returns null when the app is not prepared for VPN use; that becomes an
        // exception to libbox.
        val pfd = builder.establish() ?: throw Exception("Failed to establish TUN")
        // The old descriptor is closed only after the new one exists, and tunFd keeps ownership of
        // the int returned to libbox.
        tunFd?.close()
        tunFd = pfd
        return pfd.fd
    }

    /**
     * openTun 每次被调到时，完整打印提供给内核的 TunOptions 细节。
     */
    private fun logTunOptionsFull(options: TunOptions) {
        Log.i(TAG, "======== openTun TunOptions 详情 begin ========")
        try {
            Log.i(TAG, "getMTU()=${options.getMTU()}")
            Log.i(TAG, "getAutoRoute()=${options.getAutoRoute()}")
            Log.i(TAG, "getStrictRoute()=${options.getStrictRoute()}")

            val httpProxyActive = options.isHTTPProxyEnabled()
            Log.i(TAG, "isHTTPProxyEnabled()=$httpProxyActive")
            if (httpProxyActive) {
                Log.i(TAG, "getHTTPProxyServer()=${options.getHTTPProxyServer()}")
                Log.i(TAG, "getHTTPProxyServerPort()=${options.getHTTPProxyServerPort()}")
                logStringIterator(options.getHTTPProxyBypassDomain(), "getHTTPProxyBypassDomain")
                logStringIterator(options.getHTTPProxyMatchDomain(), "getHTTPProxyMatchDomain")
            } else {
                Log.i(TAG, "getHTTPProxyServer/Port 与代理域名迭代器已跳过（代理未启用，避免 libbox JNI 空指针）")
            }

            logRoutePrefixes("getInet4Address", options.getInet4Address())
            logRoutePrefixes("getInet4RouteAddress", options.getInet4RouteAddress())
            logRoutePrefixes("getInet4RouteExcludeAddress", options.getInet4RouteExcludeAddress())
            logRoutePrefixes("getInet4RouteRange", options.getInet4RouteRange())
            logRoutePrefixes("getInet6Address", options.getInet6Address())
            logRoutePrefixes("getInet6RouteAddress", options.getInet6RouteAddress())
            logRoutePrefixes("getInet6RouteExcludeAddress", options.getInet6RouteExcludeAddress())
            logRoutePrefixes("getInet6RouteRange", options.getInet6RouteRange())

            logStringIterator(options.getIncludePackage(), "getIncludePackage")
            logStringIterator(options.getExcludePackage(), "getExcludePackage")

            try {
                val dnsIter = options.getDNSServerAddress()
                // The nested try lets a DNS failure be logged while the end marker below is still
                // printed.
                val list = buildList<String>(10) {
                    while (dnsIter != null && dnsIter.hasNext()) {
                        add(dnsIter.next())
                    }
                }
                Log.i(TAG, "getDNSServerAddress()=$list")
            } catch (e: Exception) { Log.i(TAG, "getDNSServerAddress() 异常: $e") }
        } catch (e: Exception) {
            Log.e(TAG, "logTunOptionsFull 异常", e)
        }
        Log.i(TAG, "======== openTun TunOptions 详情 end ========")
    }

    override fun readWIFIState(): WIFIState = Libbox.newWIFIState("", "")
    /**
     * The interface name from libbox is ignored.
     */
    override fun registerMyInterface(name: String) {}

    /**
     * No shell sessions are offered; every request gets null.
     */
    override fun openShellSession(
        user: PlatformUser, workingDir: String,
        environments: StringIterator, command: String,
        entryId: Int, fd: Int,
    ): ShellSession? = null

    override fun readSystemSSHHostKey(): String? = null
}
