package com.mivorio.dev274283.app265001;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's state as its Shoutcast (v1) server reports it on the status page /7.html:
 * "listeners,status,peak,max,unique,bitrate,songtitle". Also reads the stream's own ICY metadata.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(false, "");
    private static final String STREAM_TITLE = "StreamTitle='";
    private static final String TITLE_END = "';";

    final boolean online;
    final String songTitle;

    ShoutcastInfo(boolean online, String songTitle) {
        this.online = online;
        this.songTitle = songTitle;
    }

    /**
     * The one "no info" value; callers compare it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    final boolean isOnline() {
        return this.online;
    }

    final String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Fetches the status page of the stream's host in the background; answers on the main thread.
     */
    static Cancelable request(String streamUrl, ShoutcastInfoListener listener) {
        StatusTask task = new StatusTask(listener);
        task.execute(streamUrl);
        return task;
    }

    /**
     * Reads the stream with ICY metadata on and answers the StreamTitle of its first metadata block.
     */
    static Cancelable requestStreamTitle(String streamUrl, IcyMetadataListener listener) {
        StreamTitleTask task = new StreamTitleTask(listener);
        task.execute(streamUrl);
        return task;
    }

    /**
     * The status page's body, its tags stripped; the song title is the last field and may hold
     * commas.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        return new ShoutcastInfo("1".equals(fields[1].trim()), fields[6]);
    }

    /**
     * Scans a metadata block such as "StreamTitle='Artist - Song';StreamUrl='';" with a ring buffer
     * holding the last characters read; null when it has no StreamTitle.
     */
    static String findStreamTitle(String metadata) {
        CharRingBuffer window = new CharRingBuffer(STREAM_TITLE.length());
        StringBuilder title = null;
        for (int i = 0; i < metadata.length(); i++) {
            char c = metadata.charAt(i);
            window.addLast(c);
            if (title == null) {
                if (window.startsWith(STREAM_TITLE)) {
                    title = new StringBuilder();
                }
            } else if (window.startsWith(TITLE_END)) {
                // Drop the closing quote already taken in.
                title.setLength(title.length() - 1);
                return title.toString();
            } else {
                title.append(c);
            }
        }
        return null;
    }

    private static final class StatusTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {
        private final ShoutcastInfoListener listener;

        StatusTask(ShoutcastInfoListener listener) {
            this.listener = listener;
        }

        @Override
        protected ShoutcastInfo doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                URL stream = new URL(urls[0]);
                URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
                connection = (HttpURLConnection)status.openConnection();
                // A Shoutcast v1 server serves the page only to browsers, the stream to anything else.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
                reader.close();
                return parse(page.toString());
            } catch (IOException e) {
                return EMPTY;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(ShoutcastInfo info) {
            this.listener.onShoutcastInfo(info);
        }
    }

    private static final class StreamTitleTask extends AsyncTask<String, Void, String[]> implements Cancelable {
        private final IcyMetadataListener listener;

        StreamTitleTask(IcyMetadataListener listener) {
            this.listener = listener;
        }

        @Override
        protected String[] doInBackground(String... urls) {
            HttpURLConnection connection = null;
            String title = null;
            String stationName = null;
            try {
                connection = (HttpURLConnection)new URL(urls[0]).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                DataInputStream in = new DataInputStream(connection.getInputStream());
                stationName = connection.getHeaderField("icy-name");
                String metaInt = connection.getHeaderField("icy-metaint");
                if (metaInt != null) {
                    // icy-metaint audio bytes, then one length byte (in 16-byte units) and the block.
                    in.readFully(new byte[Integer.parseInt(metaInt.trim())]);
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    title = findStreamTitle(new String(block, "UTF-8"));
                }
                in.close();
            } catch (IOException | NumberFormatException e) {
                // Answer what was read so far.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return new String[] { title, stationName };
        }

        @Override
        protected void onPostExecute(String[] result) {
            this.listener.onIcyMetadata(result[0], result[1]);
        }
    }
}
