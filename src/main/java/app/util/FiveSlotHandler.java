/*
 * Encoder singleton whose class initializer registers five field descriptors, tagged 1 through 5,
 * all with default number encoding, when the class is first loaded. Its encode method never writes
 * anything: every call throws the exception that FieldDescriptors.unsupported builds for the given
 * value.
 */
package app.util;

import encoders.ValueEncoder;

public final class FiveSlotHandler implements ValueEncoder {
    public static final FiveSlotHandler INSTANCE = new FiveSlotHandler();

    static {
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(1, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(2, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(3, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(4, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(5, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        throw support.FieldDescriptors.unsupported(value);
    }
}
