/*
 * Wraps the marketplace discovery web API. Retrofit service proxies are built once in a static
 * initializer, and public static methods fill in locale, shipping country, page size and
 * login-dependent authorization before each asynchronous call. Search results are posted as events
 * on the shared bus. Collections, categories, attributes and feed cards go instead to a callback
 * the caller supplies. Three of the services use a custom Gson that reads each polymorphic item's
 * "type" field and parses its nested "data" or "item" object into the matching model. Private
 * result classes mirror search response bodies, so the callbacks can pull out products, stores,
 * users, category facets and price percentiles.
 */
package com.elletor.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elletor.android.R;
import com.elletor.android.api.event.SearchAutoSuggestEvent;
import com.elletor.android.api.event.SearchProductsEvent;
import com.elletor.android.api.event.SearchStoresEvent;
import com.elletor.android.api.event.UsersEvent;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.discover.model.FeedCard;
import com.elletor.android.discover.model.FeedCardItem;
import com.elletor.android.discover.model.MarketplaceCategory;
import com.elletor.android.discover.model.MarketplaceCategoryContent;
import com.elletor.android.discover.model.MarketplaceCollectionContent;
import com.elletor.android.discover.model.OrderBy;
import com.elletor.android.discover.model.ProductAttributeData;
import com.elletor.android.discover.model.SearchAutoSuggest;
import com.elletor.android.discover.model.SearchSuggestItem;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Facet;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Query;

public class DiscoverApiHelper {
    /**
     * Keys that identify sort choices in the OrderBy tables below. The same RECENT and price keys
     * are shared by the collection and search tables.
     */
    private static final String FAVOURITE = "favourite";
    private static final String RECENT = "recent";
    private static final String PRICE_ASC = "priceAsc";
    private static final String PRICE_DESC = "priceDesc";

    /**
     * Sort directions, sent as the "order" query value through OrderBy.getOrder().
     */
    private static final String DESC = "desc";
    private static final String ASC = "asc";

    /**
     * Currency code sent with every product search, whatever the user's region.
     */
    public static final String USD = "USD";

    /**
     * Page sizes for collection items and for the collection list. They are converted to strings
     * and sent as the "limit" query value.
     */
    private static final int COLLECTION_ITEMS_LIMIT = 12;
    private static final int COLLECTION_LIMIT = 30;

    /**
     * Key for the default search sort. Like FAVOURITE, its OrderBy entry has no sort field and no
     * direction.
     */
    private static final String BEST_MATCH = "bestMatch";

    private static final String SEARCH_STORES_END_POINT = "/search/stores";
    private static final String SEARCH_PRODUCTS_END_POINT = "/search/products";
    private static final String SEARCH_USERS_END_POINT = "/search/users";
    private static final String MARKETPLACE_CATEGORIES_END_POINT = "/categories";
    private static final String MARKETPLACE_CATEGORY_ITEMS_END_POINT = "/categories/{category_id}/products";
    private static final String PRODUCT_ATTRIBUTES_END_POINT = "/discovery/product_attributes";
    private static final String COLLECTIONS_END_POINT = "/collections";
    private static final String COLLECTION_END_POINT = "/collections/{collection_id}";
    private static final String ITEMS_WITH_COLLECTION_END_POINT = "/collections/{collection_id}/items";
    private static final String ACTIVITY_CARDS_AUTH_END_POINT = "/users/{user_id}/activity";

    private static final String SEARCH_AUTOSUGGEST = "/discovery/suggest";

    /**
     * Page size for store, product, user and category-item requests.
     */
    private static final int SEARCH_PAGE_ITEM_COUNT = 10;

    /**
     * Created once in the static block and shared by every call. discoverRestAdapter keeps the
     * builder's default converter, while the other three get a converter built around a custom
     * Gson.
     */
    private static final DiscoverApi discoverRestAdapter;
    private static final DiscoverApi SearchAutosuggestRestAdapter;
    private static final CollectionItemsApi collectionItemsRestAdapter;
    private static final ActivityApi activityRestAdapter;

