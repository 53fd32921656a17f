/*
 * Keeps all state in memory and answers every path from one synchronized handler, so requests are
 * served one at a time. Each seeded slotHours entry becomes a half-hour slot starting that many
 * hours after the next full hour, numbered from 1 in seed order, which lets book find a slot at
 * index id minus one. free-slots holds every slot it offers for the caller; book clears the
 * caller's other holds on that person, and release clears them without booking. Errors come back
 * as a JSON object with an error field; unparsable input gives 400, an unknown path 404.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.MatchmakingApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the matchmaking server, which cannot be had here. A JDK HttpServer on this machine,
 * at a port of its own choosing, seeded from stubs/matchmaking.json. It answers each request the
 * app's API classes post (a JSON object to a path) from its own state: persons, users, the
 * category catalog, contact requests, sent contacts, hidden pairs, free slots, holds and bookings.
 * An unknown user gets 403; a closed group 410; a refused booking 409 with its message.
 */
public class MatchmakingServer {
    private static final long HOUR = 3600000;
    private final HttpServer http;
    private final JSONObject catalog;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> persons = new LinkedHashMap<>();
    private final Set<String> requests = new HashSet<>();
    private final Set<String> contactsSent = new HashSet<>();
    private final Set<String> hidden = new HashSet<>();
    private final List<JSONObject> slots = new ArrayList<>();
    private final Map<Integer, String> holds = new HashMap<>();
    private final Map<Integer, String> bookings = new HashMap<>();

