// Stand-in for Play services' AIDL service proxy (not served here; R8 name).
package E0;

import android.os.IBinder;
import android.os.IInterface;

public class a_2 extends app.binder.BaseProxy implements IInterface {
    public a_2(IBinder remote, String descriptor, int kind) {
        super(remote, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
