/*
 * Collects a search query and hands it back to the caller as a result intent. onCreate applies the
 * app theme and binds the text box, the field radio group and the group-only check box. The search
 * button calls returnResult, which packs the three values, sets RESULT_OK and finishes. Up
 * finishes without setting a result, so the caller gets no data.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Search input for MainActivity. Returns "25" (the text), "54" (0 shop name, 1 memo, 2 both) and
 * "66" (1 to search the current group only).
 */
public class SearchActivity extends AppCompatActivity {
    private EditText searchText;
    private RadioGroup fieldGroup;
    private CheckBox groupOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiseApp app = (MiseApp) getApplication();
        // The theme is set before setContentView so the inflated views pick it up.
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.search_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        setTitle(R.string.search_screen_title);

        searchText = findViewById(R.id.search_text);
        fieldGroup = findViewById(R.id.search_field);
        groupOnly = findViewById(R.id.search_group_only);
        findViewById(R.id.search_button).setOnClickListener(v -> returnResult());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only home does anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void returnResult() {
        int checkedId = fieldGroup.getCheckedRadioButtonId();
        Intent intent = new Intent();
        intent.putExtra("25", searchText.getText().toString());
        // Any radio id other than memo or all gives 0, including -1 when nothing is checked; for
        // example, search_field_all checked gives 2.
        intent.putExtra("54", checkedId == R.id.search_field_memo ? 1 : checkedId == R.id.search_field_all ? 2 : 0);
        // The check box is sent as an int flag, not a boolean.
        intent.putExtra("66", groupOnly.isChecked() ? 1 : 0);
        setResult(RESULT_OK, intent);
        finish();
    }
}
