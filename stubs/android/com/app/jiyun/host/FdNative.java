package com.app.jiyun.host;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stands in for Android's native runtime pieces that Robolectric lacks: the JNI side of
 * ParcelFileDescriptor, LocalSocketImpl and VpnService (stubs/android/fdnative.c ->
 * target/native/libfdnative.so). Used by the shadows of this package.
 */
public final class FdNative {
    static {
        load();
    }

    private FdNative() {}

    /** A JNI library binds to one class loader; a second Robolectric sandbox loads a private copy. */
    private static void load() {
        try {
            System.loadLibrary("fdnative");
        } catch (UnsatisfiedLinkError e) {
            String name = System.mapLibraryName("fdnative");
            for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
                File lib = new File(dir, name);
                if (!lib.isFile()) continue;
                try {
                    File copy = File.createTempFile("fdnative", ".so");
                    copy.deleteOnExit();
                    Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getAbsolutePath());
                    return;
                } catch (IOException io) {
                    e.addSuppressed(io);
                }
            }
            throw e;
        }
    }

    // socket types of <sys/socket.h> (Linux values)
    public static final int SOCK_STREAM = 1;
    public static final int SOCK_DGRAM = 2;
    public static final int SOCK_SEQPACKET = 5;

    public static native int[] socketpair(int type) throws IOException;
    public static native int dup(int fd) throws IOException;
    /** 0, or -errno */
    public static native int close(int fd);
    public static native boolean isValid(int fd);
    public static native boolean isSocket(int fd);
    public static native void setNonBlocking(int fd, boolean nonBlocking) throws IOException;
    /** true once every copy of the socket's other end is closed; false after timeoutMs */
    public static native boolean awaitHangup(int fd, int timeoutMs);

    public static native int fdOf(FileDescriptor fd);
    public static native FileDescriptor newFileDescriptor(int fd);
    /** Detaches the number from the object: closing or collecting it no longer closes the fd. */
    public static native void forget(FileDescriptor fd);

    // AF_UNIX; namespace as LocalSocketAddress.Namespace ids: 0 abstract, 1 reserved, 2 filesystem
    public static native int socket(int type) throws IOException;
    public static native void bind(int fd, String name, int namespace) throws IOException;
    public static native void connect(int fd, String name, int namespace) throws IOException;
    public static native void listen(int fd, int backlog) throws IOException;
    public static native int accept(int fd) throws IOException;
    /** One recvmsg; received fds land in fdsOut (rest -1). Returns -1 at end of stream. */
    public static native int recv(int fd, byte[] b, int off, int len, int[] fdsOut) throws IOException;
    /** Writes all bytes; fds (may be null) go with the first chunk. */
    public static native void send(int fd, byte[] b, int off, int len, int[] fds) throws IOException;
    public static native void shutdown(int fd, int how) throws IOException;
    public static native int available(int fd) throws IOException;
    /** which: 0 timeout ms, 1 receive buffer, 2 send buffer */
    public static native void setOpt(int fd, int which, int value) throws IOException;
    public static native int getOpt(int fd, int which) throws IOException;
    /** {pid, uid, gid} */
    public static native int[] peerCredentials(int fd) throws IOException;
}
