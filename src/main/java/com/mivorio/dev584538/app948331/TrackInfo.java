package com.mivorio.dev584538.app948331;

import android.media.MediaMetadataRetriever;

/** A track's title, artist and album as tagged in its file; a missing tag is null. */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    /**
     * Reads the tags of a local file with MediaMetadataRetriever; blocks, so call it off the main
     * thread. Returns null when the file cannot be read.
     */
    static TrackInfo fromFile(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable file.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
