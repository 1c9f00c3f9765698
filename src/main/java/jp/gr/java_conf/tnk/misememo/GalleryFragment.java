/*
 * Shows a square-thumbnail grid and lets the user toggle which items are selected, reporting each
 * click to the host activity. In MediaStore mode, a cursor over device images feeds
 * CursorImageAdapter, and Picasso loads the thumbnails. In id mode, a comma-separated id string
 * feeds IdGridAdapter, whose thumbnails are decoded from stored photo bytes by ThumbnailTask off
 * the main thread and kept in an LRU BitmapCache. onCreate picks the mode from application state
 * and arguments, and onCreateView builds the matching adapter. Both adapters share selectedIds,
 * which callers read through getSelectedIds and isSelectionComplete.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

    /**
     * Only a host context that implements this is stored by onAttach; click handlers in both grids
     * report the clicked tag through it after updating selectedIds.
     */
    public interface SelectionListener {
        void onSelectionToggled(String id);
    }

    private SelectionListener listener;
    private Context context;
    private MiseApp app;
    private ShopDatabase repository;

    private GridView gridView;
    private ListAdapter adapter;
    private TextView emptyView;

    private BitmapCache bitmapCache;
    private int thumbnailSize;

    /**
     * -1 means no memo; taken from app.lastTagId first, and from the "0" argument only when that
     * is -1.
     */
    private long memoId;
    private ShopDatabase.ShopRecord selectedMemo;
    /**
     * Holds Strings, file paths in MediaStore mode and decimal ids in id mode, in click order.
     */
    private ArrayList selectedIds;

    /**
     * When true, each cursor-grid click appends its path without toggling, so the same path can
     * appear more than once.
     */
    private boolean singleSelect;
    /**
     * True when app.notice is non-empty; the id grid then shows notice's ids rather than the
     * memo's.
     */
    private boolean usesIdList;
    /**
     * Whether id-grid clicks change the selection; true whenever lastTagId was set, otherwise
     * equal to usesIdList.
     */
    private boolean toggleSelect;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SelectionListener) {
            this.listener = (SelectionListener) context;
        }
    }

    /**
     * The id is stored under key "0", which onCreate reads only when app.lastTagId is -1.
     */
    public static GalleryFragment newInstance(long memoId) {
        Bundle args = new Bundle();
        GalleryFragment fragment = new GalleryFragment();
        args.putLong("0", memoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        app = (MiseApp) getActivity().getApplication();
        singleSelect = app.isFree();
        repository = app.getStore();
        memoId = app.lastTagId;
        usesIdList = !TextUtils.isEmpty(app.notice);
        // Example: lastTagId 5 gives memoId 5 and toggleSelect true, ignoring arguments; lastTagId
        // -1 with empty notice gives toggleSelect false and memoId from the arguments, or -1
        // without them.
        if (memoId == -1) {
            toggleSelect = usesIdList;
            if (getArguments() != null) {
                memoId = getArguments().getLong("0");
            } else
                memoId = -1;
        } else
            toggleSelect = true;
        // The cache exists exactly in the id-grid modes; MediaStore mode relies on Picasso and
        // leaves bitmapCache null.
        if (memoId != -1 || usesIdList) {
            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            final int memClass = activityManager.getMemoryClass();
            // getMemoryClass is in megabytes, so this is a quarter of it in bytes; a class of 64
            // gives 16,777,216. sizeOf returns byte counts, so the limit is measured in bytes.
            final int cacheSize = 1024 * 1024 * memClass / 4;
            LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
            bitmapCache = new BitmapCache(cache);
        }
        selectedIds = new ArrayList<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        emptyView = v.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        gridView = v.findViewById(R.id.gallery);
        // Runs before any adapter is set so thumbnailSize is known when the first views bind.
        updateColumnCount();
        if (memoId == -1) {
            if (usesIdList)
                populateAdapter();
            else {
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String sortOrder = "_ID desc";
                // All columns, newest _ID first; the flag registers a content observer on the
                // cursor for the adapter.
                Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, sortOrder);
                adapter = new CursorImageAdapter(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                gridView.setAdapter(adapter);
            }
        } else {
            // populateAdapter builds its id string from this record through app.buildMemoText.
            selectedMemo = repository.findShopByUniq(memoId);
            populateAdapter();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the MediaStore cursor; onCreateView queries a new one.
        if (adapter instanceof CursorAdapter)
            ((CursorAdapter) adapter).changeCursor(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public boolean isSelectionComplete() {
        // In id-list mode, completeness means one selection per comma-separated entry of notice,
        // counted before filterValidIds: "3,7,9" needs three. Other modes always return true.
        return !usesIdList || selectedIds.size() == app.notice.split(",").length;
    }

    /**
     * Returns the live list, so later clicks change what the caller holds.
     */
    public ArrayList getSelectedIds() {
        return selectedIds;
    }

    /**
     * Detaches the old adapter before building a new one. An empty id string shows emptyView yet
     * still sets an adapter whose count is 0; emptyView is hidden only in onCreateView.
     */
    public void populateAdapter() {
        gridView.setAdapter(null);
        String ids = usesIdList ? app.notice: app.buildMemoText(selectedMemo);
        if (TextUtils.isEmpty(ids))
            emptyView.setVisibility(View.VISIBLE);
        adapter = new IdGridAdapter(context, ids);
        gridView.setAdapter(adapter);
    }

    public void updateColumnCount() {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 5;
        // Portrait 1080 px wide gives 3 columns of 360 px; a 2340 px landscape width gives 5 of
        // 468.
        thumbnailSize = getResources().getDisplayMetrics().widthPixels / columnCount;
        gridView.setNumColumns(columnCount);
    }

    /**
     * put keeps the first bitmap stored for a key and never replaces it.
     */
    private static class BitmapCache {
        private final LruCache cache;

        BitmapCache(LruCache cache) {
            this.cache = cache;
        }

        void put(String key, Bitmap bitmap) {
            if (get(key) == null)
                cache.put(key, bitmap);
        }

        Bitmap get(String key) {
            return (Bitmap) cache.get(key);
        }
    }

    class CursorImageAdapter extends CursorAdapter {

        private final LayoutInflater inflater;

        CursorImageAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are found by name on every bind; the DATA path is the selection key and tag,
            // while the _ID builds the content URI Picasso loads.
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

            long id = cursor.getLong(idColumn);
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            String path = cursor.getString(dataColumn);
            CursorViewHolder holder = (CursorViewHolder) view.getTag();
            // Views are recycled, so both tags are reset on each bind; the click handler reads the
            // thumbnail tag at click time and so reports the row's current path.
            holder.thumbnail.setTag(path);
            holder.checkMark.setTag(path);
            // The check mark is rebuilt from selectedIds rather than kept from the view's previous
            // row.
            holder.checkMark.setVisibility(selectedIds.contains(path) ? View.VISIBLE : View.INVISIBLE);
            Picasso.get()
                    .load(uri)
                    .resize(thumbnailSize, thumbnailSize)
                    .centerCrop()
                    .into(holder.thumbnail);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = inflater.inflate(R.layout.grid_ref_shop, null);
            final CursorViewHolder holder = new CursorViewHolder();
            holder.thumbnail = v.findViewById(R.id.thumbnail);
            holder.checkMark = v.findViewById(R.id.checkMark);
            // The handler captures this view's holder, so it changes the check mark of whichever
            // row the view currently shows.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String tag = v.getTag().toString();
                        // Single-select appends on every click and leaves the check mark
                        // unchanged.
                        if (singleSelect)
                            selectedIds.add(tag);
                        else if (selectedIds.contains(tag)) {
                            holder.checkMark.setVisibility(View.INVISIBLE);
                            // Removes the first match only; in toggle mode a path is added only
                            // when absent, so there is at most one.
                            for (int i = 0; i < selectedIds.size(); i++) {
                                if (selectedIds.get(i).equals(tag)) {
                                    selectedIds.remove(i);
                                    break;
                                }
                            }
                        } else {
                            holder.checkMark.setVisibility(View.VISIBLE);
                            selectedIds.add(tag);
                        }
                        listener.onSelectionToggled(tag);
                    } catch (Exception e) {
                        // Any exception during the click, including one from the listener, is
                        // printed and the click is otherwise dropped.
                        e.printStackTrace();
                    }
                }
            });
            v.setTag(holder);
            return v;
        }

        private class CursorViewHolder {
            ImageView thumbnail;
            ImageView checkMark;
        }
    }

    /**
     * ids stays null when the string is empty; otherwise it holds app.filterValidIds's result.
     */
    class IdGridAdapter extends BaseAdapter {
        private String[] ids = null;
        final LayoutInflater inflater;

        IdGridAdapter(Context context, String ids) {
            inflater = LayoutInflater.from(context);
            if (!TextUtils.isEmpty(ids))
                this.ids = app.filterValidIds(ids);
        }

        @Override
        public int getCount() {
            try {
                // A null ids throws here and is caught, giving a count of 0.
                return ids.length;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final IdViewHolder holder;
            long memoId = Long.parseLong(ids[position]);
            // Parsing and reprinting normalises the id, so "0012" becomes "12" and matches the
            // cache keys and selectedIds entries.
            String tag = Long.toString(memoId);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_ref_shop, null);
                holder = new IdViewHolder();
                holder.checkMark = convertView.findViewById(R.id.checkMark);
                holder.thumbnail = convertView.findViewById(R.id.thumbnail);
                holder.thumbnail.setTag(tag);
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = v.getTag().toString();
                        // With toggleSelect false the click changes nothing but is still reported
                        // to the listener.
                        if (toggleSelect)
                            if (selectedIds.contains(tag)) {
                                holder.checkMark.setVisibility(View.INVISIBLE);
                                for (int i = 0; i < selectedIds.size(); i++) {
                                    if (selectedIds.get(i).equals(tag)) {
                                        selectedIds.remove(i);
                                        break;
                                    }
                                }
                            } else {
                                holder.checkMark.setVisibility(View.VISIBLE);
                                selectedIds.add(tag);
                            }
                        listener.onSelectionToggled(tag);
                    }
                });
                convertView.setTag(holder);
            } else
                holder = (IdViewHolder) convertView.getTag();
            holder.memoId = memoId;
            // A reused view shows another id, so its check mark follows that id's selection.
            holder.checkMark.setTag(tag);
            holder.checkMark.setVisibility(selectedIds.contains(tag) ? View.VISIBLE : View.INVISIBLE);
            holder.thumbnail.setTag(Long.toString(memoId));
            // On a miss the thumbnail is hidden until ThumbnailTask fills it; the empty array it
            // is given reaches createSquareThumbnail, which reads nothing from it.
            Bitmap bitmap = bitmapCache.get(Long.toString(holder.memoId));
            if (bitmap != null) {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                holder.thumbnail.setVisibility(View.INVISIBLE);
                new ThumbnailTask(holder.thumbnail, holder.memoId).execute(new String[0]);
            }
            return convertView;
        }

        class IdViewHolder {
            ImageView thumbnail;
            ImageView checkMark;
            long memoId;
        }
    }

    class ThumbnailTask extends AsyncTask {
        final ImageView target;
        final String tag;
        final long memoId;

        private ThumbnailTask(ImageView target, long memoId) {
            this.target = target;
            // Captured after getView tags the view, so showThumbnail can tell whether the view has
            // moved on to another id.
            this.tag = (String) target.getTag();
            this.memoId = memoId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createSquareThumbnail((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showThumbnail((Bitmap) result);
        }

        private Bitmap decodeThumbnail(long memoId) {
            byte[] jpeg = repository.loadPhoto(memoId);
            // Missing bytes return null, which createSquareThumbnail turns into a null result and
            // showThumbnail into the placeholder.
            if (jpeg != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
                // Images smaller than the thumbnail on either side are decoded whole, with no
                // sampling.
                if (options.outWidth < thumbnailSize || options.outHeight < thumbnailSize)
                    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                int scale;
                // The ratio is smaller for the larger dimension, so scale is the longer side:
                // 4000x3000 gives 4000.
                if ((float) thumbnailSize / options.outWidth < (float) thumbnailSize / options.outHeight)
                    scale = options.outWidth;
                else
                    scale = options.outHeight;
                // Largest power of two that keeps the decoded side at least thumbnailSize
                int inSampleSize = 1;
                for (int size = scale; size > thumbnailSize; size = scale / inSampleSize)
                    inSampleSize *= 2;
                // The loop overshoots by one doubling, so this steps back: 4000 with thumbnailSize
                // 360 runs 2, 4, 8, 16 (4000/16 = 250) and settles on 8, decoding the long side at
                // 500 px.
                inSampleSize = inSampleSize != 1 ? inSampleSize / 2 : 1;
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            } else
                return null;
        }

        /**
         * Crops a centred square of the shorter side, then scales it to thumbnailSize: 500x375
         * starts at x = 250 - 187 = 63, takes 375x375 and scales to 360. Any exception, a missing
         * photo included, yields null.
         */
        protected Bitmap createSquareThumbnail(String... params) {
            Bitmap scaledBitmap = null;
            try {
                Bitmap bitmap = decodeThumbnail(memoId);
                Bitmap croppedBitmap;
                if (bitmap.getWidth() >= bitmap.getHeight())
                    croppedBitmap = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight()
                    );
                else
                    croppedBitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                            bitmap.getWidth(),
                            bitmap.getWidth()
                    );
                scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, thumbnailSize, thumbnailSize, true);
                // The source and the crop are freed once the scaled copy exists; only the scaled
                // bitmap is returned.
                bitmap.recycle();
                croppedBitmap.recycle();
            } catch (Exception e) {
                scaledBitmap = null;
            }
            return scaledBitmap;
        }

        protected void showThumbnail(Bitmap image) {
            try {
                // Skip if the view has been recycled for another item
                if (tag.equals(target.getTag())) {
                    if (image != null) {
                        target.setImageBitmap(image);
                        target.setVisibility(View.VISIBLE);
                        // Only successful decodes are cached, keyed by the decimal id that getView
                        // looks up.
                        bitmapCache.put(Long.toString(memoId), image);
                    } else {
                        // Clearing the tag makes any other pending task for this view fail the
                        // match above until getView tags it again.
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_no_image);
                        target.setImageBitmap(Bitmap.createScaledBitmap(image, thumbnailSize, thumbnailSize, true));
                        target.setTag(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
