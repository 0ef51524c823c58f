/*
 * Drives the store inbox screens under Robolectric against a stub server that setUp fills with a
 * seller, the seller's store "Corner Shop" and a shopper, and each test acts as either side
 * through the real activities. Each test seeds the server directly, signs in, starts screens
 * through the Screens rule and then polls with waitUntil until the server or a view shows the
 * outcome. Server state is read back through the app's own InboxApiHelper calls, which answer
 * wraps into a blocking result. serverChannel and latest build on that to check what a screen
 * action stored.
 */
package com.elletor.android.inbox;

import static com.elletor.android.TestSupport.addProduct;
import static com.elletor.android.TestSupport.click;
import static com.elletor.android.TestSupport.findText;
import static com.elletor.android.TestSupport.id;
import static com.elletor.android.TestSupport.signIn;
import static com.elletor.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elletor.android.R;
import com.elletor.android.TestSupport;
import com.elletor.android.inbox.api.InboxApiHelper;
import com.elletor.android.inbox.model.Channel;
import com.elletor.android.inbox.model.Message;
import com.elletor.android.manager.UserManager;
import com.elletor.stubserver.AuthApi;
import com.elletor.stubserver.InboxApi;
import com.elletor.stubserver.MerchantApi;
import com.elletor.stubserver.MerchantOrdersApi;
import com.elletor.stubserver.StorefrontApi;
import com.elletor.stubserver.StubServer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A store's conversations: with a shopper (reading, replying, translating, details, products,
 * discounts), and its promotions to its customers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /** The composer's tabs, as it tags its buttons. */
    private static final int PRODUCT_TAB = 3;
    private static final int DISCOUNT_TAB = 4;

    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started fresh in each setUp, so seeded data never carries over from one test to the next.
     */
    private StubServer server;
    private JsonObject store;
    private JsonObject shopper;
    private String channelId;

    /**
     * The stub APIs are installed before any data is added, and the channel id is derived from the
     * shopper and store ids, so tests can seed messages into the conversation before any screen
     * opens it.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons(InboxManager.class, UserManager.class);
        server = StubServer.start();
        AuthApi.install(server);
        InboxApi.install(server);
        StorefrontApi.install(server);
        MerchantApi.install(server);
        MerchantOrdersApi.install(server);
        JsonObject seller = server.data().addUser("seller", "seller@example.com", "secret1");
        store = server.data().addStore(id(seller), "Corner Shop");
        shopper = server.data().addUser("ann", "ann@example.com", "secret2");
        channelId = InboxUtil.getChannelId(id(shopper), id(store));
    }

    /**
     * Twenty-five store messages are seeded so the oldest ones are not in the first load and the
     * load-older row has to be used to reach "Offer 1".
     */
    @Test
    public void shopperOpensTheConversationReadsItLoadsOlderMessagesAndReplies() {
        for (int i = 1; i <= 25; i++) {
            InboxApi.addMessage(server, channelId, "store", id(store), "Offer " + i);
        }
        signIn("ann@example.com", "secret2");
        InboxChannelsActivity inbox = screens.start(InboxChannelsActivity.class, InboxChannelsActivity.createInstance(app));
        RecyclerView channels = (RecyclerView) inbox.findViewById(R.id.recyclerView);
        waitUntil("the conversation", () -> findText(channels, "Corner Shop") != null);
        click(findText(channels, "Corner Shop"));

        // The click on the channel row only records the intent, so the conversation screen is
        // started from it explicitly.
        InboxChannelActivity conversation = screens.start(InboxChannelActivity.class,
                shadowOf(inbox).getNextStartedActivity());
        RecyclerView messages = (RecyclerView) conversation.findViewById(R.id.recyclerView);
        waitUntil("the newest message", () -> findText(messages, "Offer 25") != null);
        // Opening the conversation has to clear the shopper's unread count on the server, and that
        // count is read back through the app's API.
        waitUntil("the conversation read", () -> serverChannel().getParticipant("user", id(shopper))
                .getStatus().getUnreadMessagesCount() == 0);

        // The load-older row sits above the first message, so the list is scrolled to the top
        // before looking for it.
        messages.scrollToPosition(0);
        String older = app.getString(R.string.inbox_load_older_messages);
        waitUntil("the older messages button", () -> findText(messages, older) != null);
        click(findText(messages, older));
        // The scroll is repeated inside the poll because the older messages arrive above the
        // current top, and a RecyclerView only has views for the rows in sight.
        waitUntil("the oldest message", () -> {
            messages.scrollToPosition(0);
            return findText(messages, "Offer 1") != null;
        });

        ((TextView) conversation.findViewById(R.id.editText)).setText("The blue one, please");
        conversation.findViewById(R.id.btnSend).performClick();
        // The reply counts as sent only once it is the newest message the server returns.
        waitUntil("the reply on the server", () -> "The blue one, please".equals(latest().getData().getText()));
    }

    /**
     * The store's message is seeded with a stored translation, so the stub server can answer the
     * translate request with the English text.
     */
    @Test
    public void shopperTranslatesTheStoresMessage() {
        String swedish = "Hej! Vi skickar din beställning i morgon bitti med posten.";
        InboxApi.addMessage(server, channelId, "store", id(store), swedish);
        StorefrontApi.addTranslation(server, "sv", swedish, "en", "Hi! We send your order by post tomorrow morning.");
        // A phone recent enough that the app looks for messages in other languages, set once the
        // app has stored its own estimate (which it works out in the background as it starts)
        SharedPreferences yearClass = app.getSharedPreferences("YEAR_CLASS_PREFS", Context.MODE_PRIVATE);
        waitUntil("the app's estimate of the phone", () -> yearClass.contains("YEAR_CLASS"));
        yearClass.edit().putInt("YEAR_CLASS", 2016).commit();
        signIn("ann@example.com", "secret2");
        RecyclerView messages = (RecyclerView) openConversation("user").findViewById(R.id.recyclerView);

        String translate = app.getString(R.string.inbox_translate);
        waitUntil("the offer to translate", () -> findText(messages, translate) != null);
        click(findText(messages, translate));
        waitUntil("the translation", () -> findText(messages, "Hi! We send your order by post tomorrow morning.") != null);
    }

    /**
     * Checks the details screen and the mute action, where muting is confirmed by the server's
     * copy of the channel rather than by the screen.
     */
    @Test
    public void shopperSeesTheStoreInTheDetailsAndMutesTheConversation() {
        InboxApi.addMessage(server, channelId, "store", id(store), "Welcome!");
        signIn("ann@example.com", "secret2");
        InboxChannelActivity conversation = openConversation("user");
        RecyclerView messages = (RecyclerView) conversation.findViewById(R.id.recyclerView);
        waitUntil("the conversation", () -> findText(messages, "Welcome!") != null);

        shadowOf(conversation).clickMenuItem(R.id.action_info);
        Activity details = screens.start(InboxChannelDetailsActivity.class, shadowOf(conversation).getNextStartedActivity());
        RecyclerView rows = (RecyclerView) details.findViewById(R.id.recyclerView);
        waitUntil("the store's country", () -> findText(rows, "United States") != null);
        // The mute row is found by its label text, so the string resource has to match what the
        // details list shows.
        findText(rows, app.getString(R.string.inbox_mute)).performClick();
        waitUntil("the conversation muted", () -> InboxUtil.isMutedChannel(serverChannel(), "user", id(shopper)));
    }

    /**
     * One published and one draft product are seeded, and only the published one may appear in the
     * product tab.
     */
    @Test
    public void shopperSendsOneOfTheStoresPublishedProducts() {
        product("Blue Mug", "published");
        product("Draft Mug", "draft");
        signIn("ann@example.com", "secret2");
        InboxChannelActivity conversation = openConversation("user");

        // The tab buttons are looked up by tag inside their container, using the constants above.
        conversation.findViewById(R.id.sendContentButtonsContainer).findViewWithTag(PRODUCT_TAB).performClick();
        View tab = conversation.findViewById(R.id.pager);
        waitUntil("the store's products", () -> findText(tab, "Blue Mug") != null);
        assertNull(findText(tab, "Draft Mug"));
        click(findText(tab, "Blue Mug"));
        conversation.findViewById(R.id.btnSend).performClick();
        // The sent message must carry the product with the picked title.
        waitUntil("the product on the server", () -> "Blue Mug".equals(latest().getData().getProduct().getTitle()));
    }

    @Test
    public void sellerSendsADiscountFromTheDiscountTab() {
        // The discount code is set on the object that addDiscount returns, and the test later
        // expects that same code on the sent message.
        MerchantOrdersApi.addDiscount(server, store, "Welcome back", "percent_off", "10").addProperty("code", "ANN10");
        InboxApi.addMessage(server, channelId, "user", id(shopper), "Any offers?");
        // The seller signs in with the store id, so the conversation then opens from the store's
        // side.
        TestSupport.signInSeller("seller@example.com", "secret1", id(store));
        InboxChannelActivity conversation = openConversation("store");

        // The discount tab's neighbour, the product tab, asks for the products without sign-in
        conversation.findViewById(R.id.sendContentButtonsContainer).findViewWithTag(DISCOUNT_TAB).performClick();
        View tab = conversation.findViewById(R.id.pager);
        waitUntil("the store's discounts", () -> findText(tab, "Welcome back") != null);
        click(findText(tab, "Welcome back"));
        conversation.findViewById(R.id.btnSend).performClick();
        // hasDiscount is checked first because the newest message may still be the shopper's text
        // message, which carries no discount.
        waitUntil("the discount on the server", () -> latest().hasDiscount()
                && "ANN10".equals(latest().getData().getDiscount().getCode()));
    }

    /**
     * Walks the promotion wizard from the store's inbox, then checks both the list and the
     * promotion as the server reports it.
     */
    @Test
    public void sellerSendsADiscountToTheStoresCustomersAndSeesThePromotion() {
        InboxApi.addMessage(server, channelId, "user", id(shopper), "Hello!");
        MerchantOrdersApi.addDiscount(server, store, "Spring sale", "percent_off", "20").addProperty("code", "SPRING");
        TestSupport.signInSeller("seller@example.com", "secret1", id(store));
        InboxChannelsActivity inbox = screens.start(InboxChannelsActivity.class, InboxChannelsActivity.createInstance(app, id(store)));
        ((TabLayout) inbox.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // btnAdd is null-checked because it may not exist until the tab's page has been created.
        waitUntil("the promotions tab", () -> inbox.findViewById(R.id.btnAdd) != null && inbox.findViewById(R.id.btnAdd).isShown());
        inbox.findViewById(R.id.btnAdd).performClick();
        InboxSegmentWizardActivity wizard = screens.start(InboxSegmentWizardActivity.class,
                shadowOf(inbox).getNextStartedActivity());
        View pager = wizard.findViewById(R.id.pager);
        View next = wizard.findViewById(R.id.btnNext);

        next.performClick(); // a discount, the type chosen first
        waitUntil("the store's customers", () -> findText(pager, "Customers") != null);
        click(findText(pager, "Customers"));
        next.performClick();
        waitUntil("the store's discounts", () -> findText(pager, "Spring sale") != null);
        click(findText(pager, "Spring sale"));
        next.performClick();
        waitUntil("the message to write", () -> wizard.findViewById(R.id.editText).isShown());
        ((TextView) wizard.findViewById(R.id.editText)).setText("Spring is here!");
        next.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the promotion in the list", () -> findText(inbox.findViewById(R.id.viewPager), "Spring is here!") != null);
        // A tap on the promotion while it is still being sent does nothing
        Intent[] opened = {null};
        waitUntil("the sent promotion opens", () -> {
            click(findText(inbox.findViewById(R.id.viewPager), "Spring is here!"));
            return (opened[0] = shadowOf(inbox).getNextStartedActivity()) != null;
        });
        InboxPromotionActivity promotion = screens.start(InboxPromotionActivity.class, opened[0]);
        assertNotNull(findText(promotion.findViewById(R.id.segmentReviewView), "Spring is here!"));
        // The promotions are fetched from the server with a limit of 10, so the check does not
        // depend on how the list screen renders them.
        InboxApiHelper.Promotions sent = answer(callback -> InboxApiHelper.getPromotionMessages(app, id(store), 10, null, callback));
        // The promotion reached one recipient, and its message holds the discount as the first
        // item of a list.
        assertEquals(1, sent.promotions.get(0).getSentTo());
        assertEquals("SPRING", sent.promotions.get(0).getMessage().getData().getList().getItems().get(0)
                .getData().getDiscount().getCode());
    }

    /** The conversation as the shopper ("user") or the store opens it. */
    private InboxChannelActivity openConversation(String side) {
        // Any side other than "user" opens the conversation with the store id first and the
        // shopper id second.
        return screens.start(InboxChannelActivity.class, "user".equals(side)
                ? InboxChannelActivity.createInstanceFromStore(app, id(shopper), id(store), "Corner Shop")
                : InboxChannelActivity.createInstanceFromUser(app, id(store), id(shopper)));
    }

    /**
     * The product is seeded straight into the stub server at price "1200", with the given status
     * and position 0.
     */
    private void product(String title, String status) {
        JsonObject product = addProduct(server, store, title, "1200", null);
        product.addProperty("status", status);
        product.addProperty("position", 0);
    }

    /** The channel as the server has it, fetched through the app's inbox API. */
    private Channel serverChannel() {
        return answer(callback -> InboxApiHelper.getChannel(app, channelId, callback));
    }

    /** The server's answer to the app's call. */
    private <T> T answer(Consumer<Callback<T>> call) {
        // A list holds the answer because the callback can only fill a holder that the lambda
        // captures, and an empty list means no answer has arrived yet.
        List<T> answer = new ArrayList<>();
        call.accept(new Callback<T>() {
            @Override
            public void success(T body, Response response) {
                answer.add(body);
            }

            @Override
            public void failure(RetrofitError error) {
                // A refused call fails the test instead of leaving the poll below to wait.
                fail("the server refused: " + error);
            }
        });
        // Blocks until success has stored the body, and only the first answer is returned.
        waitUntil("the server's answer", () -> !answer.isEmpty());
        return answer.get(0);
    }

    /** The newest message of the channel on the server. */
    private Message latest() {
        // get(0) throws on an empty list, so this is called only once the channel has at least one
        // message.
        return serverChannel().getMessages().get(0);
    }
}
