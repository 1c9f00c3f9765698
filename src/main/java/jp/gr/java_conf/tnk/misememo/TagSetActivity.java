/*
 * Lets the user pick shops from a list of ids passed in the start intent, choose a tag mask, and
 * write that mask onto the picked shops. onCreate reads the ids, setListItem turns them into
 * TagItem rows, and setListView binds those rows to TagAdapter; row taps flip each item's selected
 * flag. The Add and Remove buttons open showTagChooser, which sets rankFlag and appendMode. The
 * register menu item needs ids, a positive rankFlag and a selected row. After confirmation, save
 * passes the selected shops to setRankFlags and closes the activity.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class TagSetActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    /**
     * Same object as this activity; kept so the adapter and the chooser's listener can resolve
     * colors and build views.
     */
    private Context context;
    private ShopDatabase db;
    private MiseApp app;
    private SharedPreferences preferences;

    /**
     * Ids from the "14" extra; when they are null or empty, no rows are built and items stays
     * null.
     */
    private long selectedIds[];
    /**
     * Bit mask from the tag chooser; it stays 0 until the chooser's OK sets it.
     */
    private int rankFlag;
    private ArrayList<TagItem> items;
    /**
     * Net toggle count, +1 per check and -1 per uncheck. Since every item starts unselected, it
     * equals the number of selected rows, e.g. check A, check B, uncheck A gives 1.
     */
    private int changedCount;
    /**
     * Passed to setRankFlags; true after an Add choice, false after a Remove choice, and left
     * unchanged when the chosen mask is not positive.
     */
    private boolean appendMode;

    private TextView textLabel;
    private LinearLayout layoutColorCheck;
    private ListView listView;
    private Button buttonAdd;
    private Button buttonRemove;
    private TextView textStampList;

    /**
     * Only reached from the register confirmation, which requires selectedIds to be non-empty, so
     * items has been built by then.
     */
    private void save() {

        ArrayList<Long> shopUniqs = new ArrayList<>();

        for (TagItem item : items) {
            if (item.selected) {
                shopUniqs.add(item.shop.shopUniq);
            }
        }

        db.setRankFlags(rankFlag, shopUniqs, appendMode);

        finish();
    }

    /**
     * Row model; the adapter reads selected, so it must stay in step with the checkbox.
     */
    private static class TagItem {
        ShopDatabase.ShopRecord shop;
        boolean selected;
    }

    /**
     * Keeps the order of selectedIds and drops every shop for which isRallyHigh(shop.rally) is
     * true, so the list can hold fewer rows than ids.
     */
    private void setListItem() {

        if (selectedIds != null) {
            items = new ArrayList<TagItem>();

            for (long id : selectedIds) {
                ShopDatabase.ShopRecord shop = db.findShop(id);
                if (!db.isRallyHigh(shop.rally)) {
                    TagItem item = new TagItem();
                    item.shop = shop;
                    item.selected = false;
                    items.add(item);
                }
            }
        }
    }

    /**
     * Row views are cached in the row's tag so that a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        CheckBox checkBox;
        TextView name;
        TextView summary;
        LinearLayout tagsContainer;
        View indicator;
        View stateBar;
    }

    private class TagAdapter extends ArrayAdapter {

        private final LayoutInflater inflater;

        private final List<TagItem> entries;

        TagAdapter(Context context, int resIdList, List<TagItem> entries) {
            super(context, resIdList, entries);

            this.entries = entries;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rally_set_item, null);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.rallyName);
                holder.checkBox = convertView.findViewById(R.id.rallyCheckBox);
                holder.summary = convertView.findViewById(R.id.rallySummary);
                holder.tagsContainer = convertView.findViewById(R.id.layoutColorCheck);
                holder.indicator = convertView.findViewById(R.id.indicator);
                holder.stateBar = convertView.findViewById(R.id.rallyListState);

                holder.name.setWidth(holder.name.getWidth());
                holder.name.setEllipsize(TextUtils.TruncateAt.END);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 店舗名
            //noinspection unchecked
            holder.name.setText(entries.get(position).shop.name);
            // Set on every bind because a recycled row may still show another item's state.
            holder.checkBox.setChecked(entries.get(position).selected);

            // 各種表示
            holder.summary.setText(entries.get(position).shop.formatField(
                    preferences.getInt("40", 0), "", ""
            ));

            // 色分け表示
            TagFilterList tags = new TagFilterList(app.loadTagArray());
            // Rebuilt for each row: applyFilter with the shop's rank decides which tags count as
            // checked, and one colored short label is shown for each of them, after the labels
            // left by a recycled row are cleared.
            tags.applyFilter(entries.get(position).shop.rank);
            holder.tagsContainer.removeAllViews();
            for (int i = 0; i < tags.size(); i++) {
                if (tags.isChecked(i)) {
                    TextView labelText = new TextView(convertView.getContext());
                    app.applyTextAppearance(labelText, R.style.tagTextStyle);
                    labelText.setPadding(4, 2, 4, 2);
                    labelText.setText(tags.getShortLabel(i));
                    labelText.setBackgroundColor(tags.getColor(i));
                    holder.tagsContainer.addView(labelText, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }

            // 訪問 or 未訪問の色
            int id = entries.get(position).shop.visited ? R.color.visitedRally : R.color.notVisitedRally;
            // The indicator color is fixed here from visited; the holiday change below only
            // affects the state bar.
            holder.indicator.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, id));

            // 条件を満たせば別の色を使う
            if (ShopTextUtils.isHolidayToday(entries.get(position).shop.holiday)) {
                id = R.color.holiday;
            }

            // 該当タグがチェックされていればそのタグの色を使う
            int bar;
            // State bar priority: the color of the tag at findClosedIndex if that tag is checked
            // for this shop, else the holiday color, else the visited or not-visited color. E.g. a
            // visited shop with a holiday today and that tag unchecked gets the holiday bar and
            // the visited indicator.
            if (tags.isChecked(tags.findClosedIndex())) {
                bar = tags.getColor(tags.findClosedIndex());
            } else {
                bar = androidx.core.content.ContextCompat.getColor(context, id);
            }
            holder.stateBar.setBackgroundColor(bar);

            return convertView;
        }
    }

    private void setListView() {

        // The adapter shares the items list, so flags changed in the click handler are what later
        // binds show.
        TagAdapter adapter = new TagAdapter(this, R.layout.rally_set_item, this.items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Flips the tapped row's checkbox, then copies its state into the item and adjusts
                // changedCount by one.
                CheckBox cb = view.findViewById(R.id.rallyCheckBox);
                cb.setChecked(!cb.isChecked());
                items.get(position).selected = cb.isChecked();
                changedCount += cb.isChecked() ? 1 : -1;
            }
        });
    }

    /**
     * adding is true from the Add button and false from Remove. The dialog opens with the
     * current rankFlag already checked, so reopening it keeps the earlier choice.
     */
    private void showTagChooser(boolean adding) {

        // Local copy preset from the current rankFlag; ticks in the dialog change only this copy
        // until OK is pressed.
        final TagFilterList tags = new TagFilterList(app.loadTagArray());
        tags.applyFilter(rankFlag);

        final MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.createMultiChoice(
                getString(R.string.files_choose), tags.getLabels(), tags.getCheckedStates()
        );

        dialog.setMultiChoiceListener(new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                tags.setChecked(which, isChecked);
            }
        });
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //フィルター対象取得
                rankFlag = tags.checkedMask();

                // The legend is cleared first so that it lists only the tags of the new mask.
                layoutColorCheck.removeAllViews();

                // A mask that is not positive shows the none label and leaves appendMode
                // unchanged.
                if (rankFlag > 0) {
                    appendMode = adding;
                    textLabel.setText(getString(adding ? R.string.files_add : R.string.files_remove) + " ： ");

                    // 色付きの凡例を表示
                    for (int i = 0; i < tags.size(); i++) {
                        if (tags.isChecked(i)) {
                            TextView labelText = new TextView(context);
                            app.applyTextAppearance(labelText, R.style.tagTextStyle);
                            labelText.setPadding(4, 2, 4, 2);
                            labelText.setText(tags.getShortLabel(i));
                            labelText.setBackgroundColor(tags.getColor(i));
                            layoutColorCheck.addView(labelText, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }
                } else {
                    textLabel.setText(getString(R.string.files_none));
                }
            }
        });
        // Cancel leaves rankFlag, appendMode and the legend as they were.
        dialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show(getSupportFragmentManager(), "stamp_dialog_fragment");
    }

    @Override
    public void onClick(View v) {
        if (v == buttonAdd) {
            showTagChooser(true);

        } else if (v == buttonRemove) {
            showTagChooser(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        app = (MiseApp) getApplication();
        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_rally_set);

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        textLabel = findViewById(R.id.textLabel);
        layoutColorCheck = findViewById(R.id.layoutColorCheck);
        listView = findViewById(R.id.rallyList);
        buttonAdd = findViewById(R.id.buttonAdd);
        buttonRemove = findViewById(R.id.buttonRemove);
        textStampList = findViewById(R.id.textStampList);

        db = app.getStore();

        Button[] buttons = {buttonAdd, buttonRemove};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnClickListener(this);
        }

        // Nothing is chosen yet, so the register item does nothing until a tag mask and a row are
        // picked.
        rankFlag = 0;
        changedCount = 0;

        app.applyButtonBackground(buttons);

        preferences = getSharedPreferences(app.getPrefsName(), Context.MODE_PRIVATE);

        // 画面のタイトルをセット
        setTitle(getString(R.string.files_apply_to_group));

        // 引数を取得
        Bundle extras = getIntent().getExtras();
        // Without extras, neither the list nor textStampList is touched, and items stays null.
        if (extras != null) {
            this.selectedIds = extras.getLongArray("14");

            // textStampList shows only when no ids came in; otherwise the list replaces it.
            if (this.selectedIds != null && this.selectedIds.length > 0) {
                textStampList.setVisibility(View.GONE);
                setListItem();
                setListView();
            } else {
                textStampList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_tagset, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Up navigation closes without saving.
            case android.R.id.home :
                finish();
                break;

            case R.id.itemRegister :
                // When any condition fails, the tap does nothing and no message is shown. The
                // confirmation uses newWithCheckbox(..., false), so its No button only closes the
                // dialog and save runs only from OK.
                if (selectedIds != null && selectedIds.length > 0 && rankFlag > 0 && changedCount > 0) {
                    ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(
                            getString(R.string.title_confirm),
                            getString(R.string.message_register_rally_members),
                            false);
                    dialog.setPositiveListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            save();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "showfile_dialog");
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


}
