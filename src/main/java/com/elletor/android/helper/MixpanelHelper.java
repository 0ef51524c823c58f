/*
 * Sends app analytics to Mixpanel and defines the event names and property keys used for it. Event
 * names are built once, when the class loads, by joining a category and an action, such as "Cart"
 * and ": Open Cart". Callers build a JSONObject or Bundle of properties with the static builders
 * and pass it to track, which adds the "Mobile: " prefix before sending. start, identifyUser and
 * trackSignout manage the user's identity and super properties. A boolean flag in the
 * "MIXPANEL_SETUP" preferences, set by disable, makes the track, identify and increment methods do
 * nothing.
 */
package com.elletor.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.elletor.android.LoginActivity;
import com.elletor.android.consumer.model.Cart;
import com.elletor.android.consumer.model.CartPaymentMethod;
import com.elletor.android.consumer.model.Checkout;
import com.elletor.android.discover.model.Collection;
import com.elletor.android.discover.model.CollectionItem;
import com.elletor.android.discover.model.ProductAttributeType;
import com.elletor.android.insight.InsightTrackerManager;
import com.elletor.android.manager.LocaleManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Me;
import com.elletor.android.model.Product;
import com.elletor.android.model.Store;
import com.elletor.android.model.StoreCategory;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.model.User;
import com.elletor.android.model.Variation;
import com.elletor.android.model.VariationOptionType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and keeps no instance state. Each sending method gets the library's
 * shared MixpanelAPI instance for MIXPANEL_TOKEN through getInstance, so identity and super
 * properties set by one method are seen by the next.
 */
public class MixpanelHelper {

    /**
     * Token passed to every MixpanelAPI.getInstance call in this class, so events, people updates
     * and super properties all go to the same instance and project.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String DEV_MIXPANEL_TOKEN = "YOUR_MIXPANEL_DEV_TOKEN";
    private static final String PROD_MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    /**
     * Name of the private preferences file that holds the disable flag. disable, isDisabled and
     * trackSignout all open this same file.
     */
    private static final String MIXPANEL_SETUP = "MIXPANEL_SETUP";
    /**
     * Boolean key inside MIXPANEL_SETUP. When the key is missing it reads as false, so tracking is
     * on until disable has been called.
     */
    private static final String DISABLED = "MIXPANEL_DISABLED";

    /**
     * Added by track and incrementValue, so callers pass names without it; for example, HOME_LOAD
     * is sent as "Mobile: Home: Load".
     */
    public static final String MOBILE_PREFIX = "Mobile: ";

    /**
     * Category prefixes for event names. Some are public so callers can build their own names,
     * such as a category plus OPEN_PROFILE. A category with the same string as another leads to
     * the same event names.
     */
    public static final String CATEGORY_APP_SETTINGS = "App Settings";
    private static final String CATEGORY_EXPLORE = "Explore";
    public static final String CATEGORY_USER = "User";
    public static final String CATEGORY_SEARCH = "Search";
    private static final String CATEGORY_COLLECTION = "Collection";
    private static final String CATEGORY_PRODUCT = "Product";
    public static final String CATEGORY_PRODUCTS = "Product";
    public static final String CATEGORY_ORDERS = "Orders";
    public static final String CATEGORY_ORDER = "Order";
    private static final String CATEGORY_HOME = "Home";
    public static final String CATEGORY_INSIGHTS = "Insights";
    private static final String CATEGORY_HOME_SHOP = "Home Shop";
    public static final String CATEGORY_STATS = "Stats";
    private static final String CATEGORY_CHECKOUT = "Checkout";
    private static final String CATEGORY_START_STORE = "Start Store";
    private static final String CATEGORY_STORE = "Store";
    private static final String CATEGORY_CART = "Cart";
    private static final String CATEGORY_PURCHASES = "Purchases";
    public static final String CATEGORY_STORE_PRODUCTS = "Store Products";
    public static final String CATEGORY_PROFILE = "Profile";
    private static final String CATEGORY_DISCOVER = "Discover";
    private static final String CATEGORY_SIGNIN = "Signin";
    public static final String CATEGORY_SIGNUP = "Signup";
    public static final String CATEGORY_STORE_SETTINGS = "Store Settings";
    private static final String CATEGORY_PUSH = "Push";
    public static final String CATEGORY_ROUTER = "Router";
    private static final String CATEGORY_TERMS = "Terms";
    public static final String CATEGORY_SEARCH_AUTOSUGGEST = "Autosuggest";
    private static final String CATEGORY_RATE = "Rate Prompt";
    public static final String CATEGORY_RATE_PROMPT = "Rate Prompt";
    private static final String CATEGORY_MARKETPLACE_CATEGORY = "Marketplace Category";
    private static final String CATEGORY_EXCEPTION = "Exception";
    private static final String CATEGORY_DISCOUNTS = "Discounts";
    private static final String CATEGORY_ACTIVITY = "Activity";
    private static final String CATEGORY_INBOX = "Inbox";
    private static final String CATEGORY_TRANSLATE = "Translate";
    private static final String CATEGORY_INBOX_PROMOTIONS_WIZARD = "Inbox: Promotions: Wizard";
    private static final String CATEGORY_INBOX_PROMOTIONS = "Inbox: Promotions";
    public static final String CATEGORY_INBOX_SEGMENT_COMPOSE_ALERT_SEND = "Inbox: Segment: Compose: Alert: Send";
    public static final String CATEGORY_INBOX_SEGMENT_COMPOSE_ALERT_CANCEL = "Inbox: Segment: Compose: Alert: Cancel";
    private static final String CATEGORY_INBOX_SEGMENT_COMPOSE_ALERT = "Inbox: Segment: Compose: Alert";
    private static final String CATEGORY_INBOX_SEGMENT_COMPOSE = "Inbox: Segment: Compose";
    private static final String CATEGORY_INBOX_CHANNEL = "Inbox: Channel";
    private static final String CATEGORY_INBOX_MESSAGE = "Inbox: Message";

    /**
     * Full event names, each made of a category plus an action and fixed when the class loads; for
     * example, ACTIVITY_LOAD is "Activity: Load".
     */
    public static final String ACTIVITY_LOAD = CATEGORY_ACTIVITY + ": Load";
    public static final String ACTIVITY_OPEN_PRODUCT = CATEGORY_ACTIVITY + ": Open Product";
    public static final String ACTIVITY_OPEN_STORE = CATEGORY_ACTIVITY + ": Open Store";

    /**
     * These three are suffixes, not full names: each begins with ": " and needs a category in
     * front of it. STORE_OPEN_PRODUCT below joins them into "Store: Open Product".
     */
    public static final String OPEN_PROFILE = ": Open Profile";
    public static final String OPEN_STORE = ": Open Store";
    public static final String OPEN_PRODUCT = ": Open Product";

    /**
     * Cart event names, all starting with "Cart: ".
     */
    public static final String CART_OPEN_STORE = CATEGORY_CART + ": Open Store";
    public static final String CART_OPEN_PRODUCT = CATEGORY_CART + ": Open Product";
    public static final String CART_OPEN = CATEGORY_CART + ": Open Cart";
    public static final String CART_DELETE_ITEM = CATEGORY_CART + ": Delete Item";
    public static final String CART_DELETE = CATEGORY_CART + ": Delete Cart";

    public static final String CART_CHANGE_QUANTITY = CATEGORY_CART + ": Change Quantity";

    /**
     * Events sent from the home screen, one for each place it can open, plus its load event.
     */
    public static final String HOME_OPEN_CART = CATEGORY_HOME + ": Open Cart";
    public static final String HOME_OPEN_INSIGHTS = CATEGORY_HOME + ": Open Insights";
    public static final String HOME_OPEN_DISCOVER = CATEGORY_HOME + ": Open Discover";
    public static final String HOME_LOAD = CATEGORY_HOME + ": Load";
    public static final String HOME_OPEN_STATS = CATEGORY_HOME + ": Open Stats";
    public static final String HOME_OPEN_SEARCH = CATEGORY_HOME + ": Open Search";
    public static final String HOME_OPEN_HOME_SHOP = CATEGORY_HOME + ": Open Home Shop";
    public static final String HOME_OPEN_MY_PURCHASES = CATEGORY_HOME + ": Open Purchases";

    /**
     * Events from the home shop screen, each formed as "Home Shop: " plus an action.
     */
    public static final String HOME_SHOP_SHOW = CATEGORY_HOME_SHOP + ": Show";
    public static final String HOME_SHOP_PREVIEW_STORE = CATEGORY_HOME_SHOP + ": Preview Store";
    public static final String HOME_SHOP_REVIEW_USER = CATEGORY_HOME_SHOP + ": Open Review User";
    public static final String HOME_SHOP_REVIEW_ORDER = CATEGORY_HOME_SHOP + ": Open Review Order";
    public static final String HOME_SHOP_SEE_ORDER = CATEGORY_HOME_SHOP + ": Open Order";
    public static final String HOME_SHOP_ALL_ORDERS = CATEGORY_HOME_SHOP + ": Open All Orders";
    public static final String HOME_SHOP_MORE_INSIGHTS = CATEGORY_HOME_SHOP + ": Open Insights";
    public static final String HOME_SHOP_CLICK_GRAPH = CATEGORY_HOME_SHOP + ": Click Graph";

    public static final String STATS_SHOW = CATEGORY_STATS + ": Show";
    public static final String INSIGHTS_SHOW = CATEGORY_INSIGHTS + ": Show";
    public static final String INSIGHTS_SELECT_DATE_RANGE = CATEGORY_INSIGHTS + ": Select Date Range";

    /**
     * Sent by trackStoreLoad together with a "Store ID" property from getStoreParams.
     */
    public static final String EVENT_STORE_LOAD = CATEGORY_STORE + ": Load";

