/*
 * Implements the libbox local DNS transport on Android's DnsResolver, sending queries over the
 * network given by networkProvider. Each call registers a CancelSignalAction with the exchange
 * context, so a libbox cancel reaches the resolver. It then issues the query with answers
 * delivered on the shared pool. Finally it blocks the calling thread on a one-count latch until
 * DnsAnswerCallback has reported a result or an error to the context.
 */
package app.bridge;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class LocalDnsTransportImpl implements LocalDNSTransport {

    /**
     * Callback executor shared by every instance; the cached pool starts new threads as needed
     * instead of queueing callbacks.
     */
    public static final ExecutorService dnsExecutor =
            Executors.newCachedThreadPool();

    public final Function0<Network> networkProvider;

    public LocalDnsTransportImpl(Function0<Network> networkProvider) {
        this.networkProvider = networkProvider;
    }

    @Override
    public final boolean raw() {
        return true;
    }

    @Override
    public final void exchange(ExchangeContext ctx, byte[] message) throws Exception {
        Network network = networkProvider.invoke();
        // With no network nothing is sent, and the caller gets an exception rather than a blocked
        // thread.
        if (network == null) {
            throw new Exception("local dns exchange: no underlying network");
        }
        CountDownLatch latch = new CountDownLatch(1);
        CancellationSignal signal = new CancellationSignal();
        ctx.onCancel(new CancelSignalAction(signal, 1));
        // FLAG_NO_RETRY makes the resolver try only once; callback mode 0 casts the answer to raw
        // response bytes.
        DnsResolver.getInstance().rawQuery(
                network, message,
                DnsResolver.FLAG_NO_RETRY,
                dnsExecutor, signal,
                new DnsAnswerCallback(ctx, latch, 0));
        latch.await();
    }

    @Override
    public final void lookup(ExchangeContext ctx, String ipVersion, String domain) throws Exception {
        Network network = networkProvider.invoke();
        if (network == null) {
            throw new Exception("local dns lookup: no underlying network");
        }
        CountDownLatch latch = new CountDownLatch(1);
        CancellationSignal signal = new CancellationSignal();
        ctx.onCancel(new CancelSignalAction(signal, 0));
        DnsAnswerCallback callback =
                new DnsAnswerCallback(ctx, latch, 1);

        // -1：未指定版本，不限定记录类型
        int nsType = -1;
        // Matching is case-sensitive and null-safe: "4" asks for A records, "6" for AAAA, and
        // anything else, such as null or "", keeps -1.
        if (StringsKt.equals(ipVersion, "4", false)) {
            nsType = DnsResolver.TYPE_A;
        } else if (StringsKt.equals(ipVersion, "6", false)) {
            nsType = DnsResolver.TYPE_AAAA;
        }
        if (nsType != -1) {
            DnsResolver.getInstance().query(
                    network, domain, nsType,
                    DnsResolver.FLAG_NO_RETRY,
                    dnsExecutor, signal,
                    callback);
        } else {
            // Without a record type, this overload resolves both A and AAAA addresses.
            DnsResolver.getInstance().query(
                    network, domain, DnsResolver.FLAG_NO_RETRY,
                    dnsExecutor, signal,
                    callback);
        }
        latch.await();
    }
}
