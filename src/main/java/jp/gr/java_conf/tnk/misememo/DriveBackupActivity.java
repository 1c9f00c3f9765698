/*
 * Runs a backup either to the drive or to a zip file the user chooses, from a confirm dialog
 * through to a status message. onLoadStart either reattaches a running loader 1 or, when idle,
 * shows the dialog; a widget launch goes straight on without it. The dialog's buttons lead to
 * launchCreateDocument. In drive mode it starts the loader at once; otherwise it first asks for a
 * target file. The loader's result becomes statusMessage, and the inherited flags loading, busy,
 * backupEnabled and dirty steer what the next onLoadStart does.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Map;

import jp.gr.java_conf.tnk.misememo.MemoArchive.ImportResult;

public class DriveBackupActivity extends DriveSyncActivity
{
    /**
     * Opened in onCreate and read only by showBackupDialog, for the "64" flag that onBackupSkipped
     * sets.
     */
    private SharedPreferences prefs;
    /**
     * Labels passed to BackupLoader. They are set only once a file is chosen, so in drive mode the
     * loader gets whatever this already holds, null at first.
     */
    private ImportResult backupInfo;

    /**
     * Registered in a field initializer because the activity result API requires registration
     * before the activity starts; results go to onBackupFileChosen.
     */
    private final ActivityResultLauncher<Intent> createDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                      this::onBackupFileChosen);

    private final LoaderManager.LoaderCallbacks<String> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<String>()
    {
        @NonNull
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args)
        {
            // The map is changed in place, so ".jpg" keys also stay gone from remoteFiles for
            // the rest of this activity.
            if (remoteFiles != null)
            {
                remoteFiles.entrySet().removeIf(
                        (Map.Entry<String, String> entry) -> entry.getKey().contains(".jpg"));
            }
            return new BackupLoader(DriveBackupActivity.this, driveHelper, remoteFiles, driveMode, fileUri, backupInfo, fromWidget);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<String> loader, String data)
        {
            handleBackupResult(loader, data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<String> loader) { }

        public void handleBackupResult(@NonNull Loader<String> loader, String timestampCode)
        {
            // Destroying the loader makes getLoader(1) return null afterwards, so the next
            // onLoadStart treats the activity as idle instead of reattaching.
            loaderManager.destroyLoader(loader.getId());

            // A null or empty code means the backup did not complete.
            backupEnabled = !TextUtils.isEmpty(timestampCode);
            // A finished run stops the spinner, shows the menu and lets Back through; the saved
            // state lets the next start open the dialog again.
            loading       = false;
            busy          = true;

            if (backupEnabled)
            {
                // Pro exports get a short message. Other runs add the folder label and the
                // readable form of the timestamp code returned by the loader.
                if (keepOpen)
                {
                    statusMessage = getString(R.string.title_to_drive_pro)
                            .concat(getString(R.string.status_complete));
                }
                else
                {
                    statusMessage = getString(R.string.title_to_drive)
                            .concat(getString(R.string.status_complete)).concat("\n")
                            .concat(getString(R.string.dir_to_drive))
                            .concat(ShopTextUtils.formatTimestamp(timestampCode));
                }
            }
            else
            {
                statusMessage = getString(R.string.title_to_drive)
                        .concat(getString(R.string.status_abort));
            }

            updateUi();
            savePreferences();
        }
    };

    /**
     * Title and text are picked by mode: drive first, then pro (keepOpen), then download. Only
     * drive mode adds the sync tips, and only until "64" is stored; it then also offers a skip
     * button that stores the flag.
     */
    private void showBackupDialog()
    {
        StringBuilder msg;
        String title;
        ConfirmDialogFragment dialog;
        boolean  hasRead    = prefs.getBoolean("64", false);

        msg = new StringBuilder();

        if (driveMode)
        {
            title = getString(R.string.dialog_title_backup_gdrive);
            msg.append(getString(R.string.dialog_msg_backup_gdrive));
        }
        else if (keepOpen)
        {
            title = getString(R.string.title_to_drive_pro);
            msg.append(getString(R.string.dialog_msg_exp_file_pro));
        }
        else
        {
            title = getString(R.string.dialog_title_backup_download);
            msg.append(getString(R.string.dialog_msg_backup_download));
        }

        if (!hasRead && driveMode)
        {
            msg.append(getString(R.string.dialog_msg_p1_sync_tips))
                    .append(getString(R.string.dialog_msg_p2_sync_tips))
                    .append(getString(R.string.dialog_msg_p3_sync_tips))
                    .append(getString(R.string.dialog_msg_p4_sync_tips));
            dialog = ConfirmDialogFragment.newFull(title, msg.toString(), true, getString(R.string.button_skip_small));
            dialog.setNeutralListener(this::onBackupSkipped);
        }
        else
        {
            dialog = ConfirmDialogFragment.newWithCheckbox(title, msg.toString(), true);
        }

        dialog.setPositiveListener(this::onBackupConfirmed);
        dialog.setNegativeListener(this::onBackupDismissed);
        dialog.show(getSupportFragmentManager(), "backup_dialog");
    }

    private void startBackupLoader()
    {
        setStatus(true, getString(R.string.status_in_progress));
        // Id 1 must match the id that onLoadStart checks; initLoader reuses a loader already
        // registered under it instead of starting a second one.
        loaderManager.initLoader(1, null, loaderCallbacks);
    }

    private void onBackupConfirmed(DialogInterface dialog, int which) { launchCreateDocument(); }

    private void onBackupSkipped(DialogInterface dialog, int which)
    {
        SharedPreferences preferences;
        SharedPreferences.Editor e;

        preferences = getSharedPreferences(app.getPrefsName(), MODE_PRIVATE);

        // Remembers that the sync tips were read
        e = preferences.edit();
        e.putBoolean("64", true);
        e.apply();

        launchCreateDocument();
    }

    private void onBackupDismissed(DialogInterface dialog, int which) { finish(); }

    /**
     * Cancelling the picker closes the activity; an OK result without data leaves it open with no
     * backup started.
     */
    private void onBackupFileChosen(ActivityResult result)
    {
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            Intent data = result.getData();

            if (data != null)
            {
                fileUri    = data.getData();

                if (fromWidget)
                {
                    // Widget backups use the default ImportResult, not the download or pro labels.
                    backupInfo = new ImportResult();
                }
                else if (keepOpen)
                {
                    backupInfo = new ImportResult(getString(R.string.title_pro),
                                                getString(R.string.dir_pro));
                }
                else
                {
                    backupInfo = new ImportResult(getString(R.string.title_download),
                                                getString(R.string.dir_download));
                }

                startBackupLoader();
            }
        }
        else
        {
            finish();
        }
    }

    private void launchCreateDocument()
    {
        if (driveMode)
        {
            startBackupLoader();
        }
        else
        {
            // Suggested file name: "MiseMemoToPro" for pro exports, otherwise "MiseMemo" followed
            // by the current timestamp code.
            String timestamp = "MiseMemo".concat(keepOpen ? "ToPro" : ShopTextUtils.getTimestampCode());
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_TITLE, timestamp);
            createDocumentLauncher.launch(intent);
        }
    }

    @Override
    protected void onLoadStart()
    {
        // A loader still registered under id 1 is reattached, so its result comes to
        // loaderCallbacks.
        if (loaderManager.getLoader(1) != null)
        {
            busy = true;
            loaderManager.initLoader(1, null, loaderCallbacks);
        }
        else
        {
            busy = false;
        }

        // dirty alternates while idle: a call with it set only clears it, so the dialog, or the
        // widget's direct export, starts on every other idle call.
        if (loading || busy)
        {
            updateUi();
        }
        else if (dirty)
        {
            dirty = false;
        }
        else
        {
            dirty = true;

            if (fromWidget)
            {
                launchCreateDocument();
            }
            else
            {
                showBackupDialog();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Uses the app's preference file name, the same file onBackupSkipped writes the "64" flag
        // to.
        prefs = getSharedPreferences(app.getPrefsName(), MODE_PRIVATE);
        setTitle(buildStatusText(true));
    }
}
