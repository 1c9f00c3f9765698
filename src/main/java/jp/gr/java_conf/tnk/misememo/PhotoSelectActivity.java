/*
 * Photo picker screen that hosts a GalleryFragment and reports the chosen ids to the caller. In
 * the free edition the first selection toggle returns immediately. Other editions show the
 * selected count in the title and return through a done menu action, asking for confirmation first
 * when the fragment reports the selection incomplete. The result is a comma-joined id list in the
 * "photo" extra.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

public class PhotoSelectActivity extends AppCompatActivity implements
        GalleryFragment.SelectionListener {

    /**
     * Read from the application in onCreate; it decides both the menu and whether a single toggle
     * ends the screen.
     */
    private boolean freeEdition;
    private GalleryFragment galleryFragment;
    
    private void showConfirmDialog() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(
            getString(R.string.dialog_message_confirm_selection),
            getString(R.string.dialog_check_not_again),
            true
        );
        // Confirming returns the current selection as it is.
        dialog.setPositiveListener((confirmDialog, which) -> onConfirmClicked(confirmDialog, which));
        dialog.show(getSupportFragmentManager(), "confirm_dialog");
    }

    private void returnSelectedPhotos() {
        Intent intent = new Intent();
        // The ids are joined with commas into the same "photo" format that PhotoActivity parses.
        String resultText = ShopTextUtils.joinWithComma(galleryFragment.getSelectedIds());
        intent.putExtra("photo", resultText);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
            returnSelectedPhotos();
    }

    private void updateTitle() {
        StringBuilder title = new StringBuilder(getString(R.string.title_select));
        title.append(getString(R.string.title_selected_count_format, galleryFragment.getSelectedIds().size()));
        setTitle(title.toString());
    }

    @Override
    public void onSelectionToggled(String id) {
        // The free edition picks a single photo: the first toggle returns at once.
        if (freeEdition) {
            returnSelectedPhotos();
        } else {
            updateTitle();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count is recomputed only while the fragment is resumed.
        if ((galleryFragment != null) && galleryFragment.isResumed()) {
            galleryFragment.updateColumnCount();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiseApp app = (MiseApp) getApplication();
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_photo_select);

        final Toolbar toolbar = findViewById(R.id.toolbarPhoto);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        setSupportActionBar(toolbar);

        freeEdition = app.isFree();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The gallery is taken as the first fragment already in the manager, so it must exist by
        // this point.
        galleryFragment = (GalleryFragment)fragmentManager.getFragments().get(0);

        // A non-empty notice on the application triggers a fixed premium message; the notice text
        // itself is not shown.
        if (!TextUtils.isEmpty(app.notice)) {
            View container = findViewById(R.id.photoSelectContainerLayout);
            Snackbar.make(container, getString(R.string.notice_premium), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The free edition gets no menu, so the done action exists only in the other editions.
        if (!freeEdition) {
            getMenuInflater().inflate(R.menu.photo_select, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.actionPhotoSelectionDone:
                // An incomplete selection needs confirmation; a complete one returns straight
                // away.
                if (galleryFragment.isSelectionComplete()) {
                    returnSelectedPhotos();
                } else {
                    showConfirmDialog();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the title on each resume, so the selected count is shown from the start.
        updateTitle();
    }
}
