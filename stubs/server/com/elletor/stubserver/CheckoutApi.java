// Stand-in for the app's servers (api.shop.example), for tests: carts, checkouts and the orders
// they place, the platform pricing and the exchange rates. Carts and checkouts are priced from the
// products, variations and stores of server.data(): unit prices and stock from the variations,
// shipping from the store's "shipping_alternatives", payment from its "payment_alternatives", tax
// from its "vat", less the store's discount that its promo code names (MerchantOrdersApi's). A card
// checkout charges its card token, and a PayPal checkout gets a redirect to PayPal and is completed
// on the buyer's return, through PaymentApi, which declines unless a test accepts payments.
package com.elletor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

public final class CheckoutApi {

    private static final String HOST = "api.shop.example";
    private static final String CART = "/v1\\.23/carts/([^/]+)";
    private static final String CHECKOUT = "/v1\\.23/checkouts/([^/]+)";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Units of each currency that one US dollar buys. */
    private static final String[][] RATES = {{"USD", "1"}, {"EUR", "0.9"}, {"GBP", "0.8"}, {"SEK", "10"}};
    /** The platform's fixed fee on a card payment, in US cents; other currencies at their rate. */
    private static final String FIXED_FEE_CENTS = "30";
    /** The platform's pricing of each country a store can be in: commission, currencies, card fee. */
    private static final String[][] COUNTRIES = {{"US", "0.05", "USD", "0.029"}, {"SE", "0.05", "SEK EUR USD", "0.014"},
            {"GB", "0.05", "GBP EUR USD", "0.014"}};

    /** Checkout data of each Marketplace, so that it is emptied with it. */
    private static final Map<Marketplace, CheckoutApi> DATA = new WeakHashMap<>();

    private final Marketplace data;
    /** Carts by token: id, token, store_id, user_id, modified_at and items (id, product_id, variation_id, quantity). */
    private final Map<String, JsonObject> carts = new LinkedHashMap<>();
    /** Checkouts by id: what the buyer chose (email, address, methods, data, note) and the cart token. */
    private final Map<String, JsonObject> checkouts = new LinkedHashMap<>();
    /** Orders by id, as the order API shows them. */
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** PayPal transactions by id: checkout_id and status. */
    private final Map<String, JsonObject> transactions = new LinkedHashMap<>();
    private long lastTime;

    private CheckoutApi(Marketplace data) {
        this.data = data;
    }

    private static synchronized CheckoutApi of(StubServer server) {
        CheckoutApi api = DATA.get(server.data());
        if (api == null) {
            api = new CheckoutApi(server.data());
            DATA.put(server.data(), api);
        }
        return api;
    }

    /** The carts, by token. */
    public static Map<String, JsonObject> carts(StubServer server) {
        return of(server).carts;
    }

    /** The checkouts, by id. */
    public static Map<String, JsonObject> checkouts(StubServer server) {
        return of(server).checkouts;
    }

    /** The orders placed so far, by id. */
    public static Map<String, JsonObject> orders(StubServer server) {
        return of(server).orders;
    }

    /** The PayPal transactions begun so far, by id. */
    public static Map<String, JsonObject> transactions(StubServer server) {
        return of(server).transactions;
    }

    /** Places an order of the product's variation for the user, shipped to the address: what a paid checkout ends in. */
    public static JsonObject placeOrder(StubServer server, String userId, String variationId, int quantity,
                                        JsonObject address) {
        CheckoutApi api = of(server);
        synchronized (api) {
            JsonObject product = api.productOf(variationId);
            JsonObject cart = api.newCart(product.get("store_id").getAsString(), userId);
            JsonObject item = new JsonObject();
            item.addProperty("id", api.data.newId());
            item.add("product_id", product.get("id"));
            item.addProperty("variation_id", variationId);
            item.addProperty("quantity", quantity);
            cart.getAsJsonArray("items").add(item);
            JsonObject checkout = new JsonObject();
            checkout.addProperty("id", api.data.newId());
            checkout.add("cart_token", cart.get("token"));
            checkout.addProperty("user_id", userId);
            checkout.add("shipping_address", address);
            return api.order(checkout);
        }
    }

