package com.zalvorio.musikdj2019;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that, where {@link DisplayUtils#useAdaptiveColumns} allows it,
 * picks the span count whose column width comes nearest to the reference width
 * divided by the given span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	
    /**
     * The base span count, kept current by setSpanCount; adaptive recomputes start from it.
     */
    protected int spanCount;
    /**
     * A weak reference so the view is not held after it goes away. It is empty until attached, and
     * computeSpanCount then returns its input.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    
    /**
     * Returns spanCount unchanged when detached, not yet laid out, or when adaptive columns are
     * off. spanCount must be above 0.
     */
    protected final int computeSpanCount(int spanCount) {

        int newSpanCount = spanCount;
        final RecyclerView rv = recyclerView.get();
        if (rv == null) {
        	return newSpanCount;
        }
        
        int width = rv.getWidth();
        // Not laid out yet: compute again once the layout is done
        if (width == 0) {
            // The listener removes itself on its first call and recomputes then.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
        	
        	return newSpanCount;
        }
        
        Context context = rv.getContext();
        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return newSpanCount;
        }

        width = rv.getWidth();
        // With reference width 1080, spanCount 2 and view width 1440: target 540, span 2 gives 720
        // (off by 180), span 3 gives 480 (off by 60), span 4 gives 360 (off by 180, worse), so the
        // result is 3.
        final int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
        // Try the span counts from spanCount up to spanCount + 8
        int bestMatch = Integer.MAX_VALUE;
        int previousDiff = bestMatch;
        for (int i = 0; i < 9; i++) { 
        	int span_it = spanCount + i;
            int match = Math.abs(width / span_it - targetColumnWidth);
            if (match < bestMatch) {
                bestMatch = match;
                newSpanCount = span_it;
            }
            else if (match > previousDiff) {
                // since we are not getting any better, it's time to quit
                break;
            }

            previousDiff = match;
            
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
       
    	super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // This value is the base of every computation; recomputed counts are applied without
        // changing it.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView rv) {
            this.recyclerView = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
        	
        	RecyclerView rv = recyclerView;
        	// Before Jelly Bean the removal method has the older name.
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
