/*
 * Parses one object written by ParcelWriter. After checking the header, it reads field headers
 * until the object's end and dispatches on the low 16 bits of each. Each field's own length moves
 * the position forward, so unknown fields are skipped.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the field-tagged parcels that ParcelWriter writes; kind picks the class (25
 * StringPairParcel, 26 StringIntPairParcel). Unknown fields are skipped.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in) {
        int header = in.readInt();
        // The low 16 bits must hold 20293, the object id that beginObject writes.
        if ((header & 0xFFFF) != 20293) {
            throw new IllegalArgumentException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int length = readLength(in, header);
        // The length is counted from just after the header, and after its length int in the long
        // form, the same point ParcelWriter's start marks.
        int end = in.dataPosition() + length;
        String first = null;
        String second = null;
        int count = 0;
        while (in.dataPosition() < end) {
            int field = in.readInt();
            int size = readLength(in, field);
            int start = in.dataPosition();
            switch (field & 0xFFFF) {
                case 1:
                    first = in.readString();
                    break;
                case 2:
                    second = in.readString();
                    break;
                case 3:
                    if (kind == 26) {
                        count = in.readInt();
                        break;
                    }
                    // fall through: field 3 is unknown to the string pair
                default:
                    break;
            }
            // Jumps by the declared size rather than by what was read, which keeps parsing aligned
            // after skipped fields.
            in.setDataPosition(start + size);
        }
        // This catches a field whose declared size runs past the object's end.
        if (in.dataPosition() != end) {
            throw new IllegalArgumentException("Overread allowed size end=" + end);
        }
        // Any kind other than 26 gives a string pair. Fields that were never seen stay null, or 0
        // for count.
        return kind == 26 ? new StringIntPairParcel(count, first, second) : new StringPairParcel(first, second);
    }

    @Override
    public Object[] newArray(int size) {
        return kind == 26 ? new StringIntPairParcel[size] : new StringPairParcel[size];
    }

    private static int readLength(Parcel in, int header) {
        // For example, header 0x000C0001 gives length 12 for id 1, while 0xFFFF0001 means the
        // length is in the next int.
        return (header & 0xFFFF0000) == 0xFFFF0000 ? in.readInt() : (header >>> 16) & 0xFFFF;
    }
}
