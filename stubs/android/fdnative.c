/*
 * Stands in for the parts of Android's native runtime that Robolectric lacks (libandroid_runtime's
 * ParcelFileDescriptor, LocalSocketImpl and VpnService JNI): real OS file descriptors, AF_UNIX sockets in
 * the Linux abstract namespace and SCM_RIGHTS fd passing. Loaded by com.app.jiyun.host.FdNative.
 * JNI also reaches java.io.FileDescriptor's private "fd" field without --add-opens.
 */
#define _GNU_SOURCE /* accept4, struct ucred */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stddef.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

#define MAX_FDS 253 /* SCM_MAX_FD */

static void throw_io(JNIEnv *env, const char *what, int err) {
    char msg[256];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(err));
    jclass c = (*env)->FindClass(env, "java/io/IOException");
    if (c) (*env)->ThrowNew(env, c, msg);
}

static jfieldID fd_field(JNIEnv *env) {
    static jfieldID id;
    if (!id) {
        jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
        id = (*env)->GetFieldID(env, c, "fd", "I");
    }
    return id;
}

#define FN(name) Java_com_app_jiyun_host_FdNative_##name

/* --- plain fds --- */

JNIEXPORT jintArray JNICALL FN(socketpair)(JNIEnv *env, jclass c, jint type) {
    int sv[2];
    if (socketpair(AF_UNIX, type | SOCK_CLOEXEC, 0, sv) != 0) { throw_io(env, "socketpair", errno); return NULL; }
    jintArray a = (*env)->NewIntArray(env, 2);
    jint v[2] = { sv[0], sv[1] };
    (*env)->SetIntArrayRegion(env, a, 0, 2, v);
    return a;
}

JNIEXPORT jint JNICALL FN(dup)(JNIEnv *env, jclass c, jint fd) {
    int n = fcntl(fd, F_DUPFD_CLOEXEC, 0);
    if (n < 0) throw_io(env, "dup", errno);
    return n;
}

JNIEXPORT jint JNICALL FN(close)(JNIEnv *env, jclass c, jint fd) {
    return close(fd) == 0 ? 0 : -errno;
}

JNIEXPORT jboolean JNICALL FN(isValid)(JNIEnv *env, jclass c, jint fd) {
    return fd >= 0 && fcntl(fd, F_GETFD) != -1;
}

JNIEXPORT jboolean JNICALL FN(isSocket)(JNIEnv *env, jclass c, jint fd) {
    struct stat st;
    return fd >= 0 && fstat(fd, &st) == 0 && S_ISSOCK(st.st_mode);
}

JNIEXPORT void JNICALL FN(setNonBlocking)(JNIEnv *env, jclass c, jint fd, jboolean nb) {
    int fl = fcntl(fd, F_GETFL);
    if (fl < 0 || fcntl(fd, F_SETFL, nb ? (fl | O_NONBLOCK) : (fl & ~O_NONBLOCK)) < 0) throw_io(env, "fcntl", errno);
}

/* Waits up to timeoutMs for the other end of a socket to be closed (every copy of it); no data is read. */
JNIEXPORT jboolean JNICALL FN(awaitHangup)(JNIEnv *env, jclass c, jint fd, jint timeoutMs) {
    struct pollfd p = { fd, 0, 0 };
    return poll(&p, 1, timeoutMs) > 0 && (p.revents & (POLLHUP | POLLERR));
}

/* --- java.io.FileDescriptor internals --- */

JNIEXPORT jint JNICALL FN(fdOf)(JNIEnv *env, jclass c, jobject fdo) {
    return fdo ? (*env)->GetIntField(env, fdo, fd_field(env)) : -1;
}

JNIEXPORT jobject JNICALL FN(newFileDescriptor)(JNIEnv *env, jclass c, jint fd) {
    jclass fc = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject o = (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "()V"));
    if (o) (*env)->SetIntField(env, o, fd_field(env), fd);
    return o;
}

/* forget the number so that neither FileDescriptor users nor the JDK cleaner close it later */
JNIEXPORT void JNICALL FN(forget)(JNIEnv *env, jclass c, jobject fdo) {
    jclass fc = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID m = (*env)->GetMethodID(env, fc, "unregisterCleanup", "()V");
    if (m) (*env)->CallVoidMethod(env, fdo, m);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->SetIntField(env, fdo, fd_field(env), -1);
}

/* --- AF_UNIX sockets (LocalSocketImpl): namespace 0 abstract, 1 reserved (/dev/socket), 2 filesystem --- */

