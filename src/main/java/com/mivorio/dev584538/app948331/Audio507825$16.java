package com.mivorio.dev584538.app948331;

final class Audio507825$16 implements TrackResolver.Listener
{
Audio507825 audio;
AudioItem item;

Audio507825$16(final Audio507825 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void onResult(final TrackResult trackResult) {
    Audio507825.handleTrackResult(this.audio, this.item, trackResult);
}

@Override
public final void onMessage(final String s, final int n) {
    // Only codes -1 and -3 are kept, as the error text shown later; every other code is ignored
    // and leaves errorMessage unchanged.
    switch (n) {
        case -1:
        case -3: {
            this.audio.errorMessage = s;
            break;
        }
    }
}
}
