/*
 * Encoder singleton that registers four field descriptors, tagged 1 to 4 with default number
 * encoding, once at class initialization. Its encode method throws the unsupported-value exception
 * for every input, so the output is never touched.
 */
package app.util;

import encoders.ValueEncoder;

public final class FourSlotHandler implements ValueEncoder {
    public static final FourSlotHandler INSTANCE = new FourSlotHandler();

    static {
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(1, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(2, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(3, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(4, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        throw support.FieldDescriptors.unsupported(value);
    }
}
