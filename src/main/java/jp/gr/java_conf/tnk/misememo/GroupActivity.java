/*
 * Shows the list of shop groups and lets the user act on them in one of five modes chosen by an
 * int intent extra. Mode 0 ticks any number of groups, 1 renames one, 2 merges one into another, 3
 * deletes one, and 4 picks a single group and returns its groupid as the activity result.
 * setupList builds a fresh GroupAdapter over the in-memory groups list; the adapter paints some
 * rows in the highlight color, and the click handler ignores every row not painted in the normal
 * color. Renames are saved at once, while deletes and merges go through a confirmation dialog and
 * LoadTask, which changes the database off the main thread and then reloads and redraws the list.
 * Records changed in memory are written back in onPause when dirty is set.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends AppCompatActivity {
    private MiseApp app;
    /**
     * Set by checkbox changes, renames, confirmed deletes or merges, and mode 4 picks. When true,
     * onPause writes every group in the list back to the database.
     */
    private boolean dirty;
    /**
     * True from choosing the merge source in mode 2 until showConfirmDialog opens. While it is
     * true, the next tap on a normal-colored row is taken as the merge target.
     */
    private boolean pickingMergeTarget;
    /**
     * Read from the intent in onCreate and -1 when absent. It selects the title, which row
     * controls are visible, which rows are highlighted and what a tap does.
     */
    private int mode;

    /**
     * The group whose row shows a checked radio button in mode 4. It falls back to the database's
     * default group when the intent has no groupid.
     */
    private long groupId;
    private boolean fromCaller;

    /**
     * Positions in groups of the row acted on (firstIndex) and of the merge target (secondIndex).
     * They are set on the main thread and read by deleteSelected on LoadTask's background thread.
     */
    private int firstIndex;
    private int secondIndex;
    /**
     * Raw list of ShopDatabase.GroupRecord, replaced by a fresh listGroups() after every database
     * change. Adapter rows edit these records in place.
     */
    private List groups;
    private ConstraintLayout rootLayout;
    private ShopDatabase groupDatabase;

    private int normalTextColor;
    private int highlightTextColor;
    private int backgroundColor;

    /**
     * Static accessors such as this one let the listeners and inner classes read or set the
     * activity's fields and reach its private methods. Each one only reads, writes or forwards.
     */
    static long getGroupId(GroupActivity activity) {
        return activity.groupId;
    }

    static List getGroups(GroupActivity activity) {
        return activity.groups;
    }

    static MiseApp getApp(GroupActivity activity) {
        return activity.app;
    }

    static int getMode(GroupActivity activity) {
        return activity.mode;
    }

    static void setPickingMergeTarget(GroupActivity activity, boolean value) {
        activity.pickingMergeTarget = value;
    }

    static void setDirty(GroupActivity activity, boolean value) {
        activity.dirty = value;
    }

    static void setFirstIndex(GroupActivity activity, int index) {
        activity.firstIndex = index;
    }

    static void setGroups(GroupActivity activity, List list) {
        activity.groups = list;
    }

    static void setSecondIndex(GroupActivity activity, int index) {
        activity.secondIndex = index;
    }

    static void runDelete(GroupActivity activity) {
        activity.deleteSelected();
    }

    static void showConfirmDialog(GroupActivity activity) {
        activity.showConfirmDialog();
    }

    static void showEditDialog(GroupActivity activity, int index) {
        activity.showEditDialog(index);
    }

    static void runUpdateTask(GroupActivity activity) {
        activity.runUpdateTask();
    }

    static void setupList(GroupActivity activity) {
        activity.setupList();
    }

    static void showMergeTargetPrompt(GroupActivity activity) {
        activity.showMergeTargetPrompt();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the in-memory records, including the mode 0 checkbox selections, which no other
        // path in this class writes to the database.
        if (dirty && groups.size() > 0) {
            for (ShopDatabase.GroupRecord group : (List<ShopDatabase.GroupRecord>) groups) {
                groupDatabase.saveGroup(group);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int title;
        app = (MiseApp) getApplication();
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_group);
        Toolbar toolbar = findViewById(R.id.group_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        setSupportActionBar(toolbar);
        rootLayout = findViewById(R.id.group_layout);
        normalTextColor = ContextCompat.getColor(this, R.color.relay_text_online);
        highlightTextColor = ContextCompat.getColor(this, R.color.red_text);
        backgroundColor = ContextCompat.getColor(this, R.color.white);
        groupDatabase = app.getStore();
        groups = groupDatabase.listGroups();
        Intent intent = getIntent();
        // Mode and caller flag come from extras under these literal keys. A missing mode leaves
        // -1, which matches no case below.
        mode = intent.getIntExtra("15", -1);
        groupId = intent.getLongExtra("groupid", groupDatabase.defaultGroupId());
        fromCaller = intent.getBooleanExtra("43", false);
        pickingMergeTarget = false;
        dirty = false;
        switch (mode) {
            case 0:
                title = R.string.group_title_select;
                break;
            case 1:
                title = R.string.group_title_edit;
                break;
            case 2:
                title = R.string.group_title_merge;
                break;
            case 3:
                title = R.string.group_title_delete;
                break;
            case 4:
                title = R.string.group_title_select;
                break;
            default:
                title = 0;
                break;
        }
        setTitle(getString(title));
        setupList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // Toolbar back button
            // Leaves only when checkSelection allows it. In mode 0 with nothing ticked, the button
            // just shows a snackbar.
            if (checkSelection()) {
                finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // When the selection check fails, the back press is consumed and the activity stays open;
        // otherwise dispatch continues normally.
        return keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && !checkSelection()
            || super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Only mode 0 has a rule: at least one group must be selected, found by OR-ing every record's
     * selected flag. An empty list counts as no selection, and every other mode passes.
     */
    private boolean checkSelection() {
        if (mode == 0) {
            boolean result = false;
            if (groups.size() > 0) {
                for (ShopDatabase.GroupRecord group : (List<ShopDatabase.GroupRecord>) groups) {
                    result |= group.selected;
                }
            }
            if (!result) {
                Snackbar snackbar = Snackbar.make(rootLayout, getString(R.string.group_list_min), Snackbar.LENGTH_LONG);
                snackbar.show();
                return false;
            }
        }
        return true;
    }

    private void deleteSelected() {
        // Runs on LoadTask's background thread. The group record is removed first; in any mode
        // other than 2, every shop listed in that group is then deleted one by one.
        long removedId = ((ShopDatabase.GroupRecord)groups.get(firstIndex)).groupId;
        groupDatabase.deleteGroup(removedId);
        if (mode == 2) {
            long targetId = ((ShopDatabase.GroupRecord)groups.get(secondIndex)).groupId;
            // The source's first rally record, if any, is deleted; its other shops move to the
            // target.
            ArrayList shops = groupDatabase.listHighRallyShops(removedId);
            if (shops.size() > 0) {
                long shopId = (Long)shops.get(0);
                groupDatabase.deleteShopByUniq(shopId);
            }
            groupDatabase.moveShopsToGroup(removedId, targetId);
        } else {
            ArrayList shops = groupDatabase.listShopUniqsInGroup(removedId);
            if (!shops.isEmpty()) {
                for (Long uniq : (ArrayList<Long>) shops) {
                    groupDatabase.deleteShop(uniq);
                }
            }
        }
    }

    /**
     * Builds the prompt for the pending merge (first into second) or delete (first only) and
     * leaves the database work to the positive button.
     */
    private void showConfirmDialog() {
        StringBuilder msg = new StringBuilder();
        String title;
        if (mode == 2) {
            title = getString(R.string.group_title_merge);
            msg.append(getString(R.string.delete_confirmation_group_delete_concrete, ((ShopDatabase.GroupRecord)groups.get(firstIndex)).label));
            msg.append(getString(R.string.group_merge_confirm_dialog, ((ShopDatabase.GroupRecord)groups.get(secondIndex)).label));
        } else {
            title = getString(R.string.group_title_delete);
            String str = getString(R.string.delete_confirmation_group_delete_concrete, ((ShopDatabase.GroupRecord)groups.get(firstIndex)).label);
            msg.append(str);
            str = getString(R.string.delete_confirmation_group_dialog_message);
            msg.append(str);
            // Free builds get the delete message plus the pro notice. Other builds get an extra
            // pro message before the same notice.
            if (app.isFree()) {
                str = getString(R.string.notice_pro_version);
                msg.append(str);
            } else {
                str = getString(R.string.delete_confirmation_group_dialog_message_pro);
                msg.append(str);
                str = getString(R.string.notice_pro_version);
                msg.append(str);
            }
        }

        ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(title, msg.toString(), true);
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Confirming marks data as changed and starts LoadTask, which runs deleteSelected
                // and refreshes the list.
                app.dataChanged = true;
                dirty = true;
                runUpdateTask();
            }
        });
        dialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancelling reloads from the database and redraws. Because pickingMergeTarget is
                // already cleared below, the merge source row loses its highlight.
                groups = groupDatabase.listGroups();
                setupList();
            }
        });
        dialog.show(getSupportFragmentManager(), "confirm_dialog_fragment");
        // Cleared right after showing, so later taps go back to choosing a source rather than
        // another target.
        pickingMergeTarget = false;
    }

    /**
     * Renames groups[idx]: the typed text replaces the record's label, the record is saved
     * immediately, and the list is then reloaded and redrawn.
     */
    private void showEditDialog(final int idx) {
        final EditText editText = ShopTextUtils.newInputEditText(this);
        editText.setText(((ShopDatabase.GroupRecord)groups.get(idx)).label);
        EditTextDialog dialog = EditTextDialog.newInstance(
                getString(R.string.group_title_edit),
                getString(R.string.edit_confirmation_group_dialog_message));
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dirty = true;
                ((ShopDatabase.GroupRecord)groups.get(idx)).label = editText.getText().toString();
                groupDatabase.saveGroup((ShopDatabase.GroupRecord)groups.get(idx));
                groups = groupDatabase.listGroups();
                setupList();
            }
        });
        dialog.setEditText(editText);
        dialog.show(getSupportFragmentManager(), "edit_dialog_fragment");
    }

    private void runUpdateTask() {
        new LoadTask().execute();
    }

    /**
     * A new adapter is set on every call, so all rows are redrawn against the current mode,
     * indices and picking state.
     */
    private void setupList() {
        ListView list = findViewById(R.id.group_list);
        list.setAdapter(new GroupAdapter(this, R.layout.row_group, groups));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows drawn in the normal color react to taps
                if (((TextView) view.findViewById(R.id.group_name)).getCurrentTextColor() == getNormalTextColor(GroupActivity.this)) {
                    // In mode 2 after a source is chosen, this tap names the target. The source
                    // row is highlighted while picking, so it cannot be chosen as its own target.
                    if (isPickingMergeTarget(GroupActivity.this)) {
                        setSecondIndex(GroupActivity.this, position);
                        showConfirmDialog(GroupActivity.this);
                    } else {
                        if (getMode(GroupActivity.this) == 0) {
                            // Toggling the box fires the adapter's check listener, which stores
                            // the flag in the record and sets dirty.
                            getApp(GroupActivity.this).dataChanged = true;
                            CheckBox cb = view.findViewById(R.id.group_checkbox);
                            cb.setChecked(!cb.isChecked());
                        } else if (getMode(GroupActivity.this) == 4) {
                            RadioButton rb = view.findViewById(R.id.group_selected);
                            rb.setChecked(true);
                            dirty = true;
                            getApp(GroupActivity.this).dataChanged = true;
                            // Returns the tapped group's id under the groupid key and closes. Mode
                            // 4 has no case in the switch below, so nothing else happens.
                            Intent intent = new Intent();
                            intent.putExtra("groupid", ((ShopDatabase.GroupRecord) getGroups(GroupActivity.this).get(position)).groupId);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        // Row 0 is never renamed, merged from or deleted. In modes 1 to 3 it is
                        // also drawn highlighted when no merge target is being picked, so the
                        // color check above already drops those taps.
                        if (position != 0) {
                            switch (getMode(GroupActivity.this)) {
                                case 1:
                                    showEditDialog(GroupActivity.this, position);
                                    break;
                                case 2:
                                    setPickingMergeTarget(GroupActivity.this, true);
                                    setFirstIndex(GroupActivity.this, position);
                                    showMergeTargetPrompt(GroupActivity.this);
                                    // Redraw so the picked source row turns highlighted now that
                                    // pickingMergeTarget is true.
                                    setupList(GroupActivity.this);
                                    break;
                                case 3:
                                    setFirstIndex(GroupActivity.this, position);
                                    showConfirmDialog(GroupActivity.this);
                            }
                        }
                    }
                }
            }
        });
    }

    private void showMergeTargetPrompt() {
        Snackbar snackbar = Snackbar.make(rootLayout, getString(R.string.group_merge_dialog_message), Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    static boolean isPickingMergeTarget(GroupActivity activity) {
        return activity.pickingMergeTarget;
    }

    static boolean isFromCaller(GroupActivity activity) {
        return activity.fromCaller;
    }

    static int getBackgroundColor(GroupActivity activity) {
        return activity.backgroundColor;
    }

    static ShopDatabase getGroupDatabase(GroupActivity activity) {
        return activity.groupDatabase;
    }

    static int getFirstIndex(GroupActivity activity) {
        return activity.firstIndex;
    }

    static int getHighlightTextColor(GroupActivity activity) {
        return activity.highlightTextColor;
    }

    static int getNormalTextColor(GroupActivity activity) {
        return activity.normalTextColor;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        CheckBox checkBox;
        RadioButton radioButton;
        TextView label;
    }

    /**
     * Shows a progress dialog and runs deleteSelected off the main thread. Back on the main
     * thread, it reloads groups, redraws the list and dismisses the dialog; any exception there is
     * only printed.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialogFragment progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogFragment.newInstance(getString(R.string.delete_dialog_message), false);
            progressDialog.showWith(getSupportFragmentManager().beginTransaction());
        }

        @Override
        protected Void doInBackground(Void... params) {
            GroupActivity.runDelete(GroupActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                setGroups(GroupActivity.this, getGroupDatabase(GroupActivity.this).listGroups());
                setupList(GroupActivity.this);
                progressDialog.getDialog().dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GroupAdapter extends ArrayAdapter {
        private final List items;
        final LayoutInflater inflater;

        GroupAdapter(Context context, int resource, List groups) {
            super(context, resource, groups);
            items = groups;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        static List getItems(GroupAdapter adapter) {
            return adapter.items;
        }

        /**
         * Tests the lowest bit: 3 gives true, 4 gives false, -1 gives true.
         */
        private boolean isOdd(int value) {
            return (value & 1) == 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            boolean isHighlight = false;
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.row_group, null);
                holder = new ViewHolder();
                holder.checkBox = view.findViewById(R.id.group_checkbox);
                holder.radioButton = view.findViewById(R.id.group_selected);
                holder.label = view.findViewById(R.id.group_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            view.setBackgroundColor(getBackgroundColor(GroupActivity.this));
            // The listener is attached before setChecked. So when a recycled row's box changes
            // state, it fires with this row's position, writes the record's own flag back and sets
            // dirty.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setDirty(GroupActivity.this, true);
                    ((ShopDatabase.GroupRecord) getItems(GroupAdapter.this).get(position)).selected = isChecked;
                }
            });
            holder.checkBox.setChecked(((ShopDatabase.GroupRecord) getItems(this).get(position)).selected);
            holder.checkBox.setVisibility(getMode(GroupActivity.this) == 0 ? View.VISIBLE : View.INVISIBLE);
            // The radio button marks the group matching groupId and is visible only in mode 4; the
            // checkbox is visible only in mode 0.
            holder.radioButton.setChecked(getGroupId(GroupActivity.this) == ((ShopDatabase.GroupRecord) this.items.get(position)).groupId);
            holder.radioButton.setVisibility(getMode(GroupActivity.this) == 4 ? View.VISIBLE : View.INVISIBLE);
            holder.label.setText(((ShopDatabase.GroupRecord) items.get(position)).label);
            view.setVisibility(View.VISIBLE);
            // In modes 1 to 3 the highlighted row is row 0, or the merge source once one is
            // picked. For example, picking with firstIndex 2 highlights row 2 and leaves row 0
            // tappable as a target.
            if (getMode(GroupActivity.this) != 0 && getMode(GroupActivity.this) != 4 && position == (isPickingMergeTarget(GroupActivity.this) ? getFirstIndex(GroupActivity.this) : 0)) {
                isHighlight = true;
            }
            // Groups with an odd rally value are also highlighted: in mode 1, in mode 4 unless the
            // caller flag was set, and while a merge target is being picked. This makes them
            // untappable in those states.
            if (isOdd(((ShopDatabase.GroupRecord) items.get(position)).rally)
                    && (getMode(GroupActivity.this) == 1 || getMode(GroupActivity.this) == 4 && !isFromCaller(GroupActivity.this))) {
                isHighlight = true;
            }
            if (isPickingMergeTarget(GroupActivity.this) && isOdd(((ShopDatabase.GroupRecord) items.get(position)).rally)) {
                isHighlight = true;
            }
            // onItemClick compares against the color set here, so it decides both how the row
            // looks and whether it reacts to taps.
            holder.label.setTextColor(isHighlight ? getHighlightTextColor(GroupActivity.this) : getNormalTextColor(GroupActivity.this));
            return view;
        }
    }

}
