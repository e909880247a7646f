package app.bridge;

import X3.L6_2;

/** 协程中把 message 作为成功结果回调给 result。 */
public final class ProbeSuccessContinuationR extends t6.g_2 implements A6.p_2 {

    public final b6.s_2 result;
    public final String message;

    public ProbeSuccessContinuationR(b6.s_2 result,
                                     String message,
                                     r6.c_2 completion) {
        super(2, completion);
        this.result = result;
        this.message = message;
    }

    @Override
    public final Object f(Object p1, Object p2) {
        // Each call builds a fresh instance through g and runs its body immediately. The return
        // value is always unit.
        ProbeSuccessContinuationR instance = (ProbeSuccessContinuationR) g((L6.t_2) p1, (r6.c_2) p2);
        n6.i_2 unit = n6.i_2.a;
        instance.j(unit);
        return unit;
    }

    @Override
    public final r6.c_2 g(Object p1, r6.c_2 completion) {
        return new ProbeSuccessContinuationR(result, message, completion);
    }

    @Override
    public final Object j(Object $result) {
        // This runs before the callback, so if it throws, success is never called.
        L6_2.b($result);
        result.success(message);
        return n6.i_2.a;
    }
}