    public static void install(final StubServer server) {
        server.route("GET", HOST, "/v1\\.23/users/([^/]+)/carts", request -> {
            CheckoutApi api = of(server);
            JsonObject caller = server.data().caller(request);
            if (caller == null || !caller.get("id").getAsString().equals(request.path(1))) {
                return Reply.error(403, "unauthorized_for_user", "Not your carts");
            }
            synchronized (api) {
                JsonArray list = new JsonArray();
                for (JsonObject cart : api.carts.values()) {
                    if (request.path(1).equals(string(cart, "user_id")) && api.listed(cart, request)) {
                        list.add(api.cartJson(cart));
                    }
                }
                return Reply.ok(list);
            }
        });
        server.route("GET", HOST, "/v1\\.23/carts", request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonArray list = new JsonArray();
                for (String token : request.query("tokens").split(",")) {
                    JsonObject cart = api.carts.get(token);
                    if (cart != null && api.listed(cart, request)) {
                        list.add(api.cartJson(cart));
                    }
                }
                return Reply.ok(list);
            }
        });
        server.route("POST", HOST, "/v1\\.23/carts", request -> {
            CheckoutApi api = of(server);
            JsonObject body = request.json().getAsJsonObject();
            synchronized (api) {
                if (!server.data().stores.containsKey(string(body, "store_id"))) {
                    return Reply.error(404, "not_found", "No such store");
                }
                return Reply.ok(api.cartJson(api.newCart(string(body, "store_id"), string(body, "user_id"))));
            }
        });
        server.route("PATCH", HOST, CART, request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject cart = api.carts.get(request.path(1));
                String userId = string(request.json().getAsJsonObject(), "user_id");
                if (cart == null) {
                    return Reply.error(404, "not_found", "No such cart");
                }
                if (!server.data().users.containsKey(userId)) {
                    return Reply.error(400, "invalid_user", "No such user");
                }
                cart.addProperty("user_id", userId);
                api.touch(cart);
                return Reply.ok(api.cartJson(cart));
            }
        });
        server.route("DELETE", HOST, CART, request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                return api.carts.remove(request.path(1)) == null
                        ? Reply.error(404, "not_found", "No such cart") : Reply.empty(204);
            }
        });
        installItems(server);
        installCheckouts(server);

        server.route("GET", HOST, "/v1\\.23/pricing", request -> {
            JsonObject countries = new JsonObject();
            JsonObject currencies = new JsonObject();
            for (String[] rate : RATES) {
                JsonObject fee = new JsonObject();
                fee.addProperty("fixed_fee", new BigDecimal(FIXED_FEE_CENTS).multiply(new BigDecimal(rate[1])).toBigInteger().toString());
                currencies.add(rate[0], fee);
            }
            for (String[] country : COUNTRIES) {
                JsonObject pricing = new JsonObject();
                pricing.addProperty("commission", new BigDecimal(country[1]));
                JsonArray codes = new JsonArray();
                for (String code : country[2].split(" ")) {
                    codes.add(code);
                }
                pricing.add("currencies", codes);
                pricing.addProperty("transaction_fee", new BigDecimal(country[3]));
                pricing.addProperty("elletor_payment_service", true);
                countries.add(country[0], pricing);
            }
            JsonObject body = new JsonObject();
            body.add("countries", countries);
            body.add("currencies", currencies);
            return Reply.ok(body);
        });
        server.route("GET", HOST, "/v1/localization/exchange_rates", request -> {
            JsonObject rates = new JsonObject();
            for (String[] rate : RATES) {
                rates.addProperty(rate[0], new BigDecimal(rate[1]));
            }
            return Reply.ok(rates);
        });
    }

    private static void installItems(final StubServer server) {
        server.route("POST", HOST, CART + "/items", request -> {
            CheckoutApi api = of(server);
            JsonObject body = request.json().getAsJsonObject();
            synchronized (api) {
                JsonObject cart = api.carts.get(request.path(1));
                if (cart == null) {
                    return Reply.error(404, "not_found", "No such cart");
                }
                JsonObject product = server.data().products.get(string(body, "product_id"));
                JsonObject variation = product == null ? null : find(product.getAsJsonArray("variations"),
                        string(body, "variation_id"));
                if (variation == null || !string(product, "store_id").equals(string(cart, "store_id"))) {
                    return Reply.error(400, "invalid_product", "No such product in the store");
                }
                int quantity = body.get("quantity").getAsInt();
                JsonObject item = null;
                for (JsonElement element : cart.getAsJsonArray("items")) {
                    if (string(variation, "id").equals(string(element.getAsJsonObject(), "variation_id"))) {
                        item = element.getAsJsonObject();
                    }
                }
                int inCart = item == null ? 0 : item.get("quantity").getAsInt();
                Reply shortage = stockShort(variation, inCart + quantity);
                if (shortage != null) {
                    return shortage;
                }
                if (item == null) {
                    item = new JsonObject();
                    item.addProperty("id", server.data().newId());
                    item.add("product_id", product.get("id"));
                    item.add("variation_id", variation.get("id"));
                    item.addProperty("quantity", 0);
                    cart.getAsJsonArray("items").add(item);
                }
                item.addProperty("quantity", inCart + quantity);
                api.touch(cart);
                // The line as added: the app adds its quantity to the line it holds.
                JsonObject added = api.itemJson(item);
                long unit = new BigDecimal(string(added, "unit_price")).longValue();
                added.addProperty("quantity", quantity);
                added.addProperty("total_price", String.valueOf(unit * quantity));
                return Reply.ok(added);
            }
        });
        server.route("PATCH", HOST, CART + "/items/([^/]+)", request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject cart = api.carts.get(request.path(1));
                JsonObject item = cart == null ? null : find(cart.getAsJsonArray("items"), request.path(2));
                if (item == null) {
                    return Reply.error(404, "not_found", "No such cart item");
                }
                int quantity = Integer.parseInt(string(request.json().getAsJsonObject(), "quantity"));
                if (quantity < 1) {
                    return Reply.error(400, "invalid_quantity", "The quantity must be at least 1");
                }
                JsonObject product = server.data().products.get(string(item, "product_id"));
                Reply shortage = stockShort(find(product.getAsJsonArray("variations"), string(item, "variation_id")), quantity);
                if (shortage != null) {
                    return shortage;
                }
                item.addProperty("quantity", quantity);
                api.touch(cart);
                return Reply.ok(api.itemJson(item));
            }
        });
        server.route("DELETE", HOST, CART + "/items/([^/]+)", request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject cart = api.carts.get(request.path(1));
                JsonObject item = cart == null ? null : find(cart.getAsJsonArray("items"), request.path(2));
                if (item == null) {
                    return Reply.error(404, "not_found", "No such cart item");
                }
                cart.getAsJsonArray("items").remove(item);
                api.touch(cart);
                return Reply.empty(204);
            }
        });
    }

    private static void installCheckouts(final StubServer server) {
        server.route("POST", HOST, "/v1\\.23/checkouts", request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject cart = api.carts.get(string(request.json().getAsJsonObject(), "cart_token"));
                if (cart == null) {
                    return Reply.error(404, "not_found", "No such cart");
                }
                JsonObject checkout = new JsonObject();
                checkout.addProperty("id", server.data().newId());
                checkout.add("cart_token", cart.get("token"));
                checkout.addProperty("status", "open");
                JsonObject caller = server.data().caller(request);
                if (caller != null) {
                    checkout.add("user_id", caller.get("id"));
                    checkout.add("email", caller.get("email"));
                }
                api.checkouts.put(string(checkout, "id"), checkout);
                return Reply.ok(api.checkoutJson(checkout));
            }
        });
        server.route("GET", HOST, CHECKOUT, request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject checkout = api.checkouts.get(request.path(1));
                if (checkout == null || !api.mayUse(checkout, request)) {
                    return Reply.error(404, "not_found", "No such checkout");
                }
                return Reply.ok(api.checkoutJson(checkout));
            }
        });
        server.route("PATCH", HOST, CHECKOUT, request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject checkout = api.checkouts.get(request.path(1));
                if (checkout == null || !api.mayUse(checkout, request) || !"open".equals(string(checkout, "status"))) {
                    return Reply.error(404, "not_found", "No open checkout with that id");
                }
                JsonObject body = request.json().getAsJsonObject();
                JsonObject changed = copy(checkout);
                for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                    changed.add(field.getKey(), field.getValue());
                }
                String email = string(changed, "email");
                if (email != null && !EMAIL.matcher(email).matches()) {
                    return Reply.error(400, "invalid_email", "The e-mail address is not valid");
                }
                String method = string(changed, "shipping_method_id");
                if (method != null && find(api.totals(changed).getAsJsonArray("shipping_methods"), method) == null) {
                    if (body.has("shipping_method_id")) {
                        return Reply.error(400, "invalid_shipping_method", "The store does not ship that way to this address");
                    }
                    changed.remove("shipping_method_id");
                }
                if (string(changed, "payment_method_id") != null
                        && find(api.paymentMethods(changed), string(changed, "payment_method_id")) == null) {
                    return Reply.error(400, "invalid_payment_method", "The store does not take that payment method");
                }
                Reply refused = string(body, "promo_code") == null ? null : api.promoRefused(changed);
                if (refused != null) {
                    return refused;
                }
                api.checkouts.put(request.path(1), changed);
                return Reply.ok(api.checkoutJson(changed));
            }
        });
        server.route("POST", HOST, CHECKOUT + "/submit", request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject checkout = api.checkouts.get(request.path(1));
                if (checkout == null || !api.mayUse(checkout, request) || !"open".equals(string(checkout, "status"))) {
                    return Reply.error(404, "not_found", "No open checkout with that id");
                }
                JsonObject shown = api.checkoutJson(checkout);
                if (!string(shown, "fingerprint").equals(string(request.json().getAsJsonObject(), "fingerprint"))) {
                    return Reply.error(409, "checkout_changed", "The cart or its prices changed");
                }
                for (JsonElement item : api.carts.get(string(checkout, "cart_token")).getAsJsonArray("items")) {
                    JsonObject line = item.getAsJsonObject();
                    if (stockShort(api.variation(string(line, "variation_id")), line.get("quantity").getAsInt()) != null) {
                        return Reply.error(409, "insufficient_stock", "Not enough in stock");
                    }
                }
                for (JsonElement key : shown.getAsJsonObject("validation_schema").getAsJsonArray("required")) {
                    if (!checkout.has(key.getAsString()) || checkout.get(key.getAsString()).isJsonNull()) {
                        return Reply.error(400, "invalid_checkout", "The " + key.getAsString().replace('_', ' ') + " is missing");
                    }
                }
                String payment = string(checkout, "payment_method_id");
                JsonObject body = new JsonObject();
                if (new BigDecimal(string(shown, "grand_total")).signum() == 0) {
                    body.add("order", api.order(checkout));
                } else if ("paypal".equals(payment) || "paypal_credit_card".equals(payment)) {
                    JsonObject transaction = new JsonObject();
                    transaction.addProperty("id", UUID.randomUUID().toString());
                    transaction.add("checkout_id", checkout.get("id"));
                    transaction.addProperty("status", "pending");
                    api.transactions.put(string(transaction, "id"), transaction);
                    body.addProperty("redirect_url", "https://www.paypal.com/checkoutnow?token=" + string(transaction, "id"));
                } else {
                    Reply declined = PaymentApi.charge(server, string(checkout.getAsJsonObject("data"), "card_token"));
                    if (declined != null) {
                        return declined;
                    }
                    body.add("order", api.order(checkout));
                }
                return Reply.ok(body);
            }
        });
        server.route("POST", HOST, CHECKOUT + "/complete_transaction", request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject transaction = api.transactions.get(string(request.json().getAsJsonObject(), "transaction"));
                JsonObject checkout = api.checkouts.get(request.path(1));
                if (transaction == null || !request.path(1).equals(string(transaction, "checkout_id"))
                        || !"pending".equals(string(transaction, "status")) || !api.mayUse(checkout, request)) {
                    return Reply.error(404, "not_found", "No such pending transaction");
                }
                if (!PaymentApi.accepting(server)) {
                    return Reply.error(400, "payment_declined", "PayPal declined the payment");
                }
                transaction.addProperty("status", "completed");
                JsonObject body = new JsonObject();
                body.add("order", api.order(checkout));
                return Reply.ok(body);
            }
        });
        server.route("POST", HOST, CHECKOUT + "/cancel_transaction", request -> {
            CheckoutApi api = of(server);
            synchronized (api) {
                JsonObject transaction = api.transactions.get(request.query("transaction"));
                if (transaction == null || !request.path(1).equals(string(transaction, "checkout_id"))
                        || !api.mayUse(api.checkouts.get(request.path(1)), request)) {
                    return Reply.error(404, "not_found", "No such transaction");
                }
                transaction.addProperty("status", "cancelled");
                return Reply.empty(204);
            }
        });
    }

    /** Whether the request may use the checkout: a signed-in buyer's checkout only with the buyer's token. */
    private boolean mayUse(JsonObject checkout, Request request) {
        JsonObject caller = data.caller(request);
        return !checkout.has("user_id") || caller != null && caller.get("id").equals(checkout.get("user_id"));
    }

    /** Whether a cart is listed: a cart without items only when allow_empty is asked. */
    private boolean listed(JsonObject cart, Request request) {
        return cart.getAsJsonArray("items").size() > 0 || "true".equals(request.query("allow_empty"));
    }

    private JsonObject newCart(String storeId, String userId) {
        JsonObject cart = new JsonObject();
        cart.addProperty("id", data.newId());
        cart.addProperty("token", UUID.randomUUID().toString());
        cart.addProperty("store_id", storeId);
        cart.addProperty("user_id", userId);
        cart.add("items", new JsonArray());
        touch(cart);
        carts.put(string(cart, "token"), cart);
        return cart;
    }

    /** Marks the cart changed now; no two carts share a time, as the app orders carts by it. */
    private void touch(JsonObject cart) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        cart.addProperty("modified_at", date(lastTime));
    }

    private JsonObject cartJson(JsonObject cart) {
        JsonObject json = new JsonObject();
        json.add("cartId", cart.get("id"));
        json.add("token", cart.get("token"));
        json.add("user_id", cart.get("user_id"));
        json.add("modified_at", cart.get("modified_at"));
        json.add("store", storeJson(string(cart, "store_id")));
        JsonArray items = new JsonArray();
        long total = 0;
        StringBuilder lines = new StringBuilder();
        for (JsonElement item : cart.getAsJsonArray("items")) {
            JsonObject itemJson = itemJson(item.getAsJsonObject());
            total += Long.parseLong(string(itemJson, "total_price"));
            items.add(itemJson);
            lines.append(string(item.getAsJsonObject(), "variation_id")).append('x').append(string(itemJson, "quantity"))
                    .append('@').append(string(itemJson, "unit_price")).append(';');
        }
        json.add("items", items);
        json.addProperty("total_price", String.valueOf(total));
        json.addProperty("fingerprint", Integer.toHexString(lines.toString().hashCode()));
        return json;
    }

    private JsonObject itemJson(JsonObject item) {
        JsonObject product = data.products.get(string(item, "product_id"));
        JsonObject variation = find(product.getAsJsonArray("variations"), string(item, "variation_id"));
        long unit = unitPrice(product, variation);
        JsonObject json = new JsonObject();
        json.add("id", item.get("id"));
        json.add("product", product);
        json.add("variation", variation);
        json.add("quantity", item.get("quantity"));
        json.add("currency", product.get("currency"));
        json.addProperty("unit_price", String.valueOf(unit));
        json.addProperty("total_price", String.valueOf(unit * item.get("quantity").getAsInt()));
        return json;
    }

    /** The store as carts and checkouts show it, with its tax settings (none: a rate of 0). */
    private JsonObject storeJson(String storeId) {
        JsonObject store = copy(data.stores.get(storeId));
        if (!store.has("vat")) {
            JsonObject vat = new JsonObject();
            vat.addProperty("rate", "0");
            vat.addProperty("included_in_prices", true);
            store.add("vat", vat);
        }
        return store;
    }

    private static long unitPrice(JsonObject product, JsonObject variation) {
        String price = variation.has("sale_active") && variation.get("sale_active").getAsBoolean()
                ? string(variation, "sale_price") : string(variation, "original_price");
        return new BigDecimal(price == null ? string(product, "price") : price).longValue();
    }

    /** The error for asking more of the variation than it has in stock, or null. */
    private static Reply stockShort(JsonObject variation, int quantity) {
        boolean unlimited = variation.has("unlimited") && variation.get("unlimited").getAsBoolean();
        int stock = variation.has("quantity") && !variation.get("quantity").isJsonNull() ? variation.get("quantity").getAsInt() : 0;
        if (unlimited || quantity <= stock) {
            return null;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", "insufficient_stock");
        body.addProperty("message", "Only " + stock + " in stock");
        JsonObject params = new JsonObject();
        params.addProperty("available_in_stock", String.valueOf(stock));
        body.add("params", params);
        return Reply.json(409, body);
    }

    private JsonObject variation(String variationId) {
        return find(productOf(variationId).getAsJsonArray("variations"), variationId);
    }

    private JsonObject productOf(String variationId) {
        for (JsonObject product : data.products.values()) {
            if (find(product.getAsJsonArray("variations"), variationId) != null) {
                return product;
            }
        }
        return null;
    }

    /**
     * The amounts of a checkout, in the store's minor units, and the shipping methods the store
     * offers to its address: items, shipping (free from a method's free_at_price on), tax at the
     * store's VAT rate (on shipping too where it applies) and the grand total.
     */
    private JsonObject totals(JsonObject checkout) {
        JsonObject cart = carts.get(string(checkout, "cart_token"));
        JsonObject store = storeJson(string(cart, "store_id"));
        long items = 0;
        int count = 0;
        for (JsonElement item : cart.getAsJsonArray("items")) {
            JsonObject itemJson = itemJson(item.getAsJsonObject());
            items += Long.parseLong(string(itemJson, "total_price"));
            count += itemJson.get("quantity").getAsInt();
        }
        JsonArray methods = new JsonArray();
        JsonObject address = checkout.has("shipping_address") && checkout.get("shipping_address").isJsonObject()
                ? checkout.getAsJsonObject("shipping_address") : null;
        if (address != null && store.has("shipping_alternatives")) {
            for (JsonElement element : store.getAsJsonArray("shipping_alternatives")) {
                JsonObject alternative = element.getAsJsonObject();
                List<String> regions = strings(alternative, "regions");
                if ((regions.contains(string(address, "country")) || regions.contains("001"))
                        && !strings(alternative, "excluded_regions").contains(string(address, "country"))) {
                    methods.add(shippingMethod(alternative, store, items, count));
                }
            }
        }
        JsonObject method = find(methods, string(checkout, "shipping_method_id"));
        long shipping = method == null ? 0 : method.get("cost").getAsLong();
        long discount = promoOff(checkout, cart);
        JsonObject vat = store.getAsJsonObject("vat");
        BigDecimal rate = new BigDecimal(string(vat, "rate"));
        boolean included = vat.get("included_in_prices").getAsBoolean();
        BigDecimal taxed = BigDecimal.valueOf(items - discount + (vat.has("applied_to_shipping")
                && vat.get("applied_to_shipping").getAsBoolean() ? shipping : 0));
        long tax = (included ? taxed.subtract(taxed.divide(BigDecimal.ONE.add(rate), 0, BigDecimal.ROUND_HALF_UP))
                : taxed.multiply(rate).setScale(0, BigDecimal.ROUND_HALF_UP)).longValue();
        JsonObject totals = new JsonObject();
        totals.add("shipping_methods", methods);
        totals.addProperty("item_total", String.valueOf(items));
        totals.addProperty("subtotal", String.valueOf(items));
        totals.addProperty("shipping_total", String.valueOf(shipping));
        totals.addProperty("discount_total", String.valueOf(discount));
        totals.addProperty("tax_total", String.valueOf(tax));
        totals.addProperty("grand_total", String.valueOf(items - discount + shipping + (included ? 0 : tax)));
        return totals;
    }

    /** The store's published discount whose code is the checkout's promo code (case aside), or null. */
    private JsonObject promoDiscount(JsonObject checkout) {
        String code = string(checkout, "promo_code");
        for (JsonObject discount : MerchantOrdersApi.discounts(string(carts.get(string(checkout, "cart_token")), "store_id"))) {
            if (code != null && code.equalsIgnoreCase(string(discount, "code")) && "published".equals(string(discount, "status"))) {
                return discount;
            }
        }
        return null;
    }

    /** The total of the cart's items that the discount applies to: all when store-wide, else its products and store categories. */
    private long applicableTotal(JsonObject discount, JsonObject cart) {
        JsonObject applicable = discount.has("applicable_to") && discount.get("applicable_to").isJsonObject()
                ? discount.getAsJsonObject("applicable_to") : new JsonObject();
        boolean storewide = discount.has("storewide") && discount.get("storewide").getAsBoolean();
        long total = 0;
        for (JsonElement item : cart.getAsJsonArray("items")) {
            JsonObject line = itemJson(item.getAsJsonObject());
            JsonObject product = line.getAsJsonObject("product");
            List<String> categories = ids(product, "categories");
            categories.retainAll(ids(applicable, "categories"));
            if (storewide || ids(applicable, "products").contains(string(product, "id")) || !categories.isEmpty()) {
                total += Long.parseLong(string(line, "total_price"));
            }
        }
        return total;
    }

    private static long minimumPrice(JsonObject discount) {
        return string(discount, "minimum_price") == null ? 0 : new BigDecimal(string(discount, "minimum_price")).longValue();
    }

    /**
     * What the checkout's promo code takes off: a percentage of, or a sum up to, the items its
     * discount applies to, once they reach its minimum price.
     */
    private long promoOff(JsonObject checkout, JsonObject cart) {
        JsonObject discount = promoDiscount(checkout);
        long total = discount == null ? 0 : applicableTotal(discount, cart);
        if (total == 0 || total < minimumPrice(discount)) {
            return 0;
        }
        long amount = Long.parseLong(string(discount, "amount"));
        return "percent_off".equals(string(discount, "type"))
                ? BigDecimal.valueOf(total * amount).divide(BigDecimal.valueOf(100), 0, BigDecimal.ROUND_HALF_UP).longValue()
                : Math.min(amount, total);
    }

    /** Why the checkout's promo code takes nothing off, as the API answers it; null when it does. */
    private Reply promoRefused(JsonObject checkout) {
        JsonObject discount = promoDiscount(checkout);
        if (discount == null) {
            return Reply.error(400, "invalid_promo_code", "No discount of the store has that code");
        }
        long total = applicableTotal(discount, carts.get(string(checkout, "cart_token")));
        if (total == 0) {
            return Reply.error(400, "discount_not_applicable", "The discount applies to none of the items");
        }
        if (total < minimumPrice(discount)) {
            JsonObject body = new JsonObject();
            body.addProperty("id", "discount_minimum_price");
            body.addProperty("message", "The items do not reach the discount's minimum price");
            JsonObject minimum = new JsonObject();
            minimum.addProperty("minimum_price_amount", string(discount, "minimum_price"));
            minimum.add("minimum_price_currency", discount.get("currency"));
            body.add("data", minimum);
            return Reply.json(400, body);
        }
        return null;
    }

    private static JsonObject shippingMethod(JsonObject alternative, JsonObject store, long items, int count) {
        String type = string(alternative, "pricing_type");
        long cost = "pick_up".equals(type) ? 0 : "per_item".equals(type)
                ? alternative.get("price_first_item").getAsLong()
                + alternative.get("price_additional_item").getAsLong() * (count - 1)
                : alternative.get("price").getAsLong();
        String freeAt = string(alternative, "free_at_price");
        JsonObject method = new JsonObject();
        method.add("id", alternative.get("id"));
        method.add("title", alternative.get("title"));
        method.add("description", alternative.get("description"));
        method.add("currency", store.get("currency"));
        method.addProperty("cost", freeAt != null && items >= Long.parseLong(freeAt) ? 0 : cost);
        method.addProperty("free_at_cost", freeAt);
        method.add("minimum_delivery_days", alternative.get("minimum_delivery_days"));
        method.add("maximum_delivery_days", alternative.get("maximum_delivery_days"));
        return method;
    }

    /** The payment methods of the checkout's store, from the payment alternatives it has connected. */
    private JsonArray paymentMethods(JsonObject checkout) {
        JsonObject store = data.stores.get(string(carts.get(string(checkout, "cart_token")), "store_id"));
        JsonArray methods = new JsonArray();
        if (store.has("payment_alternatives")) {
            for (JsonElement alternative : store.getAsJsonArray("payment_alternatives")) {
                String id = string(alternative.getAsJsonObject(), "id");
                JsonObject method = new JsonObject();
                method.addProperty("id", id);
                method.addProperty("group", id.startsWith("paypal") ? "paypal" : "card");
                method.addProperty("title", id.startsWith("paypal") ? "PayPal" : "Card");
                method.add("currency", store.get("currency"));
                if ("stripe".equals(id)) {
                    JsonObject detail = new JsonObject();
                    detail.addProperty("publishable_key", "pk_test_" + string(store, "id"));
                    method.add("detail", detail);
                }
                methods.add(method);
            }
        }
        return methods;
    }

    private JsonObject checkoutJson(JsonObject checkout) {
        JsonObject cart = carts.get(string(checkout, "cart_token"));
        JsonObject totals = totals(checkout);
        String payment = string(checkout, "payment_method_id");
        JsonObject json = new JsonObject();
        json.add("id", checkout.get("id"));
        json.add("status", checkout.get("status"));
        json.add("store", storeJson(string(cart, "store_id")));
        json.add("cart", cartJson(cart));
        json.add("email", checkout.get("email"));
        json.addProperty("user_signed_in", checkout.has("user_id"));
        json.add("shipping_address", checkout.get("shipping_address"));
        json.add("shipping_method_id", checkout.get("shipping_method_id"));
        json.add("payment_method_id", checkout.get("payment_method_id"));
        json.add("payment_methods", paymentMethods(checkout));
        json.add("data", checkout.get("data"));
        json.add("note", checkout.get("note"));
        json.add("promo_code", checkout.get("promo_code"));
        json.add("currency", json.getAsJsonObject("store").get("currency"));
        for (Map.Entry<String, JsonElement> total : totals.entrySet()) {
            json.add(total.getKey(), total.getValue());
        }
        json.addProperty("tax_type", "vat");

        List<String> required = new ArrayList<>(Arrays.asList("shipping_address", "shipping_method_id"));
        if (!checkout.has("user_id")) {
            required.add(0, "email");
        }
        if (new BigDecimal(string(totals, "grand_total")).signum() > 0) {
            required.add("payment_method_id");
        }
        List<String> address = new ArrayList<>(Arrays.asList("first_name", "line1", "city", "country", "zip"));
        if (payment != null && payment.startsWith("paypal")) {
            address.add("phone");
        }
        JsonObject properties = new JsonObject();
        properties.add("shipping_address", schemaProperty(address));
        if ("stripe".equals(payment)) {
            required.add("data");
            properties.add("data", schemaProperty(Arrays.asList("card_token")));
        }
        JsonObject schema = new JsonObject();
        schema.add("required", schemaProperty(required).get("required"));
        schema.add("properties", properties);
        json.add("validation_schema", schema);
        json.addProperty("fingerprint", Integer.toHexString((string(cartJson(cart), "fingerprint")
                + totals.toString() + payment).hashCode()));
        return json;
    }

    private static JsonObject schemaProperty(List<String> required) {
        JsonArray list = new JsonArray();
        for (String key : required) {
            list.add(key);
        }
        JsonObject property = new JsonObject();
        property.add("required", list);
        return property;
    }

    /** Places the checkout's order: takes the stock, ends the checkout and its cart. */
    private JsonObject order(JsonObject checkout) {
        JsonObject shown = checkoutJson(checkout);
        JsonObject store = shown.getAsJsonObject("store");
        String id = data.newId();
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("token", UUID.randomUUID().toString());
        order.addProperty("number", String.valueOf(orders.size() + 1001));
        order.add("store_id", store.get("id"));
        order.add("store_country", store.get("country"));
        JsonObject orderStore = new JsonObject();
        for (String field : new String[]{"id", "name", "country", "subdomain"}) {
            orderStore.add(field, store.get(field));
        }
        order.add("store", orderStore);
        order.add("user_id", checkout.get("user_id"));
        order.add("cart_id", shown.getAsJsonObject("cart").get("cartId"));
        order.addProperty("status", "open");
        order.addProperty("payment_status", "paid");
        order.addProperty("fulfillment_status", "unfulfilled");
        order.addProperty("created_at", date(lastTime));
        order.addProperty("attribution", "android");
        for (String field : new String[]{"currency", "email", "note", "subtotal", "item_total", "shipping_total",
                "discount_total", "tax_total", "grand_total", "tax_type"}) {
            order.add(field, shown.get(field));
        }
        order.add("prices_include_tax", store.getAsJsonObject("vat").get("included_in_prices"));
        JsonObject address = copy(shown.getAsJsonObject("shipping_address"));
        address.addProperty("name", (string(address, "first_name") + " " + string(address, "last_name")).trim());
        order.add("shipping_address", address);
        JsonObject method = find(shown.getAsJsonArray("shipping_methods"), string(checkout, "shipping_method_id"));
        if (method != null) {
            JsonObject line = new JsonObject();
            line.add("label", method.get("title"));
            line.add("price", shown.get("shipping_total"));
            line.add("currency", shown.get("currency"));
            order.add("shipping_line", line);
        }
        JsonArray items = new JsonArray();
        for (JsonElement element : shown.getAsJsonObject("cart").getAsJsonArray("items")) {
            JsonObject line = element.getAsJsonObject();
            JsonObject variation = variation(string(line.getAsJsonObject("variation"), "id"));
            if (variation.has("quantity") && !variation.get("quantity").isJsonNull()) {
                variation.addProperty("quantity", variation.get("quantity").getAsInt() - line.get("quantity").getAsInt());
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", data.newId());
            item.addProperty("order_id", id);
            item.add("title", line.getAsJsonObject("product").get("title"));
            item.add("subtitle", variation.get("title"));
            item.add("currency", line.get("currency"));
            item.add("price", line.get("unit_price"));
            item.add("total", line.get("total_price"));
            item.add("quantity", line.get("quantity"));
            item.add("created_at", order.get("created_at"));
            items.add(item);
        }
        order.add("items", items);
        checkout.addProperty("status", "completed");
        carts.remove(string(checkout, "cart_token"));
        orders.put(id, order);
        return order;
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** The time of an API date, in milliseconds. */
    static long time(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    private static JsonObject copy(JsonObject object) {
        return new JsonParser().parse(object.toString()).getAsJsonObject();
    }

    private static List<String> strings(JsonObject object, String field) {
        List<String> list = new ArrayList<>();
        if (object.has(field) && object.get(field).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(field)) {
                list.add(element.getAsString());
            }
        }
        return list;
    }

    /** The ids of the objects listed under the field. */
    private static List<String> ids(JsonObject object, String field) {
        List<String> list = new ArrayList<>();
        if (object.has(field) && object.get(field).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(field)) {
                list.add(string(element.getAsJsonObject(), "id"));
            }
        }
        return list;
    }

    private static JsonObject find(JsonArray list, String id) {
        if (list != null && id != null) {
            for (JsonElement element : list) {
                if (id.equals(string(element.getAsJsonObject(), "id"))) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
