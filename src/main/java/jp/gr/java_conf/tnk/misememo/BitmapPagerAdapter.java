/*
 * Supplies ViewPager pages for stored photos: callers append photo ids with addBitmapId, and the
 * pager asks for one page per id in that order. Each page is a new ZoomImageView whose bitmap is
 * decoded from the database bytes when the page is created, and the page last made primary is kept
 * so callers can reach the visible view.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Shows stored photos by id, one ZoomImageView per page, decoding each page from ShopDatabase
 * only when the pager creates it.
 */
class BitmapPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ShopDatabase dataSource;
    /**
     * Page order follows insertion order, so position n shows the photo with the nth added id, and
     * getCount reports this list's size.
     */
    private final ArrayList<Long> bitmapIds;
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    private ZoomImageView currentView;

    public BitmapPagerAdapter(Context ctx, ShopDatabase data) {
        super();
        context = ctx;
        dataSource = data;
        bitmapIds = new ArrayList<>();
    }

    /**
     * Returns null when loadPhoto gives no bytes, so that page shows an empty image view rather
     * than failing.
     */
    private Bitmap decodeBitmap(long key) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] image = dataSource.loadPhoto(key);
        return (image != null) ? BitmapFactory.decodeByteArray(image, 0, image.length, options) : null;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Bitmap bitmap = decodeBitmap(bitmapIds.get(position));
        ZoomImageView photoView = new ZoomImageView(context);
        photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        photoView.setImageBitmap(bitmap);
        container.addView(photoView);
        return photoView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return bitmapIds.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key is the view added in instantiateItem, so it can be removed directly.
        container.removeView((View)object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        currentView = (ZoomImageView)object;
        super.setPrimaryItem(container, position, object);
    }

    public void addBitmapId(@NonNull Long key) {
        bitmapIds.add(key);
    }

    public ZoomImageView getCurrentView() {
        return currentView;
    }
}
