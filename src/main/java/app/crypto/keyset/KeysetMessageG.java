package app.crypto.keyset;

import com.google.crypto.tink.shaded.protobuf.U_2;
import com.google.crypto.tink.shaded.protobuf.v_2;
import com.google.crypto.tink.shaded.protobuf.y_2;

public final class KeysetMessageG extends v_2 implements U_2 {

    @Override
    public final y_2 a() {
        return this.X;
    }

    @Override // com.google.crypto.tink.shaded.protobuf.v_2
    public final Object clone() {
        return d_3();
    }

    public KeysetMessageG(y_2 y_2Var) {
        super(y_2Var);
    }
}
