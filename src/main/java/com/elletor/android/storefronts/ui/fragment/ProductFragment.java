/*
 * Shows one store product as a collapsing image pager above a RecyclerView of sections: a
 * placeholder, product information with variation pickers, price and shipping, a chat box, legal
 * links, the store module, related products and the people who liked it. The product comes either
 * parcelled in the arguments or is fetched by store and product id. onResume starts each missing
 * request, and the results arrive as Otto bus events. Each handler stores its result, rebuilds
 * viewTypes through createViewTypes and notifies the adapter. Variation choices go from the dialog
 * into selectedOptions, which narrow possibleVariations and, once every position is chosen, pick
 * the selectedVariation used for add to cart.
 */
package com.elletor.android.storefronts.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.elletor.android.GalleryActivity;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.event.CartAddItemEvent;
import com.elletor.android.api.event.MyProfileEvent;
import com.elletor.android.api.event.ShippingEvent;
import com.elletor.android.api.event.StoreEvent;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.manager.CartManager;
import com.elletor.android.consumer.ui.CheckoutCartActivity;
import com.elletor.android.consumer.ui.UserListActivity;
import com.elletor.android.consumer.ui.adapter.VariationAdapter;
import com.elletor.android.consumer.ui.view.MinimalUserView;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.helper.PriceFormatHelper;
import com.elletor.android.inbox.InboxChannelActivity;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.ui.view.ChatView;
import com.elletor.android.inbox.ui.view.ConnectionStatusView;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.RecentlyViewedManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Me;
import com.elletor.android.model.Product;
import com.elletor.android.model.ProductImage;
import com.elletor.android.model.ReviewSummary;
import com.elletor.android.model.ShippingAlternative;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.model.Variation;
import com.elletor.android.model.VariationOptionType;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.storefronts.StorefrontManager;
import com.elletor.android.storefronts.event.OpenProductRequestEvent;
import com.elletor.android.storefronts.event.OpenUserRequestEvent;
import com.elletor.android.storefronts.event.ProductsForUserEvent;
import com.elletor.android.storefronts.event.RelatedProductsEvent;
import com.elletor.android.storefronts.ui.view.FollowButton;
import com.elletor.android.storefronts.ui.view.PriceTextView;
import com.elletor.android.storefronts.ui.view.StoreViewHolder;
import com.elletor.android.storefronts.ui.view.StorefrontProductsView;
import com.elletor.android.storefronts.ui.view.StorefrontUsersView;
import com.elletor.android.ui.dialog.ProductVariationDialog;
import com.elletor.android.ui.holder.PlaceholderViewHolder;
import com.elletor.android.ui.transform.DarkeningTransform;
import com.elletor.android.ui.view.DotsIndicator;
import com.elletor.android.util.CartUtil;
import com.elletor.android.util.DataNotLoadedException;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.ScrollFlagUtil;
import com.elletor.android.util.ShareUtil;
import com.elletor.android.util.ShippingUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.UiUtil;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Serves as the listener for app bar offset changes, clicks on its own rows, chat sends, the
 * related products "view all" and follows from the likes row, so those views call straight back
 * into this fragment.
 */
@SuppressWarnings("ConstantConditions")
public class ProductFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, ChatView.Listener, StorefrontProductsView.ViewAllListener, StorefrontUsersView.Listener {

    /**
     * Bundle keys. The first newInstance writes ARG_PRODUCT and the second writes the two id keys;
     * both write ARG_FROM_STORE. onCreate reads ARG_PRODUCT first and falls back to the ids only
     * when it is absent.
     */
    private static final String ARG_PRODUCT = "ARG_PRODUCT";
    private static final String ARG_STORE_ID = "ARG_STORE_ID";
    private static final String ARG_PRODUCT_ID = "ARG_PRODUCT_ID";
    private static final String ARG_FROM_STORE = "ARG_FROM_STORE";

    /**
     * Both ids are set in onCreate, from the parcelled product or from the arguments. They key
     * every fetch and filter every incoming bus event, so they must be set before onResume
     * registers on the bus.
     */
    private String storeId;
    private String productId;

    /**
     * Created in onCreateView. The bus handlers that notify it only run between onResume and
     * onPause, after the view has been built.
     */
    private Adapter adapter;

    /**
     * When true, openStore finishes the activity to go back instead of starting a new storefront.
     */
    private boolean fromStore;

    /**
     * Null until it arrives through the arguments or through onProductReceived, which is why many
     * paths check it first.
     */
    private Product product;
    /**
     * Null means not fetched yet and hides the shipping line. An empty list means the store does
     * not ship to countryCode and shows label_no_shipping_to.
     */
    private ArrayList<ShippingAlternative> shippingAlternatives;
    /**
     * Null means not requested; fetchRelatedProducts only asks while it is null. An empty list
     * leaves the related row out of viewTypes.
     */
    private ArrayList<Product> relatedProducts;
    /**
     * Users who liked the product, requested three at a time. The likes row appears only when this
     * list is non-empty and the product's like count is above zero.
     */
    private ArrayList<User> likeUsers;
    /**
     * Passed to the store row when it binds. onReviewSummary only stores it and rebuilds
     * viewTypes, so it shows the next time that row is bound.
     */
    private ReviewSummary reviewSummary;
    /**
     * One slot per variation option position, null while that position is unchosen. For example,
     * with two positions such as size and colour, [S, null] means only the size has been picked.
     */
    private Variation.Option[] selectedOptions;
    /**
     * optionSet[i] holds the distinct options found at position i across all variations.
     * LinkedHashSet keeps first-seen order, so the dialog lists options in variation order.
     */
    private Set<Variation.Option>[] optionSet;
    /**
     * Maps each option to every variation that contains it. calculatePossibleVariations intersects
     * these lists, and getQuantity sums their stock.
     */
    private HashMap<Variation.Option, ArrayList<Variation>> optionMap;
    /**
     * Null until a successful StoreEvent for storeId arrives. The store row (view type 4111)
     * exists only once it is set.
     */
    private Store store;

    // Views
    private ViewPager imagesPager;
    private DotsIndicator dotsIndicator;
    private RecyclerView recyclerView;
    /**
     * Ordered section ids. The index is the adapter position, the size is the item count, and each
     * id is also the view type. It is rebuilt whole by createViewTypes.
     */
    private ArrayList<Integer> viewTypes;
    private FloatingActionButton fabLike;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private ConnectionStatusView connectionBanner;
    private Toolbar toolbar;
    /**
     * Made visible by onOffsetChanged only once the toolbar has collapsed past the threshold.
     */
    private View shadow;

    /**
     * Set only when every position is chosen and one variation matches them all, or when add to
     * cart finds exactly one variation. It drives the price shown and what is added to the cart.
     */
    private Variation selectedVariation = null;
    /**
     * The shipping country is read once in onCreate. Shipping events for any other country are
     * ignored.
     */
    private String countryCode;
    /**
     * The number of description lines shown before "read more". onGlobalLayout hides the button
     * when the text fits in this many lines.
     */
    private int MAX_SHOW_LINE = 3;
    /**
     * Variations still compatible with the chosen options. It stays null until the first dialog
     * opens, then starts as all variations and is recomputed by calculatePossibleVariations after
     * each pick.
     */
    private Set<Variation> possibleVariations;

