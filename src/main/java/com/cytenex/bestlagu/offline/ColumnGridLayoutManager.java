package com.cytenex.bestlagu.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom GridLayoutManager that allows variable span counts.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // Number of span counts tried, starting with the supplied one.
    private static final int MAX_NUM_COLUMN_ADJUSTMENTS = 9;

    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerView;
    /**
     * Mirrors the last value given to setSpanCount().
     */
    protected int spanCount;
    /**
     * The span count supplied to the constructor; every computation starts from it, so a
     * re-attach does not start from the adjusted value.
     */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // At attach time the width is usually 0, so the real computation runs later from
        // GlobalLayoutListener.
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Calculates the number of spans for this grid, attempting to keep the width of each span as
     * close as possible to the screen width divided by the supplied span count.
     *
     * This method needs the RecyclerView owning this layout manager for it to succeed. Without
     * one, or before that view has been laid out, the spanCount value is echoed; in the latter
     * case the span count is computed again once the layout is done.
     *
     * @param spanCount The initial value for the number of spans.
     *
     * @return The computed span count.
     */
    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;
        RecyclerView rv = recyclerView.get();
        if (rv != null) {
            if (rv.getWidth() != 0) {
                Context ctx = rv.getContext();
                if (DisplayUtils.canAdjustColumns(ctx)) {
                    int rvWidth = rv.getWidth();
                    int screenWidth = DisplayUtils.getScreenWidth(ctx);
                    // Get the smallest difference between this fraction of the screen width and the
                    // width of n-span, trying n from the supplied span count upwards and stopping
                    // as soon as the difference grows.
                    int targetColumnWidth = screenWidth / spanCount;

                    int diff, adjustedDiff, n;
                    adjustedDiff = diff = Integer.MAX_VALUE;
                    // Tries at most nine counts, spanCount to spanCount + 8. Equal differences
                    // neither win nor stop the loop. Example: screen 1080, spanCount 2, width 2000
                    // gives a target of 540. n = 2, 3, 4, 5 give 1000, 666, 500, 400, with
                    // differences 460, 126, 40, 140, so the result is 4.
                    for (n = spanCount; (n - spanCount) < MAX_NUM_COLUMN_ADJUSTMENTS; n++) {
                        diff = Math.abs(rvWidth / n - targetColumnWidth);
                        if (diff < adjustedDiff) {
                            adjustedDiff = diff;
                            result = n;
                        } else if (diff > adjustedDiff) {
                            break;
                        }
                    }
                }
                else {
                    result = spanCount;
                }
            }
            else {
                // Wait for the parent view to be laid out and then do this.
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(rv));
            }
        }

        return result;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed before recomputing, so each registration runs once; setSpanCount() can
                // trigger another layout pass.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
