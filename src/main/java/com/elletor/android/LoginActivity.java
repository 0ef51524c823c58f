/*
 * Runs the sign-in and sign-up screen: a landing page slides away to reveal an e-mail sign-in
 * form, a two-page e-mail sign-up form, or a Facebook or Google login. For social accounts the
 * code first calls LoginApiHelper.login with an account-derived e-mail and token, and falls back
 * to UserApiHelper.signUp when the server answers invalid_grant. A 409 conflict on sign-up can
 * move the user to the sign-in form with serviceToConnect and tokenToConnect set, so that
 * LoginCallback links the service after an e-mail login. The callback fields double as in-flight
 * guards, and the visible loading overlay makes back presses do nothing. Successful paths finish
 * with RESULT_LOGGED_IN, or open the shop screen when the user chose to start a shop.
 */
package com.elletor.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonObject;
import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.api.UserApiHelper;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.helper.LogHelper;
import com.elletor.android.helper.MixpanelHelper;
import com.elletor.android.manager.MerchantStoreManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.HomeShopActivity;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Me;
import com.elletor.android.model.Token;
import com.elletor.android.ui.view.SignInView;
import com.elletor.android.ui.view.SignUpView;
import com.elletor.android.ui.widget.ElletorAlertDialog;
import com.elletor.android.ui.widget.ElletorSpinner;
import com.elletor.android.util.BitmapUtil;
import com.elletor.android.util.Blur;
import com.elletor.android.util.KeyboardUtil;
import com.elletor.android.util.ToolbarUtil;
import com.elletor.android.util.TypefaceSpan;
import com.elletor.android.util.UiUtil;

