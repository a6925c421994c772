/*
 * Interface with a readiness query and a reset operation.
 */
package com.mivorio.dev94794.app96303;

public interface TaskController {
    boolean isReady();
    void reset();
}
