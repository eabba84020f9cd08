/*
 * Function reference that passes RouteOwner events to the controller by posting a task to the
 * main-thread handler. The task therefore runs on the main looper, whichever thread raised the
 * event.
 */
package app.webview;

import app.channel.BackgroundTask;

public final class RouteEventListener extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    public RouteEventListener(int arity, Object owner, Class facade, String name, String signature, int kind, int xi) {
        super(arity, owner, facade, name, signature, kind);
    }
    @Override
    public final Object invoke(Object p1) {
        RouteEvent event = (RouteEvent) p1;
        RouteController receiver = (RouteController) this.receiver;
        receiver.mainHandler.post(new BackgroundTask(receiver, 9, event));
        return kotlin.Unit.INSTANCE;
    }
}
