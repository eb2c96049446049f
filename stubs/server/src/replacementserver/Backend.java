// Stands in for the app's REST backend (utils/APIClient.kt): accounts, orders, offers, bills, rates, notifications.
package replacementserver;

import static replacementserver.ReplacementServer.GSON;

import com.google.gson.*;

import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacementserver.ReplacementServer.Fail;
import replacementserver.ReplacementServer.Req;

/** In-memory state and the /api/ endpoints; every step runs under this object's lock. */
final class Backend {
    static final List<String> FLOW = List.of("pending", "accepted", "received", "on_way", "arrived", "delivered");
    final JsonObject seed;
    final Map<Integer, JsonObject> stores = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), offers = new LinkedHashMap<>(),
            notes = new LinkedHashMap<>(), products = new HashMap<>(), addons = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>(), rates = new ArrayList<>(), contacts = new ArrayList<>(), joinRequests = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>(), ids = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final String started = now();
    volatile Chat chat;

    Backend(JsonObject seed) {
        this.seed = seed;
        for (JsonObject s : list("stores")) {
            stores.put(i(s, "id"), s);
            for (JsonElement l : s.getAsJsonArray("menu"))
                for (JsonElement e : l.getAsJsonObject().getAsJsonArray("products")) {
                    JsonObject p = put(e.getAsJsonObject(), "store_id", s.get("id"), "list_id", l.getAsJsonObject().get("id"));
                    products.put(i(p, "id"), p);
                    for (JsonElement a : p.getAsJsonArray("addons"))
                        for (JsonElement x : a.getAsJsonObject().getAsJsonArray("details")) addons.put(i(x.getAsJsonObject(), "id"), x.getAsJsonObject());
                }
        }
        for (JsonObject m : list("merchants")) addUser(put(m.deepCopy(), "role", "merchant", "driverStatus", 1));
    }

    JsonElement handle(Req r, String path) {
        String key = r.method + " " + path.replaceAll("(^|/)\\d+(?=/|$)", "$1#");
        Matcher number = Pattern.compile("(?:^|/)(\\d+)(?:/|$)").matcher(path);
        int id = number.find() ? Integer.parseInt(number.group(1)) : 0;
        synchronized (this) {
            if (key.startsWith("GET coupon/")) return coupon(r, path.substring(7));
            switch (key) {
                case "POST login": return signIn(r, find(users.values(), u -> s(u, "phone").equals(r.p("phone"))), "The selected phone is invalid.");
                case "POST admin_login": return signIn(r, find(users.values(), u -> s(u, "email").equalsIgnoreCase(opt(r, "email"))
                        && !s(u, "password").isEmpty() && s(u, "password").equals(r.p("password"))), "No User With Inserted Data");
                case "POST social_login": return socialLogin(r);
                case "POST register": return register(r);
                case "PUT check-exist-phone": return o("duplicated", find(users.values(), u -> s(u, "phone").equals(r.p("phone"))) != null);
                case "POST logout": return logout(r);
                case "GET profile_data": return o("data", userData(r, me(r)));
                case "POST update_profile": return updateProfile(r);
                case "POST update_notifying": return o("data", put(me(r), "notifications_status", (int) num(need(r, "notifications_status"))).get("notifications_status").getAsInt() == 1 ? "Notifications enabled" : "Notifications disabled");
                case "POST add_balance": return addBalance(r);
                case "GET user_comments": return userComments(r);
                case "GET categories": return o("data", categories(r));
                case "GET service": return o("data", services(r));
                case "GET about": return o("data", seed.get("about"));
                case "GET orders/timeOptions": return o("data", seed.get("times"));
                case "GET providerInfoData": me(r); return o("banks", seed.get("banks"), "car_years", seed.get("car_years"), "cars", seed.get("cars"));
                case "POST providerRequest": return joinRequest(r);
                case "POST contact_us": return contactUs(r);
                case "POST save_store": return saveStores(r);
                case "GET store_details/#": return o("data", storeFull(r, store(id)));
                case "GET store_rate/#": return storeRates(r, store(id));
                case "POST store/#/rate": return rate(r, null, store(id));
                case "GET notifications": return userNotifications(r);
                case "GET admin_notification": return adminNotifications(r);
                case "DELETE notif/deleteAll": return deleteNotifications(r, 0);
                case "DELETE notif/#/delete": return deleteNotifications(r, id);
                case "PUT notif/#/read": return readNotification(r, id);
                case "POST orders": return createOrder(r);
                case "GET orders": return listOrders(r);
                case "GET orders/get_driver_availalbe_orders": return pendingOrders(r);
                case "GET orders/#": return orderJson(r, order(id), false);
                case "POST orders/#/order_request": return sendOffer(r, order(id));
                case "GET orders/#/get_order_request": return orderOffers(r, order(id));
                case "POST order_requests/#": return answerOffer(r, id);
                case "POST orders/#/update": return changeStatus(r, order(id));
                case "POST orders/#/cancel": return cancel(r, order(id));
                case "POST orders/#/save_cost": return bill(r, order(id));
                case "POST orders/#/paid": return paid(r, order(id));
                case "POST orders/#/rate": return rate(r, order(id), null);
                case "POST orders/#/messages": return message(r, order(id));
                default: throw new Fail(404, "Not found: " + r.method + " /api/" + path);
            }
        }
    }


    private JsonObject addUser(JsonObject u) {
        for (String k : "name email phone gender birthday device_os access_token social_provider image password".split(" "))
            if (s(u, k).isEmpty()) u.addProperty(k, "");
        int id = next("user");
        users.put(id, put(u, "id", id, "balance", 0.0, "notifications_status", 1, "deleted", false, "created_at", now()));
        return u;
    }

    private JsonObject signIn(Req r, JsonObject u, String unknown) {
        check(u != null, 422, unknown);
        for (String k : new String[]{"access_token", "device_os"}) if (r.p(k) != null) u.addProperty(k, r.p(k));
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, i(u, "id"));
        u.addProperty("api_token", token);
        return o("token", token, "data", user(r, u));
    }

    private JsonObject socialLogin(Req r) {
        JsonObject u = find(users.values(), x -> s(x, "email").equalsIgnoreCase(opt(r, "email")) && !opt(r, "email").isEmpty());
        if (u == null) return o("errors", o("message", arr(List.of("No User With Inserted Data"))));
        u.addProperty("social_provider", r.p("social_provider"));
        return signIn(r, u, null);
    }

    private JsonObject register(Req r) {
        String phone = need(r, "phone"), role = need(r, "role");
        unique(null, phone, opt(r, "email"));
        check(List.of("client", "driver", "merchant").contains(role), 422, "The selected role is invalid.");
        JsonObject u = new JsonObject();
        for (String k : "name email phone gender birthday device_os social_provider role".split(" ")) u.addProperty(k, r.p(k));
        addUser(put(u, "driverStatus", (int) num(r.p("driverStatus") == null ? "0" : r.p("driverStatus")), "image", upload(r, "image")));
        return signIn(r, u, null);
    }

    private void unique(JsonObject me, String phone, String email) {
        check(phone == null || find(users.values(), x -> x != me && s(x, "phone").equals(phone)) == null, 422, "the phone has already taken");
        check(email == null || email.isEmpty() || find(users.values(), x -> x != me && s(x, "email").equalsIgnoreCase(email)) == null,
                422, "The email has already been taken.");
    }

    private JsonObject logout(Req r) {
        JsonObject u = me(r);
        tokens.values().removeIf(id -> id == i(u, "id"));
        return o("data", userData(r, u));
    }

    private JsonObject updateProfile(Req r) {
        JsonObject u = me(r);
        unique(u, r.p("phone"), r.p("email"));
        for (String k : "name email phone gender birthday device_os".split(" ")) if (r.p(k) != null) u.addProperty(k, r.p(k));
        if (r.files.containsKey("image")) u.addProperty("image", upload(r, "image"));
        return o("data", "Profile updated");
    }

    private JsonObject addBalance(Req r) {
        JsonObject u = me(r);
        double amount = num(r.p("amount") != null ? r.p("amount") : need(r, "balance"));
        check(amount > 0, 422, "The amount must be greater than 0.");
        return o("data", String.valueOf(put(u, "balance", d(u, "balance") + amount).get("balance").getAsDouble()));
    }

    /** Keeps a driver's documents; a complete request is approved at once when the seed option says so. */
    private JsonObject joinRequest(Req r) {
        JsonObject u = me(r), request = o("user_id", u.get("id"), "created_at", now());
        for (String k : "car_model car_year bank_account_id bank_account_name".split(" ")) request.addProperty(k, need(r, k));
        for (String k : "identity personal licence car_licence car_photo car_photo2".split(" ")) {
            check(r.files.containsKey(k), 422, "The " + k + " field is required.");
            request.addProperty(k, upload(r, k));
        }
        joinRequests.add(request);
        if (seed.getAsJsonObject("options").get("approveCompleteJoinRequests").getAsBoolean()) u.addProperty("driverStatus", 1);
        return o("data", "Your request was sent");
    }

    private JsonObject contactUs(Req r) {
        JsonObject message = new JsonObject();
        for (String k : "name phone email message".split(" ")) message.addProperty(k, need(r, k));
        contacts.add(message);
        return o("message", "Your message was sent");
    }

    /** A valid coupon is kept on the caller (when known) and answered as CouponModel; any other as {data:text, valid:false}. */
    private JsonObject coupon(Req r, String code) {
        JsonObject c = find(list("coupons"), x -> s(x, "code").equalsIgnoreCase(code));
        if (c == null || !s(c, "active").equals("1") || LocalDate.parse(s(c, "expiry_date")).isBefore(LocalDate.now()))
            return o("data", "invalid coupon", "valid", false);
        JsonObject u = caller(r);
        if (u != null) u.add("coupon", c.get("id"));
        return o("data", pick(c, "id name_ar name_en balance expiry_date active"), "valid", true);
    }


    JsonArray categories(Req r) {
        JsonArray all = new JsonArray();
        for (JsonObject c : list("categories")) all.add(category(r, c));
        return all;
    }

    JsonObject category(Req r, JsonObject c) {
        return put(c.deepCopy(), "image", url(r, s(c, "image")), "date", started, "selected", false);
    }

    private JsonArray services(Req r) {
        JsonArray all = new JsonArray();
        for (JsonObject x : list("services")) all.add(service(r, i(x, "id")));
        return all;
    }

    private JsonObject service(Req r, int id) {
        JsonObject x = find(list("services"), v -> i(v, "id") == id);
        return x == null ? null : put(x.deepCopy(), "image", url(r, s(x, "image")), "stores", new JsonArray());
    }

    private JsonObject store(int id) {
        check(stores.containsKey(id), 404, "No store " + id);
        return stores.get(id);
    }

    JsonObject categoryOf(JsonObject store) {
        JsonObject c = find(list("categories"), x -> i(x, "id") == i(store, "category_id"));
        return c != null ? c : list("categories").get(0);
    }

    private JsonArray schedule(JsonObject store) {
        JsonArray week = new JsonArray();
        List<JsonObject> days = list("days");
        for (int day = 0; day < days.size(); day++)
            week.add(put(pick(days.get(day), "day_name_en day_name_ar"), "id", day + 1, "day", String.valueOf(day),
                    "open_time", s(store, "open"), "close_time", s(store, "close")));
        return week;
    }

    /** The branches of a store: as Branches (is_main "0") when isMainAsText, else as Branche (is_main 0). */
    JsonArray branches(JsonObject store, boolean isMainAsText) {
        JsonArray all = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("branches")) {
            JsonObject b = e.getAsJsonObject();
            all.add(put(b.deepCopy(), "lat", s(b, "lat"), "lng", s(b, "lng"), "is_main", isMainAsText ? "0" : 0, "schedule", schedule(store)));
        }
        return all;
    }

    private JsonObject storeFull(Req r, JsonObject s) {
        JsonArray lists = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("menu")) {
            JsonObject l = e.getAsJsonObject();
            JsonArray items = new JsonArray();
            for (JsonElement p : l.getAsJsonArray("products"))
                items.add(put(product(r, i(p.getAsJsonObject(), "id")), "addons", p.getAsJsonObject().get("addons")));
            lists.add(put(pick(l, "id name_ar name_en description_ar description_en"), "date", started,
                    "image", url(r, "list-" + l.get("id") + ".png"), "products", items));
        }
        List<JsonObject> given = storeRateList(s);
        return put(pick(s, "id name_ar name_en description_ar description_en has_delivery discount_percent discount_limit"),
                "category_id", s(s, "category_id"), "branches", branches(s, false), "cover", o("id", s.get("id"), "path", s(s, "cover")),
                "date", started, "has_discount", i(s, "discount_percent") > 0 ? 1 : 0, "image", url(r, s(s, "image")),
                "lat", s(s, "lat"), "lng", s(s, "lng"), "list", lists, "rate", Math.round(average(given)), "rate_count", given.size());
    }

    /** A menu product in the ProductX / ProductXX / StoreProduct shape (prices and ids as text). */
    private JsonObject product(Req r, int id) {
        JsonObject p = products.get(id);
        return put(pick(p, "id name_ar name_en description_ar description_en price tax"), "date", started,
                "image", url(r, "product-" + id + ".png"), "list_id", s(p, "list_id"), "store_id", s(p, "store_id"));
    }

    private List<JsonObject> storeRateList(JsonObject s) {
        return filter(rates, v -> v.has("store_id") && v.get("store_id").equals(s.get("id")));
    }

    private JsonObject storeRates(Req r, JsonObject s) {
        JsonArray all = new JsonArray();
        for (JsonObject v : storeRateList(s))
            all.add(put(pick(v, "id comment rate"), "user", person(r, users.get(i(v, "by")), false)));
        return o("rate", average(storeRateList(s)), "rateCount", all.size(), "rates", all);
    }

    /** Places the app uploads (StoresModel) become stores, unless a store already has that place id. */
    private JsonObject saveStores(Req r) {
        int saved = 0;
        if (r.json != null && r.json.isJsonArray())
            for (JsonElement e : r.json.getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                if (s(p, "google_place_id").isEmpty() || find(stores.values(), x -> s(x, "place_id").equals(s(p, "google_place_id"))) != null) continue;
                int id = next("store");
                stores.put(id, put(pick(p, "name_ar name_en description_ar description_en"), "id", id, "place_id", s(p, "google_place_id"),
                        "category_id", (int) num(s(p, "category_id").isEmpty() ? "1" : s(p, "category_id")), "lat", num(s(p, "lat")),
                        "lng", num(s(p, "lng")), "vicinity", "", "priority", 0, "has_delivery", 1, "discount_percent", 0, "discount_limit", 0,
                        "image", "", "cover", "", "photos", 1, "open", "00:00", "close", "23:59", "branches", new JsonArray(), "menu", new JsonArray()));
                saved++;
            }
        return o("message", saved + " stores saved");
    }


    private JsonObject order(int id) {
        check(orders.containsKey(id), 404, "No order " + id);
        return orders.get(id);
    }

    private JsonObject createOrder(Req r) {
        JsonObject u = me(r), o = o("user_id", u.get("id"), "status", "pending", "paid", false, "created_at", now(), "updated_at", now());
        for (String k : "client_lat client_lng delivering_lat delivering_lng".split(" ")) o.addProperty(k, num(need(r, k)));
        int time = (int) num(need(r, "delivery_time_id"));
        check(find(list("times"), t -> i(t, "id") == time) != null, 422, "The selected delivery time id is invalid.");
        String payment = need(r, "payment_type"), code = opt(r, "coupon_code");
        check(List.of("cash_on_delivery", "cards").contains(payment), 422, "The selected payment type is invalid.");
        put(o, "delivery_time_id", time, "payment_type", payment, "type", r.p("type") == null ? "general" : r.p("type"),
                "order_note", opt(r, "order_note"), "coupon_code", code, "store_name", opt(r, "store_name"), "items", items(r.p("details")), "image", "");
        if (!code.isEmpty()) {
            JsonObject c = coupon(r, code);
            check(c.get("valid").getAsBoolean(), 422, "invalid coupon");
            put(o, "coupon_id", c.getAsJsonObject("data").get("id"), "discount", num(s(c.getAsJsonObject("data"), "balance")));
        }
        if (r.p("store_id") != null) {
            JsonObject s = store((int) num(r.p("store_id")));
            put(o, "store_id", s.get("id"), "image", s(s, "image"));
        }
        if (r.p("service_id") != null) {
            JsonObject service = service(r, (int) num(r.p("service_id")));
            check(service != null, 422, "The selected service id is invalid.");
            put(o, "service_id", service.get("id"), "image", s(find(list("services"), x -> x.get("id").equals(service.get("id"))), "image"));
        }
        int id = next("order");
        orders.put(id, put(o, "id", id));
        if (chat != null)
            chat.toAll("newOrder", o("data", put(newOrderEvent(o), "shopName", o.get("store_name"), "description", o.get("order_note"),
                    "clientDestination", arr(List.of(o.get("delivering_lat"), o.get("delivering_lng"))))));
        return o("message", "Order created", "order", orderJson(r, o, false));
    }

    private static JsonObject newOrderEvent(JsonObject o) {
        return o("id", o.get("id"), "client", o.get("user_id"), "status", "pending", "shopDestination", arr(List.of(o.get("client_lat"), o.get("client_lng"))));
    }

    /** The details field: a JSON list of {product_id, quantity, addons:[{id, quantity}]}; any other text names no products. */
    private JsonArray items(String details) {
        JsonArray items = new JsonArray();
        JsonElement parsed;
        try {
            parsed = GSON.fromJson(opt(details), JsonElement.class);
        } catch (RuntimeException e) {
            return items;
        }
        if (parsed == null || !parsed.isJsonArray()) return items;
        for (JsonElement e : parsed.getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            int product = (int) num(s(d, "product_id"));
            check(products.containsKey(product), 422, "The selected product id " + product + " is invalid.");
            JsonArray chosen = new JsonArray();
            if (d.has("addons")) for (JsonElement a : d.getAsJsonArray("addons")) chosen.add((int) num(s(a.getAsJsonObject(), "id")));
            chosen.forEach(a -> check(addons.containsKey(a.getAsInt()), 422, "The selected addon id " + a + " is invalid."));
            items.add(o("product_id", product, "quantity", Math.max(1, (int) num(d.has("quantity") ? s(d, "quantity") : "1")), "addons", chosen));
        }
        return items;
    }

    /** With salesMan: the orders that driver took; otherwise the caller's orders as client or driver, newest first. */
    private JsonObject listOrders(Req r) {
        int driver = r.query.containsKey("salesMan") ? (int) num(r.query.get("salesMan")) : 0, me = driver == 0 ? i(me(r), "id") : 0;
        List<JsonObject> found = filter(orders.values(), o -> driver != 0 ? provider(o) == driver : i(o, "user_id") == me || provider(o) == me);
        found.sort(Comparator.comparingInt((JsonObject o) -> i(o, "id")).reversed());
        int limit = r.query.containsKey("limit") ? (int) num(r.query.get("limit")) : found.size();
        return o("data", orderList(r, found.subList(0, Math.min(limit, found.size()))));
    }

    private JsonObject pendingOrders(Req r) {
        int me = i(me(r), "id");
        double lat = num(need(r, "lat")), lng = num(need(r, "lng")), radius = seed.getAsJsonObject("options").get("pendingOrdersRadiusKm").getAsDouble();
        return o("data", orderList(r, filter(orders.values(), o -> s(o, "status").equals("pending") && i(o, "user_id") != me
                && Maps.km(lat, lng, d(o, "client_lat"), d(o, "client_lng")) <= radius)));
    }

    /** An active driver's offer (price, position, distance) on a pending order; a second one from the same driver updates it. */
    private JsonObject sendOffer(Req r, JsonObject o) {
        JsonObject u = me(r);
        check(List.of("driver", "merchant").contains(s(u, "role")) && i(u, "driverStatus") == 1, 403, "Only an active driver can send offers.");
        check(i(o, "user_id") != i(u, "id"), 422, "You cannot send an offer on your own order.");
        check(s(o, "status").equals("pending"), 422, "The order does not take offers any more.");
        double price = num(need(r, "price"));
        check(price > 0, 422, "The price must be greater than 0.");
        JsonObject f = find(offers.values(), x -> x.get("order_id").equals(o.get("id")) && x.get("provider_id").equals(u.get("id")) && s(x, "status").equals("pending"));
        if (f == null) {
            int id = next("offer");
            offers.put(id, f = o("id", id, "order_id", o.get("id"), "provider_id", u.get("id"), "status", "pending", "created_at", now()));
        }
        f.addProperty("price", price);
        for (String k : "latitude longitude distance".split(" ")) f.addProperty(k, num(r.p(k) == null ? "0" : r.p(k)));
        notify(i(o, "user_id"), o, "new_offer", null);
        announceOffer(o, f);
        return o("data", offerJson(r, f, orderJson(r, o, true)));
    }

    private void announceOffer(JsonObject o, JsonObject f) {
        if (chat != null) chat.toUser(i(o, "user_id"), "newOffer", o("order", o("id", o.get("id"), "client", o.get("user_id")),
                "salesMan", o("id", f.get("provider_id")), "data", pick(f, "id price distance")));
    }

    /** The client sees every offer that is not rejected; a driver sees only his own. */
    private JsonObject orderOffers(Req r, JsonObject o) {
        int me = i(me(r), "id");
        JsonArray all = new JsonArray();
        for (JsonObject f : offers.values())
            if (f.get("order_id").equals(o.get("id")) && !s(f, "status").equals("rejected") && (i(o, "user_id") == me || i(f, "provider_id") == me))
                all.add(offerJson(r, f, orderJson(r, o, true)));
        return o("data", all);
    }

    /** status_id 2 accepts the offer (the order gets that driver and the other offers are canceled), 3 rejects it. */
    private JsonObject answerOffer(Req r, int id) {
        JsonObject f = offers.get(id), u = me(r);
        check(f != null, 404, "No offer " + id);
        JsonObject o = order(i(f, "order_id"));
        check(i(o, "user_id") == i(u, "id"), 403, "Only the order's client answers its offers.");
        check(s(f, "status").equals("pending") && s(o, "status").equals("pending"), 422, "The offer was already answered.");
        int status = (int) num(need(r, "status_id"));
        check(status == 2 || status == 3, 422, "The selected status id is invalid.");
        f.addProperty("status", status == 2 ? "accepted" : "rejected");
        if (status == 2) {
            put(o, "status", "accepted", "provider_id", f.get("provider_id"), "request_id", id, "updated_at", now());
            for (JsonObject other : offers.values())
                if (other.get("order_id").equals(o.get("id")) && s(other, "status").equals("pending")) other.addProperty("status", "canceled");
        }
        notify(i(f, "provider_id"), o, status == 2 ? "offer_accepted" : "offer_rejected", null);
        return offerJson(r, f, orderJson(r, o, false));
    }

    /** The order's driver moves it one step along FLOW: accepted, received, on_way, arrived, delivered. */
    private JsonObject changeStatus(Req r, JsonObject o) {
        check(provider(o) == i(me(r), "id"), 403, "Only the order's driver changes its status.");
        String status = need(r, "status");
        int from = FLOW.indexOf(s(o, "status"));
        check(from >= 1 && FLOW.indexOf(status) == from + 1, 422, "The order cannot go from " + s(o, "status") + " to " + status + ".");
        put(o, "status", status, "updated_at", now());
        notify(i(o, "user_id"), o, "status", status);
        return o("message", "Order status changed");
    }

    private JsonElement cancel(Req r, JsonObject o) {
        int me = i(me(r), "id"), client = i(o, "user_id");
        check(me == client || me == provider(o), 403, "Only the order's client or driver cancels it.");
        check(FLOW.contains(s(o, "status")) && !s(o, "status").equals("delivered"), 422, "The order cannot be canceled.");
        put(o, "status", "canceled", "updated_at", now());
        for (JsonObject f : offers.values())
            if (f.get("order_id").equals(o.get("id")) && s(f, "status").equals("pending")) f.addProperty("status", "canceled");
        int other = me == client ? provider(o) : client;
        if (other > 0) notify(other, o, "canceled", null);
        return GSON.toJsonTree("Order canceled");
    }

    private JsonObject bill(Req r, JsonObject o) {
        check(provider(o) == i(me(r), "id"), 403, "Only the order's driver issues its bill.");
        check(List.of("accepted", "received", "on_way", "arrived").contains(s(o, "status")), 422, "The order takes no bill now.");
        double cost = num(need(r, "cost"));
        check(cost >= 0, 422, "The cost must not be negative.");
        put(o, "bill", o("cost", cost, "image", upload(r, "order_image")), "updated_at", now());
        notify(i(o, "user_id"), o, "bill", null);
        return o("bill", billJson(r, o, false), "message", "Bill saved");
    }

    private JsonObject paid(Req r, JsonObject o) {
        check(i(o, "user_id") == i(me(r), "id"), 403, "Only the order's client pays it.");
        check(!o.get("paid").getAsBoolean(), 422, "The order is already paid.");
        put(o, "paid", true, "payment", r.json, "updated_at", now());
        return o("message", "Order paid");
    }

    /** Rates a delivered order (its client rates the driver, its driver the client) or a store; a second rating replaces the first. */
    private JsonObject rate(Req r, JsonObject o, JsonObject store) {
        JsonObject u = me(r), v = o("id", next("rate"), "by", u.get("id"), "rate", num(need(r, "rate")), "comment", opt(r, "comment"));
        check(d(v, "rate") >= 1 && d(v, "rate") <= 5, 422, "The rate must be between 1 and 5.");
        if (o != null) {
            int me = i(u, "id");
            check(me == i(o, "user_id") || me == provider(o), 403, "Only the order's client or driver rates it.");
            check(s(o, "status").equals("delivered"), 422, "Only a delivered order can be rated.");
            put(v, "order_id", o.get("id"), "target", me == provider(o) ? i(o, "user_id") : provider(o));
        } else v.add("store_id", store.get("id"));
        String about = o != null ? "order_id" : "store_id";
        rates.removeIf(x -> x.has(about) && x.get(about).equals(v.get(about)) && x.get("by").equals(u.get("id")));
        rates.add(v);
        return o("message", "Thanks for your rating");
    }

    private JsonArray userComments(Req r) {
        int me = i(me(r), "id");
        JsonArray all = new JsonArray();
        for (JsonObject v : rates) if (v.has("target") && i(v, "target") == me) all.add(pick(v, "comment order_id rate"));
        return all;
    }

    private JsonObject message(Req r, JsonObject o) {
        JsonObject u = me(r), m = addMessage(o, i(u, "id"), opt(r, "message"), url(r, upload(r, "image")));
        return o("data", put(pick(m, "date id image message"), "latitude", 0.0, "longitude", 0.0, "user", person(r, u, true)));
    }

    /** Keeps a chat message of an order and sends it over the socket to the other side. */
    private JsonObject addMessage(JsonObject o, int from, String text, String image) {
        check(from == i(o, "user_id") || from == provider(o), 403, "Only the order's client or driver writes in its chat.");
        JsonObject m = o("id", next("message"), "order_id", o.get("id"), "user_id", from, "message", text, "image", image, "date", now());
        messages.add(m);
        int other = from == i(o, "user_id") ? provider(o) : i(o, "user_id");
        if (chat != null && other > 0)
            chat.toUser(other, "newMessage", o("text", text, "orderId", o.get("id"), "user", o("_id", from), "date", m.get("date"), "image", image.isEmpty() ? null : image));
        return m;
    }


    /** newMessage: {toId, data:{text, orderId, user:{_id}, image?}}. */
    synchronized void socketMessage(int from, JsonObject payload) {
        JsonObject data = payload.getAsJsonObject("data");
        addMessage(order(i(data, "orderId")), from, s(data, "text"), s(data, "image"));
    }

    /** currentLocation from a driver: {offerId, toId, salesManId, currentLocation:[lat,lng]}, passed on to toId. */
    synchronized void socketLocation(int from, JsonObject payload) {
        JsonArray at = payload.getAsJsonArray("currentLocation");
        if (users.containsKey(from)) users.get(from).add("location", at);
        JsonObject f = offers.get(i(payload, "offerId"));
        int matched = f != null && i(f, "provider_id") == from ? 1 : 0;
        if (chat != null) chat.toUser(i(payload, "toId"), "currentLocation", o("location", at, "offer", o("n", matched, "nModified", matched, "ok", 1)));
    }

    /** newOffer from a driver: his latest offer on that order goes to the order's client again. */
    synchronized void socketOffer(int from, JsonObject payload) {
        JsonObject f = null;
        for (JsonObject x : offers.values()) if (i(x, "order_id") == i(payload, "orderId") && i(x, "provider_id") == from) f = x;
        if (f != null) announceOffer(orders.get(i(f, "order_id")), f);
    }

    /** newOrder from a client: his latest pending order is announced again. */
    synchronized void socketOrder(int from) {
        JsonObject latest = null;
        for (JsonObject o : orders.values()) if (i(o, "user_id") == from && s(o, "status").equals("pending")) latest = o;
        if (latest != null && chat != null) chat.toAll("newOrder", o("data", newOrderEvent(latest)));
    }


    /** Keeps a notification in both languages from the seed's texts (%d: order id, %s: status label). */
    private void notify(int userId, JsonObject order, String text, String status) {
        JsonArray t = seed.getAsJsonObject("texts").getAsJsonArray(text);
        JsonObject n = o("id", next("note"), "user_id", userId, "order_id", order.get("id"), "created_at", now(), "read", false);
        for (int l = 0; l < 2; l++)
            n.addProperty(l == 0 ? "en" : "ar", String.format(t.get(l).getAsString(), i(order, "id"), status == null ? "" : label(l == 1, status)));
        notes.put(i(n, "id"), n);
    }

    private JsonObject userNotifications(Req r) {
        int me = i(me(r), "id");
        List<JsonObject> mine = filter(notes.values(), n -> i(n, "user_id") == me);
        mine.sort(Comparator.comparingInt((JsonObject n) -> i(n, "id")).reversed());
        JsonArray all = new JsonArray();
        for (JsonObject n : mine) {
            JsonObject o = orders.get(i(n, "order_id"));
            all.add(o("id", n.get("id"), "message", n.get(r.ar() ? "ar" : "en"), "order", orderJson(r, o, false), "created_at", n.get("created_at"),
                    "updated_at", n.get("created_at"), "title_ar", "تام", "title_en", "Tam", "description_ar", n.get("ar"), "description_en", n.get("en"),
                    "link", "", "image", url(r, s(o, "image"))));
        }
        return o("data", all);
    }

    private JsonObject adminNotifications(Req r) {
        JsonArray all = new JsonArray();
        for (JsonObject n : list("admin_notifications"))
            all.add(put(n.deepCopy(), "message", n.get(r.ar() ? "description_ar" : "description_en"), "image", url(r, s(n, "image")),
                    "created_at", started, "updated_at", started));
        return o("data", all);
    }

    private JsonElement deleteNotifications(Req r, int id) {
        int me = i(me(r), "id");
        check(id == 0 || notes.containsKey(id) && i(notes.get(id), "user_id") == me, 404, "No notification " + id);
        notes.values().removeIf(n -> i(n, "user_id") == me && (id == 0 || i(n, "id") == id));
        return GSON.toJsonTree(id == 0 ? "All notifications deleted" : "Notification deleted");
    }

    private JsonElement readNotification(Req r, int id) {
        check(notes.containsKey(id) && i(notes.get(id), "user_id") == i(me(r), "id"), 404, "No notification " + id);
        notes.get(id).addProperty("read", true);
        return GSON.toJsonTree("Notification read");
    }


    /** LoginModel.data (User), with the names the social login screen reads (type, username, img, birthYear). */
    private JsonObject user(Req r, JsonObject u) {
        JsonObject x = userData(r, u);
        return put(x, "rate", rateOf(i(u, "id")), "driverStatus", u.get("driverStatus"), "deleted", u.get("deleted"), "type", s(u, "role"),
                "username", s(u, "name"), "img", x.get("image"), "birthYear", s(u, "birthday"), "createdAt", s(u, "created_at"), "updatedAt", now(),
                "hasCoupon", u.has("coupon"), "coupon", u.has("coupon") ? i(u, "coupon") : 0, "notif", i(u, "notifications_status") == 1,
                "language", r.ar() ? "ar" : "en");
    }

    /** UserData (profile_data): income is the delivery price of the orders this user delivered; rate is whole here. */
    private JsonObject userData(Req r, JsonObject u) {
        int id = i(u, "id");
        double income = 0;
        for (JsonObject o : orders.values())
            if (provider(o) == id && s(o, "status").equals("delivered")) income += d(offers.get(i(o, "request_id")), "price");
        return put(pick(u, "id name email phone gender birthday device_os access_token role social_provider balance notifications_status api_token"),
                "image", url(r, s(u, "image")), "active", true, "income", income, "orders_count", filter(orders.values(), o -> i(o, "user_id") == id).size(),
                "order_delivering_count", filter(orders.values(), o -> provider(o) == id).size(), "rate", Math.round(rateOf(id)));
    }

    /** The User_ / User__ / Provider shape, or User0 (whole rate) with wholeRate. */
    private JsonObject person(Req r, JsonObject u, boolean wholeRate) {
        if (u == null) return null;
        double rate = rateOf(i(u, "id"));
        return put(pick(u, "balance id name phone"), "image", url(r, s(u, "image")), "rate", wholeRate ? (Number) Math.round(rate) : rate);
    }

    private double rateOf(int userId) {
        return average(filter(rates, v -> v.has("target") && i(v, "target") == userId));
    }

    private JsonArray orderList(Req r, List<JsonObject> found) {
        JsonArray all = new JsonArray();
        for (JsonObject o : found) all.add(orderJson(r, o, false));
        return all;
    }

    /** OrderData (money as Double) or, when whole, the Order model inside offers (money as Int). */
    private JsonObject orderJson(Req r, JsonObject o, boolean whole) {
        if (o == null) return null;
        double subTotal = 0, tax = 0;
        JsonArray details = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject(), p = products.get(i(item, "product_id"));
            double unit = d(p, "price");
            for (JsonElement a : item.getAsJsonArray("addons")) unit += d(addons.get(a.getAsInt()), "price");
            subTotal += unit * i(item, "quantity");
            tax += unit * d(p, "tax") / 100 * i(item, "quantity");
            details.add(o("id", details.size() + 1, "product", product(r, i(p, "id")), "quantity", item.get("quantity")));
        }
        JsonObject f = offers.get(o.has("request_id") ? i(o, "request_id") : 0);
        return put(pick(o, "id client_lat client_lng delivering_lat delivering_lng order_note paid payment_type store_name type created_at updated_at coupon_code store_id"),
                "coupon_id", s(o, "coupon_id"), "delivery_time", find(list("times"), t -> t.get("id").equals(o.get("delivery_time_id"))),
                "details", details, "sub_total", money(subTotal, whole), "tax", money(tax, whole), "price", money(subTotal + tax, whole),
                "image", url(r, s(o, "image")), "status_slug", s(o, "status"), "status", label(r.ar(), s(o, "status")),
                "service", o.has("service_id") ? service(r, i(o, "service_id")) : null, "user", person(r, users.get(i(o, "user_id")), false),
                "provider", person(r, users.get(provider(o)), false), "bill", o.has("bill") ? billJson(r, o, whole) : null,
                "request", f == null ? null : put(pick(f, "id price distance"), "rate", rateOf(provider(o)), "status", label(r.ar(), s(f, "status"))));
    }

    /** Bill / NotificationBill: goods cost, the accepted delivery price, the coupon discount and what is left to pay. */
    private JsonObject billJson(Req r, JsonObject o, boolean whole) {
        JsonObject b = o.getAsJsonObject("bill");
        double cost = d(b, "cost"), delivery = d(offers.get(i(o, "request_id")), "price");
        double discount = Math.min(o.has("discount") ? d(o, "discount") : 0, cost + delivery);
        JsonArray bought = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items"))
            bought.add(o("id", bought.size() + 1, "product", product(r, i(e.getAsJsonObject(), "product_id")), "quantity", e.getAsJsonObject().get("quantity")));
        return o("order_id", o.get("id"), "total_order_cost", money(cost, whole), "delivery_cost", money(delivery, whole), "discount", money(discount, whole),
                "grand_total", money(cost + delivery - discount, whole), "image", url(r, s(b, "image")), "products", bought);
    }

    private JsonObject offerJson(Req r, JsonObject f, JsonObject order) {
        return put(pick(f, "id price distance"), "rate", rateOf(i(f, "provider_id")), "status", label(r.ar(), s(f, "status")),
                "provider", person(r, users.get(i(f, "provider_id")), false), "order", order);
    }

    private String label(boolean arabic, String status) {
        return seed.getAsJsonObject("statuses").getAsJsonArray(status).get(arabic ? 1 : 0).getAsString();
    }


    /** Keeps an uploaded file under a new image name (served under /images/); "" when the part is missing. */
    private String upload(Req r, String part) {
        byte[] data = r.files.get(part);
        if (data == null || data.length == 0) return "";
        String name = "upload-" + next("upload") + ".png";
        uploads.put(name, data);
        return name;
    }

    synchronized byte[] image(String name) {
        return uploads.containsKey(name) ? uploads.get(name) : ReplacementServer.png(name, 240, 240);
    }

    static String url(Req r, String name) {
        return name.isEmpty() || name.startsWith("http") ? name : r.base + "images/" + name;
    }


    private JsonObject me(Req r) {
        JsonObject u = caller(r);
        check(u != null, 401, "Unauthenticated.");
        return u;
    }

    /** The user of the bearer token, else of the api_token parameter. */
    private JsonObject caller(Req r) {
        Integer id = r.bearer != null ? tokens.get(r.bearer) : null;
        return users.get(id != null ? id : tokens.getOrDefault(opt(r.query.get("api_token")), 0));
    }

    private static int provider(JsonObject o) {
        return o.has("provider_id") ? i(o, "provider_id") : 0;
    }

    private int next(String kind) {
        return ids.merge(kind, kind.equals("store") ? stores.keySet().stream().max(Integer::compare).orElse(0) + 1 : 1, (a, b) -> a + 1);
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> all = new ArrayList<>();
        seed.getAsJsonArray(name).forEach(e -> all.add(e.getAsJsonObject()));
        return all;
    }

    static void check(boolean ok, int status, String message) {
        if (!ok) throw new Fail(status, message);
    }

    private static String need(Req r, String name) {
        check(!opt(r, name).trim().isEmpty(), 422, "The " + name + " field is required.");
        return r.p(name).trim();
    }

    private static String opt(Req r, String name) {
        return opt(r.p(name));
    }

    private static String opt(String v) {
        return v == null ? "" : v;
    }

    static double num(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            throw new Fail(422, "Not a number: " + v);
        }
    }

    private static Number money(double v, boolean whole) {
        return whole ? (Number) Math.round(v) : (Number) (Math.round(v * 100) / 100.0);
    }

    private static double average(List<JsonObject> given) {
        return given.stream().mapToDouble(v -> d(v, "rate")).average().orElse(0);
    }

    static int i(JsonObject o, String k) {
        return o.get(k).getAsInt();
    }

    static double d(JsonObject o, String k) {
        return o.get(k).getAsDouble();
    }

    static String s(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000Z'"));
    }

    static <T> T find(Iterable<T> items, Predicate<T> test) {
        for (T t : items) if (test.test(t)) return t;
        return null;
    }

    static List<JsonObject> filter(Iterable<JsonObject> items, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : items) if (test.test(t)) found.add(t);
        return found;
    }

    /** Adds name/value pairs to x, leaving out null values. */
    static JsonObject put(JsonObject x, Object... pairs) {
        for (int p = 0; p < pairs.length; p += 2)
            if (pairs[p + 1] != null) x.add((String) pairs[p], pairs[p + 1] instanceof JsonElement ? (JsonElement) pairs[p + 1] : GSON.toJsonTree(pairs[p + 1]));
        return x;
    }

    static JsonObject o(Object... pairs) {
        return put(new JsonObject(), pairs);
    }

    /** A copy of the given (space-separated) fields of x. */
    static JsonObject pick(JsonObject x, String names) {
        JsonObject copy = new JsonObject();
        for (String k : names.split(" ")) if (x.has(k)) copy.add(k, x.get(k));
        return copy;
    }

    static JsonArray arr(List<?> items) {
        return GSON.toJsonTree(items).getAsJsonArray();
    }
}
