/*
 * Runs Google Drive file operations for one app folder off the main thread: each public ...Async
 * method submits its private worker to a single-thread executor and, except createFolderAsync,
 * returns a Play services Task. Because the executor has one thread, tasks run one at a time in
 * submission order. folderId, set either by createFolder or by setFolderId, scopes listFiles and
 * uploadFile, so one of those must run first. searchFolder finds folders by name so a caller can
 * reuse an existing id.
 */
package jp.gr.java_conf.tnk.misememo;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveHelper {
    /**
     * One worker thread serializes all Drive calls, so a folder creation submitted before a list
     * or upload finishes first.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;
    /**
     * folderName names the folder createFolder makes; mimeType labels every uploaded file.
     */
    private final String mimeType = "application/octet-stream", folderName;
    private String folderId;

    public DriveHelper(Drive service, String name) {
        drive = service;
        folderName = name;
    }

    /**
     * Returns null only to fit the Callable shape Tasks.call needs; the new id goes into folderId
     * instead of being returned.
     */
    private Object createFolder() throws IOException {
        File metadata = new File();
        metadata.setName(folderName);
        metadata.setMimeType("application/vnd.google-apps.folder");

        // Only the id field is requested, since that is all the helper keeps.
        File result = drive.files().create(metadata)
                .setFields("id")
                .execute();
        if (result == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        folderId = result.getId();
        return null;
    }

    /**
     * Errors are printed and swallowed, so the returned Task completes with 0 whether or not the
     * deletion worked.
     */
    private Integer deleteFile(@NonNull String fileId) {
        try {
            drive.files().delete(fileId).execute();
        } catch(IOException e) {
            System.out.println("An error occurred: " + e);
        }
        return 0;
    }

    /**
     * Builds a name-to-id map of the untrashed non-folder files directly inside folderId; if two
     * files share a name, the one listed later replaces the earlier entry.
     */
    private HashMap<String, String> listFiles() throws IOException {
        HashMap<String, String> fileNameMap = new HashMap<>();
        String pageToken = null;
        // Drive returns results in pages; the loop starts with a null token for the first page and
        // follows nextPageToken until it is null.
        do {
            FileList result = drive.files().list()
                    .setQ("'" + folderId + "' in parents and mimeType != 'application/vnd.google-apps.folder' and trashed = false")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();
            for(File file: result.getFiles())
                fileNameMap.put(file.getName(), file.getId());
            pageToken = result.getNextPageToken();
        } while(pageToken != null);
        return fileNameMap;
    }

    /**
     * Returns only the first page of matches in the user's Drive space; the caller picks which
     * folder to use.
     */
    private FileList searchFolder(@NonNull String title) throws IOException {
        return drive.files().list()
                .setQ(String.format("mimeType = 'application/vnd.google-apps.folder' and name = '%s' and trashed = false", title))
                .setSpaces("drive")
                .execute();
    }

    /**
     * Copies the media stream in 1024-byte chunks; any failure yields null instead of an
     * exception, so callers must check the Task result for null.
     */
    private byte[] downloadFile(@NonNull String fileId) {
        try (InputStream ins = drive.files().get(fileId).executeMediaAsInputStream();
             ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[1024];
            for(int read = 0; (read = ins.read(bytes)) != -1; ) {
                bao.write(bytes, 0, read);
            }
            return bao.toByteArray();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each call makes a new Drive file under folderId, even if a file with that name already
     * exists there.
     */
    private Integer uploadFile(@NonNull String name, @NonNull byte[] bytes) throws IOException {
        File fileMetadata = new File().setName(name);
        fileMetadata.setParents(ListUtils.asList(folderId));
        ByteArrayContent content = new ByteArrayContent(mimeType, bytes);

        drive.files().create(fileMetadata, content)
                .execute();
        return 0;
    }

    /**
     * No Task is returned, so callers cannot observe completion; they rely on later tasks on the
     * same executor running after it.
     */
    public void createFolderAsync() {
        Tasks.call(executor, this::createFolder);
    }

    public Task<Integer> deleteFileAsync(String fileId) {
        return Tasks.call(executor, () -> deleteFile(fileId));
    }

    public Task<HashMap<String, String>> listFilesAsync() {
        return Tasks.call(executor, this::listFiles);
    }

    public Task<FileList> searchFolderAsync(String title) {
        return Tasks.call(executor, () -> searchFolder(title));
    }

    public Task<byte[]> downloadFileAsync(String fileId) {
        return Tasks.call(executor, () -> downloadFile(fileId));
    }

    public Task<Integer> uploadFileAsync(String name, byte[] bytes) {
        return Tasks.call(executor, () -> uploadFile(name, bytes));
    }

    /**
     * Lets a caller reuse an existing folder id, such as one found by searchFolderAsync, instead
     * of creating a folder.
     */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }
}
