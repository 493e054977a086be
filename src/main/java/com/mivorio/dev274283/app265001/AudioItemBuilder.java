/*
 * Mutable holder of AudioItem fields. It starts either with defaults (empty strings, zero
 * duration, URI source) or with a copy of an existing item, and build() passes the holder itself
 * to AudioItem's constructor.
 */
package com.mivorio.dev274283.app265001;

public final class AudioItemBuilder {
    String album = "";
    String artist = "";
    String artworkUrl = "";
    int durationMs = 0;
    String path = "";
    AudioSourceType sourceType;
    String title;
    String url;

    public AudioItemBuilder() {
        this.title = "";
        this.url = "";
        this.sourceType = AudioSourceType.URI;
    }

    /**
     * item must not be null, because its fields are read directly.
     */
    public AudioItemBuilder(AudioItem item) {
        this.title = item.title;
        this.url = item.url;
        this.path = item.path;
        this.sourceType = item.sourceType;
        this.album = item.album;
        this.artist = item.artist;
        this.artworkUrl = item.artworkUrl;
        this.durationMs = item.durationMs;
    }

    public final AudioItem build() {
        return new AudioItem(this);
    }
}
