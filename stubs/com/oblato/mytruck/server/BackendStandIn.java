/*
 * Serves the app's back-end calls from an in-memory HTTP server on the loopback address. Each
 * request goes through handle, which is synchronized, so only one request at a time touches the
 * maps. handle finds the caller's account from the session token and passes "METHOD path" to
 * serve; a thrown Failure becomes the status code plus meta.errors. Apart from accounts, sessions
 * and the debug trigger, a route needs a session, and a vin parameter must belong to one of the
 * caller's pairings, otherwise the answer is 403. Pairings, unpairings, triggers and notifications
 * all draw their ids from a single counter.
 */
package com.oblato.mytruck.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands in for the MyTruck long range back-end server, which cannot be had. A plain HTTP server
 * on a loopback port that keeps its state in memory and serves the resources that the app's
 * request classes (com.oblato.mytruck.longrangeservice.requests) call, in the envelope they parse:
 * {"meta":{"code","msg","errors"},"notifications":{"lastNotificationId"},"data":{...}}.
 * Its answers are computed from what was sent: a pairing is made from the posted VIN and is
 * ESTABLISHED at its second poll, a fetch from the truck is WORKING and OK at the next poll, and
 * per-truck data echo the VIN. Turning the parking climate on or off makes a notification. The
 * session token comes in the X-Session-Token header. What a truck would report has one resource
 * that is not the app's: POST _debug/alarmTrigger {"vin","cause"} sets off the truck's alarm, with
 * a notification for each account paired with it.
 *
 * Run: {@code java com.oblato.mytruck.server.BackendStandIn [port]} (no port or 0: any free port),
 * then set the app's apiRootUrl preference to the URL it prints.
 */
public class BackendStandIn {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String[] SERVICES = {"sensorData", "parkingClimateActivation", "parkingClimateTimers",
            "alarmStatus", "alarmTriggerNotifications", "alarmSubscription"};

    private final HttpServer mServer;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private int mLastId;
    /** uak to account */
    private final Map<String, JsonObject> mAccounts = new HashMap<>();
    /** token to session */
    private final Map<String, JsonObject> mSessions = new HashMap<>();
    /** pairingId to pairing, and to the uak that made it */
    private final Map<String, JsonObject> mPairings = new LinkedHashMap<>();
    private final Map<String, String> mPairingAccounts = new HashMap<>();
    /** uak + vin to unpairing */
    private final Map<String, JsonObject> mUnpairings = new HashMap<>();
    /** vin to alarm subscription, to parking climate activation state; vin + "/" + id to timer */
    private final Map<String, JsonObject> mSubscriptions = new HashMap<>();
    private final Map<String, String> mActivations = new HashMap<>();
    private final Map<String, JsonObject> mTimers = new HashMap<>();
    /** resource + vin of the fetches from the truck that are WORKING */
    private final Set<String> mWorking = new HashSet<>();
    /** alarm triggers, oldest first */
    private final List<JsonObject> mTriggers = new ArrayList<>();
    /** uak to its notifications, oldest first */
    private final Map<String, List<JsonObject>> mNotifications = new HashMap<>();

    /**
     * Starts listening on the loopback address.
     *
     * @param port 0 for any free port.
     */
    public BackendStandIn(int port) throws IOException {
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn server = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Back-end stand-in at " + server.getRootUrl());
    }

