package app.bridge;

import app.util.ResultsKt;

import app.platform.FlutterResult;

import app.scopes.CoroutineScope;

import app.lang.Unit;

import app.continuations.Continuation;

import app.functions.Function2;

import app.coroutines.SuspendLambda;

import java.util.Map;

public final class SuccessCallbackMap extends SuspendLambda implements Function2 {
    public final FlutterResult result;
    public final Map values;

    public SuccessCallbackMap(FlutterResult flutterResult, Map map, Continuation continuation) {
        super(2, continuation);
        this.result = flutterResult;
        this.values = map;
    }

    @Override // app.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        SuccessCallbackMap instance = (SuccessCallbackMap) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        instance.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SuccessCallbackMap(this.result, this.values, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultsKt.checkResult(obj);
        this.result.success(this.values);
        return Unit.INSTANCE;
    }
}
