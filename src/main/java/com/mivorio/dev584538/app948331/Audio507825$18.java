package com.mivorio.dev584538.app948331;

final class Audio507825$18 implements Runnable
{
Audio507825 audio;
AudioItem item;

Audio507825$18(final Audio507825 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
}

/**
 * Fallback path that opens dialog 2 with blank track text; unlike $17, prepareTrackDialog runs
 * before the fields are set.
 */
@Override
public final void run() {
    this.audio.removeDialog(3);
    Audio507825.resetTrackState(this.audio);
    Audio507825.prepareTrackDialog(this.audio);
    this.audio.itemId = this.item.id;
    this.audio.trackTitle = "";
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackExtra = "";
    this.audio.itemType = this.item.type;
    Audio507825.refreshTrackViews(this.audio);
    this.audio.loaded = true;
    this.audio.showDialog(2);
}
}
