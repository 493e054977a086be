package com.mivorio.dev274283.app265001;

/**
 * Defaults are an empty path, index 0, a null kind and local false.
 */
public final class CacheItemBuilder {
    CacheState kind;
    String path = "";
    boolean local;
    int index = 0;

    public CacheItemBuilder() {
    }

    /**
     * Copies every field, so one can be changed before build().
     */
    public CacheItemBuilder(CacheItem item) {
        this.index = item.index;
        this.kind = item.kind;
        this.local = item.local;
        this.path = item.path;
    }

    public final CacheItem build() {
        return new CacheItem(this, (byte)0);
    }
}
