// Stands in for the Google Places web API (nearby/keyword search, details, photos) and the Directions API, over the seeded stores.
package replacementserver;

import static replacementserver.Backend.arr;
import static replacementserver.Backend.number;
import static replacementserver.Backend.o;
import static replacementserver.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import replacementserver.ReplacementServer.Fail;
import replacementserver.ReplacementServer.Req;

/** Places answers are built from the stores of Backend; next_page_token hands out the rest of a result list. */
final class Maps {
    private final Backend backend;
    private final Map<String, List<JsonObject>> pages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Maps(Backend backend) {
        this.backend = backend;
    }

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

    /** Nearby search by location, radius (m), type and keyword; pagetoken gives the next page of an earlier search. */
    private JsonObject nearby(Req r) {
        List<JsonObject> found;
        String token = r.query.get("pagetoken");
        if (token != null) {
            found = pages.remove(token);
            if (found == null) return o("html_attributions", new JsonArray(), "results", new JsonArray(), "status", "INVALID_REQUEST");
        } else {
            double[] at = point(r.query.get("location"));
            if (at == null) return o("html_attributions", new JsonArray(), "results", new JsonArray(), "status", "INVALID_REQUEST");
            double radius = r.query.containsKey("radius") ? number(r.query.get("radius"), "radius") : 50000;
            String type = r.query.getOrDefault("type", ""), keyword = r.query.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            found = new ArrayList<>();
            for (JsonObject s : backend.stores.values()) {
                JsonObject category = backend.categoryOf(s);
                String words = (str(s, "name_ar") + " " + str(s, "name_en") + " " + str(s, "description_ar") + " " + str(s, "description_en") + " "
                        + str(category, "name_ar") + " " + str(category, "name_en") + " " + str(category, "type")).toLowerCase(Locale.ROOT);
                double km = km(at[0], at[1], s.get("lat").getAsDouble(), s.get("lng").getAsDouble());
                if (km * 1000 <= radius && (type.isEmpty() || type.equals("all") || type.equals(str(category, "type"))) && words.contains(keyword))
                    found.add(place(r, s, km));
            }
            found.sort(Comparator.comparingDouble(p -> p.get("distance").getAsDouble()));
        }
        int size = backend.seed.getAsJsonObject("options").get("placesPageSize").getAsInt();
        JsonObject answer = o("html_attributions", new JsonArray(), "results", arr(found.subList(0, Math.min(size, found.size()))),
                "status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        if (found.size() > size) {
            String next = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            pages.put(next, new ArrayList<>(found.subList(size, found.size())));
            answer.addProperty("next_page_token", next);
        }
        return answer;
    }

    /** A search result in the PlaceResult shape, with the backend store fields (store_id, cover, branches, category). */
    private JsonObject place(Req r, JsonObject s, double km) {
        JsonObject location = o("lat", s.get("lat"), "lng", s.get("lng"));
        JsonObject category = backend.category(r, backend.categoryOf(s));
        category.remove("selected");
        return o("geometry", o("location", location), "photo", Backend.url(r, str(s, "image")), "id", str(s, "place_id"),
                "name", str(s, r.ar() ? "name_ar" : "name_en"), "opening_hours", o("open_now", openNow(s)), "photos", photos(s),
                "place_id", str(s, "place_id"), "reference", str(s, "place_id"), "scope", str(s, r.ar() ? "description_ar" : "description_en"),
                "types", arr(List.of(str(category, "type"), "point_of_interest", "establishment")), "vicinity", str(s, "vicinity"),
                "distance", km, "store_id", s.get("id"), "branches", backend.branches(s, true), "priority", s.get("priority"),
                "cover", str(s, "cover"), "category", category);
    }

    private JsonArray photos(JsonObject s) {
        JsonArray list = new JsonArray();
        for (int i = 1; i <= s.get("photos").getAsInt(); i++)
            list.add(o("height", 300 + 60 * i, "width", 400, "html_attributions", new JsonArray(), "photo_reference", str(s, "place_id") + "-photo-" + i));
        return list;
    }

    /** Place details for the Places SDK replacement: {"result":{...},"status":"OK"}. */
    private JsonObject details(Req r) {
        JsonObject s = Backend.find(backend.stores, x -> str(x, "place_id").equals(r.query.get("place_id")));
        if (s == null) return o("status", "NOT_FOUND");
        JsonArray week = new JsonArray();
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        for (DayOfWeek day : DayOfWeek.values())
            week.add(day.getDisplayName(TextStyle.FULL, Locale.US) + ": " + LocalTime.parse(str(s, "open")).format(clock) + " – "
                    + LocalTime.parse(str(s, "close")).format(clock));
        return o("result", o("place_id", str(s, "place_id"), "name", str(s, r.ar() ? "name_ar" : "name_en"), "vicinity", str(s, "vicinity"),
                "formatted_address", str(s, "vicinity"), "geometry", o("location", o("lat", s.get("lat"), "lng", s.get("lng"))),
                "types", arr(List.of(str(backend.categoryOf(s), "type"), "point_of_interest", "establishment")),
                "opening_hours", o("open_now", openNow(s), "weekday_text", week), "photos", photos(s)), "status", "OK");
    }

