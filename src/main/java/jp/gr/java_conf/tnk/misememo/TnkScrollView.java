/*
 * Notifies listeners when vertical scrolling reaches the bottom or the top, with one 300 ms
 * throttle shared between them. Bottom is tested first, as viewHeight + y >= childHeight, e.g. an
 * 800 px view over a 2000 px child fires at y = 1200.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class TnkScrollView extends ScrollView {

    private BottomListener bottomListener;
    private TopListener topListener;
    private long lastScrollTime = 0;

    public TnkScrollView(Context context, AttributeSet attrs) {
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
            // Top fires only when the bottom test fails. So with a bottom listener set and a child
            // no taller than the view, y = 0 reports bottom, never top.
            if (bottomListener != null && getHeight() + y >= topView.getHeight()) {
                bottomListener.onScrollToBottom(this);
                lastScrollTime = currentTime;
            } else if (topListener != null && y == 0) {
                topListener.onScrollToTop(this);
                lastScrollTime = currentTime;
            }
        }
    }

    public interface BottomListener {
        void onScrollToBottom(TnkScrollView view);
    }

    public void setScrollToBottomListener(BottomListener listener) {
        this.bottomListener = listener;
    }

    public interface TopListener {
        void onScrollToTop(TnkScrollView view);
    }

    public void setScrollToTopListener(TopListener listener) {
        this.topListener = listener;
    }
}
