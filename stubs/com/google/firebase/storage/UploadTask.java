// Stand-in for Firebase Storage's UploadTask: copies the file into the local storage folder on the
// main looper, reporting progress after each chunk.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    /**
     * Only byte counts are kept; Firebase's snapshot also carries metadata and the upload session
     * Uri.
     */
    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while the size of a content:// source is unknown. */
        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    UploadTask(File target, Uri uri) {
        ContentResolver resolver = ActivityThread.currentApplication().getContentResolver();
        new Handler(Looper.getMainLooper()).post(() -> upload(resolver, uri, target));
    }

    /**
     * The copy runs on the main looper, where Firebase uploads on its own threads.
     */
    private void upload(ContentResolver resolver, Uri uri, File target) {
        boolean plainFile = uri.getScheme() == null || "file".equals(uri.getScheme());
        long total = plainFile ? new File(uri.getPath()).length() : -1;
        long done = 0;
        target.getParentFile().mkdirs();
        try (InputStream in = plainFile ? new FileInputStream(uri.getPath()) : resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                progress(new TaskSnapshot(done, total));
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
            source.setException(new StorageException("An unknown error occurred, please check the HTTP result code and inner exception for server response.", e));
            return;
        }
        TaskSnapshot last = new TaskSnapshot(done, done);
        if (total != done) progress(last);
        source.setResult(last);
    }
}
