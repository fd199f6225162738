// Stand-in for the Android Image Cropper library's CropImageView option enums.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines { OFF }

    public enum RequestSizeOptions { RESIZE_FIT }

    public enum CropShape { OVAL }
}
