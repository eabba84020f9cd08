/*
 * Builds a component object from a lookup of shared dependencies, with the kind fixed by selector
 * at construction. Selector 0 wraps the input in a G5 and returns a K5. Any other selector returns
 * a P0.o_2 after a setup pass on n0.h_2. Both branches get their Context and h1.j_2 from the
 * container that h1.g_2.b() returns.
 */
package app.channel2;

import android.content.Context;

import java.util.ArrayList;

public final class ComponentFactory extends h1.e {
    public final int selector;

    public ComponentFactory(int selector) {
        super(0);
        this.selector = selector;
    }

    @Override
    public final Object a(Object input) {
        switch (this.selector) {
            case 0: {
                Object obj = K5.i;
                h1.g_2 components = h1.g_2.b();
                // The input must be an E5, or the cast throws a ClassCastException; the Context
                // comes from a second h1.g_2.b() lookup.
                G5 component = new G5((Context) h1.g_2.b().a(Context.class), (E5) input);
                return new K5((Context) components.a(Context.class), (h1.j_2) components.a(h1.j_2.class), component);
            }
            default: {
                P0.n_2 container = (P0.n_2) input;
                Object obj2 = P0.o_2.b;
                h1.g_2 components = h1.g_2.b();
                Context context = (Context) h1.g_2.b().a(Context.class);
                ArrayList arrayList = new ArrayList();
                i1.a_2 item = new i1.a_2();
                l0.a_2 backend = l0.a_2.e;
                // n0.h_2.b(context) runs before n0.h_2.a() is called, so c(backend) acts on
                // whatever a() returns after the context is passed in.
                n0.h_2.b(context);
                n0.h_2.a().c(backend);
                l0.a_2.d.contains(new k0.b_2("json"));
                arrayList.add(item);
                return new P0.o_2((Context) components.a(Context.class), (h1.j_2) components.a(h1.j_2.class));
            }
        }
    }
}
