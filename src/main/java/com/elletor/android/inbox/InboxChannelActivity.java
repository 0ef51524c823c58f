/*
 * Chat screen for one inbox channel. The message list fills the main container, and the composer
 * sits in a bottom container that stays hidden until the loaded channel turns out to be writable.
 * Static factories build the launching Intent and derive the channel id from a user and a store
 * where needed. While resumed, the activity listens on the event bus for channel, product and cart
 * events. Composer callbacks are posted through InboxManager, and the returned messages go
 * straight into the list. A layout listener measures the soft keyboard once.
 */
package com.elletor.android.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.rebound.Spring;
import com.squareup.otto.Subscribe;
import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.event.CartAddItemEvent;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.CheckoutCartActivity;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.api.event.ChannelCreatedEvent;
import com.elletor.android.inbox.api.event.ChannelEvent;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Participant;
import com.elletor.android.inbox.ui.fragment.ComposerFragment;
import com.elletor.android.inbox.ui.fragment.InboxChannelFragment;
import com.elletor.android.inbox.ui.view.ProductCardView;
import com.elletor.android.merchant.model.Discount;
import com.elletor.android.model.Product;
import com.elletor.android.model.Variation;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.fragment.SearchFragment;
import com.elletor.android.ui.picker.ImagePickerFragment;
import com.elletor.android.util.AnimUtil;
import com.elletor.android.util.CartUtil;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.MediaUtil;
import com.elletor.android.util.ToolbarUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class InboxChannelActivity extends BaseDrawerActivity implements ViewTreeObserver.OnGlobalLayoutListener,
        ComposerFragment.Listener, InboxChannelFragment.Listener, SearchFragment.Listener, ImagePickerFragment.Listener, AnimUtil.SpringCallback {

    /**
     * Keys for the Intent extras written by the static factories.
     */
    private static final String CHANNEL_ID = "CHANNEL_ID";
    private static final String SENDER_TYPE = "SENDER_TYPE";
    private static final String SENDER_ID = "SENDER_ID";
    private static final String STORE_ID = "STORE_ID";
    private static final String USER_ID = "USER_ID";
    private static final String PRODUCT = "PRODUCT";
    private static final String PRODUCT_MESSAGE = "PRODUCT_MESSAGE";
    /**
     * Tags under which the two fragments are added, so they can be found again after the activity
     * is recreated.
     */
    private static final String FRAGMENT_CHANNEL = "fragment_channel";
    private static final String FRAGMENT_COMPOSER = "fragment_composer";
    private static final String TITLE = "TITLE";
    private FrameLayout bottomFragmentContainer;
    private LinearLayout fragmentsContainer;
    private Toolbar toolbar;
    /**
     * Height of the fragment area with the keyboard closed, taken on the first layout. A value of
     * 0 means it has not been measured yet.
     */
    private int rootHeight;
    private String channelId;
    private String senderType;
    private String senderId;
    /**
     * Set once the keyboard height has been reported, so detection runs only one time.
     */
    private boolean knownKeyboardHeight = false;
    /**
     * True between onResume and onPause. It gates the delayed product post and the jump to
     * checkout.
     */
    private boolean isRunning;
    /**
     * Id of a product whose full details were requested because its card had no variations.
     * onProduct matches incoming products against it.
     */
    private String loadingProductId;
    /**
     * Null until a channel event for this channel id arrives.
     */
    private Channel channel;
    private ElletorProgressDialog loadingDialog;

    public static Intent createInstance(Context context, String channelId, String senderType, String senderId) {
        Intent intent = new Intent(context, InboxChannelActivity.class);
        intent.putExtra(CHANNEL_ID, channelId);
        intent.putExtra(SENDER_TYPE, senderType);
        intent.putExtra(SENDER_ID, senderId);

        return intent;
    }

    /**
     * Opened by a user from a store. The user is the sender, the channel id is derived from both
     * ids, and the store name becomes the first toolbar title.
     */
    public static Intent createInstanceFromStore(Context context, String userId, String shopId, String shopName) {
        Intent intent = new Intent(context, InboxChannelActivity.class);
        intent.putExtra(SENDER_TYPE, "user");
        intent.putExtra(SENDER_ID, userId);
        intent.putExtra(STORE_ID, shopId);
        intent.putExtra(TITLE, shopName);

        String channelId = InboxUtil.getChannelId(userId, shopId);
        intent.putExtra(CHANNEL_ID, channelId);

        return intent;
    }

    /**
     * Same as opening from the store, plus a product and an optional text that onCreate posts
     * automatically.
     */
    public static Intent createInstanceFromProduct(Context context, String userId, Product product, String productMessage) {

        Intent intent = createInstanceFromStore(context, userId, product.getStoreId(), product.getStoreName());
        intent.putExtra(PRODUCT, product);
        intent.putExtra(PRODUCT_MESSAGE, productMessage);

        return intent;
    }

    /**
     * Store side of the conversation, with the store as sender. The channel id comes from the same
     * user and shop pair, in the same order, as in the user-side factories, so both sides reach
     * one channel.
     */
    public static Intent createInstanceFromFollower(Context context, String shopId, String userId) {
        Intent intent = new Intent(context, InboxChannelActivity.class);
        intent.putExtra(SENDER_TYPE, "store");
        intent.putExtra(SENDER_ID, shopId);
        intent.putExtra(USER_ID, userId);

        String channelId = InboxUtil.getChannelId(userId, shopId);
        intent.putExtra(CHANNEL_ID, channelId);

        return intent;
    }

    public static Intent createInstanceFromUser(Context context, String shopId, String userId) {
        Intent intent = new Intent(context, InboxChannelActivity.class);
        intent.putExtra(SENDER_TYPE, "store");
        intent.putExtra(SENDER_ID, shopId);
        intent.putExtra(USER_ID, userId);

        String channelId = InboxUtil.getChannelId(userId, shopId);
        intent.putExtra(CHANNEL_ID, channelId);

        return intent;
    }

    /**
     * Also fills the channel's draft with the order number text, but only when no draft exists, so
     * a draft the user already typed is kept. The draft is stored when the Intent is built, even
     * if the Intent is never started.
     */
    public static Intent createInstanceFromUsersOrder(Context context, String userId, String shopId, String orderNumber) {
        Intent intent = new Intent(context, InboxChannelActivity.class);
        intent.putExtra(SENDER_TYPE, "user");
        intent.putExtra(SENDER_ID, userId);
        intent.putExtra(USER_ID, shopId);

        String channelId = InboxUtil.getChannelId(userId, shopId);
        intent.putExtra(CHANNEL_ID, channelId);

        if (TextUtils.isEmpty(InboxManager.getInstance().getDraftMessage(channelId))) {
            InboxManager.getInstance().putDraftMessage(channelId, context.getString(R.string.order_number, orderNumber));
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started again in onResume.
        PusherService.start(this);
        // The result stays canceled unless something later sets another one.
        setResult(Activity.RESULT_CANCELED);
        setContentView(R.layout.activity_inbox_channel);

        rootHeight = 0;

        fragmentsContainer = (LinearLayout) findViewById(R.id.fragmentsContainer);
        bottomFragmentContainer = (FrameLayout) findViewById(R.id.bottomFragmentContainer);
        // Hidden until channelLoaded sees a channel that is not read-only.
        bottomFragmentContainer.setVisibility(View.GONE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.inbox));
        setSupportActionBar(toolbar);

        channelId = getIntent().getStringExtra(CHANNEL_ID);
        senderType = getIntent().getStringExtra(SENDER_TYPE);
        senderId = getIntent().getStringExtra(SENDER_ID);

        String storeId = getIntent().getStringExtra(STORE_ID);

        // On recreation the FragmentManager restores both fragments. So they are added, and the
        // product posted, only on first creation; otherwise a rotation would post the product a
        // second time.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();

            InboxChannelFragment channelFragment = InboxChannelFragment.newInstance(channelId, senderType, senderId);
            fm.beginTransaction().replace(R.id.container, channelFragment, FRAGMENT_CHANNEL).commit();

            Product product = getIntent().getParcelableExtra(PRODUCT);
            String productMessage = getIntent().getStringExtra(PRODUCT_MESSAGE);

            if (product != null) {
                sendProductAndMessage(product, productMessage);
            }

            // The composer's store id is the explicit extra, or else the sender itself when the
            // sender is a store, or else an id derived from the channel id.
            if (storeId == null) {
                if (TextUtils.equals("store", senderType)) {
                    storeId = senderId;
                } else {
                    storeId = InboxUtil.getStoreIdFromChannelId(channelId);
                }
            }

            ComposerFragment composerFragment = ComposerFragment.newInstance(channelId, senderType, storeId);
            fm.beginTransaction().replace(R.id.bottomFragmentContainer, composerFragment, FRAGMENT_COMPOSER).commit();
        }

        // A title extra replaces the default inbox title until the loaded channel supplies its
        // own.
        String title = getIntent().getStringExtra(TITLE);

        if (!TextUtils.isEmpty(title)) {
            ToolbarUtil.setToolbarTitle(toolbar, title);
        }

        // Keyboard detection runs on every layout pass; see onGlobalLayout.
        fragmentsContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);

        setupDrawer();
    }

    /**
     * Reschedules itself every 500 ms until isRunning is true. It then posts the text (if any)
     * before the product and inserts them in that same order.
     */
    private void sendProductAndMessage(final Product product, final String message) {
        // Need to have the activity running before we can send the product and message to channel
        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRunning) {
                    // postedMessage is null for empty text, and the matching check below skips it.
                    Message postedMessage = TextUtils.isEmpty(message) ? null : InboxManager.getInstance().postMessage(InboxChannelActivity.this, channelId, senderType, senderId, message);
                    Message postedProduct = InboxManager.getInstance().postMessage(InboxChannelActivity.this, channelId, senderType, senderId, product);

                    if (!TextUtils.isEmpty(message)) {
                        insertPostedMessage(postedMessage);
                    }
                    insertPostedMessage(postedProduct);
                } else {
                    sendProductAndMessage(product, message);
                }
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();

        isRunning = true;
        // Bus events reach this activity only while it is resumed; the unregister in onPause
        // balances this call.
        BusProvider.getInstance().register(this);
        PusherService.start(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        isRunning = false;
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed() {

        // The composer gets the back press first. When it reports that it handled the press, the
        // activity stays open.
        ComposerFragment composerFragment = getComposerFragment();
        if (composerFragment == null || !composerFragment.handleBackButton()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;

        // The toolbar home button bypasses the composer's back handling and leaves directly.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            isConsumed = true;
        } else {
            isConsumed = super.onOptionsItemSelected(item);
        }
        return isConsumed;
    }

    @Subscribe
    public void onChannelEvent(ChannelEvent event) {
        // The bus delivers events for every channel, so only events for this channel id are used.
        if (TextUtils.equals(channelId, event.getChannelId())) {
            channelLoaded(event.getChannel());
        }
    }

    @Subscribe
    public void onChannelCreatedEvent(ChannelCreatedEvent event) {
        if (TextUtils.equals(channelId, event.getChannel().getId())) {
            channelLoaded(event.getChannel());
        }
    }

    private void channelLoaded(Channel channel) {
        this.channel = channel;
        // Read-only channels lose the composer; all others show it.
        bottomFragmentContainer.setVisibility(channel.isReadonly() ? View.GONE : View.VISIBLE);
        updateToolbarTitle();
        provideReceiverName();
    }

    private void provideReceiverName() {
        // Only the store side needs the receiver name. It is the name of the channel's "user"
        // participant, passed to the composer when both exist.
        if (TextUtils.equals("store", senderType) && channel != null) {
            ComposerFragment composerFragment =
                    (ComposerFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_COMPOSER);

            Participant userParticipant = InboxUtil.getParticipant(channel, "user");
            if (composerFragment != null && userParticipant != null) {
                composerFragment.provideReceiverName(userParticipant.getName());
            }
        }
    }

    private void updateToolbarTitle() {
        if (channel != null) {
            String titleDisplay = InboxUtil.getChannelDisplayString(channel, senderType, senderId);
            ToolbarUtil.setToolbarTitle(toolbar, titleDisplay);
        }
    }

    private InboxChannelFragment getChannelFragment() {
        return (InboxChannelFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_CHANNEL);
    }

    private ComposerFragment getComposerFragment() {
        return (ComposerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_COMPOSER);
    }

    @Override
    public void onCheckedDone(ArrayList<ImagePickerFragment.Item> checkedItems) {
    }

    @Override
    public void onCheckedChanged(ArrayList<ImagePickerFragment.Item> checkedItems) {
        // Image picker selections go to the composer each time they change.
        ComposerFragment fragment = getComposerFragment();
        if (fragment != null) {
            fragment.setCheckedImages(checkedItems);
        }
    }

    @Override
    public void onCheckedCancel() {
        // Not used
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return findNavDrawerItemIdForInbox(senderType, senderId);
    }

    @Subscribe
    public void onProductCardAddToCartEvent(ProductCardView.AddToCartEvent event) {
        Product product = event.getProduct();
        if (product != null) {
            // A card may carry a product with no variations. In that case its full record is
            // requested, and the add continues in onProduct.
            if (product.getVariations() == null) {
                loadingProductId = product.getId();
                StorefrontApiHelper.getProductWithId(product.getStoreId(), product.getId());
            } else {
                onAddProductToCart(product);
            }

            // Tracked whether the add happens at once or is deferred.
            MixpanelHelper.track(this, "Inbox: Message: Product: Cart",
                    MixpanelHelper.createJson("Product ID", product.getId()));
        }
    }

    private void onAddProductToCart(Product product) {
        // A product with exactly one variation goes straight to the cart. Zero or several
        // variations open the explorer so the user can choose, and a fresh product request is
        // made.
        if (product.getVariations().size() == 1) {
            Variation variation = product.getVariations().get(0);
            addProductToCart(product, variation);
        } else {
            startActivity(ProductsExplorerActivity.createInstance(this, product));
            StorefrontApiHelper.getProductWithId(product.getStoreId(), product.getId());
        }
    }

    @Subscribe
    public void onProduct(Product product) {
        // Only the product requested from a card is handled. Clearing the id afterwards means the
        // second request made for multi-variation products is ignored when its reply arrives.
        if (TextUtils.equals(loadingProductId, product.getId())) {
            onAddProductToCart(product);
            loadingProductId = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        // Height available to the fragments below the toolbar.
        final int currentHeight = fragmentsContainer.getMeasuredHeight() - toolbar.getMeasuredHeight();

        // The first measurement is taken as the keyboard-closed height, and the composer receives
        // it too.
        if ((rootHeight == 0)) {
            rootHeight = currentHeight;

            getComposerFragment().provideRootHeight(currentHeight);
        }
        // A shrink of more than 200 px below that height is treated as the keyboard. For example,
        // 1600 at first and 900 now gives a keyboard height of 700. It is reported only once.
        if ((currentHeight < rootHeight - 200) && !knownKeyboardHeight) {
            int keyboardHeight = rootHeight - currentHeight;
            knownKeyboardHeight = true;

            // From here on, the window no longer resizes for the keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            getComposerFragment().provideKeyboardHeight(keyboardHeight);
        }
    }

    private void addProductToCart(Product product, Variation variation) {
        // The dialog stays up until the CartAddItemEvent reply reaches onProductAdded.
        loadingDialog = ElletorProgressDialog.showLoading(InboxChannelActivity.this, null);
        CartManager.getInstance().addProductToCart(InboxChannelActivity.this, product, variation);
    }

    @Subscribe
    public void onProductAdded(CartAddItemEvent event) {
        // The dialog is dismissed on both outcomes. Checkout opens only if the activity is still
        // resumed, and failures are shown on the fragment container.
        if (event.isSuccess()) {
            ElletorProgressDialog.safeDismissDialog(loadingDialog);
            if (isRunning) {
                startActivity(CheckoutCartActivity.createIntent(InboxChannelActivity.this, event.getCart()));
            }
        } else {
            ElletorProgressDialog.safeDismissDialog(loadingDialog);
            CartUtil.displayAddToCartErrorMessage(fragmentsContainer, event.getError());
        }
    }

    @Override
    public void onPostTextMessage(String text) {
        if (!TextUtils.isEmpty(text)) {
            // The message returned by InboxManager is inserted into the list right away.
            Message message = InboxManager.getInstance().postMessage(this, channelId, senderType, senderId, text);
            insertPostedMessage(message);
        }
    }

    @Override
    public void onPostImageMessage(Uri uri) {

        // The picked uri is resolved first. A ready uri is posted, a load error shows a snackbar,
        // and a remote uri gets no action.
        MediaUtil.handlePickedUri(this, uri, new MediaUtil.UriCallback() {
            @Override
            public void onUriReady(Uri uri) {
                postImageMessage(uri);
            }

            @Override
            public void onErrorLoadingUri(Uri originalUri) {
                informUnableToLoadImage();
            }

            @Override
            public void onNeedToLoadRemoteUri(Uri originalUri) { }
        });
    }

    private void postImageMessage(Uri uri) {
        Message message = InboxManager.getInstance().postMessage(this, channelId, senderType, senderId, uri);
        insertPostedMessage(message);
    }

    private void informUnableToLoadImage() {
        Snackbar.make(fragmentsContainer, R.string.loading_image_error, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onTextChanged(String text) {
        // Non-empty text sends a typing signal, and clearing the text stops it.
        if (!TextUtils.isEmpty(text)) {
            PusherService.requestSendUserTyping(channelId, senderType, senderId);
        } else {
            PusherService.requestStopSendUserTyping(channelId, senderType, senderId);
        }
    }

    @Override
    public void onPostProductMessage(Product product) {
        Message productMessage = InboxManager.getInstance().postMessage(this, channelId, senderType, senderId, product);
        insertPostedMessage(productMessage);
    }

    @Override
    public void onPostDiscountMessage(Discount discount) {
        Message discountMessage = InboxManager.getInstance().postMessage(InboxChannelActivity.this, channelId, senderType, senderId, discount);
        insertPostedMessage(discountMessage);
    }

    /**
     * Every post path ends here and hands the posted message to the list fragment, found by its
     * tag.
     */
    private void insertPostedMessage(Message postedMessage) {
        getChannelFragment().insertPostedMessage(postedMessage);
    }

    @Override
    public <T extends Parcelable> void onCheckedChanged(SearchFragment<T> fragment, Hashtable<String, T> checkedItems) {
        // Selections from a search picker are passed to the composer when it exists.
        ComposerFragment composerFragment = getComposerFragment();
        if (composerFragment != null) {
            composerFragment.setChecked(fragment, checkedItems);
        }
    }

    @Override
    public void onSpringCreated(Spring listener) {
        // Do nothing
    }

    @Override
    public void onSpringDestroyed(Spring listener) {
        // Do nothing
    }

    @Override
    public void onScroll() {
        // Scrolling the list hides the keyboard and collapses the composer.
        KeyboardUtil.hideKeyboard(this);

        ComposerFragment composerFragment = getComposerFragment();
        if (composerFragment != null) {
            composerFragment.collapse();
        }
    }
}
