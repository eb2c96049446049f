// Stands in for the Google Places web API (nearby and keyword search, details, photos) and the Directions API, over the seeded stores.
package replacementserver;

import static replacementserver.Backend.arr;
import static replacementserver.Backend.d;
import static replacementserver.Backend.num;
import static replacementserver.Backend.o;
import static replacementserver.Backend.put;
import static replacementserver.Backend.s;

import com.google.gson.*;

import java.time.*;
import java.time.format.*;
import java.util.*;

import replacementserver.ReplacementServer.Fail;
import replacementserver.ReplacementServer.Req;

/** Places answers come from Backend's stores; a next_page_token hands out the rest of an earlier result list. */
final class Maps {
    private final Backend backend;
    private final Map<String, List<JsonObject>> pages = new HashMap<>();

    Maps(Backend backend) {
        this.backend = backend;
    }

    /**
     * No key parameter is read here, while Google's web services answer REQUEST_DENIED without a
     * valid API key.
     */
    JsonElement handle(Req r) {
        synchronized (backend) {
            switch (r.path) {
                case "/maps/api/place/nearbysearch/json": return nearby(r);
                case "/maps/api/place/details/json": return details(r);
                case "/maps/api/directions/json": return directions(r);
                default: throw new Fail(404, "Not found: " + r.path);
            }
        }
    }

