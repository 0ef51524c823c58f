/*
 * Drives the app's sign-in, sign-up, sign-out, password and settings screens under Robolectric
 * against a StubServer that carries the auth and accounts endpoints, and checks both what the
 * screens show and what the server's data holds afterwards. Each test starts its screens through
 * the Screens rule, which closes them once the test ends. setUp starts a new server and pauses the
 * choreographer, so that frames come only as waitUntil moves the clock. It also signs out any user
 * UserManager still holds. Tests sign in either through the login screen (signInOnScreen) or
 * through the app's login call (the private signIn), and both wait in signingIn until the profile
 * lists have loaded. Results are read back from shadows: result codes, started intents, the latest
 * dialog and the snackbar.
 */
package com.elletor.android.account;

import static com.elletor.android.TestSupport.pickOtherRow;
import static com.elletor.android.TestSupport.settle;
import static com.elletor.android.TestSupport.signInOnScreen;
import static com.elletor.android.TestSupport.signingIn;
import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elletor.android.HomeActivity;
import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.SettingsActivity;
import com.elletor.android.TestSupport;
import com.elletor.android.WebViewActivity;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.consumer.ui.ChangePasswordActivity;
import com.elletor.android.gcm.GcmHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.profile.ProfileActivity;
import com.elletor.android.ui.fragment.SettingsFragment;
import com.elletor.android.ui.widget.ElletorEditTextInput;
import com.elletor.stubserver.AccountsApi;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.StubServer;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;



