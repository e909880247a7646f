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

    public SuccessCallbackMap(MethodChannel.Result flutterResult, Map map, Continuation continuation) {
        super(2, continuation);
        this.result = flutterResult;
        this.values = map;
    }

    @Override // kotlin.jvm.functions.Function2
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
        ResultKt.throwOnFailure(obj);
        this.result.success(this.values);
        return Unit.INSTANCE;
    }
}