    /**
     * The value for the app's apiRootUrl preference.
     */
    public String getRootUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private static class Failure extends Exception {
        final int mCode;

        Failure(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject session = mSessions.get(exchange.getRequestHeaders().getFirst("X-Session-Token"));
        String uak = session == null ? null : session.getAsJsonObject("account").get("uak").getAsString();
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(1);
        JsonObject root = new JsonObject();
        JsonObject meta = new JsonObject();
        JsonObject data = new JsonObject();
        int code;
        try {
            code = serve(route, input(exchange), uak, data);
            meta.addProperty("msg", "OK");
            root.add("data", data);
        } catch (Failure failure) {
            code = failure.mCode;
            meta.addProperty("msg", failure.getMessage());
            JsonObject error = new JsonObject();
            error.addProperty("type", "error");
            error.addProperty("msg", failure.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(error);
            meta.add("errors", errors);
        }
        meta.addProperty("code", code);
        root.add("meta", meta);
        List<JsonObject> notifications = uak == null ? new ArrayList<JsonObject>() : notifications(uak);
        if (!notifications.isEmpty()) {
            JsonObject last = new JsonObject();
            last.add("lastNotificationId", notifications.get(notifications.size() - 1).get("notificationId"));
            root.add("notifications", last);
        }
        if (session != null) {
            exchange.getResponseHeaders().add("X-Session-Token-Expires", session.get("expiryDate").getAsString());
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        byte[] body = root.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The JSON body and the query parameters, in one object.
     */
    private static JsonObject input(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        JsonObject input = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                input.addProperty(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return input;
    }

    /**
     * Fills data for the route ("METHOD resource") and returns the status code.
     */
    private int serve(String route, JsonObject in, String uak, JsonObject data) throws Failure {
        if (route.equals("POST accounts")) {
            JsonObject account = new JsonObject();
            account.add("name", in.get("name"));
            account.addProperty("uak", UUID.randomUUID().toString());
            account.addProperty("createdDate", date(0));
            account.addProperty("updatedDate", date(0));
            mAccounts.put(account.get("uak").getAsString(), account);
            data.add("account", account);
            return 201;
        }
        if (route.equals("POST sessions")) {
            JsonObject account = mAccounts.get(in.get("uak").getAsString());
            if (account == null) {
                throw new Failure(401, "Unknown account");
            }
            JsonObject session = new JsonObject();
            session.addProperty("sessionToken", UUID.randomUUID().toString());
            session.addProperty("expiryDate", date(30 * DAY));
            session.add("account", account);
            mSessions.put(session.get("sessionToken").getAsString(), session);
            data.add("session", session);
            return 201;
        }
        if (route.equals("POST _debug/alarmTrigger")) {
            // Not the app's: sets off the truck's alarm, as a truck would report it.
            JsonObject trigger = new JsonObject();
            trigger.addProperty("id", nextId());
            trigger.add("vin", in.get("vin"));
            trigger.addProperty("date", date(0));
            trigger.add("cause", in.get("cause"));
            trigger.addProperty("alarmStatus", in.get("cause").getAsString().equals("panic") ? "panic" : "on");
            mTriggers.add(trigger);
            for (String pairingId : mPairings.keySet()) {
                if (vin(mPairings.get(pairingId)).equals(in.get("vin").getAsString())) {
                    JsonObject notification = notification("alarmTriggerNotifications", "GET", in.get("vin").getAsString(), "Alarm triggered");
                    notification.add("objectId", trigger.get("id"));
                    notifications(mPairingAccounts.get(pairingId)).add(notification);
                }
            }
            data.add("alarmTriggerNotification", trigger);
            return 201;
        }
        if (uak == null) {
            throw new Failure(401, "No valid session");
        }
        String vin = in.has("vin") ? in.get("vin").getAsString() : null;
        if (vin != null && pairing(uak, vin) == null) {
            throw new Failure(403, "The truck is not paired with this account");
        }
        String id = route.substring(route.lastIndexOf('/') + 1);
        switch (route.replaceAll("/.*", "/{id}")) {
            case "GET pairings": {
                JsonArray pairings = new JsonArray();
                for (String pairingId : mPairings.keySet()) {
                    if (uak.equals(mPairingAccounts.get(pairingId))) {
                        pairings.add(withPairingsCount(mPairings.get(pairingId)));
                    }
                }
                data.add("pairings", pairings);
                return 200;
            }
            case "POST pairings": {
                String vehicleKey = in.get("vehicleKey").getAsString();
                // Past the app's own check of the characters: no truck has the serial number 000000.
                if (!vehicleKey.matches("[A-Z0-9]{17}") || vehicleKey.endsWith("000000")) {
                    throw new Failure(400, "Invalid VIN: " + vehicleKey);
                }
                JsonObject pairing = pairing(uak, vehicleKey);
                if (pairing == null) {
                    pairing = new JsonObject();
                    pairing.addProperty("pairingId", nextId());
                    pairing.addProperty("state", "PENDING");
                    pairing.addProperty("createdDate", date(0));
                    pairing.addProperty("updatedDate", date(0));
                    pairing.addProperty("expiryDate", date(365 * DAY));
                    JsonObject vehicle = new JsonObject();
                    vehicle.addProperty("vin", vehicleKey);
                    vehicle.addProperty("model", "FH");
                    vehicle.addProperty("regNo", "TRK " + vehicleKey.substring(13));
                    pairing.add("vehicle", vehicle);
                    JsonArray services = new JsonArray();
                    for (String name : SERVICES) {
                        JsonObject service = new JsonObject();
                        service.addProperty("name", name);
                        services.add(service);
                    }
                    pairing.add("services", services);
                    mPairings.put(pairing.get("pairingId").getAsString(), pairing);
                    mPairingAccounts.put(pairing.get("pairingId").getAsString(), uak);
                }
                data.add("pairing", withPairingsCount(pairing));
                return 202;
            }
            case "GET pairings/{id}":
                data.add("pairing", poll(ownPairingId(uak, id)));
                return 200;
            case "DELETE pairings/{id}":
                mPairings.remove(ownPairingId(uak, id));
                return 200;
            case "POST unpairings": {
                JsonObject unpairing = new JsonObject();
                unpairing.addProperty("unpairingId", nextId());
                unpairing.addProperty("vin", vin);
                unpairing.addProperty("state", "PENDING");
                unpairing.addProperty("createdDate", date(0));
                unpairing.addProperty("updatedDate", date(0));
                mUnpairings.put(uak + vin, unpairing);
                data.add("unpairing", unpairing);
                return 202;
            }
            case "GET unpairings": {
                JsonObject unpairing = mUnpairings.get(uak + vin);
                if (unpairing == null) {
                    throw new Failure(404, "No unpairing for " + vin);
                }
                // Done at this poll: the other accounts' pairings of the truck go.
                for (JsonObject pairing : new ArrayList<>(mPairings.values())) {
                    if (vin(pairing).equals(vin) && !uak.equals(mPairingAccounts.get(pairing.get("pairingId").getAsString()))) {
                        mPairings.remove(pairing.get("pairingId").getAsString());
                    }
                }
                unpairing.addProperty("state", "SUCCESS");
                unpairing.addProperty("updatedDate", date(0));
                data.add("unpairing", unpairing);
                return 200;
            }
            case "GET sensorData": {
                JsonObject sensorData = new JsonObject();
                sensorData.add("commState", commState(fetch("sensorData" + vin, in)));
                JsonArray items = new JsonArray();
                // Readings computed from the VIN.
                JsonObject fuelLevel = sensor("fuelLevel", "Fuel level", "%", "{\"type\":\"bar\",\"low\":15,\"high\":100,\"resolution\":10}", Math.abs(vin.hashCode()) % 100);
                fuelLevel.addProperty("minValue", 0);
                fuelLevel.addProperty("maxValue", 100);
                items.add(fuelLevel);
                items.add(sensor("odometer", "Odometer", "km", "{\"type\":\"numeric\"}", Math.abs(vin.hashCode()) % 1000000));
                // The left headlamp is broken on trucks whose VIN ends in an odd character code.
                boolean broken = vin.charAt(vin.length() - 1) % 2 == 1;
                JsonObject lampCheck = sensor("lampCheck", "Lamp check", null, "{\"type\":\"struct\",\"format\":\"lamp_check_indicators_v1\"}", 0);
                lampCheck.add("values", JsonParser.parseString("[[" + System.currentTimeMillis() / 1000 + ",{\"broken\":" + (broken ? 1 : 0)
                        + ",\"lamps\":[{\"name\":\"HEADLAMP_LEFT\",\"title\":\"Left headlamp\",\"group\":\"front\",\"groupTitle\":\"Front lights\",\"broken\":" + broken + "}]}]]"));
                items.add(lampCheck);
                sensorData.addProperty("count", items.size());
                sensorData.add("items", items);
                data.add("sensorData", sensorData);
                return 200;
            }
            case "GET alarmStatus": {
                JsonObject alarmStatus = new JsonObject();
                alarmStatus.add("commState", commState(fetch("alarmStatus" + vin, in)));
                alarmStatus.addProperty("vin", vin);
                alarmStatus.addProperty("state", "on");
                alarmStatus.addProperty("title", "Alarm is on");
                alarmStatus.addProperty("doorsState", "bothlocked");
                alarmStatus.addProperty("updatedDate", date(0));
                JsonArray doors = new JsonArray();
                for (String name : new String[] {"driverDoor", "passengerDoor"}) {
                    JsonObject door = new JsonObject();
                    door.addProperty("name", name);
                    door.addProperty("state", "locked");
                    door.addProperty("updatedDate", date(0));
                    doors.add(door);
                }
                alarmStatus.add("doors", doors);
                data.add("alarmStatus", alarmStatus);
                return 200;
            }
            case "GET alarmSubscription":
                data.add("alarmSubscription", subscription(vin));
                return 200;
            case "PUT alarmSubscription":
                subscription(vin).addProperty("enabled", in.get("enabled").getAsBoolean());
                subscription(vin).addProperty("updatedDate", date(0));
                data.add("alarmSubscription", subscription(vin));
                return 200;
            case "GET alarmTriggerNotifications": {
                // startDate is "yyyy-MM-dd'T'HH:mm:ssZ"; its '+' may arrive as a space.
                long start = 0;
                if (in.has("startDate")) {
                    try {
                        start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(in.get("startDate").getAsString().replace(' ', '+')).getTime();
                    } catch (ParseException e) {
                        throw new Failure(400, "Invalid startDate");
                    }
                }
                JsonArray triggers = new JsonArray();
                for (JsonObject trigger : mTriggers) {
                    if (trigger.get("vin").getAsString().equals(vin) && parse(trigger.get("date").getAsString()) >= start) {
                        triggers.add(trigger);
                    }
                }
                data.add("alarmTriggerNotifications", triggers);
                return 200;
            }
            case "GET alarmTriggerNotifications/{id}":
                for (JsonObject trigger : mTriggers) {
                    if (trigger.get("id").getAsString().equals(id) && pairing(uak, trigger.get("vin").getAsString()) != null) {
                        data.add("alarmTriggerNotification", trigger);
                        return 200;
                    }
                }
                throw new Failure(404, "No alarm trigger " + id);
            case "GET notifications": {
                // Ids count up, so the ones after "after" are the greater ones.
                int after = in.has("after") ? in.get("after").getAsInt() : 0;
                JsonArray page = new JsonArray();
                boolean truncated = false;
                for (JsonObject notification : notifications(uak)) {
                    if (notification.get("notificationId").getAsInt() > after) {
                        truncated = page.size() == 20;
                        if (!truncated) {
                            page.add(notification);
                        }
                    }
                }
                data.add("notifications", page);
                data.addProperty("truncated", truncated);
                return 200;
            }
            case "GET parkingClimateActivation":
                data.add("parkingClimateActivation", activation(vin, false));
                return 200;
            case "PUT parkingClimateActivation": {
                String state = in.get("state").getAsString();
                mActivations.put(vin, state);
                notifications(uak).add(notification("parkingClimateActivation", "PUT", vin, "Parking climate turned " + state.toLowerCase()));
                data.add("parkingClimateActivation", activation(vin, true));
                return 202;
            }
            case "GET parkingClimateTimers": {
                JsonArray items = new JsonArray();
                for (String timerId : new String[] {"1", "2", "3"}) {
                    JsonObject timer = timer(vin, timerId).deepCopy();
                    timer.add("commState", commState(false));
                    items.add(timer);
                }
                JsonObject timers = new JsonObject();
                timers.addProperty("count", items.size());
                timers.add("items", items);
                data.add("parkingClimateTimers", timers);
                return 200;
            }
            case "PUT parkingClimateTimers/{id}":
                for (Map.Entry<String, JsonElement> field : in.entrySet()) {
                    timer(vin, id).add(field.getKey(), field.getValue());
                }
                timer(vin, id).addProperty("updatedDate", date(0));
                return 202;
            default:
                throw new Failure(404, "No resource " + route);
        }
    }

    private String nextId() {
        return String.valueOf(++mLastId);
    }

    private String date(long fromNow) {
        return mDateFormat.format(System.currentTimeMillis() + fromNow);
    }

    private static String vin(JsonObject pairing) {
        return pairing.getAsJsonObject("vehicle").get("vin").getAsString();
    }

    private JsonObject pairing(String uak, String vin) {
        for (Map.Entry<String, JsonObject> pairing : mPairings.entrySet()) {
            if (uak.equals(mPairingAccounts.get(pairing.getKey())) && vin(pairing.getValue()).equals(vin)) {
                return pairing.getValue();
            }
        }
        return null;
    }

    private String ownPairingId(String uak, String pairingId) throws Failure {
        if (!mPairings.containsKey(pairingId) || !uak.equals(mPairingAccounts.get(pairingId))) {
            throw new Failure(404, "No pairing " + pairingId);
        }
        return pairingId;
    }

    /**
     * A poll moves a new pairing on one state, as its truck confirms it: PENDING, VALIDATING, then
     * ESTABLISHED. The list of pairings only reports the states.
     */
    private JsonObject poll(String pairingId) {
        JsonObject pairing = mPairings.get(pairingId);
        String state = pairing.get("state").getAsString();
        if (!state.equals("ESTABLISHED")) {
            pairing.addProperty("state", state.equals("PENDING") ? "VALIDATING" : "ESTABLISHED");
            pairing.addProperty("updatedDate", date(0));
        }
        return withPairingsCount(pairing);
    }

    /**
     * pairingsCount is the number of accounts paired with the truck.
     */
    private JsonObject withPairingsCount(JsonObject pairing) {
        int count = 0;
        for (JsonObject other : mPairings.values()) {
            count += vin(other).equals(vin(pairing)) ? 1 : 0;
        }
        pairing.getAsJsonObject("vehicle").addProperty("pairingsCount", count);
        return pairing;
    }

    /**
     * A fetch from the truck (requestFromVehicle=true) is WORKING, and done at the next poll.
     */
    private boolean fetch(String key, JsonObject in) {
        boolean working = in.get("requestFromVehicle").getAsBoolean() && mWorking.add(key);
        if (!working) {
            mWorking.remove(key);
        }
        return working;
    }

    private JsonObject commState(boolean working) {
        JsonObject commState = new JsonObject();
        commState.addProperty("state", working ? "WORKING" : "OK");
        commState.addProperty("updatedDate", date(0));
        return commState;
    }

    private JsonObject sensor(String name, String title, String unit, String gauge, long value) {
        JsonObject sensor = new JsonObject();
        sensor.addProperty("name", name);
        sensor.addProperty("title", title);
        sensor.addProperty("unit", unit);
        sensor.add("gauge", JsonParser.parseString(gauge));
        sensor.add("values", JsonParser.parseString("[[" + System.currentTimeMillis() / 1000 + "," + value + "]]"));
        return sensor;
    }

    private JsonObject subscription(String vin) {
        if (!mSubscriptions.containsKey(vin)) {
            JsonObject subscription = new JsonObject();
            subscription.addProperty("vin", vin);
            subscription.addProperty("enabled", false);
            subscription.addProperty("createdDate", date(0));
            subscription.addProperty("updatedDate", date(0));
            mSubscriptions.put(vin, subscription);
        }
        return mSubscriptions.get(vin);
    }

    /**
     * A truck's parking climate activation; OFF until set.
     */
    private JsonObject activation(String vin, boolean working) {
        JsonObject activation = new JsonObject();
        activation.addProperty("vin", vin);
        activation.addProperty("state", mActivations.containsKey(vin) ? mActivations.get(vin) : "OFF");
        activation.addProperty("updatedDate", date(0));
        activation.add("commState", commState(working));
        return activation;
    }

    private JsonObject notification(String service, String verb, String vin, String message) {
        JsonObject notification = new JsonObject();
        notification.addProperty("notificationId", nextId());
        notification.addProperty("createdDate", date(0));
        notification.addProperty("message", message);
        notification.addProperty("priority", "HIGH");
        // The sound of a HIGH notification, a raw resource of the app.
        notification.addProperty("sound", "critical.wav");
        notification.addProperty("service", service);
        notification.addProperty("verb", verb);
        notification.addProperty("vin", vin);
        return notification;
    }

    private long parse(String date) {
        try {
            return mDateFormat.parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JsonObject> notifications(String uak) {
        if (!mNotifications.containsKey(uak)) {
            mNotifications.put(uak, new ArrayList<JsonObject>());
        }
        return mNotifications.get(uak);
    }

    /**
     * A truck's timer "1" to "3"; a new one is off, at 08:00, 20 degrees, on Mondays.
     */
    private JsonObject timer(String vin, String id) {
        if (!mTimers.containsKey(vin + "/" + id)) {
            JsonObject timer = new JsonObject();
            timer.addProperty("vin", vin);
            timer.addProperty("id", id);
            timer.addProperty("enabled", false);
            timer.addProperty("readyHour", 8);
            timer.addProperty("readyMinute", 0);
            timer.addProperty("wantedTemp", 20);
            timer.addProperty("recurrence", "MONDAYS");
            timer.addProperty("updatedDate", date(0));
            mTimers.put(vin + "/" + id, timer);
        }
        return mTimers.get(vin + "/" + id);
    }
}
