package com.mivorio.dev274283.app265001;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its url is also its id and its cache key; a bundled asset's url is its
 * file name in the playlist's folder. Strings are never null.
 */
public final class AudioItem implements Parcelable {
    public static final Parcelable.Creator<AudioItem> CREATOR = new AudioItemCreator();

    final String title;
    final String url;
    final String path;
    final AudioSourceType sourceType;
    final String album;
    final String artist;
    final String artworkUrl;
    final int durationMs;
    final String description;
    final String pubDate;

    AudioItem(AudioItemBuilder builder) {
        this(builder, "", "");
    }

    /**
     * The description and publication date come with the playlist, not from the builder.
     */
    AudioItem(AudioItemBuilder builder, String description, String pubDate) {
        this.title = builder.title;
        this.url = builder.url;
        this.path = builder.path;
        this.sourceType = builder.sourceType;
        this.album = builder.album;
        this.artist = builder.artist;
        this.artworkUrl = builder.artworkUrl;
        this.durationMs = builder.durationMs;
        this.description = description;
        this.pubDate = pubDate;
    }

    AudioItem(Parcel parcel) {
        this.title = parcel.readString();
        this.url = parcel.readString();
        this.path = parcel.readString();
        this.sourceType = AudioSourceType.valueOf(parcel.readString());
        this.album = parcel.readString();
        this.artist = parcel.readString();
        this.artworkUrl = parcel.readString();
        this.durationMs = parcel.readInt();
        this.description = parcel.readString();
        this.pubDate = parcel.readString();
    }

    static AudioItem empty() {
        return new AudioItemBuilder().build();
    }

    /**
     * True when both are null or both name the same url.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        return other != null && url.equals(other.url);
    }

    boolean matches(AudioItem other) {
        return isSameAs(other);
    }

    String getUri() {
        return url;
    }

    String getUrl() {
        return url;
    }

    String getId() {
        return url;
    }

    /**
     * Live streams poll their metadata from the url they play.
     */
    String getStreamUrl() {
        return url;
    }

    String getTitle() {
        return title;
    }

    /**
     * The title, or the url when there is no title.
     */
    String getDisplayTitle() {
        return title.length() > 0 ? title : url;
    }

    String getDescription() {
        return description;
    }

    String getPubDate() {
        return pubDate;
    }

    String getAlbum() {
        return album;
    }

    String getArtist() {
        return artist;
    }

    /**
     * A podcast episode's author is its artist.
     */
    String getAuthor() {
        return artist;
    }

    /**
     * Episodes carry no composer.
     */
    String getComposer() {
        return "";
    }

    /**
     * In seconds.
     */
    int getDuration() {
        return durationMs / 1000;
    }

    AudioSourceType getTrackType() {
        return sourceType;
    }

    AudioSourceType getSource() {
        return sourceType;
    }

    boolean isAsset() {
        return sourceType == AudioSourceType.ASSET;
    }

    boolean isLocalFile() {
        return sourceType == AudioSourceType.FILE;
    }

    boolean isRemote() {
        return !sourceType.isLocal();
    }

    boolean isLiveStream() {
        return sourceType.isLiveStream();
    }

    /**
     * Remote tracks, live streams included, come through the cache service.
     */
    boolean isCacheable() {
        return isRemote();
    }

    /**
     * Only remote files can be downloaded whole.
     */
    boolean isDownloadable() {
        return sourceType == AudioSourceType.URI;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(url);
        parcel.writeString(path);
        parcel.writeString(sourceType.name());
        parcel.writeString(album);
        parcel.writeString(artist);
        parcel.writeString(artworkUrl);
        parcel.writeInt(durationMs);
        parcel.writeString(description);
        parcel.writeString(pubDate);
    }
}
