package com.mivorio.dev584538.app948331;

/**
 * One track of a playlist.
 */
final class AudioItem {
    /** The track URL. */
    final String id;
    /** The track type (e.g. a file or a stream). */
    final String type;
    final String title;
    final String description;

    AudioItem(final String id, final String type, final String title, final String description) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
    }
}
