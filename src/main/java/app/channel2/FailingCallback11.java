package app.channel2;

public final class FailingCallback11 implements Y0.d_2 {
    public static final FailingCallback11 INSTANCE = new FailingCallback11();

    // Builds a single descriptor numbered 1; the result is not stored.
    static {
        A.a_2.r(A.a_2.k(f_2.class, new b_2(1)));
    }

    /**
     * Every call throws the result of u.a_2.d(value), never returning normally.
     */
    @Override
    public final void a(Object value, Object encoderContext) {
        throw u.a_2.d(value);
    }
}
