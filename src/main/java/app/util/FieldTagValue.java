/*
 * Lets a FieldTag be created at run time with a chosen tag and encoding.
 */
package app.util;

import java.lang.annotation.Annotation;

// A FieldTag built in code, for field descriptors that are made at run time.
public final class FieldTagValue implements FieldTag {
    private final int tag;
    private final NumberEncoding intEncoding;

    public FieldTagValue(int tag, NumberEncoding intEncoding) {
        this.tag = tag;
        this.intEncoding = intEncoding;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public NumberEncoding intEncoding() {
        return intEncoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return FieldTag.class;
    }

    @Override
    public String toString() {
        return "@FieldTag(tag=" + tag + ", intEncoding=" + intEncoding + ")";
    }
}