    /**
     * Built from the OPEN_PRODUCT suffix, so its value is "Store: Open Product".
     */
    public static final String STORE_OPEN_PRODUCT = CATEGORY_STORE + OPEN_PRODUCT;
    public static final String STORE_LOAD_MORE = CATEGORY_STORE + ": Load More";
    public static final String STORE_OPEN_SIMILAR = CATEGORY_STORE + ": Open Similar";
    public static final String STORE_OPEN_NAVIGATION = CATEGORY_STORE + ": Open Navigation";
    public static final String STORE_START_STORE = CATEGORY_STORE + ": Start Store";
    public static final String STORE_OPEN_SHARE = CATEGORY_STORE + ": Open Share";
    public static final String STORE_FOLLOW = CATEGORY_STORE + ": Follow";
    public static final String STORE_UNFOLLOW = CATEGORY_STORE + ": Unfollow";
    public static final String STORE_FOLLOW_PROMPT = CATEGORY_STORE + ": Follow Prompt";
    public static final String STORE_FOLLOWS = CATEGORY_STORE + ": Open Follows";

    public static final String STORE_PRODUCTS_SHOW = CATEGORY_STORE_PRODUCTS + ": Show";

    /**
     * Order events use the category "Order", but ORDERS_SHOW uses the plural "Orders", so it is
     * sent as "Orders: Show".
     */
    public static final String ORDER_SHOW = CATEGORY_ORDER + ": Show";
    public static final String ORDER_NEW_NOTE = CATEGORY_ORDER + ": Add Internal Note";
    public static final String ORDER_DELETE_NOTE = CATEGORY_ORDER + ": Delete Internal Note";
    public static final String ORDER_CALL_CUSTOMER = CATEGORY_ORDER + ": Call Customer";
    public static final String ORDER_MAIL_CUSTOMER = CATEGORY_ORDER + ": Mail Customer";
    public static final String ORDER_SHIP = CATEGORY_ORDER + ": Ship";
    public static final String ORDER_SEARCH = CATEGORY_ORDER + ": Search";
    public static final String ORDERS_SHOW = CATEGORY_ORDERS + ": Show";

    /**
     * Checkout event names. Their property objects usually come from getCheckoutSubmitParam,
     * getCheckoutCompleteParam, getCheckoutPaymentParams or getPromoCodeParam.
     */
    public static final String CHECKOUT_SUBMIT = CATEGORY_CHECKOUT + ": Submit";
    public static final String CHECKOUT_ERROR = CATEGORY_CHECKOUT + ": Error";
    public static final String CHECKOUT_CANCEL = CATEGORY_CHECKOUT + ": Cancel";
    public static final String CHECKOUT_COMPLETE = CATEGORY_CHECKOUT + ": Complete";
    public static final String CHECKOUT_TERMS = CATEGORY_CHECKOUT + ": Show Terms and Conditions";
    public static final String CHECKOUT_PRIVACY = CATEGORY_CHECKOUT + ": Show Privacy Policy";
    public static final String CHECKOUT_ADD_CREDIT_CARD = CATEGORY_CHECKOUT + ": Add Credit Card";
    public static final String CHECKOUT_CHANGE_SHIPPING = CATEGORY_CHECKOUT + ": Change Shipping Method";
    public static final String CHECKOUT_CHANGE_PAYMENT = CATEGORY_CHECKOUT + ": Change Payment Method";
    public static final String CHECKOUT_EDIT_ADDRESS = CATEGORY_CHECKOUT + ": Edit Shipping Address";
    public static final String CHECKOUT_ADD_PROMO = CATEGORY_CHECKOUT + ": Add Promo Code";


    /**
     * Terms events. trackTermsType takes one of these as its flow argument and sends it with a
     * single "Type" property.
     */
    public static final String TERMS_PREVIEW_TERMS = CATEGORY_TERMS + ": Preview Terms";
    public static final String TERMS_SAVE = CATEGORY_TERMS + ": Save";
    public static final String TERMS_SHOW_OPTIONS = CATEGORY_TERMS + ": Show Options";
    public static final String TERMS_PREVIEW_RETURN_POLICY = CATEGORY_TERMS + ": Preview Return Policy";

    /**
     * Product events. EVENT_PRODUCT_LOAD is the one trackProductLoad sends.
     */
    public static final String PRODUCT_OPEN_SHARE = CATEGORY_PRODUCT + ": Open Share";
    public static final String PRODUCT_OPEN_SIMILAR = CATEGORY_PRODUCT + ": Open Similar";
    public static final String PRODUCT_LIKE = CATEGORY_PRODUCT + ": Like";
    public static final String PRODUCT_UNLIKE = CATEGORY_PRODUCT + ": Unlike";
    public static final String PRODUCT_TERMS = CATEGORY_PRODUCT + ": Show Terms and Conditions";
    public static final String PRODUCT_LIKES = CATEGORY_PRODUCT + ": Open Likes";
    public static final String EVENT_PRODUCT_LOAD = CATEGORY_PRODUCT + ": Load";
    public static final String PRODUCT_BUY = CATEGORY_PRODUCT + ": Buy";
    public static final String PRODUCT_SELECT_VARIATION = CATEGORY_PRODUCT + ": Select Variation";
    public static final String PRODUCT_RETURN_POLICY = CATEGORY_PRODUCT + ": Show Return Policy";
    public static final String PRODUCT_GALLERY = CATEGORY_PRODUCT + ": Gallery";
    /**
     * Gallery events add a third level to the name, giving "Product: Gallery: Show";
     * getShowGalleryParam makes their image index property.
     */
    public static final String PRODUCT_GALLERY_SHOW = CATEGORY_PRODUCT + ": Gallery: Show";
    public static final String PRODUCT_GALLERY_SWIPE = CATEGORY_PRODUCT + ": Gallery: Swipe";
    public static final String PRODUCT_GALLERY_CLOSE = CATEGORY_PRODUCT + ": Gallery: Close";

    /**
     * Discover events. Their properties usually come from the createDiscover overloads.
     */
    public static final String DISCOVER_VIEW_ALL = CATEGORY_DISCOVER + ": View All";
    public static final String DISCOVER_SHOW_MORE = CATEGORY_DISCOVER + ": Show More";
    public static final String DISCOVER_CAMPAIGN_SWIPE = CATEGORY_DISCOVER + ": Campaign Swipe";
    public static final String DISCOVER_OPEN_ITEM = CATEGORY_DISCOVER + ": Open Item";
    public static final String DISCOVER_PREVIEW = CATEGORY_DISCOVER + ": Preview";

    /**
     * Profile events, each built as "Profile: " plus an action.
     */
    public static final String PROFILE_EDIT = CATEGORY_PROFILE + ": Edit";
    public static final String PROFILE_SAVE = CATEGORY_PROFILE + ": Save";
    public static final String PROFILE_CANCEL = CATEGORY_PROFILE + ": Cancel";
    public static final String PROFILE_EDIT_ADDRESS = CATEGORY_PROFILE + ": Edit Address";
    public static final String PROFILE_SHOW = CATEGORY_PROFILE + ": Show";
    public static final String PROFILE_TOS_SHOW = CATEGORY_PROFILE + ": ToS Show";
    public static final String PROFILE_TOS_ACCEPT = CATEGORY_PROFILE + ": ToS Accept";
    public static final String PROFILE_CHANGE_PASSWORD = CATEGORY_PROFILE + ": Change Password";
    public static final String PROFILE_CHANGE_VIEW = CATEGORY_PROFILE + ": Change View";
    public static final String PROFILE_OPEN_SETTINGS = CATEGORY_PROFILE + ": Open Settings";
    public static final String PROFILE_FOLLOW = CATEGORY_PROFILE + ": Follow";
    public static final String PROFILE_UNFOLLOW = CATEGORY_PROFILE + ": Unfollow";

    /**
     * Purchase events. The popup variants add further levels such as ": Popup: Receipt".
     */
    public static final String PURCHASES_SHOW = CATEGORY_PURCHASES + ": Show";
    public static final String PURCHASES_SHOW_POPUP = CATEGORY_PURCHASES + ": Show: Popup";
    public static final String PURCHASES_SHOW_POPUP_RECEIPT = CATEGORY_PURCHASES + ": Show: Popup: Receipt";
    public static final String PURCHASES_SHOW_POPUP_STORE = CATEGORY_PURCHASES + ": Show: Popup: Store";
    public static final String PURCHASES_SHOW_POPUP_CONTACT = CATEGORY_PURCHASES + ": Show: Popup: Contact";
    public static final String PURCHASES_SHOW_TRACKING = CATEGORY_PURCHASES + ": Show: Tracking";
    public static final String PURCHASES_SHOW_STORE = CATEGORY_PURCHASES + ": Show: Store";


    /**
     * CATEGORY_PRODUCTS holds the string "Product", so these names start with "Product: ";
     * PRODUCTS_SHOW, for example, is "Product: Show".
     */
    public static final String PRODUCTS_SHOW = CATEGORY_PRODUCTS + ": Show";
    public static final String PRODUCTS_ADD = CATEGORY_PRODUCTS + ": Add";
    public static final String PRODUCTS_NEW = CATEGORY_PRODUCTS + ": New";
    public static final String PRODUCTS_SEARCH = CATEGORY_PRODUCTS + ": Search";
    public static final String PRODUCTS_DELETE = CATEGORY_PRODUCTS + ": Delete";
    public static final String PRODUCTS_UPDATE = CATEGORY_PRODUCTS + ": Update";
    public static final String PRODUCTS_ATTRIBUTE = CATEGORY_PRODUCTS + ": Select Attribute";
    public static final String PRODUCTS_ATTRIBUTE_REMOVE = CATEGORY_PRODUCTS + ": Remove Attribute";
    public static final String PRODUCTS_DUPLICATE = CATEGORY_PRODUCTS + ": Duplicate";
    public static final String PRODUCTS_ADD_OPTION = CATEGORY_PRODUCTS + ": Add Option";
    public static final String PRODUCTS_VARIATION_EDIT_OPTION = CATEGORY_PRODUCTS + ": Variation: Edit Option";
    public static final String PRODUCTS_EDIT_OPTION = CATEGORY_PRODUCTS + ": Edit Option";
    public static final String PRODUCTS_REMOVE_OPTION = CATEGORY_PRODUCTS + ": Remove Option";

