package com.mivorio.dev274283.app265001;

/**
 * Per-URL cache records: state, progress (playback position), cached flag and file path.
 * Unknown ids read as an empty item, "" paths, -1 progress and NONE; setters add the id.
 */
interface CacheStore {
    CacheItem getItem(String id);

    String getTargetPath(String id);

    String getFileName(String id);

    void setListener(CacheListener listener);

    /** The folder that holds the cached files. */
    String getCacheFolder();

    int getProgress(String id);

    String getTempPath(String id);

    CacheState getStatus(String id);

    void setProgress(String id, int progress);

    void setProgressStatus(String id, int progress, CacheState status);

    void setStatus(String id, CacheState status);

    void setFilePath(String id, String filePath);

    void setCached(String id, boolean cached);

    boolean contains(String id);

    /** True when the id is known and its file is marked cached. */
    boolean isCached(String id);
}
