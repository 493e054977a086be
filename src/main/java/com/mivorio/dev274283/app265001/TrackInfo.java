package com.mivorio.dev274283.app265001;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags as MediaMetadataRetriever reads them; missing tags are empty strings.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("", "", "", "");

    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * The one "no info" value; callers compare it by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    final String getTitle() {
        return this.title;
    }

    final String getArtist() {
        return this.artist;
    }

    final String getAlbum() {
        return this.album;
    }

    final String getGenre() {
        return this.genre;
    }

    /**
     * Reads the tags of the URL (remote, file:// or a path) in the background; answers on the main
     * thread, with empty() when they cannot be read.
     */
    static Cancelable request(String url, TrackInfoListener listener) {
        UriLoaderTask task = new UriLoaderTask(listener);
        task.execute(url);
        return task;
    }

    static TrackInfo retrieve(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return EMPTY;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }

    /**
     * The tags of a retriever that already has its data source; empty() when it has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        return (info.title + info.artist + info.album + info.genre).isEmpty() ? EMPTY : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
