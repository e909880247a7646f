/*
 * Encoder singleton that registers three field descriptors, tags 1 to 3 with default number
 * encoding, when its class loads. Its encode method writes nothing and throws the
 * unsupported-value exception on every call.
 */
package app.util;

import encoders.ValueEncoder;

public final class ThreeSlotHandler implements ValueEncoder {
    public static final ThreeSlotHandler INSTANCE = new ThreeSlotHandler();

    static {
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(1, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(2, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(3, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        throw support.FieldDescriptors.unsupported(value);
    }
}
