/*
 * A protobuf-lite message builder over the shaded GeneratedMessageLite.Builder. It hands the
 * message's default instance to the superclass, and its getDefaultInstanceForType and clone
 * overrides only call the superclass, so it adds nothing of its own.
 */
package app.crypto.keyset;

import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;

public final class KeysetMessageE extends Builder implements MessageLiteOrBuilder {

    @Override
    public final GeneratedMessageLite getDefaultInstanceForType() {
        return super.getDefaultInstanceForType();
    }

    @Override // com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder
    public final Builder clone() {
        return super.clone();
    }

    public KeysetMessageE(GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
