// Stand-in for a Play services request parcelable (not served here); written with ParcelUtils.writeObject.
package app.remote;

import android.os.Parcelable;

public interface RemoteRequest extends Parcelable {
}
