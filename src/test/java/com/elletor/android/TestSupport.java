package com.elletor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.elletor.android.api.BusProvider;
import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.manager.MyProfileManager;
import com.elletor.android.manager.UserManager;
import com.elletor.android.merchant.model.PrivateStore;
import com.elletor.android.model.Token;
import com.elletor.android.ui.picker.ElletorPickerActivity;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * What the tests share: waiting for the app's background work as Android would run it, signing in,
 * finding and clicking what a screen shows, and the screens a test starts.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Steps the main looper a frame (16 ms) at a time, running the intent services the app starts,
     * until the condition holds: 1000 frames at most, each after a 20 ms pause (20 s or more).
     * As the clock moves, frames come also where a test has paused the choreographer. A test whose
     * screen may turn a spinner endlessly must pause it (ShadowChoreographer.setPaused(true)):
     * running free, the choreographer draws each next frame at once, moving the clock on, so the
     * looper never goes idle, not even within a frame's step.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        for (int frame = 0; ; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (frame >= 1000) {
                fail("Timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs each intent service the app has started since the last call. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService((Class<IntentService>) service, intent)
                            .create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Empties the app's singletons (each a static field "instance"), as a new process has them. */
    public static void resetSingletons(Class<?>... singletons) throws ReflectiveOperationException {
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Signs in through the app's own login, as its sign-in screen does, and waits for the token. */
    public static void signIn(String emailOrUsername, String password) {
        boolean[] done = new boolean[1];
        LoginApiHelper.login(RuntimeEnvironment.getApplication(), emailOrUsername, password, new Callback<Token>() {
            @Override
            public void success(Token token, Response response) {
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                fail("sign-in failed: " + error);
            }
        });
        waitUntil("signed in", () -> done[0]);
    }

    /** Signs in as signIn does, and waits until the app has loaded anew the store the user keeps. */
    public static void signInSeller(String emailOrUsername, String password, String storeId) {
        PrivateStore before = UserManager.getInstance().getPrivateStore(storeId);
        signIn(emailOrUsername, password);
        waitUntil("the seller's store is loaded", () -> UserManager.getInstance().getPrivateStore(storeId) != before
                && UserManager.getInstance().getPrivateStore(storeId) != null);
    }

    /**
     * Runs what signs in, then waits until the app has the user's account and has loaded the
     * lists of the profile (so that no load is left running).
     */
    public static void signingIn(Runnable action) {
        Set<String> loaded = new HashSet<>();
        Object listener = new Object() {
            @Subscribe
            public void onLoaded(String event) {
                loaded.add(event);
            }
        };
        BusProvider.getInstance().register(listener);
        action.run();
        waitUntil("signed in", () -> UserManager.getInstance().getPrivateUser() != null && loaded.containsAll(
                Arrays.asList(MyProfileManager.EVENT_FOLLOWED_STORES, MyProfileManager.EVENT_LIKED_PRODUCTS,
                        MyProfileManager.EVENT_FOLLOWED_USERS)));
        BusProvider.getInstance().unregister(listener);
    }

    /** Signs in with the e-mail and password on the sign-in screen, as a user does, and waits as signingIn does. */
    public static void signInOnScreen(LoginActivity login, String email, String password) {
        login.findViewById(R.id.btnGoSignIn).performClick();
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        signingIn(() -> login.findViewById(R.id.btnSignIn).performClick());
    }

    /** Lets the screen's animations run to their end. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The view, or the first below it, that is wanted, or null. */
    public static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text view below the view whose text is the given one, or null. */
    public static TextView findText(View view, String text) {
        return (TextView) find(view, candidate -> candidate instanceof TextView && candidate.isShown()
                && text.equals(((TextView) candidate).getText().toString()));
    }

    /** The text of the shown text view with that id below the view (if there is one), or null. */
    public static String text(View view, int id) {
        TextView text = view == null ? null : (TextView) view.findViewById(id);
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    /** The text of the snackbar shown on the screen, or null. */
    public static String snackbar(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /**
     * Waits until the snackbar shown on the screen has timed out and gone, as it does while the user
     * reads it. One that comes while another is shown waits in line, held only weakly by the support
     * library, and is lost if a garbage collection runs before its turn.
     */
    public static void snackbarGone(Activity activity) {
        waitUntil("the snackbar is gone", () -> snackbar(activity) == null);
    }

    /** Clicks the view, or the nearest of its parents that reacts to clicks. */
    public static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Clicks the shown text, as a finger on it would, and lets the screen move on. */
    public static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No " + text + " shown");
        }
        click(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper, then lays the list out large enough for all its rows. */
    public static RecyclerView layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /** The first text view of the list showing the text, after laying the list out, or null. */
    public static TextView textInList(RecyclerView list, String text) {
        ArrayList<View> found = new ArrayList<>();
        layout(list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    /** The first row of the list that is wanted, scrolled to, or null. */
    public static View rowWhere(RecyclerView list, Predicate<View> wanted) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                if (wanted.test(list.getChildAt(c))) {
                    return list.getChildAt(c);
                }
            }
        }
        return null;
    }

    /** The row of the list that reacts to clicks and shows the text, scrolled to, or null. */
    public static View rowShowing(RecyclerView list, String text) {
        return rowWhere(list, row -> row.hasOnClickListeners() && findText(row, text) != null);
    }

    /** The row of the list that reacts to clicks and shows the text, scrolled to. */
    public static View row(RecyclerView list, String text) {
        View row = rowShowing(list, text);
        if (row == null) {
            throw new AssertionError("No row " + text);
        }
        return row;
    }

    /** The row of the list that holds the view, scrolled to. */
    public static View row(RecyclerView list, int id) {
        View row = rowWhere(list, candidate -> candidate.findViewById(id) != null);
        if (row == null) {
            throw new AssertionError("No row with " + list.getResources().getResourceEntryName(id));
        }
        return row;
    }

    /** The intent of the next screen of that class started (those started before it are passed over), or null. */
    public static Intent started(Class<?> screen) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The intent of the next screen of that class started, which must have been. */
    public static Intent nextStarted(Class<?> screen) {
        Intent intent = started(screen);
        if (intent == null) {
            throw new AssertionError(screen.getSimpleName() + " was not started");
        }
        return intent;
    }

    /** Hands the result of the finished activity to the one that started it with the intent. */
    public static void deliver(Activity caller, Intent intent, Activity finished) {
        shadowOf(caller).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Picks a row other than the checked one in the picker the activity opened; the row's text. */
    public static String pickOtherRow(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ElletorPickerActivity picker = Robolectric.buildActivity(ElletorPickerActivity.class, intent).setup().get();
        settle();
        RecyclerView rows = (RecyclerView) picker.findViewById(R.id.recyclerView);
        CheckedTextView row = (CheckedTextView) rows.getChildAt(0).findViewById(R.id.txtTitle);
        if (row.isChecked()) {
            row = (CheckedTextView) rows.getChildAt(1).findViewById(R.id.txtTitle);
        }
        ((View) row.getParent()).performClick();
        deliver(activity, intent, picker);
        return row.getText().toString();
    }

    /** The id of the stand-in server's entry. */
    public static String id(JsonObject entry) {
        return entry.get("id").getAsString();
    }

    /** The ids of the stand-in server's entries. */
    public static JsonArray ids(JsonObject... entries) {
        JsonArray ids = new JsonArray();
        for (JsonObject entry : entries) {
            ids.add(entry.get("id"));
        }
        return ids;
    }

    /** Adds to the stand-in server a published product of the store, in the marketplace category if one is given. */
    public static JsonObject addProduct(StubServer server, JsonObject store, String title, String price, JsonObject category) {
        JsonObject product = new JsonObject();
        product.addProperty("id", server.data().newId());
        product.add("store_id", store.get("id"));
        product.addProperty("title", title);
        product.addProperty("price", price);
        product.add("currency", store.get("currency"));
        product.addProperty("status", "published");
        if (category != null) {
            product.add("discovery_category_id", category.get("id"));
        }
        server.data().products.put(id(product), product);
        return product;
    }

    /**
     * The screens a test starts, closed after it as Android would close them, once their snackbars
     * have gone: one still shown would put the next test's first snackbar in line behind it.
     */
    public static final class Screens extends ExternalResource {
        private final List<ActivityController<?>> started = new ArrayList<>();

        /** Starts the screen with the intent through create, start and resume. */
        public <T extends Activity> T start(Class<T> screen, Intent intent) {
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            started.add(controller);
            return controller.get();
        }

        /** The controller of a screen started here, to move it through its life as Android would. */
        public ActivityController<?> of(Activity screen) {
            for (ActivityController<?> controller : started) {
                if (controller.get() == screen) {
                    return controller;
                }
            }
            throw new AssertionError("Not started here: " + screen);
        }

        /** Closes a screen started here as Android does once it has been left. */
        public void close(Activity screen) {
            ActivityController<?> controller = of(screen);
            started.remove(controller);
            controller.pause().stop().destroy();
        }

        @Override
        protected void after() {
            for (ActivityController<?> screen : started) {
                if (snackbar(screen.get()) != null) {
                    snackbarGone(screen.get());
                }
            }
            for (ActivityController<?> screen : started) {
                screen.pause().stop().destroy();
            }
        }
    }
}
