package com.mivorio.dev584538.app948331;

import android.widget.Toast;

final class Audio507825$19 implements Runnable
{
Audio507825 audio;

Audio507825$19(final Audio507825 audio) {
    this.audio = audio;
}

/**
 * Closes dialog 3 and shows a long toast; no track state is touched.
 */
@Override
public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
}
}
