// Stand-in for the payment services (the card service at api.stripe.com, and PayPal's side of a
// checkout), for tests. Payment services are not rebuilt: a card is tokenized from the fields it is
// sent, and no money moves. It answers unpaid: every card charge and PayPal payment is declined,
// unless a test's own call to acceptPayments(server) sets it to accept them.
package com.elletor.stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class PaymentApi {

    private static final String HOST = "api.stripe.com";
    /** Card brands by the first digits of their numbers; other numbers are "Unknown". */
    private static final String[][] BRANDS = {{"4", "Visa"}, {"5", "MasterCard"}, {"34", "American Express"},
            {"37", "American Express"}, {"6", "Discover"}};

    /** Payment data of each Marketplace, so that it is emptied with it. */
    private static final Map<Marketplace, PaymentApi> DATA = new WeakHashMap<>();

    /** Card tokens issued, by id, as the card service answered them. */
    private final Map<String, JsonObject> tokens = new LinkedHashMap<>();
    private boolean accepting;

    private PaymentApi() {
    }

    private static synchronized PaymentApi of(StubServer server) {
        PaymentApi api = DATA.get(server.data());
        if (api == null) {
            api = new PaymentApi();
            DATA.put(server.data(), api);
        }
        return api;
    }

    /** From now on card charges and PayPal payments go through. */
    public static void acceptPayments(StubServer server) {
        PaymentApi api = of(server);
        synchronized (api) {
            api.accepting = true;
        }
    }

    /** Whether a test has set payments to go through. */
    static boolean accepting(StubServer server) {
        PaymentApi api = of(server);
        synchronized (api) {
            return api.accepting;
        }
    }

    /**
     * Charges the card token issued here: null when the charge goes through (the token is then
     * used), else the error that the checkout answers with.
     */
    static Reply charge(StubServer server, String tokenId) {
        PaymentApi api = of(server);
        synchronized (api) {
            JsonObject token = api.tokens.get(tokenId);
            if (token == null || token.get("used").getAsBoolean()) {
                return Reply.error(400, "invalid_card_token", "The card token is unknown or used");
            }
            // Stripe's test mode declines by test card number; here every charge is declined,
            // whatever the number, until acceptPayments.
            if (!api.accepting) {
                return Reply.error(400, "card_declined", "Your card was declined");
            }
            token.addProperty("used", true);
            return null;
        }
    }

    public static void install(final StubServer server) {
        server.route("POST", HOST, "/v1/tokens", request -> {
            String number = request.form("card[number]");
            JsonObject card = new JsonObject();
            card.addProperty("id", "card_" + server.data().newId());
            card.addProperty("object", "card");
            // A number under four characters throws here, where Stripe answers with an error.
            card.addProperty("last4", number.substring(number.length() - 4));
            card.addProperty("brand", "Unknown");
            for (String[] brand : BRANDS) {
                if (number.startsWith(brand[0])) {
                    card.addProperty("brand", brand[1]);
                }
            }
            card.addProperty("exp_month", Integer.valueOf(request.form("card[exp_month]")));
            card.addProperty("exp_year", Integer.valueOf(request.form("card[exp_year]")));
            card.addProperty("address_zip", request.form("card[address_zip]"));
            JsonObject token = new JsonObject();
            token.addProperty("id", "tok_" + UUID.randomUUID().toString().replace("-", ""));
            token.addProperty("object", "token");
            token.addProperty("livemode", false);
            token.addProperty("created", System.currentTimeMillis() / 1000);
            token.addProperty("used", false);
            token.addProperty("type", "card");
            token.add("card", card);
            PaymentApi api = of(server);
            synchronized (api) {
                api.tokens.put(token.get("id").getAsString(), token);
            }
            return Reply.ok(token);
        });
    }
}
