package com.app.jiyun.host;

import android.net.VpnService;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stands in for VpnService.protect(int) and protect(DatagramSocket), which reach the system's
 * netd under Android and do nothing under Robolectric: protect(int) succeeds for an open socket fd, as
 * netd does, and is recorded. Robolectric's ShadowVpnService (prepare, protect(Socket)) is kept.
 */
@Implements(VpnService.class)
public class ShadowHostVpnService extends ShadowVpnService {
    private static final List<Integer> protectedFds = new CopyOnWriteArrayList<>();
    // per test: Robolectric runs no @Resetter of shadows named in robolectric.properties
    private static Object owner;

    /** fd numbers protect(int) accepted in this test's Application, in order */
    public static synchronized List<Integer> protectedFds() {
        Object app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            protectedFds.clear();
        }
        return protectedFds;
    }

    @Implementation
    protected boolean protect(int socket) {
        if (!FdNative.isSocket(socket)) return false;
        protectedFds().add(socket);
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }
}
