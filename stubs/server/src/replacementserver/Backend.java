// Stands in for the app's REST backend (utils/APIClient.kt): accounts, orders, offers, bills, rates, notifications.
package replacementserver;

import static replacementserver.ReplacementServer.GSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacementserver.ReplacementServer.Fail;
import replacementserver.ReplacementServer.Req;

/** In-memory state and the /api/ endpoints. Every public step runs under this object's lock. */
final class Backend {
    static final List<String> FLOW = List.of("pending", "accepted", "received", "on_way", "arrived", "delivered");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000Z'");
    final JsonObject seed;
    final Map<Integer, JsonObject> stores = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>(), orders = new LinkedHashMap<>(),
            offers = new LinkedHashMap<>(), notifications = new LinkedHashMap<>(), products = new HashMap<>(), addons = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>(), rates = new ArrayList<>(), contacts = new ArrayList<>(),
            joinRequests = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>(), ids = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String started = now();
    volatile Chat chat;

    Backend(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            JsonObject s = e.getAsJsonObject();
            stores.put(s.get("id").getAsInt(), s);
            for (JsonElement l : s.getAsJsonArray("menu"))
                for (JsonElement p : l.getAsJsonObject().getAsJsonArray("products")) {
                    JsonObject product = p.getAsJsonObject();
                    product.addProperty("store_id", s.get("id").getAsInt());
                    product.addProperty("list_id", l.getAsJsonObject().get("id").getAsInt());
                    products.put(product.get("id").getAsInt(), product);
                    for (JsonElement a : product.getAsJsonArray("addons"))
                        for (JsonElement d : a.getAsJsonObject().getAsJsonArray("details"))
                            addons.put(d.getAsJsonObject().get("id").getAsInt(), d.getAsJsonObject());
                }
        }
        for (JsonElement e : seed.getAsJsonArray("merchants")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            u.addProperty("role", "merchant");
            u.addProperty("driverStatus", 1);
            addUser(u);
        }
    }

    // ---- dispatch -------------------------------------------------------------------------------------------------

    JsonElement handle(Req r, String path) {
        String key = r.method + " " + path.replaceAll("(^|/)\\d+(?=/|$)", "$1#");
        Matcher number = Pattern.compile("(?:^|/)(\\d+)(?:/|$)").matcher(path);
        int id = number.find() ? Integer.parseInt(number.group(1)) : 0;
        synchronized (this) {
            if (key.startsWith("GET coupon/")) return coupon(r, path.substring(7));
            switch (key) {
                case "POST login": return signIn(r, find(users, u -> str(u, "phone").equals(r.p("phone"))), "The selected phone is invalid.");
                case "POST admin_login": return signIn(r, find(users, u -> str(u, "email").equalsIgnoreCase(String.valueOf(r.p("email")))
                        && str(u, "password").equals(r.p("password")) && !str(u, "password").isEmpty()), "No User With Inserted Data");
                case "POST social_login": return socialLogin(r);
                case "POST register": return register(r);
                case "PUT check-exist-phone": return o("duplicated", find(users, u -> str(u, "phone").equals(r.p("phone"))) != null);
                case "POST logout": return logout(r);
                case "GET profile_data": return o("data", userData(r, me(r)));
                case "POST update_profile": return updateProfile(r);
                case "POST update_notifying": return notifying(r);
                case "POST add_balance": return addBalance(r);
                case "GET user_comments": return userComments(r);
                case "GET categories": return o("data", categories(r));
                case "GET service": return o("data", services(r));
                case "GET about": return o("data", seed.get("about"));
                case "GET orders/timeOptions": return o("data", seed.get("times"));
                case "GET providerInfoData": me(r); return o("banks", stamped("banks"), "car_years", stamped("car_years"), "cars", stamped("cars"));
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

    // ---- accounts -------------------------------------------------------------------------------------------------

    private JsonObject addUser(JsonObject u) {
        u.addProperty("id", next("user"));
        for (String k : new String[]{"name", "email", "phone", "gender", "birthday", "device_os", "access_token", "social_provider", "image", "password"})
            if (!u.has(k) || u.get(k).isJsonNull()) u.addProperty(k, "");
        u.addProperty("balance", 0.0);
        u.addProperty("notifications_status", 1);
        u.addProperty("deleted", false);
        u.addProperty("created_at", now());
        users.put(u.get("id").getAsInt(), u);
        return u;
    }

    private JsonObject signIn(Req r, JsonObject u, String unknown) {
        if (u == null) throw new Fail(422, unknown);
        if (r.p("access_token") != null) u.addProperty("access_token", r.p("access_token"));
        if (r.p("device_os") != null) u.addProperty("device_os", r.p("device_os"));
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), u.get("id").getAsInt());
        u.addProperty("api_token", token.toString());
        return o("token", token.toString(), "data", user(r, u));
    }

    private JsonObject socialLogin(Req r) {
        JsonObject u = find(users, x -> str(x, "email").equalsIgnoreCase(String.valueOf(r.p("email"))));
        if (u == null) return o("errors", o("message", arr(List.of("No User With Inserted Data"))));
        u.addProperty("social_provider", r.p("social_provider"));
        return signIn(r, u, null);
    }

    private JsonObject register(Req r) {
        String phone = required(r, "phone"), email = r.p("email") == null ? "" : r.p("email"), role = required(r, "role");
        if (find(users, u -> str(u, "phone").equals(phone)) != null) throw new Fail(422, "the phone has already taken");
        if (!email.isEmpty() && find(users, u -> str(u, "email").equalsIgnoreCase(email)) != null)
            throw new Fail(422, "The email has already been taken.");
        if (!List.of("client", "driver", "merchant").contains(role)) throw new Fail(422, "The selected role is invalid.");
        JsonObject u = new JsonObject();
        for (String k : new String[]{"name", "email", "phone", "gender", "birthday", "device_os", "social_provider", "role"})
            u.addProperty(k, r.p(k));
        u.addProperty("driverStatus", r.p("driverStatus") == null ? 0 : (int) number(r.p("driverStatus"), "driverStatus"));
        addUser(u).addProperty("image", upload(r, "image"));
        return signIn(r, u, null);
    }

    private JsonObject logout(Req r) {
        JsonObject u = me(r);
        tokens.values().removeIf(id -> id == u.get("id").getAsInt());
        return o("data", userData(r, u));
    }

    private JsonObject updateProfile(Req r) {
        JsonObject u = me(r);
        String phone = r.p("phone"), email = r.p("email");
        if (phone != null && find(users, x -> x != u && str(x, "phone").equals(phone)) != null) throw new Fail(422, "the phone has already taken");
        if (email != null && !email.isEmpty() && find(users, x -> x != u && str(x, "email").equalsIgnoreCase(email)) != null)
            throw new Fail(422, "The email has already been taken.");
        for (String k : new String[]{"name", "email", "phone", "gender", "birthday", "device_os"})
            if (r.p(k) != null) u.addProperty(k, r.p(k));
        if (r.files.containsKey("image")) u.addProperty("image", upload(r, "image"));
        return o("data", "Profile updated");
    }

    private JsonObject notifying(Req r) {
        JsonObject u = me(r);
        int on = (int) number(required(r, "notifications_status"), "notifications_status");
        u.addProperty("notifications_status", on);
        return o("data", on == 1 ? "Notifications enabled" : "Notifications disabled");
    }

    private JsonObject addBalance(Req r) {
        JsonObject u = me(r);
        double amount = number(r.p("amount") != null ? r.p("amount") : required(r, "balance"), "amount");
        if (amount <= 0) throw new Fail(422, "The amount must be greater than 0.");
        u.addProperty("balance", u.get("balance").getAsDouble() + amount);
        return o("data", String.valueOf(u.get("balance").getAsDouble()));
    }

    private JsonObject joinRequest(Req r) {
        JsonObject u = me(r), request = o("user_id", u.get("id"), "created_at", now());
        for (String k : new String[]{"car_model", "car_year", "bank_account_id", "bank_account_name"}) request.addProperty(k, required(r, k));
        for (String k : new String[]{"identity", "personal", "licence", "car_licence", "car_photo", "car_photo2"}) {
            if (!r.files.containsKey(k)) throw new Fail(422, "The " + k + " field is required.");
            request.addProperty(k, upload(r, k));
        }
        joinRequests.add(request);
        if (seed.getAsJsonObject("options").get("approveCompleteJoinRequests").getAsBoolean()) u.addProperty("driverStatus", 1);
        return o("data", "Your request was sent");
    }

    private JsonObject contactUs(Req r) {
        JsonObject message = new JsonObject();
        for (String k : new String[]{"name", "phone", "email", "message"}) message.addProperty(k, required(r, k));
        contacts.add(message);
        return o("message", "Your message was sent");
    }

    private JsonObject coupon(Req r, String code) {
        JsonObject c = null;
        for (JsonElement e : seed.getAsJsonArray("coupons")) if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) c = e.getAsJsonObject();
        if (c == null || !str(c, "active").equals("1") || LocalDate.parse(str(c, "expiry_date")).isBefore(LocalDate.now()))
            return o("data", "invalid coupon", "valid", false);
        JsonObject u = caller(r);
        if (u != null) u.addProperty("coupon", c.get("id").getAsInt());
        JsonObject data = c.deepCopy();
        data.remove("code");
        return o("data", data, "valid", true);
    }

    // ---- reference data and stores --------------------------------------------------------------------------------

    JsonArray categories(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("categories")) list.add(category(r, e.getAsJsonObject()));
        return list;
    }

    JsonObject category(Req r, JsonObject c) {
        JsonObject x = c.deepCopy();
        x.addProperty("image", url(r, str(c, "image")));
        x.addProperty("date", started);
        x.addProperty("selected", false);
        return x;
    }

    private JsonArray services(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("services")) list.add(service(r, e.getAsJsonObject().get("id").getAsInt()));
        return list;
    }

    private JsonObject service(Req r, int id) {
        for (JsonElement e : seed.getAsJsonArray("services"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                JsonObject x = e.getAsJsonObject().deepCopy();
                x.addProperty("image", url(r, str(x, "image")));
                x.add("stores", new JsonArray());
                return x;
            }
        return null;
    }

    private JsonArray stamped(String name) {
        JsonArray list = seed.getAsJsonArray(name).deepCopy();
        for (JsonElement e : list) {
            e.getAsJsonObject().addProperty("created_at", started);
            e.getAsJsonObject().addProperty("updated_at", started);
        }
        return list;
    }

    private JsonObject store(int id) {
        JsonObject s = stores.get(id);
        if (s == null) throw new Fail(404, "No store " + id);
        return s;
    }

    JsonObject categoryOf(JsonObject store) {
        for (JsonElement e : seed.getAsJsonArray("categories"))
            if (e.getAsJsonObject().get("id").getAsInt() == store.get("category_id").getAsInt()) return e.getAsJsonObject();
        return seed.getAsJsonArray("categories").get(0).getAsJsonObject();
    }

    JsonArray schedule(JsonObject store) {
        JsonArray list = new JsonArray();
        JsonArray days = seed.getAsJsonArray("days");
        for (int d = 0; d < days.size(); d++)
            list.add(o("id", d + 1, "day", String.valueOf(d), "day_name_en", days.get(d).getAsJsonArray().get(0).getAsString(),
                    "day_name_ar", days.get(d).getAsJsonArray().get(1).getAsString(), "open_time", str(store, "open"), "close_time", str(store, "close")));
        return list;
    }

    /** Branches of a store; isMainAsText picks the Branches shape (is_main "0") over the Branche one (is_main 0). */
    JsonArray branches(JsonObject store, boolean isMainAsText) {
        JsonArray list = new JsonArray();
        for (JsonElement e : store.getAsJsonArray("branches")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.addProperty("lat", str(b, "lat"));
            b.addProperty("lng", str(b, "lng"));
            if (isMainAsText) b.addProperty("is_main", "0");
            else b.addProperty("is_main", 0);
            b.add("schedule", schedule(store));
            list.add(b);
        }
        return list;
    }

    private JsonObject storeFull(Req r, JsonObject s) {
        JsonObject x = new JsonObject();
        for (String k : new String[]{"id", "name_ar", "name_en", "description_ar", "description_en", "has_delivery", "discount_percent", "discount_limit"})
            x.add(k, s.get(k));
        x.addProperty("category_id", str(s, "category_id"));
        x.add("branches", branches(s, false));
        x.add("cover", o("id", s.get("id"), "path", str(s, "cover")));
        x.addProperty("date", started);
        x.addProperty("has_discount", s.get("discount_percent").getAsInt() > 0 ? 1 : 0);
        x.addProperty("image", url(r, str(s, "image")));
        x.addProperty("lat", str(s, "lat"));
        x.addProperty("lng", str(s, "lng"));
        JsonArray lists = new JsonArray();
        for (JsonElement e : s.getAsJsonArray("menu")) {
            JsonObject l = e.getAsJsonObject(), list = new JsonObject();
            for (String k : new String[]{"id", "name_ar", "name_en", "description_ar", "description_en"}) list.add(k, l.get(k));
            list.addProperty("date", started);
            list.addProperty("image", url(r, "list-" + l.get("id") + ".png"));
            JsonArray items = new JsonArray();
            for (JsonElement p : l.getAsJsonArray("products")) {
                JsonObject product = product(r, p.getAsJsonObject().get("id").getAsInt());
                product.add("addons", p.getAsJsonObject().get("addons"));
                items.add(product);
            }
            list.add("products", items);
            lists.add(list);
        }
        x.add("list", lists);
        List<JsonObject> given = filter(rates, v -> v.has("store_id") && v.get("store_id").getAsInt() == s.get("id").getAsInt());
        x.addProperty("rate", Math.round(average(given)));
        x.addProperty("rate_count", given.size());
        return x;
    }

    /** A menu product in the ProductX / ProductXX / StoreProduct shape (prices and ids as text). */
    private JsonObject product(Req r, int id) {
        JsonObject p = products.get(id), x = new JsonObject();
        for (String k : new String[]{"id", "name_ar", "name_en", "description_ar", "description_en", "price", "tax"}) x.add(k, p.get(k));
        x.addProperty("date", started);
        x.addProperty("image", url(r, "product-" + id + ".png"));
        x.addProperty("list_id", str(p, "list_id"));
        x.addProperty("store_id", str(p, "store_id"));
        return x;
    }

    private JsonObject storeRates(Req r, JsonObject s) {
        List<JsonObject> given = filter(rates, v -> v.has("store_id") && v.get("store_id").getAsInt() == s.get("id").getAsInt());
        JsonArray list = new JsonArray();
        for (JsonObject v : given)
            list.add(o("id", v.get("id"), "comment", v.get("comment"), "rate", v.get("rate").getAsDouble(), "user", person(r, users.get(v.get("by").getAsInt()), false)));
        return o("rate", average(given), "rateCount", given.size(), "rates", list);
    }

    private JsonObject saveStores(Req r) {
        int saved = 0;
        if (r.json != null && r.json.isJsonArray())
            for (JsonElement e : r.json.getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                if (find(stores, s -> str(s, "place_id").equals(str(p, "google_place_id"))) != null || str(p, "google_place_id").isEmpty()) continue;
                JsonObject s = o("id", next("store"), "place_id", str(p, "google_place_id"), "name_ar", str(p, "name_ar"), "name_en", str(p, "name_en"),
                        "description_ar", str(p, "description_ar"), "description_en", str(p, "description_en"), "vicinity", "",
                        "category_id", (int) number(str(p, "category_id").isEmpty() ? "1" : str(p, "category_id"), "category_id"),
                        "lat", number(str(p, "lat"), "lat"), "lng", number(str(p, "lng"), "lng"), "priority", 0, "has_delivery", 1,
                        "discount_percent", 0, "discount_limit", 0, "image", "", "cover", "", "photos", 1, "open", "00:00", "close", "23:59");
                s.add("branches", new JsonArray());
                s.add("menu", new JsonArray());
                stores.put(s.get("id").getAsInt(), s);
                saved++;
            }
        return o("message", saved + " stores saved");
    }

    // ---- orders ---------------------------------------------------------------------------------------------------

    private JsonObject order(int id) {
        JsonObject o = orders.get(id);
        if (o == null) throw new Fail(404, "No order " + id);
        return o;
    }

    private JsonObject createOrder(Req r) {
        JsonObject u = me(r), o = new JsonObject();
        o.addProperty("id", next("order"));
        o.addProperty("user_id", u.get("id").getAsInt());
        for (String k : new String[]{"client_lat", "client_lng", "delivering_lat", "delivering_lng"}) o.addProperty(k, number(required(r, k), k));
        int time = (int) number(required(r, "delivery_time_id"), "delivery_time_id");
        if (find(list("times"), t -> t.get("id").getAsInt() == time) == null) throw new Fail(422, "The selected delivery time id is invalid.");
        o.addProperty("delivery_time_id", time);
        String payment = required(r, "payment_type");
        if (!List.of("cash_on_delivery", "cards").contains(payment)) throw new Fail(422, "The selected payment type is invalid.");
        o.addProperty("payment_type", payment);
        o.addProperty("type", r.p("type") == null ? "general" : r.p("type"));
        o.addProperty("order_note", r.p("order_note") == null ? "" : r.p("order_note"));
        String code = r.p("coupon_code") == null ? "" : r.p("coupon_code");
        o.addProperty("coupon_code", code);
        if (!code.isEmpty()) {
            JsonObject c = coupon(r, code);
            if (!c.get("valid").getAsBoolean()) throw new Fail(422, "invalid coupon");
            o.addProperty("coupon_id", c.getAsJsonObject("data").get("id").getAsInt());
            o.addProperty("discount", number(str(c.getAsJsonObject("data"), "balance"), "balance"));
        }
        String image = "";
        if (r.p("store_id") != null) {
            JsonObject s = store((int) number(r.p("store_id"), "store_id"));
            o.addProperty("store_id", s.get("id").getAsInt());
            image = str(s, "image");
        }
        if (r.p("service_id") != null) {
            int service = (int) number(r.p("service_id"), "service_id");
            if (service(r, service) == null) throw new Fail(422, "The selected service id is invalid.");
            o.addProperty("service_id", service);
            image = str(find(list("services"), x -> x.get("id").getAsInt() == service), "image");
        }
        o.addProperty("image", image);
        o.addProperty("store_name", r.p("store_name") == null ? "" : r.p("store_name"));
        o.add("items", items(r.p("details")));
        o.addProperty("status", "pending");
        o.addProperty("paid", false);
        o.addProperty("created_at", now());
        o.addProperty("updated_at", now());
        orders.put(o.get("id").getAsInt(), o);
        if (chat != null)
            chat.toAll("newOrder", o("data", o("id", o.get("id"), "client", o.get("user_id"), "shopName", o.get("store_name"),
                    "description", o.get("order_note"), "status", "pending", "shopDestination", arr(List.of(o.get("client_lat"), o.get("client_lng"))),
                    "clientDestination", arr(List.of(o.get("delivering_lat"), o.get("delivering_lng"))))));
        return o("message", "Order created", "order", orderJson(r, o, false));
    }

    /** Reads the details field: a JSON list of {product_id, quantity, addons:[{id, quantity}]}; other text carries no products. */
    private JsonArray items(String details) {
        JsonArray items = new JsonArray();
        JsonElement parsed;
        try {
            parsed = details == null ? JsonNull.INSTANCE : GSON.fromJson(details, JsonElement.class);
        } catch (RuntimeException e) {
            return items;
        }
        if (!parsed.isJsonArray()) return items;
        for (JsonElement e : parsed.getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            int product = (int) number(str(d, "product_id"), "product_id");
            if (!products.containsKey(product)) throw new Fail(422, "The selected product id " + product + " is invalid.");
            JsonArray chosen = new JsonArray();
            if (d.has("addons"))
                for (JsonElement a : d.getAsJsonArray("addons")) {
                    int addon = (int) number(str(a.getAsJsonObject(), "id"), "addon id");
                    if (addons.containsKey(addon)) chosen.add(addon);
                }
            items.add(o("product_id", product, "quantity", Math.max(1, (int) number(d.has("quantity") ? str(d, "quantity") : "1", "quantity")), "addons", chosen));
        }
        return items;
    }

    private JsonObject listOrders(Req r) {
        List<JsonObject> list;
        if (r.query.containsKey("salesMan")) {
            int driver = (int) number(r.query.get("salesMan"), "salesMan");
            list = filter(orders.values(), o -> provider(o) == driver);
        } else {
            int me = me(r).get("id").getAsInt();
            list = filter(orders.values(), o -> o.get("user_id").getAsInt() == me || provider(o) == me);
        }
        list.sort(Comparator.comparingInt((JsonObject o) -> o.get("id").getAsInt()).reversed());
        int limit = r.query.containsKey("limit") ? (int) number(r.query.get("limit"), "limit") : list.size();
        return o("data", orderList(r, list.subList(0, Math.min(limit, list.size()))));
    }

    private JsonObject pendingOrders(Req r) {
        int me = me(r).get("id").getAsInt();
        double lat = number(required(r, "lat"), "lat"), lng = number(required(r, "lng"), "lng");
        double radius = seed.getAsJsonObject("options").get("pendingOrdersRadiusKm").getAsDouble();
        return o("data", orderList(r, filter(orders.values(), o -> str(o, "status").equals("pending") && o.get("user_id").getAsInt() != me
                && Maps.km(lat, lng, o.get("client_lat").getAsDouble(), o.get("client_lng").getAsDouble()) <= radius)));
    }

    private JsonObject sendOffer(Req r, JsonObject o) {
        JsonObject u = me(r);
        if (!List.of("driver", "merchant").contains(str(u, "role")) || u.get("driverStatus").getAsInt() != 1)
            throw new Fail(403, "Only an active driver can send offers.");
        if (o.get("user_id").getAsInt() == u.get("id").getAsInt()) throw new Fail(422, "You cannot send an offer on your own order.");
        if (!str(o, "status").equals("pending")) throw new Fail(422, "The order does not take offers any more.");
        double price = number(required(r, "price"), "price");
        if (price <= 0) throw new Fail(422, "The price must be greater than 0.");
        JsonObject f = find(offers, x -> x.get("order_id").equals(o.get("id")) && x.get("provider_id").equals(u.get("id")) && str(x, "status").equals("pending"));
        if (f == null) {
            f = o("id", next("offer"), "order_id", o.get("id"), "provider_id", u.get("id"), "status", "pending", "created_at", now());
            offers.put(f.get("id").getAsInt(), f);
        }
        f.addProperty("price", price);
        for (String k : new String[]{"latitude", "longitude", "distance"}) f.addProperty(k, r.p(k) == null ? 0.0 : number(r.p(k), k));
        notify(o.get("user_id").getAsInt(), o, "new_offer", null);
        if (chat != null)
            chat.toUser(o.get("user_id").getAsInt(), "newOffer", o("order", o("id", o.get("id"), "client", o.get("user_id")),
                    "salesMan", o("id", u.get("id")), "data", o("id", f.get("id"), "price", price, "distance", f.get("distance"))));
        return o("data", offerJson(r, f, orderJson(r, o, true)));
    }

    private JsonObject orderOffers(Req r, JsonObject o) {
        int me = me(r).get("id").getAsInt();
        boolean client = o.get("user_id").getAsInt() == me;
        JsonArray list = new JsonArray();
        for (JsonObject f : offers.values())
            if (f.get("order_id").equals(o.get("id")) && !str(f, "status").equals("rejected") && (client || f.get("provider_id").getAsInt() == me))
                list.add(offerJson(r, f, orderJson(r, o, true)));
        return o("data", list);
    }

    /** status_id 2 accepts the offer (the order gets that driver), 3 rejects it. */
    private JsonObject answerOffer(Req r, int id) {
        JsonObject f = offers.get(id), u = me(r);
        if (f == null) throw new Fail(404, "No offer " + id);
        JsonObject o = order(f.get("order_id").getAsInt());
        if (o.get("user_id").getAsInt() != u.get("id").getAsInt()) throw new Fail(403, "Only the order's client answers its offers.");
        if (!str(f, "status").equals("pending") || !str(o, "status").equals("pending")) throw new Fail(422, "The offer was already answered.");
        int status = (int) number(required(r, "status_id"), "status_id");
        if (status == 2) {
            f.addProperty("status", "accepted");
            o.addProperty("status", "accepted");
            o.addProperty("provider_id", f.get("provider_id").getAsInt());
            o.addProperty("request_id", id);
            o.addProperty("updated_at", now());
            for (JsonObject other : offers.values())
                if (other.get("order_id").equals(o.get("id")) && str(other, "status").equals("pending")) other.addProperty("status", "canceled");
            notify(f.get("provider_id").getAsInt(), o, "offer_accepted", null);
        } else if (status == 3) {
            f.addProperty("status", "rejected");
            notify(f.get("provider_id").getAsInt(), o, "offer_rejected", null);
        } else throw new Fail(422, "The selected status id is invalid.");
        return offerJson(r, f, orderJson(r, o, false));
    }

    private JsonObject changeStatus(Req r, JsonObject o) {
        if (provider(o) != me(r).get("id").getAsInt()) throw new Fail(403, "Only the order's driver changes its status.");
        String status = required(r, "status");
        int from = FLOW.indexOf(str(o, "status")), to = FLOW.indexOf(status);
        if (from < 1 || to != from + 1) throw new Fail(422, "The order cannot go from " + str(o, "status") + " to " + status + ".");
        o.addProperty("status", status);
        o.addProperty("updated_at", now());
        notify(o.get("user_id").getAsInt(), o, "status", status);
        return o("message", "Order status changed");
    }

    private JsonElement cancel(Req r, JsonObject o) {
        int me = me(r).get("id").getAsInt();
        if (me != o.get("user_id").getAsInt() && me != provider(o)) throw new Fail(403, "Only the order's client or driver cancels it.");
        if (!FLOW.contains(str(o, "status")) || str(o, "status").equals("delivered")) throw new Fail(422, "The order cannot be canceled.");
        o.addProperty("status", "canceled");
        o.addProperty("updated_at", now());
        for (JsonObject f : offers.values())
            if (f.get("order_id").equals(o.get("id")) && str(f, "status").equals("pending")) f.addProperty("status", "canceled");
        int other = me == o.get("user_id").getAsInt() ? provider(o) : o.get("user_id").getAsInt();
        if (other > 0) notify(other, o, "canceled", null);
        return GSON.toJsonTree("Order canceled");
    }

    private JsonObject bill(Req r, JsonObject o) {
        if (provider(o) != me(r).get("id").getAsInt()) throw new Fail(403, "Only the order's driver issues its bill.");
        if (!List.of("accepted", "received", "on_way", "arrived").contains(str(o, "status"))) throw new Fail(422, "The order takes no bill now.");
        double cost = number(required(r, "cost"), "cost");
        if (cost < 0) throw new Fail(422, "The cost must not be negative.");
        JsonObject b = o("cost", cost, "image", r.files.containsKey("order_image") ? upload(r, "order_image") : "");
        o.add("bill", b);
        o.addProperty("updated_at", now());
        notify(o.get("user_id").getAsInt(), o, "bill", null);
        return o("bill", billJson(r, o, false), "message", "Bill saved");
    }

    private JsonObject paid(Req r, JsonObject o) {
        if (o.get("user_id").getAsInt() != me(r).get("id").getAsInt()) throw new Fail(403, "Only the order's client pays it.");
        if (o.get("paid").getAsBoolean()) throw new Fail(422, "The order is already paid.");
        o.addProperty("paid", true);
        if (r.json != null) o.add("payment", r.json);
        o.addProperty("updated_at", now());
        return o("message", "Order paid");
    }

    /** Rates an order (the client rates its driver, the driver its client) or a store. */
    private JsonObject rate(Req r, JsonObject o, JsonObject store) {
        JsonObject u = me(r);
        double value = number(required(r, "rate"), "rate");
        if (value < 1 || value > 5) throw new Fail(422, "The rate must be between 1 and 5.");
        JsonObject v = o("id", next("rate"), "by", u.get("id"), "rate", value, "comment", r.p("comment") == null ? "" : r.p("comment"));
        if (o != null) {
            int me = u.get("id").getAsInt();
            if (me != o.get("user_id").getAsInt() && me != provider(o)) throw new Fail(403, "Only the order's client or driver rates it.");
            if (!str(o, "status").equals("delivered")) throw new Fail(422, "Only a delivered order can be rated.");
            v.add("order_id", o.get("id"));
            v.addProperty("target", me == provider(o) ? o.get("user_id").getAsInt() : provider(o));
            rates.removeIf(x -> x.has("order_id") && x.get("order_id").equals(o.get("id")) && x.get("by").equals(u.get("id")));
        } else {
            v.add("store_id", store.get("id"));
            rates.removeIf(x -> x.has("store_id") && x.get("store_id").equals(store.get("id")) && x.get("by").equals(u.get("id")));
        }
        rates.add(v);
        return o("message", "Thanks for your rating");
    }

    private JsonArray userComments(Req r) {
        int me = me(r).get("id").getAsInt();
        JsonArray list = new JsonArray();
        for (JsonObject v : rates)
            if (v.has("target") && v.get("target").getAsInt() == me)
                list.add(o("comment", v.get("comment"), "order_id", v.get("order_id"), "rate", v.get("rate")));
        return list;
    }

    private JsonObject message(Req r, JsonObject o) {
        JsonObject u = me(r);
        JsonObject m = addMessage(o, u.get("id").getAsInt(), r.p("message") == null ? "" : r.p("message"),
                r.files.containsKey("image") ? url(r, upload(r, "image")) : "");
        return o("data", o("date", m.get("date"), "id", m.get("id"), "image", m.get("image"), "latitude", 0.0, "longitude", 0.0,
                "message", m.get("message"), "user", person(r, u, true)));
    }

    /** Keeps a chat message of an order and sends it to the other side over the socket. */
    JsonObject addMessage(JsonObject o, int from, String text, String image) {
        int other = from == o.get("user_id").getAsInt() ? provider(o) : o.get("user_id").getAsInt();
        if (from != o.get("user_id").getAsInt() && from != provider(o)) throw new Fail(403, "Only the order's client or driver writes in its chat.");
        JsonObject m = o("id", next("message"), "order_id", o.get("id"), "user_id", from, "message", text, "image", image, "date", now());
        messages.add(m);
        JsonObject event = o("text", text, "orderId", o.get("id"), "user", o("_id", from), "date", m.get("date"));
        if (!image.isEmpty()) event.addProperty("image", image);
        if (chat != null && other > 0) chat.toUser(other, "newMessage", event);
        return m;
    }

    // ---- socket events ---------------------------------------------------------------------------------------------

    /** newMessage from a socket: {toId, data:{text, orderId, user:{_id}, image?}}. */
    synchronized void socketMessage(int from, JsonObject payload) {
        JsonObject data = payload.getAsJsonObject("data");
        JsonObject o = orders.get(data.get("orderId").getAsInt());
        if (o != null) addMessage(o, from, str(data, "text"), str(data, "image"));
    }

    /** currentLocation from a driver: {offerId, toId, salesManId, currentLocation:[lat,lng]}; goes on to toId. */
    synchronized void socketLocation(int from, JsonObject payload) {
        JsonObject u = users.get(from);
        JsonArray at = payload.getAsJsonArray("currentLocation");
        if (u != null) u.add("location", at);
        JsonObject f = offers.get(payload.get("offerId").getAsInt());
        int matched = f != null && f.get("provider_id").getAsInt() == from ? 1 : 0;
        if (chat != null) chat.toUser(payload.get("toId").getAsInt(), "currentLocation",
                o("location", at, "offer", o("n", matched, "nModified", matched, "ok", 1)));
    }

    /** newOffer from a driver's socket: its latest offer on that order goes to the order's client. */
    synchronized void socketOffer(int from, JsonObject payload) {
        JsonObject f = null;
        for (JsonObject x : offers.values())
            if (x.get("order_id").getAsInt() == payload.get("orderId").getAsInt() && x.get("provider_id").getAsInt() == from) f = x;
        if (f == null || chat == null) return;
        JsonObject o = orders.get(f.get("order_id").getAsInt());
        chat.toUser(o.get("user_id").getAsInt(), "newOffer", o("order", o("id", o.get("id"), "client", o.get("user_id")),
                "salesMan", o("id", from), "data", o("id", f.get("id"), "price", f.get("price"), "distance", f.get("distance"))));
    }

    /** newOrder from a client's socket: its latest pending order is announced again. */
    synchronized void socketOrder(int from) {
        JsonObject latest = null;
        for (JsonObject o : orders.values()) if (o.get("user_id").getAsInt() == from && str(o, "status").equals("pending")) latest = o;
        if (latest == null || chat == null) return;
        chat.toAll("newOrder", o("data", o("id", latest.get("id"), "client", from, "status", "pending",
                "shopDestination", arr(List.of(latest.get("client_lat"), latest.get("client_lng"))))));
    }

    // ---- notifications ---------------------------------------------------------------------------------------------

    private void notify(int userId, JsonObject order, String text, String status) {
        JsonArray t = seed.getAsJsonObject("texts").getAsJsonArray(text);
        JsonArray label = status == null ? null : seed.getAsJsonObject("statuses").getAsJsonArray(status);
        JsonObject n = o("id", next("notification"), "user_id", userId, "order_id", order.get("id"), "created_at", now(), "read", false);
        n.addProperty("en", String.format(t.get(0).getAsString(), order.get("id").getAsInt(), label == null ? "" : label.get(0).getAsString()));
        n.addProperty("ar", String.format(t.get(1).getAsString(), order.get("id").getAsInt(), label == null ? "" : label.get(1).getAsString()));
        notifications.put(n.get("id").getAsInt(), n);
    }

    private JsonObject userNotifications(Req r) {
        int me = me(r).get("id").getAsInt();
        List<JsonObject> mine = filter(notifications.values(), n -> n.get("user_id").getAsInt() == me);
        mine.sort(Comparator.comparingInt((JsonObject n) -> n.get("id").getAsInt()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject n : mine) {
            JsonObject o = orders.get(n.get("order_id").getAsInt());
            list.add(o("id", n.get("id"), "message", n.get(r.ar() ? "ar" : "en"), "order", orderJson(r, o, false), "created_at", n.get("created_at"),
                    "updated_at", n.get("created_at"), "title_ar", "تام", "title_en", "Tam", "description_ar", n.get("ar"), "description_en", n.get("en"),
                    "link", "", "image", url(r, str(o, "image"))));
        }
        return o("data", list);
    }

    private JsonObject adminNotifications(Req r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("admin_notifications")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            n.add("message", n.get(r.ar() ? "description_ar" : "description_en"));
            n.addProperty("image", url(r, str(n, "image")));
            n.addProperty("created_at", started);
            n.addProperty("updated_at", started);
            list.add(n);
        }
        return o("data", list);
    }

    private JsonElement deleteNotifications(Req r, int id) {
        int me = me(r).get("id").getAsInt();
        if (id != 0 && (!notifications.containsKey(id) || notifications.get(id).get("user_id").getAsInt() != me))
            throw new Fail(404, "No notification " + id);
        notifications.values().removeIf(n -> n.get("user_id").getAsInt() == me && (id == 0 || n.get("id").getAsInt() == id));
        return GSON.toJsonTree(id == 0 ? "All notifications deleted" : "Notification deleted");
    }

    private JsonElement readNotification(Req r, int id) {
        JsonObject n = notifications.get(id);
        if (n == null || n.get("user_id").getAsInt() != me(r).get("id").getAsInt()) throw new Fail(404, "No notification " + id);
        n.addProperty("read", true);
        return GSON.toJsonTree("Notification read");
    }

    // ---- rendering in the app's model shapes -----------------------------------------------------------------------

    /** LoginModel.data: the User model, with the aliases the social login screen reads (type, username, img, birthYear). */
    private JsonObject user(Req r, JsonObject u) {
        JsonObject x = userData(r, u);
        int id = u.get("id").getAsInt();
        x.addProperty("rate", rateOf(id));
        x.addProperty("driverStatus", u.get("driverStatus").getAsInt());
        x.addProperty("deleted", u.get("deleted").getAsBoolean());
        x.addProperty("type", str(u, "role"));
        x.addProperty("username", str(u, "name"));
        x.addProperty("img", x.get("image").getAsString());
        x.addProperty("birthYear", str(u, "birthday"));
        x.addProperty("createdAt", str(u, "created_at"));
        x.addProperty("updatedAt", now());
        x.addProperty("hasCoupon", u.has("coupon"));
        x.addProperty("coupon", u.has("coupon") ? u.get("coupon").getAsInt() : 0);
        x.addProperty("notif", u.get("notifications_status").getAsInt() == 1);
        x.addProperty("language", r.ar() ? "ar" : "en");
        return x;
    }

    /** The UserData model (profile_data): rate is a whole number here. */
    private JsonObject userData(Req r, JsonObject u) {
        int id = u.get("id").getAsInt();
        JsonObject x = new JsonObject();
        for (String k : new String[]{"id", "name", "email", "phone", "gender", "birthday", "device_os", "access_token", "role", "social_provider", "balance", "notifications_status"})
            x.add(k, u.get(k));
        x.addProperty("api_token", str(u, "api_token"));
        x.addProperty("image", url(r, str(u, "image")));
        x.addProperty("active", true);
        double income = 0;
        for (JsonObject o : orders.values())
            if (provider(o) == id && str(o, "status").equals("delivered")) income += offers.get(o.get("request_id").getAsInt()).get("price").getAsDouble();
        x.addProperty("income", income);
        x.addProperty("orders_count", filter(orders.values(), o -> o.get("user_id").getAsInt() == id).size());
        x.addProperty("order_delivering_count", filter(orders.values(), o -> provider(o) == id).size());
        x.addProperty("rate", Math.round(rateOf(id)));
        return x;
    }

    /** The User_ / Provider / User0 shape; wholeRate gives the Int rate of User0. */
    JsonObject person(Req r, JsonObject u, boolean wholeRate) {
        if (u == null) return null;
        int id = u.get("id").getAsInt();
        return o("balance", u.get("balance"), "id", id, "image", url(r, str(u, "image")), "name", str(u, "name"), "phone", str(u, "phone"),
                "rate", wholeRate ? (Object) Math.round(rateOf(id)) : (Object) rateOf(id));
    }

    private double rateOf(int userId) {
        return average(filter(rates, v -> v.has("target") && v.get("target").getAsInt() == userId));
    }

    private JsonArray orderList(Req r, List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(orderJson(r, o, false));
        return a;
    }

    /** OrderData (money as Double) or, with whole, the Order model of the offers (money as Int). */
    private JsonObject orderJson(Req r, JsonObject o, boolean whole) {
        if (o == null) return null;
        JsonObject x = new JsonObject();
        for (String k : new String[]{"id", "client_lat", "client_lng", "delivering_lat", "delivering_lng", "order_note", "paid", "payment_type",
                "store_name", "type", "created_at", "updated_at", "coupon_code"})
            x.add(k, o.get(k));
        x.addProperty("coupon_id", o.has("coupon_id") ? o.get("coupon_id").getAsString() : "");
        x.add("delivery_time", find(list("times"), t -> t.get("id").equals(o.get("delivery_time_id"))));
        double subTotal = 0, tax = 0;
        JsonArray details = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject(), p = products.get(item.get("product_id").getAsInt());
            double unit = p.get("price").getAsDouble();
            for (JsonElement a : item.getAsJsonArray("addons")) unit += addons.get(a.getAsInt()).get("price").getAsDouble();
            subTotal += unit * item.get("quantity").getAsInt();
            tax += unit * p.get("tax").getAsDouble() / 100 * item.get("quantity").getAsInt();
            details.add(o("id", details.size() + 1, "product", product(r, p.get("id").getAsInt()), "quantity", item.get("quantity")));
        }
        x.add("details", details);
        x.addProperty("sub_total", money(subTotal, whole));
        x.addProperty("tax", money(tax, whole));
        x.addProperty("price", money(subTotal + tax, whole));
        x.addProperty("image", url(r, str(o, "image")));
        x.addProperty("status_slug", str(o, "status"));
        x.addProperty("status", label(r, str(o, "status")));
        if (o.has("store_id")) x.add("store_id", o.get("store_id"));
        if (o.has("service_id")) x.add("service", service(r, o.get("service_id").getAsInt()));
        x.add("user", person(r, users.get(o.get("user_id").getAsInt()), false));
        if (provider(o) > 0) x.add("provider", person(r, users.get(provider(o)), false));
        if (o.has("request_id")) {
            JsonObject f = offers.get(o.get("request_id").getAsInt());
            x.add("request", o("id", f.get("id"), "price", f.get("price"), "distance", f.get("distance"), "rate", rateOf(provider(o)), "status", label(r, str(f, "status"))));
        }
        if (o.has("bill")) x.add("bill", billJson(r, o, whole));
        return x;
    }

    /** Bill / NotificationBill: goods cost, the accepted delivery price, the coupon discount and their total. */
    private JsonObject billJson(Req r, JsonObject o, boolean whole) {
        JsonObject b = o.getAsJsonObject("bill");
        double cost = b.get("cost").getAsDouble(), delivery = offers.get(o.get("request_id").getAsInt()).get("price").getAsDouble();
        double discount = Math.min(o.has("discount") ? o.get("discount").getAsDouble() : 0, cost + delivery);
        JsonArray products = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            products.add(o("id", products.size() + 1, "product", product(r, item.get("product_id").getAsInt()), "quantity", item.get("quantity")));
        }
        return o("order_id", o.get("id"), "total_order_cost", money(cost, whole), "delivery_cost", money(delivery, whole),
                "discount", money(discount, whole), "grand_total", money(cost + delivery - discount, whole),
                "image", str(b, "image").isEmpty() ? "" : url(r, str(b, "image")), "products", products);
    }

    private JsonObject offerJson(Req r, JsonObject f, JsonObject order) {
        int driver = f.get("provider_id").getAsInt();
        return o("id", f.get("id"), "price", f.get("price"), "distance", f.get("distance"), "rate", rateOf(driver),
                "status", label(r, str(f, "status")), "provider", person(r, users.get(driver), false), "order", order);
    }

    private String label(Req r, String status) {
        return seed.getAsJsonObject("statuses").getAsJsonArray(status).get(r.ar() ? 1 : 0).getAsString();
    }

    // ---- images ------------------------------------------------------------------------------------------------------

    /** Keeps an uploaded file and gives back its image name (served under /images/). */
    private String upload(Req r, String part) {
        byte[] data = r.files.get(part);
        if (data == null || data.length == 0) return "";
        String name = "upload-" + next("upload") + ".png";
        uploads.put(name, data);
        return name;
    }

    synchronized byte[] image(String name) {
        byte[] data = uploads.get(name);
        return data != null ? data : ReplacementServer.png(name, 240, 240);
    }

    static String url(Req r, String name) {
        return name == null || name.isEmpty() || name.startsWith("http") ? String.valueOf(name == null ? "" : name) : r.base + "images/" + name;
    }

    // ---- helpers -----------------------------------------------------------------------------------------------------

    private JsonObject me(Req r) {
        JsonObject u = caller(r);
        if (u == null) throw new Fail(401, "Unauthenticated.");
        return u;
    }

    private JsonObject caller(Req r) {
        Integer id = r.bearer != null ? tokens.get(r.bearer) : null;
        if (id == null && r.query.get("api_token") != null) id = tokens.get(r.query.get("api_token"));
        return id == null ? null : users.get(id);
    }

    private static int provider(JsonObject o) {
        return o.has("provider_id") ? o.get("provider_id").getAsInt() : 0;
    }

    private int next(String kind) {
        return ids.merge(kind, kind.equals("store") ? stores.keySet().stream().max(Integer::compare).orElse(0) + 1 : 1, (a, b) -> a + 1);
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(name)) list.add(e.getAsJsonObject());
        return list;
    }

    private static String required(Req r, String name) {
        String v = r.p(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(422, "The " + name + " field is required.");
        return v.trim();
    }

    static double number(String v, String name) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            throw new Fail(422, "The " + name + " must be a number.");
        }
    }

    private static Number money(double v, boolean whole) {
        return whole ? (Number) Math.round(v) : (Number) (Math.round(v * 100) / 100.0);
    }

    private static double average(List<JsonObject> given) {
        return given.stream().mapToDouble(v -> v.get("rate").getAsDouble()).average().orElse(0);
    }

    static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString();
    }

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(STAMP);
    }

    static <T> T find(Map<Integer, T> map, Predicate<T> test) {
        return find(map.values(), test);
    }

    static <T> T find(Iterable<T> items, Predicate<T> test) {
        for (T t : items) if (test.test(t)) return t;
        return null;
    }

    static List<JsonObject> filter(Iterable<JsonObject> items, Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : items) if (test.test(t)) list.add(t);
        return list;
    }

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject o(Object... pairs) {
        JsonObject x = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            if (pairs[i + 1] != null) x.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
        return x;
    }

    static JsonArray arr(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object i : items) a.add(i instanceof JsonElement ? (JsonElement) i : GSON.toJsonTree(i));
        return a;
    }
}
