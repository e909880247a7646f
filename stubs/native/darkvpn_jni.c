/*
 * Stands in for the native darkvpn SDK (libdarkvpn_jni with its Hysteria core), which cannot be had
 * here: the natives of com.app.jiyun.DarkVpnBridge. It keeps the state the calls imply: whether a tunnel
 * runs, the tun fd and config given to startVPN (it reads packets from its own dup of the tun and counts
 * them), the MTU. Strings answer as the callers expect: null is success, anything else an error (or the
 * JSON asked for). Once started it does what the real SDK does with its outbound socket: it passes the
 * socket's fd over the abstract unix socket @bobo_vpn_fd_control (SCM_RIGHTS) to be protected from the
 * tunnel and reads the one-byte answer. probeNode measures a real TCP connect; as a stand-in it only
 * ever connects to loopback.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <stddef.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define SDK_VERSION "1.0.0-standin"
#define FD_CONTROL_NAME "bobo_vpn_fd_control"
#define MTU_MIN 576
#define MTU_MAX 65535

/* ---------- a small JSON reader: validation and top-level members ---------- */

static const char *ws(const char *p, const char *e) {
    while (p < e && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

static const char *skip_string(const char *p, const char *e) {
    if (p >= e || *p != '"') return NULL;
    for (p++; p < e; p++) {
        unsigned char ch = (unsigned char) *p;
        if (ch == '"') return p + 1;
        if (ch < 0x20) return NULL;
        if (ch == '\\') {
            if (++p >= e) return NULL;
            if (*p == 'u') {
                for (int i = 1; i <= 4; i++) if (p + i >= e || !strchr("0123456789abcdefABCDEF", p[i])) return NULL;
                p += 4;
            } else if (!strchr("\"\\/bfnrt", *p)) {
                return NULL;
            }
        }
    }
    return NULL;
}

static const char *skip_number(const char *p, const char *e) {
    const char *s = p;
    if (p < e && *p == '-') p++;
    if (p >= e) return NULL;
    if (*p == '0') p++;
    else if (*p >= '1' && *p <= '9') while (p < e && *p >= '0' && *p <= '9') p++;
    else return NULL;
    if (p < e && *p == '.') {
        p++;
        if (p >= e || *p < '0' || *p > '9') return NULL;
        while (p < e && *p >= '0' && *p <= '9') p++;
    }
    if (p < e && (*p == 'e' || *p == 'E')) {
        p++;
        if (p < e && (*p == '+' || *p == '-')) p++;
        if (p >= e || *p < '0' || *p > '9') return NULL;
        while (p < e && *p >= '0' && *p <= '9') p++;
    }
    return p > s ? p : NULL;
}

static const char *skip_value(const char *p, const char *e, int depth) {
    p = ws(p, e);
    if (p >= e || depth > 64) return NULL;
    switch (*p) {
    case '"': return skip_string(p, e);
    case '{': case '[': {
        char close = *p == '{' ? '}' : ']';
        int object = *p == '{';
        p = ws(p + 1, e);
        if (p < e && *p == close) return p + 1;
        for (;;) {
            if (object) {
                p = skip_string(ws(p, e), e);
                if (!p) return NULL;
                p = ws(p, e);
                if (p >= e || *p != ':') return NULL;
                p++;
            }
            p = skip_value(p, e, depth + 1);
            if (!p) return NULL;
            p = ws(p, e);
            if (p < e && *p == ',') { p++; continue; }
            if (p < e && *p == close) return p + 1;
            return NULL;
        }
    }
    case 't': return e - p >= 4 && !strncmp(p, "true", 4) ? p + 4 : NULL;
    case 'f': return e - p >= 5 && !strncmp(p, "false", 5) ? p + 5 : NULL;
    case 'n': return e - p >= 4 && !strncmp(p, "null", 4) ? p + 4 : NULL;
    default: return skip_number(p, e);
    }
}

/* 0 when s is one JSON object; else the offset where it goes wrong (+1) */
static size_t json_object_error(const char *s) {
    const char *e = s + strlen(s), *p = ws(s, e);
    if (p >= e || *p != '{') return (size_t) (p - s) + 1;
    const char *q = skip_value(p, e, 0);
    if (!q) return 1;
    q = ws(q, e);
    return q == e ? 0 : (size_t) (q - s) + 1;
}

/* decodes a JSON string at p into out (UTF-8); returns 0 when p is no string */
static int read_string(const char *p, const char *e, char *out, size_t cap) {
    const char *end = skip_string(p, e);
    if (!end || cap == 0) return 0;
    size_t n = 0;
    for (p++; p < end - 1; p++) {
        unsigned cp = (unsigned char) *p;
        if (cp == '\\') {
            p++;
            switch (*p) {
            case 'b': cp = '\b'; break;
            case 'f': cp = '\f'; break;
            case 'n': cp = '\n'; break;
            case 'r': cp = '\r'; break;
            case 't': cp = '\t'; break;
            case 'u': { char h[5] = { p[1], p[2], p[3], p[4], 0 }; cp = (unsigned) strtoul(h, NULL, 16); p += 4; break; }
            default: cp = (unsigned char) *p;
            }
        }
        char buf[3];
        size_t k = 0;
        if (cp < 0x80) buf[k++] = (char) cp;
        else if (cp < 0x800) { buf[k++] = (char) (0xc0 | cp >> 6); buf[k++] = (char) (0x80 | (cp & 0x3f)); }
        else { buf[k++] = (char) (0xe0 | cp >> 12); buf[k++] = (char) (0x80 | ((cp >> 6) & 0x3f)); buf[k++] = (char) (0x80 | (cp & 0x3f)); }
        if (n + k >= cap) break;
        memcpy(out + n, buf, k);
        n += k;
    }
    out[n] = 0;
    return 1;
}

/* the value of a top-level member of a valid JSON object, or NULL */
static const char *member(const char *json, const char *key) {
    const char *e = json + strlen(json), *p = ws(json, e);
    if (p >= e || *p != '{') return NULL;
    p = ws(p + 1, e);
    while (p < e && *p == '"') {
        char name[128];
        const char *after = skip_string(p, e);
        if (!after || !read_string(p, e, name, sizeof name)) return NULL;
        p = ws(after, e);
        if (p >= e || *p != ':') return NULL;
        p = ws(p + 1, e);
        if (!strcmp(name, key)) return p;
        p = skip_value(p, e, 1);
        if (!p) return NULL;
        p = ws(p, e);
        if (p < e && *p == ',') p = ws(p + 1, e);
    }
    return NULL;
}

static int member_int(const char *json, const char *key, long *out) {
    const char *v = member(json, key);
    if (!v || !(*v == '-' || (*v >= '0' && *v <= '9'))) return 0;
    char *end;
    double d = strtod(v, &end);
    if (d != (long) d) return 0;
    *out = (long) d;
    return 1;
}

static int member_string(const char *json, const char *key, char *out, size_t cap) {
    const char *v = member(json, key);
    return v && read_string(v, json + strlen(json), out, cap);
}

/* ---------- a growing string for the JSON answers ---------- */

typedef struct { char *s; size_t n, cap; } sbuf;

static void add(sbuf *b, const char *fmt, ...) {
    va_list ap;
    for (;;) {
        size_t room = b->cap - b->n;
        va_start(ap, fmt);
        int w = vsnprintf(b->s ? b->s + b->n : NULL, room, fmt, ap);
        va_end(ap);
        if (w < 0) return;
        if ((size_t) w < room) { b->n += (size_t) w; return; }
        b->cap = (b->cap + (size_t) w + 64) * 2;
        b->s = realloc(b->s, b->cap);
    }
}

static void add_str(sbuf *b, const char *s) {
    if (!s) { add(b, "null"); return; }
    add(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') add(b, "\\%c", c);
        else if (c == '\n') add(b, "\\n");
        else if (c < 0x20) add(b, "\\u%04x", c);
        else add(b, "%c", c);
    }
    add(b, "\"");
}

static jstring answer(JNIEnv *env, sbuf *b) {
    jstring r = (*env)->NewStringUTF(env, b->s ? b->s : "");
    free(b->s);
    return r;
}

static jstring errorf(JNIEnv *env, const char *fmt, ...) {
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    return (*env)->NewStringUTF(env, msg);
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static double now_ms_precise(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* ---------- the tunnel state ---------- */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t reader_mu = PTHREAD_MUTEX_INITIALIZER;

static struct {
    int running;
    int tun_fd;            /* as given in the config */
    int tun_copy;          /* our dup: the service may close its number at any time */
    char *config;
    long mtu;              /* 0: not set */
    char server[256];
    long long started_ms;
    unsigned starts, stops;
    int sdk_socket;        /* the outbound socket handed over to be protected */
    unsigned protected_fds;
    int protect_answer;
    char protect_error[200];
    pthread_t reader;
    int wake[2];
} st = { .tun_fd = -1, .tun_copy = -1, .sdk_socket = -1, .protect_answer = -1, .wake = { -1, -1 } };

/* written by the reader thread */
static unsigned long long tun_packets, tun_bytes;
static char tun_error[160];

static void set_tun_error(const char *what, int err) {
    pthread_mutex_lock(&reader_mu);
    if (err) snprintf(tun_error, sizeof tun_error, "%s: %s", what, strerror(err));
    else snprintf(tun_error, sizeof tun_error, "%s", what);
    pthread_mutex_unlock(&reader_mu);
}

/* reads the packets the system routes into the tun, until stopVPN wakes it or the tun goes away */
static void *tun_reader(void *arg) {
    int tun = st.tun_copy, wake = st.wake[0];
    static char pkt[65536];
    for (;;) {
        struct pollfd p[2] = { { tun, POLLIN, 0 }, { wake, POLLIN, 0 } };
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            set_tun_error("poll", errno);
            break;
        }
        if (p[1].revents) break;
        if (p[0].revents & POLLNVAL) { set_tun_error("tun_read", EBADF); break; }
        ssize_t n = read(tun, pkt, sizeof pkt);
        if (n > 0) {
            pthread_mutex_lock(&reader_mu);
            tun_packets++;
            tun_bytes += (unsigned long long) n;
            pthread_mutex_unlock(&reader_mu);
        } else if (n == 0) {
            set_tun_error("tun closed", 0);
            break;
        } else if (errno != EAGAIN && errno != EINTR) {
            set_tun_error("tun_read", errno);
            break;
        }
    }
    return arg;
}

/* hands fd to the app's FD control server to be protected; records the answer */
static void protect_socket(int fd) {
    st.protect_answer = -1;
    st.protect_error[0] = 0;
    int c = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    struct sockaddr_un sa;
    memset(&sa, 0, sizeof sa);
    sa.sun_family = AF_UNIX;
    memcpy(sa.sun_path + 1, FD_CONTROL_NAME, strlen(FD_CONTROL_NAME));
    socklen_t len = (socklen_t) (offsetof(struct sockaddr_un, sun_path) + 1 + strlen(FD_CONTROL_NAME));
    if (c < 0 || connect(c, (struct sockaddr *) &sa, len) != 0) {
        snprintf(st.protect_error, sizeof st.protect_error, "connect @%s: %s", FD_CONTROL_NAME, strerror(errno));
        if (c >= 0) close(c);
        return;
    }
    struct timeval tv = { 3, 0 };
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    char one = 1;
    struct iovec iov = { &one, 1 };
    union { char raw[CMSG_SPACE(sizeof(int))]; struct cmsghdr align; } ctl;
    memset(&ctl, 0, sizeof ctl);
    struct msghdr msg;
    memset(&msg, 0, sizeof msg);
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = ctl.raw;
    msg.msg_controllen = sizeof ctl.raw;
    struct cmsghdr *cm = CMSG_FIRSTHDR(&msg);
    cm->cmsg_level = SOL_SOCKET;
    cm->cmsg_type = SCM_RIGHTS;
    cm->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(cm), &fd, sizeof fd);
    char reply;
    ssize_t n;
    if (sendmsg(c, &msg, MSG_NOSIGNAL) != 1) {
        snprintf(st.protect_error, sizeof st.protect_error, "send fd: %s", strerror(errno));
    } else if ((n = recv(c, &reply, 1, 0)) != 1) {
        snprintf(st.protect_error, sizeof st.protect_error, "no answer: %s", n == 0 ? "closed" : strerror(errno));
    } else {
        st.protect_answer = (unsigned char) reply;
        if (reply == 1) st.protected_fds++;
        else snprintf(st.protect_error, sizeof st.protect_error, "answer %d", reply);
    }
    close(c);
}

/* with mu held */
static void stop_locked(void) {
    if (!st.running) return;
    if (write(st.wake[1], "x", 1) < 0) { /* the reader also ends when the tun goes */ }
    pthread_join(st.reader, NULL);
    close(st.wake[0]);
    close(st.wake[1]);
    st.wake[0] = st.wake[1] = -1;
    close(st.tun_copy);
    st.tun_copy = -1;
    if (st.sdk_socket >= 0) close(st.sdk_socket);
    st.sdk_socket = -1;
    free(st.config);
    st.config = NULL;
    st.server[0] = 0;
    st.tun_fd = -1;
    st.running = 0;
    st.stops++;
}

#define BRIDGE(name) Java_com_app_jiyun_DarkVpnBridge_##name

JNIEXPORT jstring JNICALL BRIDGE(getVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, SDK_VERSION);
}

JNIEXPORT jstring JNICALL BRIDGE(startVPN)(JNIEnv *env, jobject self, jstring jconfig) {
    if (!jconfig) return errorf(env, "config_empty");
    const char *config = (*env)->GetStringUTFChars(env, jconfig, NULL);
    jstring err = NULL;
    long tun_fd = -1, mtu = 0;
    size_t bad = json_object_error(config);
    if (bad) {
        err = errorf(env, "config_invalid_json: at offset %zu", bad - 1);
    } else if (!member_int(config, "tun_fd", &tun_fd) || tun_fd < 0) {
        err = errorf(env, "tun_fd_missing");
    } else if (fcntl((int) tun_fd, F_GETFD) < 0) {
        err = errorf(env, "tun_fd_invalid: fd %ld: %s", tun_fd, strerror(errno));
    } else if (member_int(config, "mtu", &mtu) && (mtu < MTU_MIN || mtu > MTU_MAX)) {
        err = errorf(env, "mtu_out_of_range: %ld", mtu);
    }
    if (err) {
        (*env)->ReleaseStringUTFChars(env, jconfig, config);
        return err;
    }
    pthread_mutex_lock(&mu);
    stop_locked(); /* a second start replaces the running tunnel */
    st.tun_copy = fcntl((int) tun_fd, F_DUPFD_CLOEXEC, 0);
    if (st.tun_copy < 0 || pipe2(st.wake, O_CLOEXEC) != 0) {
        err = errorf(env, "tun_fd_invalid: dup: %s", strerror(errno));
        if (st.tun_copy >= 0) close(st.tun_copy);
        st.tun_copy = -1;
        pthread_mutex_unlock(&mu);
        (*env)->ReleaseStringUTFChars(env, jconfig, config);
        return err;
    }
    st.tun_fd = (int) tun_fd;
    st.config = strdup(config);
    if (mtu) st.mtu = mtu;
    if (!member_string(config, "server", st.server, sizeof st.server)) st.server[0] = 0;
    st.started_ms = now_ms();
    st.starts++;
    pthread_mutex_lock(&reader_mu);
    tun_packets = tun_bytes = 0;
    tun_error[0] = 0;
    pthread_mutex_unlock(&reader_mu);
    pthread_create(&st.reader, NULL, tun_reader, NULL);
    st.running = 1;
    /* the SDK's outbound (QUIC) socket must bypass the tunnel it carries */
    st.protected_fds = 0;
    st.sdk_socket = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (st.sdk_socket >= 0) protect_socket(st.sdk_socket);
    else snprintf(st.protect_error, sizeof st.protect_error, "socket: %s", strerror(errno));
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, jconfig, config);
    return NULL;
}

