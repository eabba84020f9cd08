package app.channel2;

public final class FailingCallback8 implements Y0.d_2 {
    public static final FailingCallback8 INSTANCE = new FailingCallback8();

    // Builds a descriptor chain numbered 1 to 5; the result is not stored.
    static {
        A.a_2.r(A.a_2.k(f_2.class,
                A.a_2.d(A.a_2.k(f_2.class,
                A.a_2.d(A.a_2.k(f_2.class, A.a_2.d(A.a_2.k(f_2.class, A.a_2.d(A.a_2.k(f_2.class, new b_2(1)), 2)), 3)), 4)), 5)));
    }

    /**
     * Every call throws the result of u.a_2.d(value). This encoder never returns normally or
     * writes anything.
     */
    @Override
    public final void a(Object value, Object encoderContext) {
        throw u.a_2.d(value);
    }
}
