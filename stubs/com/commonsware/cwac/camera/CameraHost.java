// Stand-in for the CWAC camera library's host callbacks (a camera device; not served here).
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface CameraHost {

    enum RecordingHint {
        STILL_ONLY, VIDEO_ONLY, ANY, NONE
    }

    enum FailureReason {
        NO_CAMERAS_REPORTED, UNKNOWN
    }

    boolean useFullBleedPreview();

    void saveImage(PictureTransaction xact, byte[] image);

    void onCameraFail(FailureReason reason);

    RecordingHint getRecordingHint();

    boolean useSingleShotMode();

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);
}