    /**
     * Store settings events; some of their constant names begin with CATEGORY_ even though they
     * are full event names.
     */
    public static final String SHOP_SETTINGS_SHOW = CATEGORY_STORE_SETTINGS + ": Show";
    public static final String CATEGORY_STORE_SETTINGS_SAVE_NAME = CATEGORY_STORE_SETTINGS + ": Save Name";
    public static final String CATEGORY_STORE_SETTINGS_SAVE_WALLPAPER = CATEGORY_STORE_SETTINGS + ": Save Wallpaper";
    public static final String CATEGORY_STORE_SETTINGS_SAVE_DESCRIPTION = CATEGORY_STORE_SETTINGS + ": Save Description";
    public static final String STORE_SETTINGS_SET_OFFLINE = CATEGORY_STORE_SETTINGS + ": Set Store Offline";
    public static final String STORE_SETTINGS_SET_ONLINE = CATEGORY_STORE_SETTINGS + ": Set Store Online";

    public static final String NOTIFICATIONS_CHANGED = CATEGORY_APP_SETTINGS + ": Set Notifications";


    /**
     * Sign-in events. trackSignin sends SIGNIN_SIGNIN, trackSignup sends SIGNIN_SIGNUP, and
     * identifyUserAndLinkPreviousDistinctId sends SIGNIN_LINK.
     */
    public static final String SIGNIN_BTN_PRESSED = CATEGORY_SIGNIN + ": Signin Button Pressed";
    public static final String SIGNIN_FORGOT_PASSWORD = CATEGORY_SIGNIN + ": Forgot Password";
    public static final String SIGNIN_SIGNIN = CATEGORY_SIGNIN + ": Signin";
    public static final String SIGNIN_LINK = CATEGORY_SIGNIN + ": Link";
    public static final String SIGNIN_LINKING_SERVICE_FAILED = CATEGORY_SIGNIN + ": Linking Service Failed";
    public static final String SIGNIN_LINKING_SERVICE_SUCCEEDED = CATEGORY_SIGNIN + ": Linking Service Succeeded";
    public static final String SIGNIN_SIGNUP = CATEGORY_SIGNIN + ": Signup";
    public static final String SIGNIN_SELECT_FIELD = CATEGORY_SIGNIN + ": Select Field";

    /**
     * Signup flow events under "Signup: ". The signup result event, however, is SIGNIN_SIGNUP in
     * the Signin category.
     */
    public static final String SIGNUP_LANDING = CATEGORY_SIGNUP + ": Landing";
    public static final String SIGNUP_CREDENTIALS = CATEGORY_SIGNUP + ": Credentials";
    public static final String SIGNUP_INFO = CATEGORY_SIGNUP + ": Info";
    public static final String SIGNUP_FACEBOOK_BTN_PRESSED = CATEGORY_SIGNUP + ": Facebook Button Pressed";
    public static final String SIGNUP_GOOGLE_BTN_PRESSED = CATEGORY_SIGNUP + ": Google Button Pressed";
    public static final String SIGNUP_SIGNUP_BTN_PRESSED = CATEGORY_SIGNUP + ": Signup Button Pressed";
    public static final String SIGNUP_DONE_BTN_PRESSED = CATEGORY_SIGNUP + ": Done Button Pressed";
    public static final String SIGNUP_VALIDATION_FAILED = CATEGORY_SIGNUP + ": Validation Failed";
    public static final String SIGNUP_START_SHOP = CATEGORY_SIGNUP + ": Start Shop";
    public static final String SIGNUP_SELECT_FIELD = CATEGORY_SIGNUP + ": Select Field";
    public static final String SIGNUP_SKIP = CATEGORY_SIGNUP + ": Skip";

    /**
     * Router events. Their properties usually come from the getOpen...Params builders below.
     */
    public static final String ROUTER_OPEN_URL = CATEGORY_ROUTER + ": Open: URL";
    public static final String ROUTER_USER = CATEGORY_ROUTER + ": User";
    public static final String ROUTER_ORDERS = CATEGORY_ROUTER + ": Orders";
    public static final String ROUTER_ORDER = CATEGORY_ROUTER + ": Order";
    public static final String ROUTER_PRODUCT = CATEGORY_ROUTER + ": Product";
    public static final String ROUTER_STORE = CATEGORY_ROUTER + ": Store";
    public static final String ROUTER_COLLECTION = CATEGORY_ROUTER + ": Collection";
    public static final String ROUTER_ACTIVITY = CATEGORY_ROUTER + ": Activity";

    public static final String ROUTER_OPEN = CATEGORY_ROUTER + ": Open";

    /**
     * Search events. createSearchChangeViewParams and createFilterParams make properties for the
     * view and filter changes.
     */
    public static final String SEARCH_PERFORM = CATEGORY_SEARCH + ": Perform";
    public static final String SEARCH_OPEN_FILTER = CATEGORY_SEARCH + ": Open Filter";
    public static final String SEARCH_CHANGE_FILTER = CATEGORY_SEARCH + ": Change Filter";
    public static final String SEARCH_CHANGE_VIEW = CATEGORY_SEARCH + ": Change View";
    public static final String SEARCH_CANCEL = CATEGORY_SEARCH + ": Cancel";

    /**
     * Autosuggest events. Their category is a single word, so the names are "Autosuggest: Perform"
     * and "Autosuggest: Open item".
     */
    public static final String SEARCH_AUTOSUGGEST_PERFORM = CATEGORY_SEARCH_AUTOSUGGEST + ": Perform";
    public static final String SEARCH_AUTOSUGGEST_OPEN_ITEM = CATEGORY_SEARCH_AUTOSUGGEST + ": Open item";

    public static final String EXPLORE_SIDE_NAVIGATION = CATEGORY_EXPLORE + ": Side Navigation";
    public static final String EXPLORE_SHOW_ITEM = CATEGORY_EXPLORE + ": Show Item";
    public static final String EXPLORE_BACK = CATEGORY_EXPLORE + ": Back";

    public static final String MARKETPLACE_CATEGORY_OPEN_ITEM = CATEGORY_MARKETPLACE_CATEGORY + ": Open Item";
    public static final String MARKETPLACE_CATEGORY_OPEN_FILTER = CATEGORY_MARKETPLACE_CATEGORY + ": Open Filter";
    public static final String MARKETPLACE_CATEGORY_CHANGE_FILTER = CATEGORY_MARKETPLACE_CATEGORY + ": Change Filter";

    public static final String COLLECTION_OPEN_ITEM = CATEGORY_COLLECTION + ": Open Item";

    /**
     * Rate prompt events; createRateJson records the answer and the event for them.
     */
    public static final String RATE_PROMPT_LOVE = CATEGORY_RATE_PROMPT + ": Like";
    public static final String RATE_PROMPT_RATE_ACCEPT = CATEGORY_RATE_PROMPT + ": Accept";
    public static final String RATE_PROMPT_RATE_DECLINE = CATEGORY_RATE_PROMPT + ": Decline";
    public static final String RATE_PROMPT_FEEDBACK = CATEGORY_RATE_PROMPT + ": Feedback";

    public static final String EXCEPTION_MISSING_CURRENCY = CATEGORY_EXCEPTION + ": Missing currency";

    /**
     * trackSignout sends this while the user is still identified, before it clears super
     * properties.
     */
    public static final String USER_SIGNOUT = CATEGORY_USER + ": Signout";

    public static final String START_STORE_GET_STARTED = CATEGORY_START_STORE + ": Get Started";
    public static final String START_STORE_SUCCESS = CATEGORY_START_STORE + ": Success";
    public static final String START_STORE_FAILURE = CATEGORY_START_STORE + ": Failure";
    public static final String START_STORE_MENU_PRESS = CATEGORY_START_STORE + ": Menu Pressed";

    /**
     * Discount events. createStoreDiscountParams makes the store and discount id for them.
     */
    public static final String DISCOUNTS_SHOW = CATEGORY_DISCOUNTS + ": Show";
    public static final String DISCOUNTS_ADD_SHOW = CATEGORY_DISCOUNTS + ": Add: Show";
    public static final String DISCOUNTS_ADD = CATEGORY_DISCOUNTS + ": Add";
    public static final String DISCOUNTS_ADD_CREATE = CATEGORY_DISCOUNTS + ": Add: Create";
    public static final String DISCOUNTS_UPDATE_SHOW = CATEGORY_DISCOUNTS + ": Update: Show";
    public static final String DISCOUNTS_UPDATE = CATEGORY_DISCOUNTS + ": Update";
    public static final String DISCOUNTS_UPDATE_SAVE = CATEGORY_DISCOUNTS + ": Update: Save";

    /**
     * Inbox events. Some use the plain "Inbox" category, while others use the longer "Inbox:
     * Channel" or "Inbox: Message" categories.
     */
    public static final String INBOX_SHOW = CATEGORY_INBOX + ": Show";
    public static final String INBOX_SHOW_BOTTOM_SHEET = CATEGORY_INBOX + ": Show: Bottom Sheet";