JNIEXPORT jstring JNICALL BRIDGE(stopVPN)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    stop_locked();
    pthread_mutex_unlock(&mu);
    return NULL;
}

JNIEXPORT jstring JNICALL BRIDGE(getStatus)(JNIEnv *env, jobject self) {
    sbuf b = { 0 };
    pthread_mutex_lock(&mu);
    pthread_mutex_lock(&reader_mu);
    add(&b, "{\"running\":%s,\"tun_fd\":%d,\"mtu\":", st.running ? "true" : "false", st.tun_fd);
    if (st.mtu) add(&b, "%ld", st.mtu); else add(&b, "null");
    add(&b, ",\"server\":");
    add_str(&b, st.server[0] ? st.server : NULL);
    add(&b, ",\"config_bytes\":%zu,\"uptime_ms\":%lld,\"starts\":%u,\"stops\":%u",
        st.config ? strlen(st.config) : 0, st.running ? now_ms() - st.started_ms : 0LL, st.starts, st.stops);
    add(&b, ",\"tun_read_packets\":%llu,\"tun_read_bytes\":%llu,\"tun_error\":", tun_packets, tun_bytes);
    add_str(&b, tun_error[0] ? tun_error : NULL);
    add(&b, ",\"protected_fds\":%u,\"protect_answer\":%d,\"protect_error\":", st.protected_fds, st.protect_answer);
    add_str(&b, st.protect_error[0] ? st.protect_error : NULL);
    add(&b, "}");
    pthread_mutex_unlock(&reader_mu);
    pthread_mutex_unlock(&mu);
    return answer(env, &b);
}

