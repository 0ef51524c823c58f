/*
 * Storefront header module that shows the store logo, the uppercase name with its country, a short
 * description, and follow and message buttons. setup fills these from a Store, wires both buttons
 * to a Listener, and sets the follow button's state from a StoreDescriptionModule. When the store
 * is null only the follow state is updated, so earlier content and click handlers remain.
 */
package com.elletor.android.storefronts.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.elletor.android.R;
import com.elletor.android.model.Store;
import com.elletor.android.storefronts.model.StoreDescriptionModule;
import com.elletor.android.util.PicassoInstance;

public class StorefrontInfoView extends FrameLayout {
    public static final int ID = 0x05C6;

    private TextView description;
    private TextView name;
    private FollowButton btnFollow;
    private Button btnInbox;
    private ImageView logo;
    private View layoutLogo;
    private Listener listener;

    public interface Listener {
        void onFollowClicked();

        void onMessageClicked();
    }

    public StorefrontInfoView(Context context) {
        super(context);
        init();
    }

    public StorefrontInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StorefrontInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_storefront_store_info, this, true);
        // Params match a RecyclerView item, so the view can be inserted directly as a full-width
        // list row.
        setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        name = (TextView) findViewById(R.id.txtName);
        description = (TextView) findViewById(R.id.txtDescription);
        // Hidden from the start, so no description takes space before setup runs.
        description.setVisibility(View.GONE);
        btnFollow = (FollowButton) findViewById(R.id.btnFollow);
        btnInbox = (Button) findViewById(R.id.btnInbox);
        logo = (ImageView) findViewById(R.id.imgLogo);
        layoutLogo = findViewById(R.id.layoutLogo);
    }

    public void setup(Store store, final StoreDescriptionModule descriptionModule, final Listener listener) {
        if (store != null) {
            if (store.hasLogo()) {
                layoutLogo.setVisibility(View.VISIBLE);
                // Picasso loads the logo with a white placeholder while the container is visible.
                PicassoInstance.with(getContext())
                        .load(store.getLogoUrl(435))
                        .placeholder(R.color.white)
                        .into(logo, new Callback() {
                            @Override
                            public void onSuccess() {
                                // NOP
                            }

                            @Override
                            public void onError() {
                                // A failed load hides just the ImageView; layoutLogo keeps its
                                // VISIBLE state.
                                logo.setVisibility(View.GONE);
                            }
                        });
            } else {
                layoutLogo.setVisibility(View.GONE);
            }

            final SpannableStringBuilder spannableName = new SpannableStringBuilder(store.getName().toUpperCase());
            // The emptiness check is on the country code, while the appended text is the country
            // name, uppercased like the store name.
            if (!TextUtils.isEmpty(store.getCountry())) {
                spannableName.append(" (").append(store.getCountryName().toUpperCase()).append(")");
                // The grey span begins at the first "(" in the text and runs to the end: "SHOP"
                // with France gives "SHOP (FRANCE)" and a span from 5 to 13 over "(FRANCE)".
                spannableName.setSpan(new ForegroundColorSpan(getResources().
                                getColor(R.color.grey_extra_light)),
                        spannableName.toString().indexOf("("),
                        spannableName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            name.setText(spannableName);

            if (!TextUtils.isEmpty(store.getShortDescription())) {
                description.setVisibility(View.VISIBLE);
                description.setText(store.getShortDescription());
            } else {
                description.setVisibility(View.GONE);
            }

            // Stored in a field that the button handlers read at click time, so a later setup
            // swaps the target; it is replaced only when store is non-null.
            this.listener = listener;
            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StorefrontInfoView.this.listener != null) {
                        StorefrontInfoView.this.listener.onFollowClicked();
                    }
                }
            });
            btnInbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StorefrontInfoView.this.listener != null) {
                        StorefrontInfoView.this.listener.onMessageClicked();
                    }
                }
            });
        }
        // Runs even when store is null, so descriptionModule must be non-null on every call.
        btnFollow.changeState(descriptionModule.isFollowing());
    }
}
