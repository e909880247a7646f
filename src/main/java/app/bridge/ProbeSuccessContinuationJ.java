/*
 * A Kotlin suspend lambda of arity two that answers a Flutter method call by handing a fixed
 * message to MethodChannel.Result.success. create copies the captured result and message into a
 * new instance tied to the given completion. invokeSuspend does all the work in a single step with
 * no suspension point, so the coroutine ends on its first resume.
 */
package app.bridge;

import kotlin.ResultKt;

/** 协程中把 message 作为成功结果回调给 result。 */
public final class ProbeSuccessContinuationJ extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {

    public final io.flutter.plugin.common.MethodChannel.Result result;
    public final String message;

    public ProbeSuccessContinuationJ(io.flutter.plugin.common.MethodChannel.Result result,
                                     String message,
                                     kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.result = result;
        this.message = message;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each call builds a fresh instance through create and runs its body immediately. The return
        // value is always unit.
        ProbeSuccessContinuationJ instance = (ProbeSuccessContinuationJ) create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object scope, kotlin.coroutines.Continuation completion) {
        return new ProbeSuccessContinuationJ(result, message, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // A failed resume value is rethrown here, so success is sent only after a normal start.
        ResultKt.throwOnFailure($result);
        result.success(message);
        return kotlin.Unit.INSTANCE;
    }
}
