/*
 * Marker interface that adds no methods beyond Cancellable's cancel.
 */
package com.mivorio.dev94794.app96303;

public interface CancellableFuture extends Cancellable {
}
