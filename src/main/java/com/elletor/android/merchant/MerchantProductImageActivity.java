package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.elletor.android.R;
import com.elletor.android.model.ProductImage;
import com.elletor.android.ui.view.GalleryItemView;

/**
 * Shows one uploaded product image full screen. Delete returns the image under "product_image"
 * with the result code RESULT_REMOVE, which the product screen reads as a removal.
 */
public class MerchantProductImageActivity extends AppCompatActivity {

    private static final String PRODUCT_IMAGE = "product_image";

    /**
     * Equal to the product screen's request code for this screen, which it expects back as the
     * result code of a removal.
     */
    private static final int RESULT_REMOVE = 10;

    private ProductImage productImage;

    public static Intent createInstance(Context context, ProductImage productImage) {
        Intent intent = new Intent(context, MerchantProductImageActivity.class);
        intent.putExtra(PRODUCT_IMAGE, productImage);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving without deleting reports a cancel, so the product screen keeps the image.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_merchant_product_image);

        // The image must be in the intent; its URL is loaded below without a null check.
        productImage = getIntent().getParcelableExtra(PRODUCT_IMAGE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only the close icon and the delete action show over the image.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_close);

        GalleryItemView imageView = (GalleryItemView) findViewById(R.id.galleryItem);
        // Matches the shared element name the product screen starts this screen with.
        ViewCompat.setTransitionName(imageView, "image");
        imageView.loadUrl(productImage.getUrl());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_delete) {
            Intent data = new Intent();
            data.putExtra(PRODUCT_IMAGE, productImage);
            // The same image goes back so the product screen can tell which one to remove.
            setResult(RESULT_REMOVE, data);
            // Plays the shared element transition back to the product screen before closing.
            supportFinishAfterTransition();
        } else if (item.getItemId() == android.R.id.home) {
            // Closes with the cancel result set in onCreate.
            supportFinishAfterTransition();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
