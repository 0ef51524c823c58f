/*
 * Shows a user's profile screen: a header with name, bio, link, avatar and follow button above
 * four swipeable tabs (liked products, followed stores, followers, following). The activity
 * decides from its launch intent whether it shows the signed-in user's own profile, which unlocks
 * an edit form, an avatar picker and a terms-of-service prompt, or someone else's, which shows a
 * follow button. Header, toolbar and edit form are rebuilt from the shared `user` field whenever
 * bus events bring newer user data, so the bus is registered only between onResume and onPause.
 * Edit mode runs as an ActionMode: showEditMode grows the top bar with an animator, saving or
 * cancelling ends the mode, and onDestroyActionMode reverses the same animator. Scroll callbacks
 * from the tab fragments slide the top bar so the header scrolls away with the list content.
 */
package com.elletor.android.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.elletor.android.BaseDrawerActivity;
import com.elletor.android.EditDescriptionActivity;
import com.elletor.android.EditShippingAddressActivity;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.BusProvider;
import com.elletor.android.api.ImageApiHelper;
import com.elletor.android.api.StorefrontApiHelper;
import com.elletor.android.api.UserApiHelper;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.ui.ChangePasswordActivity;
import com.elletor.android.consumer.ui.listener.ProfileListener;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.CropActivity;
import com.elletor.android.model.PrivateUser;
import com.elletor.android.model.Store;
import com.elletor.android.model.ElletorImage;
import com.elletor.android.model.User;
import com.elletor.android.profile.ui.fragment.ProfileProductsFragment;
import com.elletor.android.profile.ui.fragment.ProfileStoresFragment;
import com.elletor.android.profile.ui.fragment.ProfileUsersFragment;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.ui.dialog.ElletorProgressDialog;
import com.elletor.android.ui.view.InitialsView;
import com.elletor.android.util.CredentialUtil;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.MediaUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.TypefaceSpan;
import com.elletor.android.util.URLUtil;
import com.elletor.android.util.UiUtil;
import com.elletor.android.util.aFileChooser.FileUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hosts the profile header and pager and is the listener for page changes, the edit ActionMode,
 * its own click targets and scroll reports from the tab fragments, so all these callbacks share
 * one set of view and user fields.
 */
public class ProfileActivity extends BaseDrawerActivity implements ViewPager.OnPageChangeListener, ActionMode.Callback, View.OnClickListener, ProfileListener {

    /**
     * Intent extra keys; the user extra is optional, and its absence is what marks a launch as the
     * own profile in drawer mode.
     */
    private static final String USER_EXTRA_KEY = "USER_EXTRA_KEY";
    private static final String MIXPANEL_BUNDLE = "MIXPANEL_BUNDLE";

    /**
     * Request codes for the screens started for a result; onActivityResult tells the flows apart
     * by these values alone.
     */
    private static final int REQUEST_ADDRESS = 4845;
    private static final int REQUEST_BIO = 4251;
    private static final int REQUEST_CHANGE_PASSWORD = 4411;
    private static final int REQUEST_AVATAR = 4856;
    private static final int REQUEST_CROP = 4875;

    /**
     * Tab positions used both by the pager adapter and by analytics naming in onPageSelected; the
     * tab order on screen follows these numbers, so products come first and stores second.
     */
    public static final int FOLLOWERS_INDEX = 2;
    public static final int FOLLOWING_INDEX = 3;
    public static final int PRODUCTS_INDEX = 0;
    public static final int STORES_INDEX = 1;

    /**
     * Origin codes that callers pass to createIntent; they only go into the analytics bundle and
     * do not change how the screen behaves.
     */
    public static final int FROM_SEARCH = 6545;
    public static final int FROM_COLLECTION = 6544;
    public static final int FROM_PRODUCT = 6543;
    public static final int FROM_STORE = 6542;
    public static final int FROM_HOME = 6541;
    public static final int FROM_DISCOVER = 6540;
    public static final int FROM_INBOX = 6546;
    public static final int FROM_INSIGHTS = 6547;
    public static final int FROM_SHOP_HOME = 6548;

    /**
     * Duration in milliseconds of the top bar grow and shrink animation used when entering and
     * leaving edit mode.
     */
    private static final long ANIMATION_DURATION = 500;

    /**
     * Set only in onCreate: drawerMode is true only when no user extra was given, which switches
     * the toolbar between the drawer icon and a back arrow.
     */
    private boolean isOwnProfile = false;
    private boolean drawerMode = false;
    /**
     * True from the end of the edit-mode grow animation until the end of its reverse; while it is
     * true setupPlaceholder does nothing.
     */
    private boolean isEditModeOn = false;
    /**
     * Reset when the action mode opens and set as soon as a save is attempted, so
     * onDestroyActionMode can tell a cancel from a save.
     */
    private boolean didSave;
    private View profileHeader;
    private View topbar;
    private Toolbar toolbar;
    private ActionMode actionMode;
    private ValueAnimator editModeAnimator;
    private EditText editName;
    private EditText editUsername;
    private EditText editEmail;
    private EditText editLink;
    private Button editBio;
    private Button editPassword;
    private Button btnFollowUser;
    private Button btnEdit;
    private Button editShippingAddress;
    private ImageButton btnAvatar;
    private LinearLayout layoutEdit;
    /**
     * Tab fragments; created fresh in onCreate only on a first launch and otherwise filled in by
     * SectionsPagerAdapter.instantiateItem with the instances the fragment manager restores.
     */
    private ProfileStoresFragment followedStoresFragment;
    private ProfileProductsFragment likedProductsFragment;
    private ProfileUsersFragment followersFragment;
    private ProfileUsersFragment followingsFragment;
    private ActionBarDrawerToggle drawerToggle;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private InitialsView initialsView;
    private TextView txtName;
    private TextView txtBio;
    private TextView txtLink;
    private User user;
    private LinearLayout layoutInfo;

