/*
 * Binds to the Google Play services client telemetry service and turns the returned binder into an
 * IInterface. The base constructor receives 270 along with the settings and the two listeners. The
 * overrides supply the service descriptor, the start action, a feature list, a fixed integer from
 * d and a bundle carrying the configured API name.
 */
package app.clienttelemetry;

import B0.o_2;

import C0.l_2;

import E0.a_2;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryServiceClient extends com.google.android.gms.common.internal.a_2
{
    public final l_2 config;
    
    public TelemetryServiceClient(final Context context, final Looper looper, final C0.c_2 settings, final l_2 config, final o_2 connectionCallbacks, final o_2 failedListener) {
        super(context, looper, 270, settings, connectionCallbacks, failedListener);
        this.config = config;
    }
    
    @Override
    public final z0.c_2[] o() {
        return M0.d_2.b;
    }
    
    @Override
    public final int d() {
        return 203400000;
    }
    
    @Override
    public final Bundle p() {
        final l_2 config = this.config;
        final Bundle bundle = new Bundle();
        // The "api" key is added only when config.b is non-null; otherwise the bundle is empty.
        final String b = config.b;
        if (b != null) {
            bundle.putString("api", b);
        }
        return bundle;
    }
    
    @Override
    public final String r() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }
    
    @Override
    public final String s() {
        return "com.google.android.gms.common.telemetry.service.START";
    }
    
    @Override
    public final boolean t() {
        return true;
    }
    
    @Override
    public final IInterface n(final IBinder binder) {
        // A null binder yields null instead of a proxy.
        if (binder == null) {
            return null;
        }
        final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // A local object of the expected type, which queryLocalInterface returns when the service
        // lives in this process, is used directly; otherwise a new a_2 wraps the binder with the
        // same descriptor.
        if (queryLocalInterface instanceof a_2) {
            return (IInterface)queryLocalInterface;
        }
        return (IInterface)new a_2(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
    }
}
