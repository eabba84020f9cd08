package app.webview;

import app.channel.BackgroundTask;

public final class RouteEventListener extends T1.g_2 implements S1.Function1 {
    public RouteEventListener(int arity, Object owner, Class facade, String name, String signature, int kind, int xi) {
        super(arity, owner, facade, name, signature, kind, xi);
    }
    @Override
    public final Object invoke(Object p1) {
        RouteEvent event = (RouteEvent) p1;
        RouteController receiver = (RouteController) this.d;
        // Publishing is posted to the main-looper handler rather than run on the thread that
        // raised the event.
        receiver.mainHandler.post(new BackgroundTask(receiver, 9, event));
        return H1.Unit.INSTANCE;
    }
}
