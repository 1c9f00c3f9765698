/*
 * Supplies a pager of three pages for one record: details, daily memo and gallery. Each page is
 * built by its fragment's newInstance with the same memo ID. The constructor resolves the page
 * titles from the context's strings once. Each setPrimaryItem call is forwarded to the host when
 * that host implements OnPageSelectedListener.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class MemoPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must equal the length of titles and the number of cases in getItem.
     */
    private final int count = 3;
    private final String[] titles;
    private final long memoId;
    private final boolean visited;
    private OnPageSelectedListener pageListener;

    public interface OnPageSelectedListener {
        void onPageSelected(int i);
    }

    public MemoPagerAdapter(FragmentManager fragmentManager, Context context, long memoId, boolean visited) {
        super(fragmentManager);
        titles = new String[] {
                context.getString(R.string.title_shop_detail),
                context.getString(R.string.title_shop_memo),
                context.getString(R.string.title_gallery)
        };
        this.memoId = memoId;
        // visited is stored unchanged and passed on only to DailyMemoFragment.
        this.visited = visited;
        if (context instanceof OnPageSelectedListener) {
            pageListener = (OnPageSelectedListener) context;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0: return MemoDetailFragment.newInstance(memoId);
            case 1: return DailyMemoFragment.newInstance(memoId, visited);
            case 2: return GalleryFragment.newInstance(memoId);
        }
        // getCount keeps requests within 0 to 2, so this null return is reached only with an index
        // outside that range.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return titles[i];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this on each update, so the listener may receive the same position more
        // than once.
        super.setPrimaryItem(container, position, object);
        // Notify the parent activity.
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }
}
