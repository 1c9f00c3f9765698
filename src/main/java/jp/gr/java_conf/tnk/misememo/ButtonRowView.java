/*
 * Builds a horizontally scrolling row of thumbnail views, one per photo id, and reports taps on
 * them to a listener along with the row id and the thumbnail's index. The constructor nests a
 * horizontal LinearLayout inside a HorizontalScrollView. Callers place getScrollView() in their
 * own layout, call setListener, then call createButtons. Each thumbnail is also registered as the
 * callbacks of a loader keyed by the memo id parsed from its photo id, so its image arrives
 * through the LoaderManager.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;

import java.util.EventListener;

class ButtonRowView {
    private final Context context;

    private final HorizontalScrollView scrollView;
    private final LinearLayout container;
    /**
     * Null until setListener is called. The click handlers read this field at tap time, so it must
     * be set before any thumbnail is tapped.
     */
    private ButtonRowListener listener;

    public ButtonRowView(Context context) {
        this.listener = null;
        this.context = context;
        this.scrollView = new HorizontalScrollView(context);
        this.container = new LinearLayout(context);
        this.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.container.setOrientation(LinearLayout.HORIZONTAL);
        this.scrollView.addView(this.container);
    }

    public HorizontalScrollView getScrollView() {
        return this.scrollView;
    }

    /**
     * Appends to the container without clearing it, so a second call adds another set of
     * thumbnails after the first.
     */
    public void createButtons(LoaderManager loaderManager, final long rowId, String[] photoIds, int size) {
        ThumbnailImageView[] thumbs = new ThumbnailImageView[photoIds.length];

        for (int i = 0; i < photoIds.length; ++i) {
            int leftPad = 0;
            int rightPad = 0;
            // Inner edges get 3 px of padding and outer edges none. Three ids give (0,3), (3,3)
            // and (3,0), leaving a 6 px gap between neighbours; a single id gets no padding.
            if (photoIds.length == 1) {
                leftPad = 0;
                rightPad = 0;
            } else if (i == 0) {
                leftPad = 0;
                rightPad = 3;
            } else if (i == photoIds.length - 1) {
                leftPad = 3;
                rightPad = 0;
            } else {
                leftPad = 3;
                rightPad = 3;
            }

            thumbs[i] = new ThumbnailImageView(this.context);
            thumbs[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            thumbs[i].setPadding(leftPad, 0, rightPad, 0);
            thumbs[i].setClickable(true);
            thumbs[i].setTag(i);
            thumbs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(rowId, ((Integer)view.getTag()).intValue());
                }
            });
            thumbs[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return listener.onItemLongClick(rowId, ((Integer)view.getTag()).intValue());
                }
            });
            thumbs[i].setTag(i);
            thumbs[i].setSource(photoIds[i], size);
            // The loader id is the parsed memo id narrowed to int, and forceLoad starts a load
            // right away.
            int memoId = (int)MemoArchive.parseId(photoIds[i]);
            loaderManager.initLoader(memoId, null, thumbs[i]).forceLoad();
            this.container.addView(thumbs[i]);
        }

    }

    public void setListener(ButtonRowListener listener) {
        this.listener = listener;
    }

    public interface ButtonRowListener extends EventListener {
        void onItemClick(long rowId, int index);

        boolean onItemLongClick(long rowId, int index);
    }
}
