// Stand-in for Play services' parcel helper (not served here).
package app.binder;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelUtils {
    public static int marker;

    /** Writes a presence flag, then the Parcelable itself. */
    public static void writeObject(Parcel parcel, Object value) {
        if (value == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        ((Parcelable) value).writeToParcel(parcel, 0);
    }
}