    /**
     * Starts viewTypes empty so getItemCount and getItemPostion work before createViewTypes has
     * run.
     */
    public ProductFragment() {
        viewTypes = new ArrayList<>();
    }

    /**
     * Passes the whole product, so onCreate can build the options at once and fetchProduct skips
     * its request.
     */
    public static ProductFragment newInstance(Product product, boolean fromStore) {
        ProductFragment fragment = new ProductFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_PRODUCT, product);
        args.putBoolean(ARG_FROM_STORE, fromStore);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Passes only ids. The product is then requested in onResume and handled by onProductReceived.
     */
    public static ProductFragment newInstance(String storeId, String productId, boolean fromStore) {
        ProductFragment fragment = new ProductFragment();

        Bundle args = new Bundle();
        args.putString(ARG_STORE_ID, storeId);
        args.putString(ARG_PRODUCT_ID, productId);
        args.putBoolean(ARG_FROM_STORE, fromStore);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation. The product, selections and fetched
        // lists survive rotation, and the fetch methods skip whatever is already loaded.
        setRetainInstance(true);

        countryCode = LocaleManager.getInstance().getShippingCountry(getActivity());

        if (getArguments() != null) {
            // A parcelled product wins over the id arguments when both are present.
            product = getArguments().getParcelable(ARG_PRODUCT);
            if (product == null) {
                productId = getArguments().getString(ARG_PRODUCT_ID);
                storeId = getArguments().getString(ARG_STORE_ID);
            } else {
                productId = product.getId();
                storeId = product.getStoreId();
                // Options can only be built once a product exists. On the id path,
                // onProductReceived does this instead.
                createOptions();
            }
            fromStore = getArguments().getBoolean(ARG_FROM_STORE, false);
        }

        if (product != null) {
            // The same recently-viewed call is made in onProductReceived for fetched products.
            RecentlyViewedManager.get().addProduct(product);
        }

        MixpanelHelper.trackProductLoad(getActivity(), storeId, productId);
    }

    /**
     * Requests the product only when it is missing. The result comes back as a Product event to
     * onProductReceived. Without both ids it shows an error and finishes the activity, since there
     * is nothing to load.
     */
    private void fetchProduct() {
        if (product == null) {
            if (!TextUtils.isEmpty(storeId) && !TextUtils.isEmpty(productId)) {
                StorefrontApiHelper.getProductWithId(storeId, productId);
            } else {
                Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_INDEFINITE).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Requests the store only while it is unknown. The reply arrives as a StoreEvent handled by
     * onStoreReceived.
     */
    private void fetchStore() {
        if (store == null) {
            StorefrontManager.get().getStore(getActivity(), storeId, false);
        }
    }

    /**
     * Requests the review summary once. The reply arrives as a ReviewSummary event handled by
     * onReviewSummary.
     */
    private void fetchReviewSummary() {
        if (reviewSummary == null) {
            StorefrontManager.get().getReviewSummary(storeId);
        }
    }

    @Subscribe
    public void onReviewSummary(ReviewSummary reviewSummary) {
        this.reviewSummary = reviewSummary;
        createViewTypes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);
        // Needed so onCreateOptionsMenu is called and the share item appears.
        setHasOptionsMenu(true);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The layout's pull-to-refresh gesture is turned off here.
        swipeRefreshLayout.setEnabled(false);

        shadow = view.findViewById(R.id.shadow);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        appBarLayout = (AppBarLayout) view.findViewById(R.id.appBarLayout);
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsingToolbar);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        connectionBanner = (ConnectionStatusView) view.findViewById(R.id.connectionBanner);
        // Hidden at first. onResume sets it from the current connectivity.
        connectionBanner.setVisibility(View.GONE);

        imagesPager = (ViewPager) view.findViewById(R.id.imagesPager);
        dotsIndicator = (DotsIndicator) view.findViewById(R.id.dotsIndicator);
        // Must run after imagesPager and dotsIndicator are assigned, because it wires them
        // together and sizes the pager.
        setupImages();

        fabLike = (FloatingActionButton) view.findViewById(R.id.fabLike);
        fabLike.setOnClickListener(this);
        // Starts the like button from the like state already stored for this product id.
        updateFab(MyProfileManager.get().isProductLiked(getActivity(), productId));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Assigned before the layout pass so that setupImageHeight's posted runnable finds it and
        // can refresh the placeholder row.
        this.adapter = new Adapter();
        createViewTypes();
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(0);

        // Must follow setAdapter, because updateScrollFlags does nothing while the RecyclerView
        // has no adapter.
        updateScrollFlags();

        return view;
    }

