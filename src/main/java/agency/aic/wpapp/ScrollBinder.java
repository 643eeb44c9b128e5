/*
 * A ScrollView that reports each scroll change to an optional listener as the change in position
 * since the previous callback, rather than as the absolute offsets.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

@SuppressWarnings("unused")
public class ScrollBinder extends ScrollView {
    private ScrollListener scrollListener;

    public ScrollBinder(Context context) {
        super(context);
    }

    public ScrollBinder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollBinder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, the view scrolls normally and nothing is reported. A move of the
        // top offset from 100 to 130 reports dx 0 and dy 30.
        if (scrollListener != null) {
            int dx = l - oldl;
            int dy = t - oldt;
            scrollListener.onScrolled(dx, dy);
        }
    }
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    /**
     * Replaces any earlier listener; passing null stops reporting.
     */
    public void setOnScrollChangedListener(ScrollListener aScrollListener) {
        scrollListener = aScrollListener;
    }

    public interface ScrollListener {
        public void onScrolled(int dx, int dy);
    }
}
