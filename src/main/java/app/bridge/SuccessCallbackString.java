package app.bridge;

import app.util.ResultsKt;

import app.platform.FlutterResult;

import app.scopes.CoroutineScope;

import app.lang.Unit;

import app.continuations.Continuation;

import app.functions.Function2;

import app.coroutines.SuspendLambda;

public final class SuccessCallbackString extends SuspendLambda implements Function2 {
    public final FlutterResult result;
    public final String message;

    public SuccessCallbackString(FlutterResult flutterResult, String str, Continuation continuation) {
        super(2, continuation);
        this.result = flutterResult;
        this.message = str;
    }

    @Override // app.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        SuccessCallbackString instance = (SuccessCallbackString) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SuccessCallbackString(this.result, this.message, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultsKt.checkResult(obj);
        this.result.success(this.message);
        return Unit.INSTANCE;
    }
}
