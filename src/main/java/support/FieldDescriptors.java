package support;

import com.google.firebase.encoders.EncodingException;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// Field descriptors of the generated encoders: each one is a property map keyed by annotation type.
public final class FieldDescriptors {
    // Every descriptor registered so far, in registration order.
    public static final List<Map<Class<? extends Annotation>, Annotation>> registered = new CopyOnWriteArrayList<>();

    private FieldDescriptors() {
    }

    public static Map<Class<? extends Annotation>, Annotation> annotate(Class<? extends Annotation> type, Annotation value) {
        return Collections.singletonMap(type, value);
    }

    public static Map<Class<? extends Annotation>, Annotation> register(Map<Class<? extends Annotation>, Annotation> properties) {
        registered.add(properties);
        return properties;
    }

    // The error an encoder throws for a value it cannot write.
    public static RuntimeException unsupported(Object value) {
        return new EncodingException("No encoder for " + (value == null ? "null" : value.getClass().getName()));
    }
}
