package com.mivorio.dev94794.app96303;

public final class CacheItemBuilder {
    CacheItemSource source;
    int id;
    boolean complete;
    /**
     * Starts as an empty string rather than null.
     */
    String path = "";

    public CacheItemBuilder() {
    }

    /**
     * Copies every field, and item must be non-null.
     */
    public CacheItemBuilder(CacheItem item) {
        this.id = item.id;
        this.source = item.source;
        this.complete = item.complete;
        this.path = item.path;
    }

    public CacheItem build() {
        return new CacheItem(this);
    }
}
