/*
 * Collects a playlist's fields and tracks, then build() passes the builder itself to Playlist's
 * constructor. Tracks come from addTracks or, when a context is set and no tracks were added, from
 * the file names in the asset folder named by path. A small state (PENDING, RUNNING, DONE or
 * CANCELLED) is guarded by the builder's monitor. This lets cancel() on another thread stop either
 * track-adding loop early. Setters return this so calls can be chained, and they must come before
 * build().
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class PlaylistBuilder {
    final PlaylistParser parent;
    String path;
    String title;
    String url;
    String mimeType;
    /**
     * Raw list of AudioItem, filled by addTracks or addAssets.
     */
    List items;

    // The playlist's own fields. path is its asset folder, which also names (ids) the list, and
    // url its web link.
    String description = "";
    String imageUrl = "";
    String episodeClass = "";
    String ownerName = "";
    PlaylistSource source = PlaylistSource.MANUAL;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    int currentIndex = -1;
    private Context context;
    /**
     * Read and written only while holding this builder's monitor.
     */
    private TaskState state = TaskState.PENDING;

    PlaylistBuilder(PlaylistParser parser) {
        this.parent = parser;
        this.title = "";
        this.url = "";
        this.path = "";
        this.mimeType = "";
        this.items = new ArrayList();
    }

    /**
     * A playlist of the given screen, titled with the app's label.
     */
    PlaylistBuilder(Context owner) {
        // Delegating to the parser constructor sets the empty defaults and the item list; the
        // parent stays null. ownerName is the simple class name, for example "MainActivity".
        this((PlaylistParser) null);
        this.ownerName = owner.getClass().getSimpleName();
        this.title = owner.getApplicationInfo().loadLabel(owner.getPackageManager()).toString();
    }

    PlaylistBuilder(String id, String title) {
        this((PlaylistParser) null);
        this.path = id;
        this.title = title;
    }

    PlaylistBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * With a context and no tracks added, build() lists the bundled files in the path's asset
     * folder.
     */
    PlaylistBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    PlaylistBuilder setSource(PlaylistSource source) {
        this.source = source;
        return this;
    }

    PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * The class name of the screen that shows one track of the list.
     */
    PlaylistBuilder setEpisodeClass(String episodeClass) {
        this.episodeClass = episodeClass;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    PlaylistBuilder setLink(String link) {
        this.url = link;
        return this;
    }

    PlaylistBuilder setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    /**
     * Adds one track per entry of the parallel arrays; types holds AudioSourceType names. Stops
     * early when cancelled.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // isCancelled() is checked before each track. titles, descriptions and types must each be
        // at least files.length long. An unknown type name makes valueOf throw
        // IllegalArgumentException.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            AudioItemBuilder item = new AudioItemBuilder();
            item.url = files[i];
            item.title = titles[i];
            item.sourceType = AudioSourceType.valueOf(types[i]);
            items.add(new AudioItem(item, descriptions[i], ""));
        }
        return this;
    }

    Playlist build() {
        synchronized (this) {
            // Only PENDING moves to RUNNING. If cancel() ran first, the state stays CANCELLED, the
            // asset loop adds nothing, and a Playlist is still returned.
            if (state == TaskState.PENDING)
                state = TaskState.RUNNING;
        }
        if (context != null && items.isEmpty())
            addAssets();
        Playlist playlist = new Playlist(this);
        synchronized (this) {
            // Only RUNNING moves to DONE, so a cancel() that lands during build stays recorded.
            if (state == TaskState.RUNNING)
                state = TaskState.DONE;
        }
        return playlist;
    }

    private void addAssets() {
        try {
            // AssetManager.list returns bare names, not full paths, so each track's url is a name
            // relative to path.
            String[] files = context.getAssets().list(path);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItemBuilder item = new AudioItemBuilder();
                item.url = files[i];
                item.title = files[i];
                item.sourceType = AudioSourceType.ASSET;
                items.add(new AudioItem(item, "", ""));
            }
        } catch (IOException e) {
            // On an IOException, the tracks added so far are kept and build() goes on to create
            // the Playlist.
            e.printStackTrace();
        }
    }

    synchronized boolean isPending() {
        return state == TaskState.PENDING;
    }

    synchronized boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    synchronized boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /**
     * May be called from another thread while build() runs.
     */
    synchronized void cancel() {
        // Overwrites any state, including DONE.
        state = TaskState.CANCELLED;
    }
}
