/*
 * Creates, edits or deletes a tag; the mode is passed as a string resource id under "65", and that
 * id also serves as the screen title. Edit and delete first show a picker of existing tag names;
 * picking one fills in the name field and colour, and in delete mode it asks for confirmation and
 * removes the tag. Colour buttons set the selected colour from their backgrounds, and the preview
 * shows the current name on that colour. The check action validates the name, saves through
 * app.updateTag and finishes with RESULT_OK.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;

public class TagOperationActivity extends AppCompatActivity {

    /**
     * A string resource id such as R.string.tag_new, tag_edit or tag_delete, which is also used as
     * the title.
     */
    private int mode;

    /**
     * Tag chosen in the picker; it stays null in new mode, where saveTag asks for a free id
     * instead.
     */
    private TagData editingTag;
    /**
     * Colour as an int read from a button's ColorDrawable; 0 comes from the clear button.
     */
    private int selectedColor;

    private Button[] colorButtons;
    private final int[] colorButtonIds = {
            R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5,
            R.id.color6, R.id.color7, R.id.color8, R.id.color9, R.id.color10,
            R.id.color11, R.id.color12, R.id.color13, R.id.color14, R.id.color15,
            R.id.color16, R.id.color17, R.id.color18, R.id.color19, R.id.color20
    };

    private EditText nameInput;
    private TextView previewView;

    private MiseApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get application
        app = (MiseApp) getApplication();

        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_tag_operation);
        Toolbar toolbar = findViewById(R.id.detail_toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_cancel);
        setSupportActionBar(toolbar);

        previewView = findViewById(R.id.tag_preview);
        previewView.setTextColor(Color.WHITE);
        previewView.setPadding(10, 12, 10, 12);

        nameInput = findViewById(R.id.edit_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the preview text in step with every edit.
                updatePreview();
            }
        });

        // One slot more than there are ids: the last slot holds the clear button, which sets the
        // colour to 0 instead of reading its background.
        colorButtons = new Button[colorButtonIds.length + 1];
        for (int i = 0; i < colorButtonIds.length; i++) {
            colorButtons[i] = findViewById(colorButtonIds[i]);
            colorButtons[i].setOnClickListener(this::onColorSelected);
        }
        colorButtons[colorButtonIds.length] = findViewById(R.id.color_empty);
        colorButtons[colorButtonIds.length].setOnClickListener(this::onColorCleared);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (null != extras) {
            mode = extras.getInt("65");
            setTitle(mode);

            // Edit and delete open the tag picker at once; new mode starts with an empty form.
            switch (mode) {
                case R.string.tag_delete:
                case R.string.tag_edit:
                    showTagPicker();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflate options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_tag_operation, menu);
        return true;
    }

    /**
     * Controller
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_check) {
            // The validateName codes work as follows: 0 saves, 1 asks before overwriting a tag
            // with the same name, 2 (leading space) shows an alert, and 3 (blank) falls to default
            // and does nothing.
            int ret = validateName();
            switch (ret) {
                case 0:
                    saveTag();
                    break;
                case 1:
                    ConfirmDialogFragment fragment =
                            ConfirmDialogFragment.newWithCheckbox(
                                    "",
                                    getString(R.string.tag_ask_update),
                                    true);
                    fragment.setPositiveListener(this::onSaveConfirmed);
                    fragment.show(getSupportFragmentManager(), "dialog_fragment");
                    break;
                case 2:
                    fragment = ConfirmDialogFragment.newAlert(
                            "", getString(R.string.tag_ask_blank));
                    fragment.show(getSupportFragmentManager(), "dialog_fragment");
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Validate input name.
     *
     * @return 1 ... duplicated, 2 ... start with space, 3 ... blank, 0 ... OK
     */
    private int validateName() {
        // Order matters here, because the empty check runs before charAt(0), which would throw on
        // an empty name. For example, " a" returns 2, and a name equal to any stored label returns
        // 1.
        String name = nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            return 3;
        }
        if (Character.isSpaceChar(name.charAt(0))) {
            return 2;
        }
        String[] labels =
                new TagFilterList(app.loadTagArray()).getLabels();
        // Exact, case-sensitive match against the current labels.
        if (Arrays.asList(labels).contains(name)) {
            return 1;
        }
        return 0;
    }

    /**
     * Listener for the confirmation when saving a tag (used for overwriting).
     */
    private void onSaveConfirmed(DialogInterface dialog,
                                 int which) {
        saveTag();
    }

    /**
     * Callback when a color button is clicked.
     */
    private void onColorSelected(View view) {
        Drawable background = view.getBackground();
        // Each colour button must have a ColorDrawable background, or this cast throws
        // ClassCastException.
        selectedColor = ((ColorDrawable) background).getColor();

        updatePreview();
    }

    /**
     * Callback when the transparent color button is clicked.
     */
    private void onColorCleared(View view) {
        selectedColor = 0;
        updatePreview();
    }

    /**
     * Displays the list of existing tags for selection (used for editing/deleting).
     */
    private void showTagPicker() {
        // -1 leaves no item preselected.
        String[] list = app.getTagNames();
        ListDialogFragment fragment =
                ListDialogFragment.newInstance(
                        getString(mode), list, -1);

        fragment.setItemListener((dialog0, which) -> {
            // Set choice to the nameInput
            nameInput.setText(list[which]);

            // Get actual tag
            TagFilterList tagList =
                    new TagFilterList(app.loadTagArray());
            // Looks the picked name up again in the stored tags; when no tag has that label, the
            // colour and delete steps are skipped.
            editingTag = tagList.findByLabel(list[which]);
            if (editingTag != null) {
                // Editing starts from the picked tag's colour.
                selectedColor = editingTag.color;
                updatePreview();
            }

            if (mode == R.string.tag_delete && editingTag != null) {
                ConfirmDialogFragment deleteConfirm =
                        ConfirmDialogFragment.newWithCheckbox("",
                                editingTag.tag + getString(R.string.tag_ask_delete),
                                true);

                deleteConfirm.setPositiveListener(
                        (dialog1, which1) -> {
                            // Deletes through updateTag with false and then clears the tag's id
                            // through the store, before returning RESULT_OK.
                            app.updateTag(editingTag, false);
                            app.getStore().clearRankFlag(editingTag.id);
                            deleteConfirm.dismiss();
                            setResult(RESULT_OK, null);
                            finish();
                        });

                // Declining the delete closes the whole screen.
                deleteConfirm.setNegativeListener(
                        (dialog1, which1) -> finish());

                deleteConfirm.show(getSupportFragmentManager(), "dialog_fragment");
            }
        });

        // Cancelling the picker finishes the activity, since edit and delete both need a picked
        // tag.
        fragment.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fragment.dismiss();
                finish();
            }
        });

        fragment.show(getSupportFragmentManager(), "edit_dialog_fragment");
    }

    /**
     * Saves the tag into the database.
     */
    private void saveTag() {
        // get editing tag
        int tagId;
        TagFilterList tagList =
                new TagFilterList(app.loadTagArray());

        if (mode == R.string.tag_new) {
            // New tags take nextFreeFlag from the stored list; other modes reuse the picked tag's
            // id, so editingTag has to be set by the picker first.
            tagId = tagList.nextFreeFlag();
        } else {
            tagId = editingTag.id;
        }

        // create tag
        TagData tagData = new TagData(
                tagId,
                selectedColor,
                nameInput.getText().toString());

        // true marks a save, in contrast to the false used when deleting.
        app.updateTag(tagData, true);

        // notify activity result
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Refresh preview view
     */
    private void updatePreview() {
        // The background is the selected colour, so a colour of 0 shows the name on a transparent
        // background.
        previewView.setBackgroundColor(selectedColor);
        previewView.setText(nameInput.getText().toString());
    }
}
