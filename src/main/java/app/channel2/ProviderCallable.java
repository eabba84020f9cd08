/*
 * Callable that returns provider.obtain() on each call; kind is stored but both switch branches
 * make the same call.
 */
package app.channel2;

import app.providers.ValueSource;

import java.util.concurrent.Callable;

public final class ProviderCallable implements Callable {
    public final int kind;
    public final ValueSource provider;

    public ProviderCallable(ValueSource provider, int kind) {
        this.kind = kind;
        this.provider = provider;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                return this.provider.obtain();
            default:
                return this.provider.obtain();
        }
    }
}
