/*
 * Hosts the camera fragment set up by the layout and acts as its listener: once the fragment
 * reports a saved photo path, the file's URI goes back as result data with RESULT_OK and the
 * activity closes, while any earlier exit keeps RESULT_CANCELED.
 */
package com.elletor.android.merchant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elletor.android.R;
import com.elletor.android.merchant.ui.fragment.ElletorCameraFragment;
import com.elletor.android.util.aFileChooser.FileUtils;

import java.io.File;

public class CameraActivity extends Activity implements ElletorCameraFragment.CameraListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        // cancelled until a photo has been saved
        setResult(RESULT_CANCELED);
    }

    @Override
    public void didSavePhoto(String path) {
        Intent i = new Intent();
        i.setData(FileUtils.getUri(new File(path)));
        setResult(RESULT_OK, i);
        finish();
    }
}
