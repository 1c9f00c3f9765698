/*
 * Exports the given shops to a file the user chooses. The share button opens the system
 * create-document picker with a CSV or zip MIME type and a suggested name. When a file comes back,
 * onFileChosen stores its URI and restarts loader 0. onCreateLoader builds a MemoBatchLoader from
 * fileUri, ids, the four part check boxes and the CSV choice, and that loader does the writing.
 * onLoadFinished shows success or failure in the status text. fileUri must be set before the
 * loader restarts, because onCreateLoader reads it.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

/**
 * Writes the shops "14" (row ids) to a file the user picks, through MemoBatchLoader: CSV, with or
 * without memos, or a zip with the checked parts. "25", the shop name from the shop screen, is
 * the suggested file name.
 */
public class ShareActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Boolean> {
    private long[] ids;
    private Uri fileUri;
    private RadioButton csvButton;
    private CheckBox[] parts;
    private TextView statusText;

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> createDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onFileChosen);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiseApp app = (MiseApp) getApplication();
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_share);
        Toolbar toolbar = findViewById(R.id.share_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        setTitle(R.string.share_title);

        // Row ids of the shops to export, read once here and passed to each loader this screen
        // creates.
        ids = getIntent().getLongArrayExtra("14");
        csvButton = findViewById(R.id.share_csv);
        // The order of MemoBatchLoader's flags: tag bits, memo, daily memos, photos.
        parts = new CheckBox[] {findViewById(R.id.share_tags), findViewById(R.id.share_memo),
                findViewById(R.id.share_daily_memo), findViewById(R.id.share_photos)};
        statusText = findViewById(R.id.share_status);
        findViewById(R.id.share_button).setOnClickListener(v -> launchCreateDocument());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void launchCreateDocument() {
        String name = getIntent().getStringExtra("25");
        if (name == null) {
            // With no shop name from the caller, a timestamped name is suggested instead.
            name = "MiseMemo" + ShopTextUtils.getTimestampCode();
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Both the MIME type and the extension follow the CSV button: checked gives "text/csv" and
        // a name ending ".csv"; unchecked gives "application/zip" and ".zip".
        intent.setType(csvButton.isChecked() ? "text/csv" : "application/zip");
        intent.putExtra(Intent.EXTRA_TITLE, name + (csvButton.isChecked() ? ".csv" : ".zip"));
        createDocumentLauncher.launch(intent);
    }

    private void onFileChosen(ActivityResult result) {
        // A cancelled picker or a result without data leaves fileUri and the status unchanged and
        // starts nothing.
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            fileUri = result.getData().getData();
            statusText.setText(R.string.share_running);
            // restartLoader is used instead of initLoader, so each new pick drops any earlier
            // loader and builds a fresh one with the current check box states.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // The flags follow the parts array order (tags, memo, daily memos, photos), then whether
        // to write CSV.
        return new MemoBatchLoader(this, fileUri, ids, parts[0].isChecked(), parts[1].isChecked(),
                parts[2].isChecked(), parts[3].isChecked(), csvButton.isChecked());
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean done) {
        // The Boolean is unboxed: true shows share_done, false shows share_failed.
        statusText.setText(done ? R.string.share_done : R.string.share_failed);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {}
}
