/*
 * Shows a preview of image bytes that the caller puts in the static cache, lets the user turn it
 * in 90-degree steps, and writes the full-size image with the total rotation to the path passed
 * through createInstance. The preview is built asynchronously by BitmapUtil, and Done is enabled
 * only once it arrives. Saving decodes the bytes again on a background task, so rotating the
 * preview never alters the bytes. The result intent carries the PATH extra, with RESULT_OK only
 * after a successful write; missing or undecodable bytes end the screen with an error message.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elletor.android.R;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.util.BitmapUtil;

public class CameraDisplayActivity extends AppCompatActivity {

    /**
     * Key for the destination path, used both for the incoming extra and for the extra in every
     * result intent.
     */
    public static final String PATH = "PATH";
    /**
     * Image bytes handed in by the caller before starting this activity; cleared in onDestroy
     * unless the activity is recreated, so it must be set again for each launch.
     */
    public static byte[] cache;

    private ImageView imgPreview;
    private String path;
    /**
     * Total clockwise turn in degrees, kept at 0, 90, 180 or 270; it is applied to the full-size
     * image only when saving.
     */
    private int rotation = 0;

    /**
     * The destination is where the saved image will be written; cache must be filled separately
     * before the intent is started.
     */
    public static Intent createInstance(Context context, String destination) {
        Intent i = new Intent(context, CameraDisplayActivity.class);
        i.putExtra(PATH, destination);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_display);

        // Default outcome, so that leaving through back, Cancel or an error reports no save.
        setResult(false);

        imgPreview = (ImageView) findViewById(R.id.imgPreview);

        path = getIntent().getStringExtra(PATH);

        final ImageButton btnDone = (ImageButton) findViewById(R.id.btnDone);
        // Stays disabled until the preview loads, so a save cannot start before the bytes have
        // been checked as decodable.
        btnDone.setEnabled(false);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        final ImageButton btnRotate = (ImageButton) findViewById(R.id.btnRotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final Display display = getWindowManager().getDefaultDisplay();
        final Point screenSize = new Point();

        display.getSize(screenSize);

        // Without bytes there is nothing to preview or save, so the screen ends with an error at
        // once.
        if (cache != null) {
            BitmapUtil.shrinkFullscreenBitmap(this, cache, new BitmapUtil.BitmapShrinkListener() {
                @Override
                public void onFinished(Bitmap result) {
                    // A null result means the bytes could not be turned into a preview, which is
                    // treated the same as having no bytes.
                    if (result != null) {
                        imgPreview.setImageBitmap(result);
                        btnDone.setEnabled(true);
                    } else {
                        finishWithImageError();
                    }
                }
            });
        } else {
            finishWithImageError();
        }
    }

    /**
     * Turns only the displayed preview; the step is counted in rotation so the save can repeat it
     * on the full image.
     */
    private void rotateImage() {
        if (imgPreview != null) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(90);
            final Drawable drawable = imgPreview.getDrawable();
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    final Bitmap source = ((BitmapDrawable) drawable).getBitmap();
                    // Rotating by 90 swaps the dimensions, e.g. an 800x600 preview becomes
                    // 600x800; drawables that are not bitmaps are left unturned and not counted.
                    final Bitmap rotated = Bitmap.createBitmap(source, 0, 0,
                            source.getWidth(), source.getHeight(), matrix, true);

                    imgPreview.setImageBitmap(rotated);
                    rotation += 90;
                    // Keeps the total in range: four taps give 90, 180, 270, then 360 % 360 = 0,
                    // so the save skips rotating.
                    rotation %= 360;
                }
            }
        }
    }

    /**
     * Shows a progress dialog, then decodes and writes the image off the main thread and reports
     * the outcome back on it.
     */
    private void saveAndFinish() {
        final ElletorProgressDialog progressDialog = ElletorProgressDialog.showLoading(CameraDisplayActivity.this,
                getString(R.string.pending_action_save));

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean saved;

                try {
                    // Decodes the original bytes rather than the preview, so the saved file keeps
                    // full resolution.
                    Bitmap image = BitmapFactory.decodeByteArray(cache, 0, cache.length);

                    if (rotation != 0) {
                        final Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);

                        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    }

                    // Written at quality 90; the boolean from BitmapUtil decides the outcome.
                    saved = BitmapUtil.saveBitmapToDisk(image, path, 90);
                } catch (Exception e) {
                    // Any exception, such as a null decode result reaching getWidth, counts as a
                    // failed save instead of crashing the task.
                    saved = false;
                }

                return saved;
            }

            @Override
            protected void onPostExecute(Boolean res) {
                if (res) {
                    setResult(true);
                    finish();
                } else {
                    setResult(false);
                    Snackbar.make(imgPreview, R.string.camera_error_save, Snackbar.LENGTH_SHORT).show();
                }

                // Dismissed on both paths, after the result has been set.
                ElletorProgressDialog.safeDismissDialog(progressDialog);
            }
        }.execute();
    }

    /**
     * Sets the canceled result before finishing, so the caller sees no image was saved.
     */
    private void finishWithImageError() {
        setResult(false);
        Snackbar.make(imgPreview, R.string.camera_error_save, Snackbar.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the static bytes so they are not held after the activity is gone; a
        // recreation for a configuration change still needs them.
        if (!isChangingConfigurations()) {
            cache = null;
        }
    }

    /**
     * Wraps the current path in the result intent and maps true to RESULT_OK and false to
     * RESULT_CANCELED.
     */
    private void setResult(boolean result) {
        Intent i = new Intent();
        i.putExtra(PATH, path);

        if (result) {
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED, i);
        }
    }
}