    public static final String INBOX_SHOW_CHANNEL = CATEGORY_INBOX_CHANNEL + ": Show";
    public static final String INBOX_SHOW_CHANNEL_BOTTOM_SHEET = CATEGORY_INBOX_CHANNEL + ": Show: Bottom Sheet";
    public static final String INBOX_FOLLOWER_OPEN = CATEGORY_INBOX + ": Follower: Open";
    public static final String INBOX_FOLLOWER_SEND_DISCOUNT = CATEGORY_INBOX + ": Follower: Send Discount";

    public static final String INBOX_MESSAGE_PRODUCT_CART = CATEGORY_INBOX + ": Message: Product: Cart";
    public static final String INBOX_MESSAGE_DISCOUNT_COPY = CATEGORY_INBOX + ": Message: Discount: Copy";
    public static final String INBOX_MESSAGE_SEND = CATEGORY_INBOX + ": Message: Send";

    public static final String INBOX_MUTE_CHANNEL = CATEGORY_INBOX_CHANNEL + ": Mute";
    public static final String INBOX_UNMUTE_CHANNEL = CATEGORY_INBOX_CHANNEL + ": Unmute";

    public static final String INBOX_MESSAGE_READ = CATEGORY_INBOX_MESSAGE + ": Read";
    public static final String INBOX_PROMOTIONS_SHOW = CATEGORY_INBOX_PROMOTIONS + ": Show";
    public static final String INBOX_PROMOTION_SHOW_PROMOTION = CATEGORY_INBOX_PROMOTIONS + ": Show: Promotion";

    /**
     * Promotion wizard steps, each under the long category "Inbox: Promotions: Wizard".
     */
    public static final String INBOX_PROMOTIONS_NEW = CATEGORY_INBOX_PROMOTIONS + ": New";
    public static final String INBOX_PROMOTIONS_WIZARD_CONTENT = CATEGORY_INBOX_PROMOTIONS_WIZARD + ": Content";
    public static final String INBOX_PROMOTIONS_WIZARD_PREVIEW = CATEGORY_INBOX_PROMOTIONS_WIZARD + ": Preview";
    public static final String INBOX_PROMOTIONS_WIZARD_SEGMENT = CATEGORY_INBOX_PROMOTIONS_WIZARD + ": Segment";
    public static final String INBOX_PROMOTIONS_WIZARD_TYPE = CATEGORY_INBOX_PROMOTIONS_WIZARD + ": Type";


    /**
     * Joins two categories with ": ", giving "Translate: Inbox: Message";
     * createInboxMessageTranslateParam makes its properties.
     */
    public static final String TRANSLATE_INBOX_MESSAGE = CATEGORY_TRANSLATE + ": "+ CATEGORY_INBOX_MESSAGE;

    /**
     * Used as an event name part and also as the property key that createOnboardingParam writes.
     * ONBOARDING_EDIT_STEP therefore becomes "Onboarding: Edit Step".
     */
    public static final String ONBOARDING_STEP = "Step";
    public static final String ONBOARDING_CONTINUE = "Onboarding: Continue";
    public static final String ONBOARDING_EDIT_STEP = "Onboarding: Edit " + ONBOARDING_STEP;

    /* Properties */
    public static final String PARAM_BLANK = "Blank";
    /**
     * Property keys and values for event property objects. Several constants share one string:
     * PARAM_USERNAME and PARAM_FIELD_USERNAME are both "Username", and PARAM_INDEX and
     * PARAM_COLLECTION_INDEX are both "Index". Writing both into one object leaves only the last
     * value.
     */
    public static final String PARAM_NEW = "New";
    public static final String PARAM_AMOUNT = "Amount";
    public static final String PARAM_CURRENCY = "Currency";
    public static final String PARAM_DISCOUNT = "Discount";
    public static final String PARAM_DISCOUNT_ID = "Discount ID";
    public static final String PARAM_PAYMENT_METHOD = "Payment Method";
    public static final String PARAM_VIEW = "View";
    private static final String PARAM_AVAILABLE_OPTIONS = "Available Options";
    public static final String PARAM_PROFILE_USER_ID = "Profile User ID";
    public static final String PARAM_PROFILE_VIEW_FOLLOWER = "Follower";
    public static final String PARAM_PROFILE_VIEW_FOLLOWING = "Following";
    public static final String PARAM_PROFILE_VIEW_PRODUCTS = "Products";
    public static final String PARAM_PROFILE_VIEW_STORES = "Stores";
    public static final String PARAM_SEARCH_VIEW_STORE = "Store";
    public static final String PARAM_SEARCH_VIEW_PRODUCT = "Product";
    public static final String PARAM_SEARCH_VIEW_PEOPLE = "People";
    public static final String PARAM_SUCCESS = "Success";
    public static final String PARAM_ERROR = "Error";
    public static final String PARAM_ERROR_CODE = "Error Code";
    public static final String PARAM_RESET = "Reset Password";
    public static final String PARAM_SERVICE = "Service";
    public static final String PARAM_SOURCE = "Source";
    public static final String PARAM_LOGGED_IN = "Logged in";
    public static final String PARAM_USERNAME = "Username";
    public static final String PARAM_BIO = "Bio";
    public static final String PARAM_LINK = "URL";
    public static final String PARAM_TERM = "Term";

    public static final String PARAM_AVATAR = "Avatar";
    public static final String PARAM_PRODUCT_INDEX = "Product Index";
    public static final String PARAM_SOURCE_SEARCH = "Search";
    public static final String PARAM_WALLPAPER = "Wallpaper";
    public static final String PARAM_PRODUCT_ID = "Product ID";
    public static final String PARAM_CATEGORY_ID = "Category ID";
    public static final String PARAM_NAVIGATION_ID = "Navigation ID";
    public static final String PARAM_PARENT_ID = "Parent ID";
    public static final String PARAM_LEVEL_INDEX = "Level Index";
    public static final String PARAM_USER_ID = "User ID";
    public static final String PARAM_IMAGE_INDEX = "Image Index";
    public static final String PARAM_STORE_ID = "Store ID";
    public static final String PARAM_OPTION_ID = "Option ID";
    public static final String PARAM_OPTION_NAME = "Option Name";
    public static final String PARAM_OPTION_VALUE = "Option Value";
    public static final String PARAM_COLLECTION_TITLE = "Collection Title";
    public static final String PARAM_COLLECTION_ID = "Collection ID";
    public static final String PARAM_COLLECTION_ITEM_ID = "Collection Item ID";
    public static final String PARAM_COLLECTION_LAYOUT = "Layout";
    public static final String PARAM_COLLECTION_INDEX = "Index";
    public static final String PARAM_COLLECTION_CONTENT = "Content";

    /**
     * Discover item types, passed by callers as the Type attribute to createDiscover(collection,
     * attribute).
     */
    public static final String PARAM_DISCOVER_TYPE_CONTENT = "Content";
    public static final String PARAM_DISCOVER_TYPE_FOOTER = "Footer";
    public static final String PARAM_DISCOVER_TYPE_HEADER = "Header";
    public static final String PARAM_DISCOVER_TYPE_STATIC = "Static";

    public static final String PARAM_CART_ITEM_ID = "Cart Item ID";

    /**
     * Keys written by createAttributeJson for a selected product attribute.
     */
    public static final String PARAM_ATTRIBUTE_CLASS = "Attribute Class";
    public static final String PARAM_ATTRIBUTE_ID = "Attribute ID";
    public static final String PARAM_ATTRIBUTE_VALUE = "Attribute Value";

    /**
     * Field names that are values of PARAM_FIELD_NAME in the sign-in and signup select-field
     * events.
     */
    public static final String PARAM_FIELD_NAME = "Field name";
    public static final String PARAM_FIELD_PASSWORD = "Password";
    public static final String PARAM_FIELD_EMAIL = "Email";
    public static final String PARAM_FIELD_USERNAME = "Username";
    public static final String PARAM_FIELD_FULL_NAME = "Full Name";

    /**
     * Inbox keys and origin labels. getInboxChannelParam writes PARAM_ORIGIN_ID and
     * PARAM_ORIGIN_TYPE, and the origin constants serve as values.
     */
    public static final String PARAM_CHANNEL_ID = "Channel ID";
    public static final String PARAM_MESSAGE_ID = "Message ID";
    public static final String PARAM_ORIGIN = "Origin";
    public static final String PARAM_ORIGIN_ID = "Origin ID";
    public static final String PARAM_ORIGIN_TYPE = "Origin Type";
    public static final String PARAM_ORIGIN_INBOX = "Inbox";
    public static final String PARAM_ORIGIN_INBOX_CHANNEL = "Channel";
    public static final String PARAM_ORIGIN_STORE = "Store";
    public static final String PARAM_ORIGIN_PRODUCT = "Product";
    public static final String PARAM_SOURCE_ID = "Source ID";
    public static final String PARAM_ORIGIN_CART_LIST = "Cart List";
    public static final String PARAM_ORIGIN_ORDER = "Order";
    public static final String PARAM_SENDER_TYPE = "Sender Type";

    /**
     * Values for the "Type" key. The createDiscover overloads and getCollectionItemParam write the
     * product, store and user labels.
     */
    public static final String PARAM_TYPE_PRODUCT = "Product";
    public static final String PARAM_TYPE_COLLECTION = "Collection";
    public static final String PARAM_TYPE_STORE = "Store";
    public static final String PARAM_TYPE_USER = "User";
    public static final String PARAM_TYPE_EMAIL = "Email";
    public static final String PARAM_ANSWER = "Answer";
    public static final String PARAM_EVENT = "Event";
    public static final String PARAM_TYPE = "Type";
    public static final String PARAM_QUANTITY = "Quantity";
    public static final String PARAM_ITEM_COUNT = "Item Count";
    public static final String PARAM_SHOW_VARIATIONS = "Did Show Variations";
    public static final String PARAM_VARIATION_COUNT = "Variation Count";
    public static final String PARAM_INDEX = "Index";
    public static final String PARAM_IMAGE = "Image";

