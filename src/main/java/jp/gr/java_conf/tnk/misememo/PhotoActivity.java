/*
 * Full-screen photo viewer. It takes comma-separated photo ids in the "photo" extra, a start index
 * in "posi" and an optional "full" flag that hides the thumbnail strip. A LockablePager shows one
 * photo per page. In portrait a horizontal thumbnail strip is used and in landscape a vertical
 * one. Thumbnails are built in batches when the strip is scrolled to its end. Tapping a thumbnail
 * turns the pager to that page, and swiping the pager scrolls the strip to the matching thumbnail.
 * The current position is saved across recreation and takes priority over the intent's start
 * index.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class PhotoActivity extends FragmentActivity implements View.OnTouchListener, View.OnClickListener {

    private int loadedCount;
    private boolean horizontal;
    private int position;
    private ShopDatabase store;
    /**
     * Raw list of Long ids, null until loadPhotos parses the intent. Index i is both the pager
     * page and the thumbnail tag.
     */
    private ArrayList photoIds;
    private TnkHorizontalScrollView horizontalScroll;
    private TnkScrollView verticalScroll;
    private LinearLayout thumbContainer;
    private LockablePager pager;
    private ImageButton closeButton;
    /**
     * Allocated at photo-count length when the first batch is built; entries beyond loadedCount
     * stay null.
     */
    private ImageView[] thumbs = null;

    /**
     * Decodes the stored bytes for the i-th id, or returns null when the store has no photo for
     * it.
     */
    private Bitmap loadBitmap(int i) {
        Bitmap image;
        BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] photo = store.loadPhoto((long) photoIds.get(i));
        if (photo != null) {
            image = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
        } else {
            image = null;
        }
        return image;
    }

    /**
     * Scales the longer side to thumbSize and keeps the aspect ratio; square images take the else
     * branch and become thumbSize on both sides. Example: a 4000x3000 photo with thumbSize 267
     * becomes 267 wide and (3000/4000)*267 = 200 high. A missing photo yields null, which leaves
     * the ImageView empty.
     */
    private Bitmap loadScaledBitmap(int i, int thumbSize) {
        Bitmap originalImage;
        Bitmap scaledImage;
        originalImage = loadBitmap(i);
        if (originalImage != null) {
            int scaledWidth = 0;
            int scaledHeight = 0;
            if (originalImage.getWidth() > originalImage.getHeight()) {
                scaledWidth = thumbSize;
                scaledHeight = (int) ((float) originalImage.getHeight() / originalImage.getWidth() * scaledWidth);
            } else {
                scaledHeight = thumbSize;
                scaledWidth = (int) ((float) originalImage.getWidth() / originalImage.getHeight() * scaledHeight);
            }
            scaledImage = Bitmap.createScaledBitmap(originalImage, scaledWidth, scaledHeight, true);
        } else {
            scaledImage = null;
        }
        return scaledImage;
    }

    /**
     * -1 means the ids have not been parsed yet; loadPhotos uses this to parse them only once.
     */
    private int getPhotoCount() {
        return (photoIds != null ? photoIds.size() : -1);
    }

    private void showPage(int targetItem) {
        pager.setCurrentItem(targetItem);
    }

    /**
     * Ids are added in list order, so page i of the pager shows photoIds entry i.
     */
    private void setupAdapter() {
        BitmapPagerAdapter adapter = new BitmapPagerAdapter(this, store);
        for (Object id : photoIds) {
            adapter.addBitmapId((Long) id);
        }
        pager.setAdapter(adapter);
    }

    /**
     * Adds up the size of each earlier thumbnail plus the 3 px gap to get the scroll offset of
     * thumbnail i. The strip scrolls only when that thumbnail lies outside the visible area. If a
     * thumbnail at or before i has not been built yet, the lookup returns null and the resulting
     * exception is caught, leaving the scroll unchanged.
     */
    private void scrollToThumb(int i) {
        int destination = 0;
        int[] coords = new int[2];
        try {
            if (horizontal) {
                ImageView thumb;
                final int gap = 3;  // [px]
                for (int index = 0; index < i; index++) {
                    thumb = horizontalScroll.findViewWithTag(index);
                    destination += (thumb.getWidth() + gap);
                }

                thumb = horizontalScroll.findViewWithTag(i);
                thumb.getLocationInWindow(coords);
                // Off-screen means it starts left of the window, or its right edge would pass the
                // strip's visible width.
                if ((coords[0] < 0) || ((horizontalScroll.getWidth() - thumb.getWidth()) < coords[0])) {
                    horizontalScroll.setScrollX(destination);
                }
            } else {
                ImageView thumb;
                final int gap = 3;  // [px]
                for (int index = 0; index < i; index++) {
                    thumb = verticalScroll.findViewWithTag(index);
                    destination += (thumb.getHeight() + gap);
                }

                thumb = verticalScroll.findViewWithTag(i);
                thumb.getLocationInWindow(coords);
                if ((coords[1] < 0) || ((verticalScroll.getHeight() - thumb.getHeight()) < coords[1])) {
                    verticalScroll.setScrollY(destination);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the next batch of columnCount + 1 thumbnails, stopping at the photo count. Every
     * thumbnail is sized from the screen width. Example in portrait on a 1080 px wide screen: 4
     * columns and a batch of 5, with thumbSize (1080 - 3*3)/4 = 267. Once every photo is loaded,
     * end equals loadedCount and nothing happens.
     */
    private void loadMoreThumbs() {
        int columnCount = horizontal ? 4 : 8;
        int photoCount = getPhotoCount();
        int batchSize = columnCount + 1;
        int end = Math.min(loadedCount + batchSize, photoCount) ;
        if (loadedCount < end) {

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            final int gap = 3;  // [px]
            int thumbSize = (metrics.widthPixels - ((columnCount - 1) * gap)) / columnCount;
            // The first batch clears the strip and sizes the thumbs array, which is why loadPhotos
            // resets loadedCount to 0 before reloading.
            if (loadedCount == 0) {
                thumbContainer.removeAllViews();
                thumbs = new ImageView[photoCount];
            }

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            for (int i = loadedCount; i < end; i++) {
                thumbs[i] = new ImageView(this);
                thumbs[i].setLayoutParams(params);
                thumbs[i].setClickable(true);
                thumbs[i].setOnTouchListener(this);
                // The integer tag is how onTouch learns which page to show and how scrollToThumb
                // finds a thumbnail; gap views carry no tag, so they never match.
                thumbs[i].setTag(i);
                thumbs[i].setImageBitmap(loadScaledBitmap(i, thumbSize));

                // A gap view goes before every thumbnail except the first, matching the 3 px gap
                // that scrollToThumb adds per earlier thumbnail.
                if (i != 0) {
                    View gapImage = new View(this);
                    gapImage.setLayoutParams(horizontal ? new ViewGroup.LayoutParams(gap, 1) : new ViewGroup.LayoutParams(1, gap));
                    thumbContainer.addView(gapImage);
                }
                thumbContainer.addView(thumbs[i]);
            }
            loadedCount = end;
        }
    }

    /**
     * The activity closes when the "photo" extra is empty or none of its pieces parse as ids. Ids
     * that fail to parse are skipped.
     */
    private void loadPhotos() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String requestedIDs = bundle.getString("photo");
            if (TextUtils.isEmpty(requestedIDs)) {
                finish();  // 気にせず落とす
            } else {
                // A position restored from saved state keeps priority; the intent's start index is
                // used only when none was restored.
                if (position == -1) {
                    position = bundle.getInt("posi");
                }
                if (getPhotoCount() == -1) {
                    photoIds = new ArrayList();
                    for (String idStr : (requestedIDs).split(",")) {
                        try {
                            long id = Long.parseLong(idStr);
                            photoIds.add(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (photoIds.size() > 0) {
                    // An out-of-range start index falls back to the first photo.
                    if (position > photoIds.size() - 1) {
                        position = 0;
                    }
                    setupAdapter();
                    showPage(position);

                    // 必ずpositionまで読み込み
                    loadedCount = 0;
                    // Builds batches until the current page's thumbnail exists, so scrollToThumb
                    // can reach it. Example: position 12 in portrait (batches of 5) loads 5, 10
                    // and then 15 thumbnails. The loop ends because position has been clamped
                    // below the photo count.
                    do {
                        loadMoreThumbs();
                    } while (loadedCount <= position);
                } else {
                    finish();  // 気にせず落とす
                }
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int targetItem = (int) view.getTag();
            if (targetItem != position) {
                position = targetItem;
                showPage(position);
            }
        }
        // Returning false leaves the event unconsumed, so normal click handling on the thumbnail
        // still runs.
        return false;
    }

    // Swipes only reach the pager while the current page allows it
    public static class LockablePager extends ViewPager {
        public LockablePager(Context context) {
            super(context);
        }

        /**
         * While the current ZoomImageView is zoomed in, touches stay with the image for panning
         * and the pager neither intercepts nor pages.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            BitmapPagerAdapter adapter = (BitmapPagerAdapter) getAdapter();
            ZoomImageView currentView = adapter.getCurrentView();
            if (currentView.isAtMinScale()) {
                return super.onInterceptTouchEvent(event);
            } else {
                return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            BitmapPagerAdapter adapter = (BitmapPagerAdapter) getAdapter();
            ZoomImageView currentView = adapter.getCurrentView();
            if (currentView.isAtMinScale()) {
                return super.onTouchEvent(event);
            } else {
                return false;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When "full" is set, the thumbnail strip is hidden; batches are still built into it.
        boolean full = getIntent().getExtras().getBoolean("full", false);
        LinearLayout container;
        // Portrait uses a horizontal strip that loads more when scrolled to the right; landscape
        // uses a vertical strip that loads more at the bottom.
        horizontal = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        if (horizontal) {
            setContentView(R.layout.activity_photo_portrait);

            horizontalScroll = findViewById(R.id.thumbScrollH);
            horizontalScroll.setScrollToRightListener(new TnkHorizontalScrollView.ScrollToRightListener() {
                @Override
                public void onScrollToRight(TnkHorizontalScrollView scrollView) {
                    loadMoreThumbs();
                }
            });

            container = findViewById(R.id.activity_photo_layout_baseP);
            if (full) {
                horizontalScroll.setVisibility(View.GONE);
            }
        } else {
            setContentView(R.layout.activity_photo_landscape);

            verticalScroll = findViewById(R.id.thumbScrollV);
            verticalScroll.setScrollToBottomListener(new TnkScrollView.BottomListener() {
                @Override
                public void onScrollToBottom(TnkScrollView scrollView) {
                    loadMoreThumbs();
                }
            });

            container = findViewById(R.id.activity_photo_layout_baseL);
            if (full) {
                verticalScroll.setVisibility(View.GONE);
            }
        }

        thumbContainer = findViewById(R.id.thumbInner);

        closeButton = findViewById(R.id.photoClose);
        closeButton.setOnClickListener(this);

        LinearLayout layout = findViewById(R.id.activity_photo_layout_main);
        // The pager is created in code and added to the main layout at full width.
        pager = new LockablePager(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.addView(pager, layoutParams);
        layout.setGravity(Gravity.CENTER);
        layout.setWeightSum(1F);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {}

            @Override
            public void onPageSelected(int page) {
                // Keeps the position and the strip in step with swipes.
                position = page;
                scrollToThumb(page);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

        });

        store = ((MiseApp) getApplication()).getStore();
        position = -1;
        // Restores the position saved by onSaveInstanceState; when there is no saved state it
        // stays -1, so loadPhotos reads the intent's start index.
        if (savedInstanceState != null) {
            try {
                position = savedInstanceState.getInt("posi");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loadPhotos();

        Snackbar.make(container, getString(R.string.hint_swipe), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the intent extra; onCreate reads it back before loadPhotos
        // runs.
        outState.putInt("posi", position);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadPhotos();
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            finish();
        }
    }
}
