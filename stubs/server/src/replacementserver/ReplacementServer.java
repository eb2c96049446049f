// Stands in for the app's backend, the Google Places/Directions web APIs and the socket.io chat server, on this machine.
package replacementserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * One process, two ports: HTTP on 8089 (REST API under /api/, Places and Directions under /maps/api/, images under
 * /images/) and socket.io (namespace /chat) on 8090. State lives in memory, seeded from stubs/server/seed.json.
 */
public final class ReplacementServer {
    public static final int HTTP_PORT = 8089, SOCKET_PORT = 8090;
    static final Gson GSON = new Gson();
    private static boolean started, serving;

    private ReplacementServer() {
    }

    /** Starts both servers once; a later call, or a call while another process holds the ports, does nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            JsonObject seed = GSON.fromJson(Files.readString(seedFile(), StandardCharsets.UTF_8), JsonElement.class).getAsJsonObject();
            Backend backend = new Backend(seed);
            Maps maps = new Maps(backend);
            HttpServer http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
            http.createContext("/", ex -> serve(backend, maps, ex));
            http.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "replacement-http");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            backend.chat = new Chat(backend, SOCKET_PORT);
            serving = true;
            System.out.println("Replacement server: http://localhost:" + HTTP_PORT + "/ and socket.io http://localhost:" + SOCKET_PORT + "/chat");
        } catch (BindException e) {
            System.out.println("Replacement server: port " + HTTP_PORT + " is taken, so one already runs on this machine");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (serving) Thread.currentThread().join();
    }

    private static Path seedFile() {
        String given = System.getProperty("replacementserver.seed");
        if (given != null) return Paths.get(given);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path seed = dir.resolve("stubs/server/seed.json");
            if (Files.exists(seed)) return seed;
        }
        throw new IllegalStateException("stubs/server/seed.json not found from " + Paths.get("").toAbsolutePath());
    }

    /** An error answer: the status and the message the app reads from {"errors":[{"message":...}]}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One parsed request: path, query, form or multipart fields, uploaded files, JSON body and headers. */
    static final class Req {
        String method, path, base, locale, bearer;
        final Map<String, String> query = new HashMap<>(), form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonElement json;

        /** A field from the form or multipart body, then the JSON body, then the query string. */
        String p(String name) {
            if (form.containsKey(name)) return form.get(name);
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has(name)
                    && !json.getAsJsonObject().get(name).isJsonNull())
                return json.getAsJsonObject().get(name).getAsString();
            return query.get(name);
        }

        boolean ar() {
            return locale != null && locale.contains("ar");
        }
    }

    private static void serve(Backend backend, Maps maps, HttpExchange ex) {
        try {
            Req r = parse(ex);
            int status = 200;
            byte[] out;
            String type = "application/json; charset=utf-8";
            try {
                if (r.path.startsWith("/images/")) {
                    out = backend.image(r.path.substring(8));
                    type = "image/png";
                } else if (r.path.equals("/maps/api/place/photo")) {
                    // The photo bytes are answered directly here, with status 200 and type
                    // image/png, whereas the Google Places photo endpoint replies with a redirect
                    // to the image.
                    out = maps.photo(r);
                    type = "image/png";
                } else {
                    JsonElement answer;
                    if (r.path.startsWith("/api/")) answer = backend.handle(r, r.path.substring(5).replaceAll("/+$", ""));
                    else answer = maps.handle(r);
                    out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                }
            } catch (RuntimeException e) {
                status = e instanceof Fail ? ((Fail) e).status : 500;
                if (status == 500) e.printStackTrace();
                out = ("{\"errors\":[{\"message\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}]}").getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "localhost:" + HTTP_PORT) + "/";
        r.locale = ex.getRequestHeaders().getFirst("locale");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) r.bearer = auth.substring(7).trim();
        decode(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
        else if (type.startsWith("application/x-www-form-urlencoded")) decode(new String(body, StandardCharsets.UTF_8), r.form);
        else if (body.length > 0) r.json = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
        return r;
    }

    private static void decode(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the others to form. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            int start = at + mark.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, mark, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) r.files.put(name, content);
            else r.form.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A solid-colour PNG whose colour follows the name, so each image looks the same every time. */
    static byte[] png(String name, int width, int height) {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        var g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static {
        System.setProperty("java.awt.headless", "true");
    }
}
