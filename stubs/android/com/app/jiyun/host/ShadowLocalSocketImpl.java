/*
 * Each socket lives in the real object's fd field, which own() sets along with
 * mFdCreatedInternally, so that close() later shuts down and closes that fd itself. fd() turns an
 * empty field into an IOException, while bindLocal, connectLocal and the read, write and
 * credential calls use the FileDescriptor they are handed.
 */
package com.app.jiyun.host;

import android.net.Credentials;
import android.net.LocalSocket;
import android.os.Process;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketOptions;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native side of Android's LocalSocketImpl, which backs both LocalServerSocket and
 * LocalSocket and which Robolectric leaves without sockets: real AF_UNIX sockets (the abstract namespace
 * as on Android, so a native peer can connect to "@name"), with SCM_RIGHTS fd passing through
 * setFileDescriptorsForSend / getAncillaryFileDescriptors. LocalServerSocket, LocalSocket and the
 * stream classes run their own Android code on top of this.
 */
@Implements(className = "android.net.LocalSocketImpl")
public class ShadowLocalSocketImpl {
    @RealObject private Object self;

    private FileDescriptor fdObject() {
        return ReflectionHelpers.getField(self, "fd");
    }

    private int fd() throws IOException {
        FileDescriptor fdo = fdObject();
        if (fdo == null) throw new IOException("socket not created");
        return FdNative.fdOf(fdo);
    }

    private static void own(Object impl, int fd) {
        ReflectionHelpers.setField(impl, "fd", FdNative.newFileDescriptor(fd));
        ReflectionHelpers.setField(impl, "mFdCreatedInternally", true);
    }

    @Implementation
    protected void create(int sockType) throws IOException {
        if (fdObject() != null) throw new IOException("LocalSocketImpl already has an fd");
        int type;
        switch (sockType) {
            case LocalSocket.SOCKET_DGRAM: type = FdNative.SOCK_DGRAM; break;
            case LocalSocket.SOCKET_STREAM: type = FdNative.SOCK_STREAM; break;
            case LocalSocket.SOCKET_SEQPACKET: type = FdNative.SOCK_SEQPACKET; break;
            default: throw new IllegalStateException("unknown sockType");
        }
        own(self, FdNative.socket(type));
    }

    @Implementation
    protected void close() throws IOException {
        synchronized (self) {
            FileDescriptor fdo = fdObject();
            if (fdo != null && (boolean) ReflectionHelpers.getField(self, "mFdCreatedInternally")) {
                int fd = FdNative.fdOf(fdo);
                FdNative.forget(fdo);
                if (fd >= 0) {
                    // shutdown first: it wakes a thread blocked in accept() or read(), close alone does not
                    try {
                        FdNative.shutdown(fd, 2);
                    } catch (IOException ignored) {
                        // not connected / not a listening socket: nothing to wake
                    }
                    FdNative.close(fd);
                }
            }
            ReflectionHelpers.setField(self, "fd", null);
        }
    }

    @Implementation
    protected void bindLocal(FileDescriptor fd, String name, int namespace) throws IOException {
        FdNative.bind(FdNative.fdOf(fd), name, namespace);
    }

    @Implementation
    protected void connectLocal(FileDescriptor fd, String name, int namespace) throws IOException {
        FdNative.connect(FdNative.fdOf(fd), name, namespace);
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        FdNative.listen(fd(), backlog);
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object acceptedImpl) throws IOException {
        own(acceptedImpl, FdNative.accept(fd()));
    }

    @Implementation
    protected int read_native(FileDescriptor fd) throws IOException {
        byte[] b = new byte[1];
        int n = readba_native(b, 0, 1, fd);
        return n <= 0 ? -1 : (b[0] & 0xff);
    }

    /** Received fds become the impl's inboundFileDescriptors, as Android's JNI does. */
    @Implementation
    protected int readba_native(byte[] b, int off, int len, FileDescriptor fd) throws IOException {
        int[] fds = new int[16];
        int n = FdNative.recv(FdNative.fdOf(fd), b, off, len, fds);
        int count = 0;
        while (count < fds.length && fds[count] >= 0) count++;
        if (count > 0) {
            FileDescriptor[] in = new FileDescriptor[count];
            for (int i = 0; i < count; i++) in[i] = FdNative.newFileDescriptor(fds[i]);
            ReflectionHelpers.setField(self, "inboundFileDescriptors", in);
        }
        return n;
    }

    @Implementation
    protected void write_native(int b, FileDescriptor fd) throws IOException {
        writeba_native(new byte[] {(byte) b}, 0, 1, fd);
    }

    /** The fds set by setFileDescriptorsForSend go with this write, once. */
    @Implementation
    protected void writeba_native(byte[] b, int off, int len, FileDescriptor fd) throws IOException {
        FileDescriptor[] out = ReflectionHelpers.getField(self, "outboundFileDescriptors");
        int[] fds = null;
        if (out != null && out.length > 0) {
            fds = new int[out.length];
            for (int i = 0; i < out.length; i++) fds[i] = FdNative.fdOf(out[i]);
        }
        FdNative.send(FdNative.fdOf(fd), b, off, len, fds);
        if (fds != null) ReflectionHelpers.setField(self, "outboundFileDescriptors", null);
    }

    @Implementation
    protected Credentials getPeerCredentials_native(FileDescriptor fd) throws IOException {
        // Unlike Android, which reports the peer's uid as the kernel gives it, this stub swaps in
        // Process.myUid() whenever the peer's pid is this JVM's own.
        int[] c = FdNative.peerCredentials(FdNative.fdOf(fd));
        // On Android the app's processes run as the app's uid; here the app is this JVM.
        return new Credentials(c[0], c[0] == ProcessHandle.current().pid() ? Process.myUid() : c[1], c[2]);
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        FdNative.shutdown(fd(), 0);
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        FdNative.shutdown(fd(), 1);
    }

    @Implementation
    protected Object getOption(int optID) throws IOException {
        return FdNative.getOpt(fd(), option(optID));
    }

    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        int v = value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
        FdNative.setOpt(fd(), option(optID), v);
    }

    private static int option(int optID) throws IOException {
        switch (optID) {
            case SocketOptions.SO_TIMEOUT: return 0;
            case SocketOptions.SO_RCVBUF: return 1;
            case SocketOptions.SO_SNDBUF: return 2;
            default: throw new IOException("Unknown option: " + optID);
        }
    }

}
