/*
 * Drives the sign-in screen through Google and Facebook sign-in against a stub server, then checks
 * what the server's data holds afterwards. Each test starts LoginActivity through the Screens rule
 * and feeds it what the provider's own screen would return. It then waits for the screen to finish
 * and reads the stub's users, tokens and linked services. chooseGoogleAccount is the shared Google
 * path: it checks that the button starts Google's sign-in action and answers it with a fixed name
 * and email. setUp starts the server and installs the auth, accounts and graph stubs before each
 * test.
 */
package com.elletor.android.account;

import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elletor.android.LoginActivity;
import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.api.UserApiHelper;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.stubserver.AccountsApi;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.GraphApi;
import com.elletor.stubserver.StubServer;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.URL;
import java.util.Collections;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Signing in and up from the sign-in screen with a Google account or a Facebook access token. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();

    /**
     * Started in setUp before each test; the assertions read its data() to see what sign-in
     * stored.
     */
    private StubServer server;
    private Application app;

    /**
     * Static because URL.setURLStreamHandlerFactory may be called only once per JVM and throws an
     * Error on a second call, so later tests must skip it.
     */
    private static boolean androidUrls;

    @Before
    public void setUp() throws Exception {
        if (!androidUrls) {
            // Android's URL connections are OkHttp's, which take the Facebook SDK's GETs (streamed
            // in chunks); the JVM's refuse them
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            androidUrls = true;
        }
        server = StubServer.start();
        AuthApi.install(server);
        AccountsApi.install(server);
        GraphApi.install(server);
        app = RuntimeEnvironment.getApplication();
        // As on a device without Play services, where the app starts its content providers
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Makes bindService for this action return false, so the app behaves as if the service
        // were absent.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The loading spinner turns endlessly: frames come only as time passes
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void newGoogleAccountSignsUpThenSignsIn() {
        // The first choice of g-1 finds no user, so the app signs up, and the server keeps the
        // user under the address built from the Google id, with the given and family names joined
        // into "Ann Lee".
        LoginActivity login = chooseGoogleAccount("g-1");
        waitUntil("signed up", login::isFinishing);
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(login).getResultCode());
        assertEquals("Ann Lee", server.data().findUser("g-1@google.storefront.example").get("name").getAsString());

        // Choosing the same account again must sign in to the user made above, so the count of
        // users stays at one.
        LoginActivity again = chooseGoogleAccount("g-1");
        waitUntil("signed in", again::isFinishing);
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(again).getResultCode());
        assertEquals(1, server.data().users.size());
    }

    @Test
    public void googleAccountWithAnAccountAlreadyIsOfferedToSignInAndThenConnected() {
        // Ann already holds the address that a g-2 sign-up would use, so choosing g-2 is answered
        // with an offer to sign in and connect instead of a new user.
        String annId = id(server.data().addUser("ann", "g-2@google.storefront.example", "an-older-token"));
        LoginActivity login = chooseGoogleAccount("g-2");

        TextView message = (TextView) login.findViewById(R.id.txtMessage);
        waitUntil("the sign-in form is offered", () -> message.getText().length() > 0);
        assertEquals(app.getString(R.string.label_connect_service, "Google"), message.getText().toString());
        // The email field is prefilled from Google's result, not from Ann's stored address.
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.editEmail)).getText().toString());
        assertEquals(1, server.data().users.size());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.editEmail)).setText("g-2@google.storefront.example");
        ((EditText) login.findViewById(R.id.editPassword)).setText("an-older-token");
        // Signing in with Ann's own address and password while Google is pending links the id
        // token that chooseGoogleAccount built for g-2 to her account.
        login.findViewById(R.id.btnSignIn).performClick();
        waitUntil("Google is connected", () -> server.data().linkedTokens.containsKey(annId));
        assertEquals(Collections.singletonMap("google", "token-of-g-2"), server.data().linkedTokens.get(annId));
        assertTrue(login.isFinishing());

        // Once linked, choosing g-2 signs straight in as Ann: the token the app saved maps to her
        // id on the server.
        LoginActivity again = chooseGoogleAccount("g-2");
        waitUntil("signed in", again::isFinishing);
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(again).getResultCode());
        assertEquals(annId, server.data().tokens.get(ApiUtil.getToken(app)));
        assertEquals(1, server.data().users.size());

        // only the signed-in user connects a service to itself
        String bobId = id(server.data().addUser("bob", "bob@example.com", "secret12"));
        // One-element array, so the anonymous callback can write the status that the lambda below
        // reads; 0 means no answer yet.
        int[] status = new int[1];
        // The app is signed in as Ann here, so asking to link a service onto Bob must be refused
        // with 403 and leave Bob without linked tokens.
        UserApiHelper.linkService(app, bobId, "facebook", "fb-token", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject linked, Response response) {
                status[0] = response.getStatus();
            }

            @Override
            public void failure(RetrofitError error) {
                status[0] = error.getResponse().getStatus();
            }
        });
        waitUntil("the link call is answered", () -> status[0] != 0);
        assertEquals(403, status[0]);
        assertFalse(server.data().linkedTokens.containsKey(bobId));
    }

    @Test
    public void facebookButtonOpensFacebookAndItsTokenSignsUpThenIn() {
        LoginActivity login = screens.start(LoginActivity.class, new Intent(app, LoginActivity.class));
        login.findViewById(R.id.btnFacebookSignIn).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        JsonObject user = new JsonObject();
        user.addProperty("id", "f-7");
        user.addProperty("email", "cat@example.com");
        user.addProperty("first_name", "Cat");
        user.addProperty("last_name", "Moss");
        // The stub's graph data answers for fb-token with id f-7, and sign-up joins first_name and
        // last_name into the name that the last assertion checks.
        server.data().facebookUsers.put("fb-token", user);
        // Two passes with the same token: the first must create the user and the second must sign
        // in to it, so only one user exists at the end.
        for (String done : new String[]{"signed up", "signed in"}) {
            // What Facebook's screen leaves behind
            AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), "f-7",
                    Collections.singleton(LoginActivity.EMAIL), null, null, null, null));
            // No button is pressed: each new LoginActivity must pick up the current access token
            // by itself and finish.
            LoginActivity facebook = screens.start(LoginActivity.class, new Intent(app, LoginActivity.class));
            waitUntil(done, facebook::isFinishing);
            assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(facebook).getResultCode());
        }
        assertEquals(1, server.data().users.size());
        assertEquals("Cat Moss", server.data().findUser("f-7@facebook.storefront.example").get("name").getAsString());
    }

    /** Opens the sign-in screen, presses Google's button and returns the account from Google's screen. */
    private LoginActivity chooseGoogleAccount(String id) {
        LoginActivity login = screens.start(LoginActivity.class, new Intent(app, LoginActivity.class));
        login.findViewById(R.id.btnGoogleSignIn).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call of this
        // helper sees only its own button press.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        // receiveResult hands these extras to the activity as Google's screen would; the id token
        // is "token-of-" plus the id, which the linking test expects to find on the server.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, id)
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "token-of-" + id)
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@example.com")
                .putExtra(GoogleSignInApi.EXTRA_GIVEN_NAME, "Ann")
                .putExtra(GoogleSignInApi.EXTRA_FAMILY_NAME, "Lee"));
        return login;
    }
}
