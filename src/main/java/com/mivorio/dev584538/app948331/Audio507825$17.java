package com.mivorio.dev584538.app948331;

final class Audio507825$17 implements TrackInfoCallback
{
Audio507825 audio;
AudioItem item;

Audio507825$17(final Audio507825 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
}

/**
 * Clears the pending dialog 3, then fills the track fields before dialog 2 is shown, so that
 * dialog reads the new values.
 */
@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    Audio507825.resetTrackState(this.audio);
    this.audio.itemId = this.item.id;
    // A null result still opens the dialog, with empty title, artist and album rather than null
    // fields.
    if (trackInfo != null) {
        this.audio.trackTitle = trackInfo.title;
        this.audio.trackArtist = trackInfo.artist;
        this.audio.trackAlbum = trackInfo.album;
    }
    else {
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
    }
    // trackExtra is always cleared, whether or not info arrived.
    this.audio.trackExtra = "";
    this.audio.itemType = this.item.type;
    Audio507825.refreshTrackViews(this.audio);
    this.audio.loaded = true;
    Audio507825.prepareTrackDialog(this.audio);
    this.audio.showDialog(2);
}
}
