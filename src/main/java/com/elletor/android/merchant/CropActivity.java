/*
 * Lets the user crop an image given by URI. The file is shrunk to screen size and shown in a
 * CropImageView, with a fixed aspect ratio when both ratio parts are given. The crop action either
 * rewrites the file rotated through Rotate first when the user turned the image, or uses the
 * incoming URI directly; then it either saves the cropped bitmap through BitmapUtil to get a new
 * URI or keeps that URI unchanged. The result is RESULT_CROPPED with the URI, the rounded crop
 * rectangle and the shown bitmap's size; the aspect ratio and crop flag survive recreation through
 * the saved state.
 */
package com.elletor.android.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.crashlytics.android.core.CrashlyticsCore;
import com.edmodo.cropper.CropImageView;
import com.elletor.android.R;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.util.BitmapUtil;
import com.elletor.android.util.Rotate;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.aFileChooser.FileUtils;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

public class CropActivity extends AppCompatActivity {

    public static final String URI = "URI";
    /**
     * Result extras holding the crop rectangle, rounded to whole pixels.
     */
    public static final String CROP_WIDTH = "crop_width";
    public static final String CROP_HEIGHT = "crop_height";
    public static final String CROP_X = "crop_x";
    public static final String CROP_Y = "crop_y";
    /**
     * Result extras holding the size of the bitmap the crop was chosen on.
     */
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /**
     * Custom result code, kept apart from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_CROPPED = Activity.RESULT_FIRST_USER;

    private LinearLayout cropParent;
    private CropImageView cropImageView;

    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    private static final String PERFORM_CROP = "PERFORM_CROP";

    /**
     * -1 means no fixed ratio; a ratio is applied only when both parts differ from -1.
     */
    private int aspectRatioX = -1;
    private int aspectRatioY = -1;
    /**
     * Total rotation applied in the view, kept at 0, 90, 180 or 270; any nonzero value makes the
     * crop rewrite the file rotated first.
     */
    private int rotation = 0;
    private boolean shouldPerformCrop;
    /**
     * Mutable copy of the shrunk bitmap; only its width and height are reported in the result.
     */
    private Bitmap original;
    /**
     * Orientation data read from the file, passed to the crop view; stays null when it cannot be
     * read.
     */
    private ExifInterface exif;

    /**
     * The requested width and height act only as ratio parts, e.g. 16 and 9; with
     * shouldPerformCrop false the chosen rectangle is returned but no cropped file is written.
     */
    public static Intent createInstance(Context context, Uri requestedUri,
            int requestedWidth, int requestedHeight, boolean shouldPerformCrop) {

        Intent i = new Intent(context, CropActivity.class);
        i.putExtra(URI, requestedUri);
        i.putExtra(ASPECT_RATIO_X, requestedWidth);
        i.putExtra(ASPECT_RATIO_Y, requestedHeight);
        i.putExtra(PERFORM_CROP, shouldPerformCrop);

        return i;
    }

