/*
 * Robolectric tests of push handling for a signed-in seller. push() builds the intent that the
 * push service would deliver, runs PushListenerService through create, start and destroy, and
 * idles the main looper. Notifications are looked up in the shadow NotificationManager by tag
 * together with the shared NOTIFICATION_ID, so each tag holds at most one notification at a time.
 * The tests then send a notification's content, action or delete PendingIntent and check the
 * outcome: a store link opening, a mute reaching the server, and stored messages being cleared
 * from preferences.
 */
package com.elletor.android.push;

import static com.elletor.android.TestSupport.signIn;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elletor.android.HomeActivity;
import com.elletor.android.TestSupport;
import com.elletor.android.gcm.PushListenerService;
import com.elletor.android.inbox.InboxManager;
import com.elletor.android.inbox.InboxUtil;
import com.elletor.android.inbox.api.InboxApiHelper;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.manager.UserManager;
import com.elletor.android.storefronts.StorefrontActivity;
import com.elletor.android.util.NotificationUtil;
import com.elletor.stubserver.AccountsApi;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.InboxApi;
import com.elletor.stubserver.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Google's push messages start the listener; the notifications' own intents act on them. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private String storeId;
    private String shopperId;
    private String channelId;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons(InboxManager.class, UserManager.class);
        server = StubServer.start();
        AuthApi.install(server);
        AccountsApi.install(server);
        InboxApi.install(server);
        String sellerId = server.data().addUser("seller", "seller@example.com", "secret1").get("id").getAsString();
        storeId = server.data().addStore(sellerId, "Corner Shop").get("id").getAsString();
        shopperId = server.data().addUser("ann", "ann@example.com", "secret2").get("id").getAsString();
        channelId = InboxUtil.getChannelId(shopperId, storeId);
        // This message creates the conversation on the server before any push names it, so the
        // later getChannel call has a channel to return.
        InboxApi.addMessage(server, channelId, "user", shopperId, "Hello");
        // Signed in as the seller, so the shopper's pushed messages are addressed to the store
        // that this account owns.
        signIn("seller@example.com", "secret1");
    }

    @Test
    public void pushesPostTheirNotificationsAndTheContentIntentOpensTheLink() throws Exception {
        push("event", "store.order.new", "store_id", storeId, "message", "New order from ann",
                "uri", "elletor://store/" + storeId + "/orders");
        pushFromShopper("m1", "Is the blue one in stock?");
        push("message", "Corner Shop has news", "uri", "elletor://store/" + storeId);

        // Each of the three pushes has its own notification tag, so the pushes do not replace one
        // another.
        assertNotNull(notification(NotificationUtil.GROUP_ID + storeId));
        assertNotNull(notification("store:" + storeId));
        // Sending the content intent only records a HomeActivity start, so the test starts that
        // screen itself with the recorded intent.
        notification(NotificationUtil.GROUP_ID).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        UserManager.getInstance().disableLoginSplash(app);
        HomeActivity screen = screens.start(HomeActivity.class, home);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(StorefrontActivity.class.getName(), opened.getComponent().getClassName());
        // Acting on the notification's link also clears that notification.
        assertNull(notification(NotificationUtil.GROUP_ID));
    }

    @Test
    public void muteReachesTheServerAndDeleteClearsTheStoredMessages() throws Exception {
        pushFromShopper("m1", "Is the blue one in stock?");
        Notification notification = notification("store:" + storeId);
        // The second action is Mute; sending its intent acts as a tap on it would.
        assertEquals("Mute", notification.actions[1].title.toString());
        notification.actions[1].actionIntent.send();

        Channel[] channel = new Channel[1];
        // The mute reaches the server asynchronously, so the channel is fetched again on each poll
        // until it reports muted for the store; a failed fetch is simply tried again on the next
        // poll.
        waitUntil("the conversation is muted on the server", () -> {
            InboxApiHelper.getChannel(app, channelId, new Callback<Channel>() {
                @Override
                public void success(Channel answer, Response response) {
                    channel[0] = answer;
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
            return channel[0] != null && InboxUtil.isMutedChannel(channel[0], "store", storeId);
        });
        // Muting also removes the conversation's notification.
        assertNull(notification("store:" + storeId));

        pushFromShopper("m2", "Hello?");
        // A new message posts a fresh notification; its delete intent carries the key of the
        // stored messages in the GcmHelper preferences, and sending that intent removes the key.
        PendingIntent delete = notification("store:" + storeId).deleteIntent;
        String saved = shadowOf(delete).getSavedIntent().getStringExtra(NotificationUtil.CURRENT_MESSAGES);
        assertTrue(app.getSharedPreferences("GcmHelper", Context.MODE_PRIVATE).contains(saved));
        delete.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSharedPreferences("GcmHelper", Context.MODE_PRIVATE).contains(saved));
    }

    /** Starts the listener as Google's push service does, with the message's keys and values. */
    private void push(String... keysAndValues) {
        // Arguments come in key-value pairs, so their count must be even.
        Intent intent = new Intent(app, PushListenerService.class).putExtra("from", "YOUR_GCM_SENDER_ID");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Running the whole service lifecycle and then idling lets any notification work posted to
        // the main thread finish before the test looks.
        Robolectric.buildService(PushListenerService.class, intent).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pushFromShopper(String messageId, String text) {
        // Builds an inbox.new_message push of one text from the shopper to the store in the shared
        // channel. The text is inserted into the JSON unescaped, so it must contain no quote or
        // backslash.
        push("event", "inbox.new_message", "uri", "elletor://inbox/store/" + storeId + "/channel/" + channelId,
                "data", "{\"message\": {\"id\": \"" + messageId + "\", \"type\": \"text\", \"data\": {\"text\": \""
                        + text + "\"}, \"channel_id\": \"" + channelId + "\", \"created_at\": \"2030-01-01T10:00:00.000Z\","
                        + " \"sender\": {\"type\": \"user\", \"id\": \"" + shopperId + "\", \"name\": \"ann\"}},"
                        + " \"recipient\": {\"type\": \"store\", \"id\": \"" + storeId + "\"}}");
    }

    private Notification notification(String group) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under that tag, which is what the assertNull checks
        // rely on.
        return shadowOf(manager).getNotification(group, NotificationUtil.NOTIFICATION_ID);
    }
}