    public MatchmakingServer() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/matchmaking.json")), StandardCharsets.UTF_8));
        catalog = seed.getJSONObject("categories");
        for (JSONObject user : list(seed.getJSONArray("users"))) {
            users.put(user.getString("id"), user);
        }
        long nextHour = (System.currentTimeMillis() / HOUR + 1) * HOUR;
        for (JSONObject person : list(seed.getJSONArray("persons"))) {
            persons.put(person.getString("id"), person);
            JSONArray hours = person.optJSONArray("slotHours");
            for (int i = 0; hours != null && i < hours.length(); i++) {
                long from = nextHour + hours.getLong(i) * HOUR;
                slots.add(new JSONObject().put("id", slots.size() + 1).put("person", person.getString("id"))
                        .put("from", from).put("to", from + HOUR / 2));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath().substring(1);
            String user = request.optString("user");
            JSONObject person = persons.get(request.optString("person"));
            String pair = user + ">" + request.optString("person");
            if (!path.equals("categories") && !users.containsKey(user)) {
                status = 403;
                answer = error("Not signed in");
            } else if (person != null && person.optBoolean("closed") && path.startsWith("contact")) {
                status = 410;
                answer = error("Group closed");
            } else {
                switch (path) {
                    case "categories": answer = catalog.toString(); break;
                    case "user": answer = user(users.get(user)).toString(); break;
                    case "persons": answer = persons(request).toString(); break;
                    case "person": answer = persons.containsKey(request.optString("id"))
                            ? view(persons.get(request.optString("id")), user).toString() : error("Unknown person"); break;
                    case "contact-request": answer = requests.add(pair) ? "{}" : error("Request already sent"); break;
                    case "contact": contactsSent.add(pair); answer = "{}"; break;
                    case "hide": hidden.add(pair); answer = "{}"; break;
                    case "unhide": hidden.remove(pair); answer = "{}"; break;
                    case "free-slots": answer = freeSlots(request, user); break;
                    case "book":
                        answer = book(request.getInt("slot"), user);
                        status = answer.isEmpty() ? 200 : 409;
                        break;
                    case "release": release(request.optString("person"), user); answer = "{}"; break;
                    default: status = 404; answer = error("No such request");
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String message) {
        return MatchmakingApi.body("error", message).toString();
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * The user with the persons they know: their confirmed contacts.
     */
    private JSONObject user(JSONObject user) throws JSONException {
        JSONArray known = new JSONArray();
        for (String id : strings(user.optJSONArray("contacts"))) {
            known.put(view(persons.get(id), user.getString("id")));
        }
        return new JSONObject(user.toString()).put("persons", known);
    }

    /**
     * The person as this user sees them.
     */
    private JSONObject view(JSONObject person, String user) throws JSONException {
        String id = person.getString("id");
        return new JSONObject(person.toString()).put("requestSent", requests.contains(user + ">" + id))
                .put("hidden", hidden.contains(user + ">" + id))
                .put("contactConfirmed", strings(users.get(user).optJSONArray("contacts")).contains(id));
    }

    private static List<String> categoryIds(JSONObject person) {
        List<String> ids = new ArrayList<>();
        JSONObject categories = person.optJSONObject("categories");
        for (Iterator<String> keys = categories != null ? categories.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            Object value = categories.opt(keys.next());
            if (value instanceof JSONArray) {
                ids.addAll(strings((JSONArray) value));
            } else {
                ids.addAll(strings(((JSONObject) value).optJSONArray("offer")));
                ids.addAll(strings(((JSONObject) value).optJSONArray("search")));
            }
        }
        return ids;
    }

    private static boolean isSet(Object value) {
        return Boolean.TRUE.equals(value) || value instanceof String && !((String) value).isEmpty();
    }

    /**
     * One page of the persons that match the search text in name, company or job title, hold one
     * of the values and every option; sorted by the field the sort order names.
     */
    private JSONArray persons(JSONObject request) throws JSONException {
        String search = request.optString("search").toLowerCase();
        List<String> values = strings(request.optJSONArray("values"));
        List<String> options = strings(request.optJSONArray("options"));
        String sort = request.optString("sort", "NAME").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject person : persons.values()) {
            String text = (person.optString("name") + " " + person.optString("company") + " " + person.optString("jobTitle")).toLowerCase();
            boolean matches = text.contains(search) && (values.isEmpty() || categoryIds(person).stream().anyMatch(values::contains));
            for (String option : options) {
                matches &= isSet(person.opt(option));
            }
            if (matches) {
                found.add(person);
            }
        }
        found.sort(Comparator.comparing((JSONObject p) -> p.optString(sort).toLowerCase()).thenComparing(p -> p.optString("name")));
        JSONArray page = new JSONArray();
        int offset = request.optInt("offset");
        for (int i = offset; i < Math.min(found.size(), offset + request.optInt("limit", 10)); i++) {
            page.put(view(found.get(i), request.optString("user")));
        }
        return page;
    }

    /**
     * The person's slots that are neither booked, nor held for someone else, nor in the busy
     * times under "user1"; they are held for this user.
     */
    private String freeSlots(JSONObject request, String user) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray busy = request.getJSONObject("times").optJSONArray("user1");
        JSONArray free = new JSONArray();
        for (JSONObject slot : slots) {
            int id = slot.getInt("id");
            boolean open = slot.getString("person").equals(request.getString("person")) && !bookings.containsKey(id)
                    && user.equals(holds.getOrDefault(id, user));
            for (int i = 0; busy != null && i < busy.length(); i++) {
                long from = format.parse(busy.getJSONObject(i).getString("from")).getTime();
                long to = format.parse(busy.getJSONObject(i).getString("to")).getTime();
                open &= !(from < slot.getLong("to") && slot.getLong("from") < to);
            }
            if (open) {
                holds.put(id, user);
                free.put(slot);
            }
        }
        return free.length() > 0 ? free.toString() : error("No free slot");
    }

    /**
     * Books the slot and drops the user's other holds on that person; an empty answer is a
     * success, else the refusal's message.
     */
    private String book(int slotId, String user) throws JSONException {
        if (bookings.containsKey(slotId) || !user.equals(holds.getOrDefault(slotId, user))) {
            return "This slot is no longer free.";
        }
        bookings.put(slotId, user);
        release(slots.get(slotId - 1).getString("person"), user);
        return "";
    }

    private void release(String personId, String user) throws JSONException {
        for (JSONObject slot : slots) {
            if (slot.getString("person").equals(personId) && user.equals(holds.get(slot.getInt("id")))) {
                holds.remove(slot.getInt("id"));
            }
        }
    }
}
