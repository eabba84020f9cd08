package app.channel2;

public abstract class CoroutineContextOps {
    public static K1.i_2 minusKey(K1.g_2 element, K1.h_2 key) {
        T1.h_2.e(key, "key");
        // Removing this element's own key yields the empty context. Any other key returns the
        // element unchanged.
        return T1.h_2.a(element.getKey(), key) ? K1.j_2.c : element;
    }

    public static K1.i_2 plus(K1.g_2 element, K1.i_2 context) {
        T1.h_2.e(context, "context");
        return CoroutineContextHelper.plus(element, context);
    }
}
