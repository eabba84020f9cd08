// Stand-in for Play services' GmsClient (not served here; R8 name): a client bound to one Play services service.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public abstract class a_2 {
    public final Context context;
    public final Looper looper;
    public final int serviceId;
    public final C0.c_2 settings;
    public final B0.o_2 connectionCallbacks;
    public final B0.o_2 failedListener;
    protected IInterface service;

    protected a_2(Context context, Looper looper, int serviceId, C0.c_2 settings, B0.o_2 connectionCallbacks,
            B0.o_2 failedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.settings = settings;
        this.connectionCallbacks = connectionCallbacks;
        this.failedListener = failedListener;
    }

    /** getApiFeatures */
    public z0.c_2[] o() {
        return new z0.c_2[0];
    }

    /** getMinApkVersion */
    public int d() {
        // Always 0 here; BaseGmsClient returns the Play services version code it was built with.
        return 0;
    }

    /** getGetServiceRequestExtraArgs */
    public Bundle p() {
        return new Bundle();
    }

    /** getServiceDescriptor */
    public abstract String r();

    /** getStartServiceAction */
    public abstract String s();

    /** getUseDynamicLookup */
    public boolean t() {
        return false;
    }

    /** createServiceInterface */
    public abstract IInterface n(IBinder binder);

    /** getService: the connected service interface. */
    public final IInterface q() {
        // This stub has no connect, so only a subclass can set service.
        if (service == null) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        return service;
    }
}
