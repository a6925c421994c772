/*
 * Gives each thread an initial soft reference to an empty HashMap, which serves as
 * DateFormatCache's per-thread store.
 */
package com.mivorio.dev94794.app96303;

import java.lang.ref.SoftReference;
import java.util.HashMap;

final class SoftMapThreadLocal extends ThreadLocal {
    @Override
    protected Object initialValue() {
        return new SoftReference(new HashMap());
    }
}
