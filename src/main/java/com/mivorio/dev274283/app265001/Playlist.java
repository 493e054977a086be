package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's tracks with the current track, the repeat and shuffle modes and the player state.
 * The id is the asset folder of the podcast's bundled tracks; playlists are the same list when
 * their ids are equal. A current index of -1 means no track.
 */
public final class Playlist implements Parcelable {
    public static final Parcelable.Creator<Playlist> CREATOR = new PlaylistCreator();

    final String id;
    final String title;
    final String description;
    final String imageUrl;
    final String link;
    final PlaylistSource source;
    final String ownerClass;
    final String ownerName;
    final List<AudioItem> items;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    private int currentIndex;
    private PlayerState state = PlayerState.Stopped;

    Playlist(PlaylistBuilder builder) {
        this.id = builder.path;
        this.title = builder.title;
        this.description = builder.description;
        this.imageUrl = builder.imageUrl;
        this.link = builder.url;
        this.source = builder.source;
        this.ownerClass = builder.episodeClass;
        this.ownerName = builder.ownerName;
        this.items = new ArrayList<AudioItem>(builder.items);
        this.shuffleMode = builder.shuffleMode;
        this.repeatMode = builder.repeatMode;
        this.currentIndex = builder.currentIndex;
    }

    /**
     * The playlist read back from its saved file.
     */
    Playlist(PlaylistCache cache, Context context) {
        this(cache.builder);
    }

    Playlist(Parcel parcel) {
        this.id = parcel.readString();
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.imageUrl = parcel.readString();
        this.link = parcel.readString();
        this.source = PlaylistSource.valueOf(parcel.readString());
        this.ownerClass = parcel.readString();
        this.ownerName = parcel.readString();
        this.items = new ArrayList<AudioItem>();
        parcel.readTypedList(this.items, AudioItem.CREATOR);
        this.shuffleMode = ShuffleMode.valueOf(parcel.readString());
        this.repeatMode = RepeatMode.valueOf(parcel.readString());
        this.currentIndex = parcel.readInt();
        this.state = PlayerState.valueOf(parcel.readString());
    }

    /**
     * The podcast's playlist is expandable when the app ships its track arrays, which the
     * playlist manager expands into the list.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Podcast5295_track_files).length > 0;
    }

    /**
     * Logs where the playlist is being synchronised from.
     */
    static void trace() {
        Log.v("Playlist", "sync", new Throwable());
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getLink() {
        return link;
    }

    /**
     * The asset folder of the podcast's bundled tracks, whose urls are file names in it.
     */
    String getFolder() {
        return id;
    }

    /**
     * The class name of the episode screen that shows this list's tracks.
     */
    String getOwnerClass() {
        return ownerClass;
    }

    /**
     * The simple name of the screen that built this list.
     */
    String getOwnerName() {
        return ownerName;
    }

    int size() {
        return items.size();
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri))
                return i;
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track and returns true when the current index points at a track to play.
     * MANUAL always moves, wrapping at the end. COMPLETED follows the repeat mode: ONE_TRACK stays,
     * ALL_TRACKS wraps and OFF stops at the end.
     */
    boolean next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        if (currentIndex + 1 < count) {
            currentIndex = currentIndex < 0 ? 0 : currentIndex + 1;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last.
     */
    boolean previous() {
        int count = items.size();
        if (count == 0)
            return false;
        currentIndex = currentIndex > 0 ? currentIndex - 1 : count - 1;
        return true;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    PlayerState getPlayerState() {
        return state;
    }

    PlayerState getState() {
        return state;
    }

    void setState(PlayerState state) {
        this.state = state;
    }

    /**
     * Same list: the ids are equal.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && isSamePlaylist(other.id);
    }

    boolean isSamePlaylist(String playlistId) {
        return id.equals(playlistId);
    }

    boolean hasSameId(Playlist other) {
        return isSamePlaylist(other);
    }

    boolean matches(Playlist other) {
        return isSamePlaylist(other);
    }

    /**
     * Same instance.
     */
    boolean isIdentical(Playlist other) {
        return this == other;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(imageUrl);
        parcel.writeString(link);
        parcel.writeString(source.name());
        parcel.writeString(ownerClass);
        parcel.writeString(ownerName);
        parcel.writeTypedList(items);
        parcel.writeString(shuffleMode.name());
        parcel.writeString(repeatMode.name());
        parcel.writeInt(currentIndex);
        parcel.writeString(state.name());
    }
}
