/*
 * A coroutine body that reports a map as the success value of a Flutter MethodChannel.Result. The
 * result and the map are captured at construction, and running the body sends them once.
 */
package app.bridge;

import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.Map;

public final class SuccessCallbackMap extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;
    public final Map values;

    public SuccessCallbackMap(MethodChannel.Result result, Map values, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.values = values;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object completion) {
        // create makes a fresh copy bound to the given continuation, and that copy's body runs at
        // once with Unit, so the reply is sent before invoke returns.
        SuccessCallbackMap instance = (SuccessCallbackMap) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // Each copy carries the same result and map, so any copy sends the same reply.
        return new SuccessCallbackMap(this.result, this.values, continuation);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows if the coroutine resumed with a failure, so success is only reported after a
        // normal resume.
        ResultKt.throwOnFailure($result);
        this.result.success(this.values);
        return Unit.INSTANCE;
    }
}
