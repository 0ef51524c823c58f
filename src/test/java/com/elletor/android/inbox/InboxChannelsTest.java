package com.elletor.android.inbox;

import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.api.LoginApiHelper;
import com.elletor.android.manager.UserManager;
import com.elletor.android.model.Token;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.InboxApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class InboxChannelsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StubServer server;
    private JsonObject store;
    private JsonObject shopper;

    @Before
    public void setUp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{InboxManager.class, UserManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = StubServer.start();
        AuthApi.install(server);
        InboxApi.install(server);
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret1");
        store = server.data().addStore(id(seller), "Corner Shop");
        shopper = server.data().addUser("ann", "ann@example.com", "secret2");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void shopperSeesTheStoreConversationWithItsUnreadCount() {
        String channelId = InboxUtil.getChannelId(id(shopper), id(store));
        InboxApi.addMessage(server, channelId, "user", id(shopper), "Is the blue one in stock?");
        InboxApi.addMessage(server, channelId, "store", id(store), "Yes, two left");
        InboxApi.addMessage(server, channelId, "store", id(store), "Shall I keep one?");
        signIn("ann@example.com", "secret2");

        InboxChannelsActivity activity = start(InboxChannelsActivity.class, InboxChannelsActivity.createInstance(app));

        View row = waitForRow(activity, "Corner Shop");
        assertEquals("Shall I keep one?", text(row, R.id.txtSummary));
        assertEquals("2", text(row, R.id.viewBadge));
    }

    @Test
    public void sellerSeesCustomerConversationsAndTheStoreInboxBadge() {
        String channelId = InboxUtil.getChannelId(id(shopper), id(store));
        InboxApi.addMessage(server, channelId, "user", id(shopper), "Hello");
        InboxApi.addMessage(server, channelId, "user", id(shopper), "Do you ship abroad?");
        signIn("seller@example.com", "secret1");

        InboxChannelsActivity activity = start(InboxChannelsActivity.class,
                InboxChannelsActivity.createInstance(app, id(store)));

        View row = waitForRow(activity, "ann");
        assertEquals("Do you ship abroad?", text(row, R.id.txtSummary));
        assertEquals("2", text(row, R.id.viewBadge));
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount());
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.left_drawer_recycler_view);
        String inbox = activity.getString(R.string.inbox);
        waitUntil("the store inbox badge in the drawer", () -> badges(drawer, inbox).equals(Arrays.asList("2")));
    }

    @Test
    public void failedLoadIsShownToTheUser() {
        signIn("ann@example.com", "secret2");
        server.data().tokens.clear();

        InboxChannelsActivity activity = start(InboxChannelsActivity.class, InboxChannelsActivity.createInstance(app));

        String error = activity.getString(R.string.error_something_went_wrong);
        waitUntil("the error message", () -> error.equals(snackbar(activity)));
    }

    @Test
    public void inboxShowsTheMissingRealtimeConnectionAndStillLoads() {
        InboxApi.addMessage(server, InboxUtil.getChannelId(id(shopper), id(store)), "store", id(store), "Welcome!");
        signIn("ann@example.com", "secret2");
        InboxChannelsActivity activity = start(InboxChannelsActivity.class, InboxChannelsActivity.createInstance(app));

        Intent pusher = shadowOf(app).getNextStartedService();
        assertEquals(PusherService.class.getName(), pusher.getComponent().getClassName());
        ServiceController<PusherService> service = Robolectric.buildService(PusherService.class, pusher).create()
                .startCommand(0, 1);
        try {
            View bar = activity.findViewById(R.id.viewConnectionStatus);
            waitUntil("the connection bar", () -> bar.getVisibility() == View.VISIBLE);
            waitForRow(activity, "Corner Shop");
        } finally {
            service.destroy();
        }
    }

    /** The badges shown on the drawer rows with that title. */
    private static List<String> badges(RecyclerView drawer, String title) {
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 3000);
        List<String> badges = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            if (title.equals(text(row, R.id.txtTitle)) && text(row, R.id.badge) != null) {
                badges.add(text(row, R.id.badge));
            }
        }
        return badges;
    }

    private static String snackbar(InboxChannelsActivity activity) {
        View view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private View waitForRow(InboxChannelsActivity activity, String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        View[] row = new View[1];
        waitUntil("a conversation with " + title, () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (title.equals(text(list.getChildAt(i), R.id.txtTitle))) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private void signIn(String email, String password) {
        boolean[] done = new boolean[1];
        LoginApiHelper.login(app, email, password, new Callback<Token>() {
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

    private static String id(JsonObject object) {
        return object.get("id").getAsString();
    }
}
