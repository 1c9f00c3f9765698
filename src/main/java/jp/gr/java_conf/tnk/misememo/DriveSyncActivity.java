/*
 * Runs the sync and backup screen that subclasses build on by supplying onLoadStart. onCreate
 * reads the intent extras into the mode flags and restores the status fields from a
 * SharedPreferences file named by app.getPrefsName(). onStart then either calls onLoadStart at
 * once or, in drive mode, shows progress and signs in. Signing in builds a DriveHelper, finds or
 * creates the folder, lists its files into remoteFiles and only then calls onLoadStart, all
 * through chained async success and failure listeners. A failure in sign-in, in reading its result
 * or in the listing ends in showErrorMessage, while a failed folder search restarts the
 * interactive sign-in.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base screen for sync and backup. In drive mode it signs in with the drive.file scope, finds or
 * creates the folder named after the prefs name, lists its files into remoteFiles, then calls
 * onLoadStart. Otherwise onLoadStart runs directly.
 */
public abstract class DriveSyncActivity extends AppCompatActivity {

    /**
     * Opened in onCreate before loadPreferences; every load and save of the status fields goes
     * through this one file.
     */
    private SharedPreferences preferences;
    protected MiseApp app;
    protected LoaderManager loaderManager;
    protected Uri fileUri;

    protected boolean driveMode;
    protected boolean fromWidget;
    protected boolean matchesFlag;
    protected boolean keepOpen;

    protected DriveHelper driveHelper;
    /**
     * Holds the map returned by DriveHelper.listFilesAsync; findBackupFile resets it to an empty
     * map, and it is replaced once the listing succeeds.
     */
    protected HashMap<String, String> remoteFiles;
    protected boolean dirty;

    protected boolean syncEnabled;
    protected boolean loading;
    protected String statusMessage;
    protected boolean backupEnabled;
    /**
     * Stays false while sign-in and listing run, which makes dispatchKeyEvent eat the back key;
     * only showErrorMessage sets it to true.
     */
    protected boolean busy = false;
    /**
     * Set once the remote listing arrives, so a later onStart of the same instance does not sign
     * in and list again.
     */
    private boolean remoteLoaded = false;

    protected MenuItem menuItem;
    protected TextView statusText;
    private ProgressBar progressBar;

    /**
     * Reached on a failed sign-in, a cancelled or empty sign-in result, or a failed listing: it
     * hides the progress bar, shows msg and lets the back key through again.
     */
    private void showErrorMessage(String msg) {
        setStatus(false, msg);
        busy = true;
    }

    // [sign in]
    //    > onSignedIn()
    //    > findBackupFile()
    //    > > [query failed] onDriveQueryFailed() -> startSignIn()
    //    > onFileListLoaded()
    //    > > [folder found] setFolderId() / [not found] createFolderAsync()
    //    > > listFilesAsync() -> onRemoteFilesLoaded() -> onLoadStart()
    //    > > [list failed] onListFilesFailed()
    //
    private void onSignInFailed(Exception e) {
        showErrorMessage(getString(R.string.msg_error_drive_signin));
    }

    /**
     * Falls back to the interactive account picker; its result re-enters the chain through
     * onActivityResult and handleSignInResult.
     */
    private void onDriveQueryFailed(Exception e) {
        startSignIn();
    }

    private void onSignInSuccess(GoogleSignInAccount googleAccount) {
        onSignedIn(googleAccount);
    }

