/*
 * A coroutine body that passes a string to a Flutter MethodChannel.Result as its success value.
 * The result and text are captured at construction, and running the body replies once.
 */
package app.bridge;

import kotlin.ResultKt;

import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class SuccessCallbackText extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;
    public final String message;

    public SuccessCallbackText(MethodChannel.Result result, String message, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.message = message;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object completion) {
        // The body runs synchronously on a fresh copy made by create, so the reply has gone out by
        // the time invoke returns Unit.
        SuccessCallbackText instance = (SuccessCallbackText) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // The new copy takes the same result and message, bound to the given continuation.
        return new SuccessCallbackText(this.result, this.message, continuation);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // The body stops with an exception if the coroutine resumed with a failure, so no success
        // is sent then.
        ResultKt.throwOnFailure($result);
        this.result.success(this.message);
        return Unit.INSTANCE;
    }
}
