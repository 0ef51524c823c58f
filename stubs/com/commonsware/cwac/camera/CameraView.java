// Stand-in for the CWAC camera library's preview view (a camera device; not served here): this
// device has no camera, so the preview stays black.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class CameraView extends View {

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
