/*
 * Shows a list of genre names for the user to pick one or several, and hands the choice back to
 * the calling activity as a result extra. onCreate loads the layout, the saved multi-select flag
 * and sort mode, and the intent extras. onResume calls reloadList, which queries the store either
 * by a set of shop ids or by mode, filter and search text, sorts the names, wraps them as
 * GenreItem rows with check flags, and binds them through GenreAdapter. In single mode a tap
 * finishes at once; in multi mode taps toggle checks, which the confirm button joins with commas.
 * The items list is shared by the adapter, the click handlers and state saving, and is replaced on
 * every reload.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;

public class GenreListViewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Preference keys under which onPause stores the selection mode and sort mode, and from which
     * onCreate reads them back.
     */
    private static final String SAVE_MULTI = "19";
    private static final String SAVE_SORT = "53";

    private ShopDatabase repository;
    private ListView listView;
    private TextView selectedText;
    private Button clearButton;
    private Button confirmButton;
    private LinearLayout selectionBar;
    private SearchView searchView;
    private boolean isAllMode;
    private boolean limitEnabled;
    private SharedPreferences prefs;
    private String mode = null;
    private String filter = null;
    private String preselected = null;
    private boolean multiSelect;
    private long[] shopIds;
    private int sortMode;
    /**
     * Current rows, rebuilt by each reloadList and changed in place by clicks, so the adapter,
     * onClick and onSaveInstanceState all see the same check flags.
     */
    private ArrayList<GenreItem> items;
    /**
     * Search text taken from a search intent; reloadList sets it to null when it matches nothing,
     * so the list falls back to the unfiltered one.
     */
    private String query;
    /**
     * Saved-state bundle kept until the next reloadList copies its per-index check flags; it is
     * then set to null so later reloads keep the live checks.
     */
    private Bundle restoredChecks;


    /**
     * Returns the picked name or comma-joined names under the same extra key that onCreate reads
     * the preselection from, then closes the activity.
     */
    private void finishWithResult(String result) {
        Intent data = new Intent();
        data.putExtra("02", result);
        setResult(RESULT_OK, data);
        finish();
    }


    private void onDialogChoice(String name, DialogInterface dialog, int which) {
        openChangeActivity(name);
    }


    /**
     * Builds a new adapter over the current items and attaches both listeners; it is called after
     * every rebuild or bulk change so the rows match items.
     */
    private void bindList() {
        GenreAdapter adapter = new GenreAdapter(this, R.layout.list_item2, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if (multiSelect) {
                    // In limited mode a third check is refused: with two rows already checked,
                    // tapping an unchecked row shows the limit message and changes nothing.
                    // Unchecking is never blocked, because the count is taken only for unchecked
                    // rows.
                    if (limitEnabled && !items.get(position).checked) {
                        int checkCount = 0;
                        for (GenreItem item : items) {
                            if (item.checked) {
                                checkCount++;
                            }
                        }
                        if (checkCount >= 2) {
                            showLimitMessage();
                            return;
                        }
                    }
                    CheckBox checkBox = view.findViewById(R.id.checkbox);
                    // Toggles the visible box first, then copies its state into the item so the
                    // model follows the view.
                    checkBox.setChecked(!checkBox.isChecked());
                    items.get(position).checked = checkBox.isChecked();
                } else {
                    // In single mode one tap ends the activity with that single name.
                    finishWithResult(items.get(position).name);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // Returning true consumes the long press, so no ordinary click follows the dialog.
                showConfirmDialog(items.get(position).name);
                return true;
            }
        });
    }


    private void reloadList() {
        ArrayList<String> genres;

        String title = null;
        // All mode lists the genres of the given shop ids and ignores the search text; otherwise
        // the search uses mode, filter and query.
        if (isAllMode) {
            genres = repository.collectGenres(shopIds);
        } else {
            genres = repository.searchGenres(mode, filter, query);

            // With no hits the query is dropped, the unfiltered list is loaded and a snackbar is
            // shown. Exactly one hit finishes with that genre. More hits keep the query and put it
            // in the title.
            if (!TextUtils.isEmpty(query)) {
                int size = genres.size();
                if (size == 0) {
                    query = null;
                    genres = repository.searchGenres(mode, filter, null);
                    Snackbar.make(findViewById(R.id.coordinator2), getString(R.string.message_shop_notfound), Snackbar.LENGTH_SHORT).show();
                } else {
                    if (size == 1) {
                        finishWithResult(genres.get(0));
                    }
                    title = getString(R.string.search_result_title) + query;
                }
            }
        }

        if (TextUtils.isEmpty(title)) {
            // Without a search title, the title is the list title, a middle dot and a label for
            // the current selection mode.
            title = getString(R.string.title_shoplist)
                    + "\u30fb"
                    + getString(multiSelect ? R.string.title_search_only : R.string.title_search_regexp);
        }
        setTitle(title);

        moveOtherToEnd(genres, this);
        items = new ArrayList<GenreItem>();
        // Preselected names arrive as one comma-separated string, and a genre starts checked only
        // on an exact match; for example "A,B" checks rows A and B.
        if (TextUtils.isEmpty(preselected)) {
            for (String genre : genres) {
                items.add(new GenreItem(genre));
            }
        } else {
            ArrayList<String> preselectedList = new ArrayList<String>(Arrays.asList(preselected.split(",")));
            for (String genre : genres) {
                items.add(new GenreItem(genre, preselectedList.contains(genre)));
            }
        }
        // Restored flags replace the preselection by position, so they match the right rows only
        // if the rebuilt list has the same order as when it was saved; any position without a
        // saved flag becomes unchecked.
        if (restoredChecks != null) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).checked = restoredChecks.getBoolean(Integer.toString(i), false);
            }
            restoredChecks = null;
        }

        bindList();

        // The selection bar is shown only in multi mode. The selected-text view is enabled only
        // while no search query is active, and is grayed out otherwise.
        selectionBar.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        selectedText.setEnabled(TextUtils.isEmpty(query));
        selectedText.setTextColor(TextUtils.isEmpty(query) ? Color.BLACK : Color.GRAY);
    }


    /**
     * Opens ChangeActivity with the genre name under the "02" extra key.
     */
    private void openChangeActivity(String text) {
        Intent intent = new Intent(this, ChangeActivity.class);
        intent.putExtra("02", text);
        startActivity(intent);
    }


    /**
     * The positive button of this dialog opens ChangeActivity for the long-pressed name.
     */
    private void showConfirmDialog(final String name) {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(
                getString(R.string.title_confirm),
                getString(R.string.confirm_edit_hint, name),
                false);
        dialog.setPositiveListener((dialog1, id) -> onDialogChoice(name, dialog1, id));
        dialog.show(getSupportFragmentManager(), "genre_dialog");
    }


    private void showLimitMessage() {
        // Formats the message with 2, the same count the click handler checks against.
        Snackbar.make(findViewById(R.id.coordinator2), String.format(getString(R.string.message_limit_multi), Integer.valueOf(2)), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Caches a row's label and checkbox in the view tag, so recycled rows skip the lookups.
     */
    private static class ViewHolder {
        TextView label;
        CheckBox checkBox;
    }

    /**
     * One row of the list, holding the genre name and its check flag, which is false unless given.
     */
    private static class GenreItem {
        final String name;
        boolean checked;

        GenreItem(String name) {
            this.name = name;
            this.checked = false;
        }

        GenreItem(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }
    }

    /**
     * An inner class rather than a static one, because getView reads the activity's multiSelect
     * flag.
     */
    class GenreAdapter extends ArrayAdapter<GenreItem> {
        private final ArrayList<GenreItem> items;
        private final LayoutInflater inflater;

        GenreAdapter(Context c, int resourceId, ArrayList<GenreItem> items) {
            super(c, resourceId, items);
            this.items = items;
            inflater = (LayoutInflater) (c.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its holder stored in the tag; a recycled row reuses the
            // holder already there.
            if (v == null) {
                v = this.inflater.inflate(R.layout.list_item2, null);
                holder = new ViewHolder();
                holder.label = v.findViewById(R.id.label);
                holder.checkBox = v.findViewById(R.id.checkbox);

                holder.label.setWidth(holder.label.getWidth());
                // Long genre names are cut at the end with an ellipsis instead of wrapping.
                holder.label.setEllipsize(TextUtils.TruncateAt.END);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            GenreItem selectedEntry = items.get(position);
            holder.label.setText(selectedEntry.name);
            holder.checkBox.setChecked(selectedEntry.checked);

            TextView title = v.findViewById(R.id.label);
            title.setText(selectedEntry.name);

            CheckBox cb = v.findViewById(R.id.checkbox);
            // In single mode the checkbox is made INVISIBLE rather than GONE, so it keeps its
            // space and the label does not shift between modes.
            if (multiSelect) {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(selectedEntry.checked);
            } else {
                cb.setVisibility(View.INVISIBLE);
            }

            return (v);
        }
    }

    // Sorts the list and moves the "other" entry to the end.
    private void moveOtherToEnd(ArrayList<String> genres, Context context) {
        // Sorts by the chosen sort mode first; the "other" entry is then moved behind everything
        // else.
        ShopTextUtils.sortByOption(sortMode, genres);

        String other = context.getString(R.string.dummy_other);
        int lastPos = genres.size() - 1;
        boolean isLast = false;
        // At the first match, the entries after it shift one place left and "other" is written to
        // the last slot; for example [A, other, B, C] becomes [A, B, C, C] and then [A, B, C,
        // other]. The inner loop pushes i to lastPos, so the outer loop ends and only the first
        // match moves. A list whose "other" is already last, or that has fewer than two entries,
        // is left as it is.
        for (int i = 0; i < lastPos; i++) {
            if (genres.get(i).equals(other)) {
                for (; i < lastPos; i++) {
                    genres.set(i, genres.get(i + 1));
                }
                isLast = true;
            }
        }

        if (isLast) {
            genres.set(lastPos, other);
        }
    }


    //implementation OnClickListener
    @Override
    public void onClick(View v) {
        // Tapping the selected text returns the text it shows. Clear unchecks every row and
        // rebinds without finishing. Confirm joins the checked names in list order, so checked A
        // and C give "A,C". When the result is empty nothing is returned and the activity stays
        // open.
        StringBuffer selected = new StringBuffer();
        if (v == selectedText) {
            selected.append(selectedText.getText());
        } else if (v == clearButton) {
            for (GenreItem item : items) {
                item.checked = false;
            }
            bindList();
        } else if (v == confirmButton) {
            for (GenreItem item : items) {
                if (item.checked) {
                    if (!TextUtils.isEmpty(selected)) {
                        selected.append(",");
                    }
                    selected.append(item.name);
                }
            }
        }

        if (!TextUtils.isEmpty(selected)) {
            finishWithResult(selected.toString());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MiseApp app = (MiseApp) getApplication();
        // The theme has to be set before setContentView so that the layout inflates with it.
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_list2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);

        repository = app.getStore();
        limitEnabled = app.isFree();

        selectedText = findViewById(R.id.selected_text);
        clearButton = findViewById(R.id.clear_button);
        confirmButton = findViewById(R.id.confirm_button);
        selectedText.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        selectionBar = findViewById(R.id.selection_bar);
        listView = findViewById(R.id.list_view);

        prefs = getSharedPreferences(app.getPrefsName(), Context.MODE_PRIVATE);
        multiSelect = prefs.getBoolean(SAVE_MULTI, false);
        // The sort mode is stored as a menu item id and defaults to the normal-sort item;
        // onOptionsItemSelected takes any other item id as a sort mode.
        sortMode = prefs.getInt(SAVE_SORT, R.id.menu_sort_norm);
        // The third button is styled along with the other two but gets no click listener here.
        Button[] buttons = new Button[3];
        Button button = findViewById(R.id.clear_button1);
        buttons[0] = clearButton;
        buttons[1] = confirmButton;
        buttons[2] = button;
        app.applyButtonBackground(buttons);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getString("06");
            // shopIds is read only in all mode and filter only otherwise. With no extras, mode
            // stays null and isAllMode false.
            isAllMode = mode.equals(getString(R.string.search_mode_all));
            if (isAllMode) {
                shopIds = extras.getLongArray("14");
            } else {
                filter = extras.getString("07");
            }
            preselected = extras.getString("02");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.genre_list_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSubmitButtonEnabled(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Both listeners return false, so a submit falls to the SearchView default, which sends a
        // search intent for this component; onNewIntent picks that up.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Makes the query plate and the submit area transparent so they blend with the toolbar.
        int color = getResources().getColor(android.R.color.transparent);
        searchView.findViewById(R.id.search_plate).setBackgroundColor(color);
        searchView.findViewById(R.id.submit_area).setBackgroundColor(color);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String q) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setQueryHint(getString(R.string.title_shoplist) + getString(R.string.search_hint));
        searchView.setIconified(true);
        searchView.setIconifiedByDefault(true);

        return true;
    }


    // Checks the SearchView intent.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String q = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(q, false);
            searchView.setIconified(false);
            searchView.onActionViewCollapsed();
            searchView.clearFocus();
            // The list itself is rebuilt by the onResume that follows.
            query = q;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iid = item.getItemId();
        // Home closes the activity. The two mode items switch the selection mode, and any other
        // item becomes the sort mode; both of these paths reload the list.
        if (iid == android.R.id.home) {
            finish();
        } else {
            if (iid == R.id.menu_multi_select || iid == R.id.menu_single_select) {
                multiSelect = iid == R.id.menu_multi_select;
            } else {
                sortMode = iid;
            }
            reloadList();
        }

        return true;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Persists both settings so the next onCreate starts with them.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(SAVE_MULTI, multiSelect);
        ed.putInt(SAVE_SORT, sortMode);
        ed.apply();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item for the current state is disabled in each pair or group, so only a real change
        // can be picked.
        menu.findItem(R.id.menu_single_select).setEnabled(multiSelect);
        menu.findItem(R.id.menu_multi_select).setEnabled(!multiSelect);
        menu.findItem(R.id.menu_sort_alph).setEnabled(sortMode != R.id.menu_sort_alph);
        menu.findItem(R.id.menu_sort_num).setEnabled(sortMode != R.id.menu_sort_num);
        menu.findItem(R.id.menu_sort_norm).setEnabled(sortMode != R.id.menu_sort_norm);

        return true;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The items do not exist yet: reloadList in onResume builds them from the same query and
        // then takes these checks.
        query = savedInstanceState.getString("query");
        // The whole bundle is kept, because its keys are the row indices written in
        // onSaveInstanceState.
        restoredChecks = savedInstanceState;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, which applies a new search query, restored checks and
        // any changes in the store.
        reloadList();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores each check flag under its row index as the key, for reloadList to read back; the
        // query is saved so the same filtered list is rebuilt.
        for (int i = 0; i < items.size(); i++) {
            savedInstanceState.putBoolean(Integer.toString(i), items.get(i).checked);
        }
        savedInstanceState.putString("query", query);
    }
}
