package app.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A FlatBuffers table: bb_pos is where the table starts in bb, and the table's first int is the
 * signed distance back to its vtable of field offsets.
 */
public class Table {
    public ByteBuffer bb;
    public int bb_pos;

    public Table(ByteBuffer bb, int bb_pos) {
        this.bb = bb.order(ByteOrder.LITTLE_ENDIAN);
        this.bb_pos = bb_pos;
    }

    // The offset of a field inside the table, or 0 when the vtable does not reach that field.
    public int __offset(int vtableOffset) {
        int vtable = bb_pos - bb.getInt(bb_pos);
        return vtableOffset < bb.getShort(vtable) ? bb.getShort(vtable + vtableOffset) : 0;
    }
}
