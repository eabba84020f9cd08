package app.channel2;

public final class FailingCallback4 implements Y0.d_2 {
    public static final FailingCallback4 INSTANCE = new FailingCallback4();

    // Builds a descriptor chain numbered 1 to 2; the result is not stored.
    static {
        A.a_2.r(A.a_2.k(f_2.class, A.a_2.d(A.a_2.k(f_2.class, new b_2(1)), 2)));
    }

    /**
     * Every call throws the result of u.a_2.d(value) and never returns normally.
     */
    @Override
    public final void a(Object value, Object encoderContext) {
        throw u.a_2.d(value);
    }
}
