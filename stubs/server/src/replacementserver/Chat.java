// Stands in for the socket.io server that utils/SocketService.kt joins (namespace /chat, user id in the query), on netty-socketio.
package replacementserver;

import static replacementserver.ReplacementServer.GSON;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.*;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Keeps the connected sockets by user id and sends the server's events to the users they concern. */
final class Chat {
    private final SocketIONamespace chat;
    private final Map<Integer, Set<SocketIOClient>> byUser = new ConcurrentHashMap<>();

    Chat(Backend backend, int port) {
        Configuration config = new Configuration();
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(config);
        chat = server.addNamespace("/chat");
        chat.addConnectListener(c -> byUser.computeIfAbsent(userOf(c), k -> ConcurrentHashMap.newKeySet()).add(c));
        chat.addDisconnectListener(c -> byUser.getOrDefault(userOf(c), Set.of()).remove(c));
        on("active", (c, data) -> c.sendEvent("active", java(Backend.o("userId", data.get("userId"),
                "active", !byUser.getOrDefault(Integer.parseInt(data.get("userId").getAsString()), Set.of()).isEmpty()))));
        on("newMessage", (c, data) -> backend.socketMessage(userOf(c), data));
        on("currentLocation", (c, data) -> backend.socketLocation(userOf(c), data));
        on("newOffer", (c, data) -> backend.socketOffer(userOf(c), data));
        on("newOrder", (c, data) -> backend.socketOrder(userOf(c)));
        try {
            server.start();
        } catch (Exception e) {
            System.out.println("Replacement server: socket.io port " + port + " is not free: " + e);
        }
    }

    private void on(String event, BiConsumer<SocketIOClient, JsonObject> handler) {
        chat.addEventListener(event, Object.class, (client, data, ack) -> {
            try {
                handler.accept(client, GSON.toJsonTree(data).getAsJsonObject());
            } catch (RuntimeException e) {
                System.out.println("Replacement server: " + event + " dropped: " + e.getMessage());
            }
        });
    }

    private static int userOf(SocketIOClient client) {
        try {
            return Integer.parseInt(client.getHandshakeData().getSingleUrlParam("id"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    void toUser(int userId, String event, JsonObject payload) {
        for (SocketIOClient c : byUser.getOrDefault(userId, Set.of())) c.sendEvent(event, java(payload));
    }

    void toAll(String event, JsonObject payload) {
        chat.getBroadcastOperations().sendEvent(event, java(payload));
    }

    /** Plain maps, lists and numbers for the socket's JSON writer; whole numbers stay whole (the app casts ids to Int). */
    private static Object java(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(en -> map.put(en.getKey(), java(en.getValue())));
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> list.add(java(x)));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        Number n = p.getAsNumber();
        if (n instanceof Double || n instanceof Float) return n.doubleValue();
        String text = n.toString();
        return text.contains(".") || text.contains("e") || text.contains("E") ? (Object) n.doubleValue() : (Object) n.longValue();
    }
}
