package jp.gr.java_conf.tnk.misememo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Base for screens that read storage. Subclasses get onStoragePermissionGranted once access is
 * available and supply the rationale UI.
 */
public abstract class StoragePermissionActivity extends AppCompatActivity {
    protected abstract void onStoragePermissionGranted();

    protected abstract void showPermissionRationale();

    protected void onStoragePermissionDenied() {
        // A refused request does nothing unless a subclass handles it.
    }

    private void checkStoragePermission() {
        // Check if the Storage permission has been granted
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Storage permission has been granted
            onStoragePermissionGranted();
        }
        else {
            // Storage permission has not been granted.
            requestStoragePermission();
        }
    }

    private void requestStoragePermission() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
        } else {
            // Show the rationale, then request the permission.
            showPermissionRationale();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10 is the request code used in requestStoragePermission.
        if (requestCode == 10) {
            // Check if the only required permission has been granted
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Storage permission has been granted
                onStoragePermissionGranted();
            }
            else {
                // Storage permission has been refused
                onStoragePermissionDenied();
            }
        }
    }

    /**
     * Entry point for subclasses. Below SDK 33 the callback runs either at once or only after the
     * user grants the request.
     */
    void ensureStoragePermission() {
        if(Build.VERSION.SDK_INT >= 33) {
            // SDK 33以降は許可を求めない
            onStoragePermissionGranted();
        }
        else checkStoragePermission();
    }
}
