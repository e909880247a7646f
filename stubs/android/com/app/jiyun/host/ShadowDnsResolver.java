// Stands in for Android's DnsResolver under Robolectric (which has none): loopback names answered from /etc/hosts.
package com.app.jiyun.host;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for Android's DnsResolver, which Robolectric lacks (its queries need netd). query and
 * rawQuery answer from the machine's resolver table, loopback names only: the loopback entries of
 * /etc/hosts, and localhost / *.localhost, which always mean 127.0.0.1 and ::1 (RFC 6761). Any other
 * name is NXDOMAIN; nothing ever goes to the network. Answers arrive on the given executor, as on
 * Android, and not at all once the CancellationSignal is cancelled.
 */
@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;
    static final int TYPE_ANY = 255;
    private static final int RCODE_FORMERR = 1;
    private static final int RCODE_NXDOMAIN = 3;

    /** the network the last query was made on */
    public static volatile Network lastNetwork;

    @Resetter
    public static void reset() {
        lastNetwork = null;
    }

    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
                         CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        query(network, domain, TYPE_ANY, flags, executor, signal, callback);
    }

    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
                         CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        lastNetwork = network;
        if (signal != null && signal.isCanceled()) return;
        List<InetAddress> found = resolve(domain, nsType);
        int rcode = found == null ? RCODE_NXDOMAIN : 0;
        List<InetAddress> answer = found == null ? new ArrayList<>() : found;
        executor.execute(() -> {
            if (signal == null || !signal.isCanceled()) callback.onAnswer(answer, rcode);
        });
    }

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
                            CancellationSignal signal, DnsResolver.Callback<? super byte[]> callback) {
        lastNetwork = network;
        if (signal != null && signal.isCanceled()) return;
        executor.execute(() -> {
            if (signal != null && signal.isCanceled()) return;
            if (query == null || query.length < 12) {
                callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_PARSE, null));
                return;
            }
            byte[] answer = answer(query);
            callback.onAnswer(answer, answer[3] & 15);
        });
    }

    /** Addresses of that type for a loopback name (maybe none), or null for NXDOMAIN. */
    static List<InetAddress> resolve(String domain, int type) {
        String name = domain.toLowerCase(Locale.ROOT);
        if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        Set<InetAddress> all = new LinkedHashSet<>(hosts(name));
        if (name.equals("localhost") || name.endsWith(".localhost")) {
            all.add(v4Loopback());
            all.add(v6Loopback());
        }
        if (all.isEmpty()) return null;
        List<InetAddress> out = new ArrayList<>();
        for (InetAddress a : all) if (a instanceof Inet4Address && (type == TYPE_A || type == TYPE_ANY)) out.add(a);
        for (InetAddress a : all) if (a instanceof Inet6Address && (type == TYPE_AAAA || type == TYPE_ANY)) out.add(a);
        return out;
    }

    /** The loopback addresses /etc/hosts gives the name. Addresses there are numeric: no lookup. */
    private static List<InetAddress> hosts(String name) {
        List<InetAddress> out = new ArrayList<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get("/etc/hosts"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return out;
        }
        for (String line : lines) {
            int hash = line.indexOf('#');
            String[] fields = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (fields.length < 2 || !fields[0].matches("[0-9a-fA-F:.]+") || !fields[0].matches(".*[.:].*")) continue;
            for (int i = 1; i < fields.length; i++) {
                if (!fields[i].toLowerCase(Locale.ROOT).equals(name)) continue;
                try {
                    InetAddress address = InetAddress.getByName(fields[0]);
                    if (address.isLoopbackAddress()) out.add(address);
                } catch (IOException ignored) {
                    // not an address
                }
            }
        }
        return out;
    }

    private static InetAddress v4Loopback() {
        try {
            return InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static InetAddress v6Loopback() {
        byte[] b = new byte[16];
        b[15] = 1;
        try {
            return InetAddress.getByAddress("localhost", b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The DNS response to a query message: its question, answered as resolve() says. */
    static byte[] answer(byte[] q) {
        int pos = 12;
        StringBuilder name = new StringBuilder();
        int qdcount = ((q[4] & 255) << 8) | (q[5] & 255);
        boolean ok = qdcount >= 1;
        while (ok) {
            if (pos >= q.length) { ok = false; break; }
            int len = q[pos] & 255;
            if (len == 0) { pos++; break; }
            if (len > 63 || pos + 1 + len > q.length) { ok = false; break; }
            if (name.length() > 0) name.append('.');
            name.append(new String(q, pos + 1, len, StandardCharsets.US_ASCII));
            pos += 1 + len;
        }
        ok = ok && pos + 4 <= q.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int type = ok ? ((q[pos] & 255) << 8) | (q[pos + 1] & 255) : 0;
        List<InetAddress> found = ok ? resolve(name.toString(), type) : null;
        int rcode = !ok ? RCODE_FORMERR : found == null ? RCODE_NXDOMAIN : 0;
        int answers = found == null ? 0 : found.size();
        // ID; QR + opcode + AA + RD as asked; RA + rcode; one question (none if unparsable); answers
        out.write(q[0]);
        out.write(q[1]);
        out.write(0x80 | (q[2] & 0x78) | 0x04 | (q[2] & 0x01));
        out.write(0x80 | rcode);
        out.write(0);
        out.write(ok ? 1 : 0);
        out.write(answers >> 8);
        out.write(answers);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        if (ok) out.write(q, 12, pos + 4 - 12);
        for (int i = 0; i < answers; i++) {
            byte[] data = found.get(i).getAddress();
            int rtype = data.length == 4 ? TYPE_A : TYPE_AAAA;
            // name: a pointer to the question's; class IN; TTL 0
            out.write(new byte[]{(byte) 0xC0, 12, 0, (byte) rtype, 0, 1, 0, 0, 0, 0, 0, (byte) data.length}, 0, 12);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }
}
