/*
 * Mutable builder for CacheItem. The copy constructor takes position, status, completion flag and
 * file name from an existing item, so single fields can change before build().
 */
package com.mivorio.dev94794.app96303;

public final class CacheItemBuilder {
    CacheItemSource status;
    int position;
    boolean complete;
    String fileName = "";

    public CacheItemBuilder() {
    }

    public CacheItemBuilder(CacheItem item) {
        this.position = item.position;
        this.status = item.status;
        this.complete = item.complete;
        this.fileName = item.fileName;
    }

    public CacheItem build() {
        return new CacheItem(this);
    }
}
