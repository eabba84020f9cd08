// Stand-in for a Play services GmsClient implementation (not served here).
package app.remote;

import android.content.Context;
import android.os.Looper;

public abstract class RemoteClient extends com.google.android.gms.common.internal.a_2 {
    protected RemoteClient(Context context, Looper looper, int serviceId, C0.c_2 settings, B0.o_2 connectionCallbacks,
            B0.o_2 failedListener) {
        super(context, looper, serviceId, settings, connectionCallbacks, failedListener);
    }
}
