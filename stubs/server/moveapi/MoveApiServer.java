package moveapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Move API, the app's server, which can't be had here: the hosts AppConstants.HOST_V1 (/api/v1),
 * HOST_V2 (/api/v2), HOST_V3 (/api/v3), AUTH_HOST (/api/auth) and PICTURES_HOST (/storage/) under app_domain.
 * It serves the 30 endpoints the app calls plus login, set/new/password, update/password, payment/verify/code,
 * fetch/schedules and book/trip, keeps users, cars, rides, cards, vouchers, notifications, companies and shared trips
 * in memory, and computes every answer from that state and the request. What the operator, the payment gateway and the
 * SMS gateway do elsewhere happens only through the public methods below, which return the FCM data map the app would
 * then receive ("action", and "extra" when the action has one).
 */
public final class MoveApiServer {

    public static final String V1 = "/api/v1", V2 = "/api/v2", V3 = "/api/v3", AUTH = "/api/auth", STORAGE = "/storage/";
    static final String[] MODELS = {"polo", "passat", "teramont"};
    static final double CAR_RANGE_KM = 15;
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH);
    static final DateTimeFormatter RESERVATION = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm");
    static final byte[] DRIVER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** What {@link #addUser} and {@link #addMember} return. */
    public static final class Account {
        public final String userKey, authToken;

        Account(String userKey, String authToken) {
            this.userKey = userKey;
            this.authToken = authToken;
        }
    }

    interface Handler {
        JSONObject handle(User u, JSONObject b) throws Exception;
    }

    static final class User {
        String key, token, telephone, password, first = "", last = "", email = "", avatar = "";
        String language = "en", callConsent = "yes", fcmToken = "", deviceId = "", moveId;
        Company company;
        boolean approved;
        final List<JSONObject> methods = new ArrayList<>();
        final List<Card> cards = new ArrayList<>();

        String name() {
            return (first + " " + last).trim();
        }
    }

    static final class Card {
        String token, type, last4;
        boolean isDefault;
    }

    static final class Car {
        String key, model, plate, driverKey, driverName, driverPhone;
        double lat, lng;
        boolean busy;
    }

    static final class Voucher {
        String key, code, type;
        int amount;
        final Set<String> usedBy = new HashSet<>();
    }

    static final class Ride {
        String key, ref, status, model, pickupText, destText, payMethod, payNumber;
        User user;
        Car car;
        double pLat, pLng, dLat, dLng;
        Voucher voucher;
        Integer adjusted;
        int parking;
        long created;
        boolean paid;

        double km() {
            return Geo.round1(Geo.km(pLat, pLng, dLat, dLng));
        }

        int price() {
            return (adjusted != null ? adjusted : Geo.fare(model, km(), Geo.minutes(km()))) + parking;
        }

        int discountPrice() {
            return discounted(voucher, price());
        }

        boolean active() {
            return Arrays.asList("waiting", "accepted", "arrived", "started").contains(status);
        }
    }

    static final class Note {
        String userKey, service, subject, message;
        long at;
    }

    static final class Company {
        String key, moveId, password, name, address, fleetManager;
        final List<Schedule> schedules = new ArrayList<>();
    }

    static final class Schedule {
        String time, station;
        Car car;
    }

    static final class Trip {
        String key, ref, status, pickup, dest;
        User owner;
        Trip joined;
        Company company;
        Schedule schedule;
        LocalDateTime time;

        boolean active() {
            return Arrays.asList("pending", "approved", "started").contains(status);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> open = new HashSet<>(Arrays.asList(V2 + "/check/app/version", AUTH + "/login", AUTH + "/set/new/password"));
    private final LinkedHashMap<String, JSONObject> requests = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Car> cars = new LinkedHashMap<>();
    private final Map<String, Ride> rides = new LinkedHashMap<>();
    private final Map<String, Voucher> vouchers = new LinkedHashMap<>();
    private final Map<String, Company> companies = new LinkedHashMap<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> stalled = new HashSet<>();
    private Map<String, Multipart.Part> upload;
    private int seq = 1000;
    private int minimumVersion = 39;

    private MoveApiServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "move-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        routes();
        seedFleet();
    }

    public static MoveApiServer start(int port) {
        try {
            MoveApiServer server = new MoveApiServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** http://127.0.0.1:port, the app_domain this server answers for. */
    public String baseUrl() {
        return base;
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean dropped;
            synchronized (this) {
                dropped = stalled.removeIf(path::endsWith);
            }
            if (dropped) {
                Thread.sleep(5000);
                return;
            }
            if (path.startsWith(STORAGE) && "GET".equals(ex.getRequestMethod())) {
                byte[] file;
                synchronized (this) {
                    file = files.get(path.substring(STORAGE.length()));
                }
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
                }
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && (path.startsWith("/dpo/card/") || path.startsWith("/payment/ride/"))) {
                String page;
                synchronized (this) {
                    page = path.startsWith("/dpo/card/") ? cardPage(path) : paymentPage(path);
                }
                if (page == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Handler handler = routes.get(path);
            if (handler == null) {
                answer(ex, 404, message("Not found"));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, message("Method not allowed"));
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject body;
            Map<String, Multipart.Part> parts = null;
            try {
                if (path.equals(V1 + "/update/user/avatar")) {
                    parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), raw);
                    body = new JSONObject();
                    for (Map.Entry<String, Multipart.Part> p : parts.entrySet()) {
                        body.put(p.getKey(), p.getValue().filename != null ? p.getValue().filename : p.getValue().text());
                    }
                } else {
                    body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                }
            } catch (JSONException | IllegalArgumentException e) {
                answer(ex, 400, message("Malformed request body"));
                return;
            }
            int code = 200;
            JSONObject result;
            synchronized (this) {
                requests.remove(path);
                requests.put(path, body);
                User user = null;
                if (path.equals(AUTH + "/set/new/password")) {
                    user = users.get(body.optString("user_key"));
                } else if (!open.contains(path)) {
                    String token = bearer(ex);
                    user = body.has("user_key") ? users.get(body.optString("user_key")) : byToken(token);
                    if (user == null || !user.token.equals(token)) {
                        answer(ex, 401, message("Unauthenticated"));
                        return;
                    }
                }
                upload = parts;
                try {
                    result = handler.handle(user, body);
                } catch (JSONException | IllegalArgumentException e) {
                    code = 400;
                    result = message("Bad request: " + e.getMessage());
                }
            }
            answer(ex, code, result);
        } catch (Exception e) {
            answer(ex, 500, message(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
    }

    private void answer(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void routes() {
        routes.put(V2 + "/check/app/version", this::checkVersion);
        routes.put(V2 + "/populate/map/closest/cars", this::closestCars);
        routes.put(V2 + "/populate/map/ride/details", this::rideDetails);
        routes.put(V2 + "/request/ride", this::requestRide);
        routes.put(V3 + "/initiate/instant/ride", this::instantRide);
        routes.put(V2 + "/cancel/ride", this::cancelRideRequest);
        routes.put(V2 + "/check/ride/completed", this::checkCompleted);
        routes.put(V2 + "/driver/ride/location", this::driverLocation);
        routes.put(V2 + "/rate/ride", this::rateRide);
        routes.put(V3 + "/get/tokenized/cards", this::cards);
        routes.put(V3 + "/delete/card/dpo", this::deleteCard);
        routes.put(V3 + "/add/card/dpo", this::addCardLink);
        routes.put(V2 + "/validate/voucher", this::validateVoucher);
        routes.put(V2 + "/validate/voucher/endtrip", this::validateVoucherEndTrip);
        routes.put(V2 + "/update/payment/method", this::updatePaymentMethod);
        routes.put(V2 + "/payment/verify/telephone", this::verifyTelephone);
        routes.put(V2 + "/payment/verify/code", this::verifyCode);
        routes.put(V2 + "/fetch/ride/history", this::rideHistory);
        routes.put(V2 + "/download/ride/history", this::billHistory);
        routes.put(V2 + "/fetch/notifications", (u, b) -> notifications(u, "ride"));
        routes.put(V1 + "/fetch/notifications", this::shareNotifications);
        routes.put(V1 + "/update/user/information", this::updateInformation);
        routes.put(V1 + "/update/user/avatar", this::updateAvatar);
        routes.put(V1 + "/update/user/moveid", this::updateMoveId);
        routes.put(V2 + "/update/user/language/preference", this::updateLanguage);
        routes.put(V2 + "/update/user/call/permission", this::updateCallPermission);
        routes.put(V2 + "/delete/account", this::deleteAccount);
        routes.put(V1 + "/send/user/feedback", this::feedback);
        routes.put(V1 + "/fetch/suggestions", this::suggestions);
        routes.put(V2 + "/fetch/trip/history", this::tripHistory);
        routes.put(AUTH + "/update/fcmtoken", this::updateFcmToken);
        routes.put(AUTH + "/login", this::login);
        routes.put(AUTH + "/set/new/password", this::setNewPassword);
        routes.put(AUTH + "/update/password", this::updatePassword);
        routes.put(V1 + "/fetch/schedules", this::schedules);
        routes.put(V1 + "/book/trip", this::bookTrip);
    }

    // ---------------------------------------------------------------- endpoints: account

    private JSONObject login(User ignored, JSONObject b) throws JSONException {
        String telephone = b.optString("telephone").trim(), password = b.optString("password");
        if (telephone.isEmpty()) {
            return failed("Please enter your telephone number");
        }
        User u = byTelephone(telephone);
        if (u == null) {
            if (password.length() < 8 || password.length() > 25) {
                return failed("Your password must have 8 to 25 characters");
            }
            u = newUser(telephone, password, "", "", "");
        } else if (!u.password.equals(password)) {
            return failed("Wrong telephone number or password");
        }
        if (!b.optString("fcm_token").isEmpty()) {
            u.fcmToken = b.optString("fcm_token");
        }
        if (!b.optString("lang").isEmpty()) {
            u.language = b.optString("lang");
        }
        return success().put("payload", obj("user_key", u.key, "auth_token", u.token, "first_name", u.first,
                "last_name", u.last, "email", u.email, "telephone", u.telephone, "avatar", u.avatar,
                "call_consent", u.callConsent, "payment_methods", new JSONArray(u.methods)));
    }

    private JSONObject setNewPassword(User u, JSONObject b) throws JSONException {
        if (u == null) {
            return failed("This link is no longer valid");
        }
        String password = b.optString("password");
        if (password.length() < 8 || password.length() > 25) {
            return failed("Your password must have 8 to 25 characters");
        }
        u.password = password;
        return success().put("message", "Your password has been changed, you can now sign in");
    }

    private JSONObject updatePassword(User u, JSONObject b) throws JSONException {
        if (!u.password.equals(b.optString("current_password"))) {
            return failed("Your current password is not correct");
        }
        String password = b.optString("new_password");
        if (password.length() < 8 || password.length() > 25) {
            return failed("Your password must have 8 to 25 characters");
        }
        u.password = password;
        return success().put("message", "Your password has been changed");
    }

    private JSONObject updateInformation(User u, JSONObject b) throws JSONException {
        String telephone = b.optString("telephone").trim();
        User other = byTelephone(telephone);
        if (other != null && other != u) {
            return failed("The telephone number " + telephone + " is already used by another account");
        }
        if (b.optString("first_name").trim().isEmpty() || b.optString("last_name").trim().isEmpty()) {
            return failed("Please enter your first and last name");
        }
        u.first = b.optString("first_name").trim();
        u.last = b.optString("last_name").trim();
        u.email = b.optString("email").trim();
        u.telephone = telephone.isEmpty() ? u.telephone : telephone;
        if (b.has("fcm_token")) {
            u.fcmToken = b.optString("fcm_token");
        }
        u.deviceId = b.optString("device_id", u.deviceId);
        for (JSONObject m : u.methods) {
            m.put("holder_name", u.name());
        }
        return obj("status", "saved", "message", "Your information has been updated, " + u.first);
    }

    private JSONObject updateAvatar(User u, JSONObject b) throws JSONException {
        Multipart.Part img = upload.get("input_img");
        if (img == null || img.data.length == 0) {
            return failed("Please choose a picture to upload");
        }
        String name = img.filename == null ? "" : img.filename.toLowerCase(Locale.ROOT);
        String path = "avatars/" + u.key + "_" + (++seq) + (name.endsWith(".png") ? ".png" : ".jpg");
        files.put(path, img.data);
        u.avatar = path;
        return success().put("picture_location", path);
    }

    private JSONObject updateLanguage(User u, JSONObject b) throws JSONException {
        String language = b.optString("language");
        if (!Arrays.asList("en", "fre", "kin").contains(language)) {
            return failed("Unknown language " + language);
        }
        u.language = language;
        return success();
    }

    private JSONObject updateCallPermission(User u, JSONObject b) throws JSONException {
        int action = b.optInt("action", -1);
        if (action != 0 && action != 1) {
            return failed("Unknown choice");
        }
        u.callConsent = action == 1 ? "yes" : "no";
        return success();
    }

    private JSONObject deleteAccount(User u, JSONObject b) throws JSONException {
        if (activeRide(u) != null) {
            return failed("You cannot delete your account while a ride is in progress");
        }
        for (Trip t : trips.values()) {
            if (t.owner == u && t.active()) {
                t.status = "cancelled";
            }
        }
        users.remove(u.key);
        return success().put("message", "Goodbye " + (u.first.isEmpty() ? u.telephone : u.first)
                + ", your account and its data have been deleted");
    }

    private JSONObject updateFcmToken(User u, JSONObject b) throws JSONException {
        u.fcmToken = b.optString("fcm_token", u.fcmToken);
        u.deviceId = b.optString("device_id", u.deviceId);
        return success();
    }

    private JSONObject feedback(User u, JSONObject b) throws JSONException {
        String text = b.optString("feedback").trim();
        if (text.isEmpty()) {
            return failed("Feedback is required");
        }
        // The feedback text is not stored anywhere; only the thank-you message is built from it.
        return success().put("message", "Thank you " + (u.first.isEmpty() ? "" : u.first + " ")
                + "for your feedback, we will get back to you" + (b.optString("email").isEmpty() ? "" : " at " + b.optString("email")));
    }

    // ---------------------------------------------------------------- endpoints: map and rides

    private JSONObject checkVersion(User u, JSONObject b) throws JSONException {
        // The threshold is the field set through setMinimumVersion, not a fixed value.
        return obj("status", b.getInt("version") < minimumVersion ? "update" : "success");
    }

    private JSONObject closestCars(User u, JSONObject b) throws JSONException {
        double lat = b.getDouble("user_lat"), lng = b.getDouble("user_lng");
        List<Car> free = new ArrayList<>();
        for (Car c : cars.values()) {
            if (!c.busy) {
                free.add(c);
            }
        }
        free.sort(Comparator.comparingDouble(c -> Geo.km(lat, lng, c.lat, c.lng)));
        JSONArray data = new JSONArray();
        double farthest = 0;
        for (Car c : free.subList(0, Math.min(5, free.size()))) {
            data.put(obj("car_key", c.key, "lat", c.lat, "lng", c.lng, "model", c.model));
            farthest = Math.max(farthest, Geo.km(lat, lng, c.lat, c.lng));
        }
        return success().put("data", data).put("radius", Math.max(1, (int) Math.ceil(farthest)));
    }

    private JSONObject rideDetails(User u, JSONObject b) throws JSONException {
        double pLat = b.optDouble("pickup_lat", 0), pLng = b.optDouble("pickup_lng", 0);
        double dLat = b.optDouble("destination_lat", 0), dLng = b.optDouble("destination_lng", 0);
        if (pLat == 0 && pLng == 0) {
            pLat = b.optDouble("user_lat", 0);
            pLng = b.optDouble("user_lng", 0);
        }
        if (dLat == 0 && dLng == 0) {
            return failed("We could not locate " + b.optString("destination_text", "your destination") + ", please choose another place");
        }
        double km = Geo.round1(Geo.km(pLat, pLng, dLat, dLng));
        int minutes = Geo.minutes(km);
        JSONObject cost = new JSONObject(), models = new JSONObject();
        for (String model : MODELS) {
            cost.put(model, Geo.fare(model, km, minutes));
            models.put(model, closestFree(model, pLat, pLng) != null ? 1 : 0);
        }
        return success().put("payload", obj("path", Geo.route(pLat, pLng, dLat, dLng, 4), "distance", String.valueOf(km),
                "duration", minutes, "cost", cost, "models", models, "corp_payment", u.company != null && u.approved ? "1" : "0"));
    }

    private JSONObject requestRide(User u, JSONObject b) throws JSONException {
        String model = b.optString("model").toLowerCase(Locale.ROOT);
        if (!Arrays.asList(MODELS).contains(model)) {
            return failed("Please choose a car model");
        }
        Ride r = newRide(u, b, model);
        if (r.status != null) {
            return failed(r.status);
        }
        String discount = b.optString("discount_used", "N/A");
        if (!discount.equals("N/A")) {
            r.voucher = vouchers.get(discount);
            if (r.voucher == null || r.voucher.usedBy.contains(u.key)) {
                return failed("The voucher you applied is no longer valid");
            }
        }
        r.car = closestFree(model, r.pLat, r.pLng);
        if (r.car == null) {
            return failed("There is no " + capitalize(model) + " available near " + r.pickupText + " at the moment, please try again later");
        }
        if (!b.optString("fcm_token").isEmpty()) {
            u.fcmToken = b.optString("fcm_token");
        }
        open(r, "waiting");
        return obj("status", "wait", "ride_key", r.key, "ref_number", r.ref);
    }

    private JSONObject instantRide(User u, JSONObject b) throws JSONException {
        Car car = cars.get(b.optString("car_key"));
        if (car == null || !car.driverKey.equals(b.optString("driver_key"))) {
            return failed("This QR code does not belong to a Move car");
        }
        if (car.busy) {
            return failed("The car " + car.plate + " is already on a ride");
        }
        Ride r = newRide(u, b, car.model);
        if (r.status != null) {
            return failed(r.status);
        }
        r.car = car;
        open(r, "started");
        return obj("status", "instant", "ride_key", r.key, "ref_number", r.ref, "seconds_to_arrive", String.valueOf(Geo.seconds(r.km())),
                "path_to_arrival", Geo.route(r.pLat, r.pLng, r.dLat, r.dLng, 4));
    }

    /** A ride from a request body; its status carries a refusal message if the request can't be served. */
    private Ride newRide(User u, JSONObject b, String model) throws JSONException {
        Ride r = new Ride();
        r.user = u;
        r.model = model;
        r.pickupText = b.optString("pickup_text");
        r.destText = b.optString("destination_text");
        r.pLat = b.getDouble("pickup_lat");
        r.pLng = b.getDouble("pickup_lng");
        r.dLat = b.getDouble("destination_lat");
        r.dLng = b.getDouble("destination_lng");
        r.payMethod = b.optString("payment_method");
        r.payNumber = b.optString("payment_number");
        if (activeRide(u) != null) {
            r.status = "You already have a ride in progress";
        } else if (r.dLat == 0 && r.dLng == 0) {
            r.status = "Please choose your destination";
        } else {
            r.status = checkPayment(u, r.payMethod, r.payNumber);
        }
        return r;
    }

    private void open(Ride r, String status) {
        r.key = "ride_" + (++seq);
        r.ref = "MV" + (100000 + seq);
        r.status = status;
        r.created = System.currentTimeMillis();
        r.car.busy = true;
        rides.put(r.key, r);
        markDefaultCard(r.user, r.payMethod, r.payNumber);
    }

    private String checkPayment(User u, String method, String number) {
        if (method.equals("Card")) {
            return card(u, number) != null ? null : "The card you chose is no longer saved, please choose another payment method";
        }
        if (method.equals("Corporate Payment")) {
            return u.company != null && u.approved ? null : "Corporate payment is not available on your account";
        }
        for (JSONObject m : u.methods) {
            if (m.optString("name").equals(method)) {
                return null;
            }
        }
        return method.equals("Money Transfer") ? null : "Please choose a payment method";
    }

    private void markDefaultCard(User u, String method, String number) {
        for (Card c : u.cards) {
            c.isDefault = method.equals("Card") && c.token.equals(number);
        }
    }

    private JSONObject cancelRideRequest(User u, JSONObject b) throws JSONException {
        Ride r = ride(u, b);
        if (r == null) {
            return failed("We could not find this ride");
        }
        if (!r.status.equals("waiting") && !r.status.equals("accepted")) {
            return failed("Ride " + r.ref + " can no longer be cancelled");
        }
        close(r, "cancelled");
        return success();
    }

    private JSONObject checkCompleted(User u, JSONObject b) throws JSONException {
        Ride r = ride(u, b);
        if (r == null) {
            return failed("We could not find this ride");
        }
        return success().put("completed", r.status.equals("completed") ? "yes" : "no");
    }

    private JSONObject driverLocation(User u, JSONObject b) throws JSONException {
        Ride r = ride(u, b);
        if (r == null || !r.active() || r.status.equals("waiting")) {
            return failed("No driver is assigned to this ride");
        }
        return success().put("location", obj("lat", r.car.lat, "lng", r.car.lng));
    }

    private JSONObject rateRide(User u, JSONObject b) throws JSONException {
        Ride r = ride(u, b);
        if (r == null) {
            return failed("We could not find this ride");
        }
        // The rating is only echoed back in the message; the ride keeps no record of it.
        return success().put("message", "Thank you for rating your ride " + r.ref + " with " + r.car.driverName
                + " " + Math.round(b.optDouble("rate", 0)) + " stars");
    }

    private JSONObject rideHistory(User u, JSONObject b) throws JSONException {
        JSONArray list = new JSONArray();
        for (Ride r : done(u)) {
            list.put(obj("ref_number", r.ref, "cost", String.valueOf(r.discountPrice()), "pickup_text", r.pickupText,
                    "pickup_lat", r.pLat, "pickup_lng", r.pLng, "destination_text", r.destText, "destination_lat", r.dLat,
                    "destination_lng", r.dLng, "formatted_time", SHOWN.format(time(r.created)),
                    "car", capitalize(r.model) + " " + r.car.plate, "driver", r.car.driverName,
                    "path", Geo.route(r.pLat, r.pLng, r.dLat, r.dLng, 4)));
        }
        return success().put("rides", list);
    }

    private JSONObject billHistory(User u, JSONObject b) throws JSONException {
        LocalDate from;
        try {
            from = LocalDate.parse(b.optString("start_date"), DateTimeFormatter.ofPattern("yyyy-M-d"));
        } catch (DateTimeParseException e) {
            return failed("Please choose a valid date");
        }
        int count = 0, total = 0;
        for (Ride r : done(u)) {
            if (!time(r.created).toLocalDate().isBefore(from)) {
                count++;
                total += r.discountPrice();
            }
        }
        // Nothing is emailed or texted here; the count and total are computed from completed rides
        // on or after the date, and only the message names the address.
        String to = u.email.isEmpty() ? u.telephone : u.email;
        return success().put("message", "Your bill history since " + from + " (" + count + (count == 1 ? " ride" : " rides")
                + ", " + total + " Rwf) has been sent to " + to);
    }

    // ---------------------------------------------------------------- endpoints: payments and vouchers

    private JSONObject cards(User u, JSONObject b) throws JSONException {
        JSONArray list = new JSONArray();
        for (Card c : u.cards) {
            list.put(obj("paymentLast4", c.last4, "paymentType", c.type, "subscriptionToken", c.token,
                    "paymentDefault", c.isDefault ? "1" : "0"));
        }
        return success().put("cards", list);
    }

    private JSONObject deleteCard(User u, JSONObject b) throws JSONException {
        Card c = card(u, b.optString("subscription_token"));
        if (c == null) {
            return failed("This card is not saved on your account");
        }
        u.cards.remove(c);
        return success();
    }

    private JSONObject addCardLink(User u, JSONObject b) throws JSONException {
        // The link points back at this server's own card page, which saves no card; a card exists
        // only after a test calls addCard.
        return success().put("payment_link", base + "/dpo/card/" + u.key + "/" + (++seq));
    }

    private JSONObject validateVoucher(User u, JSONObject b) throws JSONException {
        Voucher v = voucher(u, b.optString("voucher_code"));
        if (v == null) {
            return failed("The voucher " + b.optString("voucher_code") + " is not valid or was already used");
        }
        return success().put("payload", voucherPayload(v));
    }

    private JSONObject validateVoucherEndTrip(User u, JSONObject b) throws JSONException {
        Ride r = ride(u, b);
        if (r == null || r.status.equals("cancelled") || r.status.equals("timed_out")) {
            return failed("We could not find this ride");
        }
        Voucher v = voucher(u, b.optString("voucher_code"));
        if (v == null) {
            return failed("The voucher " + b.optString("voucher_code") + " is not valid or was already used");
        }
        r.voucher = v;
        return priced(r);
    }

    private JSONObject updatePaymentMethod(User u, JSONObject b) throws JSONException {
        Ride r = ride(u, b);
        if (r == null) {
            return failed("We could not find this ride");
        }
        String refusal = checkPayment(u, b.optString("payment_method"), b.optString("payment_number"));
        if (refusal != null) {
            return failed(refusal);
        }
        r.payMethod = b.optString("payment_method");
        r.payNumber = b.optString("payment_number");
        markDefaultCard(u, r.payMethod, r.payNumber);
        return r.voucher == null ? success() : priced(r);
    }

    private JSONObject priced(Ride r) throws JSONException {
        return success().put("payload", voucherPayload(r.voucher)).put("final_price", String.valueOf(r.price()))
                .put("discount_price", String.valueOf(r.discountPrice()));
    }

    private JSONObject voucherPayload(Voucher v) throws JSONException {
        return obj("amount", String.valueOf(v.amount), "discount_key", v.key, "type", v.type);
    }

    private JSONObject verifyTelephone(User u, JSONObject b) throws JSONException {
        String telephone = b.optString("telephone");
        if (!telephone.matches("\\+2507[89]\\d{7}")) {
            return failed("The number " + telephone + " is not a valid MTN Rwanda number");
        }
        // No SMS leaves the server: the four-digit code is only kept in smsCodes, where a test
        // reads it through smsCode. A later request for the same number replaces it.
        String code = String.valueOf(java.util.concurrent.ThreadLocalRandom.current().nextInt(1000, 10000));
        smsCodes.put(telephone, code);
        return success();
    }

    private JSONObject verifyCode(User u, JSONObject b) throws JSONException {
        String telephone = b.optString("telephone");
        String code = smsCodes.get(telephone);
        if (code == null || !code.equals(b.optString("code").trim())) {
            return failed("The code you entered does not match the one sent to " + telephone);
        }
        smsCodes.remove(telephone);
        String number = telephone.replace("+", "");
        u.methods.removeIf(m -> m.optString("name").equals("MTN") && m.optString("number").equals(number));
        for (JSONObject m : u.methods) {
            m.put("active", false);
        }
        u.methods.add(method(u, "MTN", number, true));
        return success().put("message", "Your MTN Mobile Money number " + telephone + " has been added");
    }

    // ---------------------------------------------------------------- endpoints: notifications, company, shared trips

    private JSONObject notifications(User u, String service) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (n.userKey.equals(u.key) && n.service.equals(service)) {
                list.put(obj("message", n.message, "subject", n.subject, "notification_date", SHOWN.format(time(n.at))));
            }
        }
        return success().put("data", list);
    }

    private JSONObject shareNotifications(User u, JSONObject b) throws JSONException {
        if (u.moveId == null || !u.moveId.equals(b.optString("move_id"))) {
            return failed("The Move ID " + b.optString("move_id") + " is not linked to your account");
        }
        return notifications(u, "share");
    }

    private JSONObject updateMoveId(User u, JSONObject b) throws JSONException {
        String moveId = b.optString("move_id");
        Company c = companyByMoveId(moveId);
        if (c == null || !c.password.equals(b.optString("password"))) {
            return failed("The Move ID " + moveId + " or its password is not correct");
        }
        if (c != u.company) {
            u.approved = false;
        }
        u.company = c;
        u.moveId = moveId;
        return obj("status", "saved", "message", u.approved ? "Your account is linked to " + c.name
                        : "Your account is linked to " + c.name + ", waiting for its approval",
                "payload", obj("company_name", c.name, "company_key", c.key, "company_address", c.address, "pending", !u.approved));
    }

    private JSONObject schedules(User u, JSONObject b) throws JSONException {
        String refusal = member(u, b);
        if (refusal != null) {
            return failed(refusal);
        }
        // Schedules carry no date of their own, so each one is listed as a departure on the
        // current day.
        LocalDate today = LocalDate.now();
        JSONArray list = new JSONArray();
        for (Schedule s : u.company.schedules) {
            Trip mine = tripAt(u, LocalDateTime.of(today, LocalTime.parse(s.time, DateTimeFormatter.ofPattern("H:mm"))));
            list.put(obj("car_key", s.car.key, "reservation_key", mine == null ? "N/A" : mine.key, "station_key", s.station, "time", s.time));
        }
        return success().put("day", today.getDayOfWeek().name().toLowerCase(Locale.ROOT)).put("date", today.toString())
                .put("schedules", list);
    }

    private JSONObject bookTrip(User u, JSONObject b) throws JSONException {
        String refusal = member(u, b);
        if (refusal != null) {
            return failed(refusal);
        }
        Object trip = book(u, b.optString("car_key"), b.optString("station_key"), b.optString("reservation_time"),
                b.optBoolean("joined_trip") ? b.optString("reservation_key") : null, b.optString("pickup_text"), b.optString("destination_text"));
        if (trip instanceof String) {
            return failed((String) trip);
        }
        Trip t = (Trip) trip;
        Trip back = returnLeg(t);
        return success().put("message", "Your trip of " + SHOWN.format(t.time) + " is booked, " + u.company.name + " will confirm it soon")
                .put("payload", obj("reservation_key", t.key, "reservation_time", RESERVATION.format(t.time), "pickup_text", t.pickup,
                        "destination_text", t.dest, "driver_name", t.schedule.car.driverName, "car_plate", t.schedule.car.plate,
                        "ref_number", t.ref, "return_key", back == null ? "N/A" : back.key,
                        "return_time", back == null ? "N/A" : RESERVATION.format(back.time), "fleet_manager", t.company.fleetManager));
    }

    /** A booked Trip, or the message saying why it can't be booked. */
    private Object book(User u, String carKey, String stationKey, String reservationTime, String joinKey, String pickup, String dest) {
        LocalDateTime when = reservationTime(reservationTime);
        Schedule schedule = null;
        for (Schedule s : u.company.schedules) {
            if (when != null && s.car.key.equals(carKey) && s.station.equals(stationKey)
                    && LocalTime.parse(s.time, DateTimeFormatter.ofPattern("H:mm")).equals(when.toLocalTime())) {
                schedule = s;
            }
        }
        if (schedule == null) {
            return "There is no trip scheduled at " + reservationTime;
        }
        if (tripAt(u, when) != null) {
            return "You already booked a trip at " + SHOWN.format(when);
        }
        Trip joined = joinKey == null ? null : trips.get(joinKey);
        if (joinKey != null && (joined == null || !joined.active() || joined.company != u.company || !joined.time.equals(when))) {
            return "The trip you want to join is no longer available";
        }
        if (joined == null && (pickup.trim().isEmpty() || dest.trim().isEmpty())) {
            return "Please enter your pickup and destination";
        }
        Trip t = new Trip();
        t.key = "trip_" + (++seq);
        t.ref = "MS" + (100000 + seq);
        t.status = "pending";
        t.owner = u;
        t.joined = joined;
        t.company = u.company;
        t.schedule = schedule;
        t.time = when;
        t.pickup = joined != null ? joined.pickup : pickup.trim();
        t.dest = joined != null ? joined.dest : dest.trim();
        trips.put(t.key, t);
        return t;
    }

    private JSONObject suggestions(User u, JSONObject b) throws JSONException {
        String refusal = member(u, b);
        if (refusal != null) {
            return failed(refusal);
        }
        LocalDateTime when = reservationTime(b.optString("reservation_time"));
        JSONArray list = new JSONArray();
        for (Trip t : trips.values()) {
            if (t.company == u.company && t.owner != u && t.joined == null && t.active() && t.time.equals(when) && !hasJoined(u, t)) {
                list.put(obj("station_key", t.schedule.station, "reservation_key", t.key, "car_key", t.schedule.car.key,
                        "pickup_text", t.pickup, "destination_text", t.dest, "reservation_time", RESERVATION.format(t.time),
                        "formatted_time", SHOWN.format(t.time), "owner_name", t.owner.name(), "owner_avatar", t.owner.avatar));
            }
        }
        JSONObject answer = success().put("suggestions", list);
        return list.length() > 0 ? answer : answer.put("message", "Nobody from " + u.company.name + " has booked a trip at "
                + (when == null ? b.optString("reservation_time") : SHOWN.format(when)) + " yet, create one");
    }

    private JSONObject tripHistory(User u, JSONObject b) throws JSONException {
        String refusal = member(u, b);
        if (refusal != null) {
            return failed(refusal);
        }
        JSONArray list = new JSONArray();
        for (Trip t : trips.values()) {
            if (t.owner == u && t.status.equals("completed")) {
                User owner = t.joined != null ? t.joined.owner : t.owner;
                list.put(obj("pickup_text", t.pickup, "destination_text", t.dest, "owner_name", owner.name(),
                        "owner_avatar", owner.avatar, "formatted_time", SHOWN.format(t.time)));
            }
        }
        return success().put("rides", list);
    }

    private String member(User u, JSONObject b) {
        if (u.company == null || !u.company.key.equals(b.optString("company_key"))) {
            return "Your account is not linked to this company, please check your Move ID";
        }
        return u.approved ? null : "Your Move ID is waiting for the approval of " + u.company.name;
    }

    // ---------------------------------------------------------------- seeds and inspection (for tests)

    /** An account as a sign-up would leave it; it pays by "Money Transfer" until another method is added. */
    public synchronized Account addUser(String telephone, String password, String firstName, String lastName, String email) {
        User u = newUser(telephone, password, firstName, lastName, email);
        return new Account(u.key, u.token);
    }

    /** A user already linked to the company of {@code moveId} and approved. */
    public synchronized Account addMember(String moveId, String telephone, String password, String firstName, String lastName) {
        Company c = companyByMoveId(moveId);
        if (c == null) {
            throw new IllegalStateException("no company with Move ID " + moveId);
        }
        User u = newUser(telephone, password, firstName, lastName, "");
        u.company = c;
        u.moveId = moveId;
        u.approved = true;
        return new Account(u.key, u.token);
    }

    /** A company whose employees link their accounts with this Move ID (7 characters) and password; returns its company_key. */
    public synchronized String addCompany(String moveId, String password, String name, String address, String fleetManager) {
        Company c = new Company();
        c.key = "company_" + (++seq);
        c.moveId = moveId;
        c.password = password;
        c.name = name;
        c.address = address;
        c.fleetManager = fleetManager;
        companies.put(c.key, c);
        return c.key;
    }

    /** Today's departure at {@code time} ("8:30") with a fleet car from a station; returns its reservation_time. */
    public synchronized String addSchedule(String companyKey, String time, String carKey, String stationKey) {
        Company c = companies.get(companyKey);
        Car car = cars.get(carKey);
        if (c == null || car == null) {
            throw new IllegalStateException("unknown company or car");
        }
        Schedule s = new Schedule();
        s.time = LocalTime.parse(time, DateTimeFormatter.ofPattern("H:mm")).format(DateTimeFormatter.ofPattern("H:mm"));
        s.car = car;
        s.station = stationKey;
        c.schedules.add(s);
        c.schedules.sort(Comparator.comparing(x -> LocalTime.parse(x.time, DateTimeFormatter.ofPattern("H:mm"))));
        return LocalDate.now() + " " + s.time;
    }

    /** A trip booked by {@code userKey} (an approved member) on today's schedule at reservationTime; returns its reservation_key. */
    public synchronized String addTrip(String userKey, String reservationTime, String pickupText, String destinationText) {
        User u = users.get(userKey);
        if (u == null || u.company == null || !u.approved) {
            throw new IllegalStateException("user " + userKey + " is not an approved company member");
        }
        LocalDateTime when = reservationTime(reservationTime);
        for (Schedule s : u.company.schedules) {
            if (when != null && LocalTime.parse(s.time, DateTimeFormatter.ofPattern("H:mm")).equals(when.toLocalTime())) {
                Object t = book(u, s.car.key, s.station, reservationTime, null, pickupText, destinationText);
                if (t instanceof Trip) {
                    return ((Trip) t).key;
                }
                throw new IllegalStateException((String) t);
            }
        }
        throw new IllegalStateException("no schedule at " + reservationTime);
    }

    /** A voucher: type "1" takes {@code amount} Rwf off, any other type (use "2") takes {@code amount} percent off. Returns its discount_key. */
    public synchronized String addVoucher(String code, String type, int amount) {
        Voucher v = new Voucher();
        v.key = "discount_" + (++seq);
        v.code = code;
        v.type = type;
        v.amount = amount;
        vouchers.put(v.key, v);
        return v.key;
    }

    /** A notification in the user's list, service "ride" (HOST_V2 list) or "share" (HOST_V1 list); returns its push. */
    public synchronized Map<String, String> addNotification(String userKey, String service, String subject, String message) {
        Note n = new Note();
        n.userKey = userKey;
        n.service = service;
        n.subject = subject;
        n.message = message;
        n.at = System.currentTimeMillis();
        notes.add(n);
        return push("notification", obj("message", message, "subject", subject));
    }

    /** The network drops the next request to {@code path} (a unique tail such as "/send/user/feedback"): it stays unanswered for 5 s, then the connection closes. */
    public synchronized void stall(String path) {
        stalled.add(path);
    }

    /** Versions below this one are told to update (default 39, the app's own version). */
    public synchronized void setMinimumVersion(int version) {
        minimumVersion = version;
    }

    /** The text of the QR code stuck in a fleet car (car keys: car_polo_1/2, car_passat_1/2, car_teramont_1/2). */
    public synchronized String qrCode(String carKey) {
        Car c = cars.get(carKey);
        return obj("t", "instant_ride", "l", String.valueOf(c.lat), "g", String.valueOf(c.lng), "k", c.driverKey, "m", c.model,
                "n", c.driverName, "a", driverAvatar(c), "p", c.driverPhone, "c", c.plate, "r", c.key).toString();
    }

    /** The body of the last request to {@code path} (full, e.g. "/api/v2/request/ride", or a unique tail such as "/request/ride"). */
    public synchronized JSONObject lastRequest(String path) {
        if (requests.containsKey(path)) {
            return requests.get(path);
        }
        JSONObject last = null;
        for (Map.Entry<String, JSONObject> e : requests.entrySet()) {
            if (e.getKey().endsWith(path)) {
                last = e.getValue();
            }
        }
        return last;
    }

    /** What the server holds about a user (null once deleted). */
    public synchronized JSONObject user(String userKey) {
        User u = users.get(userKey);
        if (u == null) {
            return null;
        }
        JSONArray cardList = new JSONArray();
        for (Card c : u.cards) {
            cardList.put(obj("subscriptionToken", c.token, "paymentType", c.type, "paymentLast4", c.last4));
        }
        return obj("user_key", u.key, "telephone", u.telephone, "first_name", u.first, "last_name", u.last, "email", u.email,
                "avatar", u.avatar, "language", u.language, "call_consent", u.callConsent, "fcm_token", u.fcmToken,
                "device_id", u.deviceId, "move_id", u.moveId == null ? "" : u.moveId,
                "company_key", u.company == null ? "" : u.company.key, "approved", u.approved,
                "payment_methods", new JSONArray(u.methods), "cards", cardList);
    }

    /** The user's ride in progress (waiting, accepted, arrived or started), or null. */
    public synchronized String activeRideKey(String userKey) {
        Ride r = activeRide(users.get(userKey));
        return r == null ? null : r.key;
    }

    /** The user's last trip booking, or null. */
    public synchronized String tripKey(String userKey) {
        String key = null;
        for (Trip t : trips.values()) {
            if (t.owner.key.equals(userKey)) {
                key = t.key;
            }
        }
        return key;
    }

    // ---------------------------------------------------------------- SMS and payment gateway

    /** The code the SMS gateway sent to this telephone after payment/verify/telephone (null if none is pending). */
    public synchronized String smsCode(String telephone) {
        return smsCodes.get(telephone);
    }

    /** The card gateway saved a card ({@code type} "Visa" or "Mastercard") for the user. */
    public synchronized Map<String, String> addCard(String userKey, String type, String last4) {
        Card c = new Card();
        c.token = "card_" + (++seq);
        c.type = type;
        c.last4 = last4;
        users.get(userKey).cards.add(c);
        return push("card_added_successfully", null);
    }

    /** The gateway refused a payment: for a ride key, the ride's payment; for a user key, the card being added. */
    public synchronized Map<String, String> paymentCancelled(String rideOrUserKey) {
        Ride r = rides.get(rideOrUserKey);
        String message = r != null ? "Your payment of " + r.discountPrice() + " Rwf for ride " + r.ref + " could not be processed"
                : "Your card could not be added, please try another card";
        return push("payment_cancelled", obj("message", message));
    }

    /** The card gateway's page at an add/card/dpo payment_link (/dpo/card/user/request): a card form that saves nothing, addCard does. */
    private String cardPage(String path) {
        String[] p = path.split("/");
        User u = p.length == 5 ? users.get(p[3]) : null;
        return u == null ? null : page("Card gateway: card form for " + (u.name().isEmpty() ? "" : u.name() + ", ") + u.telephone
                + " (card request " + p[4] + ")");
    }

    /** The page at a load_payment_link payment_link (/payment/ride/key): the ride's payment, which paymentSuccessful makes. */
    private String paymentPage(String path) {
        Ride r = rides.get(path.substring("/payment/ride/".length()));
        return r == null ? null : page("Payment of " + r.discountPrice() + " Rwf for ride " + r.ref);
    }

    private static String page(String text) {
        String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><p>" + t + "</p></body></html>";
    }

    public synchronized Map<String, String> sendPaymentLink(String rideKey) {
        Ride r = ride(rideKey);
        return push("load_payment_link", obj("payment_link", base + "/payment/ride/" + r.key));
    }

    public synchronized Map<String, String> paymentSuccessful(String rideKey) {
        Ride r = ride(rideKey);
        r.paid = true;
        return push("payment_successful", obj("message", "We received your payment of " + r.discountPrice() + " Rwf for ride " + r.ref));
    }

    /**
     * Only the push is built; the ride stays unpaid until paymentSuccessful is called.
     */
    public synchronized Map<String, String> paymentDelayed(String rideKey) {
        Ride r = ride(rideKey);
        return push("load_payment_instructions", obj("message", "Your payment of " + r.discountPrice() + " Rwf for ride " + r.ref
                + " is taking longer than usual, please approve it on your phone"));
    }

    // ---------------------------------------------------------------- operator: rides

    public synchronized Map<String, String> acceptRide(String rideKey) {
        Ride r = ride(rideKey, "waiting");
        r.status = "accepted";
        Car c = r.car;
        return push("ride_accepted", obj("seconds_to_arrive", String.valueOf(Geo.seconds(Geo.km(c.lat, c.lng, r.pLat, r.pLng))),
                "driver_name", c.driverName, "driver_avatar", driverAvatar(c), "driver_phone", c.driverPhone,
                "driver_lat", String.valueOf(c.lat), "driver_lng", String.valueOf(c.lng), "car_plate", c.plate,
                "path_to_arrival", Geo.route(c.lat, c.lng, r.pLat, r.pLng, 4), "ride_key", r.key, "ref_number", r.ref));
    }

    /** Another free car of the same model, closest to the pickup, takes over. */
    public synchronized Map<String, String> changeDriver(String rideKey) {
        Ride r = ride(rideKey);
        r.car.busy = false;
        Car c = closestFree(r.model, r.pLat, r.pLng, r.car);
        if (c == null) {
            r.car.busy = true;
            throw new IllegalStateException("no other " + r.model + " is free");
        }
        c.busy = true;
        r.car = c;
        return push("ride_driver_changed", obj("driver_name", c.driverName, "driver_avatar", driverAvatar(c),
                "driver_phone", c.driverPhone, "car_plate", c.plate));
    }

    /** The driver's car reports a new position. */
    public synchronized Map<String, String> moveDriver(String rideKey, double lat, double lng) {
        Ride r = ride(rideKey);
        r.car.lat = lat;
        r.car.lng = lng;
        boolean toPickup = !r.status.equals("started");
        double tLat = toPickup ? r.pLat : r.dLat, tLng = toPickup ? r.pLng : r.dLng;
        return push("driver_location_updated", obj("seconds_to_arrive", String.valueOf(Geo.seconds(Geo.km(lat, lng, tLat, tLng))),
                "driver_lat", String.valueOf(lat), "driver_lng", String.valueOf(lng), "path_to_arrival", Geo.route(lat, lng, tLat, tLng, 4)));
    }

    public synchronized Map<String, String> timeOutRide(String rideKey) {
        Ride r = ride(rideKey, "waiting");
        close(r, "timed_out");
        return push("request_timed_out", obj("message", "No " + capitalize(r.model) + " driver could take your ride from "
                + r.pickupText + " at the moment, please try again"));
    }

    public synchronized Map<String, String> driverArrived(String rideKey) {
        Ride r = ride(rideKey, "accepted");
        r.status = "arrived";
        r.car.lat = r.pLat;
        r.car.lng = r.pLng;
        return push("driver_arrived", obj("seconds_to_destination", String.valueOf(Geo.seconds(r.km())),
                "path", Geo.route(r.pLat, r.pLng, r.dLat, r.dLng, 4), "title", "Your driver has arrived",
                "message", r.car.driverName + " is waiting for you at " + r.pickupText + " in the " + capitalize(r.model) + " " + r.car.plate));
    }

    public synchronized Map<String, String> startRide(String rideKey) {
        Ride r = ride(rideKey, "arrived");
        r.status = "started";
        return push("ride_started", obj("seconds_to_destination", String.valueOf(Geo.seconds(r.km())),
                "path", Geo.route(r.pLat, r.pLng, r.dLat, r.dLng, 4)));
    }

    /** The fare so far, from the pickup to the car's current position. */
    public synchronized Map<String, String> priceUpdate(String rideKey) {
        Ride r = ride(rideKey, "started");
        double km = Geo.round1(Geo.km(r.pLat, r.pLng, r.car.lat, r.car.lng));
        int minutes = Geo.minutes(km);
        return push("ride_price_update", obj("duration", String.valueOf(minutes), "distance", String.valueOf(km),
                "price_update", String.valueOf(Geo.fare(r.model, km, minutes) + r.parking)));
    }

    public synchronized Map<String, String> adjustPrice(String rideKey, int price) {
        Ride r = ride(rideKey);
        r.adjusted = price;
        return push("ride_price_adjusted", obj("price_update", String.valueOf(r.price()), "distance", String.valueOf(r.km())));
    }

    public synchronized Map<String, String> addParkingFees(String rideKey, int fees) {
        Ride r = ride(rideKey);
        r.parking += fees;
        return push("parking_fees_added", obj("parking_fees", String.valueOf(r.parking)));
    }

    public synchronized Map<String, String> removeParkingFees(String rideKey) {
        ride(rideKey).parking = 0;
        return push("parking_fees_removed", null);
    }

    /** The end-of-ride fare: the route's distance and duration, the model's fare, fees, and the voucher applied. */
    public synchronized Map<String, String> loadRideSummary(String rideKey) {
        Ride r = ride(rideKey, "started");
        r.car.lat = r.dLat;
        r.car.lng = r.dLng;
        return push("load_ride_summary", obj("duration", String.valueOf(Geo.minutes(r.km())), "distance", String.valueOf(r.km()),
                "price_update", String.valueOf(r.price()), "discount_price", String.valueOf(r.discountPrice())));
    }

    public synchronized Map<String, String> completeRide(String rideKey) {
        Ride r = ride(rideKey, "started");
        r.car.lat = r.dLat;
        r.car.lng = r.dLng;
        close(r, "completed");
        if (r.voucher != null) {
            r.voucher.usedBy.add(r.user.key);
        }
        return push("ride_complete", obj("title", "You have arrived", "message", "Your ride " + r.ref + " to " + r.destText
                + " is complete: " + r.km() + " km, " + r.discountPrice() + " Rwf"));
    }

    public synchronized Map<String, String> noShow(String rideKey) {
        Ride r = ride(rideKey);
        close(r, "cancelled");
        return push("noshow", obj("message", r.car.driverName + " waited for you at " + r.pickupText + " and your ride " + r.ref
                + " was cancelled"));
    }

    /** The operator cancels the ride. */
    public synchronized Map<String, String> cancelRide(String rideKey) {
        close(ride(rideKey), "cancelled");
        return push("ride_cancelled", null);
    }

    // ---------------------------------------------------------------- operator: companies and shared trips

    /** The company approves every account waiting on this Move ID. */
    public synchronized Map<String, String> approveMoveId(String moveId) {
        for (User u : users.values()) {
            if (moveId.equals(u.moveId)) {
                u.approved = true;
            }
        }
        return push("active_update", "true");
    }

    public synchronized Map<String, String> approveReservation(String tripKey) {
        trip(tripKey, "pending").status = "approved";
        return push("reservation_approved", null);
    }

    public synchronized Map<String, String> rejectReservation(String tripKey) {
        trip(tripKey, "pending").status = "rejected";
        return push("reservation_rejected", null);
    }

    public synchronized Map<String, String> cancelTrip(String tripKey) {
        Trip t = trips.get(tripKey);
        if (t == null || !t.active()) {
            throw new IllegalStateException("trip " + tripKey + " is not active");
        }
        t.status = "cancelled";
        return push("trip_cancelled", null);
    }

    /** The driver starts the trip; the push carries the start time in epoch ms. */
    public synchronized Map<String, String> startTrip(String tripKey) {
        Trip t = trip(tripKey, "approved");
        t.status = "started";
        return push("trip_start", String.valueOf(System.currentTimeMillis()));
    }

    /** The trip ends; when the owner has a later trip that day back to its pickup (the return leg), the push carries its driver and car. */
    public synchronized Map<String, String> completeTrip(String tripKey) {
        Trip t = trip(tripKey, "started");
        t.status = "completed";
        Trip back = returnLeg(t);
        return push("trip_complete", back == null ? null : obj("driver_avatar", driverAvatar(back.schedule.car),
                "driver_name", back.schedule.car.driverName, "plate_number", back.schedule.car.plate, "ref_number", back.ref));
    }

    // ---------------------------------------------------------------- state helpers

    private void seedFleet() {
        // Six fixed cars, two per model, start at fixed points. They move only through moveDriver,
        // driverArrived, loadRideSummary and completeRide.
        Object[][] fleet = {
                {"car_polo_1", "polo", "RAD 101 A", -1.9441, 30.0619, "Jean Bosco Habimana", "+250788100001"},
                {"car_polo_2", "polo", "RAD 102 A", -1.9536, 30.0925, "Aline Uwase", "+250788100002"},
                {"car_passat_1", "passat", "RAD 201 B", -1.9706, 30.1044, "Eric Mugisha", "+250788100003"},
                {"car_passat_2", "passat", "RAD 202 B", -1.9355, 30.0824, "Grace Mukamana", "+250788100004"},
                {"car_teramont_1", "teramont", "RAD 301 C", -1.9579, 30.0640, "Patrick Nkurunziza", "+250788100005"},
                {"car_teramont_2", "teramont", "RAD 302 C", -1.9170, 30.0960, "Diane Ingabire", "+250788100006"}};
        int n = 0;
        for (Object[] f : fleet) {
            Car c = new Car();
            c.key = (String) f[0];
            c.model = (String) f[1];
            c.plate = (String) f[2];
            c.lat = (Double) f[3];
            c.lng = (Double) f[4];
            c.driverName = (String) f[5];
            c.driverPhone = (String) f[6];
            c.driverKey = "driver_" + (++n);
            cars.put(c.key, c);
            files.put("drivers/" + c.driverKey + ".png", DRIVER_PNG);
        }
    }

    private User newUser(String telephone, String password, String first, String last, String email) {
        if (byTelephone(telephone) != null) {
            throw new IllegalStateException("telephone " + telephone + " already has an account");
        }
        User u = new User();
        // The key is the first 20 hex digits of a random UUID, and the token is another random
        // UUID. No password rule is applied on this path, unlike login.
        u.key = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        u.token = UUID.randomUUID().toString();
        u.telephone = telephone;
        u.password = password;
        u.first = first;
        u.last = last;
        u.email = email;
        u.methods.add(method(u, "Money Transfer", "N/A", true));
        users.put(u.key, u);
        return u;
    }

    private static JSONObject method(User u, String name, String number, boolean active) {
        return obj("active", active, "bank", "N/A", "cvv", "N/A", "exp_date", "N/A", "holder_name", u.name(),
                "name", name, "number", number);
    }

    private User byTelephone(String telephone) {
        for (User u : users.values()) {
            if (u.telephone.equals(telephone)) {
                return u;
            }
        }
        return null;
    }

    private User byToken(String token) {
        for (User u : users.values()) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private Company companyByMoveId(String moveId) {
        for (Company c : companies.values()) {
            if (c.moveId.equals(moveId)) {
                return c;
            }
        }
        return null;
    }

    private Car closestFree(String model, double lat, double lng, Car... except) {
        Car best = null;
        for (Car c : cars.values()) {
            double km = Geo.km(lat, lng, c.lat, c.lng);
            if (!c.busy && c.model.equals(model) && km <= CAR_RANGE_KM && !Arrays.asList(except).contains(c)
                    && (best == null || km < Geo.km(lat, lng, best.lat, best.lng))) {
                best = c;
            }
        }
        return best;
    }

    private Card card(User u, String token) {
        for (Card c : u.cards) {
            if (c.token.equals(token)) {
                return c;
            }
        }
        return null;
    }

    private Voucher voucher(User u, String code) {
        for (Voucher v : vouchers.values()) {
            if (v.code.equalsIgnoreCase(code.trim()) && !v.usedBy.contains(u.key)) {
                return v;
            }
        }
        return null;
    }

    static int discounted(Voucher v, int price) {
        if (v == null) {
            return price;
        }
        return v.type.equals("1") ? Math.max(0, price - v.amount) : (int) Math.round(price * (100 - Math.min(100, v.amount)) / 100.0);
    }

    private Ride activeRide(User u) {
        for (Ride r : rides.values()) {
            if (r.user == u && r.active()) {
                return r;
            }
        }
        return null;
    }

    private List<Ride> done(User u) {
        List<Ride> list = new ArrayList<>();
        for (Ride r : rides.values()) {
            if (r.user == u && r.status.equals("completed")) {
                list.add(0, r);
            }
        }
        return list;
    }

    private Ride ride(User u, JSONObject b) {
        Ride r = rides.get(b.optString("ride_key"));
        return r != null && r.user == u ? r : null;
    }

    private Ride ride(String key, String... statuses) {
        Ride r = rides.get(key);
        if (r == null || statuses.length > 0 && !Arrays.asList(statuses).contains(r.status)) {
            throw new IllegalStateException("ride " + key + " is " + (r == null ? "unknown" : r.status));
        }
        return r;
    }

    private void close(Ride r, String status) {
        r.status = status;
        r.car.busy = false;
    }

    private Trip trip(String key, String status) {
        Trip t = trips.get(key);
        if (t == null || !t.status.equals(status)) {
            throw new IllegalStateException("trip " + key + " is " + (t == null ? "unknown" : t.status));
        }
        return t;
    }

    private Trip tripAt(User u, LocalDateTime when) {
        for (Trip t : trips.values()) {
            if (t.owner == u && t.active() && t.time.equals(when)) {
                return t;
            }
        }
        return null;
    }

    /** The owner's next active trip later the same day that is the way back (from t's destination to its pickup), or null. */
    private Trip returnLeg(Trip t) {
        Trip back = null;
        for (Trip r : trips.values()) {
            if (r.owner == t.owner && r.active() && r.time.toLocalDate().equals(t.time.toLocalDate()) && r.time.isAfter(t.time)
                    && r.pickup.equalsIgnoreCase(t.dest) && r.dest.equalsIgnoreCase(t.pickup)
                    && (back == null || r.time.isBefore(back.time))) {
                back = r;
            }
        }
        return back;
    }

    private boolean hasJoined(User u, Trip joined) {
        for (Trip t : trips.values()) {
            if (t.owner == u && t.joined == joined && t.active()) {
                return true;
            }
        }
        return false;
    }

    private static LocalDateTime reservationTime(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd H:mm", "yyyy-MM-dd H:mm:ss"}) {
            try {
                return LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern(pattern));
            } catch (DateTimeParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    private String driverAvatar(Car c) {
        return base + STORAGE + "drivers/" + c.driverKey + ".png";
    }

    private static LocalDateTime time(long millis) {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static JSONObject success() {
        return obj("status", "success");
    }

    private static JSONObject failed(String message) {
        return obj("status", "failed", "message", message);
    }

    private static JSONObject message(String message) {
        return obj("message", message);
    }

    private static Map<String, String> push(String action, Object extra) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("action", action);
        if (extra != null) {
            data.put("extra", extra.toString());
        }
        return data;
    }
}
