package com.elletor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.model.Token;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Lets a test wait for the app's background work as Android would run it. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper and the intent services the app starts until the condition holds, for
     * 15 seconds at most.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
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

    /**
     * Steps the main looper a frame (16 ms) at a time, running the intent services the app starts,
     * until the condition holds: for screens whose animations never let the looper go idle.
     */
    public static void framesUntil(String what, BooleanSupplier condition) {
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            if (frame > 1000) {
                fail("Timed out waiting until " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            runStartedServices();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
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

    /** The shown text view below the view whose text is the given one, or null. */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the shown text view with that id below the view, or null. */
    public static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    /** The text of the snackbar shown on the screen, or null. */
    public static String snackbar(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** The screens a test starts, closed after it as Android would close them. */
    public static final class Screens extends ExternalResource {
        private final List<ActivityController<?>> started = new ArrayList<>();

        /** Starts the screen with the intent through create, start and resume. */
        public <T extends Activity> T start(Class<T> screen, Intent intent) {
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            started.add(controller);
            return controller.get();
        }

        @Override
        protected void after() {
            for (ActivityController<?> screen : started) {
                screen.pause().stop().destroy();
            }
        }
    }
}