    /** The photo of a photo_reference as a PNG of its listed size, scaled down to maxwidth/maxheight when given. */
    byte[] photo(Req r) {
        String ref = String.valueOf(r.query.get("photo_reference"));
        int width, height;
        synchronized (backend) {
            JsonObject photo = null;
            for (JsonObject s : backend.stores.values())
                for (JsonElement p : photos(s)) if (str(p.getAsJsonObject(), "photo_reference").equals(ref)) photo = p.getAsJsonObject();
            if (photo == null) throw new Fail(404, "No photo " + ref);
            width = photo.get("width").getAsInt();
            height = photo.get("height").getAsInt();
        }
        double scale = Math.min(1, Math.min(number(r.query.getOrDefault("maxwidth", "1600"), "maxwidth") / width,
                number(r.query.getOrDefault("maxheight", "1600"), "maxheight") / height));
        return ReplacementServer.png(ref, (int) Math.round(width * scale), (int) Math.round(height * scale));
    }

    /** A route along the grid: first east/west to the destination's longitude, then north/south to it. */
    private JsonObject directions(Req r) {
        double[] from = point(r.query.get("origin")), to = point(r.query.get("destination"));
        if (from == null || to == null) return o("geocoded_waypoints", new JsonArray(), "routes", new JsonArray(), "status", "NOT_FOUND");
        double[] corner = {from[0], to[1]};
        JsonArray steps = new JsonArray();
        steps.add(step(from, corner, to[1] >= from[1] ? "Head east" : "Head west", ""));
        steps.add(step(corner, to, to[0] >= from[0] ? "Turn left to the north" : "Turn right to the south", to[0] >= from[0] ? "turn-left" : "turn-right"));
        int metres = steps.get(0).getAsJsonObject().getAsJsonObject("distance").get("value").getAsInt()
                + steps.get(1).getAsJsonObject().getAsJsonObject("distance").get("value").getAsInt();
        JsonObject leg = o("distance", distance(metres), "duration", duration(metres), "start_address", r.query.get("origin"),
                "end_address", r.query.get("destination"), "start_location", latLng(from), "end_location", latLng(to), "steps", steps,
                "traffic_speed_entry", new JsonArray(), "via_waypoint", new JsonArray());
        JsonObject bounds = o("northeast", o("lat", Math.max(from[0], to[0]), "lng", Math.max(from[1], to[1])),
                "southwest", o("lat", Math.min(from[0], to[0]), "lng", Math.min(from[1], to[1])));
        JsonObject waypoint = o("geocoder_status", "OK", "place_id", "", "types", arr(List.of("street_address")));
        return o("geocoded_waypoints", arr(List.of(waypoint, waypoint)), "routes", arr(List.of(o("bounds", bounds, "copyrights", "Replacement server",
                "legs", arr(List.of(leg)), "overview_polyline", o("points", polyline(from, corner, to)), "summary", "Grid route",
                "warnings", new JsonArray(), "waypoint_order", new JsonArray()))), "status", "OK");
    }

    private JsonObject step(double[] a, double[] b, String text, String maneuver) {
        int metres = (int) Math.round(km(a[0], a[1], b[0], b[1]) * 1000);
        return o("distance", distance(metres), "duration", duration(metres), "start_location", latLng(a), "end_location", latLng(b),
                "html_instructions", text, "maneuver", maneuver, "polyline", o("points", polyline(a, b)), "travel_mode", "DRIVING");
    }

    private static JsonObject distance(int metres) {
        return o("text", String.format(Locale.US, "%.1f km", metres / 1000.0), "value", metres);
    }

    /** Driving at 40 km/h. */
    private static JsonObject duration(int metres) {
        int seconds = (int) Math.round(metres / (40 / 3.6));
        return o("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds);
    }

    private static JsonObject latLng(double[] p) {
        return o("lat", p[0], "lng", p[1]);
    }

    /** Google's encoded polyline format: zig-zag deltas of 1e-5 degrees in 5-bit groups offset by 63. */
    static String polyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] point(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the store is open now in the seed's time zone; a closing time before the opening one runs past midnight. */
    private boolean openNow(JsonObject s) {
        LocalTime now = LocalTime.now(ZoneId.of(backend.seed.getAsJsonObject("options").get("timeZone").getAsString()));
        LocalTime open = LocalTime.parse(str(s, "open")), close = LocalTime.parse(str(s, "close"));
        if (close.equals(LocalTime.of(23, 59))) close = LocalTime.MAX;
        return close.isAfter(open) ? !now.isBefore(open) && now.isBefore(close) : !now.isBefore(open) || now.isBefore(close);
    }
}
