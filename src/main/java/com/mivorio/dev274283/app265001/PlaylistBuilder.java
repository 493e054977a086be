package com.mivorio.dev274283.app265001;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field starts as an empty string or an empty list, so none is null before parsing fills
 * them.
 */
final class PlaylistBuilder {
    final PlaylistParser parent;
    String path;
    String title;
    String url;
    String mimeType;
    List items;

    private PlaylistBuilder(PlaylistParser parser) {
        this.parent = parser;
        this.title = "";
        this.url = "";
        this.path = "";
        this.mimeType = "";
        this.items = new ArrayList();
    }

    /**
     * Forwards to the private constructor.
     */
    PlaylistBuilder(PlaylistParser parser, byte unused) {
        this(parser);
    }
}