JNIEXPORT jstring JNICALL BRIDGE(setMTU)(JNIEnv *env, jobject self, jobject boxed) {
    if (!boxed) return errorf(env, "mtu_missing");
    jclass c = (*env)->GetObjectClass(env, boxed);
    jint mtu = (*env)->CallIntMethod(env, boxed, (*env)->GetMethodID(env, c, "intValue", "()I"));
    if (mtu < MTU_MIN || mtu > MTU_MAX) return errorf(env, "mtu_out_of_range: %d", mtu);
    pthread_mutex_lock(&mu);
    st.mtu = mtu;
    pthread_mutex_unlock(&mu);
    return NULL;
}

/* "global" -> the full route; else CIDRs (a.b.c.d[/n]) separated by commas or spaces, as
 * [{"address","prefix"}] with host bits cleared: the form HysteriaVpnService takes as inet4_routes_json */
JNIEXPORT jstring JNICALL BRIDGE(getRouteConfig)(JNIEnv *env, jobject self, jstring jkey) {
    sbuf b = { 0 };
    if (!jkey) {
        add(&b, "{\"error\":\"route_key_missing\"}");
        return answer(env, &b);
    }
    const char *key = (*env)->GetStringUTFChars(env, jkey, NULL);
    char *copy = strdup(!strcmp(key, "global") ? "0.0.0.0/0" : key);
    add(&b, "[");
    int count = 0;
    char *save = NULL;
    for (char *tok = strtok_r(copy, ", ;\t\n", &save); tok; tok = strtok_r(NULL, ", ;\t\n", &save)) {
        char addr[64];
        long prefix = 32;
        char *slash = strchr(tok, '/');
        snprintf(addr, sizeof addr, "%.*s", slash ? (int) (slash - tok) : (int) strlen(tok), tok);
        char *end = NULL;
        if (slash) prefix = strtol(slash + 1, &end, 10);
        struct in_addr in;
        if (inet_pton(AF_INET, addr, &in) != 1 || prefix < 0 || prefix > 32 || (slash && (end == slash + 1 || *end))) {
            free(b.s);
            b = (sbuf) { 0 };
            add(&b, "{\"error\":\"route_key_invalid\",\"route_key\":");
            add_str(&b, key);
            add(&b, ",\"at\":");
            add_str(&b, tok);
            add(&b, "}");
            count = -1;
            break;
        }
        uint32_t mask = prefix == 0 ? 0 : htonl(0xffffffffu << (32 - prefix));
        in.s_addr &= mask;
        char net[INET_ADDRSTRLEN];
        inet_ntop(AF_INET, &in, net, sizeof net);
        add(&b, "%s{\"address\":\"%s\",\"prefix\":%ld}", count++ ? "," : "", net, prefix);
    }
    if (count == 0) {
        free(b.s);
        b = (sbuf) { 0 };
        add(&b, "{\"error\":\"route_key_empty\",\"route_key\":");
        add_str(&b, key);
        add(&b, "}");
    } else if (count > 0) {
        add(&b, "]");
    }
    free(copy);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
    return answer(env, &b);
}

