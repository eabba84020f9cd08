package app.channel;

public final class WebViewApis {
    public final z1.f_2 binaryMessenger;
    /**
     * One codec is created at class load and shared by every WebViewApis.
     */
    public static final H1.f_2 lazyCodec;

    static {
        MessageCodecImpl codec = new MessageCodecImpl();
        lazyCodec = new H1.f_2(codec);
    }

    public WebViewApis(z1.f_2 binaryMessenger) {
        T1.h_2.e(binaryMessenger, "binaryMessenger");
        this.binaryMessenger = binaryMessenger;
    }
}
