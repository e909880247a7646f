/*
 * Parcelable holding two strings and an int, written as one object with field ids 1, 2 and 3
 * between the beginObject and finishObject calls.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BaseParcelable;

public final class StringIntPairParcel extends BaseParcelable {

    public static final Parcelable.Creator<StringIntPairParcel> CREATOR = new ParcelCreator(26);

    public final String first;

    public final String second;

    public final int count;

    public StringIntPairParcel(int count, String first, String second) {
        this.first = first;
        this.second = second;
        this.count = count;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = ParcelWriter.beginObject(out, 20293);
        ParcelWriter.writeString(out, 1, this.first);
        ParcelWriter.writeString(out, 2, this.second);
        // No helper writes the int, so its field header is written by hand before the raw
        // writeInt.
        ParcelWriter.writeHeader(out, 3, 4);
        out.writeInt(this.count);
        ParcelWriter.finishObject(out, header);
    }
}