    /**
     * Asks for email and the drive.file scope; the picker's result comes back to onActivityResult
     * with request code 0.
     */
    private void startSignIn() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        Intent intent = client.getSignInIntent();
        // request code 0: sign in
        startActivityForResult(intent, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // swallow the back key until an error has been shown
        if (!busy && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * The failure listener is bound to this activity, so the Tasks API drops it when the activity
     * stops; the success listener is not bound. With no helper the map is reset and nothing else
     * happens.
     */
    private void findBackupFile() {
        remoteFiles = new HashMap<>();
        if (driveHelper != null) {
            driveHelper.searchFolderAsync(app.getPrefsName())
                    .addOnSuccessListener(fileList -> onFileListLoaded(fileList))
                    .addOnFailureListener(this, e -> onDriveQueryFailed(e));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled; a cancel or missing data shows the sign-in error rather
        // than retrying.
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK && data != null) {
                    handleSignInResult(data);
                } else {
                    showErrorMessage(getString(R.string.msg_error_drive_signin));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract void onLoadStart();

    /**
     * When the search returns several folders, only the first one's id is used; the listing call
     * follows right after in either branch.
     */
    private void onFileListLoaded(FileList fileList) {
        List<File> fileSet = fileList.getFiles();
        if (fileSet.size() > 0) {
            File file = fileSet.get(0);
            driveHelper.setFolderId(file.getId());
        } else {
            driveHelper.createFolderAsync();
        }
        driveHelper.listFilesAsync()
                .addOnSuccessListener(
                        hashMap -> onRemoteFilesLoaded(hashMap))
                .addOnFailureListener(this,
                        e -> onListFilesFailed(e));
    }

    private void onListFilesFailed(Exception e) {
        showErrorMessage(getString(R.string.abnormal));
    }

    private void onSignedIn(GoogleSignInAccount googleAccount) {
        driveHelper = createDriveHelper(googleAccount);
        findBackupFile();
    }

    /**
     * Last step of the drive chain; remoteFiles is filled before onLoadStart so subclasses can
     * read the remote entries there.
     */
    private void onRemoteFilesLoaded(HashMap<String, String> remoteFiles) {
        this.remoteFiles = remoteFiles;
        remoteLoaded = true;
        // Signing in is over; onLoadStart only refreshes the screen while loading is set.
        setStatus(false, statusMessage);
        onLoadStart();
    }

    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleAccount -> onSignInSuccess(googleAccount))
                .addOnFailureListener(e -> onSignInFailed(e));
    }

    /**
     * Reuses the last signed-in account when its granted scopes already include drive.file,
     * skipping the picker; otherwise it falls back to startSignIn.
     */
    private void signInSilently() {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(new Scope(DriveScopes.DRIVE_FILE));
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null && account.getGrantedScopes().containsAll(requiredScopes)) {
            onSignedIn(account);
        } else {
            startSignIn();
        }
    }

    /**
     * Builds a Drive client whose OAuth2 credential is bound to the chosen account; the prefs name
     * serves as the application name and is also handed to DriveHelper.
     */
    private DriveHelper createDriveHelper(GoogleSignInAccount account) {
        Set<String> scopes = Collections.singleton(DriveScopes.DRIVE_FILE);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), scopes);
        credential.setSelectedAccount(account.getAccount());
        Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(app.getPrefsName())
                .build();
        return new DriveHelper(drive, app.getPrefsName());
    }

    /**
     * In drive mode the result is two strings joined with no separator; in both modes the saving
     * flag picks which label is used.
     */
    protected String buildStatusText(boolean saving) {
        if (driveMode) {
            return getString(R.string.title_sync_backup_google) + getString(saving ? R.string.label_option_image_save_to_drive : R.string.title_load);
        } else {
            return getString(saving ? R.string.title_backup_to_gmail : R.string.title_restore_from_gmail);
        }
    }

    /**
     * The keys are the literal strings shown and must match those in savePreferences; on first run
     * the defaults apply, with the loading message as the status.
     */
    protected void loadPreferences() {
        syncEnabled = preferences.getBoolean("56", false);
        loading = preferences.getBoolean("58", false);
        statusMessage = preferences.getString("59", getString(R.string.state_backup_loading));
        backupEnabled = preferences.getBoolean("45", false);
    }

    /**
     * Hides the abort item while loading and shows the progress bar instead; menuItem stays null
     * until onCreateOptionsMenu, but statusText and progressBar must already be set by onCreate.
     */
    protected void updateUi() {
        if (menuItem != null) {
            menuItem.setVisible(!loading);
        }
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        statusText.setText(statusMessage);
    }

    protected void setStatus(boolean loading, String msg) {
        this.loading = loading;
        this.statusMessage = msg;
        updateUi();
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    protected void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("56", syncEnabled);
        editor.putBoolean("58", loading);
        editor.putString("59", statusMessage);
        editor.putBoolean("45", backupEnabled);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderManager = LoaderManager.getInstance(this);
        app = (MiseApp) getApplication();
        preferences = getSharedPreferences(app.getPrefsName(), MODE_PRIVATE);
        setTheme(app.getDialogTheme());
        setContentView(R.layout.activity_drive_sync);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        statusText = findViewById(R.id.Status);
        progressBar = findViewById(R.id.progressBar);
        Bundle bundle = getIntent().getExtras();
        // With no extras every flag keeps Java's default false, so the screen runs in local mode
        // and onStart calls onLoadStart directly; a widget launch forces local mode the same way.
        if (bundle != null) {
            fromWidget = bundle.getBoolean("71", false);
            if (fromWidget) {
                driveMode = false;
                matchesFlag = false;
                keepOpen = false;
            } else {
                driveMode = bundle.getBoolean("50", true);
                matchesFlag = bundle.getBoolean("70", false);
                keepOpen = bundle.getBoolean("69", true);
            }
        }
        // updateUi is not called here; the first refresh comes from setStatus in onStart or from
        // onCreateOptionsMenu.
        loadPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync_backup_google, menu);
        menuItem = menu.findItem(R.id.action_sync_to_google);
        // Relabels the sync item as abort; updateUi then hides it if a load is already in
        // progress.
        menuItem.setTitle(R.string.title_abort);
        updateUi();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Abort clears the sync flag and status message, stores them and closes the screen; every
        // item returns true, so none reaches the superclass.
        if (item.getItemId() == R.id.action_sync_to_google) {
            syncEnabled = false;
            statusMessage = null;
            savePreferences();
            finish();
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        loadPreferences();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savePreferences();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Drive mode signs in only until the listing has arrived once, while local mode calls
        // onLoadStart on every start.
        if (driveMode) {
            if (!remoteLoaded) {
                setStatus(true, getString(R.string.state_backup_loading));
                signInSilently();
            }
        } else {
            onLoadStart();
        }
    }

}
