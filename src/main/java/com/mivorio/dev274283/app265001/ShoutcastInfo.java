package com.mivorio.dev274283.app265001;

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
        ShoutcastStatusTask task = new ShoutcastStatusTask(listener);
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
                if (window.endsWith(STREAM_TITLE)) {
                    title = new StringBuilder();
                }
            } else if (window.endsWith(TITLE_END)) {
                // Drop the closing quote already taken in.
                title.setLength(title.length() - 1);
                return title.toString();
            } else {
                title.append(c);
            }
        }
        return null;
    }
}
