package com.mivorio.dev94794.app96303;

public interface Cancellable {
    /**
     * Cancels the asynchronous operation.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
