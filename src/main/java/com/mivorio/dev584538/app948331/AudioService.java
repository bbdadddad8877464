package com.mivorio.dev584538.app948331;

/**
 * The player side's view of the playlist: it keeps the playlist the playlist manager last
 * handed it and does nothing more.
 */
final class AudioService {
    /** The playlist last handed over by a load or an expansion. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
