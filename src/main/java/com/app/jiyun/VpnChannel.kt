/*
 * Routes each Flutter call on this channel by method name. Calls into app.bridge are launched on
 * an IO scope and return at once, with the Result handed on for the job to answer. getVpnState,
 * startMivpn, prepareVpn, hysteria, mivpn and cancelProbe are answered or forwarded through
 * MainActivity on the calling thread. probeLatency stores its Result in the activity's probe
 * registry under a fresh id before dispatching. Unknown names answer notImplemented.
 */
package com.app.jiyun

import android.content.Intent
import app.bridge.ProbeProcessRegistry
import app.bridge.ResultDispatchJob
import app.bridge.StartVpnJob
import app.bridge.StopVpnJob
import app.bridge.VersionCheckJob
import app.bridge.dumpLogcat
import app.bridge.fetchStatus
import app.bridge.getRouteConfig
import app.bridge.probeNode
import app.bridge.setMtu
import app.bridge.vpnFlowDiagnostics
import app.util.VpnStarter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The main channel: each Dart method runs its job from app.bridge, or sends the request to a VPN
 * service. The jobs run on IO and answer on the main thread themselves.
 */
internal class VpnChannel(private val activity: MainActivity) : MethodChannel.MethodCallHandler {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getVersion" -> scope.launch { VersionCheckJob(result).check() }
            "startVPN" -> scope.launch {
                // A missing sdk_fd becomes -1 and a missing config "{}"; reading a Number and
                // narrowing accepts the fd whether Dart boxed it as Integer or Long.
                StartVpnJob(activity, call.argument<Number>("sdk_fd")?.toInt() ?: -1, call.argument<String>("config") ?: "{}", result).start()
            }
            "stopVPN" -> scope.launch { StopVpnJob(activity, result).stop() }
            "getStatus" -> scope.launch { fetchStatus(result) }
            "getRouteConfig" -> scope.launch { getRouteConfig(call.argument<String>("route_key") ?: "", result) }
            "probeNode" -> scope.launch { probeNode(call.argument<String>("node"), result) }
            "setMTU" -> scope.launch { setMtu(call.argument<Number>("mtu")?.toInt(), result) }
            "dumpLogcat" -> scope.launch { dumpLogcat(activity, result) }
            "getVpnFlowDiagnostics" -> scope.launch { vpnFlowDiagnostics(activity, result) }
            "getVpnState" -> result.success(activity.vpnState())
            "startMivpn" -> {
                // Null when Dart sends no config; requestVpnConsent and the block below see the
                // same value.
                val config = call.argument<String>("config")
                activity.requestVpnConsent(1001, result, config) {
                    // As after the consent dialog, a missing config is answered like a refusal.
                    if (config == null) {
                        result.error("PERMISSION_DENIED", "用户拒绝了 VPN 权限", null)
                    } else {
                        // The config travels as an intent extra; success is answered as soon as
                        // the start is requested, not when the service is up.
                        VpnStarter.start(activity, config)
                        result.success(null)
                    }
                }
            }
            "prepareVpn" -> activity.requestVpnConsent(1002, result, null) { result.success(true) }
            "hysteria" -> activity.sendToService(
                HysteriaVpnService::class.java, serviceIntent(call), call.argument<String>("action") in HYSTERIA_REPLIES, result,
            )
            "mivpn" -> activity.sendToService(MivpnVpnService::class.java, serviceIntent(call), false, result)
            "probeLatency" -> {
                // A missing host becomes "" and is then rejected by the pattern like any other bad
                // host.
                val host = call.argument<String>("host") ?: ""
                // Checking first means an invalid host never takes an id or a pendingResults slot.
                if (!ProbeProcessRegistry.HOST_PATTERN.matches(host)) {
                    result.error("INVALID_HOST", "invalid host: $host", null)
                    return
                }
                val registry = activity.probeRegistry
                // getAndIncrement gives overlapping probes distinct ids; the job gets the registry
                // and this id, which pair it with the stored Result.
                val id = registry.nextId.getAndIncrement()
                registry.pendingResults[id] = result
                // When Dart omits them, key falls back to the host, count to 3 and timeout to 3000
                // ms.
                val job = ResultDispatchJob(
                    registry, id, call.argument<String>("key") ?: host, host,
                    call.argument<Number>("count")?.toInt() ?: 3, call.argument<Number>("timeout_ms")?.toLong() ?: 3000L,
                )
                // The ping runs on IO inside dispatch(); the answer comes back on the main thread.
                registry.scope?.launch(Dispatchers.Main) { job.dispatch() }
            }
            "cancelProbe" -> {
                // Without a key nothing is released, yet the call still answers success.
                call.argument<String>("key")?.let { activity.probeRegistry.releaseKey(it) }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Channel name that the Dart side must use to reach this handler.
         */
        const val NAME = "com.app.jiyun/vpn"

        /** HysteriaVpnService actions answered by a broadcast carrying the req_id; null is the TUN start. */
        private val HYSTERIA_REPLIES = setOf(
            null, "com.app.jiyun.hy.START_VPN", "com.app.jiyun.hy.STOP_VPN",
            "com.app.jiyun.hy.GET_STATUS", "com.app.jiyun.hy.SET_MTU",
        )

        /**
         * Bundle.get is deprecated but returns each extra as the type it was put with; an intent
         * without extras gives an empty map.
         */
        @Suppress("DEPRECATION")
        fun extrasOf(intent: Intent): Map<String, Any?> =
            intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: emptyMap()

        /** The intent for {action, extras}; each extra keeps its Java type. */
        private fun serviceIntent(call: MethodCall): Intent {
            // The action may be null when Dart omits it; the HYSTERIA_REPLIES check then counts it
            // as the TUN start, which replies.
            val intent = Intent(call.argument<String>("action"))
            // Matching exact Kotlin types picks the matching putExtra overload, so an Int stays an
            // int extra; strings and any other type go in as toString().
            call.argument<Map<String, Any?>>("extras")?.forEach { (key, value) ->
                when (value) {
                    is Int -> intent.putExtra(key, value)
                    is Long -> intent.putExtra(key, value)
                    is Double -> intent.putExtra(key, value)
                    is Boolean -> intent.putExtra(key, value)
                    // A null value is skipped, so that key is absent from the intent rather than
                    // present as null.
                    null -> {}
                    else -> intent.putExtra(key, value.toString())
                }
            }
            return intent
        }
    }
}
