/*
 * Pages horizontally through the children of its single LinearLayout child, snapping to one page
 * at a time. onTouch records the raw x of a gesture's first move. On release, a swipe longer than
 * a tenth of pageWidth steps the page by one and tells the listener, then the current page is
 * smooth-scrolled to the center. setCurrentPage jumps directly and does not notify the listener.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

final class SnapScrollView extends HorizontalScrollView implements View.OnTouchListener {
    private int currentPage;
    /**
     * This is -1 only until the first gesture; later gestures rely on firstTouch, which each
     * release sets back to true.
     */
    private float touchStartX = -1.0F;
    private OnPageChangeListener pageListener;
    private boolean firstTouch;
    private int pageWidth;

    public SnapScrollView(Context context, AttributeSet attrs, int pageWidth) {
        super(context, null);
        this.pageWidth = pageWidth;
        this.setOnTouchListener(this);
    }

    private int getPageCount() {
        return ((LinearLayout) this.getChildAt(0)).getChildCount();
    }

    private void scrollToCurrentPage() {
        int pageCount = this.getPageCount();
        if (pageCount != 0) {
            // Clamps into range; for example, 3 pages and page 5 give page 2.
            this.currentPage = Math.max(0, Math.min(pageCount - 1, this.currentPage));
            View v = ((LinearLayout) this.getChildAt(0)).getChildAt(this.currentPage);
            // For example, a 1000-pixel-wide view with no padding and a page at left 1200 that is
            // 800 wide scrolls to 1200 - (1000 - 800) / 2 = 1100.
            int left = v.getLeft();
            int width = v.getRight() - left;
            // Center the current page horizontally
            this.smoothScrollTo(left - (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight() - width) / 2, 0);
        }
    }

    public final int getCurrentPage() {
        return this.currentPage;
    }

    public final void setCurrentPage(int page) {
        this.currentPage = page;
        this.scrollToCurrentPage();
    }

    public final void setPageListener(OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent me) {
        boolean handled = false;
        int touchX = (int) me.getRawX();
        if (this.touchStartX == -1.0F) {
            this.firstTouch = true;
        }
        switch (me.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (this.firstTouch) {
                    this.touchStartX = touchX;
                    this.firstTouch = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap without a move has no start of its own, so it flips nothing
                if (this.firstTouch) {
                    this.touchStartX = touchX;
                }
                this.firstTouch = true;
                // A swipe longer than a tenth of the page width flips the page
                int slop = this.pageWidth / 10;
                // For example, a pageWidth of 500 gives a slop of 50, so a start at 400 and a
                // release at 300 moves 100 left and goes to the next page unless this is already
                // the last.
                if (this.touchStartX - touchX > slop) {
                    if (this.currentPage < this.getPageCount() - 1) {
                        ++this.currentPage;
                        if (this.pageListener != null) {
                            this.pageListener.onPageChanged(this.currentPage);
                        }
                    }
                } else if (touchX - this.touchStartX > slop && this.currentPage > 0) {
                    --this.currentPage;
                    if (this.pageListener != null) {
                        this.pageListener.onPageChanged(this.currentPage);
                    }
                }
                this.scrollToCurrentPage();
                // Consuming the release stops the scroll view's own fling, so only the snap scroll
                // moves it; moves return false and scroll normally.
                handled = true;
                break;
        }
        return handled;
    }

    public interface OnPageChangeListener {
        void onPageChanged(int page);
    }

}
