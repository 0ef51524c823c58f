// Stand-in for the CWAC camera library's fragment (a camera device; not served here): there is
// no camera here, so a picture request reports a camera failure to the host.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CameraFragment extends Fragment {

    private CameraHost host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new CameraView(getActivity());
    }

    public void setCameraHost(CameraHost host) {
        this.host = host;
    }

    public CameraHost getCameraHost() {
        return host;
    }

    public boolean isAutoFocusAvailable() {
        return false;
    }

    public void autoFocus() {
    }

    public void takePicture(PictureTransaction xact) {
        xact.getHost().onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
    }
}