    public static final String PARAM_NOTIFICATIONS = "Notifications Enabled";

    /**
     * Unlike the other keys, this one is lower case.
     */
    public static final String PARAM_URI = "uri";

    public static final String PARAM_FULL_NAME = "Full Name";
    public static final String PARAM_TOKEN = "Token";
    public static final String PARAM_ORDER_TOKEN = "Order Token";
    public static final String PARAM_ORDER_ID = "Order ID";
    public static final String PARAM_CODE = "Code";
    public static final String PARAM_CART_TOKEN = "Cart Token";
    public static final String PARAM_SUBDOMAIN = "Subdomain";
    public static final String PARAM_PAGE = "Page";
    private static final String PARAM_SLUG = "Slug";
    public static final String PARAM_TITLE = "Title";
    public static final String PARAM_FILTER = "Filter";
    public static final String PARAM_FILTER_CATEGORY = "Category";
    public static final String PARAM_FILTER_ORDER = "Order";
    public static final String PARAM_FILTER_PRICE = "Price";
    public static final String PARAM_FILTER_ID = "Filter ID";
    public static final String PARAM_FILTER_VALUE = "Filter Value";

    public static final String PARAM_MODULE_NAME = "Module Name";
    public static final String PARAM_STORE_COUNT = "Store Count";

    /**
     * Source labels. Some of them are what getSourceParam returns for its numeric codes.
     */
    public static final String PARAM_SOURCE_COLLECTION = "Collection";
    public static final String PARAM_SOURCE_HOME = "Home";
    public static final String PARAM_SOURCE_STORE = "Store";
    public static final String PARAM_SOURCE_DISCOVER = "Discover";
    public static final String PARAM_SOURCE_PRODUCT = "Product";
    public static final String PARAM_SOURCE_RELATED_STORE = "Related Store";
    public static final String PARAM_SOURCE_PROFILE = "Profile";
    public static final String PARAM_SIMILAR_ID = "Similar ID";
    /**
     * People property names. incrementValue takes them and adds the "Mobile: " prefix.
     */
    public static final String USER_PURCHASE_COUNT = "Purchase Count";
    public static final String USER_PURCHASE_AMOUNT = "Purchase Total For Currency: {currency}";
    public static final String USER_GALLERY_SEEN = "Gallery Images Seen";
    public static final String USER_PRODUCTS_SEEN = "Products seen";
    public static final String USER_STORES_SEEN = "Stores seen";
    public static final String USER_PRODUCTS_LIKED = "Liked Products";
    public static final String USER_STORES_FOLLOWED = "Followed Stores";

    /**
     * Values that identifyUser stores under SUPER_PROPERTY_USER_TYPE: merchant when the user has
     * at least one store, otherwise consumer.
     */
    public static final String USER_TYPE_CONSUMER = "Consumer";
    public static final String USER_TYPE_MERCHANT = "Merchant";

    public static final String PARAM_CLOSE = "Close Action";

    /**
     * getShareParam(JSONObject, ResolveInfo) fills this with the package name of the chosen share
     * target.
     */
    public static final String PARAM_ACTIVITY_ID = "Activity ID";
    public static final String PARAM_SCROLL_ACTIVITY = "Scroll Activity";

    public static final String PARAM_SEGEMENT_ID = "Segment ID";

    /**
     * Super property keys. start registers SUPER_PROPERTY_LANGUAGE, and identifyUser registers the
     * user id, store ids and user type. SUPER_PROPERTY_USER_ID has the same string as
     * PARAM_USER_ID.
     */
    public static final String SUPER_PROPERTY_LANGUAGE = "mobile_language";
    public static final String SUPER_PROPERTY_STORE_IDS = "Store IDs";
    public static final String SUPER_PROPERTY_USER_ID = "User ID";
    private static final String PARAM_NB_PRODUCTS = "Number of Products";
    private static final String PARAM_ORDER_CURRENCY = "Order Currency";
    private static final String PARAM_TOTAL_AMOUNT = "Total Amount";
    /**
     * Key for the distinct id that was active before sign-in, sent with the SIGNIN_LINK event.
     */
    private static final String PARAM_PREVIOUS_DISTINCT_ID = "PreviousDistinctID";

    public static final String SUPER_PROPERTY_USER_TYPE = "User Type";
    private static final String PARAM_SELECTED_INDEX = "Selected Index";
    public static final String PARAM_CURRENT_INDEX = "Current Index";

    /**
     * Plain id key, used only by getOpenInboxTrackingParams.
     */
    private static final String PARAM_ID = "ID";

    /**
     * Target language key, added by createInboxMessageTranslateParam.
     */
    private static final String PARAM_LANGUAGE_TO = "Language To";

