/*
 * Robolectric tests of an open conversation that takes live updates from a local Pusher server,
 * while the REST stub server holds the messages. setUp signs in the shopper and starts
 * PusherService and the conversation screen. It then waits until the question shows and there is
 * exactly one subscriber on the shopper's private channel and one on the conversation's presence
 * channel. The tests then act as the store, either through the server, through a second Pusher
 * client or through a direct HTTP request, and poll the laid-out message list for the change. One
 * test checks that channels the shopper does not own are refused.
 */
package com.elletor.android.inbox;

import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.signIn;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.support.v7.widget.RecyclerView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.api.util.ApiUtil;
import com.elletor.android.manager.UserManager;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.InboxApi;
import com.elletor.stubserver.PusherServer;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;
import com.pusher.client.AuthorizationFailureException;
import com.pusher.client.Authorizer;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PresenceChannel;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** An open conversation follows the other participant live, through the Pusher stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InboxLiveTest {

    /**
     * The messages request in the form the stub server records it; counting how often it occurs
     * shows whether the app fetched the messages again.
     */
    private static final String MESSAGES = "GET api.shop.example/v1.23/inbox/messages";

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private StubServer server;
    private PusherServer pusherServer;
    private JsonObject store;
    private JsonObject shopper;
    private JsonObject question;
    private String channelId;
    private String sellerToken;
    private ServiceController<PusherService> service;
    /**
     * The extra client opened by connect; tearDown disconnects it only when a test created it.
     */
    private Pusher client;
    private RecyclerView messages;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons(InboxManager.class, UserManager.class);
        server = StubServer.start();
        pusherServer = PusherServer.start();
        AuthApi.install(server);
        InboxApi.install(server);
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret1");
        store = server.data().addStore(id(seller), "Corner Shop");
        shopper = server.data().addUser("ann", "ann@example.com", "secret2");
        // The seller's token, issued directly on the server, lets the test act as the store while
        // the app stays signed in as the shopper.
        sellerToken = server.data().issueToken(id(seller)).get("access_token").getAsString();
        channelId = InboxUtil.getChannelId(id(shopper), id(store));
        question = InboxApi.addMessage(server, channelId, "user", id(shopper), "Is the blue one in stock?");
        signIn("ann@example.com", "secret2");
        // The service is started by hand before the screen opens, so the screen's subscriptions
        // can be counted below.
        service = Robolectric.buildService(PusherService.class).create().startCommand(0, 1);

        messages = (RecyclerView) screens.start(InboxChannelActivity.class, InboxChannelActivity.createInstance(
                RuntimeEnvironment.getApplication(), channelId, "user", id(shopper))).findViewById(R.id.recyclerView);
        // One subscriber on each channel: the shopper's private channel and the presence channel
        // named after the conversation.
        waitUntil("the app subscribed to its channel and the conversation's", () -> shows("Is the blue one in stock?")
                && pusherServer.subscribers("private-me-user-" + id(shopper)) == 1
                && pusherServer.subscribers("presence-" + channelId) == 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        if (client != null) {
            client.disconnect();
        }
    }

    @Test
    public void messageFromTheStoreShowsWithoutFetchingAgain() {
        int fetches = Collections.frequency(server.requests(), MESSAGES);

        InboxApi.addMessage(server, channelId, "store", id(store), "Yes, two left");

        waitUntil("the store's answer", () -> shows("Yes, two left"));
        // The count must not change: the answer has to arrive over Pusher, not through a new fetch
        // of the messages.
        assertEquals(fetches, Collections.frequency(server.requests(), MESSAGES));
    }

    @Test
    public void storeTypingShows() {
        // Connects as the seller through the seller's bearer token; the error slot is not checked
        // here.
        PresenceChannel presence = connect(authorizer("Bearer " + sellerToken), new String[1])
                .subscribePresence("presence-" + channelId);
        waitUntil("the seller in the conversation", presence::isSubscribed);

        // Client events must begin with client- and go over a private or presence channel; the
        // sender marks the event as the store typing.
        presence.trigger("client-user_typing", "{\"sender\": {\"id\": \"" + id(store) + "\", \"type\": \"store\"}}");

        // Passing null makes shows look for the typing row instead of a text.
        waitUntil("the store typing", () -> shows(null));
    }

    @Test
    public void storeReadingTheQuestionShowsItRead() throws Exception {
        // Waits for the sent status first, so the read status that follows can only come from the
        // request below.
        waitUntil("the question sent", () -> shows(RuntimeEnvironment.getApplication().getString(R.string.inbox_send_status_sent)));

        // The seller sets the store's last_read_at to the question's created_at. Concatenating the
        // JsonElement inserts it in JSON form, quotes included.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://api.shop.example/v1.23/inbox/channels/"
                + channelId + "/participants/store/" + id(store) + "/status"))
                .header("Authorization", "Bearer " + sellerToken).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{\"last_read_at\": " + question.get("created_at") + "}")).build(),
                HttpResponse.BodyHandlers.discarding());

        waitUntil("the question read", () -> shows(RuntimeEnvironment.getApplication().getString(R.string.inbox_send_status_read)));
    }

    @Test
    public void channelThatIsNotTheUsersIsRefused() {
        // Uses the app's own authorization header, so the refusals below apply to the shopper's
        // session.
        HttpAuthorizer app = authorizer(ApiUtil.getAuthorization(RuntimeEnvironment.getApplication()));
        String storeChannel = "private-me-store-" + id(store);
        assertThrows(AuthorizationFailureException.class, () -> app.authorize(storeChannel, "1.1"));
        // The other user's channel is given a message so that it exists on the server; its refusal
        // then depends on who owns it.
        String otherChannel = InboxUtil.getChannelId(id(server.data().addUser("bob", "bob@example.com", "secret3")), id(store));
        InboxApi.addMessage(server, otherChannel, "store", id(store), "Hello Bob");
        assertThrows(AuthorizationFailureException.class, () -> app.authorize("presence-" + otherChannel, "1.1"));

        String[] error = new String[1];
        // This authorizer always signs the shopper's own private channel, whatever channel is
        // asked for, so the Pusher server must reject the signature it gets for the store channel.
        connect((channel, socketId) -> app.authorize("private-me-user-" + id(shopper), socketId), error)
                .subscribePrivate(storeChannel);

        // onError stores the server's message; the subscriber count of 0 then confirms that the
        // subscription never went through.
        waitUntil("the stand-in's refusal", () -> error[0] != null);
        assertEquals(0, pusherServer.subscribers(storeChannel));
    }

    /** The auth of the app's server for the authorization header, as PusherService asks for it. */
    private static HttpAuthorizer authorizer(String authorization) {
        // The same endpoint that PusherService authorizes against, with the given header as the
        // only one sent.
        HttpAuthorizer authorizer = new HttpAuthorizer(PusherService.AUHTORIZER_END_POINT);
        authorizer.setHeaders(Collections.singletonMap("Authorization", authorization));
        return authorizer;
    }

    /** Another client of the Pusher stand-in, connected as PusherService connects; keeps the last error. */
    private Pusher connect(Authorizer authorizer, String[] error) {
        client = new Pusher(PusherServer.KEY, new PusherOptions().setEncrypted(true).setCluster("eu").setAuthorizer(authorizer));
        // connect returns at once, so callers wait on a subscription or on the error slot; only
        // onError records anything.
        client.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
            }

            @Override
            public void onError(String message, String code, Exception e) {
                error[0] = message;
            }
        });
        return client;
    }

    /** Whether the conversation shows the text, or with null a typing row. */
    private boolean shows(String text) {
        // Lays the list out before searching so that newly bound rows exist; the typing row has no
        // text to find, so it is looked up by its view id.
        messages.measure(0, 0);
        messages.layout(0, 0, 1080, 1920);
        return text == null ? messages.findViewById(R.id.viewUserTyping) != null : findText(messages, text) != null;
    }
}
