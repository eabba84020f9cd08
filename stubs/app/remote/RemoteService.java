// Stand-in for a Play services AIDL service proxy (not served here).
package app.remote;

import android.os.IBinder;
import android.os.IInterface;

public class RemoteService extends app.binder.BaseProxy implements IInterface {
    public RemoteService(IBinder remote, String descriptor) {
        super(remote, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
