// Stand-in for Google Drive, a server this machine cannot reach: a small Drive v3 kept in memory,
// as the HTTP transport (google-http-client's testing transport) that a Robolectric shadow of
// AndroidHttp.newCompatibleTransport() hands to the Drive client. It answers the calls that
// DriveHelper makes: files.list with its q (terms joined by "and": '<id>' in parents, name,
// mimeType and trashed compared with = or !=), files.create of a folder and, by resumable upload,
// of a file with content, files.get with alt=media, and files.delete. Files get real ids, names,
// parents and bytes; every call needs a bearer token.
package drive;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class MemoryDrive extends MockHttpTransport {
    private static final Pattern TERM = Pattern.compile("'([^']*)' in parents|(\\w+) (!?=) '?([^']*?)'?");
    private static final Pattern RANGE = Pattern.compile("bytes (?:\\*|\\d+-\\d+)/(\\d+)");
    public static final MemoryDrive DRIVE = new MemoryDrive();

    /** Files by id, with their bytes; and resumable uploads by session id. */
    public final Map<String, File> files = new LinkedHashMap<>();
    public final Map<String, byte[]> contents = new LinkedHashMap<>();
    private final Map<String, File> uploads = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<>();
    private int nextId = 1;

    /** The Drive client's transport. */
    @Implements(AndroidHttp.class)
    public static class Transport {
        @Implementation
        protected static HttpTransport newCompatibleTransport() {
            return DRIVE;
        }
    }

    public synchronized void clear() {
        files.clear();
        contents.clear();
    }

    /** The files in the folders of that name. */
    public synchronized List<File> folder(String name) {
        List<File> found = new ArrayList<>();
        for (File folder : files.values()) {
            if (name.equals(folder.getName()) && folder.getParents() == null) {
                for (File file : files.values()) {
                    if (file.getParents() != null && file.getParents().contains(folder.getId())) {
                        found.add(file);
                    }
                }
            }
        }
        return found;
    }

    /** Stores a file with content in the folder (as files.create with a parent does). */
    public synchronized File put(String name, String parent, byte[] bytes) {
        return create(new File().setName(name).setParents(List.of(parent)), bytes);
    }

    @Override
    public LowLevelHttpRequest buildRequest(String method, String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                synchronized (DRIVE) {
                    try {
                        return answer(method, new GenericUrl(url), this);
                    } catch (IllegalArgumentException e) {
                        return error(400, e.getMessage());
                    }
                }
            }
        };
    }

    private static byte[] body(LowLevelHttpRequest request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (request.getStreamingContent() != null) {
            request.getStreamingContent().writeTo(out);
        }
        if (request.getContentEncoding() != null && request.getContentEncoding().contains("gzip")) {
            return new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes();
        }
        return out.toByteArray();
    }

    private static MockLowLevelHttpResponse json(int status, Object data) throws IOException {
        return new MockLowLevelHttpResponse().setStatusCode(status).setContentType("application/json; charset=UTF-8")
                .setContent(GsonFactory.getDefaultInstance().toString(data));
    }

    private static MockLowLevelHttpResponse error(int status, String message) {
        return new MockLowLevelHttpResponse().setStatusCode(status).setContentType("application/json; charset=UTF-8")
                .setContent("{\"error\":{\"code\":" + status + ",\"message\":\"" + message + "\"}}");
    }

    private MockLowLevelHttpResponse answer(String method, GenericUrl url, MockLowLevelHttpRequest request) throws IOException {
        String auth = request.getFirstHeaderValue("Authorization");
        // Any value after "Bearer " is accepted; the stub never checks the token, whereas Drive
        // answers 401 for one it does not recognise.
        if (auth == null || !auth.startsWith("Bearer ")) {
            return error(401, "Login Required");
        }
        List<String> path = url.getPathParts(); // "", "drive"|"upload", ...
        String id = path.get(path.size() - 1).equals("files") ? null : path.get(path.size() - 1);
        String session = (String) url.getFirst("upload_id");
        if (session != null) {
            return receive(session, request);
        }
        if (method.equals("POST") && path.get(1).equals("upload")) {
            File meta = GsonFactory.getDefaultInstance().fromString(new String(body(request), "UTF-8"), File.class);
            String upload = "u" + nextId++;
            uploads.put(upload, meta);
            received.put(upload, new ByteArrayOutputStream());
            url.set("upload_id", upload);
            return new MockLowLevelHttpResponse().setStatusCode(200).addHeader("Location", url.build());
        }
        if (method.equals("POST")) {
            File meta = GsonFactory.getDefaultInstance().fromString(new String(body(request), "UTF-8"), File.class);
            return json(200, create(meta, new byte[0]));
        }
        if (id != null && !files.containsKey(id)) {
            return error(404, "File not found: " + id);
        }
        if (method.equals("DELETE")) {
            // Deleting a folder removes only that entry, so files inside keep its id as parent;
            // Drive also deletes the descendants the user owns.
            files.remove(id);
            contents.remove(id);
            return new MockLowLevelHttpResponse().setStatusCode(204);
        }
        // Any GET by id answers the raw bytes whether or not alt=media is given; Drive answers the
        // file's metadata as JSON without it.
        if (id != null) { // files.get with alt=media
            return new MockLowLevelHttpResponse().setStatusCode(200)
                    .setContentType(files.get(id).getMimeType()).setContent(contents.get(id));
        }
        List<File> found = new ArrayList<>();
        for (File file : files.values()) {
            if (matches(file, (String) url.getFirst("q"))) {
                // Each listed file carries only id, name and mimeType, whatever fields the request
                // names; Drive returns the fields it is asked for.
                found.add(new File().setId(file.getId()).setName(file.getName()).setMimeType(file.getMimeType()));
            }
        }
        return json(200, new FileList().setFiles(found));
    }

    /** A chunk of a resumable upload; the last one creates the file. */
    private MockLowLevelHttpResponse receive(String session, MockLowLevelHttpRequest request) throws IOException {
        ByteArrayOutputStream got = received.get(session);
        if (got == null) {
            return error(404, "No upload session");
        }
        Matcher range = RANGE.matcher(String.valueOf(request.getFirstHeaderValue("Content-Range")));
        if (!range.matches()) {
            return error(400, "Bad Content-Range");
        }
        got.write(body(request));
        if (got.size() < Long.parseLong(range.group(1))) {
            return new MockLowLevelHttpResponse().setStatusCode(308).addHeader("Range", "bytes=0-" + (got.size() - 1));
        }
        received.remove(session);
        return json(200, create(uploads.remove(session), got.toByteArray()));
    }

    private File create(File meta, byte[] bytes) {
        File file = new File().setId("f" + nextId++).setName(meta.getName()).setParents(meta.getParents())
                .setMimeType(meta.getMimeType() != null ? meta.getMimeType() : "application/octet-stream");
        files.put(file.getId(), file);
        contents.put(file.getId(), bytes);
        return file;
    }

    private boolean matches(File file, String q) {
        if (q == null) {
            return true;
        }
        for (String term : q.split(" and ")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Unknown query term: " + term);
            }
            boolean ok;
            if (m.group(1) != null) {
                ok = file.getParents() != null && file.getParents().contains(m.group(1));
            } else {
                String value = m.group(2).equals("name") ? file.getName()
                        : m.group(2).equals("mimeType") ? file.getMimeType()
                        : m.group(2).equals("trashed") ? "false" : null;
                if (value == null) {
                    throw new IllegalArgumentException("Unknown field: " + m.group(2));
                }
                ok = value.equals(m.group(4)) == m.group(3).equals("=");
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