    /**
     * Builds an intent for any user's profile, storing the user as a parcelable extra plus an
     * analytics bundle made from the user id, the origin code and an extra origin detail.
     */
    public static Intent createIntent(Context context, User user, int from, String fromExtra) {
        Intent detailIntent = new Intent(context, ProfileActivity.class);
        detailIntent.putExtra(USER_EXTRA_KEY, user);
        Bundle param = MixpanelHelper.getProfileOpenBundle(user.getId(), from, fromExtra);
        detailIntent.putExtra(MIXPANEL_BUNDLE, param);
        return detailIntent;
    }

    /**
     * Same as the four-argument int variant with no extra origin detail.
     */
    public static Intent createIntent(Context context, User user, int from) {
        Intent detailIntent = new Intent(context, ProfileActivity.class);
        detailIntent.putExtra(USER_EXTRA_KEY, user);
        Bundle param = MixpanelHelper.getProfileOpenBundle(user.getId(), from, null);
        detailIntent.putExtra(MIXPANEL_BUNDLE, param);
        return detailIntent;
    }

    /**
     * Variant taking the origin as a string, for callers that do not use the FROM_ codes.
     */
    public static Intent createIntent(Context context, User user, String from, String fromExtra) {
        Intent detailIntent = new Intent(context, ProfileActivity.class);
        detailIntent.putExtra(USER_EXTRA_KEY, user);
        Bundle param = MixpanelHelper.getProfileOpenBundle(user.getId(), from, fromExtra);
        detailIntent.putExtra(MIXPANEL_BUNDLE, param);
        return detailIntent;
    }

