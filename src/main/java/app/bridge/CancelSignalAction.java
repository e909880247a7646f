/*
 * Adapts an Android CancellationSignal to the libbox Func callback: invoking it cancels that
 * signal and any resolver query the signal was passed to.
 */
package app.bridge;

import android.os.CancellationSignal;

import io.nekohasekai.libbox.Func;

public final class CancelSignalAction implements Func {
    public final int kind;
    public final CancellationSignal signal;

    public CancelSignalAction(CancellationSignal signal, int kind) {
        this.kind = kind;
        this.signal = signal;
    }

    @Override
    public final void invoke() {
        signal.cancel();
    }
}
