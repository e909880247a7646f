/*
 * Registers two field descriptors, tags 1 and 2 with default number encoding, at class load. Its
 * encode method rejects every value by throwing the exception FieldDescriptors.unsupported
 * returns.
 */
package app.util;

import encoders.ValueEncoder;

public final class TwoSlotHandler implements ValueEncoder {
    public static final TwoSlotHandler INSTANCE = new TwoSlotHandler();

    static {
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(1, NumberEncoding.DEFAULT)));
        support.FieldDescriptors.register(support.FieldDescriptors.annotate(FieldTag.class, new FieldTagValue(2, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        throw support.FieldDescriptors.unsupported(value);
    }
}