    /**
     * Opens the signed-in user's profile in drawer mode by leaving out the user extra; throws
     * IllegalStateException when nobody is logged in, because the analytics bundle needs the
     * current user's id.
     */
    public static Intent createOwnProfileIntent(Context context, int from) {
        if (!UserManager.getInstance().hasUser()) {
            throw new IllegalStateException("Don't use that method without checking that the user is logged in!!!");
        }
        // No user extra is added here on purpose: onCreate reads its absence as the own profile
        // with drawer navigation.
        Intent detailIntent = new Intent(context, ProfileActivity.class);
        Bundle param = MixpanelHelper.getProfileOpenBundle(UserManager.getInstance().getMe().getUser().getId(),
                from, null);
        detailIntent.putExtra(MIXPANEL_BUNDLE, param);
        return detailIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Three launch cases: no extra means own profile from the drawer; an extra whose id is the
        // signed-in user's means own profile opened from elsewhere (back arrow, no drawer); any
        // other extra is a foreign profile shown as passed.
        if (!getIntent().hasExtra(USER_EXTRA_KEY)) {
            user = UserManager.getInstance().getPrivateUser();
            isOwnProfile = true;
            drawerMode = true;
        }
        else {
            // For the own profile the parcelled user is swapped for the private user so the edit
            // form can read fields such as email and password state.
            user = getIntent().getParcelableExtra(USER_EXTRA_KEY);
            if (UserManager.getInstance().isUser (user.getId()))
            {
                isOwnProfile = true;
                drawerMode = false;
                user = UserManager.getInstance().getPrivateUser();
            }
        }

        // The private user can be missing, for example when nobody is signed in, so the screen
        // reports an error and closes before any view depends on `user`.
        if (user == null) {
            Toast.makeText(this, R.string.error_something_went_wrong, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Tracked only on a fresh start, so a recreation after rotation does not count as a second
        // profile view.
        if (savedInstanceState == null) {
            MixpanelHelper.track(this, "Profile: Show", MixpanelHelper.fromBundle(getIntent().getBundleExtra(MIXPANEL_BUNDLE)));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        profileHeader = findViewById(R.id.profileHeader);
        topbar = findViewById(R.id.topbar);
        ViewCompat.setElevation(topbar, getResources()
                .getDimension(R.dimen.elevation_toolbar));

        // Setting drawer, toolbar
        setupDrawer();
        setupToolbar();
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar_bg));

        // Fragments are built only on a first launch; after recreation the fields stay null here
        // and are reassigned in instantiateItem when the pager restores its pages.
        if (savedInstanceState == null) {
            if (followedStoresFragment == null) {
                followedStoresFragment = ProfileStoresFragment.newInstance(user);
                followedStoresFragment.setRetainInstance(true);

            }
            if (likedProductsFragment == null) {
                likedProductsFragment = ProfileProductsFragment.newInstance(user);
                likedProductsFragment.setRetainInstance(true);

            }
            if (followersFragment == null) {
                // Followers and following use the same fragment class and differ only by the
                // second argument passed to createInstance.
                followersFragment = ProfileUsersFragment.createInstance(user, 4589);
                followersFragment.setRetainInstance(true);
            }
            if (followingsFragment == null) {
                followingsFragment = ProfileUsersFragment.createInstance(user, 4590);
                followingsFragment.setRetainInstance(true);
            }
        }

        txtName = (TextView) findViewById(R.id.txtName);
        txtBio = (TextView) findViewById(R.id.txtBio);
        txtLink = (TextView) findViewById(R.id.txtLink);
        initialsView = (InitialsView) findViewById(R.id.initialsView);
        btnFollowUser = (Button) findViewById(R.id.btnFollowUser);
        // Header fields must be looked up first, as updateHeader writes to them and also posts
        // setupPlaceholder.
        updateHeader();

        editName = (EditText) findViewById(R.id.editName);
        editUsername = (EditText) findViewById(R.id.editUsername);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editBio = (Button) findViewById(R.id.editBio);
        editLink = (EditText) findViewById(R.id.editLink);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnAvatar = (ImageButton) findViewById(R.id.btnAvatar);
        layoutEdit = (LinearLayout) findViewById(R.id.layoutEdit);
        layoutInfo = (LinearLayout) findViewById(R.id.layoutInfo);
        editPassword = (Button) findViewById(R.id.editPassword);
        editShippingAddress = (Button) findViewById(R.id.editShippingAddress);

        // Must run after the edit views are bound; it wires their click listeners only for the own
        // profile.
        updateEditForm();

        viewPager = (ViewPager) findViewById(R.id.pager);
        // With four pages a limit of three keeps every page alive from any position: from page 0
        // the farthest page is 3 away, so no tab fragment is torn down while swiping.
        viewPager.setOffscreenPageLimit(3);
        sectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setupWithViewPager(viewPager);

        // Shows a no-connection snackbar but still continues setup and requests a refresh.
        if (!ApiUtil.hasInternetConnection(this)) {
            LogHelper.logNoConnectionSnackbar(viewPager);
        }

        // Requests fresh user data; the result is applied later when a bus event reaches
        // getUpdates or onUserReceived.
        refreshProfile();
    }

    @Override
    public void refreshProfile() {
        if (isOwnProfile) {
            UserManager.getInstance().getPrivateUser();
        }
        else {
            ProfileManager.get().getUser(user.getId());
        }
    }

    /**
     * Tells each attached tab fragment how tall the top bar is so its list can reserve that space;
     * the height is read in a posted runnable because the bar has no size before layout, and
     * nothing happens while edit mode is on.
     */
    private void setupPlaceholder()
    {
        // We need to wait until the Views are given a size before using addPlaceholder().
        if (!isEditModeOn) {
            topbar.post(new Runnable() {
                @Override public void run() {
                    int topbarHeight = topbar.getHeight();

                    if (followedStoresFragment != null && !followedStoresFragment.isDetached()) {
                        followedStoresFragment.addPlaceholder(topbarHeight);
                    }
                    if (likedProductsFragment != null && !likedProductsFragment.isDetached()) {
                        likedProductsFragment.addPlaceholder(topbarHeight);
                    }
                    if (followersFragment != null && !followersFragment.isDetached()) {
                        followersFragment.addPlaceholder(topbarHeight);
                    }
                    if (followingsFragment != null && !followingsFragment.isDetached()) {
                        followingsFragment.addPlaceholder(topbarHeight);
                    }
                }
            });
        }
    }

    /**
     * Shows the terms overlay with accept and terms buttons wired to onClick, and styles only the
     * terms-of-service part of the button text.
     */
    private void showUpgradeTnc() {
        MixpanelHelper.track(this, "Profile: ToS Show");

        findViewById(R.id.layout_profile_overlay).setVisibility(View.VISIBLE);
        findViewById(R.id.btnAccept).setOnClickListener(this);
        findViewById(R.id.btnToS).setOnClickListener(this);

        String byContinuing = getString(R.string.action_agree_new_terms);
        String termsOfService = getString(R.string.terms_of_service);
        SpannableString spannable = new SpannableString(byContinuing + " " + termsOfService);
        // The span runs from the first occurrence of the terms text to the end; for "Agree to the
        // new " + "Terms of Service" it starts at index 17 and covers the last 16 characters.
        spannable.setSpan(new TypefaceSpan(this, 3), spannable.toString().indexOf(termsOfService), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((Button) findViewById(R.id.btnToS)).setText(spannable);
    }

    private void hideUpgradeTnc() {
        findViewById(R.id.layout_profile_overlay).setVisibility(View.GONE);
    }

    /**
     * Refreshes the read-only header from `user`: each text view is made visible first and hidden
     * again when its value is empty, so a value that was removed also disappears after a refresh.
     */
    private void updateHeader() {
        txtName.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(user.getDefaultName())) {
            txtName.setText(user.getDefaultName());
        }
        else {
            txtName.setVisibility(View.GONE);
        }

        txtBio.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(user.getBio())) {
            txtBio.setText(user.getBio());
        }
        else {
            txtBio.setVisibility(View.GONE);
        }

        txtLink.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(user.getLink())) {
            setupLink(user.getLink());
        } else {
            txtLink.setVisibility(View.GONE);
        }

        initialsView.setName(user.getDefaultName());
        if (user.hasAvatar()) {
            initialsView.setUrl(user.getAvatar().getUrl());
        }

        // The follow button is hidden for the own profile and, for others, its label reflects the
        // locally known follow state.
        btnFollowUser.setVisibility(isOwnProfile ? View.GONE : View.VISIBLE);

        if (!isOwnProfile) {
            btnFollowUser.setOnClickListener(this);
            updateFollowButton(MyProfileManager.get().isUserFollower (this, user.getId()));
        }

