/*
 * Joins a Source with a Delegate so one object serves as both an Endpoint and a Sink; getDelegate
 * hands back the delegate itself and dispatch forwards every object to it unchanged.
 */
package app.bridge;

import app.endpoint.Endpoint;
import app.endpoint.Source;
import app.sink.Delegate;
import app.sink.Sink;

public final class ChannelHandle implements Endpoint, Sink {
    public final Delegate delegate;
    public final Source source;

    public ChannelHandle(Source source, Delegate delegate) {
        this.delegate = delegate;
        this.source = source;
    }

    @Override
    public final Sink getDelegate() {
        return delegate;
    }

    @Override
    public final Source getSource() {
        return source;
    }

    @Override
    public final void dispatch(Object o) {
        delegate.dispatch(o);
    }
}