static socklen_t make_addr(JNIEnv *env, jstring jname, jint ns, struct sockaddr_un *sa) {
    memset(sa, 0, sizeof *sa);
    sa->sun_family = AF_UNIX;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    size_t len = strlen(name);
    socklen_t out = 0;
    if (ns == 0) {
        if (len + 1 <= sizeof sa->sun_path) {
            memcpy(sa->sun_path + 1, name, len); /* leading NUL: abstract namespace */
            out = offsetof(struct sockaddr_un, sun_path) + 1 + len;
        }
    } else {
        const char *prefix = ns == 1 ? "/dev/socket/" : "";
        if (strlen(prefix) + len < sizeof sa->sun_path) {
            snprintf(sa->sun_path, sizeof sa->sun_path, "%s%s", prefix, name);
            out = offsetof(struct sockaddr_un, sun_path) + strlen(sa->sun_path) + 1;
        }
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (!out) throw_io(env, "socket name too long", ENAMETOOLONG);
    return out;
}

JNIEXPORT jint JNICALL FN(socket)(JNIEnv *env, jclass c, jint type) {
    int fd = socket(AF_UNIX, type | SOCK_CLOEXEC, 0);
    if (fd < 0) throw_io(env, "socket", errno);
    return fd;
}

JNIEXPORT void JNICALL FN(bind)(JNIEnv *env, jclass c, jint fd, jstring name, jint ns) {
    struct sockaddr_un sa;
    socklen_t len = make_addr(env, name, ns, &sa);
    if (len && bind(fd, (struct sockaddr *) &sa, len) != 0) throw_io(env, "bind", errno);
}

JNIEXPORT void JNICALL FN(connect)(JNIEnv *env, jclass c, jint fd, jstring name, jint ns) {
    struct sockaddr_un sa;
    socklen_t len = make_addr(env, name, ns, &sa);
    int r;
    if (!len) return;
    do r = connect(fd, (struct sockaddr *) &sa, len); while (r != 0 && errno == EINTR);
    if (r != 0) throw_io(env, "connect", errno);
}

JNIEXPORT void JNICALL FN(listen)(JNIEnv *env, jclass c, jint fd, jint backlog) {
    if (listen(fd, backlog) != 0) throw_io(env, "listen", errno);
}

JNIEXPORT jint JNICALL FN(accept)(JNIEnv *env, jclass c, jint fd) {
    int n;
    do n = accept4(fd, NULL, NULL, SOCK_CLOEXEC); while (n < 0 && errno == EINTR);
    if (n < 0) throw_io(env, "accept", errno);
    return n;
}

/* one recvmsg: bytes into b[off..off+len), received fds into fdsOut (rest -1); -1 at end of stream */
JNIEXPORT jint JNICALL FN(recv)(JNIEnv *env, jclass c, jint fd, jbyteArray b, jint off, jint len, jintArray fdsOut) {
    char buf[65536];
    union { char raw[CMSG_SPACE(sizeof(int) * MAX_FDS)]; struct cmsghdr align; } ctl;
    if (len > (jint) sizeof buf) len = sizeof buf;
    struct iovec iov = { buf, (size_t) len };
    struct msghdr msg;
    memset(&msg, 0, sizeof msg);
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = ctl.raw;
    msg.msg_controllen = sizeof ctl.raw;
    ssize_t n;
    do n = recvmsg(fd, &msg, MSG_CMSG_CLOEXEC); while (n < 0 && errno == EINTR);
    if (n < 0) { throw_io(env, "recvmsg", errno); return -1; }
    jsize cap = fdsOut ? (*env)->GetArrayLength(env, fdsOut) : 0;
    jsize got = 0;
    for (struct cmsghdr *cm = CMSG_FIRSTHDR(&msg); cm; cm = CMSG_NXTHDR(&msg, cm)) {
        if (cm->cmsg_level != SOL_SOCKET || cm->cmsg_type != SCM_RIGHTS) continue;
        int count = (cm->cmsg_len - CMSG_LEN(0)) / sizeof(int);
        int *fds = (int *) CMSG_DATA(cm);
        for (int i = 0; i < count; i++) {
            if (got < cap) { jint v = fds[i]; (*env)->SetIntArrayRegion(env, fdsOut, got++, 1, &v); }
            else close(fds[i]); /* no room: do not leak it */
        }
    }
    for (jsize i = got; i < cap; i++) { jint v = -1; (*env)->SetIntArrayRegion(env, fdsOut, i, 1, &v); }
    if (n == 0 && got == 0) return len == 0 ? 0 : -1;
    if (n > 0) (*env)->SetByteArrayRegion(env, b, off, (jsize) n, (jbyte *) buf);
    return (jint) n;
}

/* writes all of b[off..off+len); fds (may be null) travel with the first chunk */
JNIEXPORT void JNICALL FN(send)(JNIEnv *env, jclass c, jint fd, jbyteArray b, jint off, jint len, jintArray fds) {
    jbyte *data = (*env)->GetByteArrayElements(env, b, NULL);
    union { char raw[CMSG_SPACE(sizeof(int) * MAX_FDS)]; struct cmsghdr align; } ctl;
    jsize nfds = fds ? (*env)->GetArrayLength(env, fds) : 0;
    if (nfds > MAX_FDS) nfds = MAX_FDS;
    size_t done = 0;
    while (done < (size_t) len) {
        struct iovec iov = { data + off + done, (size_t) len - done };
        struct msghdr msg;
        memset(&msg, 0, sizeof msg);
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        if (nfds > 0) {
            memset(ctl.raw, 0, sizeof ctl.raw);
            msg.msg_control = ctl.raw;
            msg.msg_controllen = CMSG_SPACE(sizeof(int) * nfds);
            struct cmsghdr *cm = CMSG_FIRSTHDR(&msg);
            cm->cmsg_level = SOL_SOCKET;
            cm->cmsg_type = SCM_RIGHTS;
            cm->cmsg_len = CMSG_LEN(sizeof(int) * nfds);
            (*env)->GetIntArrayRegion(env, fds, 0, nfds, (jint *) CMSG_DATA(cm));
        }
        ssize_t n = sendmsg(fd, &msg, MSG_NOSIGNAL);
        if (n < 0) {
            if (errno == EINTR) continue;
            throw_io(env, "sendmsg", errno);
            break;
        }
        nfds = 0;
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, b, data, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(shutdown)(JNIEnv *env, jclass c, jint fd, jint how) {
    if (shutdown(fd, how) != 0 && errno != ENOTCONN) throw_io(env, "shutdown", errno);
}

JNIEXPORT jint JNICALL FN(available)(JNIEnv *env, jclass c, jint fd) {
    int n = 0;
    if (ioctl(fd, FIONREAD, &n) != 0) throw_io(env, "ioctl", errno);
    return n;
}

/* which: 0 SO_RCVTIMEO (ms), 1 SO_RCVBUF, 2 SO_SNDBUF */
static int sockopt_of(jint which) { return which == 1 ? SO_RCVBUF : which == 2 ? SO_SNDBUF : SO_RCVTIMEO; }

JNIEXPORT void JNICALL FN(setOpt)(JNIEnv *env, jclass c, jint fd, jint which, jint value) {
    int r;
    if (which == 0) {
        struct timeval tv = { value / 1000, (value % 1000) * 1000 };
        r = setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        if (r == 0) r = setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    } else {
        int v = value;
        r = setsockopt(fd, SOL_SOCKET, sockopt_of(which), &v, sizeof v);
    }
    if (r != 0) throw_io(env, "setsockopt", errno);
}

JNIEXPORT jint JNICALL FN(getOpt)(JNIEnv *env, jclass c, jint fd, jint which) {
    if (which == 0) {
        struct timeval tv;
        socklen_t l = sizeof tv;
        if (getsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, &l) != 0) { throw_io(env, "getsockopt", errno); return 0; }
        return (jint) (tv.tv_sec * 1000 + tv.tv_usec / 1000);
    }
    int v = 0;
    socklen_t l = sizeof v;
    if (getsockopt(fd, SOL_SOCKET, sockopt_of(which), &v, &l) != 0) throw_io(env, "getsockopt", errno);
    return v;
}

/* {pid, uid, gid} of the peer */
JNIEXPORT jintArray JNICALL FN(peerCredentials)(JNIEnv *env, jclass c, jint fd) {
    struct ucred cr;
    socklen_t l = sizeof cr;
    if (getsockopt(fd, SOL_SOCKET, SO_PEERCRED, &cr, &l) != 0) { throw_io(env, "SO_PEERCRED", errno); return NULL; }
    jintArray a = (*env)->NewIntArray(env, 3);
    jint v[3] = { cr.pid, (jint) cr.uid, (jint) cr.gid };
    (*env)->SetIntArrayRegion(env, a, 0, 3, v);
    return a;
}
