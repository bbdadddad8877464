package com.mivorio.dev584538.app948331;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo screen's pager: it can be sent to a page, and remembers that page until the
 * screen sees a page selected and clears {@link #activePage}.
 */
public class PhotoViewPager extends ViewPager {
    /** The page last asked for through showPage, or null once the screen has seen a selection. */
    Integer activePage;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the page at position, scrolling to it when smooth. */
    public void showPage(int position, boolean smooth) {
        activePage = position;
        setCurrentItem(position, smooth);
    }
}
