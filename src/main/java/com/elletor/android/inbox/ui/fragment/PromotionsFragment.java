/*
 * Shows one store's promotion messages as a newest-first list that pages as the user scrolls, and
 * shows a single blank-slate card when the list is empty. Results come in on the Otto bus: cached
 * lists, server pages, single promotions and live messages. The fragment listens to the bus only
 * between onResume and onPause, and each resume asks again for the cache and the first page. Every
 * incoming batch goes through promotionsLoaded, which merges it into the shared promotions list,
 * sorts it and calls checkIfEmpty to switch between spinner, list and blank slate. Tapping a row
 * opens the promotion; a failed send instead offers retry or delete in a bottom sheet.
 */
package com.elletor.android.inbox.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.event.PromotionMessagesEvent;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.InboxPromotionActivity;
import com.elletor.android.inbox.InboxSegmentWizardActivity;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.PusherService;
import com.elletor.android.inbox.api.event.FirstProductEvent;
import com.elletor.android.inbox.api.event.MessageEvent;
import com.elletor.android.inbox.api.event.PromotionEvent;
import com.elletor.android.inbox.api.event.PromotionsEvent;
import com.elletor.android.inbox.model.BaseMessage;
import com.elletor.android.inbox.model.Image;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.inbox.model.Promotion;
import com.elletor.android.inbox.ui.view.PromotionCardTypeView;
import com.elletor.android.inbox.util.InboxLinkify;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Product;
import com.elletor.android.ui.adapter.StableIdAdapter;
import com.elletor.android.ui.listener.OnScrollReachedEndListener;
import com.elletor.android.ui.widget.ElletorSpinner;
import com.elletor.android.ui.widget.ElletorTextView;
import com.elletor.android.util.PicassoInstance;
import com.elletor.android.util.UiUtil;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class PromotionsFragment extends OffsetFragment implements View.OnClickListener {

    /**
     * Bundle keys: STORE_ID is used in the fragment arguments, and the other three in the saved
     * instance state.
     */
    private static final String STORE_ID = "STORE_ID";
    private static final String PROMOTIONS = "PROMOTIONS";
    private static final String PROMOTIONS_LOADED = "PROMOTIONS_LOADED";
    private static final String LOADED_PRODUCT = "LOADED_PRODUCT";

    private String storeId;
    /**
     * Null means nothing has arrived yet, so checkIfEmpty shows the spinner. An empty list shows
     * the blank slate. Once filled, sortPromotions keeps it ordered newest first.
     */
    private ArrayList<Promotion> promotions;
    /**
     * Set only from PromotionsEvent. When true, requestPromotionMessages sends no more requests.
     */
    private boolean hasLoadedAllPromotions;
    private RecyclerView recyclerView;
    private ElletorSpinner spinner;
    private PromotionsAdapter adapter;
    /**
     * When true, the adapter shows exactly one EmptyViewHolder row and no promotion rows.
     */
    private boolean shouldDisplayBlankSlate;
    /**
     * True only when the view was created without saved state. It is passed to InboxManager on
     * every promotions request.
     */
    private boolean shouldRefresh;
    /**
     * Product whose image fills the blank-slate card. It is saved with the instance state, so a
     * recreated fragment does not ask for it again.
     */
    private Product loadedProduct;

    /**
     * The store id goes into the arguments Bundle so that onAttach can read it back after the
     * system recreates the fragment.
     */
    public static PromotionsFragment newInstance(String storeId) {
        PromotionsFragment fragment = new PromotionsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(STORE_ID, storeId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        storeId = getArguments().getString(STORE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        // A recreated fragment gets back its list, its end-of-pages flag and its product. Only a
        // fresh creation tracks the show event, so a rotation is not counted twice.
        if (savedInstanceState != null) {
            promotions = savedInstanceState.getParcelableArrayList(PROMOTIONS);
            hasLoadedAllPromotions = savedInstanceState.getBoolean(PROMOTIONS_LOADED, false);
            loadedProduct = savedInstanceState.getParcelable(LOADED_PRODUCT);
        } else {
            MixpanelHelper.track(context, "Inbox: Promotions: Show", MixpanelHelper.getStoreParams(storeId));
        }

        View view = inflater.inflate(R.layout.fragment_inbox_promotions, container, false);

        spinner = (ElletorSpinner) view.findViewById(R.id.spinner);
        spinner.setColor(0xffFFFF00);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Reaching the bottom asks for the page that comes after the oldest promotion already
        // loaded.
        recyclerView.addOnScrollListener(new OnScrollReachedEndListener(recyclerView, linearLayoutManager) {
            @Override
            public void onReachedEnd() {
                requestPromotionMessages(true);
            }
        });

        adapter = new PromotionsAdapter();
        recyclerView.setAdapter(adapter);
        // Must run after the adapter is set, because setShouldDisplayBlankSlate notifies the
        // adapter.
        checkIfEmpty();

        View button = view.findViewById(R.id.btnAdd);
        button.setOnClickListener(this);

        // A fragment restored from saved state does not ask InboxManager to refresh.
        shouldRefresh = savedInstanceState == null;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events posted while paused are missed. Asking for the cache and the first page here
        // brings the list back up to date.
        BusProvider.getInstance().register(this);

        requestPromotionsCache();
        requestPromotionMessages(false);

        // Rebinds every row when a list already exists, even before any new result arrives.
        if (promotions != null) {
            adapter.notifyDataSetChanged();
        }
        PusherService.requestPusherStatus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(PROMOTIONS, promotions);
        outState.putBoolean(PROMOTIONS_LOADED, hasLoadedAllPromotions);
        outState.putParcelable(LOADED_PRODUCT, loadedProduct);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * With paginated false the cursor is null, which asks for the first page. With true it is the
     * createdAt of the last, and therefore oldest, promotion. Nothing is requested once all pages
     * are loaded.
     */
    private void requestPromotionMessages(boolean paginated) {
        if (!hasLoadedAllPromotions) {
            InboxManager.getInstance().getPromotionMessagesForStore(getActivity(), storeId, shouldRefresh, paginated ? getLastCreatedAt() : null);
        }
    }

    private void requestPromotionsCache() {
        InboxManager.getInstance().getCachedPromotionMessagesForStore(storeId);
    }

    private String getLastCreatedAt() {
        // The list is sorted newest first, so its last element is the oldest. A null or empty list
        // gives null, the same cursor as an unpaginated request.
        return promotions != null && promotions.size() >= 1 ? promotions.get(promotions.size() - 1).getMessage().getCreatedAt() : null;
    }

    @Subscribe
    public void onPromotionsEvent(PromotionsEvent event) {
        // Events for other stores are ignored. TextUtils.equals also counts two nulls as equal.
        if (TextUtils.equals(storeId, event.getStoreId())) {
            if (event.isSuccess()) {
                // Only a server response with no further pages marks loading as complete. A cached
                // event sets the flag back to false, so server pages still load. Example: cached
                // gives false; server with more pages gives false; server with no more pages gives
                // true.
                boolean loadedAll = !event.isCached() && !event.getPagination().hasPagination();
                hasLoadedAllPromotions = loadedAll;
                promotionsLoaded(event.getPromotions());
                adapter.notifyDataSetChanged();
            } else {
                displayErrorLoad();
            }
            checkIfEmpty();
        }
    }

    @Subscribe
    public void onPromotionMessagesEvent(PromotionMessagesEvent event) {
        if (TextUtils.equals(storeId, event.getStoreId())) {
            // This local list shadows the field. Each raw Message is wrapped in a Promotion before
            // the batch is merged.
            ArrayList<Promotion> promotions = new ArrayList<>();
            for (Message promotionMessage: event.getMessages()) {
                Promotion promotion = new Promotion(promotionMessage);
                promotions.add(promotion);
            }
            promotionsLoaded(promotions);
        }
    }

    @Subscribe
    public void onPromotionEvent(PromotionEvent event) {
        if (TextUtils.equals(storeId, event.getStoreId())) {
            // The single promotion is put in a growable ArrayList, because promotionsLoaded may
            // keep the list itself as the field and add to it later. A list from Arrays.asList
            // cannot grow.
            promotionsLoaded(new ArrayList<>(Arrays.asList(event.getPromotion())));
        }
    }

    @Subscribe
    public void onMessage(Message message) {
        // A Message posted on its own and one wrapped in a MessageEvent are handled the same way.
        handleMessage(message);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        handleMessage(event.getMessage());
    }

    private void handleMessage(Message message) {
        // Only list messages that this store sent on a store segment channel become promotions.
        if (message.isListMessage() && message.hasSender("store", storeId)) {
            String channelId = message.getChannelId();
            // A message that already has a complete promotion is skipped. A matching promotion
            // that is not yet complete is passed on, so promotionsLoaded can replace it.
            if (InboxUtil.isStoreSegmentChannel(channelId) && !hasPromotionForMessage(message)) {
                Promotion promotion = new Promotion(message);
                promotionsLoaded(new ArrayList<>(Arrays.asList(promotion)));
            }
        }
    }

    /**
     * Scans the list comparing message ids. A match counts only when that promotion reports
     * isComplete.
     */
    private boolean hasPromotionForMessage(Message message) {
        boolean hasPromotion = false;

        if (promotions != null) {
            for (Promotion promotion : promotions) {
                if (TextUtils.equals(message.getId(), promotion.getMessage().getId()) && promotion.isComplete()) {
                    hasPromotion = true;
                    break;
                }
            }
        }

        return hasPromotion;
    }

    /**
     * The first batch becomes the field itself, without a copy. Each later item replaces its equal
     * entry, found with indexOf and Promotion's equals, or is appended. Example: [A, B] merged
     * with [B', C] gives [A, B', C] before sorting.
     */
    private void promotionsLoaded(ArrayList<Promotion> newPromotions) {
        if (promotions == null) {
            promotions = newPromotions;
        } else {
            for (Promotion promotion : newPromotions) {
                int index = promotions.indexOf(promotion);
                if (index == -1) {
                    promotions.add(promotion);
                } else {
                    promotions.set(index, promotion);
                }
            }
        }
        // sortPromotions notifies the adapter; checkIfEmpty then updates visibility and the
        // blank-slate state.
        sortPromotions();
        checkIfEmpty();
    }

    private void sortPromotions() {
        if (promotions != null) {
            Collections.sort(promotions, new Comparator<Promotion>() {
                @Override
                public int compare(Promotion lhs, Promotion rhs) {
                    // Comparing rhs to lhs gives descending order, newest first. createdAt values
                    // are Strings, so they are compared lexicographically.
                    return rhs.getMessage().getCreatedAt().compareTo(lhs.getMessage().getCreatedAt());
                }
            });
            adapter.notifyDataSetChanged();
        }
    }

    private void displayErrorLoad() {
        // checkIfEmpty runs first, and then the spinner is hidden whatever state checkIfEmpty
        // chose.
        checkIfEmpty();
        spinner.setVisibility(View.GONE);
        displayErrorToast();
    }

    private void displayErrorToast() {
        // The Snackbar needs a view to anchor to, so nothing is shown before onCreateView has set
        // recyclerView.
        if (recyclerView != null) {
            Snackbar.make(recyclerView, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
        }
    }

    private void checkIfEmpty() {
        // Three states: a null list shows the spinner, an empty list shows the blank slate, and a
        // non-empty list shows the rows.
        if (promotions == null) {
            recyclerView.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            setShouldDisplayBlankSlate(false);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            setShouldDisplayBlankSlate(promotions.size() >= 1 ? false : true);
        }
    }

    private void setShouldDisplayBlankSlate(boolean shouldDisplayBlankSlate) {
        // getItemCount, getId and getItemViewType all read this flag, so the adapter is rebound
        // after every change.
        this.shouldDisplayBlankSlate = shouldDisplayBlankSlate;

        int color = shouldDisplayBlankSlate ? R.color.grey_bg : R.color.white;
        recyclerView.setBackgroundColor(getResources().getColor(color));
        adapter.notifyDataSetChanged();

        // Asks for the blank-slate product on each call until onFirstProductEvent stores one, even
        // while the list is not empty.
        if (loadedProduct == null) {
            InboxManager.getInstance().getPromotionProduct(getActivity(), storeId);
        }
    }

    @Subscribe
    public void onFirstProductEvent(FirstProductEvent event) {
        // Only a product with an image URL is kept. Without one, loadedProduct stays null and the
        // next checkIfEmpty asks again.
        if (TextUtils.equals(event.getStoreId(), storeId) && event.isSuccess() && event.hasProduct()) {
            Product product = event.getProduct();
            if (product.hasImageUrl()) {
                loadedProduct = product;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onPromotionClick(View view, Promotion promotion) {
        Message message = promotion.getMessage();
        // Taps on a message that is still sending do nothing. A failed message opens the retry and
        // delete options; any other message is validated and opened.
        if (!message.isSending()) {
            if (message.hasError()) {
                showMessageErrorOptions(promotion);
            } else {
                try {
                    // When validate throws PromotionException, the activity is not started. The
                    // exception goes to Crashlytics only if Fabric is initialized, and a snackbar
                    // is shown.
                    promotion.validate();
                    startActivity(InboxPromotionActivity.createInstance(getActivity(), storeId, promotion));
                    MixpanelHelper.track(getActivity(), "Inbox: Promotions: Show: Promotion", MixpanelHelper.getStoreParams(storeId, "Message ID", promotion.getMessage().getId()));
                } catch (Promotion.PromotionException e) {
                    if (Fabric.isInitialized()) {
                        Crashlytics.getInstance().core.logException(e);
                    }
                    displayErrorToast();
                }
            }
        }
    }

    private void showMessageErrorOptions(final Promotion promotion) {
        // The array order sets the value of which in the listener: 0 is retry and 1 is delete,
        // because showBottomSheet uses each index as the menu item id.
        final CharSequence[] items = {getString(R.string.action_retry), getString(R.string.action_delete)};

        showBottomSheet(promotion, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The position is looked up when the sheet item is clicked, because the list may
                // have been re-sorted or changed while the sheet was open. If the promotion is
                // gone, nothing happens.
                int position = promotions != null ? promotions.indexOf(promotion) : -1;
                if (position != -1) {
                    if (which == 0) {
                        retryPromotion(getActivity(), position);
                    } else if (which == 1) {
                        deletePromotion(position);
                    }
                }
            }
        });
    }

    /**
     * The message returned by retryMessage replaces the old one in the same promotion. Only that
     * row is rebound.
     */
    private void retryPromotion(Context context, int index) {
        Promotion promotion = promotions.get(index);
        Message message = InboxManager.getInstance().retryMessage(context, promotion.getMessage());
        promotion.setMessage(message);
        promotions.set(index, promotion);
        adapter.notifyItemChanged(index);
    }

    /**
     * checkIfEmpty runs after the removal, so deleting the last promotion brings up the blank
     * slate.
     */
    private void deletePromotion(int index) {
        Promotion promotion = promotions.get(index);
        InboxManager.getInstance().deleteListMessage(storeId, promotion.getMessage());
        promotions.remove(index);
        adapter.notifyItemRemoved(index);
        checkIfEmpty();
    }

    private void showBottomSheet(Promotion promotion,
                                 CharSequence[] options,
                                 DialogInterface.OnClickListener optionsListener) {

        Message message = promotion.getMessage();

        // The sheet title is the message text, passed through InboxLinkify and turned back into a
        // plain String. A null text leaves the title null.
        String title = message.getData().getText();
        if (title != null) {
            CharSequence linkifiedTitle = InboxLinkify.linkify(title, 0);
            if (linkifiedTitle != null) {
                title = linkifiedTitle.toString();
            }
        }
        BottomSheet bottomSheet = new BottomSheet.Builder(getActivity(), R.style.BottomSheet_Inbox).title(title).listener(optionsListener).build();

        for (int i = 0; i < options.length; i++) {
            // Each option's index serves as both its item id and its order, which is what the
            // listener receives as which.
            bottomSheet.getMenu().add(Menu.NONE, i, i, options[i]);
        }
        bottomSheet.show();
    }

    @Override
    public void onClick(View view) {
        // The add button opens the segment wizard. The tracked source records whether the blank
        // slate was showing at the time.
        if (view.getId() == R.id.btnAdd) {
            startActivity(InboxSegmentWizardActivity.createIntent(getActivity(), storeId));
            String source = shouldDisplayBlankSlate ? "Blank" : "New";
            MixpanelHelper.track(getActivity(), "Inbox: Promotions: New", MixpanelHelper.getStoreParams(storeId, "Source", source));
        } else {
            // Promotion rows set their Promotion as the view tag in bindPromotionViewHolder. Views
            // with any other tag are ignored.
            Object tag = view.getTag();
            if (tag != null && tag instanceof Promotion) {
                onPromotionClick(view, (Promotion) tag);
            }
        }
    }

    /**
     * Rows are each promotion plus one trailing spinner row, or a single blank-slate row. Stable
     * ids come from getId.
     */
    private class PromotionsAdapter extends StableIdAdapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            // getItemViewType returns only these two types. Any other value would leave the holder
            // null.
            if (viewType == PromotionViewHolder.VIEW_TYPE) {
                viewHolder = PromotionViewHolder.create(parent);
            } else if (viewType == EmptyViewHolder.VIEW_TYPE) {
                viewHolder = EmptyViewHolder.create(parent);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof PromotionViewHolder) {
                bindPromotionViewHolder((PromotionViewHolder) viewHolder, position);
            } else if (viewHolder instanceof EmptyViewHolder) {
                bindEmptyViewHolder((EmptyViewHolder) viewHolder);
            }
        }

        public void bindPromotionViewHolder(PromotionViewHolder holder, int position) {
            // The trailing row, or the only row when the list is null, acts as the spinner row.
            // Its spinner is visible while InboxManager reports loading for this store, and
            // otherwise INVISIBLE, which keeps its space.
            if ((promotions == null) || (position >= promotions.size())) {
                holder.divider.setVisibility(View.GONE);
                holder.spinner.setVisibility(InboxManager.getInstance().isLoadingPromotions(storeId) ? View.VISIBLE : View.INVISIBLE);
                holder.promotionContent.setVisibility(View.GONE);
            } else {
                holder.spinner.setVisibility(View.GONE);
                holder.promotionContent.setVisibility(View.VISIBLE);

                Promotion promotion = promotions.get(position);
                Message message = promotion.getMessage();

                // The first row shows no divider above it.
                holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                // The Promotion tag lets the fragment's onClick find which row was tapped.
                holder.itemView.setOnClickListener(PromotionsFragment.this);
                holder.itemView.setTag(promotion);
                holder.title.setText(message.getData() != null ? message.getData().getText() : null);

                InboxLinkify.addLinks(holder.title);

                Date date = message.getDate();
                if (date != null) {
                    holder.date.setText(InboxUtil.getRelativeTimeSpanString(holder.itemView.getContext(), date));
                } else {
                    holder.date.setText(null);
                }

                // Recycled holders are reset first. Cancelling the pending Picasso request stops
                // an old image from landing in a reused row.
                holder.iconImageView.setBackgroundColor(getResources().getColor(R.color.grey_bg));
                holder.iconImageView.setImageResource(R.drawable.none);
                PicassoInstance.with(holder.itemView.getContext()).cancelRequest(holder.imageView);
                holder.imageView.setImageResource(R.drawable.none);
                holder.itemView.setAlpha(1.0f);

                // An icon of 0 means no compound drawable. Only the error state sets one.
                int icon = 0;
                if (message.hasError()) {
                    icon = R.drawable.ic_warning_red;
                    holder.summary.setText(R.string.inbox_send_status_error);
                } else if (message.isSending()) {
                    holder.itemView.setAlpha(0.5f);
                    holder.summary.setText(R.string.inbox_send_status_sending);
                } else {
                    CharSequence to = promotion.getSentToName();
                    if (TextUtils.isEmpty(to)) {
                        holder.summary.setText(R.string.inbox_send_status_sent);
                    } else {
                        // The summary is built from four parts in order: the "sent to" label, the
                        // recipient name, the "seen by" label and the count.
                        String seenByCount = String.valueOf(promotion.getSeenBy());
                        CharSequence summary = getString(
                                R.string.inbox_promotion_sent_to_and_seen_by,
                                getString(R.string.inbox_promotion_sent_to),
                                to,
                                getString(R.string.inbox_promotion_seen_by),
                                seenByCount);
                        holder.summary.setText(summary);
                    }
                }
                holder.summary.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

                // The thumbnail depends on the first item of the message's list, which must hold
                // at least one item. A product shows its image, a discount shows an icon, and
                // anything else shows its image if it has one.
                BaseMessage firstMessage = (BaseMessage) message.getData().getList().getItems().get(0);

                if (firstMessage.hasProduct()) {
                    Product product = firstMessage.getData().getProduct();
                    if (product.hasImageUrl()) {
                        PicassoInstance.with(holder.itemView.getContext())
                                .load(product.getFirstImageUrl(142))
                                .placeholder(R.drawable.none).into(holder.imageView);
                    }
                    holder.iconImageView.setImageResource(R.drawable.ic_product);
                } else if (firstMessage.hasDiscount()) {
                    holder.iconImageView.setImageResource(R.drawable.ic_discount_green);
                    holder.iconImageView.setBackgroundColor(getResources().getColor(R.color.inbox_discount_sub));
                } else {
                    if (firstMessage.hasImage()) {
                        Image image = firstMessage.getData().getImage();
                        // An image with an internal URI is loaded with Glide. Otherwise Picasso
                        // loads the URL of the first message image.
                        if (image.hasInternalUri()) {
                            Glide.with(holder.itemView.getContext())
                                    .load(image.getInternalUri().toString())
                                    .placeholder(R.drawable.none).into(holder.imageView);
                        } else {
                            PicassoInstance.with(holder.itemView.getContext())
                                    .load(firstMessage.getImages().get(0).getUrl(142))
                                    .placeholder(R.drawable.none).into(holder.imageView);
                        }
                    }
                }
            }
        }

        private void bindEmptyViewHolder(EmptyViewHolder viewHolder) {
            PrivateStore store = UserManager.getInstance().getPrivateStore(storeId);
            // The store name and logo are shown only when UserManager knows this store.
            if (store != null) {
                viewHolder.promotionView.setupStore(store.getName(), store.getLogoUrl(435));
            }

            viewHolder.promotionView.setupImageView(R.color.grey_bg, R.drawable.ic_product);
            viewHolder.promotionView.showBottomDashes();

            Point screenSize = UiUtil.getScreenSize(viewHolder.itemView.getContext());
            // Sizes are based on the shorter screen side, so they do not change with rotation.
            // Example: 1080x1920 gives minSize 1080, content 360x216 and an item view of 540x540.
            int minSize = Math.min(screenSize.x, screenSize.y);

            int width = minSize / 3;
            int height = minSize / 5;

            viewHolder.promotionView.setContentSize(width, height);
            viewHolder.promotionView.setItemViewSize((int) (width * 1.5), (int) (height * 2.5));

            // Replaces the placeholder once onFirstProductEvent has supplied a product.
            if (loadedProduct != null) {
                String url = loadedProduct.getFirstImageUrl(435);
                viewHolder.promotionView.setImageUrl(url, R.drawable.ic_product);
            }

            // Requests a new layout so the sizes set above take effect.
            viewHolder.itemView.requestLayout();
        }

        // One extra row at the end holds the loading spinner
        @Override
        public int getItemCount() {
            // Example: the blank slate gives 1 row, a null list gives 1 spinner row, and 3
            // promotions give 4 rows.
            return shouldDisplayBlankSlate ? 1 : (promotions != null ? promotions.size() : 0) + 1;
        }

        @Override
        public String getId(int position) {
            // Ids are a fixed constant for the blank slate, the spinner class name for the
            // trailing row, and otherwise the message id, so a row keeps its id when the list is
            // re-sorted.
            String id;
            if (shouldDisplayBlankSlate) {
                id = EmptyViewHolder.ID;
            } else {
                if (promotions == null || promotions.size() <= position) {
                    id = ElletorSpinner.class.getSimpleName();
                } else {
                    id = promotions.get(position).getMessage().getId();
                }
            }
            return id;
        }

        @Override
        public int getItemViewType(int position) {
            // The spinner row uses PromotionViewHolder too; bindPromotionViewHolder hides its
            // content.
            return shouldDisplayBlankSlate ? EmptyViewHolder.VIEW_TYPE : PromotionViewHolder.VIEW_TYPE;
        }
    }

    /**
     * Holds the views of one promotion row. Its spinner is shown only in the trailing row.
     */
    static class PromotionViewHolder extends RecyclerView.ViewHolder {
        static final int VIEW_TYPE = 1;

        ElletorTextView title;
        ElletorTextView summary;
        ElletorTextView date;
        ImageView imageView;
        ImageView iconImageView;
        View divider;
        View promotionContent;

        ElletorSpinner spinner;

        public PromotionViewHolder(View itemView) {
            super(itemView);
            title = (ElletorTextView) itemView.findViewById(R.id.txtTitle);
            summary = (ElletorTextView) itemView.findViewById(R.id.txtSummary);
            date = (ElletorTextView) itemView.findViewById(R.id.txtDate);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
            divider = itemView.findViewById(R.id.divider);
            promotionContent = itemView.findViewById(R.id.promotionContent);

            spinner = (ElletorSpinner) itemView.findViewById(R.id.spinner);
            spinner.setColor(0xffFFFF00);
        }

        private static PromotionViewHolder create(ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.view_inbox_promotion, parent, false);
            return new PromotionViewHolder(view);
        }
    }

    /**
     * Holds the single card shown when the store has no promotions.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        static final int VIEW_TYPE = 2;
        /**
         * Fixed stable id for the single blank-slate row.
         */
        static final String ID = "EmptyViewHolder";

        PromotionCardTypeView promotionView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            promotionView = (PromotionCardTypeView) itemView.findViewById(R.id.promotionView);
        }

        private static EmptyViewHolder create(ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.view_promotions_empty, parent, false);
            return new EmptyViewHolder(view);
        }
    }
}
