package com.mivorio.dev274283.app265001;

/**
 * Defaults are an empty path, progress 0, a null state and cached false.
 */
public final class CacheItemBuilder {
    CacheState state;
    String path = "";
    boolean cached;
    int progress = 0;

    public CacheItemBuilder() {
    }

    /**
     * Copies every field, so one can be changed before build().
     */
    public CacheItemBuilder(CacheItem item) {
        this.progress = item.progress;
        this.state = item.state;
        this.cached = item.cached;
        this.path = item.path;
    }

    public final CacheItem build() {
        return new CacheItem(this);
    }
}