    /**
     * Sort choices for collection items. Each entry pairs a key with a sort field, a direction and
     * a label resource, and the favourite entry leaves field and direction null.
     */
    public static final OrderBy[] COLLECTION_ORDER_BY = new OrderBy[]{
            new OrderBy(FAVOURITE, null, null, R.string.filter_favourite),
            new OrderBy(RECENT, "recent", DESC, R.string.filter_recent),
            new OrderBy(PRICE_ASC, "price", ASC, R.string.filter_price_asc),
            new OrderBy(PRICE_DESC, "price", DESC, R.string.filter_price_desc)
    };
    /**
     * Sort choices for product search. These match the collection table except that best match
     * replaces favourite as the unsorted first entry.
     */
    public static final OrderBy[] SEARCH_ORDER_BY = new OrderBy[]{
            new OrderBy(BEST_MATCH, null, null, R.string.filter_best_match),
            new OrderBy(RECENT, "recent", DESC, R.string.filter_recent),
            new OrderBy(PRICE_ASC, "price", ASC, R.string.filter_price_asc),
            new OrderBy(PRICE_DESC, "price", DESC, R.string.filter_price_desc)
    };

    static {
        // All four proxies exist before any static method runs, because the initializer runs when
        // the class first loads.
        discoverRestAdapter = createDiscoverService();
        SearchAutosuggestRestAdapter = createSearchAutosuggestService();
        collectionItemsRestAdapter = createCollectionItemsService();
        activityRestAdapter = createActivityApiService();
    }

