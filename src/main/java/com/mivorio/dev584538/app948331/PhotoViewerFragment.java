package com.mivorio.dev584538.app948331;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of the photo screen: the photo (through the shared {@link ImageLoader}), its title
 * and its caption, which can be hidden. A long press on the photo opens the screen's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";

    /** Passed in by newInstance; a fragment the system recreates has none and uses the shared one. */
    private ImageLoader imageLoader;
    private TextView captionView;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsVisible, ImageLoader imageLoader) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        fragment.imageLoader = imageLoader;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.photo_viewer_page, container, false);
        Bundle args = getArguments();
        String assetPath = args.getString(ARG_ASSET_PATH);

        ImageView photo = root.findViewById(R.id.photo);
        // The tag names the photo this view waits for (see ImageLoadTask).
        photo.setTag(assetPath);
        BitmapDrawable cached = imageLoader.loadDrawable(assetPath, new ImageLoadTask(photo, assetPath));
        if (cached != null) {
            photo.setImageDrawable(cached);
        }
        registerForContextMenu(photo);

        ((TextView) root.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        captionView = root.findViewById(R.id.photo_caption);
        captionView.setText(args.getString(ARG_CAPTION));
        setCaptionsVisible(args.getBoolean(ARG_CAPTIONS_VISIBLE, true), true);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionView = null;
    }

    /**
     * Shows or hides the caption; the view is updated when the state changes or forceRefresh is
     * set. The state is kept in the arguments, so a page without a view yet, or one the system
     * recreates, applies it when it creates its view.
     */
    public void setCaptionsVisible(boolean visible, boolean forceRefresh) {
        boolean changed = visible != getArguments().getBoolean(ARG_CAPTIONS_VISIBLE, true);
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (captionView != null && (changed || forceRefresh)) {
            boolean show = visible && !TextUtils.isEmpty(captionView.getText());
            captionView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
