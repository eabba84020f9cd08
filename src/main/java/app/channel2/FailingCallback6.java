package app.channel2;

public final class FailingCallback6 implements Y0.d_2 {
    public static final FailingCallback6 INSTANCE = new FailingCallback6();

    // Builds a descriptor chain numbered 1 to 3; the result is not stored.
    static {
        A.a_2.r(A.a_2.k(f_2.class, A.a_2.d(A.a_2.k(f_2.class, A.a_2.d(A.a_2.k(f_2.class, new b_2(1)), 2)), 3)));
    }

    /**
     * Every call throws the result of u.a_2.d(value), so this encoder never returns normally.
     */
    @Override
    public final void a(Object value, Object encoderContext) {
        throw u.a_2.d(value);
    }
}
