// Stand-in for Firebase Storage's StorageReference: a path under the local storage folder.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        return new StorageReference((path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    @NonNull
    public UploadTask putFile(@NonNull Uri uri) {
        return new UploadTask(file(), uri);
    }

    /** A file:// Uri of the stored object; fails when nothing was stored at this path. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        // The file is resolved now but checked on the main looper, after any upload already posted
        // there.
        File file = file();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (file.isFile()) source.setResult(Uri.fromFile(file));
            else source.setException(new StorageException("Object does not exist at location.", null));
        });
        return source.getTask();
    }

    private File file() {
        return new File(new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage"), path);
    }
}