/** Signing in, up and out, changing the password, and the settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Closed after each test, so that no screen of an earlier test is left on the bus or showing a snackbar. */
    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    /**
     * A new server for each test; tests add users to its data and read its passwords, users and
     * request log to see what the app sent.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // The endpoints are installed before any screen starts, so the first requests of the
        // login, sign-up and settings screens find them.
        AuthApi.install(server);
        AccountsApi.install(server);
        app = RuntimeEnvironment.getApplication();
        // As on a device without Play services, where the app starts its content providers
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Robolectric then refuses any bind to the advertising-id service, so the app gets the
        // same answer it would get on a device without that service.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Frames come only as time passes (see TestSupport.waitUntil)
        ShadowChoreographer.setPaused(true);
        // UserManager is reached through getInstance and can still hold the user of an earlier
        // test; signing out lets tests assert that no one is signed in.
        if (UserManager.getInstance().hasUser()) {
            UserManager.signout(app);
        }
    }

    @Test
    public void signInFromSettingsWithEmailAndPassword() {
        server.data().addUser("ann", "ann@example.com", "secret12");
        SettingsActivity settings = screens.start(SettingsActivity.class, null);
        // While signed out, the settings have no push switch; the push test below finds it once
        // signed in.
        assertNull(settingsFragment(settings).findPreference(SettingsFragment.PUSH));
        // Signed out, the connection preference starts the login screen; Robolectric only records
        // that intent, so the test starts the screen from it.
        clickPreference(settings, SettingsFragment.CONNECTION);
        LoginActivity login = screens.start(LoginActivity.class,
                shadowOf(settings).getNextStartedActivity());

        // signInOnScreen returns only after the account and the profile lists are loaded, so the
        // assertions below see a finished sign-in.
        signInOnScreen(login, "ann@example.com", "secret12");

        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(login).getResultCode());
        assertEquals("ann@example.com", UserManager.getInstance().getMe().getUser().getEmail());
        // The token is kept where ApiUtil reads it, so the app's later requests carry the new
        // session.
        assertTrue(ApiUtil.getToken(app) != null);
    }

    @Test
    public void signInWithWrongPasswordTellsTheUserAndStaysSignedOut() {
        server.data().addUser("ann", "ann@example.com", "secret12");
        LoginActivity login = screens.start(LoginActivity.class,
                LoginActivity.createLoginIntentFrom(app, LoginActivity.FROM_DEFAULT));

        login.findViewById(R.id.btnGoSignIn).performClick();
        ((EditText) login.findViewById(R.id.editEmail)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.editPassword)).setText("wrong-one");
        // The steps of signInOnScreen, but without signingIn: a refused sign-in loads no profile
        // lists, so signingIn would time out.
        login.findViewById(R.id.btnSignIn).performClick();

        // The refusal comes as an alert dialog once the server's reply is handled, which waitUntil
        // drives by stepping the looper.
        waitUntil("the error is shown", () -> dialogMessage() != null);
        assertEquals(app.getString(R.string.error_sign_in_invalid), dialogMessage());
        assertFalse(login.isFinishing());
        assertFalse(UserManager.getInstance().hasUser());
    }

    @Test
    public void forgottenPasswordAsksTheServerForAReset() {
        server.data().addUser("ann", "ann@example.com", "secret12");
        LoginActivity login = screens.start(LoginActivity.class,
                LoginActivity.createLoginIntentFrom(app, LoginActivity.FROM_DEFAULT));

        login.findViewById(R.id.btnGoSignIn).performClick();
        // Lets the switch to the sign-in form run to its end before that form's buttons are used.
        settle();
        login.findViewById(R.id.btnForgotPassword).performClick();
        ((EditText) login.findViewById(R.id.editEmail)).setText("ann@example.com");
        // The reset uses the e-mail typed into the sign-in form's e-mail field.
        login.findViewById(R.id.btnReset).performClick();

        waitUntil("the reset is confirmed", () -> snackbar(login) != null);
        assertEquals(app.getString(R.string.alert_reset_password_succeed), snackbar(login));
        // The request log holds each request as method and path; the e-mail appears in the path.
        assertTrue(server.requests().contains("POST api.marketplace.example/v1.23/users/ann@example.com/reset_password"));
    }

    @Test
    public void signUpCreatesTheAccountThenSavesNameAndUsername() {
        LoginActivity login = screens.start(LoginActivity.class,
                LoginActivity.createLoginIntentFrom(app, LoginActivity.FROM_DEFAULT));

        // Sign-up takes two steps: e-mail and password first create the account and sign in (hence
        // signingIn), then the same screen asks for name and username.
        login.findViewById(R.id.btnSignUpEmail).performClick();
        settle();
        ((EditText) login.findViewById(R.id.editSignUpEmail)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.editSignUpPassword)).setText("secret12");
        signingIn(() -> login.findViewById(R.id.btnSignUp).performClick());
        settle();

        EditText username = (EditText) login.findViewById(R.id.editSignUpUsername);
        assertEquals("bob", username.getText().toString());
        ((EditText) login.findViewById(R.id.editSignUpName)).setText("Bob Stone");
        username.setText("bobstone");
        // The second click on the same button saves the name and username, then finishes the
        // screen.
        login.findViewById(R.id.btnSignUp).performClick();

        waitUntil("the sign-up ends", login::isFinishing);
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(login).getResultCode());
        JsonObject user = server.data().findUser("bob@example.com");
        assertEquals("Bob Stone", user.get("name").getAsString());
        assertEquals("bobstone", user.get("username").getAsString());
        // Saving the name and username leaves the password from the first step unchanged.
        assertEquals("secret12", server.data().passwords.get(user.get("id").getAsString()));
        assertEquals("bobstone", UserManager.getInstance().getMe().getUser().getUsername());
    }

    @Test
    public void signUpWithARegisteredEmailOffersToSignInWithIt() {
        server.data().addUser("ann", "ann@example.com", "secret12");
        LoginActivity login = screens.start(LoginActivity.class,
                LoginActivity.createLoginIntentFrom(app, LoginActivity.FROM_DEFAULT));

        login.findViewById(R.id.btnSignUpEmail).performClick();
        settle();
        ((EditText) login.findViewById(R.id.editSignUpEmail)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.editSignUpPassword)).setText("another1");
        // The server refuses the e-mail, and the screen turns to the sign-in form with the e-mail
        // filled in.
        login.findViewById(R.id.btnSignUp).performClick();

        TextView message = (TextView) login.findViewById(R.id.txtMessage);
        waitUntil("the sign-in form is offered", () -> message.getText().length() > 0);
        assertEquals(app.getString(R.string.label_email_exists), message.getText().toString());
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.editEmail)).getText().toString());
        // Only ann is in the server's users, so no second account was made.
        assertEquals(1, server.data().users.size());
        assertFalse(UserManager.getInstance().hasUser());
    }

    @Test
    public void signOutFromSettingsForgetsTheUserAndRestartsHome() {
        // The private signIn takes the user object that addUser returns.
        signIn(server.data().addUser("ann", "ann@example.com", "secret12"), "secret12");
        SettingsActivity settings = screens.start(SettingsActivity.class, null);
        // Signed in, the connection preference shows the user's e-mail as its summary.
        assertEquals("ann@example.com", settingsFragment(settings).findPreference(SettingsFragment.CONNECTION).getSummary());

        // Clicking it again now signs out rather than opening the login screen; the checks below
        // need no wait, so sign-out is done by the time the click returns.
        clickPreference(settings, SettingsFragment.CONNECTION);

        assertFalse(UserManager.getInstance().hasUser());
        assertNull(ApiUtil.getToken(app));
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK starts home on an emptied task, so no screen of the signed-in
        // user stays below it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void changePasswordFromTheProfile() {
        JsonObject user = server.data().addUser("ann", "ann@example.com", "secret12");
        signIn(user, "secret12");
        ChangePasswordActivity change = openChangePassword();

        ((ElletorEditTextInput) change.findViewById(R.id.editOldPwd)).setEditTextText("secret12");
        ((ElletorEditTextInput) change.findViewById(R.id.editNewPwd)).setEditTextText("better34");
        // Each field is an ElletorEditTextInput wrapping an EditText with id editText; the check
        // is made on that inner EditText.
        for (int field : new int[] {R.id.editOldPwd, R.id.editNewPwd}) {
            EditText typed = (EditText) change.findViewById(field).findViewById(R.id.editText);
            assertTrue("the password typed is hidden", typed.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
        // After the change, the app loads the account and the profile lists again, and signingIn
        // waits for them so that no load is left running.
        signingIn(() -> shadowOf(change).clickMenuItem(R.id.action_done));

        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // The server now holds the new password for ann's id.
        assertEquals("better34", server.data().passwords.get(user.get("id").getAsString()));
    }

    @Test
    public void changePasswordWithAWrongOldPasswordTellsTheUser() {
        JsonObject user = server.data().addUser("ann", "ann@example.com", "secret12");
        signIn(user, "secret12");
        ChangePasswordActivity change = openChangePassword();

        ((ElletorEditTextInput) change.findViewById(R.id.editOldPwd)).setEditTextText("not-mine");
        ((ElletorEditTextInput) change.findViewById(R.id.editNewPwd)).setEditTextText("better34");
        // The error is awaited next, because the server's answer comes only as the looper runs.
        shadowOf(change).clickMenuItem(R.id.action_done);

        waitUntil("the error is shown", () -> dialogMessage() != null);
        assertEquals(app.getString(R.string.error_wrong_password), dialogMessage());
        assertFalse(change.isFinishing());
        // The server kept the old password.
        assertEquals("secret12", server.data().passwords.get(user.get("id").getAsString()));
    }

    @Test
    public void currencyChosenInSettingsIsKept() {
        SettingsActivity settings = screens.start(SettingsActivity.class, null);
        Preference currency = settingsFragment(settings).findPreference(SettingsFragment.APP_CURRENCY);
        // The currencies come from the server, and the summary stays null until they are loaded;
        // "US Dollar (USD)" is the one shown first.
        waitUntil("the currencies are loaded", () -> currency.getSummary() != null);
        assertEquals("US Dollar (USD)", currency.getSummary().toString());

        clickPreference(settings, SettingsFragment.APP_CURRENCY);
        // pickOtherRow starts the picker from the intent settings started, clicks a row that is
        // not checked, and hands the picker's result back to settings.
        String chosen = pickOtherRow(settings);

        assertEquals(chosen, currency.getSummary().toString());
        String code = PreferenceManager.getDefaultSharedPreferences(app).getString(SettingsFragment.APP_CURRENCY, null);
        // The preference stores only the code, and the row's text ends with that code in
        // parentheses: "US Dollar (USD)" is stored as "USD".
        assertTrue(chosen.endsWith("(" + code + ")"));
    }

    @Test
    public void licensesOpenTheLicensesPage() {
        SettingsActivity settings = screens.start(SettingsActivity.class, null);
        clickPreference(settings, SettingsFragment.LICENSES);

        // The licenses open in WebViewActivity, which the test starts from the intent settings
        // recorded.
        WebViewActivity page = screens.start(WebViewActivity.class,
                shadowOf(settings).getNextStartedActivity());
        WebView web = (WebView) page.findViewById(R.id.webView);
        // Robolectric's WebView shadow records the URL it was last asked to load.
        assertEquals(SettingsFragment.URL_FILE_LICENSES_HTML, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pushSwitchTurnsOffAndComesBackOffWhenThePushServiceFails() {
        signIn(server.data().addUser("ann", "ann@example.com", "secret12"), "secret12");
        SettingsActivity settings = screens.start(SettingsActivity.class, null);
        SwitchPreference push = (SwitchPreference) settingsFragment(settings).findPreference(SettingsFragment.PUSH);
        assertTrue(push.isChecked());

        // Turning push off takes effect at once: the switch and GcmHelper's flag both go off.
        clickPreference(settings, SettingsFragment.PUSH);
        assertFalse(push.isChecked());
        assertFalse(GcmHelper.isNotificationEnabled(app));

        // Push registration needs Google's service, absent here: the switch goes back off
        clickPreference(settings, SettingsFragment.PUSH);
        // Turning it back on fails, and the failure is shown as a snackbar once the looper has
        // run.
        waitUntil("the failure is shown", () -> snackbar(settings) != null);
        assertEquals(app.getString(R.string.error_gcm), snackbar(settings));
        assertFalse(push.isChecked());
    }

    /** The change-password screen as the own profile opens it. */
    private ChangePasswordActivity openChangePassword() {
        // Opens the user's own profile as the home screen does; its password entry starts the
        // change screen, which the test starts from the recorded intent.
        ProfileActivity profile = screens.start(ProfileActivity.class,
                ProfileActivity.createOwnProfileIntent(app, ProfileActivity.FROM_HOME));
        profile.findViewById(R.id.editPassword).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        return screens.start(ChangePasswordActivity.class, intent);
    }

    /** Signs in as LoginActivity does. */
    private void signIn(JsonObject user, String password) {
        // signingIn also waits for the profile lists to load, as it does after the login screen.
        signingIn(() -> TestSupport.signIn(user.get("email").getAsString(), password));
    }

    private static SettingsFragment settingsFragment(SettingsActivity settings) {
        // SettingsActivity adds the fragment under the tag "settings".
        return (SettingsFragment) settings.getFragmentManager().findFragmentByTag("settings");
    }

    /**
     * Finds the preference's row in the fragment's list by identity and clicks it as a tap would;
     * with no such key, no row matches and nothing is clicked.
     */
    private static void clickPreference(SettingsActivity settings, String key) {
        SettingsFragment fragment = settingsFragment(settings);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                // A null view is passed; the list's listener receives i as both the position and
                // the id.
                list.performItemClick(null, i, i);
            }
        }
    }

    /** The message of the alert shown last, if the last dialog is one (the support library's). */
    private static String dialogMessage() {
        // The latest dialog may be of another kind; only the support library's AlertDialog is
        // read, through its android.R.id.message view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }
}
