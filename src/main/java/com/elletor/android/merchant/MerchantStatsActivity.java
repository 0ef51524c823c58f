/*
 * Stats screen for one store inside the merchant drawer. onCreate looks up the store by the
 * intent's id and, if it has a wallpaper, downloads it, blurs it and sets it as the background.
 * The stats come from a StatsFragment added on first launch, together with a visit record and an
 * analytics event. The activity is registered on the shared event bus only while resumed. The
 * drawer toggle built in setupToolbar is synced in onPostCreate and on configuration changes.
 */
package com.elletor.android.merchant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.merchant.ui.fragment.StatsFragment;
import com.elletor.android.util.Blur;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.ToolbarUtil;

public class MerchantStatsActivity extends MerchantActivity {
    /**
     * Created in setupToolbar. onPostCreate and onConfigurationChanged use it without a null
     * check, so setupToolbar has to run in onCreate before either of them.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Wallpaper target whose load is in flight, held here until a callback fires.
     */
    private Target wallpaperTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_stats);

        // setupDrawer runs before setupToolbar, which passes drawerLayout to the toggle, and
        // before the status bar color is set on drawerLayout.
        setupDrawer();
        setupToolbar();
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));
        String storeId = getIntent().getStringExtra("STORE_ID");

        // retrieve wallpaper image for this activity only if the store has one
        PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        // If no store is found, or the store has no wallpaper, the layout's own background stays
        // as it is.
        if (store != null) {
            if (store.hasWallpaper()) {
                String wallpaperUrl = store.getWallpaper().getUrl();
                final ImageView bg = (ImageView) findViewById(R.id.imgBackground);
                // Picasso holds the Target weakly, so it is kept in a field until a callback
                // fires; the blur is only applied if the load completes.
                PicassoInstance.with(this).load(wallpaperUrl).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The field is released once the bitmap arrives. The blurred copy comes
                        // back through a listener, and a null result leaves the background
                        // unchanged.
                        wallpaperTarget = null;
                        Blur.createdBlurredImg(MerchantStatsActivity.this, bitmap, new Blur.OnBlurImageCreatedListener() {
                            @Override
                            public void onBlurImageCreated(Bitmap blurredImageBitmap) {
                                if (blurredImageBitmap != null) {
                                    bg.setImageBitmap(blurredImageBitmap);
                                }
                            }
                        });
                    }
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // On failure the reference is dropped and no background is set.
                        wallpaperTarget = null;
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Storing the anonymous Target here gives it a strong reference for the
                        // length of the load.
                        wallpaperTarget = this;
                    }
                });
            }
        }

        // The fragment, visit record and event happen only on first creation; a recreated activity
        // gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            MerchantStoreManager.getInstance().recordActivity(this, storeId);

            fragmentManager.beginTransaction().add(R.id.container,
                    StatsFragment.newInstance(storeId)).commit();
            MixpanelHelper.track(this, "Stats: Show", MixpanelHelper.createJson("Store ID", storeId));
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.merchant_title_stats));
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        drawerToggle = new ActionBarDrawerToggle(
                this,               /* host Activity */
                drawerLayout,       /* DrawerLayout object */
                toolbar,            /* nav drawer icon to replace 'Up' caret */
                R.string.label_open_drawer,   /* "open drawer" description */
                R.string.label_close_drawer    /* "close drawer" description */
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so bus events posted while the screen is
        // paused do not reach this activity.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Uses the literal "STORE_ID" key that onCreate reads. NAV_DRAWER_ITEM_ID is written here but
     * not read in this class.
     */
    public static Intent createIntent(Context context, String storeId, int navDrawerItemId) {
        Intent intent = new Intent(context, MerchantStatsActivity.class);
        intent.putExtra("STORE_ID", storeId);
        intent.putExtra("NAV_DRAWER_ITEM_ID", navDrawerItemId);
        return intent;
    }
}