    /**
     * Portrait only, because the placeholder row sized from the pager exists only in portrait. It
     * is posted so the pager has been measured. Height is width × first image ratio, capped at
     * max_product_height; for example 1080 × 1.25 = 1350, capped if larger. No images or a zero
     * ratio fall back to toolbar plus status bar height.
     */
    @SuppressWarnings("deprecation")
    private void setupImageHeight() {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            imagesPager.post(new Runnable() {
                @Override
                public void run() {
                    int viewHeight = 0;
                    if (product != null && product.hasImages()) {
                        float ratio = product.getFirstImage().getRatio();
                        int viewWidth = imagesPager.getWidth();
                        viewHeight = (int) (viewWidth * ratio);
                        int maxHeight = getResources().getDimensionPixelSize(R.dimen.max_product_height);
                        if (viewHeight > maxHeight) {
                            viewHeight = maxHeight;
                        }
                    }

                    if (viewHeight <= 0) {
                        viewHeight = UiUtil.getToolbarWithStatusHeight(getActivity());
                    }

                    imagesPager.getLayoutParams().height = viewHeight;
                    if (adapter != null) {
                        // Position 0 is the placeholder row in portrait. Rebinding it copies the
                        // new pager height into the placeholder.
                        adapter.notifyItemChanged(0);
                        recyclerView.scrollToPosition(0);
                    }
                }
            });
        }
    }

    /**
     * Asks for shipping options for this store and country only when the store id is known and
     * nothing has been loaded yet.
     */
    private void fetchShippingAlternatives() {
        if (!TextUtils.isEmpty(storeId) && shippingAlternatives == null) {
            StorefrontManager.get().getShippingAlternatives(storeId, countryCode, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bus events reach this fragment only while it is resumed, because onPause unregisters it.
        BusProvider.getInstance().register(this);

        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(this);
            // Replays the current app bar offset, so icon colours, status bar and title match the
            // collapse state after resuming.
            resetToolbarIconColors();
        } else {
            ToolbarUtil.setToolbarIconsColor(toolbar, getResources().getColor(R.color.white));
        }

        // Each fetch checks for an existing result, so resuming a retained instance only requests
        // what is still missing. Related products need the product, so on the id path
        // onProductReceived requests them instead.
        fetchProduct();
        fetchStore();
        fetchReviewSummary();
        fetchShippingAlternatives();
        fetchRelatedProducts();
        fetchLikes();

        updateConnectionBanner(!ApiUtil.hasInternetConnection(getActivity()));
    }

    private void resetToolbarIconColors() {
        // Only CoordinatorLayout params carry a behavior to read the current offset from.
        if (appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            CoordinatorLayout.Behavior behavior = params.getBehavior();

            if (behavior instanceof AppBarLayout.Behavior) {
                AppBarLayout.Behavior appBarLayoutBehior = (AppBarLayout.Behavior) behavior;
                // The offset is 0 when fully expanded and grows more negative as the bar
                // collapses.
                int offset = appBarLayoutBehior.getTopAndBottomOffset();
                onOffsetChanged(appBarLayout, offset);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with register in onResume; events that arrive while paused are not delivered here.
        BusProvider.getInstance().unregister(this);

        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }

        // Saves any unsent chat text under productId before leaving. The view holder is null when
        // the talk row is off screen or absent, and the instanceof check covers that case.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(adapter.getItemPostion(TalkViewHolder.ID));
        if (viewHolder instanceof TalkViewHolder) {
            ((TalkViewHolder) viewHolder).chatView.saveDraftMessage(productId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.storefront_product, menu);

        // Share stays hidden until a product exists. onProductReceived invalidates the menu so the
        // item appears then.
        menu.findItem(R.id.action_share).setVisible(product != null);

        // In landscape the menu icons are tinted white.
        if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ToolbarUtil.setMenuIconsColor(menu, getResources().getColor(R.color.white));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            ShareUtil.showChooser(getActivity(), product);
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_LOGIN_FOR_FAVORITE is the request code used by every login prompt here. A
        // follow-user login returns the user id to follow. Any other successful login resumes the
        // like.
        if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE && resultCode == LoginActivity.RESULT_LOGGED_IN) {
            // This branch handles the return from promptLoginToFollowUser, which put the same
            // extra key on the login intent. The view is passed as null, so the likes row is
            // rebound instead.
            if (data.hasExtra("USER_ID_TO_FOLLOW")) {
                followClicked(data.getStringExtra("USER_ID_TO_FOLLOW"), null);
                adapter.notifyItemChanged(adapter.getItemPostion(LikesViewHolder.ID));
            } else if (data.hasExtra("STORE_ID_TO_FOLLOW")) {
                // This branch handles the return from promptLoginToFollowStore. The store row
                // (4111) is rebound so its follow button shows the new state.
                MyProfileManager.get().toggleFollowStore(getActivity(), data.getStringExtra("STORE_ID_TO_FOLLOW"), "Product");
                adapter.notifyItemChanged(adapter.getItemPostion(4111));
            } else {
                onLikeClicked();
            }
        }
    }

    /**
     * Pads the list bottom by the banner height while the banner shows, so the last row is not
     * hidden behind it. The padding is posted so the height is measured after the status update.
     */
    private void updateConnectionBanner(final boolean show) {
        connectionBanner.updateConnectionStatusBar(show, R.string.alert_no_connection);
        connectionBanner.post(new Runnable() {
            @Override
            public void run() {
                int height = 0;
                if (show) {
                    height = connectionBanner.getHeight();
                }
                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getPaddingRight(), height);
            }
        });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Past the collapse threshold the toolbar uses dark icons, a light status bar and a
        // visible shadow. Otherwise it uses white icons and no shadow.
        if (collapsingToolbar != null && ToolbarUtil.hasPassedThreshold(collapsingToolbar, verticalOffset)) {
            ToolbarUtil.setToolbarIconsColor(toolbar, getResources().getColor(R.color.black));
            ToolbarUtil.setLightStatusBar(getActivity());
            shadow.setVisibility(View.VISIBLE);
        } else {
            ToolbarUtil.setToolbarIconsColor(toolbar, getResources().getColor(R.color.white));
            ToolbarUtil.clearLightStatusBar(getActivity());
            shadow.setVisibility(View.GONE);
        }

        // The title appears only when fully collapsed, where totalScrollRange + offset is 0; for
        // example, a range of 600 with an offset of -600. Otherwise a single space is set.
        if (product != null && (appBarLayout.getTotalScrollRange() + verticalOffset == 0)) {
            ToolbarUtil.setToolbarTitle(collapsingToolbar, product.getTitle());
        } else {
            ToolbarUtil.setToolbarTitle(collapsingToolbar, " ");
        }
    }

    /**
     * Needs the product for its store id. It asks for MORE_PRODUCTS_COUNT (2) related products,
     * which matches the number the row shows.
     */
    private void fetchRelatedProducts() {
        if (product != null && relatedProducts == null) {
            StorefrontManager.get().getProductRelatedProducts(product.getStoreId(), productId, Adapter.MORE_PRODUCTS_COUNT);
        }
    }

    /**
     * Rebuilds the section order from whatever has loaded: placeholder (portrait only), info,
     * talk, legal, store, related, likes. For example, in portrait with a store id and store URL,
     * the store loaded and nothing else, the result is [1474, 4758, 4760, 4761, 4111]. Callers
     * must notify the adapter afterwards, because positions shift.
     */
    private void createViewTypes() {
        viewTypes = new ArrayList<>();

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // A placeholder row, sized from the image pager height when bound, leads the list only
            // in portrait.
            viewTypes.add(1474);
        }

        viewTypes.add(ProductInformationViewHolder.ID);

        if (product != null && !TextUtils.isEmpty(product.getStoreId())) {
            // The chat row needs a store id, because onSendButtonClicked builds the channel id
            // from it.
            viewTypes.add(TalkViewHolder.ID);
        }

        if (product != null && !TextUtils.isEmpty(product.getStoreUrl())) {
            // The legal row appears only with a store URL, the same check openReturnPolicy and
            // openTermsAndConditions make.
            viewTypes.add(LegalViewHolder.ID);
        }

        if (store != null) {
            viewTypes.add(4111);
        }

        if (relatedProducts != null && !relatedProducts.isEmpty()) {
            viewTypes.add(RelatedProductsViewHolder.ID);
        }

        // Likes appear only when the count is positive and some liking users have loaded.
        if (product != null && product.getLikes() > 0 && likeUsers != null && !likeUsers.isEmpty()) {
            viewTypes.add(LikesViewHolder.ID);
        }
    }

    /**
     * Clears the title, since onOffsetChanged manages it, and makes the navigation icon act as
     * back.
     */
    private void setupToolbar(Toolbar toolbar) {
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    private void updateScrollFlags() {
        if (collapsingToolbar != null && recyclerView != null && recyclerView.getAdapter() != null) {
            // Passes MORE_PRODUCTS_COUNT + 1, which is 3.
            ScrollFlagUtil.updateLinearScrollFlags(recyclerView, collapsingToolbar, Adapter.MORE_PRODUCTS_COUNT + 1); // related products plus the talk view
        }
    }

    private void updateFab(boolean isLiked) {
        if (isLiked) {
            fabLike.setImageResource(R.drawable.ic_like_click);
        } else {
            fabLike.setImageResource(R.drawable.ic_like_normal);
        }
    }

    /**
     * A new pager adapter is set on each call so getCount reflects the current product.
     * onProductReceived calls this again after the product loads. Each page swipe is sent to
     * analytics with its position.
     */
    private void setupImages() {
        imagesPager.setAdapter(new ImagesPagerAdapter());
        imagesPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                MixpanelHelper.track(getActivity(), "Product: Gallery: Swipe", MixpanelHelper.getShowGalleryParam(product, position));
            }
        });
        dotsIndicator.setupWithViewPager(imagesPager);

        setupImageHeight();
    }

    @Subscribe
    public void onStoreReceived(StoreEvent event) {
        // Ignores failures and stores other than this one. On success, the store row is added and
        // the list is rebuilt.
        if (event.isSuccess() && event.getStoreId().equals(storeId)) {
            store = event.getStore();

            createViewTypes();
            adapter.notifyDataSetChanged();
            updateScrollFlags();
        }
    }

    @Subscribe
    public void onProductReceived(Product product) {
        // The bus delivers every Product posted, so only the one with this fragment's id is taken.
        if (productId.equals(product.getId())) {
            this.product = product;
            RecentlyViewedManager.get().addProduct(product);

            createViewTypes();
            adapter.notifyDataSetChanged();
            // Called again so the pager gets a fresh adapter with the loaded images and is resized
            // from the first image's ratio.
            setupImages();
            fetchRelatedProducts();
            updateScrollFlags();
            // Builds the variation index if this is the first time a product is present.
            // createOptions notifies the adapter itself when it does.
            createOptions();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Indexes the variations once, guarded by optionSet being null. For example, with S-Red,
     * S-Blue and M-Red: optionSet[0]={S,M}, optionSet[1]={Red,Blue}, S→[S-Red,S-Blue],
     * Red→[S-Red,M-Red]. Position i of every variation's option list is treated as option type i.
     */
    @SuppressWarnings("unchecked")
    private void createOptions() {
        if (optionSet == null) {
            int options = product.getVariationOptionCount();
            if (options == 0 || product.getVariations() == null) {
                // With no option positions or no variations, it logs an exception and returns.
                // optionSet then stays null and the info row shows no variation buttons.
                LogHelper.logExceptionToFabric(new InvalidObjectException("No variation option for product: " + productId + " in store: " + product.getStoreId()));
                return;
            }

            selectedOptions = new Variation.Option[options];
            optionSet = new Set[options];
            optionMap = new HashMap<>();
            for (Variation variation: product.getVariations()) {
                for (int i = 0; i < variation.getOptions().size(); i++) {
                    Variation.Option option = variation.getOptions().get(i);
                    if (optionSet[i] == null) {
                        optionSet[i] = new LinkedHashSet<>();
                    }
                    optionSet[i].add(option);

                    if (!optionMap.containsKey(option)) {
                        optionMap.put(option, new ArrayList<Variation>());
                    }
                    optionMap.get(option).add(variation);
                }
            }

            // The adapter is still null when this runs from onCreate, before the view exists.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe
    public void onRelatedProductsReceived(RelatedProductsEvent event) {
        // Accepts only related products for this exact store and product pair.
        if (event.getStoreId().equals(storeId) && event.getProductId().equals(productId)) {
            relatedProducts = event.getProducts();

            createViewTypes();
            adapter.notifyDataSetChanged();
            updateScrollFlags();
        }
    }

    @Subscribe
    public void onShippingAlternativesReceived(ShippingEvent event) {
        // Only the information row shows shipping, so only that row is rebound.
        if (event.getStoreId().equals(storeId) && event.getCountryCode().equals(countryCode)) {
            shippingAlternatives = event.getShippingAlternatives();
            adapter.notifyItemChanged(adapter.getItemPostion(ProductInformationViewHolder.ID));
            updateScrollFlags();
        }
    }

    private void fetchLikes() {
        if (likeUsers == null) {
            // Asks for three liking users, the same number that bindLikes compares the like count
            // against.
            StorefrontManager.get().getProductLikes(storeId, productId, 3);
        }
    }

    @Subscribe
    public void onLikesEvent(UsersEvent event) {
        // Accepts only successful events of type 9587 whose parameter is this product id. The
        // liked products of the first users are then requested to fill in the likes row.
        if (event.succeed() && event.getType() == 9587 && event.getParamater().equals(productId)) {
            this.likeUsers = event.getUsers();

            createViewTypes();
            adapter.notifyDataSetChanged();

            fetchProductsForUsers(event.getUsers());
            updateScrollFlags();
        }
    }

    private void fetchProductsForUsers(ArrayList<User> users) {
        // At most three users. Each request comes back as a ProductsForUserEvent.
        for (int i = 0; i < Math.min(users.size(), 3); i++) {
            User user = users.get(i);
            StorefrontManager.get().getProductsForUsers(user.getId());
        }
    }

    @Subscribe
    public void onProductsForUserEvent(ProductsForUserEvent event) {
        // Attaches the products to every loaded user with that id, then rebinds the likes row. The
        // event is dropped when likes have not loaded yet.
        if (likeUsers != null) {
            for (User user : likeUsers) {
                if (user.getId().equals(event.getUserId())) {
                    user.setLikedProducts(event.getProducts());
                }
            }
            adapter.notifyItemChanged(adapter.getItemPostion(LikesViewHolder.ID));
            updateScrollFlags();
        }
    }

    @Subscribe
    public void launchUserProfile(OpenUserRequestEvent event) {
        // Any user-open request seen while resumed opens that profile, passing 6543 and this
        // product id.
        startActivity(ProfileActivity.createIntent(getActivity(), event.getUser(), 6543, productId));
    }

    @Subscribe
    public void onFollowStateChanged(MyProfileEvent event) {
        // Reacts to like changes for this product. It updates the button, moves the stored like
        // count by one and rebinds the information row.
        if (event.isProduct(storeId, productId)) {
            updateConnectionBanner(!ApiUtil.hasInternetConnection(getActivity()));
            updateFab(event.getNewState());

            product.setLikes(product.getLikes() + (event.getNewState() ? 1: - 1));

            adapter.notifyItemChanged(adapter.getItemPostion(ProductInformationViewHolder.ID));
            updateScrollFlags();
        }
    }

    // Adapter

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Used to cap the related list in bindRelatedProducts, to size the related request and in
         * the scroll flag calculation.
         */
        public static final int MORE_PRODUCTS_COUNT = 2;

        /**
         * Maps each section id to its holder. An id not listed here gets a null holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case 1474:
                    holder = new PlaceholderViewHolder(parent.getContext());
                    break;
                case 4111:
                    holder = new StoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_product_shop_module, parent, false));
                    break;
                case ProductInformationViewHolder.ID:
                    holder = new ProductInformationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_product_information, parent, false));
                    break;
                case RelatedProductsViewHolder.ID:
                    holder = new RelatedProductsViewHolder(new StorefrontProductsView(parent.getContext()));
                    break;
                case TalkViewHolder.ID:
                    holder = new TalkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_product_talk, parent, false));
                    break;
                case LegalViewHolder.ID:
                    holder = new LegalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_product_legal, parent, false));
                    break;
                case LikesViewHolder.ID:
                    holder = new LikesViewHolder(new StorefrontUsersView(parent.getContext()));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ProductInformationViewHolder) {
                bindProductInformation((ProductInformationViewHolder) holder);
            } else if (holder instanceof RelatedProductsViewHolder) {
                bindRelatedProducts((RelatedProductsViewHolder) holder);
            } else if (holder instanceof TalkViewHolder) {
                // The talk row gets a negative top margin of cart_product_margin, pulling it up
                // over the row above.
                bindTalk((TalkViewHolder) holder);
                ((ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams()).topMargin = -getResources().getDimensionPixelSize(R.dimen.cart_product_margin);
            } else if (holder instanceof LegalViewHolder) {
                bindLegal((LegalViewHolder) holder);
            } else if (holder instanceof LikesViewHolder) {
                bindLikes((LikesViewHolder) holder);
            } else if (holder instanceof PlaceholderViewHolder) {

                // The placeholder height is the pager height minus the status bar, for example
                // 1350 − 75 = 1275. When that comes out at zero or less, it uses the toolbar plus
                // status bar height.
                if (position == 0) {
                    int placeholderHeight = imagesPager.getLayoutParams().height;
                    placeholderHeight -= UiUtil.getStatusBarHeight(getActivity());
                    if (placeholderHeight <= 0) {
                        placeholderHeight = UiUtil.getToolbarWithStatusHeight(getActivity());
                    }
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, placeholderHeight);
                    holder.itemView.setLayoutParams(params);
                }
            } else if (holder instanceof StoreViewHolder) {
                ((StoreViewHolder) holder).bind(store, reviewSummary, new StoreViewHolder.Listener() {
                    @Override
                    public void onStoreClicked() {
                        openStore();
                    }

                    @Override
                    public void onFollowClicked(FollowButton button) {
                        // A logged-in user toggles the follow at once and the button shows the
                        // returned state. Otherwise a login is started, and onActivityResult
                        // finishes the follow.
                        if (UserManager.getInstance().hasUser()) {
                            boolean isFollowing = MyProfileManager.get().toggleFollowStore(getActivity(), storeId, "Product");
                            button.changeState(isFollowing);
                        } else {
                            promptLoginToFollowStore();
                        }
                    }
                });
            }
        }

        private void bindLikes(LikesViewHolder holder) {
            // "View all" is offered when the product has more than three likes, since only three
            // users were requested.
            holder.likesView.setup(getString(R.string.label_people_who_like), likeUsers, ProductFragment.this, product.getLikes() > 3, "", 1);
        }

        private void bindLegal(LegalViewHolder holder) {
            // Both rows route to this fragment's onClick, which tells them apart by view id.
            holder.layoutTerms.setOnClickListener(ProductFragment.this);
            holder.layoutReturn.setOnClickListener(ProductFragment.this);
        }

        private void bindTalk(TalkViewHolder holder) {
            holder.chatView.setListener(ProductFragment.this);
            // Loads the draft saved under productId, which onPause and onViewRecycled write.
            holder.chatView.loadDraftMessage(productId);
        }

        private void bindRelatedProducts(RelatedProductsViewHolder holder) {
            // Takes at most MORE_PRODUCTS_COUNT items, for example 2 out of 5, copied into a new
            // list.
            ArrayList<Product> shortList = new ArrayList<>(relatedProducts.subList(0, Math.min(relatedProducts.size(), MORE_PRODUCTS_COUNT)));
            holder.productsView.setup(getString(R.string.label_similar_products_title), shortList, ProductFragment.this, MORE_PRODUCTS_COUNT);
        }

        /**
         * Returns the index of the first matching section id, or -1 when that section is not in
         * viewTypes.
         */
        public int getItemPostion(int id) {
            if (viewTypes != null && viewTypes.contains(id)) {
                for (int i = 0; i < viewTypes.size(); i++) {
                    if (id == viewTypes.get(i)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            // The section id itself is the view type, which is why onCreateViewHolder switches on
            // the same ids.
            return viewTypes.get(position);
        }

        private void bindProductInformation(final ProductInformationViewHolder holder) {
            if (product == null) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.name.setText(product.getTitle());

                if (!TextUtils.isEmpty(product.getCurrency())) {
                    // The price view is set up only when the product has a currency. It shows the
                    // selected variation's price when one is chosen.
                    holder.price.setNeverShowOutOfStock().setForceRoundPrice().setVariation(selectedVariation).setup(product);
                }

                if (product.hasSingleVariation() || !product.hasVariations()) {
                    // Only one variation
                    holder.quantityLeft.setVisibility(View.GONE);
                    holder.layoutVariations.setVisibility(View.GONE);

                    // The low-stock count comes from the first variation. It is passed twice: once
                    // to pick the plural form and once as the format argument.
                    if (product.hasLowQuantity()) {
                        int quantity = product.getVariations().get(0).getQuantity();
                        holder.quantityLeft.setText(getResources().getQuantityString(R.plurals.product_quantity_left, quantity, quantity));
                        holder.quantityLeft.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Has Variations
                    holder.quantityLeft.setVisibility(View.GONE);
                    holder.layoutVariations.setVisibility(View.VISIBLE);
                    // The pickers are rebuilt on every bind, so old buttons are removed first.
                    holder.layoutVariations.removeAllViews();

                    // One picker per option position. None are shown when createOptions found no
                    // options.
                    if (optionSet != null) {
                        for (int i = 0; i < product.getVariationOptionCount(); i++) {
                            View view = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.layout_variation, holder.layoutVariations, false);
                            TextView label = (TextView) view.findViewById(R.id.txtLabel);
                            Button button = (Button) view.findViewById(R.id.spinnerVariationSize);
                            // Each inflated picker shares the layout's button id, so each one gets
                            // a fresh id.
                            button.setId(View.generateViewId());
                            button.setHint(product.getVariationOptionTypes().get(i).getName());

                            // A chosen option shows its name and its type label. Otherwise only
                            // the hint shows, and the label stays INVISIBLE so it keeps its space.
                            if (selectedOptions[i] != null) {
                                button.setText(selectedOptions[i].getName());
                                label.setText(product.getVariationOptionTypes().get(i).getName());
                                label.setVisibility(View.VISIBLE);
                            } else {
                                label.setVisibility(View.INVISIBLE);
                            }

                            button.setEnabled(true);
                            // The tag carries the option position to the click handler, which
                            // opens the dialog for that position.
                            button.setTag(i);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    view.setEnabled(false);
                                    displayVariationDialog((Integer) view.getTag(), false);
                                    view.setEnabled(true);
                                }
                            });
                            holder.layoutVariations.addView(view);
                        }
                    }
                }

                if (!product.isAvailable()) {
                    holder.addToCart.setEnabled(false);
                    holder.addToCart.setText(R.string.label_out_of_stock);
                } else {
                    holder.addToCart.setEnabled(true);
                    holder.addToCart.setText(R.string.action_add_to_cart);
                    holder.addToCart.setOnClickListener(ProductFragment.this);
                }

                // Holders are reused, so the description is collapsed only when this holder has
                // not been expanded.
                if (!holder.extended) {
                    holder.description.setMaxLines(MAX_SHOW_LINE);
                }

                if (!TextUtils.isEmpty(product.getDescription())) {
                    holder.description.setText(product.getFormatedDescription());
                    holder.layoutDescription.setVisibility(View.VISIBLE);
                    // Read more shows only while the text is still collapsed.
                    holder.readMore.setVisibility(holder.extended ? View.GONE : View.VISIBLE);
                } else {
                    holder.layoutDescription.setVisibility(View.GONE);
                }

                holder.readMore.setOnClickListener(holder);

                // Shipping text: null hides the line; an empty list says no shipping to the
                // country; free shipping says so; otherwise "shipping to" plus the cheapest price.
                // The price is omitted when the cheapest price comes back as -1.
                // DataNotLoadedException hides the line.
                if (shippingAlternatives == null) {
                    holder.shipping.setVisibility(View.GONE);
                } else {
                    holder.shipping.setVisibility(View.VISIBLE);

                    try {
                        if (shippingAlternatives.isEmpty()) {
                            holder.shipping.setText(getString(R.string.label_no_shipping_to, LocaleManager.getInstance().getCountryNameWithCode(countryCode)));
                        } else if (ShippingUtil.hasFreeShipping(shippingAlternatives, product)) {
                            holder.shipping.setText(getString(R.string.label_free_shipping_to, LocaleManager.getInstance().getCountryNameWithCode(countryCode)));
                        } else {
                            long price = ShippingUtil.getCheapestPrice(shippingAlternatives, product);
                            String from = getString(R.string.label_shipping_to, LocaleManager.getInstance().getCountryNameWithCode(countryCode));

                            if (price != -1L) {
                                from += " " + getString(R.string.label_shipping_from_price, PriceFormatHelper.getPriceWithUsersCurrency(getActivity(), product.getCurrency(), price, true));
                            }

                            holder.shipping.setText(from);
                        }
                    } catch (DataNotLoadedException e) {
                        holder.shipping.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return viewTypes.size();
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Saves the chat draft before a talk holder is reused for other data.
            super.onViewRecycled(holder);

            if (holder instanceof TalkViewHolder) {
                ((TalkViewHolder) holder).chatView.saveDraftMessage(productId);
            }
        }
    }

    /**
     * Besides holding the information views, it expands the description on "read more". It also
     * checks once, after layout, whether the text already fits.
     */
    public class ProductInformationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The section id, used both in viewTypes and as the view type.
         */
        public static final int ID = 4758;

        /**
         * True once the description is fully shown, either by a read more click or because it
         * already fitted.
         */
        boolean extended;

        TextView name;
        PriceTextView price;
        TextView description;
        TextView quantityLeft;
        TextView shipping;
        LinearLayout layoutVariations;
        View layoutDescription;
        Button addToCart;
        Button readMore;

        public ProductInformationViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.txtName);
            price = (PriceTextView) itemView.findViewById(R.id.txtPrice);
            description = (TextView) itemView.findViewById(R.id.txtDescription);
            quantityLeft = (TextView) itemView.findViewById(R.id.txtQuantityLeft);
            shipping = (TextView) itemView.findViewById(R.id.txtShipping);
            layoutVariations = (LinearLayout) itemView.findViewById(R.id.layoutVariations);
            layoutDescription = itemView.findViewById(R.id.layoutDescription);
            addToCart = (Button) itemView.findViewById(R.id.btnAddToCart);
            readMore = (Button) itemView.findViewById(R.id.btnReadMore);
            // Makes links in the formatted description clickable.
            description.setMovementMethod(LinkMovementMethod.getInstance());

            // Waits for the first layout, because the line count is only known after the text has
            // been laid out.
            description.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == readMore) {
                extended = true;
                description.setMaxLines(Integer.MAX_VALUE);
                readMore.setVisibility(View.GONE);
            }
        }

        @Override
        public void onGlobalLayout() {
            final ViewTreeObserver observer = description.getViewTreeObserver();
            // Removed on its first call, so the check runs once per holder.
            observer.removeGlobalOnLayoutListener(this);

            if (description.getLineCount() <= MAX_SHOW_LINE) {
                // All lines are visible. Hide the read more.
                extended = true;
                readMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wraps a StorefrontUsersView that is itself the row view.
     */
    public class LikesViewHolder extends RecyclerView.ViewHolder {
        public static final int ID = 4762;

        StorefrontUsersView likesView;

        public LikesViewHolder(View itemView) {
            super(itemView);
            likesView = (StorefrontUsersView) itemView;
        }
    }

    /**
     * Holds the two tappable legal rows, terms and return policy.
     */
    public class LegalViewHolder extends RecyclerView.ViewHolder {
        public static final int ID = 4761;

        View layoutTerms;
        View layoutReturn;

        public LegalViewHolder(View itemView) {
            super(itemView);

            layoutTerms = itemView.findViewById(R.id.layoutTerms);
            layoutReturn = itemView.findViewById(R.id.layoutReturn);
        }
    }

    /**
     * Holds the chat box. Its draft text is saved and loaded under productId.
     */
    public class TalkViewHolder extends RecyclerView.ViewHolder {
        public static final int ID = 4760;

        ChatView chatView;

        public TalkViewHolder(View itemView) {
            super(itemView);

            chatView = (ChatView) itemView.findViewById(R.id.inboxChatView);
        }
    }

    /**
     * Wraps a StorefrontProductsView that is itself the row view.
     */
    public class RelatedProductsViewHolder extends RecyclerView.ViewHolder {
        public static final int ID = 4759;

        StorefrontProductsView productsView;

        public RelatedProductsViewHolder(View itemView) {
            super(itemView);

            productsView = (StorefrontProductsView) itemView;
        }
    }

    // Image Pager

    private class ImagesPagerAdapter extends PagerAdapter {

        /**
         * Empty until the product is present.
         */
        @Override
        public int getCount() {
            return (product == null) ? 0 : product.getImages().size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView rootView = new ImageView(container.getContext());
            rootView.setBackgroundColor(getResources().getColor(R.color.black));
            ProductImage productImage = product.getImages().get(position);

            // first image is crop center. the rest fit center
            if (position == 0) {
                rootView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                rootView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // Loads the image URL for size 584 with a darkening transform, showing toolbar_bg
            // until it arrives.
            PicassoInstance.with(container.getContext())
                    .load(productImage.getUrl(584))
                    .transform(new DarkeningTransform(getActivity()))
                    .placeholder(R.color.toolbar_bg)
                    .into(rootView);
            container.addView(rootView);

            // Tapping a page opens the full gallery at that page's index.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadGallery(position);
                }
            });

            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }
    }

    // Click Handler

    private void openLikes() {
        MixpanelHelper.track(getActivity(), "Product: Open Likes", MixpanelHelper.getProductParam(product.getId(), product.getStoreId()));
        startActivity(UserListActivity.createIntent(getActivity(), product));
    }

    /**
     * When opened from a store, finishing returns to it. Otherwise it opens the storefront,
     * passing the full store when loaded and only the id when not.
     */
    private void openStore() {
        if (fromStore) { // go back to store
            getActivity().finish();
        } else { // open store
            if (store != null) {
                Intent intentForStore = StorefrontActivity.createInstance(getActivity(), store);
                getActivity().startActivity(intentForStore);
            } else {
                Intent intentForStore = StorefrontActivity.createInstance(getActivity(), storeId);
                getActivity().startActivity(intentForStore);
            }
        }
    }

    private void openReturnPolicy() {
        // Uses the same store URL check that decides whether the legal row exists.
        if (product != null && !TextUtils.isEmpty(product.getStoreUrl())) {
            MixpanelHelper.track(getActivity(), "Product: Show Return Policy");
            startActivity(WebViewActivity.createInstance(getActivity(), product.getReturnPolicyUrl(), getString(R.string.label_return_policy)));
        }
    }

    private void openTermsAndConditions() {
        if (product != null && !TextUtils.isEmpty(product.getStoreUrl())) {
            MixpanelHelper.track(getActivity(), "Product: Show Terms and Conditions");
            startActivity(WebViewActivity.createInstance(getActivity(), product.getTermsAndConditionUrl(), getString(R.string.label_terms)));
        }
    }

    @Override
    public void onClick(View view) {
        // Rows bound here share this handler, so the view id decides the action.
        switch (view.getId()) {
            case R.id.txtStoreName:
                openStore();
                break;
            case R.id.fabLike:
                onLikeClicked();
                break;
            case R.id.btnAddToCart:
                addToCartClicked();
                break;
            case R.id.layoutReturn:
                openReturnPolicy();
                break;
            case R.id.layoutTerms:
                openTermsAndConditions();
                break;
        }
    }

    /**
     * A product with exactly one variation uses it. Otherwise the dialog opens at the first
     * unchosen position with addToCart set, so a valid pick adds the item straight away. A full
     * selection with no match shows an error.
     */
    private void addToCartClicked() {
        if (product != null && product.getVariations().size() == 1) {
            selectedVariation = product.getVariations().get(0);
        }

        if (selectedVariation == null) {
            for (int i = 0; i < selectedOptions.length; i++) {
                Variation.Option option = selectedOptions[i];
                if (option == null) {
                    displayVariationDialog(i, true);
                    return;
                }
            }

            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }

        addProductToCart(selectedVariation);
    }

    private void addProductToCart(Variation selectedVariation) {
        MixpanelHelper.track(getActivity(), "Product: Buy", MixpanelHelper.getBuyParam(product));
        // The result comes back as a CartAddItemEvent, handled by onProductAdded.
        CartManager.getInstance().addProductToCart(getActivity(), product, selectedVariation);
    }

    @Subscribe
    public void onProductAdded(CartAddItemEvent event) {
        // Success opens the checkout cart, and failure shows the cart error. Both rebind the
        // information row.
        if (event.isSuccess()) {
            if (getActivity() != null) {
                JSONObject jsonObject = MixpanelHelper.createCartJson(event.getCart());
                MixpanelHelper.addParam(jsonObject, "Origin", "Product");
                MixpanelHelper.track(getActivity(), "Cart: Open Cart", jsonObject);
                getActivity().startActivity(CheckoutCartActivity.createIntent(getActivity(), event.getCart()));
            }
            adapter.notifyItemChanged(adapter.getItemPostion(ProductInformationViewHolder.ID));
        } else {
            if (getActivity() != null) {
                CartUtil.displayAddToCartErrorMessage(recyclerView, event.getError());
            }
            adapter.notifyItemChanged(adapter.getItemPostion(ProductInformationViewHolder.ID));
        }
    }

    /**
     * Logged in: toggles the like, and the returned state drives the button and a ±1 change to the
     * like count. Logged out: starts a login whose success comes back through onActivityResult's
     * final branch to run this again.
     */
    private void onLikeClicked() {
        if (UserManager.getInstance().hasUser()) {
            if (product != null) {
                boolean hasLiked = MyProfileManager.get().toggleProductLike(getActivity(), product.getId(), product.getStoreId());
                updateFab(hasLiked);

                product.setLikes(product.getLikes() + (hasLiked ? 1 : -1));
                adapter.notifyItemChanged(adapter.getItemPostion(ProductInformationViewHolder.ID));
            }
        } else {
            promptLogin(LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
        }
    }

    private void promptLogin(int requestCode) {
        // Passes ProductInformationViewHolder.ID as the origin value to createLoginIntentFrom.
        Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), ProductInformationViewHolder.ID);
        startLoginIntent(requestCode, intent);
    }

    private void promptLoginToFollowUser(String userId) {
        Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), LoginActivity.FROM_FOLLOW_USER);
        // The user id rides on the intent, and onActivityResult reads the same key from the
        // returned data.
        intent.putExtra("USER_ID_TO_FOLLOW", userId);
        startLoginIntent(LoginActivity.REQUEST_LOGIN_FOR_FAVORITE, intent);
    }

    private void promptLoginToFollowStore() {
        Intent intent = LoginActivity.createLoginIntentFrom(getActivity(), LoginActivity.FROM_FOLLOW);
        // Reads the id from store, which is loaded whenever the store row and its follow button
        // exist.
        intent.putExtra("STORE_ID_TO_FOLLOW", store.getId());
        startLoginIntent(LoginActivity.REQUEST_LOGIN_FOR_FAVORITE, intent);
    }

    private void startLoginIntent(int requestCode, Intent intent) {
        // Starting from the fragment routes the result to this fragment's onActivityResult.
        startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }

    /**
     * Lists the options at one position, each with its compatible variations and stock. Example:
     * S-Red (2), S-Blue (0), M-Green (3), with S chosen, so possible={S-Red,S-Blue}. Opening
     * colour lists Red with 2 and Blue with 0. Green is dropped because nothing compatible remains
     * and no colour is chosen yet.
     */
    @SuppressWarnings("unchecked")
    private void displayVariationDialog(final int index, final boolean addToCart) {
        // Until the first pick, every variation counts as possible.
        if (possibleVariations == null) {
            possibleVariations = new HashSet<>();
            possibleVariations.addAll(product.getVariations());
        }

        final Variation.Option selectedOption = selectedOptions[index];
        ArrayList<Variation.Option> options = new ArrayList<>(optionSet[index]);
        ArrayList<VariationAdapter.OptionWithExtra> optionsList = new ArrayList<>();
        for (final Variation.Option option : options){
            int quantity = 0;
            Set<Variation> variant = new HashSet<>();
            for (final Variation v : possibleVariations) {
                if (v.getOptions().contains(option)) {
                    quantity += v.getQuantity();
                    variant.add(v);
                }
            }

            // An option with no compatible variation is still listed when this position already
            // has a choice.
            if (!variant.isEmpty() || selectedOption != null) {
                VariationAdapter.OptionWithExtra option_extra = null;
                if (variant.isEmpty() && selectedOption != null) {
                    // Not compatible with the current selection: show all variations of this option
                    option_extra = new VariationAdapter.OptionWithExtra(option, new HashSet<>(optionMap.get(option)), getQuantity(option));
                } else {
                    option_extra = new VariationAdapter.OptionWithExtra(option, variant, quantity);
                }
                optionsList.add(option_extra);
            }
        }

        // The preselected index is -1 when this position has nothing chosen.
        ProductVariationDialog.show(getActivity(), options.indexOf(selectedOption), optionsList, new ProductVariationDialog.Listener() {
            @Override
            public void onOptionSelected(Variation.Option option, boolean hasQuantity) {
                // A pick with stock is stored and the selection recomputed. If it came from add to
                // cart and now resolves to a variation, the item is added. A pick without stock
                // only shows a sold-out message.
                if (hasQuantity) {
                    selectedOptions[index] = option;
                    selectedOptionsChanged(index);
                    MixpanelHelper.track(getActivity(), "Product: Select Variation", MixpanelHelper.getBuyParam(product));

                    if (addToCart && selectedVariation != null) {
                        addProductToCart(selectedVariation);
                    }
                } else {
                    Snackbar.make(recyclerView, R.string.error_product_sold_out, Snackbar.LENGTH_SHORT).show();
                }

                // Rebinds the information row so the picker texts and price match the selection.
                adapter.notifyItemChanged(adapter.getItemPostion(ProductInformationViewHolder.ID));
            }

            @Override
            public void onCancel() {
                adapter.notifyItemChanged(adapter.getItemPostion(ProductInformationViewHolder.ID));
            }
        });
    }

    /**
     * Total stock over every variation that has this option, ignoring the other choices.
     */
    private int getQuantity(Variation.Option option) {
        int count = 0;
        for (Variation v : optionMap.get(option)) {
            count += v.getQuantity();
        }

        return count;
    }

    /**
     * With all positions chosen but no matching variation, every choice except the one just made
     * is cleared. Example: S chosen, then Green picked, and only M-Green exists, so S is cleared.
     * When any position is empty, the exception skips the assignment and selectedVariation keeps
     * its earlier value.
     */
    private void selectedOptionsChanged(int index) {
        try {
            selectedVariation = calculateSelectedVariation();
            if (selectedVariation == null && index != -1) {
                for (int i = 0; i < selectedOptions.length; i++) {
                    if (i != index) {
                        selectedOptions[i] = null;
                    }
                }
            }
        } catch (Exception e) {
            // Unfinished selected variation
        }

        calculatePossibleVariations();
        // If the chosen options share no variation, the other choices are dropped and this runs
        // again with -1. Index -1 turns off both clearing steps, so the recursion stops there.
        if (possibleVariations.isEmpty() && index != -1) {
            for (int i = 0; i < selectedOptions.length; i++) {
                if (i != index) {
                    selectedOptions[i] = null;
                }
            }

            selectedOptionsChanged(-1);
        }
    }

    /**
     * Intersects the variation lists of every chosen option. With no options chosen, the set is
     * empty.
     */
    private void calculatePossibleVariations() {
        possibleVariations = new HashSet<>();
        for (Variation.Option option : selectedOptions) {
            if (option != null) {
                ArrayList<Variation> variants = optionMap.get(option);
                if (possibleVariations.isEmpty()) {
                    possibleVariations.addAll(variants);
                } else {
                    possibleVariations.retainAll(variants);
                }
            }
        }
    }

    /**
     * Returns the first variation whose option j equals selectedOptions[j] for every j. It throws
     * only on reaching an empty slot, which happens once some variation matches every slot before
     * it. Example: [S, null] throws at S-Red, while [L, null] returns null because no variation
     * gets past slot 0.
     */
    private Variation calculateSelectedVariation() throws Exception {
        for (Variation variation : product.getVariations()) {
            boolean found = true;
            for (int j = 0; j < selectedOptions.length; j++) {
                if (selectedOptions[j] == null) {
                    throw new Exception("Unfinished");
                } else if (!selectedOptions[j].equals(variation.getOptions().get(j))) {
                    found = false;
                    break;
                }
            }

            if (found) {
                return variation;
            }
        }

        return null;
    }

    private void loadGallery(int startingIndex) {
        // Does nothing without images. Otherwise the gallery opens on the tapped index with the
        // product title.
        if (product != null && product.hasImages()) {
            MixpanelHelper.track(getActivity(), "Product: Gallery: Show", MixpanelHelper.getShowGalleryParam(product, startingIndex));

            Intent galleryIntent = GalleryActivity.createIntent(getActivity(), product.getImageUrls(), product.getTitle(), startingIndex);
            startActivity(galleryIntent);
        }
    }

    @Subscribe
    public void launchProduct(OpenProductRequestEvent event) {
        // Any product-open request seen while resumed opens that product in the explorer.
        MixpanelHelper.track(getActivity(), "Product: Open Similar", MixpanelHelper.getSimilarProductParam(productId, storeId, event.getProduct().getId()));

        Intent intent = ProductsExplorerActivity.createInstance(getActivity(), event.getProduct(), false);
        startActivity(intent);
    }

    @Override
    public void onSendButtonClicked(ChatView view, String text) {
        // A logged-in user goes to the inbox channel built from their id and the store id, with
        // the typed text, and the draft is cleared in both the view and the inbox manager. A
        // logged-out user is sent to login.
        if (UserManager.getInstance().hasUser()) {
            KeyboardUtil.hideKeyboard(getActivity(), view.getEditText());

            Me.UserPreview me = UserManager.getInstance().getMe().getUser();
            String channelId = InboxUtil.getChannelId(me.getId(), product.getStoreId());
            JSONObject params = MixpanelHelper.getInboxChannelParam(channelId, "Product", product.getStoreId(), me.getId(), null);
            MixpanelHelper.track(getActivity(), "Inbox: Channel: Show", params);

            Intent intent = InboxChannelActivity.createInstanceFromProduct(getActivity(), me.getId(), product, text);
            startActivity(intent);

            view.clearMessage();
            InboxManager.getInstance().clearProductDraftMessage(productId);
        } else {
            promptLogin(LoginActivity.REQUEST_LOGIN);
        }
    }

    @Override
    public void followClicked(String userId, MinimalUserView view) {
        if (UserManager.getInstance().hasUser()) {
            boolean isFollowing = MyProfileManager.get().toggleFollowUser(getActivity(), userId, "Store");
            // The view is null when called from onActivityResult, which rebinds the likes row
            // itself.
            if (view != null) {
                view.updateFollowIcon(isFollowing);
            }
        } else {
            promptLoginToFollowUser(userId);
        }
    }

    @Override
    public void viewAllFollowersClicked(String source) {
        // The likers' "view all" opens the full list of users who liked the product.
        openLikes();
    }

    @Override
    public void onViewAll() {
        // "View all" on related products opens the store.
        openStore();
    }
}
