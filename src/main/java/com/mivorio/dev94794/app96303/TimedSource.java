/*
 * Interface that receives a progress total and counts of added bytes.
 */
package com.mivorio.dev94794.app96303;

public interface TimedSource {
    boolean onProgress(long total);
    void addBytes(long count);
}
