/*
 * Shows live search suggestions for the text typed into a toolbar field, grouped as categories,
 * products, stores and users, with recent searches shown when there are no results. Each text
 * change records the current query and schedules a delayed check. If the text is still the same
 * after the typing timeout, results come either from a per-query cache or from an autosuggest
 * request whose answer arrives on the event bus. A received event is split into four typed lists,
 * which createViewTypes flattens into row objects; the adapter asks each row for its type id,
 * holder and binding. The bus is registered in onResume and unregistered in onPause, and the cache
 * is saved across recreation.
 */
package com.elletor.android.discover;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.api.event.SearchAutoSuggestEvent;
import com.elletor.android.consumer.manager.CollectionManager;
import com.elletor.android.discover.model.MarketplaceCategory;
import com.elletor.android.discover.model.SearchSuggestItem;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.storefronts.ProductsExplorerActivity;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.ui.view.InitialsView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own TextWatcher for the search field and as the click listener for the clear icon.
 */
public class SearchAutosuggestActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {

    /**
     * Single-label holder shared by the see-all row and the recent-search rows, which both bind
     * into R.id.text.
     */
    private class BasicViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        public BasicViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Title, subtitle and image holder shared by the product, store and category rows; the
     * category binder sets only the two texts.
     */
    private class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        TextView txtSubtitle;
        ImageView image;

        public ContentViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtSubtitle = (TextView) itemView.findViewById(R.id.txtSubtitle);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Row model rather than a RecyclerView holder: each subclass carries one row's data and
     * reports a type id. The adapter uses that id to choose which subclass inflates a new holder,
     * then binds the row's data into whatever holder of that type RecyclerView supplies. Ids must
     * differ between subclasses so that each id maps to exactly one layout and holder class.
     */
    private abstract class SearchAutoSuggestViewHolder {
        public abstract int getTypeId();

        public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup);

