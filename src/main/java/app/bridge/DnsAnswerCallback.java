/*
 * Receives Android DnsResolver answers and forwards them to a libbox ExchangeContext, then
 * releases the waiting thread through the shared latch. The mode decides how the answer object is
 * cast, either as raw response bytes or as a collection of addresses. Each branch ends with
 * exactly one countDown, which unblocks the await in LocalDnsTransportImpl.
 */
package app.bridge;

import android.net.DnsResolver;
import android.system.ErrnoException;

import io.nekohasekai.libbox.ExchangeContext;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;

/** mode 0：原始报文应答（rawQuery）；其余：地址列表应答（query）。 */
public final class DnsAnswerCallback implements DnsResolver.Callback {
    public final int mode;
    public final ExchangeContext exchangeContext;
    public final CountDownLatch latch;

    public DnsAnswerCallback(
            ExchangeContext exchangeContext,
            CountDownLatch latch,
            int mode
    ) {
        this.mode = mode;
        this.exchangeContext = exchangeContext;
        this.latch = latch;
    }

    @Override
    public final void onAnswer(Object answer, int rcode) {
        switch (mode) {
            case 0: {
                byte[] raw = (byte[]) answer;
                // An rcode of zero is success; any other value is passed on unchanged as the error
                // code.
                if (rcode == 0) {
                    exchangeContext.rawSuccess(raw);
                } else {
                    exchangeContext.errorCode(rcode);
                }
                latch.countDown();
                return;
            }
            default: {
                Collection<InetAddress> addresses = (Collection<InetAddress>) answer;
                if (rcode == 0) {
                    ArrayList<String> addrStrings = new ArrayList<>();
                    for (InetAddress addr : addresses) {
                        String a = addr.getHostAddress();
                        if (a != null) addrStrings.add(a);
                    }
                    exchangeContext.success(String.join("\n", addrStrings));
                } else {
                    exchangeContext.errorCode(rcode);
                }
                latch.countDown();
                return;
            }
        }
    }

    @Override
    public final void onError(DnsResolver.DnsException error) {
        // An errno from the underlying system call is forwarded as is; any other cause, including
        // none, is reported with the fixed code 2.
        Throwable cause = error.getCause();
        if (cause instanceof ErrnoException) {
            exchangeContext.errnoCode(((ErrnoException) cause).errno);
        } else {
            exchangeContext.errorCode(2);
        }
        latch.countDown();
    }
}
