/*
 * Shows one shop record, loaded by the id in the launch intent, across three pager pages: page 0
 * holds the visit action, page 1 the daily memos and page 2 the photo gallery. The toolbar actions
 * are swapped whenever the page changes. The activity edits a working record and keeps a snapshot
 * of the last stored state; syncOriginal hands both to the database and renews the snapshot after
 * a successful write. Results from the editor, the photo picker and the memo screen set
 * needsRefresh, which onResume consumes to refresh the detail and gallery fragments. Toggling the
 * visit flag stores it by shopUniq and restarts the activity with an extra that can trigger the
 * rally count message.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Main activity for displaying and editing a shop and its related memos.
 */
public class ShopActivity extends AppCompatActivity implements
        MemoDetailFragment.OnMemoActionListener,
        MemoPagerAdapter.OnPageSelectedListener,
        GalleryFragment.SelectionListener {

    /* ===== Private instance fields ===== */

    private long memoId;

    /**
     * Anchor view for the rally count Snackbar.
     */
    private ConstraintLayout rootLayout;

    /**
     * Null until onCreateOptionsMenu runs; onPageSelected only updates the items once this is set.
     */
    private Menu menu;
    /**
     * Starts at -1 so that the first onPageSelected call, even for page 0, is not skipped as a
     * repeat.
     */
    private int currentTab;

    private MiseApp app;
    private SharedPreferences prefs;

    private ShopDatabase repository;

    private ShopDatabase.ShopRecord memo;
    /**
     * Copy of memo as last written to the database; syncOriginal passes both records so only the
     * changed fields are written.
     */
    private ShopDatabase.ShopRecord savedMemo;

    /**
     * Rally bits of the shop's group; the bit with value 1 marks a rally group and disables
     * removal from page 0.
     */
    private int groupFlags;
    /**
     * Whether the daily memo page has memos, read again each time page 1 is selected; it controls
     * the page-1 delete, edit and remove items.
     */
    private boolean hasContent;
    private boolean canEdit;
    /**
     * Set by onCreate and by activity results; when it is true, onResume refreshes the title and
     * fragments and then clears it.
     */
    private boolean needsRefresh;
    /**
     * True until page 1 is first shown, so its memos are reloaded only once per activity instance.
     */
    private boolean resetOnTab;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /* ===== Lifecycle – onCreate ===== */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Application context / database handle
        app = (MiseApp) getApplication();
        repository = app.getStore();

        // Retrieve record id from the launching intent
        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras();
        memoId = -1;
        boolean checkDuplicateDay = false;

        if (null != extras) {
            // The record id comes under key "03"; the record is loaded and copied so that later
            // edits can be compared with the stored state.
            memoId = extras.getLong("03");
            memo = repository.findShop(memoId);
            savedMemo = new ShopDatabase.ShopRecord(memo);
            // groupFlags comes from the rally field of the shop's group, not from the shop itself.
            groupFlags = repository.findGroup(memo.groupId).rally;
            // "41" is set by toggleVisited when it restarts this activity.
            checkDuplicateDay = extras.getBoolean("41", false);
        }

        // The theme has to be chosen before setContentView inflates the layout, so visited shops
        // get the Visited style.
        setTheme(memo.visited ?
                R.style.AppTheme_Visited : R.style.AppTheme);
        setContentView(R.layout.activity_shop_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.shop_detail_toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
        setSupportActionBar(toolbar);

        // Root layout – anchor for Snackbar
        rootLayout = (ConstraintLayout) findViewById(R.id.root_layout);

        // Pager + tab strip ----------------------------------------------------
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter receives the shop's unique key and its visit state.
        pager.setAdapter(new MemoPagerAdapter(getSupportFragmentManager(),
                this, memo.shopUniq, memo.visited));

        TabLayout strip = (TabLayout) findViewById(R.id.tabs);
        strip.setupWithViewPager(pager);

        // SharedPreferences for this application
        prefs = getSharedPreferences(app.getPrefsName(), MODE_PRIVATE);

        // Initial flags
        canEdit = !isGroupFlagSet();
        // True so that the first onResume sets the title and refreshes the fragments.
        needsRefresh = true;
        resetOnTab = true;
        currentTab = -1;

        // Show rally warning if requested and visit flag enabled
        if (checkDuplicateDay && memo.visited && isGroupFlagSet()) {
            // Shown only after a restart from toggleVisited that left the shop visited inside a
            // rally group.
            showDuplicateDayWarning();
        }
    }


    /* ===== Options menu management ===== */

    /* - onCreateOptionsMenu - */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_shop, menu);
        this.menu = menu;
        // Page 0 is shown first, so the menu starts in its state; later pages update it through
        // onPageSelected.
        updateMenuItems(0);  // Initial menu state
        return true;
    }

    /**
     * Reloads the daily memo page the first time it is shown and records
     * whether it contains any memos.
     */
    private void refreshDailyMemoPage(int page) {
        if (1 == page) {
            try {
                // Indexes the fragment manager's list by pager position, so the cast is made only
                // when the fragment at that index really is a DailyMemoFragment; an out-of-range
                // index is caught and printed.
                Fragment pagerChild = getSupportFragmentManager().getFragments().get(page);
                if (pagerChild instanceof DailyMemoFragment) {
                    DailyMemoFragment memoFragmentChild = (DailyMemoFragment) pagerChild;
                    if (resetOnTab) {
                        // On the first showing only, memos are reloaded with 0L and resetOnTab is
                        // cleared, so later tab switches keep the loaded list.
                        memoFragmentChild.reloadMemos(0L);
                        resetOnTab = false;
                    }
                    hasContent = memoFragmentChild.hasMemos();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the visibility/enabled state of toolbar items depending on the
     * currently selected pager page and the record status.
     */
    private void updateMenuItems(int page) {
        switch (page) {
            case 0: // ----------------------------------------------------------
                menu.findItem(R.id.action_up).setVisible(true);
                menu.findItem(R.id.action_delete).setVisible(false);
                menu.findItem(R.id.action_share).setVisible(true);
                menu.findItem(R.id.action_share).setEnabled(true);
                menu.findItem(R.id.action_edit).setVisible(true);
                menu.findItem(R.id.action_edit).setEnabled(true);
                menu.findItem(R.id.action_remove).setVisible(true);
                // Removing the shop from page 0 is disabled inside a rally group, where canEdit is
                // false.
                menu.findItem(R.id.action_remove).setEnabled(canEdit);
                // The title joins two strings: a visited shop shows the undo text followed by the
                // visit text, and an unvisited or missing record shows the done text followed by
                // the visit text.
                menu.findItem(R.id.action_up).setTitle(
                        getString(null != memo && memo.visited ?
                                R.string.common_undo : R.string.common_done)
                                + getString(R.string.text_visit));
                menu.findItem(R.id.action_tag).setVisible(false);
                break;
            case 1: // ----------------------------------------------------------
                menu.findItem(R.id.action_up).setVisible(false);
                // On page 1, delete, edit and remove appear only when hasContent found memos.
                menu.findItem(R.id.action_delete).setVisible(hasContent);
                menu.findItem(R.id.action_share).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(hasContent);
                menu.findItem(R.id.action_edit).setEnabled(true);
                menu.findItem(R.id.action_remove).setVisible(hasContent);
                menu.findItem(R.id.action_remove).setEnabled(true);
                menu.findItem(R.id.action_tag).setVisible(false);
                break;
            case 2: // ----------------------------------------------------------
                menu.findItem(R.id.action_up).setVisible(false);
                menu.findItem(R.id.action_delete).setVisible(false);
                menu.findItem(R.id.action_share).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(false);
                menu.findItem(R.id.action_remove).setVisible(false);
                // The tag action is offered only when app.isFree() returns false.
                boolean tagAvailable = !app.isFree();
                menu.findItem(R.id.action_tag).setVisible(tagAvailable);
                menu.findItem(R.id.action_tag).setEnabled(tagAvailable);
        } // endswitch
    }


    /* ===== Options menu callback ===== */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any exception from an action is printed and reported with a failure Snackbar; the method
        // returns true in every case, so the item always counts as handled.
        try {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                finish();
            } else if (id == R.id.action_up) {
                onVisitButtonClicked();
            } else if (id == R.id.action_share) {
                // ShareActivity receives a one-element array of row ids under "14" and the shop
                // name under "25".
                long[] rowIds = new long[1];
                rowIds[0] = memo.rowId;
                Intent shareIntent = new Intent(this, ShareActivity.class);
                shareIntent.putExtra("14", rowIds);
                shareIntent.putExtra("25", memo.name);
                startActivity(shareIntent);
            } else if (id == R.id.action_edit) {
                // On page 0, edit and remove act on the shop itself; on the other pages they are
                // forwarded to the daily memo fragment, and only while it is resumed.
                if (0 == currentTab) {
                    openEditor();
                } else {
                    DailyMemoFragment dmf = findDailyMemoFragment();
                    if ((null != dmf) && dmf.isResumed()) {
                        dmf.beginAction(DailyMemoFragment.Mode.edit);
                    }
                }
            } else if (id == R.id.action_remove) {
                if (0 == currentTab) {
                    showDeleteDialog();
                } else {
                    DailyMemoFragment dmf = findDailyMemoFragment();
                    if ((null != dmf) && dmf.isResumed()) {
                        dmf.beginAction(DailyMemoFragment.Mode.delete);
                    }
                }
            } else if (id == R.id.action_tag) {
                // lastTagId is set to this shop before the picker opens and is reset to -1 in
                // onResume; the picker's result comes back with request code 0.
                app.lastTagId = memo.shopUniq;
                app.notice = "";
                Intent pick = new Intent(this, PhotoSelectActivity.class);
                startActivityForResult(pick, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(
                    (ConstraintLayout) findViewById(R.id.root_layout),
                    getString(R.string.common_fail),
                    Snackbar.LENGTH_LONG).show();
        }
        return true;
    }


    /* ===== Activity results ===== */

    /* - onActivityResult - */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 only removes the zip file whose path is stored under "zf", whatever the
        // result code.
        if (4 == requestCode) {
            String zipPath = prefs.getString("zf", "");
            if (!TextUtils.isEmpty(zipPath)) {
                File zipFile = new File(zipPath);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }

        } else {
            // Check for record-id (from InputActivity result)
            Bundle extras = null;
            // data is null when the finished activity returned no Intent; the caught exception
            // then leaves extras null.
            try {
                extras = data.getExtras();
            } catch (NullPointerException e) {
                // no result data
            }

            // Cleared before the checks because onActivityResult runs before onResume; only an OK
            // result handled below can turn the refresh back on, so a cancelled result or a
            // request-5 result skips it.
            needsRefresh = false;

            if (RESULT_OK == resultCode) {
                if (2 == requestCode) {
                    if (null != extras) {
                        // The editor returns the row id of the saved record, which is reloaded
                        // here; without extras memo becomes null and onResume does nothing.
                        this.memoId = extras.getLong("rowid");
                        memo = repository.findShop(memoId);
                    } else {
                        this.memoId = -1;
                        memo = null;
                    }
                    needsRefresh = true;
                } else if (0 == requestCode) { // photo selection
                    // The picker returns a comma-separated list of photo ids under "photo"; an
                    // empty string means nothing was chosen, and a non-empty list is saved to the
                    // Gallery off the UI thread.
                    String selected = extras.getString("photo");
                    if (selected.length() > 0) {
                        new SaveToGalleryTask(selected).execute();
                        needsRefresh = true;
                    }
                } else if (1 == (requestCode & 0xffff)) {
                    if (null != extras) {
                        // The memo screen reports through "42" whether anything changed; the
                        // page-1 menu is rebuilt either way.
                        needsRefresh = extras.getBoolean("42");
                    } else {
                        needsRefresh = false;
                    }
                    updateMenuItems(1);
                }
            } // endif

            // update memo in the database
            if (needsRefresh) {
                // Writes the working record's changes before onResume refreshes the views.
                syncOriginal();
            }
        } // endif
    }

    /**
     * Invoked when the visit toolbar button is tapped.
     */
    private void onVisitButtonClicked() {
        // A pending rally first asks for confirmation; otherwise the visit flag flips at once.
        if (isRallyPending()) {
            showRallyDialog();
        } else {
            toggleVisited();
        }
    }


    /* ===== Pager callback ===== */

    @Override
    public void onPageSelected(int position) {
        // A repeated selection of the current page is ignored.
        if (currentTab != position) {
            currentTab = position;
            refreshDailyMemoPage(currentTab);
            if (null != menu) {
                updateMenuItems(currentTab);
            }
        }
    }

    /**
     * Called from DetailFragment callback.
     */
    @Override
    public void onActionClicked() {
        onVisitButtonClicked();
    }


    /* ===== GalleryFragment selection callback ===== */

    @Override
    public void onSelectionToggled(String photo) {
        // buildMemoText gives the shop's photo ids joined by commas, and the tapped photo's index
        // in that list becomes the viewer's start position: "11,12,13" with "12" gives 1, and an
        // id not in the list gives -1.
        String photoset = app.buildMemoText(memo);
        String[] refs = photoset.split(",");
        List<String> photos = Arrays.asList(refs);
        int position = photos.indexOf(photo);

        // Show photo
        openPhoto(photoset, position);
    }

    private GalleryFragment findGalleryFragment() {
        List<Fragment> fragments =
                getSupportFragmentManager().getFragments();
        // Returns the first GalleryFragment the manager holds, or null when that page has not been
        // created.
        for (Fragment fg : fragments) {
            if (fg instanceof GalleryFragment) {
                return (GalleryFragment) fg;
            }
        }
        return null;
    }

    private MemoDetailFragment findDetailFragment() {
        List<Fragment> fragments =
                getSupportFragmentManager().getFragments();
        for (Fragment fg : fragments) {
            if (fg instanceof MemoDetailFragment) {
                return (MemoDetailFragment) fg;
            }
        }
        return null;
    }

    private DailyMemoFragment findDailyMemoFragment() {
        List<Fragment> fragments =
                getSupportFragmentManager().getFragments();
        for (Fragment fg : fragments) {
            if (fg instanceof DailyMemoFragment) {
                return (DailyMemoFragment) fg;
            }
        }
        return null;
    }


    /* ===== Configuration change ===== */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final int imageTab = 2;
        // The gallery is the third page, so it can only exist once the manager holds more than two
        // fragments; its column count is updated only while it is resumed.
        if ((getSupportFragmentManager().getFragments())
                .size() > imageTab) {
            GalleryFragment f =
                    findGalleryFragment();
            if (f != null) {
                if (f.isResumed()) {
                    f.updateColumnCount(); // update column count
                }
            }
        }
    }


    /* ===== Activity life-cycle ===== */

    /* - onResume - */
    @Override
    public void onResume() {
        super.onResume();

        // Clears the tag state that was set before the photo picker opened, so it does not carry
        // over.
        app.lastTagId = -1; //disable
        app.notice = "";

        if (null != memo) {
            // The refresh runs once per request: the title, detail page and gallery are updated
            // and the flag is cleared, and any exception is only printed.
            if (needsRefresh) {
                setTitle(memo.name);
                try {

                    // Update detail page
                    MemoDetailFragment f =
                            findDetailFragment();
                    if (null != f) {
                        f.requestRefresh();
                    }

                    // Update image page
                    GalleryFragment gf =
                            findGalleryFragment();
                    if (null != gf) {
                        gf.populateAdapter();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                needsRefresh = false;
            }
        }
    }


    /* ===== Rally UI helpers ===== */

    /**
     * Rally related
     */
    private boolean isGroupFlagSet() {
        // Tests the bit with value 1 in the group flags, so groupFlags 3 gives true and 2 gives
        // false.
        return ((groupFlags & 1) == 1);
    }

    private boolean isRallyPending() {
        // Pending means a rally group (bit 1) together with the shop's own rally bit 2, for
        // example memo.rally 6 with groupFlags 1.
        return ((isGroupFlagSet()) &&
                ((memo.rally & 2) == 2));
    }

    private void openEditor() {
        Intent intent = new Intent(this, InputActivity.class);
        intent.putExtra("rowid", memo.rowId);
        // Request code 2 routes the editor's result to the reload branch of onActivityResult.
        startActivityForResult(intent, 2);
    }


    /* ===== Bitmap helper (Gallery auto save) ===== */

    /**
     * Loads the photo associated with the record and decodes it into a Bitmap.
     */
    private Bitmap decodeMemoImage(long photoId) {
        // Returns null when no photo bytes are stored or when BitmapFactory cannot decode them;
        // the saving loop skips such ids.
        byte[] image = repository.loadPhoto(photoId);
        if (null != image) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            return BitmapFactory.decodeByteArray(image, 0, image.length, options);
        }
        return null;
    }


    /* ===== SaveToGalleryTask ===== */

    /**
     * AsyncTask that writes each selected photo into the MediaStore Gallery.
     */
    private class SaveToGalleryTask extends AsyncTask<Void, Void, Void> {

        private final String[] photoIds;
        private ProgressDialogFragment progressDialog = null;

        SaveToGalleryTask(String photolist) {
            // The ids come from the picker's comma-separated result.
            photoIds = photolist.split(",");
        }

        @Override
        protected void onPreExecute() {
            progressDialog =
                    ProgressDialogFragment
                            .newInstance(getString(R.string.progress_saving), false);

            // onPreExecute runs on the UI thread, so the progress dialog is up before the
            // background saving starts; it is dismissed in onPostExecute.
            progressDialog.showWith(getSupportFragmentManager().beginTransaction());
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveImages(params);
        }

        @Override
        protected void onPostExecute(final Void param) {
            dismissProgress(param);
        }

        private void dismissProgress(Void param) {
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        }

        protected Void saveImages(Void[] params) {
            for (String photoId : photoIds) {
                // Each id must parse as a long; a non-numeric entry throws NumberFormatException
                // inside the background task.
                Bitmap bitmap = decodeMemoImage(Long.parseLong(photoId));
                if (null != bitmap) {
                    ContentValues values = new ContentValues();
                    // Files go under Pictures/MiseMemo and are named after the photo id, so id 42
                    // becomes 42.jpg.
                    values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/MiseMemo");
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, photoId + ".jpg");
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are
                    // written; it is reset to 0 after the stream closes.
                    values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

                    ContentResolver resolver = getApplicationContext().getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
                        // JPEG quality 70 on the 0 to 100 scale.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    values.clear();
                    values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
            }
            return null;
        }
    }

    /* ===== Photo viewer ===== */

    private void openPhoto(String photos, int posi) {
        // Passes the full id list and the start index; request code 5 gets no special handling in
        // onActivityResult.
        Intent ret = new Intent(this, PhotoActivity.class);
        ret.putExtra("photo", photos);
        ret.putExtra("rally", false);
        ret.putExtra("posi", posi);
        ret.putExtra("full", false);
        startActivityForResult(ret, 5);
    }


    /* ===== Visit-flag helpers ===== */

    private void showDuplicateDayWarning() {
        // Compares the group's visited count against each threshold from splitGroupTel: thresholds
        // {"5","10"} with 10 visited shops show the message with 10. Only the first match is
        // shown, and a non-numeric threshold throws.
        int visitCount = repository.countVisitedShops(memo.groupId);
        String[] thresholds = repository.splitGroupTel(memo.groupId);
        if (null != thresholds) {
            for (String threshold : thresholds) {
                if (visitCount == Integer.parseInt(threshold)) {
                    Snackbar.make(rootLayout,
                            getString(R.string.rally_entries_message, visitCount),
                            Snackbar.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    private void showRallyDialog() {
        ConfirmDialogFragment fragment =
                ConfirmDialogFragment.newWithCheckbox(
                        getString(R.string.rally_title),
                        getString(R.string.rally_disable),
                        false);

        // Only the positive button has a listener, so dismissing the dialog leaves both the rally
        // bit and the visit flag unchanged.
        fragment.setPositiveListener(this::onRallyConfirmed);
        fragment.show(getSupportFragmentManager(), "rally_dialog");
    }

    private void onRallyConfirmed(DialogInterface dialog, int which) {
        // clear flag
        memo.rally &= ~2;
        // The cleared rally bit is written first because toggleVisited finishes this activity.
        syncOriginal();

        // update visit flag
        toggleVisited();
    }

    /**
     * Function to toggle the visit flag.
     */
    private void toggleVisited() {
        // The flipped flag is stored through updateShopsOfShopUniq, keyed by shopUniq rather than
        // by row id.
        memo.visited = !memo.visited;
        ContentValues values = new ContentValues();
        values.put("visit", memo.visited);
        repository.updateShopsOfShopUniq(memo.shopUniq, values);

        // reload activity
        Intent intent = getIntent();
        // Restarts with the same intent plus "41", so the new instance reloads the record by its
        // id, applies the matching theme and may show the rally count message;
        // overridePendingTransition(0, 0) and FLAG_ACTIVITY_NO_ANIMATION suppress the transitions
        // around finish and restart.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("41", true);
        finish();

        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Writes changed fields to the database and refreshes the saved copy on success.
     */
    private void syncOriginal() {
        // The snapshot is renewed only when the write reports success, so after a failed write the
        // same differences are written the next time.
        if (repository.updateShopFields(memo, savedMemo)) {
            savedMemo = new ShopDatabase.ShopRecord(memo);
        }
    }


    /* ===== Delete dialog ===== */

    /**
     * Display the delete confirmation dialog and purge the shop when confirmed.
     */
    private void showDeleteDialog() {
        // The message joins the delete prompt, the photo tab name and a question mark, in that
        // order.
        String message = getString(R.string.dialog_delete_one)
                .concat(getString(R.string.tabname_photo))
                .concat(getString(R.string.common_qmark));

        ConfirmDialogFragment fragment =
                ConfirmDialogFragment.newWithCheckbox(
                        getString(R.string.dialog_delete),
                        message,
                        false
                );

        fragment.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface innerDialog, int which) {
                // Deletes by shopUniq, then returns RESULT_OK with an empty Intent to the caller
                // and closes this screen.
                repository.deleteShop(memo.shopUniq);

                Intent result = new Intent();
                setResult(RESULT_OK, result);
                finish();
            }
        });
        fragment.show(getSupportFragmentManager(), "delete_dialog");
    }
}
