package app.util;

import android.os.Parcel;

/**
 * Writes field-tagged parcels. A field header is one int, (length << 16) | id, or when the length
 * does not fit in 16 bits, 0xFFFF0000 | id followed by the length. A variable field reserves the
 * long form and fills the length in when it is finished.
 */
public final class ParcelWriter {
    private ParcelWriter() {
    }

    // Starts the object header (id 20293) and returns the position its length is counted from.
    public static int beginObject(Parcel out, int id) {
        return beginVariable(out, id);
    }

    public static void finishObject(Parcel out, int start) {
        finishVariable(out, start);
    }

    // A null string writes nothing, so the reader leaves that field null.
    public static void writeString(Parcel out, int id, String value) {
        if (value == null) {
            return;
        }
        int start = beginVariable(out, id);
        out.writeString(value);
        finishVariable(out, start);
    }

    public static void writeHeader(Parcel out, int id, int length) {
        if (length >= 0xFFFF) {
            out.writeInt(0xFFFF0000 | id);
            out.writeInt(length);
        } else {
            out.writeInt((length << 16) | id);
        }
    }

    private static int beginVariable(Parcel out, int id) {
        out.writeInt(0xFFFF0000 | id);
        out.writeInt(0);
        return out.dataPosition();
    }

    private static void finishVariable(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }
}
