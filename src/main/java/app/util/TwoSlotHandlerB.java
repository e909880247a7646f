/*
 * Encoder singleton that, on class load, registers descriptors tagged 1 and 2 with default number
 * encoding. Its encode method throws for every value instead of writing output.
 */
package app.util;

import encoders.ValueEncoder;

public final class TwoSlotHandlerB implements ValueEncoder {
    public static final TwoSlotHandlerB INSTANCE = new TwoSlotHandlerB();

    static {
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(1, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(2, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        throw support.FieldDescriptors.unsupported(value);
    }
}
