package app.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// The protobuf field tag of an encoded property, and how its integers are encoded.
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldTag {
    int tag();

    NumberEncoding intEncoding() default NumberEncoding.DEFAULT;
}
