package com.mivorio.dev274283.app265001;

/**
 * Parser of playlist files; a PlaylistBuilder made for it collects the parsed entries.
 */
final class PlaylistParser {
}
