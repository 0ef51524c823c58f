// Stand-in for the CWAC camera library's default host (a camera device; not served here): the
// photo's path is in the photo directory, made when missing.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;

import java.io.File;

public class SimpleCameraHost implements CameraHost {

    private final Context context;
    private File photoPath;

    public SimpleCameraHost(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public boolean useFullBleedPreview() {
        return true;
    }

    /**
     * Saves nothing in this stub; the CWAC library's SimpleCameraHost writes the JPEG bytes to the
     * photo path.
     */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
    }

    @Override
    public void onCameraFail(FailureReason reason) {
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.ANY;
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters.getPictureSize();
    }

    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return parameters.getPreviewSize();
    }

    protected File getPhotoDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    protected File getPhotoPath() {
        if (photoPath == null) {
            getPhotoDirectory().mkdirs();
            photoPath = new File(getPhotoDirectory(), "Photo_" + System.currentTimeMillis() + ".jpg");
        }
        return photoPath;
    }
}