    /**
     * No ratio extras are added, so both parts read back as -1 and the crop is free-form; cropping
     * is always performed.
     */
    public static Intent createInstance(Context context, Uri requestedUri) {
        Intent i = new Intent(context, CropActivity.class);
        i.putExtra(URI, requestedUri);
        i.putExtra(PERFORM_CROP, true);

        return i;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ASPECT_RATIO_X, aspectRatioX);
        outState.putInt(ASPECT_RATIO_Y, aspectRatioY);
        outState.putBoolean(PERFORM_CROP, shouldPerformCrop);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so these saved values replace the ones onCreate read from the
        // intent.
        aspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
        aspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
        shouldPerformCrop = savedInstanceState.getBoolean(PERFORM_CROP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        cropParent = (LinearLayout) findViewById(R.id.cropParent);

        aspectRatioX = getIntent().getIntExtra(ASPECT_RATIO_X, -1);
        aspectRatioY = getIntent().getIntExtra(ASPECT_RATIO_Y, -1);
        shouldPerformCrop = getIntent().getBooleanExtra(PERFORM_CROP, false);

        // Without a URI no crop view is built, and the crop and rotate actions then do nothing
        // because cropImageView stays null.
        Uri uri = getIntent().getParcelableExtra(URI);

        if (uri != null) {
            setupCropImageView(uri);
        }

        setupToolbar();

        // Stays canceled unless finishWithUri sets RESULT_CROPPED.
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Turns the image inside the crop view only; the file is turned later, by the recorded total,
     * when cropping.
     */
    private void rotateImage() {
        if (cropImageView != null) {
            cropImageView.rotateImage(90);
            rotation += 90;
            rotation %= 360;
        }
    }

    /**
     * Uses the close icon for navigation, which onOptionsItemSelected handles as android.R.id.home
     * by finishing.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.crop_activity_title);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.crop_activity_title));

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
    }

    private void setupCropImageView(Uri uri) {
        final String path = FileUtils.getPath(this, uri);
        // As with a missing URI, an unresolvable path leaves the crop view unbuilt.
        if (path == null) {
            return;
        }
        // A failed EXIF read is ignored; the image is then shown without orientation data.
        try {
            exif = new ExifInterface(path);
        } catch (IOException ignore) {
        }
        final Display display = getWindowManager().getDefaultDisplay();
        final Point screenSize = new Point();

        display.getSize(screenSize);

        // Loads the file scaled to the screen size; a null result leaves the screen without a crop
        // view.
        BitmapUtil.shrinkFullscreenBitmapFromPath(
                path,
                screenSize.x,
                screenSize.y,
                new BitmapUtil.BitmapShrinkListener() {
                    @Override
                    public void onFinished(Bitmap result) {
                        if (result != null) {
                            setupCropImageView(result, exif);
                        }
                    }
                }
        );
    }

    /**
     * Builds a fresh crop view each time and replaces whatever was in cropParent, so a repeated
     * load shows only the newest image.
     */
    private void setupCropImageView(Bitmap result, ExifInterface exif) {

        cropImageView = new CropImageView(this);

        // getConfig can return null for some bitmap formats, and ARGB_8888 is the fallback so the
        // copy below can be made.
        Config config = null;
        if (result.getConfig() != null) {
            config = result.getConfig();
        } else {
            config = Config.ARGB_8888;
        }

        original = result.copy(config, true);
        final LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        cropImageView.setLayoutParams(lp);

        if (aspectRatioX != -1 && aspectRatioY != -1) {
            cropImageView.setFixedAspectRatio(true);
            cropImageView.setAspectRatio(aspectRatioX, aspectRatioY);
        } else {
            cropImageView.setFixedAspectRatio(false);
        }

        cropParent.removeAllViews();
        cropParent.addView(cropImageView);

        // The EXIF data goes with the bitmap so the view can take the file's orientation into
        // account.
        cropImageView.setImageBitmap(result, exif);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_crop) {
            cropImage();
        } else if (item.getItemId() == R.id.action_rotate) {
            rotateImage();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void cropImage() {
        if (cropImageView != null) {
            // With a rotation the file is rewritten turned and the crop continues from the URI
            // Rotate returns; otherwise the original URI from the intent is used.
            if (rotation != 0) {
                saveRotatedPhotoAndFinish();
            } else {
                performCrop((Uri) getIntent().getParcelableExtra(URI));
            }
        }
    }

    /**
     * Any exception from the crop view is logged to Crashlytics, when Fabric is running, and
     * reported as a null bitmap.
     */
    private Bitmap getCroppedBitmap() {
        Bitmap b;
        try {
            b = cropImageView.getCroppedImage();
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                CrashlyticsCore.getInstance().logException(e);
            }
            b = null;
        }

        return b;
    }

    /**
     * With shouldPerformCrop the cropped bitmap is saved and its new URI returned; otherwise the
     * given URI is returned as is, with only the rectangle describing the crop.
     */
    private void performCrop(Uri uri) {
        if (shouldPerformCrop) {
            final ElletorProgressDialog progressDialog = ElletorProgressDialog.showLoading(CropActivity
                    .this,
                    getString(R.string.pending_action_save));

            final Bitmap bitmap = getCroppedBitmap();

            // A failed crop leaves the screen open with a message so the user can try again.
            if (bitmap == null) {
                notifyErrorCroppingBitmap(progressDialog);
            } else {
                BitmapUtil.cropBitmap(CropActivity.this, bitmap, new BitmapUtil.BitmapCropListener() {
                    @Override
                    public void onFinished(Uri uri) {
                        ElletorProgressDialog.safeDismissDialog(progressDialog);
                        // The dialog is closed before finishing so it is not left attached to a
                        // finishing activity.
                        finishWithUri(uri);
                    }

                    @Override
                    public void onError() {
                        notifyErrorCroppingBitmap(progressDialog);
                    }
                });
            }
        } else {
            finishWithUri(uri);
        }
    }

    private void notifyErrorCroppingBitmap(ElletorProgressDialog progressDialog) {
        ElletorProgressDialog.safeDismissDialog(progressDialog);
        Snackbar.make(cropImageView, R.string.crop_saving_error, Snackbar.LENGTH_LONG).show();
    }

    private void finishWithUri(Uri uri) {
        // The rectangle is rounded per side, e.g. a width of 199.6 becomes 200 and a left of 10.4
        // becomes 10.
        final RectF r = cropImageView.getActualCropRect();

        final Intent i = new Intent();
        i.putExtra(URI, uri);

        i.putExtra(CROP_WIDTH, Math.round(r.width()));
        i.putExtra(CROP_HEIGHT, Math.round(r.height()));
        i.putExtra(CROP_X, Math.round(r.left));
        i.putExtra(CROP_Y, Math.round(r.top));

        // These are the dimensions of the shrunk bitmap shown for cropping, which can be smaller
        // than the file at the URI.
        i.putExtra(WIDTH, original.getWidth());
        i.putExtra(HEIGHT, original.getHeight());

        setResult(RESULT_CROPPED, i);
        finish();
    }

    /**
     * Writes the image turned by the recorded total, then hands the new URI to performCrop; on
     * failure the dialog closes, a message shows and the screen stays open.
     */
    private void saveRotatedPhotoAndFinish() {
        final ElletorProgressDialog progressDialog = ElletorProgressDialog.showLoading(this,
                getString(R.string.pending_action_save));

        Rotate.rotateImage(this, (Uri) getIntent().getParcelableExtra(URI),
                rotation, new Rotate.RotateListener() {
                    @Override
                    public void onFinished(Uri uri) {
                        ElletorProgressDialog.safeDismissDialog(progressDialog);

                        performCrop(uri);
                    }

                    @Override
                    public void onError() {
                        ElletorProgressDialog.safeDismissDialog(progressDialog);

                        // Guards the message, since a Snackbar needs a view to attach to.
                        if (cropImageView != null) {
                            Snackbar.make(cropImageView, R.string.crop_saving_error, Snackbar
                                    .LENGTH_LONG).show();
                        }
                    }
                });
    }
}