        setupPlaceholder();
    }

    /**
     * The shown text is the display form of user.getLink(), while the click target is the `link`
     * argument; the view is clickable only when the link matches Patterns.WEB_URL.
     */
    private void setupLink(final String link) {
        txtLink.setVisibility(View.VISIBLE);
        txtLink.setText(URLUtil.getDisplayUrl(user.getLink()));

        // A link that does not match keeps whatever click listener the view already had, if any.
        if (Patterns.WEB_URL.matcher(link).matches())
        {
            txtLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(link);
                }
            });
        }
    }

    /**
     * Links carrying a subdomain are first resolved to a store so they open in the app's
     * storefront screen; if the lookup fails, or there is no subdomain, the link opens in a
     * browser via ACTION_VIEW.
     */
    private void openLink(final String link) {
        String subdomain = URLUtil.getSubdomainFromLink(link);
        if (subdomain != null) {
            StorefrontApiHelper.getStoreInfoWithSubdomain(subdomain, new Callback<Store>() {
                @Override
                public void success(Store store, Response response) {
                    openStore(store);
                }

                @Override
                public void failure(RetrofitError error) {
                    openLinkInBrowser(link);
                }
            });
        }
        else {
            openLinkInBrowser(link);
        }
    }

    private void openStore (Store store)
    {
        Intent intent = StorefrontActivity.createInstance (this, store);
        startActivity (intent);
    }

    private void openLinkInBrowser(String link) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(browserIntent);
    }

    /**
     * Sets text, style, background and icon together so the two states never mix: a filled button
     * inviting a follow, or an outlined "following" label.
     */
    public void updateFollowButton(boolean following) {
        if (!following) {
            btnFollowUser.setText(R.string.action_follow);
            btnFollowUser.setTextAppearance(this, R.style.follow_full);
            btnFollowUser.setBackgroundResource(R.drawable.black_btn_bg_selector);
            btnFollowUser.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_normal_white, 0, 0, 0);
        }
        else {
            btnFollowUser.setText(R.string.label_following);
            btnFollowUser.setTextAppearance(this, R.style.follow_empty);
            btnFollowUser.setBackgroundResource(R.drawable.black_btn_bg_empty_selector);
            btnFollowUser.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow, 0, 0, 0);
        }
    }

    /**
     * Fills the edit form only for the own profile backed by a PrivateUser; for anyone else only
     * the edit button's visibility and the address label change, and no edit listeners are
     * attached.
     */
    private void updateEditForm() {
        setShippingAddressButton();
        btnEdit.setVisibility(isOwnProfile?View.VISIBLE:View.GONE);
        if (isOwnProfile && user instanceof PrivateUser) {
            if (!TextUtils.isEmpty(user.getName())) {
                editName.setText(user.getName());
            }

            if (!TextUtils.isEmpty(user.getUsername())) {
                editUsername.setText(user.getUsername());
            }
            // Installs the username input filter on every call; it replaces any filters set
            // before.
            editUsername.setFilters(new InputFilter[]{new CredentialUtil.UsernameFilter()});

            if (!TextUtils.isEmpty(user.getEmail())) {
                editEmail.setText(user.getEmail());
            }

            updateBio(user.getBio());
            editBio.setOnClickListener(this);

            if (!TextUtils.isEmpty(user.getLink())) {
                editLink.setText(user.getLink());
            }

            editPassword.setOnClickListener(this);
            // The change-password entry appears only for accounts that have a password.
            editPassword.setVisibility(((PrivateUser) user).hasPassword()?View.VISIBLE:View.GONE);
            editShippingAddress.setOnClickListener(this);
            btnEdit.setOnClickListener(this);
            btnAvatar.setOnClickListener(this);
        }
    }

    /**
     * The bio is shown on a button: real text in black, or the hint in light grey when empty;
     * saveProfile and launchEditBio compare against that hint text to tell the two apart.
     */
    private void updateBio(String bio) {
        if (!TextUtils.isEmpty(bio)) {
            editBio.setText(bio);
            editBio.setTextColor(getResources().getColor(R.color.black));
        }
        else {
            editBio.setText(getString(R.string.hint_bio));
            editBio.setTextColor(getResources().getColor(R.color.txt_grey_light));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here and unregistration in onPause limit bus events to the resumed state,
        // so handlers never touch views of a paused screen.
        BusProvider.getInstance().register(this);
        if (isOwnProfile) {
            user = UserManager.getInstance().getPrivateUser();
            int tosVersion = UserManager.getInstance().getMe().getUser().getTosVersion();
            // A version of -1 never triggers the prompt; any other version below 3, for example 2,
            // shows the overlay asking to accept the new terms.
            if (tosVersion != -1 && tosVersion < 3) {
                showUpgradeTnc();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // Highlights drawer item 1 only when opened from the drawer as the own profile, and -1
        // otherwise.
        return drawerMode ? 1 : -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Completes a follow that needed a login first: promptLogin uses this request code, and
        // only a logged-in result repeats the follow.
        if (requestCode == LoginActivity.REQUEST_LOGIN_FOR_FAVORITE && resultCode == LoginActivity.RESULT_LOGGED_IN) {
            follow ();
        }
        else if (requestCode == REQUEST_AVATAR) {
            // A picked image goes on to the crop screen; a cancelled pick arrives with no data and
            // is ignored.
            if (data != null && data.getData() != null) {
                File file = FileUtils.getFile(this, data.getData());
                tryCropImage(data, file);
            }
        }
        else if (requestCode == REQUEST_ADDRESS) {
            // Refreshes the address button label whatever the result code, because the address may
            // have changed.
            setShippingAddressButton();
        }

        // This chain is checked independently of the one above; only result code 1 from the crop
        // screen starts the avatar upload.
        if (requestCode == REQUEST_CROP && resultCode == 1) {
            uploadAvatar(data);
        } else if (requestCode == REQUEST_BIO && resultCode == Activity.RESULT_OK && data != null) {
            // Line separators in the edited description are turned into spaces, so a two-line bio
            // comes back as one line with a space in place of the break.
            String newBio = data.getStringExtra("description").replaceAll(System.getProperty("line.separator")," ");
            updateBio(newBio);
        }
        else if (requestCode == REQUEST_CHANGE_PASSWORD && resultCode == Activity.RESULT_OK) {
            Snackbar.make (viewPager, R.string.alert_pwd_changed, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Label reads "add" when no address is stored and "change" otherwise.
     */
    private void setShippingAddressButton() {
        if (UserManager.getInstance().getUserAddress() == null) {
            editShippingAddress.setText(R.string.add_address);
        } else {
            editShippingAddress.setText(R.string.action_change_shipping_address);
        }
    }

    // Refresh UI after profile update
    @Subscribe
    public void getUpdates(String result) {
        // Reacts only to the "USER_UPDATED" string event (any letter case) on the own profile with
        // a signed-in user, then reloads the private user and rebuilds toolbar title, header, edit
        // form and drawer data.
        if (isOwnProfile && result.equalsIgnoreCase("USER_UPDATED") && UserManager.getInstance().hasUser()) {
            user = UserManager.getInstance().getPrivateUser();

            setupToolbarTitle();
            updateHeader();
            updateEditForm();
            notifyDrawerDataChanged();
        }
    }

    @Subscribe
    public void onUserReceived(User profileUser) {
        // Applies a fetched user only when its id matches the shown one, ignoring case, so events
        // for other profiles leave this screen unchanged.
        if (user.getId().equalsIgnoreCase(profileUser.getId())) {
            user = profileUser;
            updateHeader();
            updateEditForm();
        }
    }

    private void setupToolbar() {
        // The toggle needs drawerLayout, which setupDrawer in onCreate must have set up before
        // this call.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.label_open_drawer, R.string.label_close_drawer);
        setupToolbarTitle();
        toolbar.setNavigationIcon(R.drawable.ic_menu_white);
        // Outside drawer mode the drawer icon is replaced with a back arrow whose click goes
        // through onBackPressed, which first closes an open edit mode.
        if (!drawerMode)
        {
            drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }
    /**
     * Uses the username as title; without one the title falls back to a "my profile" or generic
     * profile string depending on whose profile is shown.
     */
    private void setupToolbarTitle () {
        if (!TextUtils.isEmpty(user.getUsername()))
        {
            ToolbarUtil.setToolbarTitle(toolbar, user.getUsername());
        }
        else
        {
            if (isOwnProfile)
            {
                ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_my_profile));
            }
            else
            {
                ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.title_activity_profile));
            }
        }
    }

    /* --------------------
     * ViewPager.OnPageChangeListener
     * ------------------*/

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Maps the position to an analytics view name; an unknown position is tracked with an
        // empty name.
        String view = "";
        if (position == STORES_INDEX) {
            view = "Stores";
        } else if (position == PRODUCTS_INDEX) {
            view = "Products";
        } else if (position == FOLLOWERS_INDEX) {
            view = "Follower";
        } else if (position == FOLLOWING_INDEX) {
            view = "Following";
        }
        JSONObject json = MixpanelHelper.createJson("View", view);
        MixpanelHelper.addParam(json, "Profile User ID", user.getId());
        MixpanelHelper.track(this, "Profile: Change View", json);

        // Neighbour pages are reset too, since the offscreen limit keeps them alive; at position 0
        // getItem(-1) and at position 3 getItem(4) fall through the adapter's switch and return
        // null, which the checks skip.
        Fragment itemBefore = sectionsPagerAdapter.getItem(position - 1);
        if (itemBefore != null) {
            scrollUp(itemBefore);
        }
        Fragment itemAfter = sectionsPagerAdapter.getItem(position + 1);
        if (itemAfter != null) {
            scrollUp(itemAfter);
        }

        // Scrolling lists back to the top and clearing both translations keeps the header fully
        // shown and in step with the newly selected list.
        scrollUp(sectionsPagerAdapter.getItem(position));
        topbar.setTranslationY(0);
        toolbar.setTranslationY(0);
    }

    private void scrollUp (Fragment fragment)
    {
        // Each fragment type has its own scrollUp; null or any other type is ignored.
        if (fragment instanceof ProfileStoresFragment)
        {
            ((ProfileStoresFragment) fragment).scrollUp();
        }
        else if (fragment instanceof ProfileProductsFragment)
        {
            ((ProfileProductsFragment) fragment).scrollUp();
        }
        else if (fragment instanceof ProfileUsersFragment)
        {
            ((ProfileUsersFragment) fragment).scrollUp();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /* --------------------
    * ProfileListener
    * ------------------*/

    @Override
    public void onScrolled(RecyclerView who, int overallScroll) {
        // Moves the top bar up by the list's scroll and the toolbar down by the same amount,
        // clamped to the header height: with a 400 px header, a scroll of 150 gives -150 and +150,
        // a scroll of 500 stops at -400 and +400, and a negative scroll resets both to 0.
        int profileHeight = profileHeader.getHeight();
        if (overallScroll >= profileHeight) {
            topbar.setTranslationY(-profileHeight);
            toolbar.setTranslationY(profileHeight);
        }
        else if (overallScroll < 0) {
            topbar.setTranslationY(0);
            toolbar.setTranslationY(0);
        }
        else {
            topbar.setTranslationY(-overallScroll);
            toolbar.setTranslationY(overallScroll);
        }
    }

    @Override
    public void onBackPressed() {
        // While the edit ActionMode is open, Back only closes it, which runs onDestroyActionMode
        // and collapses the edit form instead of leaving the screen.
        if (actionMode != null) {
            actionMode.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Every edit session starts as unsaved; the reference is kept so onBackPressed can finish
        // the mode.
        didSave = false;
        this.actionMode = actionMode;
        actionMode.getMenuInflater().inflate(R.menu.edit_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources()
                    .getColor(R.color.status_bar_bg));
        }
        // Only sets the status bar colour on Lollipop and above; returning false reports that the
        // menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            attemptSave(mode);
            return true;
        }
        return false;
    }

    /**
     * Validates first and focuses the first invalid field; the save runs only when validation
     * returns no view.
     */
    private void attemptSave(ActionMode mode) {
        View focusView = validateProfileForm();
        if (focusView != null) {
            focusView.requestFocus();
        }
        else {
            saveProfile(mode);
        }
    }

    /**
     * Sends only the fields that differ from `user`, passing null for each unchanged one; if
     * nothing changed the mode simply closes with no request. If only the bio was edited, name,
     * username and link go out as null and the bio as its new text.
     */
    private void saveProfile(final ActionMode mode) {
        didSave = true;
        final String name = editName.getText().toString().trim();
        final String username = editUsername.getText().toString().trim();
        final String bio;
        // A bio button text equal to the hint string is treated as an empty bio.
        if (editBio.getText().equals(getString(R.string.hint_bio))) {
            bio = "";
        } else {
            bio = editBio.getText().toString();
        }
        final String link = URLUtil.getUrl(editLink.getText().toString()).trim();
        String nameToUpdate = name.equals(user.getName()) ? null : name;
        String bioToUpdate = bio.equals(user.getBio()) ? null : bio;
        String linkToUpdate = link.equals(user.getLink()) ? null : link;
        String usernameToUpdate = username.equals(user.getUsername()) ? null : username;
        // didSave is already true at this point, so closing the mode without a change is not
        // tracked as a cancel.
        if (nameToUpdate == null && bioToUpdate == null && linkToUpdate == null && usernameToUpdate == null) {
            mode.finish();
        } else {
            MixpanelHelper.track(this, "Profile: Save", MixpanelHelper.createSaveProfileParams(nameToUpdate, usernameToUpdate, bioToUpdate, linkToUpdate));
            // The avatar argument is null here; avatar changes go through uploadAvatar instead.
            UserApiHelper.updateUser(this, nameToUpdate, usernameToUpdate, bioToUpdate, linkToUpdate, null, new Callback<Void>() {
                @Override
                public void success(Void aVoid, Response response) {
                    // Local user data is updated only after the server accepts the change, and the
                    // mode closes only on success so the form stays open for another try after a
                    // failure.
                    user = UserManager.getInstance().updateUser(name, username, bio, link);
                    if (viewPager != null) {
                        Snackbar.make(viewPager, R.string.alert_saved_profile, Snackbar.LENGTH_SHORT).show();
                    }
                    mode.finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    if (viewPager != null) {
                        // A 409 status is reported as a taken username; any other failure,
                        // including no response at all, gets the generic save error.
                        if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 409) {
                            Snackbar.make(viewPager, R.string.error_username_taken_error, Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(viewPager, R.string.error_saved_profile_error, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the field to focus, or null when the form is valid; errors from an earlier attempt
     * are cleared first. Name and username are checked only when they differ from the stored
     * values, and the username only when the name passed.
     */
    private View validateProfileForm() {
        editName.setError(null);
        editUsername.setError(null);

        String name = editName.getText().toString();
        String username = editUsername.getText().toString();
        View focusView = null;

        // An unchanged name is never flagged, even when empty; a changed name fails only when it
        // is empty.
        if (!name.equals(user.getName()) && TextUtils.isEmpty(name)) {
            editName.setError(getResources().getString(R.string.error_empty_name));
            focusView = editName;
            focusView.setTag("Name");
        }
        else {
            // A changed username must be 4 to 32 characters and pass
            // CredentialUtil.isUsernameValid: "abc" fails as too short, a 33-character name as too
            // long.
            if (!username.equals(user.getUsername())) {
                if (username.length() < 4) {
                    editUsername.setError(getResources().getString(R.string.error_username_too_short, 4));
                    focusView = editUsername;
                    focusView.setTag("Username");
                } else if (username.length() > 32) {
                    editUsername.setError(getResources().getString(R.string.error_username_too_long, 32));
                    focusView = editUsername;
                    focusView.setTag("Username");
                } else if (!CredentialUtil.isUsernameValid(username)) {
                    editUsername.setError(getResources().getString(R.string.error_invalid_username));
                    focusView = editUsername;
                    focusView.setTag("Username");
                }
            }
        }
        return focusView;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs for every way the mode ends (Back, done arrow, successful save); a cancel is
        // tracked only when no save was tried during the session.
        if (!didSave) {
            MixpanelHelper.track(this, "Profile: Cancel");
        }
        // Collapses the edit form and reverses the top bar animation started in showEditMode,
        // which must therefore have run before.
        hideEditMode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
        // Cleared so onBackPressed goes back to normal navigation.
        actionMode = null;
    }

    /* --------------------
     * View.OnClickListener
     * ------------------*/

    @Override
    public void onClick(View v) {
        // Routes clicks from every view that registered this activity as listener; unknown ids are
        // ignored.
        switch (v.getId()) {

            case R.id.btnFollowUser:
                follow ();
                break;

            case R.id.editBio:
                launchEditBio();
                break;

            case R.id.editPassword:
                launchChangePasswordActivity();
                break;

            case R.id.editShippingAddress:
                launchEditShippingAddressActivity();
                break;

            case R.id.btnAvatar:
                showImageChooser();
                break;

            case R.id.btnEdit:
                showEditMode();
                break;

            // The overlay is hidden right away, without waiting for the terms update request to
            // finish.
            case R.id.btnAccept:
                upgradeToS();
                hideUpgradeTnc();
                break;

            case R.id.btnToS:
                startActivity(WebViewActivity.createInstance(this, "https://shop.example/terms-of-service", getString(R.string.settings_general_terms)));
                break;

            default:
                break;
        }
    }

    /**
     * Flips the button to the opposite of the current follow state before the toggle request, so
     * the UI reacts without waiting; users who are not signed in are sent to login instead.
     */
    private void follow () {
        if (UserManager.getInstance().hasUser()) {
            updateFollowButton(!MyProfileManager.get().isUserFollower (this, user.getId()));
            MyProfileManager.get().toggleFollowUser(this, user.getId(), "Profile");
        } else {
            promptLogin();
        }
    }

    private void promptLogin() {
        // The request code REQUEST_LOGIN_FOR_FAVORITE matches the check in onActivityResult that
        // repeats the follow after login.
        Intent intent = LoginActivity.createLoginIntentFrom(this, LoginActivity.FROM_FOLLOW_USER);
        startActivityForResult (intent, LoginActivity.REQUEST_LOGIN_FOR_FAVORITE);
        overridePendingTransition(R.anim.in_slide_from_bottom, R.anim.out_scale_down);
    }

    /* --------------------
     * Image processing
     * ------------------*/

    private void showImageChooser() {
        // Lets any app that supplies image content return a pick; the answer comes back in
        // onActivityResult under REQUEST_AVATAR.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_AVATAR);
    }

    /**
     * Resolves the picked URI through MediaUtil and, once a usable URI exists, opens the crop
     * screen for a 300 by 300 result; a load error shows a snackbar.
     */
    private void tryCropImage(final Intent data, File file) {
        if (data != null && data.getData() != null) {
            MediaUtil.handlePickedUri(this, data.getData(), new MediaUtil.UriCallback() {

                @Override
                public void onUriReady(Uri uri) {
                    Intent intent = CropActivity.createInstance(ProfileActivity.this, uri, 300, 300, true);
                    startActivityForResult(intent, REQUEST_CROP);
                }

                @Override
                public void onErrorLoadingUri(Uri uri) {
                    Snackbar.make(viewPager, R.string.error_image_upload, Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onNeedToLoadRemoteUri(Uri remoteUri) {

                }
            });
        }
    }

    /**
     * Two-step flow: upload the cropped file, then update the user with the first returned image.
     * The progress dialog is dismissed when the second step ends or the upload fails, and the
     * avatar view is updated only after both requests succeed.
     */
    private void uploadAvatar(final Intent data) {
        Uri uri = data.getParcelableExtra("URI");
        File file = new File(FileUtils.getPath(this, uri));

        final ElletorProgressDialog progressDialog = ElletorProgressDialog.showLoading(this, "");
        ImageApiHelper.uploadAvatar(this, file, new Callback<List<ElletorImage>>() {
            @Override
            public void success(List<ElletorImage> elletorImages, Response response) {
                // Only the first image of the returned list is used as the avatar.
                if (elletorImages != null && elletorImages.size() > 0) {
                    final ElletorImage avatarImage = elletorImages.get(0);
                    MixpanelHelper.track(ProfileActivity.this, "Profile: Save", MixpanelHelper.createSaveProfileParams(avatarImage));
                    UserApiHelper.updateUser(ProfileActivity.this, avatarImage, new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            ElletorProgressDialog.safeDismissDialog(progressDialog);
                            initialsView.setUrl(avatarImage.getUrl());
                            Snackbar.make(initialsView, R.string.toast_avatar_changed, Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ElletorProgressDialog.safeDismissDialog(progressDialog);
                            Snackbar.make(initialsView, R.string.toast_saved_image_error, Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError error) {
                ElletorProgressDialog.safeDismissDialog(progressDialog);
                Snackbar.make(viewPager, R.string.error_image_upload, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the terms acceptance; on success UserManager records it.
     */
    private void upgradeToS() {
        MixpanelHelper.track(this, "Profile: ToS Accept");
        UserApiHelper.updateToS(this, new Callback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                UserManager.getInstance().updateUserWithTos();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Opened for a result so onActivityResult can confirm a changed password with a snackbar.
     */
    private void launchChangePasswordActivity() {
        MixpanelHelper.track(this, "Profile: Change Password");
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        startActivityForResult(intent, REQUEST_CHANGE_PASSWORD);
    }

    /**
     * Passes the stored address, which may be null, so the address screen can start from it; the
     * label is refreshed on return.
     */
    private void launchEditShippingAddressActivity() {
        MixpanelHelper.track(this, "Profile: Edit Address");
        startActivityForResult(EditShippingAddressActivity.createIntent(this, UserManager.getInstance().getUserAddress()), REQUEST_ADDRESS);
    }

    /* --------------------
     * Edit mode
     * ------------------*/

    private void showEditMode() {
        MixpanelHelper.track(this, "Profile: Edit");

        // Starting the action mode calls onCreateActionMode at once, which resets didSave before
        // the animation begins.
        startSupportActionMode(this);
        final int height = topbar.getHeight();
        layoutEdit.setAlpha(0f);
        int layoutInfoHeight = 0;
        if (layoutInfo != null) {
            layoutInfoHeight = layoutInfo.getHeight();
            // In landscape the info block becomes INVISIBLE and keeps its space; in portrait it
            // becomes GONE.
            int scale = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? View.INVISIBLE : View.GONE;
            UiUtil.hideView(layoutInfo, 250, scale);
        }

        // Heights are read before the info block's hide animation changes them. The top bar grows
        // by the pager height minus (top bar - tabs - info): with pager 1200, top bar 600, tabs
        // 100, info 200, the difference is 300 and the bar grows by 900 to 1500 px.
        int screenHeight = viewPager.getHeight();
        int diff = topbar.getHeight() - tabLayout.getHeight() - layoutInfoHeight;
        int totalHeight = screenHeight - diff;

        editModeAnimator = ValueAnimator.ofInt(0, totalHeight).setDuration(ANIMATION_DURATION);
        editModeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Each frame sets the top bar height to its start height plus the animated value
                // and pushes tabs and pager down by the same value, so they stay just below the
                // growing bar.
                ViewGroup.LayoutParams layoutParams = topbar.getLayoutParams();
                int value = (Integer) animation.getAnimatedValue();
                layoutParams.height = height + value;
                topbar.setLayoutParams(layoutParams);
                tabLayout.setTranslationY(value);
                viewPager.setTranslationY(value);
            }
        });

        editModeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Removing the listeners stops this end handler from running again when
                // hideEditMode reverses the animator; the update listener is separate from these
                // and stays, so the reverse shrinks the bar back.
                editModeAnimator.removeAllListeners();
                isEditModeOn = true;
                ViewGroup.LayoutParams p = layoutEdit.getLayoutParams();
                p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutEdit.setLayoutParams(p);
                layoutEdit.animate().alpha(1.0f).setDuration(250).setListener(null);
                UiUtil.revealView(btnAvatar, 250);
            }
        });
        editModeAnimator.start();
    }

    /**
     * Undoes edit mode in order: clear field errors, hide the avatar button and fade the form out,
     * then after the fade collapse the form, show the info block and reverse the top bar
     * animation.
     */
    private void hideEditMode() {
        editName.setError(null);
        editUsername.setError(null);

        UiUtil.hideView(btnAvatar, 250);
        // Height is set to 0 only after the fade ends, so the form fades before its space
        // collapses.
        layoutEdit.animate().alpha(0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                ViewGroup.LayoutParams p = layoutEdit.getLayoutParams();
                p.height = 0;
                layoutEdit.setLayoutParams(p);

                if (layoutInfo != null) {
                    UiUtil.revealView(layoutInfo, 250);
                }

                // Attached just before reversing so that isEditModeOn turns false only when the
                // bar has fully shrunk; the listener removes itself along with any others.
                editModeAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        editModeAnimator.removeAllListeners();
                        isEditModeOn = false;
                    }
                });
                editModeAnimator.reverse();
            }
        });

        // Runs at once, not after the animations, so the keyboard closes as the edit mode ends.
        KeyboardUtil.hideKeyboard(this);
    }

    /**
     * Passes an empty bio when the button shows the hint, so the editor starts blank instead of
     * with the placeholder text.
     */
    private void launchEditBio() {
        String newBio = editBio.getText().toString();
        String bioHint = getString(R.string.hint_bio);
        Intent intent = EditDescriptionActivity.createInstance(this, newBio.equals(bioHint) ? "" : newBio, bioHint,
                null, getString(R.string.label_edit_bio), 120);
        startActivityForResult(intent, REQUEST_BIO);
    }

    /**
     * Serves the four stored tab fragments by position and keeps the activity's fragment fields
     * pointing to the live instances after state restoration.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the stored fragment for a position, or null for any position outside 0 to 3;
         * onPageSelected relies on that null for neighbours past either end.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case STORES_INDEX:
                    fragment = followedStoresFragment;
                    break;
                case PRODUCTS_INDEX:
                    fragment = likedProductsFragment;
                    break;
                case FOLLOWERS_INDEX:
                    fragment = followersFragment;
                    break;
                case FOLLOWING_INDEX:
                    fragment = followingsFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at four, matching the four index constants.
            return 4;
        }


        /**
         * Every title gets the same font span; an unknown position gives an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = "";
            switch (position) {
                case STORES_INDEX:
                    title = createSpannable(getString(R.string.title_profile_section_stores));
                    break;
                case PRODUCTS_INDEX:
                    title = createSpannable(getString(R.string.title_profile_section_products));
                    break;
                case FOLLOWERS_INDEX:
                    title = createSpannable(getString(R.string.title_profile_section_followers));
                    break;
                case FOLLOWING_INDEX:
                    title = createSpannable(getString(R.string.title_profile_section_following));
                    break;
            }
            return title;
        }

        /**
         * Wraps the whole string in one TypefaceSpan.
         */
        private CharSequence createSpannable(String string) {
            SpannableString spannableString = new SpannableString(string);
            spannableString.setSpan(new TypefaceSpan(ProfileActivity.this, 2), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }

        /**
         * After recreation the state adapter may hand back restored fragments instead of calling
         * getItem, so each one is written back to its field; setupPlaceholder, scrollUp and
         * getItem then act on the fragments actually on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A fragment of an unexpected type is logged and the field keeps its old value.
            Object object = super.instantiateItem(container, position);
            switch (position) {
                case STORES_INDEX:
                    try {
                        followedStoresFragment = (ProfileStoresFragment) object;
                    } catch (ClassCastException exception) {
                        LogHelper.logError("BAD CAST", "Profile Activity item : " + STORES_INDEX);
                    }
                    break;
                case PRODUCTS_INDEX:
                    try {
                        likedProductsFragment = (ProfileProductsFragment) object;
                    } catch (ClassCastException exception) {
                        LogHelper.logError("BAD CAST", "Profile Activity item : " + PRODUCTS_INDEX);
                    }
                    break;
                case FOLLOWERS_INDEX:
                    try {
                        followersFragment = (ProfileUsersFragment) object;
                    } catch (ClassCastException exception) {
                        LogHelper.logError("BAD CAST", "Profile Activity item : " + FOLLOWERS_INDEX);
                    }
                    break;
                case FOLLOWING_INDEX:
                    try {
                        followingsFragment = (ProfileUsersFragment) object;
                    } catch (ClassCastException exception) {
                        LogHelper.logError("BAD CAST", "Profile Activity item : " + FOLLOWING_INDEX);
                    }
                    break;
            }
            return object;
        }
    }
}