/* node: {"host" (or "server"/"address", "host:port" allowed), "port", "timeout_ms"} */
JNIEXPORT jstring JNICALL BRIDGE(probeNode)(JNIEnv *env, jobject self, jstring jnode) {
    sbuf b = { 0 };
    if (!jnode) {
        add(&b, "{\"ok\":false,\"error\":\"node_missing\"}");
        return answer(env, &b);
    }
    const char *node = (*env)->GetStringUTFChars(env, jnode, NULL);
    char host[256] = "";
    long port = -1, timeout = 3000;
    const char *error = NULL;
    if (json_object_error(node)) {
        error = "node_invalid_json";
    } else {
        if (!member_string(node, "host", host, sizeof host) && !member_string(node, "server", host, sizeof host))
            member_string(node, "address", host, sizeof host);
        member_int(node, "port", &port);
        member_int(node, "timeout_ms", &timeout);
        char *colon = strrchr(host, ':');
        if (colon && strchr(host, ':') == colon) { /* host:port (not an IPv6 literal) */
            if (port < 0) port = strtol(colon + 1, NULL, 10);
            *colon = 0;
        }
        if (!host[0]) error = "host_missing";
        else if (port <= 0 || port > 65535) error = "port_invalid";
    }
    (*env)->ReleaseStringUTFChars(env, jnode, node);
    if (timeout < 1 || timeout > 30000) timeout = 3000;

    struct sockaddr_storage ss;
    socklen_t sl = 0;
    memset(&ss, 0, sizeof ss);
    if (!error) {
        struct sockaddr_in *v4 = (struct sockaddr_in *) &ss;
        struct sockaddr_in6 *v6 = (struct sockaddr_in6 *) &ss;
        const char *h = strcmp(host, "localhost") ? host : "127.0.0.1";
        if (inet_pton(AF_INET, h, &v4->sin_addr) == 1) {
            v4->sin_family = AF_INET;
            v4->sin_port = htons((uint16_t) port);
            sl = sizeof *v4;
            if ((ntohl(v4->sin_addr.s_addr) >> 24) != 127) error = "host_not_loopback";
        } else if (inet_pton(AF_INET6, h, &v6->sin6_addr) == 1) {
            v6->sin6_family = AF_INET6;
            v6->sin6_port = htons((uint16_t) port);
            sl = sizeof *v6;
            if (!IN6_IS_ADDR_LOOPBACK(&v6->sin6_addr)) error = "host_not_loopback";
        } else {
            error = "host_not_numeric"; /* the stand-in resolves no names */
        }
    }
    add(&b, "{\"host\":");
    add_str(&b, host[0] ? host : NULL);
    add(&b, ",\"port\":%ld", port);
    if (error) {
        add(&b, ",\"ok\":false,\"error\":\"%s\"}", error);
        return answer(env, &b);
    }
    double t0 = now_ms_precise();
    int s = socket(ss.ss_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    int rc = s < 0 ? errno : 0;
    if (!rc && connect(s, (struct sockaddr *) &ss, sl) != 0) {
        rc = errno;
        if (rc == EINPROGRESS) {
            struct pollfd p = { s, POLLOUT, 0 };
            int n;
            do n = poll(&p, 1, (int) timeout); while (n < 0 && errno == EINTR);
            if (n == 0) rc = ETIMEDOUT;
            else {
                socklen_t l = sizeof rc;
                getsockopt(s, SOL_SOCKET, SO_ERROR, &rc, &l);
            }
        }
    }
    double elapsed = now_ms_precise() - t0;
    if (s >= 0) close(s);
    if (rc) {
        add(&b, ",\"ok\":false,\"error\":");
        add_str(&b, strerror(rc));
        add(&b, ",\"elapsed_ms\":%.3f}", elapsed);
    } else {
        add(&b, ",\"ok\":true,\"latency_ms\":%.3f}", elapsed);
    }
    return answer(env, &b);
}
