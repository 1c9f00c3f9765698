/*
 * Restores from a backup found on the drive or from a zip file the user picks. onLoadStart either
 * reattaches loader 0 or, when idle, finds the remote backup name and opens a confirm dialog that
 * compares it with local backups. Confirming starts the RestoreLoader directly in drive mode, or
 * after the file picker otherwise. The loader's ImportResult becomes the status message and, on
 * success, may save tag words; on failure a leftover file at restorePath is deleted.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.gr.java_conf.tnk.misememo.MemoArchive.ImportResult;

/**
 * Restores data from a backup.
 */
public class DriveRestoreActivity extends DriveSyncActivity
{
    /**
     * backupName is the remote backup file name without its extension, or empty in file mode.
     * restorePath is the storage path with that name appended, set in showRestoreDialog.
     */
    private String backupName, restorePath;

    private final ActivityResultLauncher<Intent> pickFileLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                                      this::onFilePicked);

    private final LoaderManager.LoaderCallbacks<ImportResult> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<ImportResult>()
    {
        @NonNull
        @Override
        public Loader<ImportResult> onCreateLoader(int id, Bundle args)
        {
            // In drive mode the remote files go to the loader only when ARG_EXTRA_PARAM is
            // true, which is when skipDownload is false.
            if (driveMode)
            {
                HashMap<String, String> map = null;

                if (args.getBoolean("ARG_EXTRA_PARAM"))
                {
                    map = remoteFiles;
                }

                return new RestoreLoader(DriveRestoreActivity.this, driveHelper, getRestorePath(
                        DriveRestoreActivity.this), map);
            }

            // File mode reads from the chosen URI; matchesFlag is the same flag that picks the pro
            // texts in the dialog.
            return new RestoreLoader(DriveRestoreActivity.this, fileUri, matchesFlag);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ImportResult> loader, ImportResult data)
        {
            handleRestoreResult(loader, data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ImportResult> loader) { }

        public void handleRestoreResult(@NonNull Loader<ImportResult> loader, ImportResult backupInfo)
        {
            String path;
            loaderManager.destroyLoader(loader.getId());

            // A null ImportResult is the only failure signal here; any non-null result counts as
            // success.
            backupEnabled = (backupInfo != null);
            // A finished run stops the spinner, shows the menu and lets Back through; the saved
            // state lets the next start open the dialog again.
            loading       = false;
            busy          = true;

            if (backupEnabled)
            {
                if (!TextUtils.isEmpty(backupInfo.tagWords))
                {
                    app.saveTagWords(backupInfo.tagWords);
                }

                statusMessage = ShopTextUtils.buildFileMessage(getApplicationContext(), backupInfo);
            }
            else
            {
                // After a failure, the file at restorePath (a partial download) is deleted; in file
                // mode restorePath is the backup folder itself, which stays.
                path = getRestorePath(DriveRestoreActivity.this);
                File file = new File(path);
                if (file.isFile())
                {
                    file.delete();
                }

                statusMessage = getString(driveMode ? R.string.title_from_drive : R.string.title_restore)
                        .concat(getString(R.string.status_abort));
            }

            updateUi();
            savePreferences();
        }
    };

    /**
     * Static accessor used from inside the loader callbacks; it returns the path last set by
     * showRestoreDialog.
     */
    static String getRestorePath(DriveRestoreActivity instance) { return instance.restorePath; }

    private void showRestoreDialog()
    {
        boolean dupe = false;
        long number;
        ArrayList<Long> numbers;
        String title, msg, name;
        File file;

        file = new File(app.getStoragePath());
        // Computed before the mode split, so the failure path in handleRestoreResult has a path in
        // both modes.
        restorePath = app.getStoragePath().concat(backupName);

        StringBuilder builder = new StringBuilder();

        if (driveMode)
        {
            title  = getString(R.string.dialog_title_restore_gdrive);

            // Finds latest backup date in local dir.
            // If a local backup is newer than the remote one, the dialog says so.
            msg    = "";
            File   dir   = file;
            File[] files = dir.listFiles();

            if (files.length > 0)
            {
                numbers = new ArrayList<>();

                // A name shorter than 12 characters, or whose first 12 are not a number, throws
                // inside extractTimestamp or parseLong and is skipped.
                for (File localFile : files)
                {
                    name = localFile.getName();

                    try
                    {
                        number = Long.parseLong(extractTimestamp(name));
                        numbers.add(number);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                if (numbers.size() > 0)
                {
                    // Descending order puts the newest local timestamp at index 0. Example: local
                    // 100 and 300 with remote 200 gives 200 < 300, so the message names the local
                    // 300. A remote 300 sets dupe, and a remote 400 shows the sync tips.
                    numbers.sort(Collections.reverseOrder());

                    number = Long.parseLong(extractTimestamp(backupName));

                    if (number < numbers.get(0))
                    {
                        msg = formatDisplayName(String.valueOf(numbers.get(0)));
                    }
                    else if (numbers.get(0).equals(number))
                    {
                        dupe = true;
                    }
                }
            }

            builder.append(getString(R.string.drive_sync_restore_msg_filename));
            builder.append(formatDisplayName(backupName));

            if (msg.length() > 0)
            {
                builder.append(getString(R.string.update_msg_local, app.getStorageLabel()));
                builder.append(msg);
            }
            else if (dupe)
            {
                builder.append(getString(R.string.update_msg_dupe, app.getStorageLabel()));
            }
            else
            {
                builder.append(getString(R.string.dialog_msg_p1_sync_tips));
                builder.append(getString(R.string.dialog_msg_p3_sync_tips));
            }
        }
        else
        {
            // Restore from file
            if (matchesFlag)
            {
                title = getString(R.string.title_read_pro);
                builder.append(getString(R.string.drive_sync_restore_msg_p1_pro));
            }
            else
            {
                title = getString(R.string.dialog_title_restore_download);
                builder.append(getString(R.string.dialog_msg_restore_download));
            }
        }

        ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(title, builder.toString(), true);
        boolean finalDupe = dupe;
        // dupe is passed as skipDownload, so a restore matching the newest local backup starts the
        // loader without the remote file map.
        dialog.setPositiveListener((d, w) -> onRestoreConfirmed(finalDupe, d, w));
        dialog.setNegativeListener(this::onRestoreDismissed);
        dialog.show(getSupportFragmentManager(), "restore_dialog");
    }

    /**
     * Id 0 must match the id checked in onLoadStart.
     */
    private void startRestoreLoader(boolean skipDownload)
    {
        busy = true;
        setStatus(true, getString(R.string.status_restore_in_progress));
        Bundle args = new Bundle();
        // When set, the loader gets the remote files
        args.putBoolean("ARG_EXTRA_PARAM", !skipDownload);
        // If loader 0 already exists, initLoader reuses it and these args are not read.
        loaderManager.initLoader(0, args, loaderCallbacks);
    }

    private void findBackupName()
    {
        backupName = "";

        // Takes the first key, in the map's iteration order, that contains the file extension.
        // With none, backupName stays empty and onLoadStart reports that there is no backup.
        for (String key : remoteFiles.keySet())
        {
            if (key.contains(getString(R.string.file_extension)))
            {
                backupName = key.replace(getString(R.string.file_extension), "");
                break;
            }
        }
    }

    /**
     * Backup names must begin with a 12-character timestamp code; a shorter name throws
     * StringIndexOutOfBoundsException.
     */
    private String extractTimestamp(String filename) { return filename.substring(0, 12); }

    private String formatDisplayName(String filename)
    {
        // Builds a line break, the folder label and the readable form of the name's first 12
        // characters.
        return ShopTextUtils.LINE_SEPARATOR.concat(getString(R.string.dir_to_drive))
                             .concat(ShopTextUtils.formatTimestamp(extractTimestamp(filename)));
    }

    private void onRestoreConfirmed(boolean skipDownload, DialogInterface dialog, int which)
    {
        startRestore(skipDownload);
    }

    private void onRestoreDismissed(DialogInterface dialog, int which) { finish(); }

    private void onFilePicked(ActivityResult result)
    {
        // Cancelling closes the activity; an OK result with no data leaves it open and idle.
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            Intent data = result.getData();

            if (data != null)
            {
                fileUri = data.getData();
                // skipDownload is false here, but file mode never reads the args.
                startRestoreLoader(false);
            }
        }
        else
        {
            finish();
        }
    }

    private void startRestore(boolean skipDownload)
    {
        if (driveMode)
        {
            startRestoreLoader(skipDownload);
        }
        else
        {
            app.awaitingFilePick = true;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("application/zip");
            // Asks for content of type application/zip; the result goes to onFilePicked.
            pickFileLauncher.launch(intent);
        }
    }

    @Override
    protected void onLoadStart()
    {
        // When loader 0 still exists, initLoader with null args only reattaches it. So
        // onCreateLoader, which reads the args in drive mode, is not called with them.
        if (loaderManager.getLoader(0) != null)
        {
            busy = true;
            loaderManager.initLoader(0, null, loaderCallbacks);
        }
        else
        {
            busy = false;
        }

        if (loading || busy)
        {
            updateUi();
        }
        else
        {
            // Nothing runs while the dialog or the picker waits for the user.
            setStatus(false, getString(R.string.status_wait));
            if (driveMode)
            {
                findBackupName();
            }
            else
            {
                backupName = "";
            }

            // With no backup on the drive, the activity stays on the status text and opens no
            // dialog.
            if (driveMode && TextUtils.isEmpty(backupName))
            {
                setStatus(false, getString(driveMode ? R.string.title_from_drive : R.string.title_restore)
                        .concat(getString(R.string.status_no)));
            }
            else if (dirty)
            {
                dirty = false;
            }
            else
            {
                dirty = true;
                showRestoreDialog();
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(buildStatusText(false));
    }
}