    /** Nearby search by location, radius (m), type and keyword, nearest first; pagetoken gives the next page of an earlier search. */
    private JsonObject nearby(Req r) {
        // A next_page_token works at once here and only once, because remove drops it. Google
        // answers INVALID_REQUEST for a new token until it becomes valid a short time after being
        // issued.
        List<JsonObject> found = r.query.containsKey("pagetoken") ? pages.remove(r.query.get("pagetoken")) : new ArrayList<>();
        double[] at = point(r.query.get("location"));
        if (found == null || !r.query.containsKey("pagetoken") && at == null) return o("html_attributions", new JsonArray(), "results", new JsonArray(), "status", "INVALID_REQUEST");
        if (!r.query.containsKey("pagetoken")) {
            // A missing radius is taken as 50000 m here. Google's nearby search answers
            // INVALID_REQUEST unless radius or rankby=distance is given.
            double radius = num(r.query.getOrDefault("radius", "50000"));
            String type = r.query.getOrDefault("type", ""), keyword = r.query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            for (JsonObject store : backend.stores.values()) {
                JsonObject category = backend.categoryOf(store);
                String words = String.join(" ", s(store, "name_ar"), s(store, "name_en"), s(store, "description_ar"), s(store, "description_en"),
                        s(category, "name_ar"), s(category, "name_en"), s(category, "type")).toLowerCase(Locale.ROOT);
                double km = km(at[0], at[1], d(store, "lat"), d(store, "lng"));
                if (km * 1000 <= radius && (type.isEmpty() || type.equals(s(category, "type"))) && words.contains(keyword))
                    found.add(place(r, store, km));
            }
            // Results always come nearest first here. Google ranks them by prominence unless
            // rankby=distance is asked for.
            found.sort(Comparator.comparingDouble(p -> d(p, "distance")));
        }
        // The page size comes from the seed's options here. Google returns at most 20 results per
        // page.
        int size = backend.seed.getAsJsonObject("options").get("placesPageSize").getAsInt();
        String next = null;
        if (found.size() > size) pages.put(next = UUID.randomUUID().toString(), new ArrayList<>(found.subList(size, found.size())));
        return o("html_attributions", new JsonArray(), "results", arr(found.subList(0, Math.min(size, found.size()))),
                "status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "next_page_token", next);
    }

    /** A search result as PlaceResult, with the backend's store fields (store_id, cover, branches, priority, category). */
    private JsonObject place(Req r, JsonObject store, double km) {
        JsonObject category = backend.category(r, backend.categoryOf(store));
        category.remove("selected");
        return put(common(r, store), "id", s(store, "place_id"), "reference", s(store, "place_id"), "photo", Backend.url(r, s(store, "image")),
                "scope", s(store, r.ar() ? "description_ar" : "description_en"), "distance", km, "store_id", store.get("id"),
                "branches", backend.branches(store, true), "priority", store.get("priority"), "cover", s(store, "cover"), "category", category);
    }

    /** The fields that search results and details share. */
    private JsonObject common(Req r, JsonObject store) {
        JsonArray photos = new JsonArray();
        for (int n = 1; n <= store.get("photos").getAsInt(); n++)
            photos.add(o("height", 300 + 60 * n, "width", 400, "html_attributions", new JsonArray(), "photo_reference", s(store, "place_id") + "-photo-" + n));
        return o("place_id", s(store, "place_id"), "name", s(store, r.ar() ? "name_ar" : "name_en"), "vicinity", s(store, "vicinity"),
                "geometry", o("location", o("lat", store.get("lat"), "lng", store.get("lng"))), "photos", photos, "opening_hours", o("open_now", openNow(store)),
                "types", arr(List.of(s(backend.categoryOf(store), "type"), "point_of_interest", "establishment")));
    }

    /** Place details for the Places SDK replacement: {"result":{...},"status":"OK"}, hours as weekday_text. */
    private JsonObject details(Req r) {
        JsonObject store = Backend.find(backend.stores.values(), x -> s(x, "place_id").equals(r.query.get("place_id")));
        if (store == null) return o("status", "NOT_FOUND");
        JsonArray week = new JsonArray();
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        for (DayOfWeek day : DayOfWeek.values())
            week.add(day.getDisplayName(TextStyle.FULL, Locale.US) + ": " + LocalTime.parse(s(store, "open")).format(clock) + " – "
                    + LocalTime.parse(s(store, "close")).format(clock));
        JsonObject result = put(common(r, store), "formatted_address", s(store, "vicinity"));
        result.getAsJsonObject("opening_hours").add("weekday_text", week);
        return o("result", result, "status", "OK");
    }

    /** The PNG of a photo_reference at its listed size, scaled down to maxwidth / maxheight. */
    byte[] photo(Req r) {
        String ref = String.valueOf(r.query.get("photo_reference"));
        int n;
        synchronized (backend) {
            JsonObject store = Backend.find(backend.stores.values(), x -> ref.startsWith(s(x, "place_id") + "-photo-"));
            n = store == null ? 0 : (int) num(ref.substring(ref.lastIndexOf('-') + 1));
            if (store == null || n < 1 || n > store.get("photos").getAsInt()) throw new Fail(404, "No photo " + ref);
        }
        int width = 400, height = 300 + 60 * n;
        // A missing maxwidth and maxheight each default to 1600 here. Google's photo request fails
        // unless at least one of them is given.
        double scale = Math.min(1, Math.min(num(r.query.getOrDefault("maxwidth", "1600")) / width, num(r.query.getOrDefault("maxheight", "1600")) / height));
        return ReplacementServer.png(ref, (int) Math.round(width * scale), (int) Math.round(height * scale));
    }

    /** A route along the grid, east or west to the destination's longitude and then north or south to it, driven at 40 km/h. */
    private JsonObject directions(Req r) {
        double[] from = point(r.query.get("origin")), to = point(r.query.get("destination"));
        if (from == null || to == null) return o("geocoded_waypoints", new JsonArray(), "routes", new JsonArray(), "status", "NOT_FOUND");
        double[] corner = {from[0], to[1]};
        int metres = (int) Math.round((km(from[0], from[1], corner[0], corner[1]) + km(corner[0], corner[1], to[0], to[1])) * 1000);
        JsonObject leg = o("distance", o("text", String.format(Locale.US, "%.1f km", metres / 1000.0), "value", metres),
                "duration", o("text", Math.max(1, Math.round(metres / 666.7)) + " mins", "value", Math.round(metres / 11.11)),
                "start_address", r.query.get("origin"), "end_address", r.query.get("destination"), "start_location", o("lat", from[0], "lng", from[1]),
                "end_location", o("lat", to[0], "lng", to[1]), "steps", new JsonArray(), "traffic_speed_entry", new JsonArray(), "via_waypoint", new JsonArray());
        JsonObject bounds = o("northeast", o("lat", Math.max(from[0], to[0]), "lng", Math.max(from[1], to[1])),
                "southwest", o("lat", Math.min(from[0], to[0]), "lng", Math.min(from[1], to[1])));
        return o("geocoded_waypoints", new JsonArray(), "status", "OK", "routes", arr(List.of(o("bounds", bounds, "legs", arr(List.of(leg)),
                "overview_polyline", o("points", polyline(from, corner, to)), "summary", "Grid route", "copyrights", "", "warnings", new JsonArray()))));
    }

    /** Google's encoded polyline: zig-zag deltas of 1e-5 degrees, in 5-bit groups offset by 63. */
    static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; v >= 0x20; v >>= 5) out.append((char) ((0x20 | (v & 0x1f)) + 63));
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] point(String text) {
        String[] parts = String.valueOf(text).split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Open now in the seed's time zone; a closing time before the opening one runs past midnight, 23:59 to the day's end. */
    private boolean openNow(JsonObject store) {
        LocalTime now = LocalTime.now(ZoneId.of(backend.seed.getAsJsonObject("options").get("timeZone").getAsString()));
        LocalTime open = LocalTime.parse(s(store, "open")), close = LocalTime.parse(s(store, "close"));
        if (close.equals(LocalTime.of(23, 59))) close = LocalTime.MAX;
        return close.isAfter(open) ? !now.isBefore(open) && now.isBefore(close) : !now.isBefore(open) || now.isBefore(close);
    }
}
