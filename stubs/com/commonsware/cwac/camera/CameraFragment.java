// Stand-in for the CWAC camera library's fragment (a camera device; not served here): there is
// no camera here, so a picture request hands the host a plain picture, one solid colour the size
// of the preview, as a JPEG through saveImage, as a camera would.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

public class CameraFragment extends Fragment {

    private CameraHost host;
    private CameraView preview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preview = new CameraView(getActivity());
        return preview;
    }

    public void setCameraHost(CameraHost host) {
        this.host = host;
    }

    public CameraHost getCameraHost() {
        return host;
    }

    /**
     * This is always false and autoFocus does nothing, unlike the library, which asks the camera.
     */
    public boolean isAutoFocusAvailable() {
        return false;
    }

    public void autoFocus() {
    }

    public void takePicture(final PictureTransaction xact) {
        // The shutter's picture arrives after the call, as a camera's does.
        preview.post(new Runnable() {
            @Override
            public void run() {
                Bitmap picture = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.GRAY);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                xact.getHost().saveImage(xact, jpeg.toByteArray());
            }
        });
    }
}
