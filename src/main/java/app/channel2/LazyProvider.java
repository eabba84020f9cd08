/*
 * Provides an object on demand, chosen by kind. Kinds 0 and 1 ask the b0.m_2 payload for a "json"
 * or "proto" result paired with R5.e or R5.d. Any other kind treats the payload as a class name
 * and creates the class by reflection.
 */
package app.channel2;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public final class LazyProvider implements c1.a_2 {
    public final int kind;
    /**
     * Its type must match kind: a b0.m_2 for kinds 0 and 1, a String otherwise, or get throws a
     * ClassCastException.
     */
    public final Object payload;

    public LazyProvider(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return ((b0.m_2) this.payload).e(new k0.b_2("json"), R5.e);
            case 1:
                return ((b0.m_2) this.payload).e(new k0.b_2("proto"), R5.d);
            default:
                // Instantiates a registrar class by name; a missing class is logged and yields null.
                String str = (String) this.payload;
                try {
                    Class<?> cls = Class.forName(str);
                    // The type check comes before construction, so a class that does not implement
                    // W0.d_2 is never instantiated.
                    if (!W0.d_2.class.isAssignableFrom(cls)) {
                        throw new W0.m_2("Class " + str + " is not an instance of com.google.firebase.components.ComponentRegistrar");
                    }
                    // Uses the declared no-argument constructor; an inaccessible or missing one
                    // ends in the catches below.
                    return (W0.d_2) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                } catch (ClassNotFoundException e) {
                    // A missing class is the only failure that returns null; each other reflective
                    // failure below is wrapped in W0.m_2.
                    Log.w("ComponentDiscovery", "Class " + str + " is not an found.");
                    return null;
                } catch (IllegalAccessException e) {
                    throw new W0.m_2(A.a_2.h("Could not instantiate ", str, "."), e);
                } catch (InstantiationException e2) {
                    throw new W0.m_2(A.a_2.h("Could not instantiate ", str, "."), e2);
                } catch (NoSuchMethodException e3) {
                    throw new W0.m_2("Could not instantiate " + str, e3);
                } catch (InvocationTargetException e4) {
                    throw new W0.m_2("Could not instantiate " + str, e4);
                }
        }
    }
}
