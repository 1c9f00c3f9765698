/*
 * Shows one shop record with its group, place, contact rows, linked memos, photo strip and tag
 * chips. Its buttons open the map, dialer, browser or edit screen. A long press copies text to the
 * clipboard. Data is read from the repository only in onResume, and only while layoutDirty or
 * photosDirty is set. onCreateView, an edit result and requestRefresh are what set those flags.
 * The group's rally bits, copied into groupFlags on each reload, decide whether a special chip
 * precedes the ordinary tag chips.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

/**
 * Registered as the click and long-click handler for its own buttons, and as the photo strip's
 * listener for taps on photo cells.
 */
public class MemoDetailFragment extends Fragment
		implements View.OnClickListener, View.OnLongClickListener, ButtonRowView.ButtonRowListener {

    // Fragment initialization parameters
    private static final String ARG_MEMO_ID = "0";

    // Other members
    private long memoId;
    /**
     * Stays null until onResume loads it, and is never loaded when memoId is -1, so every handler
     * that reads it relies on a prior load.
     */
    private ShopDatabase.ShopRecord memo;
    /**
     * Copied from the group's rally on every reload. Bit 0 gates isFlagged.
     */
    private int groupFlags;
    /**
     * Taken from the application's store in onCreateView, so nothing here may query it before the
     * view exists.
     */
    private ShopDatabase repository;
    private MiseApp app;
    private Context appContext;
    private TagFilterList tagList;
    /**
     * Set when texts, backgrounds or tags need redrawing; onResume clears it after redrawing them.
     */
    private boolean layoutDirty = false;
    /**
     * Set when the photo strip must be rebuilt; onResume clears it after loadPhotos.
     */
    private boolean photosDirty = false;
    // Widgets
    private ConstraintLayout rootLayout;
    private LinearLayout photoContainer;
    private LinearLayout tagContainer;
    /**
     * Label cells whose background onResume switches between two drawables by the visited state.
     */
    private TextView[] detailViews;
    /**
     * holidayTodayView is bound to the shop_url layout id and genreView to shop_postal, so the
     * field names and layout ids differ.
     */
    private TextView holidayTodayView, nameView, categoryView, placeView, genreView, addressView, phoneView, hoursView, holidayView;
    private TextView linkedView, memoView;
    private TextView recommendView;
    private TableLayout detailTable;
    private TableRow nameRow, categoryRow, placeRow, genreRow, addressRow, phoneRow, hoursRow, holidayRow;
    private Button editButton, mapButton, dialButton, photoListButton;
    private FloatingActionButton actionFab;
    private OnMemoActionListener listener;

    /**
     * Fills each table row from memo, hiding any row with empty text, then sets the holiday badge,
     * the linked memo text and the visibility of the map, dial and link buttons. The group lookup
     * result is used without a check.
     */
    private void updateViews() {
        setHighlighted(memo.visited);
        setRowText(nameView, memo.name, nameRow);
        ShopDatabase.GroupRecord group = repository.findGroup(memo.groupId);
        setRowText(categoryView, group.label, categoryRow);
        // Example: placeWide "Tokyo" with placeLocal "Shibuya" shows "Tokyo－Shibuya"; an empty
        // placeLocal shows just "Tokyo".
        String localSuffix = (TextUtils.isEmpty(memo.placeLocal))
                ? ""
                : "－" + memo.placeLocal;
        String placeText = memo.placeWide + localSuffix;
        setRowText(placeView, placeText, placeRow);
        setRowText(genreView, memo.genre, genreRow);
        setRowText(addressView, memo.address, addressRow);
        setRowText(phoneView, memo.tel, phoneRow);
        setRowText(hoursView, memo.businessHours, hoursRow);
        setRowText(holidayView, memo.holiday, holidayRow);
        boolean holidayToday = ShopTextUtils.isHolidayToday(memo.holiday);
        // holidayTodayView is shown only when ShopTextUtils.isHolidayToday(memo.holiday) returns true.
        holidayTodayView.setVisibility(holidayToday ? View.VISIBLE : View.GONE);
        {
            // Concatenated info memos of this shop
            String linkedText = repository.concatInfoMemos(memo.shopUniq);
            if (TextUtils.isEmpty(linkedText)) {
                linkedView.setVisibility(View.GONE);
            } else {
                linkedView.setVisibility(View.VISIBLE);
                linkedView.setText(linkedText);
            }
        }
        // map and phone buttons
        mapButton.setVisibility(TextUtils.isEmpty(memo.address) ? View.INVISIBLE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the button's space, so the other buttons do not shift
        // when a field is empty.
        dialButton.setVisibility(TextUtils.isEmpty(memo.tel) ? View.INVISIBLE : View.VISIBLE);
        // photolist button
        {
            // memo.dining is parsed the same way in showLinkChooser and onLongClick, so the button
            // is hidden exactly when those would find no entries.
            WebItemList tags = new WebItemList(memo.dining);
            photoListButton.setVisibility((tags.size() == 0) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // Show a simple snackbar message.
    private void showErrorSnackbar() {
        // Anchored to rootLayout, like every other snackbar on this screen.
        Snackbar.make(rootLayout, getString(R.string.bar_intent_failed), Snackbar.LENGTH_SHORT).show();
    }

    // Create a string for copy-pasting
    private String collectDetailText() {
        // Reads the texts as displayed rather than memo fields, so the category is the group label
        // and the place includes its joined local part.
        String[] propertyTexts = new String[] {

                nameView.getText().toString(),
                categoryView.getText().toString(),
                placeView.getText().toString(),
                genreView.getText().toString(),
                addressView.getText().toString(),
                phoneView.getText().toString(),
                hoursView.getText().toString(),
                holidayView.getText().toString() };
        StringBuilder buffer = new StringBuilder();
        // Empty texts are skipped and each kept one ends with LINE_SEPARATOR; a name and an
        // address alone give name, separator, address, separator.
        for (String text : propertyTexts) {
            if (!TextUtils.isEmpty(text)) {
                buffer.append(text);
                buffer.append(ShopTextUtils.LINE_SEPARATOR);
            }
        }
        return buffer.toString();
    }

    private void dialPhone() {
        try {
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does not
            // place the call.
            String text = "tel:" + memo.tel;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(text));
            startActivity(intent);
        } catch (Exception e) {
            // A device with no app for the intent throws here, and the catch turns that into a
            // snackbar instead of a crash.
            showErrorSnackbar();
        }
    }

    /**
     * Passes the current memo text, photo list and rank to the input screen; request code 9 routes
     * its reply to the matching case in onActivityResult.
     */
    private void editMemo() {
        Intent intent = new Intent(appContext, DailyMemoInputActivity.class);
        intent.putExtra("shopuniq", memo.shopUniq);
        intent.putExtra("46", false);
        intent.putExtra("47", false);
        intent.putExtra("memo", memo.memo);
        intent.putExtra("photo", memo.photo);
        intent.putExtra("rank", memo.rank);
        startActivityForResult(intent, 9);
    }

    private void openMap() {
        try {
            // The address is URI-encoded so spaces and non-ASCII characters stay inside the q
            // parameter.
            String text = "https://maps.google.co.jp/maps?q=" + Uri.encode(memo.address);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
            startActivity(intent);
        } catch (Exception e) {
            showErrorSnackbar();
        }
    }

    private void openLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            showErrorSnackbar();
        }
    }

    // Open default browser to load one or choose one to load.
    private void showLinkChooser() {
        // With exactly one entry, its URL opens directly, or a no-link snackbar appears if it is
        // empty. With any other count, a list of entry names appears and the tapped one opens.
        final WebItemList links = new WebItemList(memo.dining);
        if (links.size() == 1) {
            String url = links.getValue(0);
            if (TextUtils.isEmpty(url)) {
                Snackbar.make(rootLayout, getString(R.string.bar_nolink), Snackbar.LENGTH_SHORT).show();
            } else {
                openLink(url);
            }
        } else {
            String dlgTitle = "";
            final ListDialogFragment dialog = ListDialogFragment.newInstance(dlgTitle, links.getNames(),
                    -1);
            dialog.setItemListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface _dialog, int which) {
                    openLink(links.getValue(which));
                    dialog.dismiss();
                }
            });

            dialog.show(getActivity().getSupportFragmentManager(), "list_dialog");
        }
    }

    private boolean isFlagged() {
        // Example: groupFlags 3 has bit 0 set and returns true; groupFlags 2 returns false.
        final int FILTER_RALLY_HIGHLIGHT = 1;
        // Bit 0 of groupFlags, the owning group's rally.
        return (groupFlags & FILTER_RALLY_HIGHLIGHT) == FILTER_RALLY_HIGHLIGHT;
    }

    /**
     * True only when the group is flagged and bit 1 of the shop's own rally is set. Example:
     * groupFlags 1 with memo.rally 2 gives true; memo.rally 1 gives false.
     */
    private boolean isSpecial() {
        final int SPECIAL_FLAG = 1 << 1;
        return isFlagged() && ((memo.rally & SPECIAL_FLAG) == SPECIAL_FLAG);
    }

    /**
     * The Detail fragment is to be instanced by calling
     * {@link MemoDetailFragment#newInstance} with a parameter of the
     * memorization ID value of a memo in the database.
     */
    public static MemoDetailFragment newInstance(long uniq) {
        MemoDetailFragment fragment = new MemoDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MEMO_ID, uniq);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the photo strip from a comma-separated file list. Example: "a.jpg,b.jpg" gives two
     * cells.
     */
    private void loadPhotos(String fileNames) {
        photoContainer.removeAllViews();
        String[] files = fileNames.split(",");
        // Splitting an empty string yields one empty element, so the files[0] check leaves the
        // strip empty when the record has no photos.
        if ((files != null) && (0 < files.length) && (!TextUtils.isEmpty(files[0]))) {
            ButtonRowView bview = new ButtonRowView(getActivity());
            bview.setListener(this);
            // The LoaderManager belongs to this fragment, so the cells' loads follow this
            // fragment's lifecycle.
            bview.createButtons(LoaderManager.getInstance(this), 0L, files, app.getCellSize());
            photoContainer.addView(bview.getScrollView());
        }
    }

    /**
     * applyFilter first marks each tag whose id bits are all present in rank. The old chips are
     * then cleared, the special chip goes first when isSpecial holds, and one chip is added per
     * marked tag in list order.
     */
    private void showTags(int rank) {
        tagList.applyFilter(rank);
        tagContainer.removeAllViews();
        if (isSpecial()) {
            TextView tview = new TextView(appContext);
            app.applyTextAppearance(tview, R.style.styleChipText_App);
            final int VPAD = 12;
            final int HPAD = 10;
            // setPadding takes raw pixels, so these values do not scale with screen density.
            tview.setPadding(HPAD, VPAD, HPAD, VPAD);
            tview.setText(getString(R.string.label_rally_special));
            tview.setBackgroundColor(ContextCompat.getColor(appContext, R.color.colorPrimary));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagContainer.addView(tview, params);
        }
        for (int index=0; index<tagList.size(); ++index) {
            if (tagList.isChecked(index)) {
                TextView tview = new TextView(appContext);
                app.applyTextAppearance(tview, R.style.styleChipText_App);
                final int VPAD = 12;
                final int HPAD = 10;
                tview.setPadding(HPAD, VPAD, HPAD, VPAD);
                tview.setText(tagList.getLabel(index));
                tview.setBackgroundColor(tagList.getColor(index));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tagContainer.addView(tview, params);
            }
        }

    }

    /**
     * Hides the view itself, while setRowText hides the whole table row and leaves the view's old
     * text in place.
     */
    private void setOptionalText(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    private void setRowText(TextView view, String text, TableRow row) {
        if (TextUtils.isEmpty(text)) {
            row.setVisibility(View.GONE);
        } else {
            row.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    /**
     * Visited records hide the floating action button and use the rate background; unvisited ones
     * show the button on the normal background.
     */
    private void setHighlighted(boolean highlighted) {
        if (highlighted) {
            actionFab.hide();
        } else {
            actionFab.show();
        }
        rootLayout.setBackgroundColor(ContextCompat.getColor(appContext,
                (highlighted) ? R.color.colorDetailRateBg : R.color.colorDetailBg));
    }

    /**
     * Opens the photo viewer at the tapped position with the record's full photo list. Request 5
     * has no case in onActivityResult, so its reply is ignored.
     */
    @Override
    public void onItemClick(long shopUniq, int pos) {
        Intent intent = new Intent(appContext, PhotoActivity.class);
        intent.putExtra("photo", memo.photo);
        intent.putExtra("rally", false);
        intent.putExtra("posi", pos);
        startActivityForResult(intent, 5);
    }

    @Override
    public boolean onItemLongClick(long shopUniq, int pos) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request 9, the edit screen, changes anything.
        super.onActivityResult(requestCode, resultCode, data);
        // Proceed only when success.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 9:
                    Bundle extras = null;
                    // A reply with no Intent makes getExtras throw; the catch leaves extras null,
                    // so the update below is skipped.
                    try {
                        extras = data.getExtras();
                    } catch (NullPointerException e) {
                        // Skip processing if nothing has been posted.
                    }
                    // The editor's boolean extra under key "42" must be true before any field is
                    // compared or saved.
                    if ((extras != null) && (extras.getBoolean("42"))) {
                        // Read again, since a recreated page has not loaded memo before this result.
                        memo = repository.findShopByUniq(memoId);
                        ContentValues cvalues = new ContentValues();
                        // Check and use the photo filenames.
                        String photos = extras.getString("photo");
                        // The new photo list must be present in the extras. When it differs,
                        // deletePhotosNotIn gets both the new and the old lists. photosDirty then
                        // makes the next onResume rebuild the strip.
                        if (!photos.equals(memo.photo)) {
                            cvalues.put("photo", photos);
                            repository.deletePhotosNotIn(true, photos, memo.photo);
                            photosDirty = true;
                        }
                        // Check and use the memo text.
                        String text = extras.getString("memo");
                        // A changed memo text sets only layoutDirty, so onResume redraws the texts
                        // but keeps the photo strip.
                        if (!text.equals(memo.memo)) {
                            cvalues.put("memo", text);
                            layoutDirty = true;
                        }
                        // Check and use the rank value.
                        int rank = extras.getInt("rank");
                        // A changed rank also sets layoutDirty, which makes onResume redraw the
                        // tag chips through showTags.
                        if (rank != memo.rank) {
                            cvalues.put("rank", rank);
                            layoutDirty = true;
                        }
                        // Actually update the table record.
                        if (cvalues.size() > 0) {
                            // Only the changed columns are written, keyed by memo.shopUniq rather
                            // than memoId.
                            repository.updateShopsOfShopUniq(memo.shopUniq, cvalues);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the listener only if it implements OnMemoActionListener; onDetach
        // clears it again.
        if (context instanceof OnMemoActionListener) {
            listener = (OnMemoActionListener) context;
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields bound in onCreateView.
        if (view == editButton) {
            editMemo();
        } else if (view == mapButton) {
            openMap();
        } else if (view == dialButton) {
            dialPhone();
        } else if (view == photoListButton) {
            showLinkChooser();
        } else if (view == actionFab) {
            listener.onActionClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getContext();
        if (getArguments() != null) {
            // Without arguments, -1 marks that no record exists, so onResume never loads one.
            memoId = getArguments().getLong(ARG_MEMO_ID);
        } else {
            memoId = -1L;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Binds every widget, registers click and long-click handlers and loads the tag
        // definitions. It leaves all data filling to onResume.
        View view = inflater.inflate(R.layout.shop_detail, container, false);
        // Retain detailed views to flip the colors later.
        detailViews = new TextView[] {
                (TextView)view.findViewById(R.id.shop_label_name)
                , (TextView)view.findViewById(R.id.shop_label_category)
                , (TextView)view.findViewById(R.id.shop_label_place)
                , (TextView)view.findViewById(R.id.shop_label_postal)
                , (TextView)view.findViewById(R.id.shop_label_address)
                , (TextView)view.findViewById(R.id.shop_label_tel)
                , (TextView)view.findViewById(R.id.shop_label_hours)
                , (TextView)view.findViewById(R.id.shop_label_holiday)
        };
        // Use findViewById for columns in auto layout.
        rootLayout = (ConstraintLayout) view.findViewById(R.id.shop_template);
        photoContainer = (LinearLayout) view.findViewById(R.id.photoCont);
        tagContainer = (LinearLayout) view.findViewById(R.id.tagContainer);
        holidayTodayView = (TextView) view.findViewById(R.id.shop_url);
        nameView = (TextView) view.findViewById(R.id.shop_name);
        categoryView = (TextView) view.findViewById(R.id.shop_category);
        placeView = (TextView) view.findViewById(R.id.shop_place);
        genreView = (TextView) view.findViewById(R.id.shop_postal);
        addressView = (TextView) view.findViewById(R.id.shop_address);
        phoneView = (TextView) view.findViewById(R.id.shop_tel);
        hoursView = (TextView) view.findViewById(R.id.shop_hours);
        holidayView = (TextView) view.findViewById(R.id.shop_holiday);
        linkedView = (TextView) view.findViewById(R.id.shop_description);
        memoView = (TextView) view.findViewById(R.id.shop_memo);
        recommendView = (TextView) view.findViewById(R.id.shop_recommend);
        detailTable = (TableLayout) view.findViewById(R.id.table_shop_descriptions);
        nameRow = (TableRow) view.findViewById(R.id.shop_row_name);
        categoryRow = (TableRow) view.findViewById(R.id.shop_row_category);
        placeRow = (TableRow) view.findViewById(R.id.shop_row_place);
        genreRow = (TableRow) view.findViewById(R.id.shop_row_postal);
        addressRow = (TableRow) view.findViewById(R.id.shop_row_address);
        phoneRow = (TableRow) view.findViewById(R.id.shop_row_tel);
        hoursRow = (TableRow) view.findViewById(R.id.shop_row_hours);
        holidayRow = (TableRow) view.findViewById(R.id.shop_row_holiday);
        // Obtain button widget references.
        editButton = (Button) view.findViewById(R.id.button_edit_memo);
        mapButton = (Button) view.findViewById(R.id.button_open_map);
        dialButton = (Button) view.findViewById(R.id.button_call_phone);
        photoListButton = (Button) view.findViewById(R.id.button_photolist);
        actionFab = (FloatingActionButton) view.findViewById(R.id.fab_action);
        // Set generic button colors
        app = (MiseApp)getActivity().getApplication();
        repository = app.getStore();
        app.applyButtonBackground(new Button[] { editButton, mapButton, dialButton, photoListButton });
        view.findViewById(R.id.appicon).setBackgroundResource(app.getIconRes());
        // Set click listeners
        {
            // A long press on the table copies every visible detail. Long presses on the buttons
            // copy the field each one acts on.
            detailTable.setOnLongClickListener(this);
            Button[] buttons = new Button[] {
                    editButton, mapButton, dialButton, photoListButton
            };
            for (Button btn: buttons) {
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(this);
            }
            memoView.setOnLongClickListener(this);
        }
        // The floating action button gets a click handler only, so a long press on it does nothing
        // here.
        actionFab.setOnClickListener(this);
        // Load tag info
        tagList = new TagFilterList(app.loadTagArray());
        // Mark the update requests.
        layoutDirty = true;
        // Setting both flags makes the first onResume after each view creation fill every widget
        // and the photo strip.
        photosDirty = true;
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onLongClick(View view) {
        // Copies view-specific text to the clipboard and returns true only when something was
        // copied. When there are several links, the dialog does the copying later and this returns
        // true at once, so the click does not also open the links.
        int resId = 0;
        String text = null;
        if (view == memoView) {
            text = memo.name + ShopTextUtils.LINE_SEPARATOR + memo.memo;
            resId = R.string.label_memory;
        } else if (view == detailTable) {
            text = collectDetailText();
            resId = R.string.clip_detail_title;
        } else if (view == mapButton) {
            text = memo.address;
            resId = R.string.label_open_map;
        } else if (view == dialButton) {
            text = memo.tel;
            resId = R.string.label_call_phone;
        } else if (view == photoListButton) {
            // With one entry, its display text is copied. With none, text stays null and nothing
            // is copied.
            final WebItemList tags = new WebItemList(memo.dining);
            if (tags.size() == 1) {
                resId = R.string.menu_photolist;
                text = tags.getDisplayText(0);
            } else if (1 < tags.size()) {
                String title = getString(R.string.menu_photolist) + getString(R.string.clip_choose);
                final ListDialogFragment dialog = ListDialogFragment.newInstance(title, tags.getNames(),
                        -1);
                dialog.setItemListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int which) {
                        // The dialog closes before copying, and an entry whose display text is
                        // empty is not copied and shows no message.
                        dialog.dismiss();
                        String content = tags.getDisplayText(which);
                        if (!TextUtils.isEmpty(content)) {
                            ClipboardManager clipMgr = (ClipboardManager) (getActivity().getSystemService(Context.CLIPBOARD_SERVICE));
                            clipMgr.setPrimaryClip(ClipData.newPlainText("simple text", content));
                            content = getString(R.string.menu_photolist) + getString(R.string.clip_copied);
                            Snackbar.make(rootLayout, content, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });

                dialog.show(getActivity().getSupportFragmentManager(), "longclick_dialog");
                return true;
            }
        }
        // Each branch that sets text also sets resId, so resId is read only when it names a label.
        boolean success = false;
        if (!TextUtils.isEmpty(text)) {
            ClipboardManager clipMgr = (ClipboardManager)(getActivity().getSystemService(Context.CLIPBOARD_SERVICE));
            clipMgr.setPrimaryClip(ClipData.newPlainText("simple text",text));
            String message = getString(resId) + getString(R.string.clip_copied);
            success = true; // Show a message only when successful
            Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
        }
        return success;
    }

    @Override
    public void onResume() {
        // Each time either flag is set, this reloads the record and its group, then redraws only
        // the flagged parts and clears their flags. After a photo-only edit, just loadPhotos runs.
        super.onResume();
        if ((memoId != -1L) && (layoutDirty || photosDirty)) {
            memo = repository.findShopByUniq(memoId);
            ShopDatabase.GroupRecord group = repository.findGroup(memo.groupId);
            // Must be set before showTags below, because isSpecial reads groupFlags.
            groupFlags = group.rally;
            if (layoutDirty) {
                for (TextView view: detailViews) {
                    view.setBackgroundResource(memo.visited ? R.drawable.rounded_sold : R.drawable.rounded_normal);
                }
                updateViews();
                setOptionalText(memoView, memo.memo);
                setOptionalText(recommendView, memo.recommend);
                showTags(memo.rank);
                layoutDirty = false;
            }
            if (photosDirty) {
                loadPhotos(memo.photo);
                photosDirty = false;
            }
        }
    }

    // Marks the layout to be refreshed on the next resume.
    public void requestRefresh() {
        // Sets only layoutDirty, so the photo strip is left as it is on the next resume.
        layoutDirty = true;
    }

    /**
     * Implemented by the host activity to receive taps on the floating action button.
     */
    public interface OnMemoActionListener {
        void onActionClicked();
    }
}
