package com.mivorio.dev584538.app948331;

/**
 * Told which photo of a list was tapped.
 */
public interface PhotoClickListener {
    /** @param position the adapter position of the tapped photo (NO_POSITION while it is removed) */
    void onPhotoClick(int position);
}
