/*
 * Shows a camera preview with a shutter button, captures a single still picture, and sends it to a
 * preview activity before reporting the saved photo path. The inner host sets up the camera
 * library: still pictures only, single-shot mode, 4:3 picture and preview sizes, and photos stored
 * in a folder under the public Pictures directory. A tap disables the button and starts the
 * capture. saveImage then re-enables the button, puts the bytes in a static field on
 * CameraDisplayActivity and starts that activity for REQUEST_PREVIEW. onActivityResult sends the
 * returned path to the listener on RESULT_OK; on any other result it deletes the file at that
 * path.
 */
package com.elletor.android.merchant.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.elletor.android.R;
import com.elletor.android.merchant.CameraDisplayActivity;

import java.io.File;
import java.util.List;

public class ElletorCameraFragment extends CameraFragment implements View.OnClickListener {

    /**
     * Request code for the preview activity; onActivityResult ignores results carrying any other
     * code.
     */
    private static final int REQUEST_PREVIEW = 10;

    private CameraView cameraView;
    private ImageButton btnTakePhoto;
    /**
     * Set only when the host activity implements CameraListener, and cleared on detach, so every
     * use checks it for null.
     */
    private CameraListener listener;

    public interface CameraListener {
        public void didSavePhoto(String filePath);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The host provides all camera choices made below; it is set in onCreate, which runs
        // before onCreateView.
        setCameraHost(new ElletorCameraHost(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof CameraListener) {
            listener = (CameraListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the CameraView, which is then added into the layout's camera
        // container so the shutter button can sit alongside it.
        cameraView = (CameraView) super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        ((ViewGroup) view.findViewById(R.id.camera)).addView(cameraView);
        btnTakePhoto = (ImageButton) view.findViewById(R.id.btnTakePhoto);
        btnTakePhoto.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isAutoFocusAvailable()) {
            autoFocus();
        }
    }

    private void takeSingleShotPicture() {
        // Disabled to block a second capture until saveImage turns the button back on.
        btnTakePhoto.setEnabled(false);

        PictureTransaction pictureTransaction = new PictureTransaction(getCameraHost());
        takePicture(pictureTransaction);
    }

    @Override
    public void onClick(View v) {
        if (v == btnTakePhoto) {
            takeSingleShotPicture();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PREVIEW) {
            // Read before the result code is checked because both branches need the path; it is
            // null when the activity returned no intent.
            String filePath = data != null ? data.getStringExtra("PATH") : null;

            if (resultCode == Activity.RESULT_OK) {
                if (listener != null) {
                    listener.didSavePhoto(filePath);
                }
            } else {
                // On result cancelled, remove the photo
                if (filePath != null) {
                    // A non-OK result throws the picture away by deleting the file the preview
                    // activity reported.
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
    }

    private class ElletorCameraHost extends SimpleCameraHost {

        public ElletorCameraHost(Context context) {
            super(context);
        }

        @Override
        public boolean useFullBleedPreview() {
            return false;
        }

        @Override
        public void saveImage(PictureTransaction xact, byte[] image) {
            // Nothing is shown once the fragment has lost its activity.
            if (getActivity() == null) {
                return;
            }

            // The button is re-enabled through runOnUiThread because views may only be changed on
            // the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnTakePhoto.setEnabled(true);
                }
            });

            // Only the target path is passed in the intent; the image bytes themselves travel
            // through the static cache field.
            Intent intent = CameraDisplayActivity.createInstance(getActivity(), getPhotoPath().getAbsolutePath());
            CameraDisplayActivity.cache = image; // The image bytes are handed over through a static cache
            startActivityForResult(intent, REQUEST_PREVIEW);
            // Replaces the default activity transition with no_animation on both sides.
            getActivity().overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
        }

        @Override
        protected File getPhotoDirectory() {
            // Photos go in a "Elletor" folder under the shared public Pictures directory.
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Elletor");
        }

        @Override
        public void onCameraFail(FailureReason reason) {
            if (cameraView != null) {
                // The snackbar needs a view to attach to, so nothing is shown if the camera view
                // was never created.
                Snackbar.make(cameraView, R.string.camera_unavailable, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public RecordingHint getRecordingHint() {
            return CameraHost.RecordingHint.STILL_ONLY;
        }

        @Override
        public boolean useSingleShotMode() {
            return true;
        }

        @Override
        public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
            // Only use 4:3 sizes
            List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
            for (Camera.Size size : supportedSizes) {
                // Returns the first 4:3 size in the list's order, not the largest one; for example
                // 640x480 gives the same double as 4d/3d and matches, while 1280x720 (about 1.78)
                // is skipped.
                if ((double) size.width / (double) size.height == 4d/3d) {
                    return size;
                }
            }

            // Return the default one if not found
            return super.getPictureSize(xact, parameters);
        }

        @Override
        public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
            // Only use 4:3 sizes
            List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : supportedSizes) {
                // Same 4:3 rule as for picture sizes; the requested width and height are used only
                // when the fallback runs.
                if ((double) size.width / (double) size.height == 4d/3d) {
                    return size;
                }
            }

            // Return the default one if not found
            return super.getPreviewSize(displayOrientation, width, height, parameters);
        }
    }

}
