/*
 * Client for the ClientTelemetry API; the static API object pairs that name with a client builder
 * and key once at class load. sendTelemetry builds a request with fixed settings and a single
 * feature entry, attaches the given data, and submits it through the base class's b with code 2.
 */
package app.clienttelemetry;

import A0.e;
import A0.f_2;

import B0.i_2;

import C0.k_2;

import E0.b_2;

import P0.q_2;

import U0.n_2;

import android.content.Context;

public final class ClientTelemetryClient extends f_2
{
    public static final b0.c_2 API;

    static {
        final q_2 clientKey = new q_2();
        final b_2 clientBuilder = new b_2(0);
        API = new b0.c_2("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public ClientTelemetryClient(final Context context, final b0.c_2 api, final A0.b_2 options, final e settings) {
        super(context, api, options, settings);
    }

    public final n_2 sendTelemetry(final k_2 data) {
        final i_2 builder = new i_2();
        builder.c = 0;
        builder.b = false;
        builder.a = new z0.c_2[] { M0.d_2.a };
        builder.d = new A1.b_2(1, data);
        return this.b(2, builder.a());
    }
}
