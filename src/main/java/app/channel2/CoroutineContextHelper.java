package app.channel2;

public abstract class CoroutineContextHelper {
    // Combining with the empty context returns the current context unchanged.
    public static K1.i_2 plus(K1.i_2 current, K1.i_2 context) {
        T1.h_2.e(context, "context");
        // The shortcut uses an identity check against K1.j_2.c, not equals.
        return context == K1.j_2.c ? current : (K1.i_2) context.l(current, new K1.b_2(1));
    }
}
