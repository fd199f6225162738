// Stand-in for the Android Image Cropper library: start() opens the device's image picker
// (ACTION_GET_CONTENT, image/*) and the picked image comes back uncropped, so the crop options are
// not kept. The result is the Uri in the returned Intent's data.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    @Nullable
    public static ActivityResult getActivityResult(@Nullable Intent data) {
        return data == null ? null : new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        private ActivityResult(@Nullable Uri uri) {
            this.uri = uri;
        }

        @Nullable
        public Uri getUri() {
            return uri;
        }

        /** Set when the returned Intent carried no image. */
        @Nullable
        public Exception getError() {
            return uri == null ? new IllegalStateException("No image was picked") : null;
        }
    }
}