import java.text.NumberFormat;
import java.util.Arrays;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the shared click, IME-action and Google connection-failure listener for the views
 * wired in onCreate. onClick and onEditorAction pick their action by view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used in three ways: as the intent extra key read in onResume, as the Facebook read
     * permission requested in onClick, and as the permission tryFacebookLogin requires on the
     * access token.
     */
    public static final String EMAIL = "email";
    public static final String MESSAGE = "message";
    public static final String STORE_ID_TO_FOLLOW = "STORE_ID_TO_FOLLOW";
    public static final String USER_ID_TO_FOLLOW = "USER_ID_TO_FOLLOW";

    /**
     * Milliseconds. goBackToFirstPage derives a 150 ms start delay from it (500 - 350), and
     * redirectUserToSignIn derives a 400 ms delay (500 - 100).
     */
    public static final int ANIMATION_DURATION = 500;
    private static final int BACKGROUND_TRANSITION_DURATION = 500;

    /**
     * These four keys are written in onSaveInstanceState and read back by loadSavedState to reopen
     * the same form page after recreation.
     */
    public static final String SAVE_PAGE_STATE_SIGN_IN = "IS_ON_SIGN_IN";
    public static final String SAVE_PAGE_STATE_SIGN_UP = "IS_ON_SIGN_UP";
    public static final String SAVE_PAGE_STATE_SIGNUP_2 = "SAVE_PAGE_STATE_SIGNUP_2";
    public static final String SAVE_PAGE_STATE_RESET = "IS_ON_RESET";

    /**
     * Source codes arrive through FROM_EXTRA. They choose the background image and landing texts,
     * decide whether the skip button appears, and decide whether sign-up finishes after page one.
     * They are also passed to every tracking call.
     */
    public static final int FROM_DEFAULT = 4756;
    public static final int FROM_SETTINGS = 4757;
    public static final int FROM_LIKE = 4758;
    public static final int FROM_PROFILE = 4759;
    public static final int FROM_FOLLOW_USER = 8447;
    public static final int FROM_FOLLOW = 8457;
    public static final int FROM_CREATE_STORE = 8459;
    public static final int FROM_TALK = 8460;

    public static final int REQUEST_LOGIN = 9375;
    public static final int REQUEST_LOGIN_FOR_CART = 9332;
    public static final int REQUEST_LOGIN_FOR_FAVORITE = 8202;
    /**
     * Set with the launching intent as data before finish on the login and sign-up success paths,
     * except the one that opens the shop screen.
     */
    public static final int RESULT_LOGGED_IN = 9287;
    private static final String FROM_EXTRA = "FROM_EXTRA";
    private final static String TAG = "LoginActivity";
    /**
     * Request code that lets onActivityResult tell Google's sign-in result apart from everything
     * else, which is handed to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 7284;
    private Button btnAgreeTerms;

    private View layoutFirstPage;
    private SignInView signInView;
    private SignUpView signUpView;
    private Toolbar toolbar;
    private Button btnSkip;
    private Button btnSignupEmail;

    private Button btnGoSignIn;

    private View parentLayout;
    /**
     * Stays null until the asynchronous blur completes. Layer 0 is the sharp background and layer
     * 1 the blurred copy, so startTransition blurs and reverseTransition sharpens.
     */
    private TransitionDrawable transitionDrawable = null;

    /**
     * Holds the cropped background. It stays null when the crop fails, and createdBlurredBg then
     * skips the blur entirely.
     */
    private BitmapDrawable bitmapDrawable;

    private CallbackManager callbackManager;
    /**
     * Guards against a second Graph request when onResume and the Facebook login callback both
     * call tryFacebookLogin with a token. It is cleared on each failure path; success paths finish
     * the activity instead.
     */
    private boolean facebookInProgress = false;
    /**
     * -1 means no service link is pending. A social sign-up that gets a 409 stores its service
     * code here, and its token in tokenToConnect, for LoginCallback to link after the e-mail
     * login.
     */
    private int serviceToConnect = -1;
    private String tokenToConnect = null;

    private GoogleApiClient googleApiClient;
    /**
     * Each callback field is non-null while its request is treated as in flight, so the attempt
     * methods ignore repeated taps. Failure handlers reset the field to null; success handlers
     * mostly leave it set because they move on or finish.
     */
    private LoginCallback loginCallback;
    private SignupCallback signupCallback;
    private ResetPasswordCallback resetPasswordCallback;
    private UpdateUserCallback updateUserCallback;

    private View loadingView;

    /**
     * True only between onResume and onPause. notifyUserWithError drops its dialog when this is
     * false.
     */
    private boolean isRunning;
    private int source;

    /**
     * Any other int is accepted as a source; codes not named in the switches fall through to the
     * default background and landing texts.
     */
    public static Intent createLoginIntentFrom(Context context, int source) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(FROM_EXTRA, source);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized before LoginManager and CallbackManager are used later
        // in this method.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login);

        // Falls back to FROM_DEFAULT when the launching intent carries no source, which also makes
        // the skip button visible.
        source = getIntent().getIntExtra(FROM_EXTRA, FROM_DEFAULT);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Declared outside the try so the IllegalArgumentException handler can log the sizes that
        // were reached. Both stay 0 if the failure happens before the crop is computed.
        int width = 0;
        int height = 0;
        Bitmap sampleBitmap = null;

        try {
            sampleBitmap = BitmapUtil.shrinkFullscreenBitmapFromResource(this, getBackgroundImageResourceId());
            Point size = UiUtil.getScreenSize(this);
            // Crops from the top-left corner to the screen's aspect ratio, keeping the bitmap's
            // shorter side. A 720x1600 bitmap on a 1080x1920 screen gives 720x1280. A 1600x900
            // bitmap gives 506x900, because 900*1080/1920 = 506.25 is truncated.
            if (sampleBitmap.getWidth() < sampleBitmap.getHeight()) {
                width = sampleBitmap.getWidth();
                height = sampleBitmap.getWidth() * size.y / size.x;
            } else {
                width = sampleBitmap.getHeight() * size.x / size.y;
                height = sampleBitmap.getHeight();
            }

            // createBitmap throws IllegalArgumentException when the computed height exceeds the
            // bitmap. For example, 720x1000 on a 1080x1920 screen asks for 1280 rows. That case
            // falls to the handler below.
            bitmapDrawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(sampleBitmap, 0, 0, width, height));
            getWindow().setBackgroundDrawable(bitmapDrawable);
        } catch (OutOfMemoryError e) {
            Crashlytics.getInstance().core.logException(e);

            getWindow().setBackgroundDrawableResource(R.color.black);
        } catch (IllegalArgumentException e) {
            // Wraps the error in a new exception whose message records the sample and crop sizes,
            // so the crash report shows which dimensions were out of range.
            Crashlytics.getInstance().core.logException(new IllegalArgumentException("Sample with:" +
                    ((sampleBitmap == null) ? "null" : sampleBitmap.getWidth()) + " Sample height: " +
                    ((sampleBitmap == null) ? "null" : sampleBitmap.getHeight()) + " width:" + width + " height:" + height + "—" + e.getMessage(),
                    e.getCause()));

            getWindow().setBackgroundDrawableResource(R.color.black);
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);

            getWindow().setBackgroundDrawableResource(R.color.black);
        }

        parentLayout = findViewById(R.id.layoutRoot);

        ScrollView rootScrollView = (ScrollView) findViewById(R.id.scrollView);

        loadingView = findViewById(R.id.loadingView);
        // Setting a click listener makes the overlay consume touches, so views underneath cannot
        // be tapped while loading. Its id has no case in onClick and falls to default.
        loadingView.setOnClickListener(this);

        ElletorSpinner loadingSpinner = (ElletorSpinner) findViewById(R.id.spinner);
        loadingSpinner.setColor(Color.WHITE);

        signInView = (SignInView) findViewById(R.id.layoutSignInForm);
        signInView.setClickListener(this);
        signInView.setEditorActionListener(this);

        signUpView = (SignUpView) findViewById(R.id.layoutSignUpForm);
        signUpView.setClickListener(this);
        signUpView.setEditorActionListener(this);

        btnAgreeTerms = (Button) findViewById(R.id.btnAgreeTerms);
        btnAgreeTerms.setOnClickListener(this);
        // Must run after btnAgreeTerms is assigned just above, because it sets that button's text.
        setLabelBtnTnC();

        btnSignupEmail = (Button) findViewById(R.id.btnSignUpEmail);
        btnSignupEmail.setOnClickListener(this);

        layoutFirstPage = findViewById(R.id.layoutFirstPage);
        btnSkip = (Button) findViewById(R.id.btnSkip);

        // Depends on btnSkip being assigned first, because for FROM_DEFAULT it shows the skip
        // button and attaches the listener.
        setupLabels();

        btnGoSignIn = (Button) findViewById(R.id.btnGoSignIn);
        setLabelLoginInstead();
        btnGoSignIn.setOnClickListener(this);

        // Runs after the background crop so it can read bitmapDrawable. It does nothing when the
        // crop failed.
        createdBlurredBg();

        callbackManager = CallbackManager.Factory.create();
        Button btnFacebookSignIn = (Button) findViewById(R.id.btnFacebookSignIn);
        // The callback only receives results if onActivityResult forwards them through
        // callbackManager, which it does for every request code except RC_SIGN_IN.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        btnFacebookSignIn.setOnClickListener(this);

        Button btnGoogleSignIn = (Button) findViewById(R.id.btnGoogleSignIn);
        btnGoogleSignIn.setOnClickListener(this);

        String serverClientId = getString(R.string.default_web_client_id);

        // requestIdToken makes the account carry an ID token for the server client id.
        // attemptLoginWithGoogleInfo and attemptSignUpWithGoogle send that token as the password.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(serverClientId)
                .build();

        // enableAutoManage lets the Play services library connect and disconnect the client with
        // the activity lifecycle and report connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();


        // A recreated activity restores the visible form. Only a fresh launch records the landing
        // event, so rotations are not counted twice.
        if (savedInstanceState != null) {
            loadSavedState(savedInstanceState);
        } else {
            MixpanelHelper.track(this, "Signup: Landing", MixpanelHelper.createJson("Source", MixpanelHelper
                    .getSourceParam(source)));
        }
    }

    /**
     * FROM_SETTINGS, FROM_CREATE_STORE and unknown codes all use the launch image.
     */
    private int getBackgroundImageResourceId() {
        switch (source) {
            case FROM_LIKE:
            case FROM_FOLLOW_USER:
            case FROM_FOLLOW:
            case FROM_TALK:

                return R.drawable.sign_up_follow_like;

            case FROM_PROFILE:
                return R.drawable.sign_up_profile;

            case FROM_DEFAULT:
            default:
                return R.drawable.sign_up_launch;
        }
    }

    /**
     * Each branch hides the welcome text and shows a title and subtitle, except the default
     * branch, which shows the welcome text with a two-line subtitle. FROM_TALK reuses the like
     * texts.
     */
    private void setupLabels() {
        TextView txtComeIn = (TextView) findViewById(R.id.txtComeIn);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtSubtitle = (TextView) findViewById(R.id.txtSubtitle);

        switch (source) {
            case FROM_LIKE:
            case FROM_FOLLOW:
                txtComeIn.setVisibility(View.GONE);

                txtTitle.setVisibility(View.VISIBLE);
                txtSubtitle.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.signup_title_from_like);
                txtSubtitle.setText(R.string.signup_subtitle_from_like);
                break;

            case FROM_FOLLOW_USER:
                txtComeIn.setVisibility(View.GONE);

                txtTitle.setVisibility(View.VISIBLE);
                txtSubtitle.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.signup_title_from_follow_user);
                txtSubtitle.setText(R.string.signup_subtitle_from_follow_user);
                break;

            case FROM_PROFILE:

                txtComeIn.setVisibility(View.GONE);

                txtTitle.setVisibility(View.VISIBLE);
                txtSubtitle.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.signup_title_from_profile);
                txtSubtitle.setText(R.string.signup_subtitle_from_profile);
                break;

            case FROM_TALK:
                txtComeIn.setVisibility(View.GONE);

                txtTitle.setVisibility(View.VISIBLE);
                txtSubtitle.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.signup_title_from_like);
                txtSubtitle.setText(R.string.signup_subtitle_from_like);
                break;

            case FROM_CREATE_STORE:
                // Formatted with the device locale's grouping, for example "125,000" in a US
                // locale, then inserted into the subtitle's format argument.
                final long estimatedNumberOfWebstores = 125000;
                String estimatedNumber = NumberFormat.getNumberInstance().format(estimatedNumberOfWebstores);

                txtComeIn.setVisibility(View.GONE);

                txtTitle.setVisibility(View.VISIBLE);
                txtSubtitle.setVisibility(View.VISIBLE);
                txtTitle.setText(R.string.signup_title_from_create_store);
                txtSubtitle.setText(getString(R.string.signup_subtitle_from_create_store, estimatedNumber));
                break;

            case FROM_DEFAULT:
            default:
                txtComeIn.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.GONE);

                txtSubtitle.setVisibility(View.VISIBLE);
                txtSubtitle.setText(getString(R.string.signup_subtitle_from_default) + System.getProperty("line.separator") + getString(R.string.signup_subtitle_from_default_2));

                break;
        }

        // Only a plain launch can be skipped. Skipping calls onBackPressed, which on the landing
        // page finishes the activity.
        if (source == FROM_DEFAULT) {
            btnSkip.setVisibility(View.VISIBLE);
            btnSkip.setOnClickListener(this);
        }
    }

    /**
     * Applies the styled span from the first occurrence of the terms text to the end of the label.
     * If that text also appeared inside the leading phrase, the span would start earlier. The same
     * pattern is used by the two label methods below.
     */
    private void setLabelBtnTnC() {
        String bySigningUp = getString(R.string.action_agree_terms);
        String termsOfService = getString(R.string.terms_of_service);

        SpannableString spannable = new SpannableString(bySigningUp + " " + termsOfService);

        spannable.setSpan(new TypefaceSpan(this, 3), spannable.toString().indexOf(termsOfService),
                spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        btnAgreeTerms.setText(spannable);
    }

    /**
     * Sets the bottom button to offer sign-in. It is shown with the landing page and the sign-up
     * form.
     */
    private void setLabelLoginInstead() {
        String alreadyLoggedIn = getString(R.string.action_already_registered);
        String logIn = getString(R.string.action_sign_in);

        SpannableString spannable = new SpannableString(alreadyLoggedIn + " " + logIn);

        spannable.setSpan(new TypefaceSpan(this, 3), spannable.toString().indexOf(logIn),
                spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        btnGoSignIn.setText(spannable);
    }

    /**
     * Sets the same bottom button to offer sign-up. It is shown while the sign-in form is visible,
     * which is how btnGoSignIn toggles between the two forms.
     */
    private void setLabelSignUpInstead() {
        String newHere = getString(R.string.label_new_here);
        String signUp = getString(R.string.action_sign_up);

        SpannableString spannable = new SpannableString(newHere + " " + signUp);

        spannable.setSpan(new TypefaceSpan(this, 3), spannable.toString().indexOf(signUp),
                spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        btnGoSignIn.setText(spannable);
    }

    /**
     * The sign-in branch is checked first; the reset flag only matters inside it and disables the
     * bottom button while the reset page shows. Only the sign-in branch calls blurBackground. At
     * this point the blur is usually not ready, so it just dims, and createdBlurredBg starts the
     * transition later if sign-in is still displayed.
     */
    private void loadSavedState(Bundle savedInstanceState) {
        if (savedInstanceState.getBoolean(SAVE_PAGE_STATE_SIGN_IN)) {
            blurBackground();

            layoutFirstPage.setVisibility(View.GONE);
            signInView.setVisibleState();

            if (savedInstanceState.getBoolean(SAVE_PAGE_STATE_RESET)) {
                signInView.setResetPasswordVisibleState();
                btnGoSignIn.setEnabled(false);
            }
        } else if (savedInstanceState.getBoolean(SAVE_PAGE_STATE_SIGN_UP)) {
            layoutFirstPage.setVisibility(View.GONE);
            signUpView.setVisibleState();

            if (savedInstanceState.getBoolean(SAVE_PAGE_STATE_SIGNUP_2)) {
                signUpView.setPage2Visible();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A Facebook token present on resume starts the backend login. The facebookInProgress flag
        // keeps this from duplicating the request made by the login callback.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            tryFacebookLogin(accessToken);
        }

        // An EMAIL extra opens sign-in prefilled with that address and the optional message.
        // Removing the extra afterwards stops later resumes from redirecting again.
        if (getIntent().getStringExtra(EMAIL) != null) {
            String email = getIntent().getStringExtra(EMAIL);

            redirectUserToSignIn(email, getIntent().getStringExtra(MESSAGE));
            getIntent().removeExtra(EMAIL);
        }

        isRunning = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
    }

    /**
     * Google results go to handleSignInResult, which keeps the overlay while the backend login
     * runs. Every other result first hides the overlay and is then passed to the Facebook callback
     * manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            hideLoading();
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Logging out clears the current Facebook token, so the next instance's onResume does not
        // start a login on its own.
        LoginManager.getInstance().logOut();

        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVE_PAGE_STATE_SIGN_IN, signInView.isDisplayed());
        outState.putBoolean(SAVE_PAGE_STATE_SIGN_UP, signUpView.isDisplayed());

        outState.putBoolean(SAVE_PAGE_STATE_SIGNUP_2, signUpView.isSecondPage());

        outState.putBoolean(SAVE_PAGE_STATE_RESET, signInView.isResetPasswordDisplayed());
    }

    /**
     * Back presses do nothing while the overlay is visible. The checks run from the innermost page
     * outward: the reset page returns to sign-in, sign-up page two returns to page one, either
     * form returns to the landing page, and only the landing page finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (loadingView.getVisibility() == View.GONE) {
            if (signInView.isResetPasswordDisplayed()) {
                signInView.hideForgotPasswordPage();
            } else if (signInView.isDisplayed()) {
                goBackToFirstPage();
                KeyboardUtil.hideKeyboard(this);
            } else if (signUpView.isDisplayed() && signUpView.isSecondPage()) {
                signUpView.backToPage1(parentLayout.getWidth(), 0);
            } else if (signUpView.isDisplayed()) {
                goBackToFirstPage();
                KeyboardUtil.hideKeyboard(this);
            } else {
                finish();

                // Above Jelly Bean the entering screen scales up. Otherwise it is not animated,
                // and in both cases this screen slides to the bottom.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    overridePendingTransition(R.anim.in_scale_up, R.anim.out_slide_to_bottom);
                } else {
                    overridePendingTransition(R.anim.no_animation, R.anim.out_slide_to_bottom);
                }
            }
        }
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The blur is produced asynchronously. When it arrives, the window switches to a transition
     * drawable, and if sign-in is already displayed (a restored state) the blur transition and
     * dimming start at once. Any exception is only printed, and the background stays unblurred.
     */
    private void createdBlurredBg() {
        try {
            if (bitmapDrawable != null) {
                Blur.createdBlurredImg(this, bitmapDrawable.getBitmap(), new Blur.OnBlurImageCreatedListener() {
                    @Override
                    public void onBlurImageCreated(Bitmap blurredImageBitmap) {
                        BitmapDrawable blurredBitmapDrawable = new BitmapDrawable(getResources(), blurredImageBitmap);
                        transitionDrawable = new TransitionDrawable(new Drawable[]{bitmapDrawable, blurredBitmapDrawable});

                        getWindow().setBackgroundDrawable(transitionDrawable);

                        if (signInView.isDisplayed()) {
                            transitionDrawable.startTransition(BACKGROUND_TRANSITION_DURATION);
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the toolbar title and the bottom button label, then slides the form in across the
     * root layout's width after startDelay milliseconds.
     */
    private void showSignIn(int startDelay) {
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.action_sign_in));
        setLabelSignUpInstead();

        signInView.show(parentLayout.getWidth(), startDelay);
    }

    /**
     * Also records the credentials step for tracking each time the sign-up form is shown,
     * including when switching from sign-in.
     */
    private void showSignUp(int startDelay) {
        ToolbarUtil.setToolbarTitle(toolbar, getString(R.string.action_sign_up));
        setLabelLoginInstead();

        MixpanelHelper.track(this, "Signup: Credentials", MixpanelHelper.createJson("Source", MixpanelHelper
                .getSourceParam(source)));

        signUpView.show(parentLayout.getWidth(), startDelay);
    }

    /**
     * Dimming is applied even when no blur is available, so the forms always get a darker
     * backdrop.
     */
    private void blurBackground() {
        if (transitionDrawable != null) {
            transitionDrawable.startTransition(BACKGROUND_TRANSITION_DURATION);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Moves the landing page one width to the left, then slides it right by the same width back to
     * 0 after a 150 ms delay, while the visible form slides away. Clearing the listener matters
     * because ViewPropertyAnimator keeps it between animations. Without that, slideFirstPageOut's
     * end listener would hide the page again once it slid back in.
     */
    private void goBackToFirstPage() {
        if (source == FROM_DEFAULT) {
            btnSkip.setVisibility(View.VISIBLE);
        }

        toolbar.animate().alpha(0);

        if (signInView.getVisibility() == View.VISIBLE) {
            signInView.hide(parentLayout.getWidth(), 0);
        }

        if (signUpView.getVisibility() == View.VISIBLE) {
            signUpView.hide(parentLayout.getWidth(), 0);
        }

        layoutFirstPage.setTranslationX(-parentLayout.getWidth());
        setLabelLoginInstead();
        layoutFirstPage.setVisibility(View.VISIBLE);
        layoutFirstPage.animate().setStartDelay(ANIMATION_DURATION - 350).setDuration(ANIMATION_DURATION).translationXBy(parentLayout.getWidth()).setListener(null);

        if (transitionDrawable != null) {
            transitionDrawable.reverseTransition(BACKGROUND_TRANSITION_DURATION);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        KeyboardUtil.hideKeyboard(this);
    }

    /**
     * The relative translationXBy pairs with goBackToFirstPage. The landing page goes from 0 to
     * minus the width and is then set GONE when the animation ends. The toolbar fades in for the
     * form pages.
     */
    private void slideFirstPageOut() {
        btnSkip.setVisibility(View.GONE);
        toolbar.animate().alpha(1);
        layoutFirstPage.animate().setStartDelay(0).setDuration(ANIMATION_DURATION).translationXBy(-parentLayout.getWidth()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                layoutFirstPage.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Leaves whichever page is showing and opens sign-in with the e-mail filled in. With no
     * pending service link, the message says the e-mail already exists; otherwise it names the
     * service that will be connected after sign-in.
     */
    private void promptUserToSignInInstead(String email) {
        if (signUpView.isDisplayed()) {
            signUpView.hide(parentLayout.getWidth(), 0);
        } else {
            slideFirstPageOut();
        }

        if (serviceToConnect == -1) {
            signInView.setMessage(getString(R.string.label_email_exists));
        } else {
            signInView.setMessage(String.format(getString(R.string.label_connect_service), ApiUtil
                    .getServiceDisplayName(serviceToConnect)));
        }

        signInView.setEmail(email);
        showSignIn(300);
    }

    /**
     * Sets the e-mail and message first, slides the landing page out after 400 ms, and starts the
     * sign-in slide 200 ms later with a further 200 ms start delay.
     */
    private void redirectUserToSignIn(final String email, final String message) {
        layoutFirstPage.postDelayed(new Runnable() {
            @Override
            public void run() {
                signInView.setEmail(email);
                signInView.setMessage(message);

                slideFirstPageOut();

                signInView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSignIn(200);
                    }
                }, 200);
            }
        }, ANIMATION_DURATION - 100);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSkip:
                MixpanelHelper.track(this, "Signup: Skip", MixpanelHelper.createJson("Source", MixpanelHelper
                        .getSourceParam(source)));
                onBackPressed();
                break;

            // The overlay is shown before Google's sign-in screen opens. onActivityResult either
            // keeps it for the backend login or hides it on failure.
            case R.id.btnGoogleSignIn:
                showLoading();

                MixpanelHelper.track(this, "Signup: Google Button Pressed", MixpanelHelper.createJson("Source",
                        MixpanelHelper.getSourceParam(source)));

                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
                break;

            case R.id.btnFacebookSignIn:
                MixpanelHelper.track(this, "Signup: Facebook Button Pressed", MixpanelHelper.createJson("Source",
                        MixpanelHelper.getSourceParam(source)));

                // No overlay is shown here; tryFacebookLogin shows it once a token with the e-mail
                // permission arrives.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(EMAIL));
                break;

            case R.id.btnSignUpEmail:
                MixpanelHelper.track(this, "Signup: Signup Button Pressed", MixpanelHelper.createJson("Source",
                        MixpanelHelper.getSourceParam(source)));

                // From the landing page the background is blurred before the sign-up form slides
                // in.
                blurBackground();
                slideFirstPageOut();
                showSignUp(200);
                break;

            case R.id.btnAgreeTerms:
                startActivity(WebViewActivity.createInstance(this, "https://storefront.example/terms-of-service",
                        getString(R.string.settings_general_terms)));
                break;

            case R.id.btnGoSignIn:

                // When sign-in is showing, the button swaps to sign-up. Otherwise it opens
                // sign-in, blurring first only when leaving the landing page, because the forms
                // already have the blurred background.
                if (signInView.isDisplayed()) {
                    MixpanelHelper.track(this, "Signup: Signup Button Pressed", MixpanelHelper.createJson("Source",
                            MixpanelHelper.getSourceParam(source)));

                    signInView.hide(parentLayout.getWidth(), 0);
                    showSignUp(200);
                } else {
                    MixpanelHelper.track(this, "Signin: Signin Button Pressed", MixpanelHelper.createJson("Source",
                            MixpanelHelper.getSourceParam(source)));

                    if (signUpView.isDisplayed()) {
                        signUpView.hide(parentLayout.getWidth(), 0);
                    } else {
                        blurBackground();
                        slideFirstPageOut();
                    }

                    showSignIn(200);
                }
                break;

            case R.id.btnSignIn:
                attemptLogin();
                break;

            case R.id.btnReset:
                attemptResetPassword();
                break;

            case R.id.btnForgotPassword:
                signInView.showForgetPassword();
                break;

            case R.id.btnSignUp:
                // The same button validates page one, which creates the account, or page two,
                // which updates name and username, depending on the page shown.
                if (signUpView.isSecondPage()) {
                    MixpanelHelper.track(this, "Signup: Done Button Pressed", MixpanelHelper.createJson("Source",
                            MixpanelHelper.getSourceParam(source)));
                    validateSignUpPage2();
                } else {
                    validateSignUpPage1();
                }
                break;

            default:
                break;
        }
    }

    /**
     * validatePageOne returns the first invalid field or null. The field's tag, cast to String, is
     * the field name sent with the failure event.
     */
    private void validateSignUpPage1() {
        View focusView = signUpView.validatePageOne();

        if (focusView != null) {
            focusView.requestFocus();

            MixpanelHelper.track(this, "Signup: Validation Failed", MixpanelHelper.createJson("Field name", (String)
                    focusView.getTag()));
        } else {
            attemptSignUp();
        }
    }

    private void validateSignUpPage2() {
        View focusView = signUpView.validatePageTwo();

        if (focusView != null) {
            focusView.requestFocus();

            MixpanelHelper.track(this, "Signup: Validation Failed", MixpanelHelper.createJson("Field name", (String)
                    focusView.getTag()));
        } else {
            updateUser();
        }
    }

    /**
     * The Done action on the last field of each form runs the same step as that form's button. Any
     * other action or field returns false so normal editor handling continues.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            switch (textView.getId()) {
                case R.id.editPassword:
                    attemptLogin();
                    return true;

                case R.id.editSignUpPassword:
                    validateSignUpPage1();
                    return true;

                case R.id.editSignUpName:
                    validateSignUpPage2();
                    return true;
            }
        }

        return false;
    }

    /**
     * A token without the e-mail permission shows an error and leaves facebookInProgress false, so
     * a new login can be tried. Otherwise the overlay stays up until the Graph request and the
     * backend calls finish.
     */
    private void tryFacebookLogin(final AccessToken accessToken) {
        if (!facebookInProgress) {
            if (accessToken.getPermissions().contains(EMAIL)) {
                facebookInProgress = true;
                LogHelper.logMessage("Facebook Login", "Session Opened");

                showLoading();
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject user,
                                    GraphResponse response) {

                                // A null user means the Graph request returned nothing usable. The
                                // flag is cleared so a later Facebook attempt can start.
                                if (user == null) {
                                    facebookInProgress = false;
                                    hideLoading();
                                    notifyUserWithError(getString(R.string.error_something_went_wrong));
                                } else {
                                    attemptFacebookLogin(user, accessToken);
                                }
                            }
                        });
                request.executeAsync();
            } else {
                notifyUserWithError(getString(R.string.error_facebook_need_email));
            }
        }
    }

    /**
     * Registered with LoginManager in onCreate. Cancel and error hide the overlay, although the
     * Facebook button path shows none before a token arrives.
     */
    private final FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            tryFacebookLogin(loginResult.getAccessToken());
        }

        @Override
        public void onCancel() {
            hideLoading();
        }

        @Override
        public void onError(FacebookException exception) {
            hideLoading();
            notifyUserWithError(exception.getMessage());
        }
    };

    /**
     * Builds a login name from the Facebook id plus a fixed domain suffix and uses the access
     * token as the password. optString yields an empty string when the id is missing. An
     * invalid_grant answer is taken to mean no account exists, and the same credentials are sent
     * to sign-up.
     */
    private void attemptFacebookLogin(final JSONObject user, final AccessToken accessToken) {
        final String facebookEmail = user.optString("id") + "@facebook.storefront.example";
        final String facebookPassword = accessToken.getToken();

        LoginApiHelper.login(LoginActivity.this, facebookEmail, facebookPassword,
                new retrofit.Callback<Token>() {
                    @Override
                    public void success(Token token, Response response) {
                        MixpanelHelper.trackSignin(LoginActivity.this, true, ApiUtil.getServiceDisplayName
                                (8372), source, null);

                        // Success finishes without hiding the overlay, so the screen stays blocked
                        // until it closes.
                        setResult(RESULT_LOGGED_IN, getIntent());

                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (error != null && error.getResponse() != null) {
                            LoginApiHelper.AuthError authError = (LoginApiHelper.AuthError) error.getBodyAs(LoginApiHelper.AuthError.class);
                            if (authError != null && "invalid_grant".equals(authError.getError())) {
                                facebookSignup(user, facebookEmail, facebookPassword);

                                return;
                            }
                        }

                        MixpanelHelper.trackSignin(LoginActivity.this, false, ApiUtil.getServiceDisplayName
                                (8372), source, null);

                        facebookInProgress = false;
                        notifyUserWithError(getString(R.string.error_something_went_wrong));
                        hideLoading();
                    }
                });
    }

    /**
     * Creates the account from the Graph first and last names with the synthetic e-mail and token.
     * A 409 means the account already exists: the service code and token are kept, and the user is
     * asked to sign in with the Facebook e-mail so LoginCallback can link the service.
     */
    private void facebookSignup(final JSONObject user, final String email, final String password) {
        UserApiHelper.signUp(this, user.optString("first_name"), user.optString("last_name"),
                email, password, new retrofit.Callback<Token>() {
                    @Override
                    public void success(Token token, Response response) {
                        hideLoading();

                        MixpanelHelper.trackSignup(LoginActivity.this, true, ApiUtil.getServiceDisplayName
                                (8372), source, null);

                        setResult(RESULT_LOGGED_IN, getIntent());

                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideLoading();
                        if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 409) {
                            String userEmail = user.optString("email");

                            serviceToConnect = 8372;
                            tokenToConnect = password;
                            facebookInProgress = false;

                            promptUserToSignInInstead(userEmail);
                        } else {
                            MixpanelHelper.trackSignup(LoginActivity.this, false, ApiUtil.getServiceDisplayName
                                    (8372), source, null);

                            facebookInProgress = false;
                            notifyUserWithError(getString(R.string.error_something_went_wrong));
                        }
                    }
                });
    }

    /**
     * A failed or cancelled Google sign-in hides the overlay shown in onClick and shows the
     * generic error.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            attemptLoginWithGoogleInfo(acct);
        } else {
            hideLoading();
            notifyUserWithError(getString(R.string.error_something_went_wrong));
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        hideLoading();
        notifyUserWithError(getString(R.string.error_something_went_wrong));
    }

    /**
     * Mirrors the Facebook flow. The login name is the Google account id plus a fixed domain
     * suffix, the ID token is the password, and invalid_grant falls through to sign-up.
     */
    private void attemptLoginWithGoogleInfo(final GoogleSignInAccount account) {
        final String email = account.getId() + "@google.storefront.example";

        LoginApiHelper.login(this, email, account.getIdToken(),
                new retrofit.Callback<Token>() {
                    @Override
                    public void success(Token token, Response response) {
                        MixpanelHelper.trackSignin(LoginActivity.this, true, ApiUtil.getServiceDisplayName
                                (8374), source, null);

                        setResult(RESULT_LOGGED_IN, getIntent());

                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (error != null && error.getResponse() != null) {
                            LoginApiHelper.AuthError authError = (LoginApiHelper.AuthError) error.getBodyAs(LoginApiHelper.AuthError.class);

                            if (authError != null && "invalid_grant".equals(authError.getError())) {
                                attemptSignUpWithGoogle(account, email);
                                return;
                            }
                        }

                        MixpanelHelper.trackSignin(LoginActivity.this, false, ApiUtil.getServiceDisplayName
                                (8374), source, null);

                        notifyUserWithError(getString(R.string.error_something_went_wrong));
                        hideLoading();
                    }
                });
    }

    /**
     * Missing given or family names are sent as empty strings. A 409 leads to the sign-in prompt
     * only while the Google client is still connected; otherwise the generic error is shown and
     * the failure is tracked with that message.
     */
    private void attemptSignUpWithGoogle(final GoogleSignInAccount account, final String email) {
        String firstName = "";
        if (account.getGivenName() != null)
            firstName = account.getGivenName();

        String lastName = "";
        if (account.getFamilyName() != null)
            lastName = account.getFamilyName();

        UserApiHelper.signUp(this, firstName, lastName,
                email, account.getIdToken(), new retrofit.Callback<Token>() {
                    @Override
                    public void success(Token token, Response response) {
                        hideLoading();

                        MixpanelHelper.trackSignup(LoginActivity.this, true, ApiUtil.getServiceDisplayName
                                (8374), source, null);

                        setResult(RESULT_LOGGED_IN, getIntent());

                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        hideLoading();

                        if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 409 && googleApiClient.isConnected()) {
                            String userEmail = account.getEmail();

                            serviceToConnect = 8374;
                            tokenToConnect = account.getIdToken();

                            promptUserToSignInInstead(userEmail);
                        } else {
                            MixpanelHelper.trackSignup(LoginActivity.this, false, ApiUtil.getServiceDisplayName
                                    (8374), source, getString(R.string.error_something_went_wrong));

                            notifyUserWithError(getString(R.string.error_something_went_wrong));
                        }
                    }
                });
    }

    /**
     * A non-null loginCallback means a login is pending, so the tap is ignored. Validation focuses
     * the first bad field. The offline case shows a snackbar without creating the callback, so the
     * user can retry.
     */
    public void attemptLogin() {
        if (loginCallback == null) {
            View focusView = signInView.validateForm();

            if (focusView != null) {
                focusView.requestFocus();
            } else {
                if (!ApiUtil.hasInternetConnection(this)) {
                    LogHelper.logNoConnectionSnackbar(signInView);
                } else {
                    loginCallback = new LoginCallback();
                    showLoading();

                    LoginApiHelper.login(this, signInView.getEmail(), signInView.getPassword(), loginCallback);
                }
            }
        }
    }

    /**
     * Uses the e-mail entered on the sign-in form. The overlay is shown after the request starts,
     * and the callback field blocks repeat submissions.
     */
    public void attemptResetPassword() {
        if (resetPasswordCallback == null) {
            View focusView = signInView.validateResetPasswordForm();

            if (focusView != null) {
                focusView.requestFocus();
            } else {

                if (!ApiUtil.hasInternetConnection(this)) {
                    LogHelper.logNoConnectionSnackbar(signInView);
                } else {
                    resetPasswordCallback = new ResetPasswordCallback();
                    UserApiHelper.resetPassword(signInView.getEmail(), resetPasswordCallback);

                    showLoading();
                }
            }
        }
    }

    /**
     * signupCallback stays set after a successful sign-up, so returning to page one and submitting
     * again runs the check above instead of creating another account.
     */
    private void attemptSignUp() {
        // A sign-up was already started: reuse the created user if it has the same e-mail
        if (signupCallback != null) {
            if (UserManager.getInstance().hasUser() && UserManager.getInstance().getMe().getUser().getEmail().equals
                    (signUpView.getEmail())) {
                hideLoading();
                signUpView.setUsername(UserManager.getInstance().getMe().getUser().getUsername());
                showUserInfoPage();
                return;
            }

            // With no stored user the earlier sign-up has not completed, so nothing is sent. If a
            // user exists with a different e-mail, a new sign-up request replaces the old
            // callback.
            if (!UserManager.getInstance().hasUser()) {
                return;
            }
        }

        if (!ApiUtil.hasInternetConnection(this)) {
            LogHelper.logNoConnectionSnackbar(signUpView);
        } else {
            signupCallback = new SignupCallback();
            showLoading();

            UserApiHelper.signUp(this, signUpView.getName(), signUpView.getEmail(), signUpView.getPassword(), signupCallback);
        }
    }

    private void updateUser() {
        if (updateUserCallback == null) {
            if (!ApiUtil.hasInternetConnection(this)) {
                LogHelper.logNoConnectionSnackbar(signUpView);
            } else {
                updateUserCallback = new UpdateUserCallback();
                showLoading();

                // The username is sent only when it differs from the one stored for the current
                // user. For example, keeping the suggested username sends null and changes only
                // the name.
                String userName = signUpView.getUsername().trim();
                String newUserName = null;

                final Me.UserPreview userPreview = UserManager.getInstance().getMe().getUser();

                if (userPreview == null || !userName.equals(userPreview.getUsername())) {
                    newUserName = userName;
                }

                UserApiHelper.updateUser(this, signUpView.getName().trim(), newUserName, updateUserCallback);
            }
        }
    }

    /**
     * On success the server's suggested username fills page two. On failure a 409 leads to the
     * sign-in prompt, a response body is shown as text, and anything else shows the generic error.
     * The callback field is cleared afterwards, so the user can resubmit.
     */
    private class SignupCallback implements retrofit.Callback<Token> {

        @Override
        public void success(Token token, Response response) {
            MixpanelHelper.trackSignup(LoginActivity.this, true, "Email", source, null);

            hideLoading();

            signUpView.setUsername(token.getUser().getUsername());
            showUserInfoPage();
        }

        @Override
        public void failure(RetrofitError error) {
            if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 409) {
                promptUserToSignInInstead(signUpView.getEmail());
            } else if (error != null && error.getBody() != null) {
                notifyUserWithError(error.getBody().toString());

                MixpanelHelper.trackSignup(LoginActivity.this, false, "Email", source, error.getBody().toString());
            } else {
                notifyUserWithError(getString(R.string.error_something_went_wrong));

                MixpanelHelper.trackSignup(LoginActivity.this, false, "Email", source, "");
            }

            signupCallback = null;
            hideLoading();
        }
    }

    private class LoginCallback implements retrofit.Callback<Token> {
        @Override
        public void success(Token token, Response response) {
            // The service link is started without waiting for it; the activity finishes right
            // after, and the link result is only tracked and logged.
            if (serviceToConnect != -1) {
                final String serviceName = ApiUtil.getServiceName(serviceToConnect);
                UserApiHelper.linkService(LoginActivity.this, token.getUser().getId(), serviceName, tokenToConnect, new retrofit.Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        MixpanelHelper.track(LoginActivity.this, "Signin: Linking Service Succeeded");
                        LogHelper.logMessage("Link Service", serviceName + " linked");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        MixpanelHelper.track(LoginActivity.this, "Signin: Linking Service Failed");
                        LogHelper.logError("Link Service", "error while linking " + serviceName + " " + error.getMessage());
                    }
                });
            }

            MixpanelHelper.trackSignin(LoginActivity.this, true, "Email", source, null);

            setResult(RESULT_LOGGED_IN, getIntent());

            finish();
        }

        /**
         * invalid_grant becomes the invalid-credentials message and any other server response the
         * bad-request message. With no response, as on a network failure, the generic message is
         * kept. The message is tracked and shown, and the guard is cleared for a retry.
         */
        @Override
        public void failure(final RetrofitError error) {
            String message = getString(R.string.error_something_went_wrong);

            if (error != null && error.getResponse() != null) {
                LoginApiHelper.AuthError authError = (LoginApiHelper.AuthError) error.getBodyAs(LoginApiHelper.AuthError.class);

                if (authError != null && "invalid_grant".equals(authError.getError())) {
                    message = getString(R.string.error_sign_in_invalid);
                } else
                    message = getString(R.string.error_sign_in_bad_request);
            }

            MixpanelHelper.trackSignin(LoginActivity.this, false, "Email", source, message);

            notifyUserWithError(message);
            loginCallback = null;
            hideLoading();
        }
    }

    /**
     * A success shows a snackbar and clears the password field. A failure shows its own alert,
     * whether or not the activity is running, and clears the guard.
     */
    private class ResetPasswordCallback implements retrofit.Callback<JsonObject> {

        @Override
        public void success(JsonObject jsonObject, Response response) {
            MixpanelHelper.track(LoginActivity.this, "Signin: Forgot Password", MixpanelHelper.createJson("Reset Password", "true"));

            Snackbar.make(signInView, R.string.alert_reset_password_succeed, Snackbar.LENGTH_LONG).show();
            signInView.emptyPassword();

            // Back navigation is ignored while the loading view is visible
            hideLoading();
            // With the reset page showing, this returns to the sign-in form rather than leaving
            // the screen.
            onBackPressed();
        }

        @Override
        public void failure(RetrofitError error) {
            MixpanelHelper.track(LoginActivity.this, "Signin: Forgot Password", MixpanelHelper.createJson("Reset Password", "false"));

            new ElletorAlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.error_alert_title)
                    .setMessage(R.string.error_reset_password_failed)
                    .setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
            resetPasswordCallback = null;
            hideLoading();
        }
    }

    /**
     * On success, the name and username entered on the form are stored in UserManager. The flow
     * then starts a shop or finishes as logged in. A 409 is reported as a taken username, and the
     * guard is cleared so page two can be resubmitted.
     */
    private class UpdateUserCallback implements retrofit.Callback<Void> {
        @Override
        public void success(Void aVoid, Response response) {
            UserManager.getInstance().updateUser(signUpView.getName(), signUpView.getUsername());

            if (signUpView.startShop()) {
                MixpanelHelper.track(LoginActivity.this, "Signup: Start Shop", MixpanelHelper.createJson("Source",
                        MixpanelHelper.getSourceParam(source)));

                // The overlay stays visible here; createStore hides it once the store request
                // ends, or opens the shop screen directly when a store already exists.
                createStore();
            } else {
                setResult(RESULT_LOGGED_IN, getIntent());

                finish();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (error != null && error.getResponse() != null && error.getResponse().getStatus() == 409) {
                notifyUserWithError(getString(R.string.error_username_taken_error));
            } else if (error != null && error.getBody() != null) {
                notifyUserWithError(error.getBody().toString());
            } else {
                notifyUserWithError(getString(R.string.error_something_went_wrong));
            }

            updateUserCallback = null;
            hideLoading();
        }
    }

    /**
     * Errors that arrive while the activity is paused are dropped, because isRunning is false
     * between onPause and onResume.
     */
    private void notifyUserWithError(String message) {
        if (isRunning) {
            new ElletorAlertDialog.Builder(this)
                    .setMessage(message)
                    .setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * A user who came from store creation is finished as logged in after page one. Everyone else
     * goes on to page two for name and username.
     */
    private void showUserInfoPage() {
        MixpanelHelper.track(this, "Signup: Info", MixpanelHelper.createJson("Source", MixpanelHelper
                .getSourceParam(source)));

        if (source == FROM_CREATE_STORE) {
            setResult(RESULT_LOGGED_IN, getIntent());

            finish();
        } else {
            signUpView.showPage2(parentLayout.getWidth(), 0);
        }
    }

    /**
     * An existing store is reused, taking the first one listed. Otherwise a new store is created
     * behind the overlay, and failures offer a retry.
     */
    private void createStore() {
        if (UserManager.getInstance().hasUser() && UserManager.getInstance().hasStores()) {
            goToHomeShopActivity(UserManager.getInstance().getMe().getStores().get(0).getId());
        } else {
            showLoading();

            MerchantStoreManager.getInstance().createStore(this, new MerchantStoreManager.CreateStoreCallback() {
                @Override
                public void onStoreCreated(PrivateStore store) {
                    hideLoading();

                    goToHomeShopActivity(store.getId());
                }

                @Override
                public void onStoreCreateError() {
                    hideLoading();

                    showErrorCreateDialog();
                }
            });
        }
    }

    /**
     * Finishes without setting a result, so the caller receives the Activity default of
     * RESULT_CANCELED unless a result was set earlier.
     */
    private void goToHomeShopActivity(String storeId) {
        Intent intent = HomeShopActivity.createIntent(this, storeId, -1);

        startActivity(intent);
        finish();
    }

    /**
     * Retry calls createStore again and can reopen this dialog. Cancel and dismissing with back
     * both finish as logged in, since the account already exists.
     */
    private void showErrorCreateDialog() {
        new ElletorAlertDialog.Builder(this)
                .setMessage(R.string.store_start_error)
                .setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        createStore();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setResult(RESULT_LOGGED_IN, getIntent());

                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        setResult(RESULT_LOGGED_IN, getIntent());

                        finish();
                    }
                })
                .show();
    }
}
