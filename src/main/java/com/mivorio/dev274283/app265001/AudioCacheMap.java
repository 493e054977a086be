/*
 * Keeps CacheItems keyed by URL in a HashMap and never changes an item in place. Each setter
 * copies the current item, or CacheItem.empty(), into a CacheItemBuilder, changes one field and
 * puts the rebuilt item back. The map goes out in two formats: a binary stream for AudioCacheSaver
 * and AudioCacheLoader, and a Parcel for intents. Each writer must list its fields in the order
 * its reader expects.
 */
package com.mivorio.dev274283.app265001;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache: one CacheItem per URL. Files live in the app's folder on external storage,
 * named after the URL; a download writes to the target path plus ".tmp" first. The listener is not
 * parcelled or saved.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new AudioCacheMapCreator();

    /**
     * Package-private so AudioCacheMapCreator can fill it while unparcelling.
     */
    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    AudioCacheMap() {
    }

    /**
     * Reads what writeTo wrote.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Layout is an int count, then for each item the URL, the state's enum name, the progress
        // int, the cached flag and the path, matching writeTo field for field.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String id = in.readUTF();
            CacheItemBuilder builder = new CacheItemBuilder();
            builder.state = CacheState.valueOf(in.readUTF());
            builder.progress = in.readInt();
            builder.cached = in.readBoolean();
            builder.path = in.readUTF();
            map.items.put(id, builder.build());
        }
        return map;
    }

    final void writeTo(DataOutputStream out) throws IOException {
        // Entries come out in HashMap iteration order, which means nothing; readFrom rebuilds the
        // map by key.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.cached);
            out.writeUTF(item.path);
        }
    }

    private CacheItemBuilder edit(String id) {
        CacheItem item = items.get(id);
        // Starting from CacheItem.empty() for an unknown id means every setter also creates the
        // entry, so after setProgress(id, 0) contains(id) is true.
        return new CacheItemBuilder(item != null ? item : CacheItem.empty());
    }

    @Override
    public final CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getTargetPath(String id) {
        // For a URL ending in /ep/show.mp3, guessFileName gives show.mp3, so the target is
        // show.mp3 inside the cache folder; two URLs ending in the same file name share one path.
        return new File(getCacheFolder(), getFileName(id)).getAbsolutePath();
    }

    @Override
    public final String getFileName(String id) {
        return URLUtil.guessFileName(id, null, null);
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev274283.app265001/cache").getAbsolutePath();
    }

    @Override
    public final int getProgress(String id) {
        CacheItem item = items.get(id);
        // Returns -1 for an id the map has never seen, where getItem falls back to
        // CacheItem.empty().
        return item != null ? item.progress : -1;
    }

    @Override
    public final String getTempPath(String id) {
        return getTargetPath(id) + ".tmp";
    }

    @Override
    public final CacheState getStatus(String id) {
        return getItem(id).state;
    }

    @Override
    public final void setProgress(String id, int progress) {
        CacheItemBuilder builder = edit(id);
        builder.progress = progress;
        items.put(id, builder.build());
    }

    @Override
    public final void setProgressStatus(String id, int progress, CacheState status) {
        // Two separate rebuilds; the status goes last, so a listener told of the change can
        // already read the new progress.
        setProgress(id, progress);
        setStatus(id, status);
    }

    /**
     * The listener hears only real changes of state.
     */
    @Override
    public final void setStatus(String id, CacheState status) {
        CacheItemBuilder builder = edit(id);
        // Compared before the assignment, so setting PLAYING twice notifies the listener once.
        boolean changed = builder.state != status;
        builder.state = status;
        items.put(id, builder.build());
        if (changed && listener != null) listener.onStatusChanged(id, status);
    }

    @Override
    public final void setFilePath(String id, String filePath) {
        CacheItemBuilder builder = edit(id);
        builder.path = filePath;
        items.put(id, builder.build());
    }

    @Override
    public final void setCached(String id, boolean cached) {
        CacheItemBuilder builder = edit(id);
        builder.cached = cached;
        items.put(id, builder.build());
    }

    @Override
    public final boolean contains(String id) {
        return items.containsKey(id);
    }

    @Override
    public final boolean isCached(String id) {
        CacheItem item = items.get(id);
        return item != null && item.cached;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror AudioCacheMapCreator.createFromParcel: the count, then each key followed by
        // its CacheItem as a Parcelable.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
    }
}
