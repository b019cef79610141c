// Stand-in for the ride service's own server: its data (drivers, customers, tariffs, coupons,
// rides, payments, ratings, online time, pictures), kept in memory and seeded from seed.json.
// Callers lock the Store object while they read or change it (netty threads and tests share it).
package com.briteno.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class Store {
    static final int REQUESTED = 0, ACCEPTED = 1, STARTED = 3, COMPLETED = 4, CANCELLED = 5;

    final Map<Integer, JsonObject> drivers = new LinkedHashMap<>();
    final Map<Integer, JsonObject> customers = new LinkedHashMap<>();
    final Map<Integer, StubServer.Ride> rides = new LinkedHashMap<>();
    final Map<String, JsonObject> coupons = new HashMap<>();
    final Map<Integer, String> tokens = new HashMap<>();          // driver id -> current token
    final Map<String, String> onlineTime = new HashMap<>();       // "<driver id> <yyyy-MM-dd>" -> HH:mm:ss
    final Map<String, byte[]> pictures = new HashMap<>();         // "profile/<file>" -> bytes
    JsonArray tariffs;
    JsonObject oshakati;
    int nextRideId;
    int nextCustomerId;
    int nextPicture = 1;

    void load() {
        drivers.clear(); customers.clear(); rides.clear(); coupons.clear();
        onlineTime.clear(); pictures.clear();
        JsonObject seed;
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not on the class path");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonObject d = e.getAsJsonObject();
            drivers.put(d.get("id").getAsInt(), d);
        }
        nextCustomerId = 101;
        for (JsonElement e : seed.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            customers.put(c.get("id").getAsInt(), c);
            nextCustomerId = Math.max(nextCustomerId, c.get("id").getAsInt() + 1);
        }
        tariffs = seed.getAsJsonArray("tariffs");
        oshakati = seed.getAsJsonObject("oshakati_price");
        for (JsonElement e : seed.getAsJsonArray("coupons")) {
            coupons.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject());
        }
        nextRideId = 1;
        for (JsonElement e : seed.getAsJsonArray("rides")) {
            JsonObject o = e.getAsJsonObject();
            StubServer.Ride r = new StubServer.Ride();
            r.id = o.get("id").getAsInt();
            r.driverId = o.get("driver_id").getAsInt();
            r.customerId = o.get("customer_id").getAsInt();
            r.pickLat = o.get("pick_lat").getAsDouble();
            r.pickLng = o.get("pick_long").getAsDouble();
            r.desLat = o.get("des_lat").getAsDouble();
            r.desLng = o.get("des_long").getAsDouble();
            r.picAddress = o.get("pic_address").getAsString();
            r.desAddress = o.get("des_address").getAsString();
            r.rideType = o.get("ride_type").getAsString();
            r.freeOrNot = o.get("free_or_not").getAsInt();
            r.status = o.get("status").getAsInt();
            r.createdAt = LocalDate.now().minusDays(o.get("days_ago").getAsInt())
                    .atTime(LocalTime.parse(o.get("time").getAsString()))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            r.price = price(r);
            if (o.has("payment")) {
                JsonObject p = o.getAsJsonObject("payment");
                r.paid = true;
                r.amount = p.get("amount").getAsDouble();
                r.km = p.get("km").getAsDouble();
                r.discount = p.get("discount").getAsDouble();
                r.waitingSeconds = p.get("waiting_time").getAsLong();
                r.paidAt = r.createdAt + r.waitingSeconds * 1000;
                r.completedAt = r.paidAt;
                customers.get(r.customerId).addProperty("last_paid_ride", r.id);
            }
            if (o.has("friend_rating")) r.friendRating = o.get("friend_rating").getAsDouble();
            rides.put(r.id, r);
            nextRideId = Math.max(nextRideId, r.id + 1);
        }
    }

    // ---- users

    /** The driver's record as answers show it: everything but the password. */
    JsonObject publicUser(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        return o;
    }

    Integer driverForToken(String token) {
        for (Map.Entry<Integer, String> e : tokens.entrySet()) {
            if (e.getValue().equals(token)) return e.getKey();
        }
        return null;
    }

    /** Checks the credentials (username or email); returns the new token or null. */
    String login(String username, String password) {
        for (JsonObject d : drivers.values()) {
            boolean name = username.equals(d.get("username").getAsString())
                    || username.equalsIgnoreCase(d.get("email").getAsString());
            if (name && password.equals(d.get("password").getAsString())) {
                String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                tokens.put(d.get("id").getAsInt(), token);
                return token;
            }
        }
        return null;
    }

    JsonObject customerByPhone(String phone) {
        String want = digits(phone);
        if (want.isEmpty()) return null;
        for (JsonObject c : customers.values()) {
            if (want.equals(digits(str(c, "primary_number")))) return c;
        }
        return null;
    }

    JsonObject addCustomer(String fullName, String phone, String email) {
        String name = fullName.trim();
        String surname = "";
        int space = name.indexOf(' ');
        if (space > 0) {
            surname = name.substring(space + 1).trim();
            name = name.substring(0, space);
        }
        JsonObject c = new JsonObject();
        int id = nextCustomerId++;
        c.addProperty("id", id);
        c.addProperty("username", name.toLowerCase() + id);
        c.addProperty("name", name);
        c.addProperty("surname", surname);
        c.addProperty("primary_number", phone.trim());
        c.addProperty("secondary_number", "");
        c.addProperty("email", email == null ? "" : email.trim());
        c.addProperty("friendly_rating", 0);
        c.addProperty("profile_pic", "");
        customers.put(id, c);
        return c;
    }

    /** The customer's friendly rating: the mean of the ratings drivers gave, else the seed value. */
    String customerRating(int customerId) {
        double sum = 0;
        int n = 0;
        for (StubServer.Ride r : rides.values()) {
            if (r.customerId == customerId && r.friendRating != null) {
                sum += r.friendRating;
                n++;
            }
        }
        if (n > 0) return money(sum / n);
        JsonObject c = customers.get(customerId);
        return c == null ? "0" : str(c, "friendly_rating");
    }

    // ---- rides

    /** Tariff price of a ride from its straight distance: over 10 km, over 5 km, else up to 5 km. */
    String price(StubServer.Ride r) {
        if (r.freeOrNot == 1) return "0";
        JsonObject tariff = null;
        for (JsonElement e : tariffs) {
            if (e.getAsJsonObject().get("ride_type").getAsString().equals(r.rideType)) tariff = e.getAsJsonObject();
        }
        if (tariff == null) return "0";
        double metres = Geo.metres(r.pickLat, r.pickLng, r.desLat, r.desLng);
        if (metres > 10000) return tariff.get("ten_to_above").getAsString();
        if (metres > 5000) return tariff.get("over_five_amount").getAsString();
        return tariff.get("five_or_less_amount").getAsString();
    }

    StubServer.Ride newRide(int driverId, int customerId, double pickLat, double pickLng, double desLat,
                            double desLng, String picAddress, String desAddress, String rideType,
                            int freeOrNot, int status) {
        StubServer.Ride r = new StubServer.Ride();
        r.id = nextRideId++;
        r.driverId = driverId;
        r.customerId = customerId;
        r.pickLat = pickLat;
        r.pickLng = pickLng;
        r.desLat = desLat;
        r.desLng = desLng;
        r.picAddress = picAddress == null ? "" : picAddress;
        r.desAddress = desAddress == null ? "" : desAddress;
        r.rideType = rideType;
        r.freeOrNot = freeOrNot;
        r.status = status;
        r.createdAt = System.currentTimeMillis();
        if (status == STARTED) r.startedAt = r.createdAt;
        r.price = price(r);
        rides.put(r.id, r);
        return r;
    }

    /** One ride in the shape of HikeHistoryPojo.Data.Datum. */
    JsonObject historyItem(StubServer.Ride r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("user_id", r.customerId);
        o.addProperty("driver_id", r.driverId);
        o.addProperty("pick_lat", String.valueOf(r.pickLat));
        o.addProperty("pick_long", String.valueOf(r.pickLng));
        o.addProperty("des_lat", String.valueOf(r.desLat));
        o.addProperty("des_long", String.valueOf(r.desLng));
        o.addProperty("rejected_driver_id", r.rejectedBy.isEmpty() ? null : join(r.rejectedBy));
        o.addProperty("status", r.status);
        o.addProperty("created_at", utc(r.createdAt));
        o.addProperty("updated_at", utc(Math.max(r.createdAt, Math.max(r.completedAt, r.paidAt))));
        o.addProperty("pic_address", r.picAddress);
        o.addProperty("des_address", r.desAddress);
        o.addProperty("ride_time_uses", r.paid ? clock(r.waitingSeconds) : null);
        o.addProperty("free_or_not", r.freeOrNot);
        o.addProperty("ride_type", r.rideType);
        o.addProperty("ride_price", r.price);
        if (r.paid) {
            JsonObject p = new JsonObject();
            p.addProperty("id", r.id);
            p.addProperty("ride_id", r.id);
            p.addProperty("driver_id", r.driverId);
            p.addProperty("ride_distance", round2(r.km));
            p.addProperty("total_ride_time", clock(r.waitingSeconds));
            p.addProperty("total_charges", money(r.amount));
            p.addProperty("total_discount", Math.round(r.discount));
            p.addProperty("created_at", utc(r.paidAt));
            p.add("updated_at", null);
            o.add("paymentinfo", p);
        } else {
            o.add("paymentinfo", null);
        }
        JsonObject driver = drivers.get(r.driverId);
        o.add("userinfo", driver == null ? null : publicUser(driver));
        return o;
    }

    // ---- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** 30.0 -> "30", 23.125 -> "23.13". */
    static String money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static double round2(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Seconds as HH:mm:ss. */
    static String clock(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** The local date (the JVM's zone, like the app's) of a moment. */
    static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    private static String join(Iterable<Integer> ids) {
        List<String> s = new ArrayList<>();
        for (Integer i : ids) s.add(String.valueOf(i));
        return String.join(",", s);
    }
}
