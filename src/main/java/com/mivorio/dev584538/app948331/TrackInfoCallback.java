package com.mivorio.dev584538.app948331;

/** Receives a track's tags on the main thread; the info is null when the file could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
