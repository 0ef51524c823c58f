/*
 * Robolectric tests of the conversation list, run against a local stub server that holds one
 * store, its seller and one shopper. Messages are added straight into the server's channel, and
 * InboxUtil derives that channel's id from the shopper and store ids. Each test signs in as one
 * side and starts InboxChannelsActivity. It then polls a freshly laid-out list until the expected
 * row appears and checks the row's summary and unread badge. Other tests cover the seller's tabs
 * and drawer badge, a load that fails, and the realtime service that the screen starts.
 */
package com.elletor.android.inbox;

import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.signIn;
import static com.elletor.android.TestSupport.snackbar;
import static com.elletor.android.TestSupport.text;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.manager.UserManager;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.InboxApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class InboxChannelsTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private JsonObject store;
    private JsonObject shopper;

    @Before
    public void setUp() throws Exception {
        // Clears the shared inbox and user state so that nothing cached by an earlier test reaches
        // this one.
        TestSupport.resetSingletons(InboxManager.class, UserManager.class);
        server = StubServer.start();
        AuthApi.install(server);
        InboxApi.install(server);
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret1");
        store = server.data().addStore(id(seller), "Corner Shop");
        shopper = server.data().addUser("ann", "ann@example.com", "secret2");
    }

    @Test
    public void shopperSeesTheStoreConversationWithItsUnreadCount() {
        // The shopper's own message is not counted: the two store replies give a badge of 2, and
        // the last reply becomes the summary.
        String channelId = InboxUtil.getChannelId(id(shopper), id(store));
        InboxApi.addMessage(server, channelId, "user", id(shopper), "Is the blue one in stock?");
        InboxApi.addMessage(server, channelId, "store", id(store), "Yes, two left");
        InboxApi.addMessage(server, channelId, "store", id(store), "Shall I keep one?");
        signIn("ann@example.com", "secret2");

        // Given only the context, createInstance opens the shopper's inbox; the seller test also
        // passes the store id.
        InboxChannelsActivity activity = screens.start(InboxChannelsActivity.class, InboxChannelsActivity.createInstance(app));

        View row = waitForRow(activity, "Corner Shop");
        assertEquals("Shall I keep one?", text(row, R.id.txtSummary));
        assertEquals("2", text(row, R.id.viewBadge));
    }

    @Test
    public void sellerSeesCustomerConversationsAndTheStoreInboxBadge() {
        // Both messages come from the shopper, so the store side sees 2 unread and the later
        // message as the summary.
        String channelId = InboxUtil.getChannelId(id(shopper), id(store));
        InboxApi.addMessage(server, channelId, "user", id(shopper), "Hello");
        InboxApi.addMessage(server, channelId, "user", id(shopper), "Do you ship abroad?");
        signIn("seller@example.com", "secret1");

        // Passing the store id opens the store's inbox, where the conversation is listed under the
        // shopper's name.
        InboxChannelsActivity activity = screens.start(InboxChannelsActivity.class,
                InboxChannelsActivity.createInstance(app, id(store)));

        View row = waitForRow(activity, "ann");
        assertEquals("Do you ship abroad?", text(row, R.id.txtSummary));
        assertEquals("2", text(row, R.id.viewBadge));
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabCount());
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.left_drawer_recycler_view);
        String inbox = activity.getString(R.string.inbox);
        // The drawer fills separately, so it is polled until exactly one row titled with the inbox
        // string shows a badge of 2.
        waitUntil("the store inbox badge in the drawer", () -> badges(drawer, inbox).equals(Arrays.asList("2")));
    }

    @Test
    public void failedLoadIsShownToTheUser() {
        signIn("ann@example.com", "secret2");
        // Clearing the server's tokens invalidates the session that was just signed in, so the
        // activity's own request fails.
        server.data().tokens.clear();
        // Should the sign-in's own load of the channels come after the tokens are gone, none are
        // cached: the spinner then turns endlessly, so frames must come only as time passes
        ShadowChoreographer.setPaused(true);

        InboxChannelsActivity activity = screens.start(InboxChannelsActivity.class, InboxChannelsActivity.createInstance(app));

        String error = activity.getString(R.string.error_something_went_wrong);
        // The snackbar comes only after the failed request returns, so its text is polled.
        waitUntil("the error message", () -> error.equals(snackbar(activity)));
    }

    @Test
    public void inboxShowsTheMissingRealtimeConnectionAndStillLoads() {
        InboxApi.addMessage(server, InboxUtil.getChannelId(id(shopper), id(store)), "store", id(store), "Welcome!");
        signIn("ann@example.com", "secret2");
        InboxChannelsActivity activity = screens.start(InboxChannelsActivity.class, InboxChannelsActivity.createInstance(app));

        // Under Robolectric, the service that the inbox asks for is only recorded; the test builds
        // it from that intent and runs create and startCommand itself.
        Intent pusher = shadowOf(app).getNextStartedService();
        assertEquals(PusherService.class.getName(), pusher.getComponent().getClassName());
        ServiceController<PusherService> service = Robolectric.buildService(PusherService.class, pusher).create()
                .startCommand(0, 1);
        try {
            View bar = activity.findViewById(R.id.viewConnectionStatus);
            // No Pusher server is started in this test, so the connection bar must become visible
            // while the list still loads from the REST server.
            waitUntil("the connection bar", () -> bar.getVisibility() == View.VISIBLE);
            waitForRow(activity, "Corner Shop");
        } finally {
            // Destroyed in finally so that the service is torn down even when a wait fails.
            service.destroy();
        }
    }

    /** The badges shown on the drawer rows with that title. */
    private static List<String> badges(RecyclerView drawer, String title) {
        // A RecyclerView creates its child rows only when laid out, so it is measured and laid out
        // again each time before the rows are read.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 3000);
        List<String> badges = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            // A row counts only when its title matches and its badge is visible; rows with a
            // hidden badge add nothing.
            if (title.equals(drawerText(row, R.id.txtTitle)) && drawerText(row, R.id.badge) != null) {
                badges.add(drawerText(row, R.id.badge));
            }
        }
        return badges;
    }

    /** The text of the visible view with that id in the drawer's row (the closed drawer is hidden), or null. */
    private static String drawerText(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }

    /**
     * Re-lays the list on every poll so that rows bound from newly arrived data are seen, and
     * returns the first row whose title matches. The one-element array carries the row out of the
     * lambda, which can only capture effectively final locals.
     */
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
}
