package com.app.jiyun

/**
 * JNI bridge to the native darkvpn SDK (libdarkvpn_jni). startVPN, stopVPN and setMTU answer null on
 * success, else the SDK's error; getStatus, getRouteConfig and probeNode answer the SDK's JSON.
 */
object DarkVpnBridge {

    init {
        // Loaded here too: the UI process calls the SDK without HysteriaVpnService having loaded it.
        System.loadLibrary("darkvpn_jni")
    }

    external fun getVersion(): String?

    /** config: JSON with the TUN's "tun_fd" */
    external fun startVPN(config: String?): String?

    external fun stopVPN(): String?

    external fun getStatus(): String?

    external fun getRouteConfig(routeKey: String?): String?

    /** node: JSON with the node's host and port */
    external fun probeNode(node: String?): String?

    /** A missing MTU reaches the SDK as null, which it refuses. */
    external fun setMTU(mtu: Int?): String?
}
