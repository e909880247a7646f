// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): the kernel's side of the TUN. Like
// sing-box it works on its own dup of the fd openTun returned; it reads what the apps send into the tunnel
// and counts the bytes and the distinct outbound flows (protocol, destination, port) it sees.
package io.nekohasekai.libbox;

import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class TunReader implements Runnable {
    private final ParcelFileDescriptor tun;
    private final FileChannel channel;
    private final Thread thread;
    private final Consumer<String> onFailure;
    private volatile boolean closed;
    // set when the TUN fails under the kernel (the other side went away)
    volatile String failure;
    final AtomicLong uplink = new AtomicLong();
    final AtomicLong downlink = new AtomicLong();
    final Set<String> flows = ConcurrentHashMap.newKeySet();

    private TunReader(ParcelFileDescriptor tun, Consumer<String> onFailure) {
        this.tun = tun;
        this.onFailure = onFailure;
        this.channel = new FileInputStream(tun.getFileDescriptor()).getChannel();
        this.thread = new Thread(this, "libbox-tun");
        thread.setDaemon(true);
    }

    static TunReader open(int fd, Consumer<String> onFailure) throws Exception {
        if (fd < 0) throw new Exception("open tun: invalid file descriptor " + fd);
        ParcelFileDescriptor dup;
        try {
            dup = ParcelFileDescriptor.fromFd(fd);
        } catch (IOException e) {
            throw new Exception("dup tun file descriptor: " + e.getMessage());
        }
        TunReader reader = new TunReader(dup, onFailure);
        reader.thread.start();
        return reader;
    }

    @Override
    public void run() {
        ByteBuffer buffer = ByteBuffer.allocate(65535);
        while (!closed) {
            buffer.clear();
            int n;
            try {
                n = channel.read(buffer);
            } catch (IOException e) {
                fail("read tun: " + e.getMessage());
                return;
            }
            if (n < 0) {
                fail("tun closed");
                return;
            }
            if (n == 0) {
                // Android's tun fd is non-blocking: nothing to read yet.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            uplink.addAndGet(n);
            String flow = flow(buffer.array(), n);
            if (flow != null) flows.add(flow);
        }
    }

    private void fail(String reason) {
        if (closed) return;
        failure = reason;
        onFailure.accept(reason);
    }

    // "proto dst:port" of an IPv4 or IPv6 packet, null when it is not one.
    static String flow(byte[] p, int n) {
        try {
            int version = (p[0] >> 4) & 15;
            int proto;
            int dst;
            int len;
            int payload;
            if (version == 4 && n >= 20) {
                proto = p[9] & 255;
                dst = 16;
                len = 4;
                payload = (p[0] & 15) * 4;
            } else if (version == 6 && n >= 40) {
                proto = p[6] & 255;
                dst = 24;
                len = 16;
                payload = 40;
            } else {
                return null;
            }
            String host = InetAddress.getByAddress(Arrays.copyOfRange(p, dst, dst + len)).getHostAddress();
            boolean ports = (proto == 6 || proto == 17) && n >= payload + 4;
            int port = ports ? ((p[payload + 2] & 255) << 8) | (p[payload + 3] & 255) : 0;
            return proto + " " + host + ":" + port;
        } catch (Exception e) {
            return null;
        }
    }

    void close() {
        closed = true;
        if (Thread.currentThread() != thread) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            tun.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
