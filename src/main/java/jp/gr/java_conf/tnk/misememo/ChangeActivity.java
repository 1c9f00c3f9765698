/*
 * Rewrites place or genre fields across every shop record that matches a search, in one of two
 * modes. In text mode the title and subtitle fields form the search, and the content and note
 * fields give new wide and local place values. In group mode the title field holds a genre to
 * match and the content field its replacement. Picker buttons fill a field from a stored list
 * through a shared dialog callback. Save asks for confirmation and then runs saveChanges. When
 * started with extras, the mode is fixed and the screen closes after saving.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ChangeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True selects genre rewriting, false selects wide/local place rewriting; setMode is the only
     * writer besides the field default.
     */
    private boolean groupMode;
    /**
     * Scopes place lists to one group; -1 is passed to the store as an empty string, meaning no
     * group filter.
     */
    private long groupId;
    /**
     * Last list shown in the select dialog; onChoiceSelected indexes into it, so it must still be
     * the array that was handed to the dialog.
     */
    private String[] choices;
    /**
     * Set from whether the activity was started with extras; decides between finishing and
     * clearing the fields after a save.
     */
    private boolean finishOnSave;

    /**
     * Field that the next dialog choice is written into; set just before each dialog opens.
     */
    private EditText targetField;
    private TextView labelTop;
    private LinearLayout groupContainer;
    private TextView labelBottom;
    private EditText groupNameField;
    private EditText titleField;
    private EditText subtitleField;
    private EditText contentField;
    private EditText noteField;
    private Button addGroupButton;
    private Button pickTitleButton;
    private Button filterTitleButton;
    private Button pickContentButton;
    private Button filterContentButton;
    private Button textModeButton;
    private Button groupModeButton;
    private TableRow firstRow;
    private TableRow secondRow;
    private ShopDatabase memoRepository;
    private MiseApp app;
    private SharedPreferences prefs;


    /**
     * Switching mode hides the filter rows in group mode, moves the highlight to the active mode
     * button, relabels both labels, and clears all four text fields, so any typed text is lost.
     */
    private void setMode(boolean mode) {

        groupMode = mode;

        int rowVis = mode ? View.GONE : View.VISIBLE;
        firstRow.setVisibility(rowVis);
        secondRow.setVisibility(rowVis);

        textModeButton.setBackgroundResource(app.getButtonBackground(!mode));
        groupModeButton.setBackgroundResource(app.getButtonBackground(mode));

        int resId = groupMode ? R.string.group : R.string.wide_place;
        String label = getString(resId);
        labelTop.setText(label);
        labelBottom.setText(label);

        clearFields();
    }

    /**
     * Lists local places matching the given filter text within the current group, orders them by
     * the stored preference, and opens the dialog for the given field.
     */
    private void showSuggestions(EditText showTarget, String filter) {

        // For example, a groupId of 5 becomes "5", while -1 becomes "" so no group is applied.
        String groupStr = (groupId == -1) ? "" : Long.toString(groupId);
        choices = memoRepository.listLocalPlaces(groupStr, filter);

        // 0: ascending, 1: descending, otherwise unsorted
        int order = prefs.getInt("52", 2);

        if (order == 0) {
            Arrays.sort(choices);
        } else if (order == 1) {
            Arrays.sort(choices, Collections.reverseOrder());
        }

        // Must be set before the dialog opens, because the dialog's item callback writes into
        // whatever field this points to.
        targetField = showTarget;

        showSelectDialog(false);
    }

    /**
     * Remembers the group id for later list queries and shows that group's label in the name
     * field.
     */
    private void loadGroup(long gid) {

        groupId = gid;

        ShopDatabase.GroupRecord record = memoRepository.findGroup(gid);
        groupNameField.setText(record.label);
    }

    /**
     * The dialog starts with its checkbox unticked; only the positive button leads to saveChanges.
     */
    private void confirmSave() {

        ConfirmDialogFragment newFragment = ConfirmDialogFragment.newWithCheckbox(
                getString(R.string.dialog_confirm_save), getString(R.string.dialog_check), false);
        newFragment.setPositiveListener((dialog,
                                         which) -> onSaveConfirmed(dialog, which));
        newFragment.show(getSupportFragmentManager(), "confirm_dialog");
    }

    /**
     * The flag only picks the dialog title: the first row uses the mode's label, and the second
     * row uses the local-place label. An empty list shows a short snackbar instead of an empty
     * dialog.
     */
    private void showSelectDialog(boolean isFirstRow) {

        if (choices.length > 0) {
            ListDialogFragment newFragment = ListDialogFragment.newInstance(
                    getString(isFirstRow ? (groupMode ? R.string.group : R.string.wide_place) : R.string.local_place),
                    choices, -1);
            newFragment.setItemListener((dialog,
                                         which) -> onChoiceSelected(dialog, which));
            newFragment.show(getSupportFragmentManager(), "select_dialog");
        } else {
            Snackbar.make(groupContainer, R.string.message_data_not_found, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void clearFields() {
        titleField.setText("");
        subtitleField.setText("");
        contentField.setText("");
        noteField.setText("");
    }

    /**
     * Builds the search key from the mode: group mode searches by content (the title field text),
     * text mode by title and subtitle. Each matching record gets the non-empty replacement values
     * and is saved one at a time.
     */
    private void saveChanges() {

        String title = "";
        String subtitle = "";
        String content = (groupMode) ? titleField.getText().toString() : "";
        if (!groupMode) {
            title = titleField.getText().toString();
        }
        if (!groupMode) {
            subtitle = subtitleField.getText().toString();
        }

        ArrayList<ShopDatabase.ShopRecord> targets = memoRepository.searchShops(title, subtitle, content, MainActivity.VisitFilter.OTHER);

        for (ShopDatabase.ShopRecord target : targets) {

            // An empty content field leaves genre and placeWide untouched, so a partial rewrite is
            // possible.
            String wideName = contentField.getText().toString();
            if (!TextUtils.isEmpty(wideName)) {
                if (groupMode) {
                    // replace only the matching entry of a "\u3001"-separated list
                    if (target.genre.contains("\u3001")) {
                        String[] names = target.genre.split("\u3001");
                        for (int i = 0; i < names.length; i++) {
                            if (names[i].equals(content)) {
                                names[i] = wideName;
                            }
                        }
                        target.genre = ShopTextUtils.joinWithSeparator(names, "\u3001");
                    } else {
                        // A genre with no separator is overwritten as a whole, without being
                        // compared to content.
                        target.genre = wideName;
                    }
                } else {
                    target.placeWide = wideName;
                }
            }

            // The note field feeds placeLocal only in text mode; in group mode its text is
            // ignored.
            String localName = noteField.getText().toString();
            if (!TextUtils.isEmpty(localName)) {
                if (!groupMode) {
                    target.placeLocal = localName;
                }
            }

            // Each matched record is saved, including one where no replacement field applied.
            memoRepository.saveShop(target);
        }

        if (finishOnSave) {
            finish();
        } else {
            clearFields();
        }
    }

    /**
     * Positive-button handler of the confirm dialog; both arguments are ignored.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        saveChanges();
    }

    private void onChoiceSelected(DialogInterface dialog, int which) {
        targetField.setText(choices[which]);
    }

    /**
     * Group mode lists genres and uses one sort preference; text mode lists wide places within the
     * current group and uses the same preference key as showSuggestions. Preference 0 sorts
     * ascending, 1 descending, and the default 2 leaves the store's order.
     */
    private void showPicker(EditText showTarget) {

        int order;
        if (groupMode) {
            choices = memoRepository.listGenres(true);
            order = prefs.getInt("53", 2);
        } else {
            String groupStr = (groupId == -1) ? "" : Long.toString(groupId);
            choices = memoRepository.listWidePlaces(groupStr);
            order = prefs.getInt("52", 2);
        }

        if (order == 0) {
            Arrays.sort(choices);
        } else if (order == 1) {
            Arrays.sort(choices, Collections.reverseOrder());
        }

        targetField = showTarget;

        showSelectDialog(true);
    }

    /**
     * Only request code 4, the group screen launched from addGroupButton, is handled; it reloads
     * the group named by the returned "groupid" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                switch (requestCode) {
                    case 4:
                        loadGroup(bundle.getLong("groupid"));
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view == addGroupButton) {

            Intent intent = new Intent(ChangeActivity.this, GroupActivity.class);
            // The current groupId is passed along so the group screen knows the present selection.
            intent.putExtra("15", 4);
            intent.putExtra("groupid", groupId);
            intent.putExtra("43", false);
            startActivityForResult(intent, 4);

        } else if (view == pickTitleButton) {

            showPicker(titleField);

        } else if (view == filterTitleButton) {

            showSuggestions(subtitleField, titleField.getText().toString());

        } else if (view == pickContentButton) {

            showPicker(contentField);

        } else if (view == filterContentButton) {

            showSuggestions(noteField, contentField.getText().toString());

        } else if (view == textModeButton) {

            // Pressing the button of the mode already active does nothing, so the fields are not
            // cleared.
            if (groupMode) {
                setMode(false);
            }

        } else if (view == groupModeButton) {

            if (!groupMode) {
                setMode(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated views use it.
        app = (MiseApp)getApplication();
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_change);
        Toolbar toolbar = findViewById(R.id.toolbar4);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        groupContainer = findViewById(R.id.groupContainer);
        labelTop = findViewById(R.id.labelTop);
        labelBottom = findViewById(R.id.labelBottom);
        groupNameField = findViewById(R.id.editName);
        titleField = findViewById(R.id.editTitle);
        subtitleField = findViewById(R.id.editSubtitle);
        contentField = findViewById(R.id.editContent);
        noteField = findViewById(R.id.editNote);
        addGroupButton = findViewById(R.id.addButton);
        pickTitleButton = findViewById(R.id.titleButton1);
        filterTitleButton = findViewById(R.id.subtitleButton);
        pickContentButton = findViewById(R.id.contentButton1);
        filterContentButton = findViewById(R.id.noteButton);
        textModeButton = findViewById(R.id.textModeButton);
        groupModeButton = findViewById(R.id.groupModeButton);
        firstRow = findViewById(R.id.firstRow);
        secondRow = findViewById(R.id.secondRow);

        // Needed by loadGroup, which runs at the end of onCreate, and by every list query.
        memoRepository = app.getStore();

        Button[] buttons = {addGroupButton, pickTitleButton, filterTitleButton, pickContentButton,
                filterContentButton, textModeButton, groupModeButton};
        for (Button button : buttons) {
            button.setOnClickListener(this);
        }

        app.applyButtonBackground(buttons);

        prefs = getSharedPreferences(app.getPrefsName(), Context.MODE_PRIVATE);

        // With no extras, group 0 is loaded.
        long initialGroupId = 0;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) { // started with values from the caller: fixed mode, finish after saving

            finishOnSave = true;

            String title = bundle.getString("02", "");
            String subtitle = bundle.getString("06", "");
            String content = bundle.getString("07", "");
            initialGroupId = bundle.getLong("17", 0);

            // A non-empty "02" extra selects group mode and is shown as the genre to match;
            // otherwise the "06" and "07" extras prefill the text-mode fields.
            boolean isGroupMode = !TextUtils.isEmpty(title);

            // Runs before any field is filled, because setMode clears all four text fields.
            setMode(isGroupMode);

            if (isGroupMode) {
                titleField.setText(title);
                // Blanking and disabling the other mode button locks the screen in the mode chosen
                // by the caller.
                textModeButton.setText("");
                textModeButton.setEnabled(false);
            } else {
                if (!TextUtils.isEmpty(subtitle)) {
                    titleField.setText(subtitle);
                }
                if (!TextUtils.isEmpty(content)) {
                    contentField.setText(subtitle);
                    subtitleField.setText(content);
                    noteField.requestFocus();
                } else {
                    // With no "07" extra the filter rows stay hidden, even though setMode(false)
                    // showed them.
                    firstRow.setVisibility(View.GONE);
                    secondRow.setVisibility(View.GONE);
                }
                groupModeButton.setText("");
                groupModeButton.setEnabled(false);
            }

            // In caller-driven use, the mode button row and the group selector are hidden.
            findViewById(R.id.buttonRow).setVisibility(View.GONE);
            findViewById(R.id.groupInfo).setVisibility(View.GONE);

            String prefix = getString(isGroupMode ? R.string.group : 2131820961);
            setTitle(prefix.concat(getString(R.string.write)));

        } else {

            finishOnSave = false;

            setMode(false);

            setTitle(getString(R.string.write));
        }

        // Runs in both branches, so the group name field is always filled from the store.
        loadGroup(initialGroupId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_change, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();

        } else if (id == R.id.save) {

            // Save does nothing unless at least one replacement field (content or note) has text.
            if (!TextUtils.isEmpty(contentField.getText()) || !TextUtils.isEmpty(noteField.getText())) {
                confirmSave();
            }

        } else {

            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
