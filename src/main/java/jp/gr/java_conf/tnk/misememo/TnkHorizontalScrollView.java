/*
 * Notifies a listener when scrolling reaches the right edge, at most once per 300 ms. The edge
 * test is childWidth <= x + viewWidth, e.g. a 1000 px child in a 400 px view fires at x = 600. The
 * timestamp moves only when a notification fires, and nothing happens without a child or a
 * listener.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class TnkHorizontalScrollView extends HorizontalScrollView {

    private ScrollToRightListener rightListener;
    private long lastScrollTime = 0;

    public TnkHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        final View topView = getChildAt(0);
        if (topView == null) {
            return;
        }

        final long currentTime = System.currentTimeMillis();

        // 前回の通知から300ミリ秒以上経っていたら通知する
        if(currentTime > lastScrollTime + 300){
            // Uses <= so a position past the exact edge still counts.
            if (rightListener != null && topView.getWidth() <= x + getWidth()) {
                rightListener.onScrollToRight(this);
                lastScrollTime = currentTime;
            }
        }
    }

    public interface ScrollToRightListener {
        void onScrollToRight(TnkHorizontalScrollView view);
    }

    public void setScrollToRightListener(ScrollToRightListener listener) {
        this.rightListener = listener;
    }

    public interface ScrollToLeftListener {
    }

    public void setScrollToLeftListener(ScrollToLeftListener listener) {
        // not implementation
    }
}
