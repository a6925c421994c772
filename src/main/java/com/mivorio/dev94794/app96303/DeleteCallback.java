/*
 * Receives whether an asynchronous file deletion succeeded.
 */
package com.mivorio.dev94794.app96303;

public interface DeleteCallback {
    void onDeleted(boolean success);
}