    /**
     * Kept apart from discoverRestAdapter because autosuggest responses need the SearchSuggestItem
     * deserializer registered on their converter.
     */
    private static DiscoverApi createSearchAutosuggestService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.marketplace.example/")
                .setConverter(new GsonConverter(getSearchAutosuggestCustomGson()))
                .build();
        return restAdapter.create(DiscoverApi.class);
    }

    /**
     * Builds a Gson that resolves each SearchSuggestItem into one typed model from its "data"
     * object.
     */
    private static Gson getSearchAutosuggestCustomGson() {
        // The inner deserializer uses this plain Gson, which has no adapter registered. Parsing
        // SearchSuggestItem through the Gson being built would call this same deserializer again
        // without end.
        final Gson gson = new Gson();
        return new GsonBuilder()
                .registerTypeAdapter(SearchSuggestItem.class,
                        new JsonDeserializer<SearchSuggestItem>() {
                            @Override
                            public SearchSuggestItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

                                // getAsJsonObject throws if the element is not a JSON object, so
                                // each suggestion must arrive as an object.
                                JsonObject jsonObject = json.getAsJsonObject();
                                // The first pass fills the item's common fields, including the
                                // type tested below. The "data" object is then parsed separately
                                // into the right model.
                                SearchSuggestItem searchSuggestItem = gson.fromJson(jsonObject, SearchSuggestItem.class);
                                // Example: type "product" parses "data" as a Product and calls
                                // setProduct. A type that matches none of the four branches
                                // returns the item with no model set.
                                if (searchSuggestItem.getType().equals("store")) {
                                    Store store = gson.fromJson(jsonObject.get("data"), Store.class);
                                    searchSuggestItem.setStore(store);
                                } else if (searchSuggestItem.getType().equals("product")) {
                                    Product product = gson.fromJson(jsonObject.get("data"), Product.class);
                                    searchSuggestItem.setProduct(product);
                                } else if (searchSuggestItem.getType().equals("user")) {
                                    User user = gson.fromJson(jsonObject.get("data"), User.class);
                                    searchSuggestItem.setUser(user);
                                } else if (searchSuggestItem.getType().equals("market_category")) {
                                    MarketplaceCategory marketplaceCategory = gson.fromJson(jsonObject.get("data"), MarketplaceCategory.class);
                                    searchSuggestItem.setMarketplaceCategory(marketplaceCategory);
                                }

                                // Gson places the returned item into the SearchAutoSuggest result
                                // that reaches the callback below.
                                return searchSuggestItem;
                            }
                        }
                )
                .create();
    }

    /**
     * Plain service with the default converter, used for endpoints whose responses need no type
     * dispatch.
     */
    private static DiscoverApi createDiscoverService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.marketplace.example/")
                .build();
        return restAdapter.create(DiscoverApi.class);
    }

    /**
     * Fire-and-forget: nothing is returned. Success and failure are both posted as a
     * SearchAutoSuggestEvent that carries the query, so a subscriber can match a reply to the text
     * it was requested for.
     */
    public static void searchAutoSuggest(final Context context, final String query) {

        // Region comes from the user's shipping country, and locale from the supported locale's
        // string form.
        SearchAutosuggestRestAdapter.searchAutoSuggest(query, LocaleManager.getInstance().getShippingCountry(context), LocaleManager.getSupportedLocale().toString(),
                new Callback<SearchAutoSuggest>() {
                    @Override
                    public void success(SearchAutoSuggest searchAutoSuggest, Response response) {
                        // Only the item list is forwarded. The surrounding SearchAutoSuggest
                        // object is dropped.
                        BusProvider.getInstance().post(new SearchAutoSuggestEvent(query, searchAutoSuggest.getItems()));
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        BusProvider.getInstance().post(new SearchAutoSuggestEvent(query, false, retrofitError));
                    }
                }
        );
    }

    /**
     * Both branches send the same limit, locale and region. They differ only in the Authorization
     * header.
     */
    public static void getCollections(Context context, Callback<ArrayList<Collection>> callback) {

        if (UserManager.getInstance().hasUser()) {
            discoverRestAdapter.getCollections(
                    ApiUtil.getAuthorization(context),
                    String.valueOf(COLLECTION_LIMIT),
                    LocaleManager.getSupportedLocale().toString(),
                    LocaleManager.getInstance().getShippingCountry(context),
                    callback
            );
        } else {
            // A null header argument makes Retrofit leave the Authorization header off, so guests
            // get the unauthenticated listing.
            discoverRestAdapter.getCollections(
                    null,
                    String.valueOf(COLLECTION_LIMIT),
                    LocaleManager.getSupportedLocale().toString(),
                    LocaleManager.getInstance().getShippingCountry(context),
                    callback
            );
        }

    }

    /**
     * Only the id goes into the path. No locale, region or authorization is sent.
     */
    public static void getCollection(String collectionId, Callback<Collection> callback) {

        discoverRestAdapter.getCollection(
                collectionId,
                callback
        );
    }

    /**
     * The page string is passed through unchanged. The expand value "store.products" is fixed for
     * every store search.
     */
    public static void searchStores(Context context, final String query, final String page) {
        discoverRestAdapter.searchStores(
                "store.products", String.valueOf(SEARCH_PAGE_ITEM_COUNT),
                page,
                query,
                LocaleManager.getInstance().getShippingCountry(context),
                new Callback<SearchResultStores>() {
                    @Override
                    public void success(SearchResultStores searchResultStores, Response response) {
                        // Only the store list and the query go into the event. getTotalCount is
                        // not used here.
                        BusProvider.getInstance().post(new SearchStoresEvent(searchResultStores.getStores(), query));
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // The failure event carries the query and false but not the RetrofitError,
                        // unlike the autosuggest and user failures.
                        BusProvider.getInstance().post(new SearchStoresEvent(query, false));
                    }
                }
        );
    }

    /**
     * The category slug and price bounds are folded into one filter string. The order and order_by
     * values come from the chosen OrderBy, and -1 for a price means no bound.
     */
    public static void searchProducts(Context context, final String query, final String page,
                                      OrderBy orderBy, String currentCategorySlug, long priceMin, long priceMax) {
        // A null result makes Retrofit drop the filter query parameter altogether.
        String filter = buildFilter(currentCategorySlug, priceMin, priceMax);
        discoverRestAdapter.searchProducts(
                USD,
                filter,
                String.valueOf(SEARCH_PAGE_ITEM_COUNT),
                orderBy.getOrder(),
                orderBy.getOrderBy(),
                page,
                query,
                LocaleManager.getInstance().getShippingCountry(context),
                new Callback<SearchResultProducts>() {
                    @Override
                    public void success(SearchResultProducts searchResultProducts, Response response) {
                        // The success event echoes the category slug and price bounds, so
                        // subscribers know which filter produced these products, category facet
                        // values and price percentiles.
                        BusProvider.getInstance().post(new SearchProductsEvent(searchResultProducts.getProducts(),
                                searchResultProducts.getCategories(),
                                searchResultProducts.getPricePercentiles(), query, currentCategorySlug, priceMin, priceMax));
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        BusProvider.getInstance().post(new SearchProductsEvent(query, false));
                    }
                }
        );
    }

    // A price of -1 means no bound is set
    public static String buildFilter(String selectedCategory, long priceMin, long priceMax) {
        // Terms always come in the order min, max, category, and a comma is added only when
        // something precedes. Example: (shoes, 10, -1) gives "min_price:10,category:shoes", and
        // (null, -1, 50) gives "max_price:50".
        StringBuilder filter = new StringBuilder();
        if (priceMin != -1L) {
            filter.append("min_price:").append(priceMin);
        }
        if (priceMax != -1L) {
            if (!TextUtils.isEmpty(filter.toString())) {
                filter.append(",");
            }
            filter.append("max_price:").append(priceMax);
        }
        if (!TextUtils.isEmpty(selectedCategory)) {
            if (!TextUtils.isEmpty(filter.toString())) {
                filter.append(",");
            }
            filter.append("category:").append(selectedCategory);
        }
        // With no bound and an empty or null category, the result is null rather than an empty
        // string, so the parameter is omitted.
        return TextUtils.isEmpty(filter.toString()) ? null : filter.toString();
    }

    /**
     * Unlike the other searches, this one takes an int page and sends no region. Both outcomes
     * post a UsersEvent with the same leading constant.
     */
    public static void searchUsers(final String query, final int page) {
        discoverRestAdapter.searchUsers(String.valueOf(SEARCH_PAGE_ITEM_COUNT), String.valueOf(page),
                query,
                new Callback<SearchResultUsers>() {
                    @Override
                    public void success(SearchResultUsers searchResultUsers, Response response) {
                        BusProvider.getInstance().post(new UsersEvent(4758,
                                query, searchResultUsers.getUsers()));
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // The failure event includes the RetrofitError, so subscribers can inspect
                        // the cause.
                        BusProvider.getInstance().post(new UsersEvent(4758, query, retrofitError));
                    }
                }
        );
    }

    /**
     * Categories are requested only by locale. The caller's callback receives the list directly.
     */
    public static void getMarketplaceCategories(Callback<ArrayList<MarketplaceCategory>> callback) {
        discoverRestAdapter.getMarketplaceCategories(
                LocaleManager.getSupportedLocale().toString(),
                callback
        );
    }

    /**
     * The category is already in the path, so buildFilter gets null for it and only price bounds
     * can appear in the filter. orderBy and order are raw strings here, not an OrderBy.
     */
    public static void getMarketplaceCategoryItems(String categoryId, int page, String orderBy,
                                                   String order, long priceMin, long priceMax,
                                                   final Callback<MarketplaceCategoryContent> callback) {
        String filter = buildFilter(null, priceMin, priceMax);
        discoverRestAdapter.getMarketplaceCategoryContent(
                categoryId,
                filter,
                String.valueOf(SEARCH_PAGE_ITEM_COUNT),
                String.valueOf(page),
                orderBy,
                order,
                new Callback<MarketplaceCategoryContent>() {
                    // This wrapper forwards success and failure to the caller's callback
                    // unchanged.
                    @Override
                    public void success(MarketplaceCategoryContent discoverCategoryContent, Response response) {
                        callback.success(discoverCategoryContent, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                }
        );
    }

    /**
     * The caller supplies the locale. This is the only endpoint under the "/v1.26" prefix.
     */
    public static void getProductAttributes(String locale, Callback<ProductAttributeData> callback) {
        discoverRestAdapter.getProductAttributes(locale, callback);
    }

    /**
     * Separate adapter so that collection-item responses are parsed with the CollectionItem
     * deserializer.
     */
    private static CollectionItemsApi createCollectionItemsService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.marketplace.example/")
                .setConverter(new GsonConverter(getCollectionItemsCustomGson()))
                .build();
        return restAdapter.create(CollectionItemsApi.class);
    }

    /**
     * Same two-pass pattern as the autosuggest Gson, but the model sits under "item" and only
     * store, product and user are handled.
     */
    private static Gson getCollectionItemsCustomGson() {
        // This plain Gson avoids re-entering the CollectionItem deserializer while parsing the
        // item itself.
        final Gson gson = new Gson();
        return new GsonBuilder()
                .registerTypeAdapter(CollectionItem.class,
                        new JsonDeserializer<CollectionItem>() {
                            @Override
                            public CollectionItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                JsonObject jsonObject = json.getAsJsonObject();
                                CollectionItem collectionItem = gson.fromJson(jsonObject, CollectionItem.class);
                                // An unmatched type returns the item with no model set. Such items
                                // can be dropped later with filterOutUnknown.
                                if (collectionItem.getType().equals("store")) {
                                    Store store = gson.fromJson(jsonObject.get("item"), Store.class);
                                    collectionItem.setStore(store);
                                } else if (collectionItem.getType().equals("product")) {
                                    Product product = gson.fromJson(jsonObject.get("item"), Product.class);
                                    collectionItem.setProduct(product);
                                } else if (collectionItem.getType().equals("user")) {
                                    User user = gson.fromJson(jsonObject.get("item"), User.class);
                                    collectionItem.setUser(user);
                                }
                                return collectionItem;
                            }
                        }
                )
                .create();
    }

    /**
     * A page of -1 sends no request, so the callback is never invoked. The Authorization header is
     * added only when a user is logged in and auth is true. The filter string is passed as given,
     * not built here.
     */
    public static void getItemsForCollection(Context context, String collectionId,
                                             boolean auth, int page, OrderBy orderBy, String filter,
                                             Callback<MarketplaceCollectionContent> callback) {
        if (page != -1) {
            String authorization = null;
            if (UserManager.getInstance().hasUser() && auth) {
                authorization = ApiUtil.getAuthorization(context);
            }
            // The shipping country goes in the "country" query key here, not in "region" as in the
            // search calls.
            collectionItemsRestAdapter.getItemsWithCollection(
                    authorization,
                    collectionId,
                    LocaleManager.getInstance().getShippingCountry(context),
                    "item.products",
                    filter,
                    String.valueOf(COLLECTION_ITEMS_LIMIT),
                    orderBy.getOrder(),
                    orderBy.getOrderBy(),
                    String.valueOf(page),
                    callback
            );
        }
    }

    /**
     * Removes, in place, every item for which isStore, isProduct and isUser are all false. It goes
     * through the iterator because removing from the list inside a for-each loop would throw
     * ConcurrentModificationException. An empty list is left as is.
     */
    public static void filterOutUnknown(ArrayList<CollectionItem> items) {
        Iterator<CollectionItem> iter = items.iterator();
        while (iter.hasNext()) {
            CollectionItem item = iter.next();
            if (!item.isStore() && !item.isProduct() && !item.isUser()) {
                iter.remove();
            }
        }
    }

    /**
     * Feed-card responses need the FeedCardItem deserializer, so they get their own adapter.
     */
    private static ActivityApi createActivityApiService() {
        RestAdapter restAdapter = ApiUtil.getRestAdapterBuilder()
                .setEndpoint("https://api.marketplace.example/")
                .setConverter(new GsonConverter(getCustomActivityGson()))
                .build();
        return restAdapter.create(ActivityApi.class);
    }

    /**
     * Dispatches on the FeedCardItem type constants. It parses "data" as a Store, Product or
     * Collection, and leaves the item bare for any other type.
     */
    private static Gson getCustomActivityGson() {
        // This plain Gson keeps the FeedCardItem parse from calling this same deserializer again.
        final Gson gson = new Gson();
        return new GsonBuilder()
                .registerTypeAdapter(FeedCardItem.class,
                        new JsonDeserializer<FeedCardItem>() {
                            @Override
                            public FeedCardItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                JsonObject jsonObject = json.getAsJsonObject();
                                FeedCardItem feedCardItem = gson.fromJson(jsonObject, FeedCardItem.class);
                                if (feedCardItem.getType().equals(FeedCardItem.TYPE_STORE)) {
                                    Store store = gson.fromJson(jsonObject.get("data"), Store.class);
                                    feedCardItem.setStore(store);
                                } else if (feedCardItem.getType().equals(FeedCardItem.TYPE_PRODUCT)) {
                                    Product product = gson.fromJson(jsonObject.get("data"), Product.class);
                                    feedCardItem.setProduct(product);
                                } else if (feedCardItem.getType().equals(FeedCardItem.TYPE_COLLECTION)) {
                                    Collection collection = gson.fromJson(jsonObject.get("data"), Collection.class);
                                    feedCardItem.setCollection(collection);
                                }
                                return feedCardItem;
                            }
                        }
                )
                .create();
    }

    /**
     * Runs only for a logged-in user. For a guest no request is made and the callback is never
     * called. createdAfter is passed before createdBefore, which matches the interface's parameter
     * order.
     */
    public static void getFeedCards(Context context, String createdBefore, String createdAfter, Callback<ArrayList<FeedCard>> callback) {
        if (UserManager.getInstance().hasUser()) {
            activityRestAdapter.getAuthActivityCards(
                    ApiUtil.getAuthorization(context),
                    UserManager.getInstance().getMe().getUser().getId(),
                    LocaleManager.getInstance().getShippingCountry(context),
                    createdAfter,
                    createdBefore,
                    callback
            );
        }
    }

    /**
     * Retrofit 1 asynchronous interface. Each method returns void and delivers its result through
     * its trailing Callback argument. Parameters set to null are left out of the request.
     */
    interface DiscoverApi {

        /**
         * Every path here except product attributes is prefixed with "/v1.23".
         */
        @GET("/v1.23" + COLLECTIONS_END_POINT)
        void getCollections(
                @Header("Authorization") String auth,
                @Query("limit") String limit,
                @Query("locale") String locale,
                @Query("region") String region,
                Callback<ArrayList<Collection>> callback);

        @GET("/v1.23" + COLLECTION_END_POINT)
        void getCollection(
                @Path("collection_id") String collectionId,
                Callback<Collection> callback);

        @GET("/v1.23" + SEARCH_AUTOSUGGEST)
        void searchAutoSuggest(
                @Query("query") String query,
                @Query("region") String region,
                @Query("locale") String locale,
                Callback<SearchAutoSuggest> callback);

        @GET("/v1.23" + SEARCH_STORES_END_POINT)
        void searchStores(
                @Query("expand") String expand,
                @Query("limit") String limit,
                @Query("page") String page,
                @Query("query") String query,
                @Query("region") String region,
                Callback<SearchResultStores> callback);

        @GET("/v1.23" + SEARCH_PRODUCTS_END_POINT)
        void searchProducts(
                @Query("currency") String currency,
                @Query("filter") String filter,
                @Query("limit") String limit,
                @Query("order") String order,
                @Query("order_by") String orderBy,
                @Query("page") String page,
                @Query("query") String query,
                @Query("region") String region,
                Callback<SearchResultProducts> callback);

        @GET("/v1.23" + SEARCH_USERS_END_POINT)
        void searchUsers(
                @Query("limit") String limit,
                @Query("page") String page,
                @Query("query") String query,
                Callback<SearchResultUsers> callback);

        @GET("/v1.23" + MARKETPLACE_CATEGORIES_END_POINT)
        void getMarketplaceCategories(@Query("locale") String locale, Callback<ArrayList<MarketplaceCategory>> callback);

        @GET("/v1.23" + MARKETPLACE_CATEGORY_ITEMS_END_POINT)
        void getMarketplaceCategoryContent(@Path("category_id") String categoryId,
                                           @Query("filter") String filter,
                                           @Query("limit") String limit,
                                           @Query("page") String page,
                                           @Query("order_by") String orderBy,
                                           @Query("order") String order,
                                           Callback<MarketplaceCategoryContent> callback);

        /**
         * This endpoint uses a newer version prefix than the rest of the interface.
         */
        @GET("/v1.26" + PRODUCT_ATTRIBUTES_END_POINT)
        void getProductAttributes(@Query("locale") String locale, Callback<ProductAttributeData> callback);
    }

    /**
     * Used only through collectionItemsRestAdapter, whose converter resolves each CollectionItem's
     * nested "item".
     */
    interface CollectionItemsApi {
        @GET("/v1.23" + ITEMS_WITH_COLLECTION_END_POINT)
        void getItemsWithCollection(
                @Header("Authorization") String auth,
                @Path("collection_id") String collectionId,
                @Query("country") String country,
                @Query("expand") String expand,
                @Query("filter") String filter,
                @Query("limit") String limit,
                @Query("order") String order,
                @Query("order_by") String orderBy,
                @Query("page") String page,
                Callback<MarketplaceCollectionContent> callback);
    }

    /**
     * Used only through activityRestAdapter, so FeedCardItem entries inside each FeedCard are
     * resolved by the activity deserializer.
     */
    interface ActivityApi {
        @GET("/v1.23" + ACTIVITY_CARDS_AUTH_END_POINT)
        void getAuthActivityCards(
                @Header("Authorization") String auth,
                @Path("user_id") String userId,
                @Query("country") String country,
                @Query("created_after") String createdAfter,
                @Query("created_before") String createdBefore,
                Callback<ArrayList<FeedCard>> callback);
    }

    /**
     * Gson fills these private fields by reflection from the search response. Any field the body
     * lacks stays null, and the getters guard against that.
     */
    private class SearchResultProducts {

        private Pagination pagination;
        private ArrayList<Product> products;
        private ArrayList<Facet> facets;
        private Facet.Meta meta;

        /**
         * Returns -1 when the response had no pagination block.
         */
        public int getTotalCount() {
            return pagination == null ? -1 : pagination.getTotalCount();
        }

        /**
         * Returns the values of the facet whose dimension is "market_category_id". The result is
         * null when there are no facets or no facet with that dimension.
         */
        public ArrayList<Facet.FacetValue> getCategories() {
            if (facets != null) {
                Facet marketplaceCategoryFacet = getFacet("market_category_id");
                return marketplaceCategoryFacet == null ? null : marketplaceCategoryFacet.getValues();
            } else {
                return null;
            }
        }

        /**
         * Expects facets to be non-null, which getCategories checks before calling. The first
         * facet with a matching dimension wins.
         */
        private Facet getFacet(String dimension) {
            for (Facet facet : facets) {
                if (facet.getDimension().equals(dimension)) {
                    return facet;
                }
            }
            return null;
        }

        /**
         * Returns the value list of the first percentile set labelled "price". The result is null
         * if meta, its percentiles, or a "price" entry is missing.
         */
        public ArrayList<Facet.PercentileValue> getPricePercentiles() {
            if (meta == null || meta.getPercentiles() == null) {
                return null;
            }
            for (Facet.Percentiles percentile : meta.getPercentiles()) {
                if (percentile.getLabel().equals("price")) {
                    return percentile.getValues();
                }
            }
            return null;
        }

        public ArrayList<Product> getProducts() {
            return products;
        }

    }

    /**
     * Mirrors the store search body. Only the store list is read by searchStores.
     */
    private class SearchResultStores {

        private Pagination pagination;
        private ArrayList<Store> stores;

        public int getTotalCount() {
            return pagination == null ? -1 : pagination.getTotalCount();
        }

        public ArrayList<Store> getStores() {
            return stores;
        }

    }

    /**
     * Mirrors the user search body. As in the other result classes, a missing pagination makes
     * getTotalCount return -1.
     */
    private class SearchResultUsers {
        private Pagination pagination;

        private ArrayList<User> users;

        public int getTotalCount() {
            return pagination == null ? -1 : pagination.getTotalCount();
        }

        public ArrayList<User> getUsers() {
            return users;
        }
    }

}
