// Stand-in for the billing kit: one call, started by start() and answered through onSuccess or onError.
package com.solsalor.fdk;

import java.util.function.Consumer;

public abstract class Request<S, E> {
    Consumer<S> onSuccess = result -> { };
    Consumer<E> onError = result -> { };

    public Request<S, E> onSuccess(Consumer<S> callback) {
        onSuccess = callback;
        return this;
    }

    public Request<S, E> onError(Consumer<E> callback) {
        onError = callback;
        return this;
    }

    public abstract void start();
}