        public abstract void bindViewHolder(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Section heading row. When built with a tab index it is blue and opens the full results at
     * that tab; otherwise it is a grey label with no click action.
     */
    private class TitleViewHolder extends SearchAutoSuggestViewHolder {

        public static final int VIEW_TYPE = 301;

        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtTitle;

            public ViewHolder(View itemView) {
                super(itemView);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            }
        }

        /**
         * -1 marks a plain heading; createViewTypes passes 0, 1 and 2 for the products, stores and
         * users headings.
         */
        private int tabToOpenIndex = -1;
        private String title;

        public TitleViewHolder(String title) {
            this.title = title;
        }

        public TitleViewHolder(String title, int index) {
            this(title);
            this.tabToOpenIndex = index;
        }

        @Override
        public int getTypeId() {
            return VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_autosuggest_title, viewGroup, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.txtTitle.setText(title);
            // A recycled holder may have had a click listener from a clickable heading, which the
            // plain branch clears.
            if (tabToOpenIndex != -1) {
                holder.txtTitle.setTextColor(getResources().getColor(R.color.btn_blue));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the activity's query field when clicked, so the tab opens for
                        // whatever text is current then, not the text present when the row was
                        // built.
                        openSearchResults(query, tabToOpenIndex);
                    }
                });
            } else {
                holder.txtTitle.setTextColor(getResources().getColor(R.color.txt_grey));
                holder.itemView.setOnClickListener(null);
            }
        }
    }

    /**
     * Trailing row added whenever at least one result section exists; it holds no data and reads
     * the activity's current query both for its label and when clicked.
     */
    private class SeeAllResultsViewHolder extends SearchAutoSuggestViewHolder {

        public static final int VIEW_TYPE = 318;

        @Override
        public int getTypeId() {
            return VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
            return new BasicViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_autosuggest_view_all, viewGroup, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            BasicViewHolder holder = (BasicViewHolder) viewHolder;
            // Rebinding after each keystroke keeps this label in step with the typed text before
            // new results arrive.
            holder.text.setText(getString(R.string.search_see_all_results, query));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSearchResults(query);
                }
            });
        }
    }

    /**
     * Row for one saved search term; its own query field shadows the activity's query.
     */
    private class RecentSearchViewHolder extends SearchAutoSuggestViewHolder {

        public static final int VIEW_TYPE = 302;

        private String query;

        public RecentSearchViewHolder(String query) {
            this.query = query;
        }

        @Override
        public int getTypeId() {
            return VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
            return new BasicViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_autosuggest_basic, viewGroup, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            BasicViewHolder holder = (BasicViewHolder) viewHolder;
            holder.text.setText(query);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Putting the term into the field fires afterTextChanged, so tapping starts a
                    // suggestion lookup for that term instead of opening the results screen.
                    setQuery(query);
                }
            });
        }
    }

    private class ProductViewHolder extends SearchAutoSuggestViewHolder {

        public static final int VIEW_TYPE = 303;

        private Product product;

        public ProductViewHolder(Product product) {
            this.product = product;
        }

        @Override
        public int getTypeId() {
            return VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
            return new ContentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_autosuggest_result, viewGroup, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            ContentViewHolder holder = (ContentViewHolder) viewHolder;
            holder.txtTitle.setText(product.getTitle());
            holder.txtSubtitle.setText(product.getStoreName());
            // Holders are recycled, so the no-image branch cancels any pending Picasso load for
            // this ImageView and paints a grey placeholder; otherwise a late load for an earlier
            // product could land in this row.
            if (product.hasImageUrl()) {
                Picasso.with(holder.itemView.getContext()).load(product.getFirstImageUrl(435)).into(holder.image);
            } else {
                Picasso.with(holder.itemView.getContext()).cancelRequest(holder.image);
                holder.image.setImageDrawable(new ColorDrawable(holder.image.getResources().getColor(R.color.grey_bg)));
            }
            // The click listener reads the product back from the view tag, so a click opens
            // whatever was bound to this view most recently.
            holder.itemView.setTag(product);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProduct((Product) view.getTag());
                }
            });
        }
    }

    private class StoreViewHolder extends SearchAutoSuggestViewHolder {

        public static final int VIEW_TYPE = 304;

        private Store store;

        public StoreViewHolder(Store store) {
            this.store = store;
        }

        @Override
        public int getTypeId() {
            return VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
            return new ContentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_autosuggest_result, viewGroup, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            ContentViewHolder holder = (ContentViewHolder) viewHolder;
            holder.txtTitle.setText(store.getName());
            holder.txtSubtitle.setText(store.getFollowerCountLabel(SearchAutosuggestActivity.this));
            // Same recycling pattern as product rows: a pending load is cancelled and a grey
            // placeholder is shown when the store has no wallpaper thumbnail.
            if (!TextUtils.isEmpty(store.getWallpaperThumbnailUrl())) {
                Picasso.with(holder.itemView.getContext()).load(store.getWallpaperThumbnailUrl()).into(holder.image);
            } else {
                Picasso.with(holder.itemView.getContext()).cancelRequest(holder.image);
                holder.image.setImageDrawable(new ColorDrawable(holder.image.getResources().getColor(R.color.grey_bg)));
            }
            holder.itemView.setTag(store);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStore((Store) view.getTag());
                }
            });
        }
    }

    /**
     * User row with its own holder, because its layout shows an InitialsView in place of a plain
     * image.
     */
    private class UserViewHolder extends SearchAutoSuggestViewHolder {

        public static final int VIEW_TYPE = 305;

        private User user;

        public UserViewHolder(User user) {
            this.user = user;
        }

        @Override
        public int getTypeId() {
            return VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_autosuggest_user, viewGroup, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.txtTitle.setText(user.getDefaultName());
            holder.txtSubtitle.setText(user.getFollowerCountLabel(SearchAutosuggestActivity.this));
            holder.initial.setNameAndAbsoluteUrl(user.getDefaultName(), user.getAvatarThumbnailUrl());
            holder.itemView.setTag(user);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUser((User) view.getTag());
                }
            });
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtTitle;
            TextView txtSubtitle;
            InitialsView initial;

            public ViewHolder(View itemView) {
                super(itemView);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtSubtitle = (TextView) itemView.findViewById(R.id.txtSubtitle);
                initial = (InitialsView) itemView.findViewById(R.id.initial);
            }
        }
    }

    private class MarketplaceCategoryViewHolder extends SearchAutoSuggestViewHolder {

        public static final int VIEW_TYPE = 310;

        private MarketplaceCategory marketplaceCategory;

        public MarketplaceCategoryViewHolder(MarketplaceCategory marketplaceCategory) {
            this.marketplaceCategory = marketplaceCategory;
        }

        @Override
        public int getTypeId() {
            return VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
            return new ContentViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_autosuggest_category, viewGroup, false));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
            ContentViewHolder holder = (ContentViewHolder) viewHolder;
            holder.txtTitle.setText(marketplaceCategory.getName());
            // The context, the category id and the subtitle view itself are all passed in, and the
            // returned text is set on the subtitle right away.
            CharSequence parentHierarchy = CollectionManager.getInstance().getParentCategoriesHierarchy(holder.itemView.getContext(),
                    marketplaceCategory.getId(), holder.txtSubtitle);
            holder.txtSubtitle.setText(parentHierarchy);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the other result rows, this listener captures the row's category
                    // directly instead of reading it from the view tag.
                    openMarketplaceCategory(marketplaceCategory);
                }
            });
        }
    }

    /**
     * Thin adapter over viewHolders: a position indexes the row list, and the view type is that
     * row's type id.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // Any row with a matching id can inflate the holder, because every row of one type
            // builds the same holder class; the first match is used.
            RecyclerView.ViewHolder viewHolder = null;
            for (SearchAutoSuggestViewHolder suggestViewHolder : viewHolders) {
                if (type == suggestViewHolder.getTypeId()) {
                    viewHolder = suggestViewHolder.createViewHolder(viewGroup);
                    break;
                }
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Binding looks up the same position that getItemViewType used, so the holder it
            // receives has the class this row's binder casts to.
            SearchAutoSuggestViewHolder holder = viewHolders.get(position);
            holder.bindViewHolder(viewHolder);
        }

        @Override
        public int getItemViewType(int position) {
            return viewHolders.get(position).getTypeId();
        }

        @Override
        public int getItemCount() {
            // Covers the time before createViewTypes has built the list for the first time.
            return viewHolders == null ? 0 : viewHolders.size();
        }
    }

    protected EditText editText;
    private View closeIcon;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Flat row list that createViewTypes replaces as a whole each time it runs; the adapter reads
     * it by position.
     */
    private ArrayList<SearchAutoSuggestViewHolder> viewHolders;
    private Adapter adapter;

    /**
     * Milliseconds the text must stay unchanged before a lookup runs.
     */
    private static final long TYPING_TIMEOUT = 500;

    /**
     * Bundle key under which resultMap is saved and restored.
     */
    private static final String SAVE_CACHE = "SAVE_STORES";
    /**
     * Successful autosuggest events keyed by the query string each event reports, letting a
     * repeated query skip the network. Only the first successful event for a key is kept.
     */
    private HashMap<String, SearchAutoSuggestEvent> resultMap;
    /**
     * Current results split by kind; they are replaced as a set by setupItems or by clearing the
     * text, and createViewTypes tolerates null or empty lists.
     */
    private ArrayList<Product> products;
    private ArrayList<Store> stores;
    private ArrayList<User> users;
    private ArrayList<MarketplaceCategory> marketplaceCategories;

    /**
     * Latest text of the search field; the delayed check, the event filter, the headings and the
     * see-all row all read or compare against it.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_autosuggest);

        resultMap = new HashMap<>();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The refresh layout serves only as a loading spinner; pull-to-refresh is switched off.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.darker_yellow));
        swipeRefreshLayout.setEnabled(false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        editText = (EditText) findViewById(R.id.editText);
        closeIcon = findViewById(R.id.close);
        editText.addTextChangedListener(this);
        closeIcon.setOnClickListener(this);
        // The watcher is attached first, so clearing the text here runs afterTextChanged with
        // empty text and fills the list with recent searches when the screen opens.
        editText.setText(null);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handledEvent = false;
                // Only the keyboard's search action is consumed; returning false lets other
                // actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = textView.getText().toString();
                    performSearch(query);
                    handledEvent = true;
                }
                return handledEvent;
            }
        });

        if (savedInstanceState != null) {
            // Replaces the empty cache with the saved one. The typed lists are empty at this
            // point, so the rebuilt rows are the recent searches or nothing.
            resultMap = (HashMap<String, SearchAutoSuggestEvent>) savedInstanceState.getSerializable(SAVE_CACHE);
            createViewTypes();
        }
    }

    private void performSearch(String query) {
        // Empty text is ignored; otherwise the term is stored as a recent search before the
        // results screen opens.
        if (!TextUtils.isEmpty(query)) {
            MixpanelHelper.track(this, "Search: Perform", MixpanelHelper.createJson("Term", query));
            SearchManager.getInstance().saveNewQuery(query);
            openSearchResults(query);
        }
    }

    private void openSearchResults(String query) {
        startActivity(SearchResultsActivity.getIntent(this, query));
    }

    private void openSearchResults(String query, int tabIndex) {
        startActivity(SearchResultsActivity.getIntent(this, query, tabIndex));
    }

    @Override
    public void onPause() {
        super.onPause();
        // While unregistered the activity receives no bus events, so an autosuggest answer posted
        // during this time is not handled here.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        adapter.notifyDataSetChanged();
        // Clears the spinner, which could otherwise stay on for a request whose answer was posted
        // while the activity was paused.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_CACHE, resultMap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes this screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String query = editText.getText().toString();
        // The clear icon appears only while there is text to clear.
        if (TextUtils.isEmpty(query)) {
            closeIcon.setVisibility(View.GONE);
        } else {
            closeIcon.setVisibility(View.VISIBLE);
        }
        onQueryTextChange(query);
    }

    private void onQueryTextChange(String newText) {
        query = newText;
        // Empty text clears all four result lists, so createViewTypes falls back to recent
        // searches; deleting the last character returns the screen to its opening state.
        if (TextUtils.isEmpty(query)) {
            products = new ArrayList<>();
            stores = new ArrayList<>();
            users = new ArrayList<>();
            marketplaceCategories = new ArrayList<>();
            createViewTypes();
            adapter.notifyDataSetChanged();
        } else {
            // Non-empty text only rebinds the existing rows so the see-all label shows the new
            // text; the lookup itself is left to the delayed check.
            adapter.notifyDataSetChanged();
            maybeQueryObjects(query);
        }
    }

    // Only queries once the text has stayed unchanged for the typing timeout.
    public void maybeQueryObjects(final String maybeQuery) {
        // Example: typing "sh" and then "sho" 200 ms later gives two checks. The check for "sh"
        // runs at 500 ms, finds query is "sho" and does nothing; the check for "sho" runs 500 ms
        // after that keystroke and queries. The Handler uses the main looper, because text
        // callbacks run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (maybeQuery.equals(query)) {
                    queryObjects(maybeQuery);
                }
            }
        }, TYPING_TIMEOUT);
    }

    private void queryObjects(String query) {
        if (!TextUtils.isEmpty(query)) {
            // A cache hit goes straight to onQueryReceived, the same path a bus event takes,
            // without showing the spinner or logging an analytics event.
            if (resultMap.containsKey(query)) {
                onQueryReceived(resultMap.get(query));
            } else {
                MixpanelHelper.track(this, "Autosuggest: Perform", MixpanelHelper.createJson("Term", query));
                swipeRefreshLayout.setRefreshing(true);
                // onQueryReceived is the bus subscriber for the SearchAutoSuggestEvent type that
                // carries the answer.
                DiscoverApiHelper.searchAutoSuggest(this, query);
            }
        }
    }

    @Subscribe
    public void onQueryReceived(SearchAutoSuggestEvent event) {
        // Events for any query other than the current text, compared case-insensitively, are
        // ignored, so a slow answer for "sh" does not replace the rows for "sho".
        if (event.getQuery().equalsIgnoreCase(query)) {
            swipeRefreshLayout.setRefreshing(false);
            if (event.isSuccess()) {
                // The cache key is the query as the event reports it, and an existing entry is
                // never overwritten.
                if (!resultMap.containsKey(event.getQuery())) {
                    resultMap.put(event.getQuery(), event);
                }
                ArrayList<SearchSuggestItem> items = event.getItems();
                setupItems(items);
                createViewTypes();
                adapter.notifyDataSetChanged();
            } else {
                // Failed events are not cached, so asking again with the same text sends a new
                // request.
                Snackbar.make(swipeRefreshLayout, R.string.error_something_went_wrong, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rows are built in fixed order: categories with no heading, then products, stores and users,
     * each after its clickable heading, then a see-all row. For example, one category, two
     * products and no stores or users gives five rows: category, Products heading, product,
     * product, see-all.
     */
    private void createViewTypes() {
        viewHolders = new ArrayList<>();
        if (marketplaceCategories != null && !marketplaceCategories.isEmpty()) {
            for (MarketplaceCategory item : marketplaceCategories) {
                viewHolders.add(new MarketplaceCategoryViewHolder(item));
            }
        }
        if (products != null && !products.isEmpty()) {
            viewHolders.add(new TitleViewHolder(getString(R.string.search_products_title), 0));
            for (Product item : products) {
                viewHolders.add(new ProductViewHolder(item));
            }
        }
        if (stores != null && !stores.isEmpty()) {
            viewHolders.add(new TitleViewHolder(getString(R.string.search_stores_title), 1));
            for (Store item : stores) {
                viewHolders.add(new StoreViewHolder(item));
            }
        }
        if (users != null && !users.isEmpty()) {
            viewHolders.add(new TitleViewHolder(getString(R.string.search_user_title), 2));
            for (User item : users) {
                viewHolders.add(new UserViewHolder(item));
            }
        }
        // With no results at all, the list shows a Recent searches heading followed by the saved
        // terms, or stays empty when none are saved.
        if (viewHolders.isEmpty()) {
            ArrayList<String> queries = SearchManager.getInstance().getRecentSearches();
            if (queries != null && !queries.isEmpty()) {
                viewHolders.add(new TitleViewHolder(getString(R.string.search_recent_searches)));
                for (String item : queries) {
                    viewHolders.add(new RecentSearchViewHolder(item));
                }
            }
        } else {
            viewHolders.add(new SeeAllResultsViewHolder());
        }
    }

    /**
     * Each item goes into the first kind whose check it passes, and items that match none of the
     * four kinds are dropped.
     */
    private void setupItems(ArrayList<SearchSuggestItem> items) {
        products = new ArrayList<>();
        stores = new ArrayList<>();
        users = new ArrayList<>();
        marketplaceCategories = new ArrayList<>();
        for (SearchSuggestItem item : items) {
            if (item.isProduct()) {
                products.add(item.getProduct());
            } else if (item.isStore()) {
                stores.add(item.getStore());
            } else if (item.isUser()) {
                users.add(item.getUser());
            } else if (item.isMarketplaceCategory()) {
                marketplaceCategories.add(item.getMarketplaceCategory());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close) {
            // Setting empty text fires the watcher, which clears the results and shows recent
            // searches; focus returns to the field so typing can continue.
            editText.setText("");
            editText.requestFocus();
            MixpanelHelper.track(this, "Search: Cancel");
        }
    }

    private void setQuery(String query) {
        editText.setText(query);
        // Moves the cursor to the end of the text that was set in code.
        editText.setSelection(query.length());
    }

    /**
     * Each open method logs an "Autosuggest: Open item" event with identifiers for its item kind,
     * then starts that item's screen.
     */
    private void openUser(User user) {
        MixpanelHelper.track(this, "Autosuggest: Open item", MixpanelHelper.getUserParam(user.getId()));
        startActivity(ProfileActivity.createIntent(this, user, 6545, query));
    }

    private void openStore(Store store) {
        MixpanelHelper.track(this, "Autosuggest: Open item", MixpanelHelper.getStoreParams(store.getId()));
        startActivity(StorefrontActivity.createInstance(this, store));
    }

    private void openProduct(Product product) {
        MixpanelHelper.track(this, "Autosuggest: Open item", MixpanelHelper.getProductParam(product.getId(), product.getStoreId()));
        startActivity(ProductsExplorerActivity.createInstance(this, product));
    }

    private void openMarketplaceCategory(MarketplaceCategory category) {
        MixpanelHelper.track(this, "Autosuggest: Open item", MixpanelHelper.createJson("Category ID", category.getId()));
        startActivity(MarketplaceCategoryActivity.createInstance(this, category));
    }
}
