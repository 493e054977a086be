/*
 * Saves a playlist as one UTF-8 JSON object and reads it back: writeTo serialises the Playlist
 * given to the constructor together with the current time, and loadFromFile parses a file into a
 * PlaylistBuilder and its saved timestamp. A load reports progress through taskState, moving from
 * PENDING to RUNNING and then to DONE or ERROR. It checks for CANCELLED before reading, after each
 * chunk, before parsing and before marking DONE. The key and enum names that writeTo writes are
 * the ones loadFromFile requires, so the two methods must change together.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A playlist saved as a JSON file in the app's files, with the time it was written. The playlist
 * manager may set taskState to CANCELLED from the main thread while a load runs.
 */
final class PlaylistCache {
    /**
     * volatile so that a CANCELLED set from another thread is seen by the loading loop at its next
     * check.
     */
    volatile TaskState taskState = TaskState.PENDING;
    /**
     * Milliseconds since the epoch: writeTo sets it to the save time, and loadFromFile sets it to
     * the time stored in the file.
     */
    long timestamp;
    private Playlist playlist;
    // The playlist read by loadFromFile; Playlist(PlaylistCache, Context) builds it.
    PlaylistBuilder builder;

    PlaylistCache() {
    }

    PlaylistCache(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isCancelled() {
        return taskState == TaskState.CANCELLED;
    }

    /**
     * Reads the named file. A missing file throws FileNotFoundException and a failed read an
     * IOException; content that is not a saved playlist leaves taskState ERROR.
     */
    void loadFromFile(Context context, String filename) throws IOException {
        // If cancelled before the start, it returns with CANCELLED kept and opens no file.
        if (isCancelled())
            return;
        taskState = TaskState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Opened before the try, so a missing file throws with nothing to close and leaves
        // taskState RUNNING.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // A cancel between 8192-byte chunks stops the read, and the check below then skips
            // parsing the partial bytes.
            while ((count = in.read(buffer)) != -1 && !isCancelled())
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        if (isCancelled())
            return;
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // Every key is required: a missing one makes getString or getInt throw JSONException,
            // which ends as ERROR.
            PlaylistBuilder read = new PlaylistBuilder(json.getString("id"), json.getString("title"))
                    .setDescription(json.getString("description"))
                    .setImageUrl(json.getString("imageUrl"))
                    .setLink(json.getString("link"))
                    .setSource(PlaylistSource.valueOf(json.getString("source")))
                    .setEpisodeClass(json.getString("ownerClass"))
                    .setShuffleMode(ShuffleMode.valueOf(json.getString("shuffleMode")))
                    .setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")))
                    .setCurrentIndex(json.getInt("currentIndex"));
            read.ownerName = json.getString("ownerName");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItemBuilder itemBuilder = new AudioItemBuilder();
                itemBuilder.url = item.getString("url");
                itemBuilder.title = item.getString("title");
                itemBuilder.path = item.getString("path");
                itemBuilder.sourceType = AudioSourceType.valueOf(item.getString("type"));
                itemBuilder.album = item.getString("album");
                itemBuilder.artist = item.getString("artist");
                itemBuilder.artworkUrl = item.getString("artworkUrl");
                itemBuilder.durationMs = item.getInt("durationMs");
                read.items.add(new AudioItem(itemBuilder, item.getString("description"), item.getString("pubDate")));
            }
            // timestamp and builder are set only once the whole object has parsed, so a failed
            // parse keeps their earlier values.
            timestamp = json.getLong("timestamp");
            // Set even when a cancel came during parsing, so callers must go by taskState rather
            // than by a non-null builder.
            builder = read;
            if (!isCancelled())
                taskState = TaskState.DONE;
        } catch (JSONException e) {
            taskState = TaskState.ERROR;
        } catch (IllegalArgumentException e) {
            // An unknown enum name.
            taskState = TaskState.ERROR;
        }
    }

    /**
     * Writes the playlist as UTF-8 JSON stamped with the current time.
     */
    void writeTo(DataOutputStream out) throws IOException {
        // Stamped before serialising, so timestamp changes even when the write then fails.
        timestamp = System.currentTimeMillis();
        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                // org.json drops a key whose value is null, and loadFromFile then reads such a
                // file as ERROR.
                items.put(new JSONObject()
                        .put("url", item.url)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("pubDate", item.pubDate)
                        .put("path", item.path)
                        .put("type", item.sourceType.name())
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("artworkUrl", item.artworkUrl)
                        .put("durationMs", item.durationMs));
            }
            // Enums are written by name(), so renaming a constant makes valueOf throw on older
            // files, which then load as ERROR.
            JSONObject json = new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.getId())
                    .put("title", playlist.getTitle())
                    .put("description", playlist.getDescription())
                    .put("imageUrl", playlist.getImageUrl())
                    .put("link", playlist.getLink())
                    .put("source", playlist.source.name())
                    .put("ownerClass", playlist.getOwnerClass())
                    .put("ownerName", playlist.getOwnerName())
                    .put("shuffleMode", playlist.getShuffleMode().name())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("items", items);
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // Wrapped so that callers handle a single IOException type.
            throw new IOException(e);
        }
    }
}
