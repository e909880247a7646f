// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): one DNS request handed to the platform's
// LocalDNSTransport, which answers through it exactly once.
package io.nekohasekai.libbox;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ExchangeContext {
    private final CountDownLatch answered = new CountDownLatch(1);
    private Func cancel;
    private volatile byte[] rawAnswer;
    private volatile String addresses;
    private volatile int errorCode = -1;
    private volatile int errnoCode = -1;

    public void onCancel(Func cancel) {
        this.cancel = cancel;
    }

    // The requester gives up: the platform's cancel action runs.
    public void cancel() throws Exception {
        Func f = cancel;
        if (f != null) f.invoke();
    }

    public void rawSuccess(byte[] message) {
        rawAnswer = message;
        answered.countDown();
    }

    // Addresses separated by newlines.
    public void success(String result) {
        addresses = result;
        answered.countDown();
    }

    // A DNS rcode (3 = NXDOMAIN...).
    public void errorCode(int code) {
        errorCode = code;
        answered.countDown();
    }

    // A system errno.
    public void errnoCode(int code) {
        errnoCode = code;
        answered.countDown();
    }

    public boolean await(long timeoutMs) throws InterruptedException {
        return answered.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public byte[] getRawAnswer() { return rawAnswer; }
    public String getAddresses() { return addresses; }
    public int getErrorCode() { return errorCode; }
    public int getErrnoCode() { return errnoCode; }
}
