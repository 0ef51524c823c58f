/*
 * Shows a read-only summary of a promotion a store has already sent: how many recipients it went
 * to, how many saw it, and a preview of its content. createInstance builds the launch intent and
 * rejects bad input early, so onCreate can read the store id and promotion from the intent without
 * checks. The store's name and logo come from UserManager, and the preview shows one content kind
 * picked from the promotion's first message item.
 */
package com.elletor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elletor.android.R;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.Image;
import com.elletor.android.inbox.model.Promotion;
import com.elletor.android.inbox.ui.view.PromotionCountView;
import com.elletor.android.inbox.ui.view.PromotionMessageView;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.util.ToolbarUtil;

public class InboxPromotionActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String STORE_ID = "STORE_ID";
    private static final String PROMOTION = "PROMOTION";

    /**
     * Attaches both extras, then checks them; the intent is returned only when storeId and
     * promotion are non-null and promotion.validate() throws no PromotionException, and every
     * failure is reported as IllegalArgumentException, so no caller can open this screen with an
     * unusable promotion.
     */
    public static Intent createInstance(Context context, String storeId, Promotion promotion) {
        Intent intent = new Intent(context, InboxPromotionActivity.class);
        intent.putExtra(STORE_ID, storeId);
        intent.putExtra(PROMOTION, promotion);

        if (storeId == null) {
            throw new IllegalArgumentException("store id is null");
        }
        if (promotion == null) {
            throw new IllegalArgumentException("promotion is null");
        }
        try {
            promotion.validate();
        } catch (Promotion.PromotionException e) {
            throw new IllegalArgumentException("promotion is invalid");
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox_promotion);

        // Both values were checked by createInstance, which is why they are used below without
        // null checks.
        String storeId = getIntent().getStringExtra(STORE_ID);
        Promotion promotion = getIntent().getParcelableExtra(PROMOTION);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.inbox_promotion));
        setSupportActionBar(toolbar);
        PromotionCountView sentToView = (PromotionCountView) findViewById(R.id.sentTo);
        PromotionCountView seenByView = (PromotionCountView) findViewById(R.id.seenBy);
        sentToView.setup(getString(R.string.inbox_promotion_sent_to), String.valueOf(promotion.getSentTo()));
        seenByView.setup(getString(R.string.inbox_promotion_seen_by), String.valueOf(promotion.getSeenBy()));

        PromotionMessageView previewView = (PromotionMessageView) findViewById(R.id.segmentReviewView);
        // Only the first item of the promotion's message list is previewed, so that list must hold
        // at least one item or this call throws.
        BaseMessage baseMessage = promotion.getMessage().getData().getList().getItems().get(0);

        // The store may be unknown to UserManager; the preview then gets null for both the title
        // and the logo URL rather than failing.
        PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
        previewView.setTitleAndLogotype(store != null ? store.getName() : null,
                store != null ? store.getLogoUrl(435) : null);

        // The preview view doubles as an editor, so editing is switched off here to keep the
        // screen read-only.
        previewView.setEditMode(false);

        String text = promotion.getMessage().getData().getText();
        // Product wins over discount, and discount over image; an item with none of the three gets
        // only the title and logo.
        if (baseMessage.hasProduct()) {
            previewView.setPromotion(text, baseMessage.getData().getProduct());
        } else if (baseMessage.hasDiscount()) {
            previewView.setPromotion(text, baseMessage.getData().getDiscount());
        } else if (baseMessage.hasImage()) {
            // For an image item, only the first image's URL is turned into a Uri for the preview.
            String url = (baseMessage.getImages().get(0)).getUrl(584);
            Uri uri = Uri.parse(url);
            previewView.setPromotion(text, uri);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
    }
}