    /**
     * Sets up identity and locale data; it does nothing when tracking is disabled. A signed-in
     * user is identified through identifyUser, which also registers that user's super properties.
     * Without a user, the current anonymous distinct id is kept.
     */
    public static void start(@NonNull Context context) {
        if (!isDisabled(context)) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            if (UserManager.getInstance().hasUser()) {
                identifyUser(context, UserManager.getInstance().getMe());

            } else {
                // Identifies both the events API and the people API with the same current id. The
                // people identify must come first, because the people.set for Locale below needs
                // an identified profile.
                mixpanel.identify(mixpanel.getDistinctId());
                mixpanel.getPeople().identify(mixpanel.getDistinctId());
            }

            // Two different locale values are recorded: the user locale goes on the people profile
            // as "Locale", and the supported locale becomes the mobile_language super property on
            // every event.
            mixpanel.getPeople().set("Locale", LocaleManager.getUserLocale().toString());
            addSuperproperty(mixpanel, SUPER_PROPERTY_LANGUAGE, LocaleManager.getSupportedLocale().toString());
        }
    }

    /**
     * Merges one key into the existing super properties and registers them again, so earlier keys
     * such as User ID are kept. putOpt does nothing when the value is null, so a null value leaves
     * the key as it was. A JSONException is caught, and the registration is then skipped.
     */
    private static void addSuperproperty(MixpanelAPI mixpanel, String superPropertyLanguage, String value) {
        JSONObject superProperties = mixpanel.getSuperProperties();
        if (superProperties == null) {
            superProperties = new JSONObject();
        }
        try {
            superProperties.putOpt(superPropertyLanguage, value);
            mixpanel.registerSuperProperties(superProperties);
        } catch (JSONException e) {
        }
    }

    /**
     * Sends an event with no own properties; registered super properties are still attached by the
     * library.
     */
    public static void track(@NonNull Context context, @NonNull String category) {
        track(context, category, null);
    }

    /**
     * Does nothing when the disable flag is set. Otherwise it logs the name and properties, then
     * sends the prefixed name; for example, track(ctx, CART_OPEN, null) sends "Mobile: Cart: Open
     * Cart". A null params is logged as an empty string.
     */
    public static void track(@NonNull Context context, @NonNull String category, @Nullable JSONObject params) {
        if (!isDisabled(context)) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            LogHelper.logMessage("Mixpanel Track", category + (params == null ? "" : " | paramaters :" + params.toString()));
            mixpanel.track(MOBILE_PREFIX + category, params);
        }
    }

    /**
     * Reads the current distinct id before identifyUser replaces it. It then sends SIGNIN_LINK
     * carrying that old id, so activity from before sign-in can be joined to the user. Reading the
     * id after identifyUser would return the new id. No link event is sent when the old id is
     * null.
     */
    public static void identifyUserAndLinkPreviousDistinctId(@NonNull Context context, @Nullable Me user) {
        if (!isDisabled(context)) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            String previousDistinctId = mixpanel.getDistinctId();
            MixpanelHelper.identifyUser(context, user);
            if (previousDistinctId != null) {
                MixpanelHelper.track(context, SIGNIN_LINK, MixpanelHelper.createJson(PARAM_PREVIOUS_DISTINCT_ID, previousDistinctId));
            }
        }

    }

    /**
     * With a null Me or a null user, it only identifies with the current distinct id and leaves
     * super properties and the profile unchanged. Otherwise the user id becomes the distinct id
     * and the super properties are merged and registered. The people profile is then identified
     * and given an Email and a Name.
     */
    public static void identifyUser(@NonNull Context context, @Nullable Me me) {
        if (!isDisabled(context)) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            if (me == null || me.getUser() == null) {
                mixpanel.identify(mixpanel.getDistinctId());
            } else {
                Me.UserPreview user = me.getUser();
                mixpanel.identify(user.getId());

                JSONObject superProperties = mixpanel.getSuperProperties();

                if (superProperties == null) {
                    superProperties = new JSONObject();
                }

                try {
                    superProperties.put(SUPER_PROPERTY_USER_ID, user.getId());
                    // A null or empty store list marks the user as a consumer. Otherwise every
                    // store id goes into a JSONArray: a user with stores "a" and "b" gets Store
                    // IDs ["a","b"] and User Type "Merchant".
                    if (me.getStores() == null || me.getStores().isEmpty()) {
                        superProperties.put(SUPER_PROPERTY_USER_TYPE, USER_TYPE_CONSUMER);
                    } else {
                        JSONArray array = new JSONArray();
                        for (Me.StorePreview store : me.getStores()) {
                            array.put(store.getId());
                        }
                        superProperties.put(SUPER_PROPERTY_STORE_IDS, array);
                        superProperties.put(SUPER_PROPERTY_USER_TYPE, USER_TYPE_MERCHANT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs even after a JSONException, so any keys put before the failure are still
                // registered.
                mixpanel.registerSuperProperties(superProperties);

                JSONObject properties = new JSONObject();
                try {
                    // Identifies the people API with the same user id as the event identify above,
                    // so the Email and Name are set on that user's profile.
                    mixpanel.getPeople().identify(user.getId());
                    properties.put("Email", user.getEmail());
                    properties.put("Name", user.getName());
                    mixpanel.getPeople().set(properties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds 1 to the people property through incrementValue, which adds the prefix and checks the
     * disable flag.
     */
    public static void incrementCountByOne(@NonNull Context context, @NonNull String category) {
        incrementValue(context, category, 1);
    }

    /**
     * Adds counts to the people property named "Mobile: " plus category; for example,
     * incrementValue(ctx, USER_PRODUCTS_SEEN, 2) adds 2 to "Mobile: Products seen". Nothing
     * happens when tracking is disabled.
     */
    public static void incrementValue(@NonNull Context context, @NonNull String category, double counts) {
        if (!isDisabled(context)) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            mixpanel.getPeople().increment(MOBILE_PREFIX + category, counts);
        }
    }

    /**
     * Builds a one-key object. With Android's org.json, putting a null value removes the key, so a
     * null value gives an empty object.
     */
    @NonNull
    public static JSONObject createJson(@NonNull String param, @Nullable String value) {
        JSONObject result = new JSONObject();
        try {
            result.put(param, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Holds the store, product and category ids of a product that was added.
     */
    @NonNull
    public static JSONObject createProductAddParams(@NonNull String storeId, @NonNull String id, @NonNull String categoryId ) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, storeId);
            result.put(PARAM_PRODUCT_ID, id);
            result.put(PARAM_CATEGORY_ID, categoryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A new empty object, for callers that add keys themselves through addParam.
     */
    public static JSONObject createJson() {
        return new JSONObject();
    }

    /**
     * Success is stored as the string "true" or "false", not as a boolean. Error is added only
     * when it is non-null. For example, (false, "Email", "Like", "bad") gives Success "false",
     * Service "Email", Source "Like" and Error "bad".
     */
    @NonNull
    public static JSONObject getSignResultParams(boolean success, @NonNull String service, @NonNull String source, @Nullable String error) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_SUCCESS, success ? "true" : "false");
            result.put(PARAM_SERVICE, service);
            result.put(PARAM_SOURCE, source);
            if (error != null) {
                result.put(PARAM_ERROR, error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null or empty title is replaced with "(No title)", so the Collection Title key is always
     * present.
     */
    @NonNull
    public static JSONObject getCollectionParam(@NonNull String id, String title) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_COLLECTION_ID, id);
            result.put(PARAM_COLLECTION_TITLE, TextUtils.isEmpty(title) ? "(No title)" : title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @NonNull
    public static JSONObject getCollectionItemParam(@NonNull CollectionItem itemClicked, @NonNull Collection collection) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_COLLECTION_ID, collection.getId());
            result.put(PARAM_COLLECTION_ITEM_ID, itemClicked.getId());
            result.put(PARAM_TYPE, itemClicked.isProduct() ? PARAM_TYPE_PRODUCT : PARAM_TYPE_STORE);
            if (itemClicked.isProduct()) {
                result.put(PARAM_STORE_ID, itemClicked.getProduct().getStoreId());
                result.put(PARAM_PRODUCT_ID, itemClicked.getProduct().getId());
            } else if (itemClicked.isStore()) {
                result.put(PARAM_STORE_ID, itemClicked.getStore().getId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the String overload, there is no title fallback: a null collection name leaves the
     * Collection Title key out.
     */
    @NonNull
    public static JSONObject getCollectionParam(@NonNull Collection collection) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_COLLECTION_ID, collection.getId());
            result.put(PARAM_COLLECTION_TITLE, collection.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * "Source" names where the follow came from; the store id is stored under Store ID.
     */
    @NonNull
    public static JSONObject getStoreFollowParams(@NonNull String storeId, @NonNull String by) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_SOURCE, by);
            result.put(PARAM_STORE_ID, storeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Like getStoreFollowParams, but the followed user goes under "Profile User ID".
     */
    @NonNull
    public static JSONObject getUserFollowParams(@NonNull String userId, @NonNull String by) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_SOURCE, by);
            result.put(PARAM_PROFILE_USER_ID, userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Delegates to the String overload using the store's id.
     */
    @NonNull
    public static JSONObject getStoreParams(@NonNull Store store) {
        return getStoreParams(store.getId());
    }

    /**
     * Base object with the single key "Store ID"; the three-argument overload builds on it.
     */
    @NonNull
    public static JSONObject getStoreParams(@NonNull String storeId) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, storeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds one extra key to the base store object. If key is "Store ID", the store id is
     * overwritten with value.
     */
    @NonNull
    public static JSONObject getStoreParams(@NonNull String storeId, String key, String value) {
        JSONObject params = getStoreParams(storeId);
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Store id plus the id of the similar item that was opened.
     */
    @NonNull
    public static JSONObject getSimilarStoreParam(@NonNull String storeId, @NonNull String similarId) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, storeId);
            result.put(PARAM_SIMILAR_ID, similarId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Product and store ids plus the id of the similar item that was opened.
     */
    @NonNull
    public static JSONObject getSimilarProductParam(@NonNull String productId, @NonNull String storeId, @NonNull String similarId) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_PRODUCT_ID, productId);
            result.put(PARAM_STORE_ID, storeId);
            result.put(PARAM_SIMILAR_ID, similarId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Product and store ids; trackProductLoad sends these with EVENT_PRODUCT_LOAD.
     */
    @NonNull
    public static JSONObject getProductParam(@NonNull String productId, @NonNull String storeId) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_PRODUCT_ID, productId);
            result.put(PARAM_STORE_ID, storeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single "User ID" key, the same key string as the user id super property.
     */
    @NonNull
    public static JSONObject getUserParam(@NonNull String id) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_USER_ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The image index is stored as a string, so index 2 becomes "2".
     */
    @NonNull
    public static JSONObject getShowGalleryParam(@NonNull Product product, int index) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, product.getStoreId());
            result.put(PARAM_PRODUCT_ID, product.getId());
            result.put(PARAM_IMAGE_INDEX, String.valueOf(index));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Navigation ID is added only when a category is given. The product's position is stored as a
     * string, so index 0 becomes "0".
     */
    @NonNull
    public static JSONObject getStorefrontOpenProduct(@NonNull String storeId, StoreCategory category, @NonNull Product product, int index) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, storeId);
            if (category != null) {
                result.put(PARAM_NAVIGATION_ID, category.getId());
            }
            result.put(PARAM_PRODUCT_ID, product.getId());
            result.put(PARAM_PRODUCT_INDEX, String.valueOf(index));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null category gives only Store ID. Parent ID is added only when the category has a
     * non-empty parent id, so a top-level category records only Navigation ID.
     */
    @NonNull
    public static JSONObject getStorefrontOpenNavigation(@NonNull String storeId, @Nullable StoreCategory category) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, storeId);
            if (category != null) {
                result.put(PARAM_NAVIGATION_ID, category.getId());
            }
            if (category != null && !TextUtils.isEmpty(category.getParentId())) {
                result.put(PARAM_PARENT_ID, category.getParentId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Store id plus the name of the storefront module the action came from.
     */
    @NonNull
    public static JSONObject getStorefrontFromModule(@NonNull String storeId, @NonNull String module) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, storeId);
            result.put(PARAM_MODULE_NAME, module);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Variation Count is the size of the variation list as a string, or "0" when the list is null;
     * three variations give "3".
     */
    @NonNull
    public static JSONObject getBuyParam(@NonNull Product product) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_PRODUCT_ID, product.getId());
            result.put(PARAM_STORE_ID, product.getStoreId());
            result.put(PARAM_VARIATION_COUNT, String.valueOf(product.getVariations() == null ? 0 : product.getVariations().size()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The checkout, its store and its cart must be non-null: a NullPointerException is not a
     * JSONException, so it is not caught here and reaches the caller.
     */
    public static JSONObject getCheckoutSubmitParam(Checkout checkout) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, checkout.getStore().getId());
            result.put(PARAM_CART_TOKEN, checkout.getCart().getToken());
            result.put(PARAM_PAYMENT_METHOD, checkout.getPaymentMethodId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds to the submit properties the order id, the raw grand total as Amount, and the currency,
     * so a completed order event carries its value.
     */
    public static JSONObject getCheckoutCompleteParam(Checkout checkout, @NonNull String orderId) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, checkout.getStore().getId());
            result.put(PARAM_CART_TOKEN, checkout.getCart().getToken());
            result.put(PARAM_PAYMENT_METHOD, checkout.getPaymentMethodId());
            result.put(PARAM_ORDER_ID, orderId);
            result.put(PARAM_AMOUNT, checkout.getRawGrandTotal());
            result.put(PARAM_CURRENCY, checkout.getCurrency());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Index is the item's position as a string; the store is identified by its id.
     */
    @NonNull
    public static JSONObject getShowItemParam(@NonNull String type, int position, @NonNull Store store) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_TYPE, type);
            result.put(PARAM_STORE_ID, store.getId());
            result.put(PARAM_INDEX, String.valueOf(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Product version of getShowItemParam: the product and store ids plus the position as a
     * string.
     */
    @NonNull
    public static JSONObject getShowItemParam(@NonNull String type, int position, @NonNull Product product) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_TYPE, type);
            result.put(PARAM_PRODUCT_ID, product.getId());
            result.put(PARAM_STORE_ID, product.getStoreId());
            result.put(PARAM_INDEX, String.valueOf(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A null item gives only Collection ID and Index. For a product item the product and store ids
     * are added. For a store item Store ID is written afterwards, so it wins if an item reports
     * both kinds.
     */
    @NonNull
    public static JSONObject getShowItemParam(@NonNull Collection collection, int position, @Nullable CollectionItem item) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_COLLECTION_ID, collection.getId());
            if (item != null) {
                result.put(PARAM_TYPE, item.getType());
                if (item.isProduct()) {
                    result.put(PARAM_PRODUCT_ID, item.getProduct().getId());
                    result.put(PARAM_STORE_ID, item.getProduct().getStoreId());
                }
                if (item.isStore()) {
                    result.put(PARAM_STORE_ID, item.getStore().getId());
                }
            }
            result.put(PARAM_INDEX, String.valueOf(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Product and store ids for a product share event; the share target's package can be added
     * later with the ResolveInfo overload.
     */
    public static JSONObject getShareParam(Product product) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_PRODUCT_ID, product.getId());
            result.put(PARAM_STORE_ID, product.getStoreId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Store id alone for a store share event.
     */
    public static JSONObject getShareParam(Store store) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, store.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Saves the flag. apply writes to disk in the background, but the in-memory preferences change
     * at once, so the next isDisabled call already returns true. Calls already made are not
     * undone.
     */
    public static void disable(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MIXPANEL_SETUP, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(DISABLED, true).apply();
    }

    /**
     * Reads the flag from preferences on each call. Every track, identify and increment method
     * checks it first, so disable takes effect straight away.
     */
    private static boolean isDisabled(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MIXPANEL_SETUP, Context.MODE_PRIVATE);
        return prefs.getBoolean(DISABLED, false);
    }

    /**
     * The order of steps matters. The signout event is sent while the user's id and super
     * properties are still attached. Super properties are then cleared, and identifyUser(null)
     * re-identifies with the current distinct id, leaving the cleared properties unregistered.
     */
    public static void trackSignout(@NonNull Context context) {
        if (!isDisabled(context)) {
            MixpanelHelper.track(context, USER_SIGNOUT);
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            mixpanel.clearSuperProperties();
            MixpanelHelper.identifyUser(context, null);
            context.getSharedPreferences(MIXPANEL_SETUP, Context.MODE_PRIVATE).edit().remove(DISABLED).apply();
        }
    }

    /**
     * Modifies and returns the same params object, adding the package name of the chosen share
     * target under Activity ID.
     */
    public static JSONObject getShareParam(JSONObject params, ResolveInfo res) {
        try {
            params.put(PARAM_ACTIVITY_ID, res.activityInfo.packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The code, the cart's store id and the cart token; the cart's store must be non-null.
     */
    public static JSONObject getPromoCodeParam(String code, Cart cart) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_CODE, code);
            result.put(PARAM_STORE_ID, cart.getStore().getId());
            result.put(PARAM_CART_TOKEN, cart.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies each query parameter name with its first value, so "?a=1&a=2&b=3" gives
     * {"a":"1","b":"3"}. Uri.getQueryParameterNames throws UnsupportedOperationException for a URI
     * that is not hierarchical, and that exception is not caught here.
     */
    public static JSONObject createParamsFromUri(Uri uri) {
        final JSONObject result = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                result.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A JSONException is dropped silently, and the keys put so far are returned.
     */
    public static JSONObject createOrderIdAndStoreIdParams(String orderId, String storeId) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_ORDER_ID, orderId);
            result.put(PARAM_STORE_ID, storeId);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Same shape as createOrderIdAndStoreIdParams, but with a product id; exceptions are dropped
     * the same way.
     */
    public static JSONObject createProductIdAndStoreIdParams(String productId, String storeId) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_PRODUCT_ID, productId);
            result.put(PARAM_STORE_ID, storeId);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Only whether an avatar was given is recorded, as the boolean Avatar.
     */
    public static JSONObject createSaveProfileParams(ElletorImage avatar) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_AVATAR, avatar != null);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Only presence is recorded, as booleans. Username and Full Name count as present when
     * non-empty, but Bio and URL count as present whenever they are non-null. So bio "" gives Bio
     * true, while userName "" gives Username false.
     */
    public static JSONObject createSaveProfileParams(String fullName, String userName, String bio, String url) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_USERNAME, !TextUtils.isEmpty(userName));
            result.put(PARAM_FULL_NAME, !TextUtils.isEmpty(fullName));
            result.put(PARAM_BIO, bio != null);
            result.put(PARAM_LINK, url != null);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Answer is kept as a real boolean, unlike getSignResultParams; Event names the prompt event
     * the answer belongs to.
     */
    public static JSONObject createRateJson(boolean reponseIsPositive, String ratePromptEvent) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_ANSWER, reponseIsPositive);
            result.put(PARAM_EVENT, ratePromptEvent);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * The chosen view and the current search term.
     */
    public static JSONObject createSearchChangeViewParams(String view, String term) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_VIEW, view);
            result.put(PARAM_TERM, term);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Store id and discount id for a discount event.
     */
    public static JSONObject createStoreDiscountParams(String storeId, String discountId) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, storeId);
            result.put(PARAM_DISCOUNT_ID, discountId);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * A null cart gives an empty object. Store ID is added only when the cart has a store, while
     * Cart Token is written whenever the cart is non-null.
     */
    public static JSONObject createCartJson(Cart cart) {
        JSONObject result = new JSONObject();
        try {
            if (cart != null) {
                Store store = cart.getStore();
                if (store != null) {
                    result.put(PARAM_STORE_ID, cart.getStore().getId());
                }
                result.put(PARAM_CART_TOKEN, cart.getToken());
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Uses the payment method that was just chosen, not checkout.getPaymentMethodId. The
     * checkout's store and cart must be non-null.
     */
    public static JSONObject getCheckoutPaymentParams(Checkout checkout, CartPaymentMethod paymentMethod) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_STORE_ID, checkout.getStore().getId());
            result.put(PARAM_CART_TOKEN, checkout.getCart().getToken());
            result.put(PARAM_PAYMENT_METHOD, paymentMethod.getId());
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Builds on the base collection object (id, content type, layout) and writes attribute under
     * Type.
     */
    public static JSONObject createDiscover(Collection collection, String attribute) {
        JSONObject result = createDiscover(collection);
        addParam(result, PARAM_TYPE, attribute);
        return result;
    }

    /**
     * Index is stored as an int here, while most other builders store positions as strings;
     * currentIndex 4 gives "Index": 4.
     */
    public static JSONObject createDiscover(Collection collection, int currentIndex) {
        JSONObject result = createDiscover(collection);
        addParam(result, PARAM_COLLECTION_INDEX, currentIndex);
        return result;
    }

    /**
     * Adds the store id and sets Type to "Store" on top of the collection and index properties.
     */
    public static JSONObject createDiscover(Collection collection, int currentIndex, Store store) {
        JSONObject result = createDiscover(collection, currentIndex);
        addParam(result, PARAM_STORE_ID, store.getId());
        addParam(result, PARAM_TYPE, PARAM_TYPE_STORE);
        return result;
    }

    /**
     * Uses the fixed collection id from the no-argument overload, so it has no content, layout or
     * index keys. It then adds the product and store ids and Type "Product".
     */
    public static JSONObject createRecentlyViewedDiscover(Product product) {
        JSONObject result = createRecentlyViewedDiscover();
        addParam(result, PARAM_PRODUCT_ID, product.getId());
        addParam(result, PARAM_STORE_ID, product.getStoreId());
        addParam(result, PARAM_TYPE, PARAM_TYPE_PRODUCT);
        return result;
    }

    /**
     * Uses the literal id "recently-viewed" in place of a Collection object.
     */
    public static JSONObject createRecentlyViewedDiscover() {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_COLLECTION_ID, "recently-viewed");
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Product version: the product and store ids plus Type "Product", on top of the collection and
     * index properties.
     */
    public static JSONObject createDiscover(Collection collection, int currentIndex, Product product) {
        JSONObject result = createDiscover(collection, currentIndex);
        addParam(result, PARAM_PRODUCT_ID, product.getId());
        addParam(result, PARAM_STORE_ID, product.getStoreId());
        addParam(result, PARAM_TYPE, PARAM_TYPE_PRODUCT);
        return result;
    }

    /**
     * User version: the user id plus Type "User", on top of the collection and index properties.
     */
    public static JSONObject createDiscover(Collection collection, int currentIndex, User user) {
        JSONObject result = createDiscover(collection, currentIndex);
        addParam(result, PARAM_USER_ID, user.getId());
        addParam(result, PARAM_TYPE, PARAM_TYPE_USER);
        return result;
    }

    /**
     * Base for the createDiscover overloads. A null content type or layout leaves that key out,
     * because Android's org.json removes a key that is put with null.
     */
    @NonNull
    public static JSONObject createDiscover(Collection collection) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_COLLECTION_ID, collection.getId());
            result.put(PARAM_COLLECTION_CONTENT, collection.getContentType());
            result.put(PARAM_COLLECTION_LAYOUT, collection.getLayout());
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Modifies object in place and drops any JSONException. With Android's org.json, a null value
     * removes the key, and a NaN or infinite double throws and is dropped.
     */
    public static void addParam(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Copies every Bundle entry into a JSONObject; a null Bundle gives an empty object. A failing
     * put stops the loop, and the keys copied before it are kept.
     */
    public static JSONObject fromBundle(Bundle details) {
        JSONObject result = new JSONObject();
        if (details != null) {
            try {
                for (String key : details.keySet()) {
                    result.put(key, details.get(key));
                }
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /**
     * Turns the numeric source into its label through getSourceParam; an unknown code gives the
     * source "". It then sends SIGNIN_SIGNIN with the sign result properties.
     */
    public static void trackSignin(Context activity, boolean success, @NonNull String service, int source, String message) {
        track(activity, SIGNIN_SIGNIN, getSignResultParams(success, service, getSourceParam(source), message));
    }

    /**
     * Same as trackSignin, but sends SIGNIN_SIGNUP, which is in the Signin category.
     */
    public static void trackSignup(Context activity, boolean success, @NonNull String service, int source, String message) {
        track(activity, SIGNIN_SIGNUP, getSignResultParams(success, service, getSourceParam(source), message));
    }

    /**
     * Channel, origin id and origin type are always written. User ID and Store ID are added only
     * when non-null, so the caller can give either one or both.
     */
    @NonNull
    public static JSONObject getInboxChannelParam(@NonNull String channelId, @NonNull String type, @NonNull String entityId, String userId, String storeId) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_CHANNEL_ID, channelId);
            result.put(PARAM_ORIGIN_ID, entityId);
            result.put(PARAM_ORIGIN_TYPE, type);

            if (userId != null) {
                result.put(PARAM_USER_ID, userId);
            }
            if (storeId != null) {
                result.put(PARAM_STORE_ID, storeId);
            }

        } catch (JSONException e) {
        }
        return result;
    }

    public static JSONObject createInboxChannelActionParam(String channelId, String senderType, String senderId) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_CHANNEL_ID, channelId);
            final String userId;
            final String storeId;
            // Only the exact sender type "store" files the sender id as Store ID. Any other value,
            // null included, files it as User ID, since TextUtils.equals accepts null. A null
            // sender id adds neither key.
            if (TextUtils.equals("store", senderType)) {
                userId = null;
                storeId = senderId;
            } else {
                userId = senderId;
                storeId = null;
            }
            if (userId != null) {
                result.put(PARAM_USER_ID, userId);
            }
            if (storeId != null) {
                result.put(PARAM_STORE_ID, storeId);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Message id always; user and store ids only when non-null.
     */
    public static JSONObject createInboxMessageActionParam(String messageId, String userId, String storeId) {
        final JSONObject result = new JSONObject();
        try {
            result.put(PARAM_MESSAGE_ID, messageId);
            if (userId != null) {
                result.put(PARAM_USER_ID, userId);
            }
            if (storeId != null) {
                result.put(PARAM_STORE_ID, storeId);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Builds on the message action properties and adds the target locale under "Language To".
     */
    public static JSONObject createInboxMessageTranslateParam(String locale, String messageId, String userId, String storeId) {
        JSONObject result =  createInboxMessageActionParam(messageId, userId, storeId);
        try {
            result.put(PARAM_LANGUAGE_TO, locale);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps the numeric source to its label with getSourceParam, then builds the same Bundle as the
     * String overload.
     */
    public static Bundle getProfileOpenBundle(String userId, int source, String value) {
        return getProfileOpenBundle(userId, getSourceParam(source), value);
    }

    public static Bundle getProfileOpenBundle(String userId, String source, String value) {
        Bundle result = new Bundle();
        result.putString(PARAM_PROFILE_USER_ID, userId);
        result.putString(PARAM_SOURCE, source);
        // When value is non-empty and the source is "Search", value is stored as the search Term;
        // any other source stores it as Source ID. An empty value adds neither key. Because the
        // isEmpty check comes first, source is read only when value is non-empty; for example,
        // ("u1", "Search", "shoes") puts Term "shoes".
        if (!TextUtils.isEmpty(value) && source.equals(MixpanelHelper.PARAM_SOURCE_SEARCH)) {
            result.putString(MixpanelHelper.PARAM_TERM, value);
        } else if (!TextUtils.isEmpty(value)) {
            result.putString(MixpanelHelper.PARAM_SOURCE_ID, value);
        }
        return result;
    }

    /**
     * Catches every Exception, not just JSONException, and returns whatever was put before the
     * failure.
     */
    public static JSONObject getOpenUrlParams(String type, String url) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_TYPE, type);
            result.put(PARAM_LINK, url);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Adds Subdomain to the type and URL properties; the order tracking and store variants build
     * on this one.
     */
    public static JSONObject getOpenUrlParams(String type, String url, String subdomain) {
        JSONObject result = getOpenUrlParams(type, url);
        try {
            result.put(PARAM_SUBDOMAIN, subdomain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds the order token to the type, URL and subdomain properties.
     */
    public static JSONObject getOpenOrderTrackingUrlParams(String type, String url, String subdomain, String token) {
        JSONObject result = getOpenUrlParams(type, url, subdomain);
        try {
            result.put(PARAM_TOKEN, token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Type, plain ID and channel id for opening an inbox item from a link.
     */
    public static JSONObject getOpenInboxTrackingParams(String type, String id, String channelId) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_TYPE, type);
            result.put(PARAM_ID, id);
            result.put(PARAM_CHANNEL_ID, channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Slug is added only when non-null; the other keys come from the subdomain overload.
     */
    public static JSONObject getOpenStoreTrackingUrlParams(String type, String url, String subdomain, String slug) {
        JSONObject result = getOpenUrlParams(type, url, subdomain);
        if (slug != null) {
            try {
                result.put(PARAM_SLUG, slug);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The filter name and its chosen value.
     */
    public static JSONObject createFilterParams(String filter, String value) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_FILTER, filter);
            result.put(PARAM_FILTER_VALUE, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * flow is the event name to send, such as one of the TERMS_ constants, and type goes under the
     * "Type" key.
     */
    public static void trackTermsType(Context context, String flow, String type) {
        track(context, flow, createJson(PARAM_TYPE, type));
    }

    // Maps the numeric source codes used by callers to their tracking labels
    public static String getSourceParam(int source) {
        String param;
        // Numeric literals and LoginActivity constants are mixed as case labels. Those constants
        // must be compile-time constants that differ from the literals here, or the switch will
        // not compile.
        switch (source) {
            case 6544:
                param = PARAM_SOURCE_COLLECTION;
                break;
            case 6540:
                param = PARAM_SOURCE_DISCOVER;
                break;
            case LoginActivity.FROM_FOLLOW:
                param = "Follow";
                break;
            case 6541:
                param = PARAM_SOURCE_HOME;
                break;
            case 6546:
                param = PARAM_ORIGIN_INBOX;
                break;
            case LoginActivity.FROM_DEFAULT:
                param = "Initial";
                break;
            case LoginActivity.FROM_LIKE:
                param = "Like";
                break;
            case 6543:
                param = PARAM_SOURCE_PRODUCT;
                break;
            case LoginActivity.FROM_PROFILE:
                param = PARAM_SOURCE_PROFILE;
                break;
            case 6545:
                param = PARAM_SOURCE_SEARCH;
                break;
            case 6542:
                param = PARAM_SOURCE_STORE;
                break;
            case LoginActivity.FROM_SETTINGS:
                param = "Settings";
                break;
            // A code that matches no case gives an empty label, never null.
            default:
                param = "";
                break;
        }
        return param;
    }

    /**
     * Sends the Mixpanel load event, which respects the disable flag, and then records the same
     * view through InsightTrackerManager. This method does not check the flag before that second
     * call.
     */
    public static void trackProductLoad(@NonNull Context context, String storeId, String productId) {
        track(context, EVENT_PRODUCT_LOAD, getProductParam(productId, storeId));
        InsightTrackerManager.get().trackProduct(context, storeId, productId);
    }

    /**
     * Store version of trackProductLoad: the Mixpanel event first, then InsightTrackerManager,
     * which this method calls without checking the flag.
     */
    public static void trackStoreLoad(@NonNull Context context, String storeId) {
        track(context, EVENT_STORE_LOAD, getStoreParams(storeId));
        InsightTrackerManager.get().trackStore(context, storeId);
    }

    /**
     * The onboarding step goes under the key "Step", followed by the store id; the store must be
     * non-null.
     */
    public static JSONObject createOnboardingParam(PrivateStore store, String key) {
        JSONObject result = new JSONObject();
        try {
            result.put(ONBOARDING_STEP, key);
            result.put(PARAM_STORE_ID, store.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the attribute's class and id and the chosen option's value (getValue), together with
     * the product and store ids.
     */
    public static JSONObject createAttributeJson(Product product, ProductAttributeType attributeType, Variation.Option option) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_PRODUCT_ID, product.getId());
            result.put(PARAM_STORE_ID, product.getStoreId());
            result.put(PARAM_ATTRIBUTE_CLASS, attributeType.getAttributeClass());
            result.put(PARAM_ATTRIBUTE_ID, attributeType.getId());
            result.put(PARAM_ATTRIBUTE_VALUE, option.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Option Value comes from the option's getName, unlike createAttributeJson, which uses
     * getValue.
     */
    public static JSONObject createVariationOptionParams(Product product, VariationOptionType variationOptionType, Variation.Option optionFrom) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_PRODUCT_ID, product.getId());
            result.put(PARAM_STORE_ID, product.getStoreId());
            result.put(PARAM_OPTION_ID, variationOptionType.getId());
            result.put(PARAM_OPTION_NAME, variationOptionType.getName());
            result.put(PARAM_OPTION_VALUE, optionFrom.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The same keys as the three-argument overload except Option Value, for actions that concern
     * the option type itself.
     */
    public static JSONObject createVariationOptionParams(Product product, VariationOptionType variationOptionType) {
        JSONObject result = new JSONObject();
        try {
            result.put(PARAM_PRODUCT_ID, product.getId());
            result.put(PARAM_STORE_ID, product.getStoreId());
            result.put(PARAM_OPTION_ID, variationOptionType.getId());
            result.put(PARAM_OPTION_NAME, variationOptionType.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
