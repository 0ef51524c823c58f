/*
 * Caches discover-screen data (collections, pages of collection items and marketplace categories)
 * in one lazily created instance and fetches it through DiscoverApiHelper with Retrofit callbacks.
 * Results are never returned to the caller; they are posted as events on the BusProvider bus.
 * Every network fetch is guarded by a string key in operationSet, which is added before the
 * request and removed in both success and failure, so a second call with the same key while one is
 * pending does nothing. Collections and item pages are posted from cache first and then refreshed
 * if asked. setCategories indexes categories into two maps that the hierarchy and subcategory
 * lookups read, and clear resets everything.
 */
package com.elletor.android.consumer.manager;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.util.SimpleArrayMap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.DiscoverApiHelper;
import com.elletor.android.api.event.CollectionsEvent;
import com.elletor.android.api.event.ItemsForCollectionEvent;
import com.elletor.android.api.event.ItemsForMarketplaceCategoryEvent;
import com.elletor.android.api.event.MarketplaceCategoriesEvent;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.discover.model.MarketplaceCategory;
import com.elletor.android.discover.model.MarketplaceCategoryContent;
import com.elletor.android.discover.model.MarketplaceCollectionContent;
import com.elletor.android.discover.model.OrderBy;
import com.elletor.android.manager.ConfigManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Product;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionManager {

    /**
     * Combined with ids to form request keys; COLLECTIONS_PREFIX is on its own the key for the
     * collections request and also starts every item-cache key.
     */
    private static final String ITEMS_PREFIX = "ITEMS_PREFIX";
    private static final String COLLECTIONS_PREFIX = "COLLECTIONS_PREFIX";
    private static final String CATEGORY_ITEMS_PREFIX = "CATEGORY_ITEMS_PREFIX";
    private static final String CATEGORIES_PREFIX = "CATEGORIES_PREFIX";

    private static final String USER_PREFIX = "USER_PREFIX";

    /**
     * Created on the first getInstance call; the network callbacks also reach shared state through
     * it.
     */
    private static CollectionManager instance;
    /**
     * Holds keys of requests still in flight. The items key covers only the collection id, so a
     * request for page 2 made while page 1 of the same collection is pending is dropped, not
     * queued.
     */
    private HashSet<String> operationSet = new HashSet<String>();
    /**
     * Keys come from getCacheCollectionItemsKey, so the same collection cached under a different
     * sort, filter or page is a separate entry.
     */
    private SimpleArrayMap<String, ArrayList<CollectionItem>> itemsMap =
            new SimpleArrayMap<String, ArrayList<CollectionItem>>(); // k: collection-orderBy-filter-page, v: items
    /**
     * Stays null until the first successful fetch or clear; holds only non-campaign collections
     * that passed the auth and category-mapping checks.
     */
    private ArrayList<Collection> collections;
    /**
     * Both category maps are rebuilt together by setCategories, and getMarketplaceSubCategories
     * resolves the ids in the second through the first.
     */
    private SimpleArrayMap<String, MarketplaceCategory> categoriesById; // k: id, v:category
    private SimpleArrayMap<String, ArrayList<String>> subcategoriesById; // k: parent id, v: subcategory ids
    private ArrayList<Collection> campaignCollections;

    private CollectionManager() {
    }

    public static CollectionManager getInstance() {
        if (instance == null) {
            instance = new CollectionManager();
        }
        return instance;
    }

    /**
     * Marks or unmarks a running request for the given key.
     */
    private void setInOperation(String key, boolean newStatus) {
        if (newStatus) {
            operationSet.add(key);
        } else {
            if (operationSet.contains(key)) {
                operationSet.remove(key);
            }
        }
    }

    private boolean isInOperation(String key) {
        return operationSet.contains(key);
    }

    /**
     * Replaces both lists instead of merging, so collections missing from the new response
     * disappear. Order of checks: auth-only collections are dropped when there is no user, then
     * category-mapped ones, then layout "campaign" decides which list receives the rest.
     */
    private void setCollections(ArrayList<Collection> newCollections, boolean isAuth) {
        collections = new ArrayList<>();
        campaignCollections = new ArrayList<>();

        for (Collection collection : newCollections) {
            if (collection.needAuth() && !isAuth) {
                continue;
            }

            if (!TextUtils.isEmpty(ConfigManager.getInstance().findMappingCategoryId(collection.getId()))) {
                // we don't show collection that has a mapping category
                continue;

            }

            if (!collection.getLayout().equals("campaign")) {
                collections.add(collection);
            } else {
                campaignCollections.add(collection);
            }
        }
    }

    /**
     * Removes all collections that have an associated category id
     */
    public void filterOutCategoriesFromCollections() {
        if (collections != null) {
            // Uses the iterator's remove so entries can be dropped while walking the list;
            // campaignCollections is not touched.
            for (Iterator<Collection> iterator = collections.iterator(); iterator.hasNext(); ) {
                Collection collection = iterator.next();
                if (!TextUtils.isEmpty(ConfigManager.getInstance().findMappingCategoryId(collection.getId()))) {
                    iterator.remove();
                }
            }
        }
    }

    private void setCollectionItems(String collectionId, int page, String orderByKey, String filter, ArrayList<CollectionItem> newItems) {
        itemsMap.put(getCacheCollectionItemsKey(collectionId, orderByKey, filter, page), newItems);
    }

    /**
     * Builds the filter string from the price range and always forces a network refresh, even when
     * a cached page was just posted.
     */
    public void getCollectionItems(Context context, final String collectionId, final boolean auth, final int page,
                                   final OrderBy orderBy, long minPrice, long maxPrice) {
        final String filter = DiscoverApiHelper.buildFilter(null, minPrice, maxPrice);
        getCollectionItems(context, collectionId, auth, page, orderBy, filter, true);
    }

    /**
     * Posts cached items if they exist; fetches from the network unless cached items were posted and
     * forceRefresh is false.
     *
     * @param context      Context.
     * @param collectionId Id of the collection
     * @param auth         If current user have authentication to see collection items
     * @param orderBy      Order by
     * @param filter       This determines any filtering settings
     * @param page         Page number of getting collection items,
     */
    public void getCollectionItems(Context context, final String collectionId, final boolean auth, final int page,
                                   final OrderBy orderBy, final String filter, boolean forceRefresh) {

        // An empty cached list counts as a miss, so nothing is posted from cache and the request
        // is always made.
        ArrayList<CollectionItem> items = itemsMap.get(getCacheCollectionItemsKey(collectionId, orderBy.getKey(), filter, page));
        if (items != null && !items.isEmpty()) {
            BusProvider.getInstance().post(new ItemsForCollectionEvent(collectionId, page, items));
            if (!forceRefresh) {
                return;
            }
        }

        // When the collection already has a request pending, this call makes no request, and any
        // cached page posted above is all the caller receives.
        if (!isInOperation(getItemsKey(collectionId))) {
            setInOperation(getItemsKey(collectionId), true);
            DiscoverApiHelper.getItemsForCollection(context, collectionId, auth, page, orderBy, filter,
                    new Callback<MarketplaceCollectionContent>() {
                        @Override
                        public void success(MarketplaceCollectionContent data, Response response) {
                            setInOperation(getItemsKey(collectionId), false);
                            // Unknown items are removed before the list is cached and posted, so
                            // both the cache and listeners get the same filtered list.
                            DiscoverApiHelper.filterOutUnknown(data.getItems());
                            getInstance().setCollectionItems(collectionId, page, orderBy.getKey(), filter, data.getItems());
                            BusProvider.getInstance().post(new ItemsForCollectionEvent(collectionId, page, data.getItems()));
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            setInOperation(getItemsKey(collectionId), false);
                            // The failure event carries the collection id and page so listeners
                            // can tell which request failed.
                            BusProvider.getInstance().post(new ItemsForCollectionEvent(collectionId, page, false));
                        }
                    }
            );
        }
    }

    public boolean hasCollections() {
        return collections != null && !collections.isEmpty();
    }

    /**
     * Posts cached collections if they exist; fetches from the network unless cached collections were posted
     * and forceRefresh is false.
     *
     * @param context      Context.
     * @param forceRefresh If the network should be queried even when cached collections exist
     */
    public void getCollections(Context context, boolean forceRefresh) {
        // After clear the list is empty rather than null, which is treated like a missing cache
        // and leads to a fetch.
        if (collections != null && !collections.isEmpty()) {
            BusProvider.getInstance().post(new CollectionsEvent(collections, campaignCollections));
            if (!forceRefresh) {
                return;
            }
        }

        if (!isInOperation(getCollectionsKey())) {
            setInOperation(getCollectionsKey(), true);
            DiscoverApiHelper.getCollections(context, new Callback<ArrayList<Collection>>() {
                        @Override
                        public void success(ArrayList<Collection> newCollections, Response response) {
                            setInOperation(getCollectionsKey(), false);
                            // Auth is read when the response arrives, so a user who logs in or out
                            // meanwhile changes which collections are kept.
                            getInstance().setCollections(newCollections, UserManager.getInstance().hasUser());
                            BusProvider.getInstance().post(new CollectionsEvent(collections, campaignCollections));
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            setInOperation(getCollectionsKey(), false);
                            BusProvider.getInstance().post(new CollectionsEvent(false));
                        }
                    }
            );
        }
    }

    private void fetchItemsIfNeeded(Context context) {
        for (Collection collection : collections) {
            fetchCollectionItemsIfNeeded(context, collection);
        }
    }

    /**
     * Asks for page 1, the first sort order and no filter, without forcing a refresh, so a page
     * already cached under that key is only posted again, not refetched.
     * getCollectionItems(String) reads this same key.
     */
    public void fetchCollectionItemsIfNeeded(Context context, Collection collection) {
        // if collection requires items, we fetch here
        if (collection.requiresItems()) {
            getCollectionItems(context, collection.getId(), collection.needAuth(), 1, DiscoverApiHelper.COLLECTION_ORDER_BY[0], null, false);
        }
    }

    public Collection getCollection(String collectionId) {
        // Searches only the non-campaign list, so a campaign collection id returns null.
        if (collections != null) {
            for (Collection collection : collections) {
                if (collection.getId().equals(collectionId)) {
                    return collection;
                }
            }
        }
        return null;
    }

    public ArrayList<CollectionItem> getCollectionItems(String collectionId) {
        // Example key: "COLLECTIONS_PREFIX-42-<first order key>-none-1" for collection 42, the
        // default page written by fetchCollectionItemsIfNeeded.
        String key = getCacheCollectionItemsKey(collectionId, DiscoverApiHelper.COLLECTION_ORDER_BY[0].getKey(), null, 1);
        if (itemsMap == null || !itemsMap.containsKey(key) || itemsMap.get(key) == null) {
            return new ArrayList<>();
        } else {
            return itemsMap.get(key);
        }
    }

    /**
     * Clear all
     */
    public void clear() {
        // Fresh empty containers are created instead of nulls, so a request pending at clear time
        // no longer blocks a new one, and its success callback still writes its result into the
        // new maps.
        operationSet = new HashSet<>();
        itemsMap = new SimpleArrayMap<>();
        collections = new ArrayList<>();
        campaignCollections = new ArrayList<>();
        categoriesById = new SimpleArrayMap<>();
        subcategoriesById = new SimpleArrayMap<>();
    }

    public void fetchMarketplaceCategories() {
        // There is no cache check here; every call outside a pending request goes to the network.
        if (!isInOperation(getCategoriesKey())) {
            setInOperation(getCategoriesKey(), true);
            DiscoverApiHelper.getMarketplaceCategories(
                    new Callback<ArrayList<MarketplaceCategory>>() {
                        @Override
                        public void success(ArrayList<MarketplaceCategory> discoverCategories, Response response) {
                            setInOperation(getCategoriesKey(), false);
                            // The maps are rebuilt before the event is posted, so listeners can
                            // already use the hierarchy and subcategory lookups.
                            setCategories(discoverCategories);
                            BusProvider.getInstance().post(new MarketplaceCategoriesEvent(discoverCategories));
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            setInOperation(getCategoriesKey(), false);
                            BusProvider.getInstance().post(new MarketplaceCategoriesEvent(false));
                        }
                    }
            );
        }
    }

    public ArrayList<MarketplaceCategory> getMarketplaceSubCategories(MarketplaceCategory category) {
        // Returns an empty list when categories are not loaded or the category has no children;
        // order follows the order children appeared in the last category response.
        ArrayList<MarketplaceCategory> subCategories = new ArrayList<>();
        if (subcategoriesById != null) {
            ArrayList<String> subCategoryIds = subcategoriesById.get(category.getId());
            if (subCategoryIds != null) {
                for (String id : subCategoryIds) {
                    subCategories.add(categoriesById.get(id));
                }
            }
        }
        return subCategories;
    }

    /**
     * @return hierarchy of categories. Top-level is first and so on, if empty, category is top-level.
     */
    public ArrayList<MarketplaceCategory> getMarketplaceCategoryHierarchy(MarketplaceCategory category) {
        // Recurses from parent to parent and adds each parent after its own ancestors. Example: C
        // with parent B, B with parent A gives [A, B]; C itself is never included. The walk stops
        // at an empty parent id or a parent not in categoriesById.
        ArrayList<MarketplaceCategory> categories = new ArrayList<>();
        if (!TextUtils.isEmpty(category.getParentId())) {
            MarketplaceCategory parentCategory = categoriesById.get(category.getParentId());
            if (parentCategory != null) {
                categories.addAll(getMarketplaceCategoryHierarchy(parentCategory));
                categories.add(parentCategory);
            }
        }
        return categories;
    }

    /**
     * Builds the parent path shown above a category, such as "A > B" with image arrows; returns an
     * empty builder for an unknown id or a top-level category.
     */
    public CharSequence getParentCategoriesHierarchy(Context context, String categoryId, TextView txtView) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        MarketplaceCategory category = getMarketplaceCategory(categoryId);
        if (category != null) {
            ArrayList<MarketplaceCategory> parentCategories = getMarketplaceCategoryHierarchy(category);
            if (parentCategories != null && !parentCategories.isEmpty()) {

                int numParentCategories = parentCategories.size();

                // arrow drawable used as separator, sized and tinted to match the text
                Drawable imageDrawable = context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_white_18dp);
                if (imageDrawable != null) {
                    Paint.FontMetricsInt metrics = txtView.getPaint().getFontMetricsInt();
                    // The arrow is scaled to the line height while keeping its proportions.
                    // Example: an 18x18 drawable with ascent -30 and bottom 8 gets height 38 and
                    // width 18 * 38 / 18 = 38, placed from the ascent down to the bottom.
                    imageDrawable.setBounds(0, metrics.ascent, imageDrawable.getIntrinsicWidth() * (metrics.bottom - metrics.ascent) / imageDrawable.getIntrinsicHeight(), metrics.bottom);
                    // SRC_ATOP keeps the arrow's shape but paints it in the TextView's current
                    // text color.
                    imageDrawable.setColorFilter(txtView.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
                }


                for (int x = 0; x < numParentCategories; x++) {

                    builder.append(parentCategories.get(x).getName());

                    // Separators go only between names, so three parents give two arrows.
                    if (x + 1 < numParentCategories) {

                        builder.append(" ");

                        // The span covers the single space just appended, so that space is drawn
                        // as the arrow image.
                        builder.setSpan(
                                new ImageSpan(imageDrawable),
                                builder.length() - 1,
                                builder.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    }
                }
            }
        }
        return builder;
    }

    public boolean hasSubcategories(MarketplaceCategory category) {

        // Categories not yet loaded are reported as having no subcategories.
        if (subcategoriesById == null) {
            return false;
        }

        return subcategoriesById.containsKey(category.getId());
    }

    /**
     * A mapped category issues two requests: the mapped collection's items, delivered as an
     * ItemsForCollectionEvent for the collection id, and the category call below, whose products
     * are then ignored.
     */
    public void getMarketplaceCategoryItems(Context context, final String categoryId, final int page, final OrderBy orderBy, long minPrice, long maxPrice) {

        // Categories can have mappings to collections. If it has a mapping, the items come from the
        // collection items call and only the price percentiles come from the category call.
        boolean useCollectionLogic = false;
        String mappingCollectionId = ConfigManager.getInstance().findMappingCollectionId(categoryId);
        if (!TextUtils.isEmpty(mappingCollectionId)) {
            // Mapped collections are always requested without auth and with a forced refresh
            // through the price-filter overload.
            getCollectionItems(context, mappingCollectionId, false, page, orderBy, minPrice, maxPrice);
            useCollectionLogic = true;
        }

        // The key covers only the category id, so a request for another page or sort of a category
        // already loading makes no category request here.
        if (!isInOperation(getCategoryItemsKey(categoryId))) {
            setInOperation(getCategoryItemsKey(categoryId), true);

            final boolean finalUseCollectionLogic = useCollectionLogic;

            DiscoverApiHelper.getMarketplaceCategoryItems(categoryId, page, orderBy.getOrderBy(), orderBy.getOrder(), minPrice, maxPrice,
                    new Callback<MarketplaceCategoryContent>() {
                        @Override
                        public void success(MarketplaceCategoryContent data, Response response) {
                            setInOperation(getCategoryItemsKey(categoryId), false);
                            if (finalUseCollectionLogic) {
                                // This event carries only the price percentiles, since the items
                                // come from the collection call.
                                ItemsForMarketplaceCategoryEvent event = new ItemsForMarketplaceCategoryEvent(categoryId, data.getPricePercentiles());
                                BusProvider.getInstance().post(event);

                            } else {
                                ItemsForMarketplaceCategoryEvent event = new ItemsForMarketplaceCategoryEvent(categoryId, page, orderBy.getKey(), data.getProducts(), data.getPricePercentiles());
                                BusProvider.getInstance().post(event);
                            }

                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // The failure event has the same shape in both modes, including when
                            // only percentiles were wanted.
                            setInOperation(getCategoryItemsKey(categoryId), false);
                            BusProvider.getInstance().post(
                                    new ItemsForMarketplaceCategoryEvent(categoryId, page, orderBy.getKey(), false));
                        }
                    }
            );
        }
    }

    /**
     * Only ids are stored under each parent, so a child may appear in the list before its parent.
     * A null parent id marks a top-level category and adds no entry to subcategoriesById.
     */
    public void setCategories(ArrayList<MarketplaceCategory> newCategories) {
        categoriesById = new SimpleArrayMap<>();
        subcategoriesById = new SimpleArrayMap<>();
        for (MarketplaceCategory category : newCategories) {
            categoriesById.put(category.getId(), category);

            if (category.getParentId() != null) {
                if (!subcategoriesById.containsKey(category.getParentId())) {
                    subcategoriesById.put(category.getParentId(), new ArrayList<String>());
                }
                subcategoriesById.get(category.getParentId()).add(category.getId());
            }
        }
    }

    private String getItemsKey(String collectionId) {
        return ITEMS_PREFIX + collectionId;
    }

    private String getUserKey(String id) {
        return USER_PREFIX + id;
    }

    private String getCollectionsKey() {
        return COLLECTIONS_PREFIX;
    }

    private String getCategoryItemsKey(String categoryId) {
        return CATEGORY_ITEMS_PREFIX + categoryId;
    }

    private String getCategoriesKey() {
        return CATEGORIES_PREFIX;
    }

    private String getCacheCollectionItemsKey(String collectionId, String orderBy, String filter, int page) {
        // Example: collection 42, order key "k", no filter, page 3 gives
        // "COLLECTIONS_PREFIX-42-k-none-3"; a null filter and the text "none" produce the same
        // key.
        return COLLECTIONS_PREFIX + "-" + collectionId + "-" + orderBy + "-" + (filter == null ? "none" : filter) + "-" + page;
    }

    /**
     * Keeps only items that are products, in order; a null list gives an empty result.
     */
    public static ArrayList<Product> getProducts(ArrayList<CollectionItem> items) {
        ArrayList<Product> products = new ArrayList<>();
        if (items != null) {
            for (CollectionItem item : items) {
                if (item.isProduct()) {
                    products.add(item.getProduct());
                }
            }
        }
        return products;
    }

    public MarketplaceCategory getMarketplaceCategory(String categoryId) {
        // Returns null both before categories are loaded and for an unknown id.
        if (categoriesById == null) {
            return null;
        }
        return categoriesById.get(categoryId);
    }

}
