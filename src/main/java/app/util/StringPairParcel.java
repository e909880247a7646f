/*
 * Parcelable holding two strings, written as one object whose fields carry ids 1 and 2.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.BaseParcelable;

public final class StringPairParcel extends BaseParcelable {

    public static final Parcelable.Creator<StringPairParcel> CREATOR = new ParcelCreator(25);

    public final String first;

    public final String second;

    public StringPairParcel(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = ParcelWriter.beginObject(out, 20293);
        ParcelWriter.writeString(out, 1, this.first);
        ParcelWriter.writeString(out, 2, this.second);
        // finishObject takes the value returned by beginObject to close the object opened there.
        ParcelWriter.finishObject(out, header);
    }
}
