package com.mivorio.dev584538.app948331;

/**
 * What TrackResolver found for a track: whether it succeeded and, when the track has one, the
 * path of its local file (null for a track with no local file, such as a stream).
 */
final class TrackResult {
    final boolean success;
    final String path;

    TrackResult(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
