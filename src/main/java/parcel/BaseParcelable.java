package parcel;

import android.os.Parcelable;

// Base of the field-tagged parcelables: they hold no file descriptors.
public abstract class BaseParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
