// Stand-in for the ride service's own server, its HTTP side: the REST API under /api/<name>
// (form-encoded or multipart, Bearer auth), /terms, /storage/profile/<file>, GET / and Google's
// Directions (/maps/api/directions/json). A Netty handler placed in netty-socketio's pipeline
// before its wrong-URL handler; socket.io requests (/socket.io...) pass on untouched.
package com.briteno.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class HttpHandler extends ChannelInboundHandlerAdapter {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern DAILY_TIME = Pattern.compile("\\d{1,2}:\\d{2}(:\\d{2})?");

    private final Store store;
    private final String url;

    HttpHandler(Store store, String url) {
        this.store = store;
        this.url = url;
    }

    /** One answer: status, content type and bytes. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** The request's fields (query and body) and its uploaded file, if any. */
    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> fields = new HashMap<>();
        String auth;
        String fileName;
        byte[] file;

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v.trim();
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest req = (FullHttpRequest) msg;
            QueryStringDecoder query = new QueryStringDecoder(req.uri());
            if (!query.path().startsWith("/socket.io")) {
                Answer a;
                try {
                    a = answer(read(req, query));
                } catch (RuntimeException e) {
                    a = json(500, message(String.valueOf(e)));
                } finally {
                    req.release();
                }
                FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.valueOf(a.status), Unpooled.wrappedBuffer(a.body));
                res.headers().set(HttpHeaderNames.CONTENT_TYPE, a.type);
                res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, a.body.length);
                boolean keepAlive = HttpUtil.isKeepAlive(req);
                if (keepAlive) res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                ChannelFuture f = ctx.writeAndFlush(res);
                if (!keepAlive) f.addListener(ChannelFutureListener.CLOSE);
                return;
            }
        }
        ctx.fireChannelRead(msg);
    }

    private static Request read(FullHttpRequest req, QueryStringDecoder query) {
        Request r = new Request(req.method().name(), query.path());
        for (Map.Entry<String, List<String>> e : query.parameters().entrySet()) {
            r.fields.put(e.getKey(), e.getValue().get(0));
        }
        r.auth = req.headers().get(HttpHeaderNames.AUTHORIZATION);
        String type = req.headers().get(HttpHeaderNames.CONTENT_TYPE, "").toLowerCase();
        boolean form = type.startsWith("application/x-www-form-urlencoded") || type.startsWith("multipart/form-data");
        if (!req.method().equals(HttpMethod.GET) && form && req.content().isReadable()) {
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req);
            try {
                for (InterfaceHttpData d : decoder.getBodyHttpDatas()) {
                    if (d instanceof FileUpload) {
                        FileUpload f = (FileUpload) d;
                        if (f.length() > 0) {
                            r.fileName = f.getFilename();
                            r.file = f.get();
                            r.fields.put(f.getName(), f.getFilename());
                        }
                    } else if (d instanceof Attribute) {
                        r.fields.put(d.getName(), ((Attribute) d).getValue());
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            } finally {
                decoder.destroy();
            }
        }
        return r;
    }

    private Answer answer(Request r) {
        String p = r.path;
        if (p.equals("/") || p.isEmpty()) return new Answer(200, "text/plain; charset=UTF-8", bytes("OK"));
        if (p.equals("/terms")) return new Answer(200, "text/html; charset=UTF-8", bytes(TERMS));
        // Google's Directions endpoint needs a key parameter and answers REQUEST_DENIED without
        // one. This route never reads a key.
        if (p.equals("/maps/api/directions/json")) {
            return json(200, Geo.directions(r.fields.get("origin"), r.fields.get("destination")));
        }
        if (p.startsWith("/storage/")) {
            byte[] b;
            synchronized (store) {
                b = store.pictures.get(p.substring("/storage/".length()));
            }
            if (b == null) return json(404, message("Not Found"));
            return new Answer(200, p.endsWith(".png") ? "image/png" : "image/jpeg", b);
        }
        if (!p.startsWith("/api/")) return json(404, message("Not Found"));
        String name = p.substring("/api/".length()).toLowerCase();
        synchronized (store) {
            if (name.equals("login")) return login(r);
            if (name.equals("forgotpassword")) return forgotPassword(r);
            Integer me = null;
            if (r.auth != null && r.auth.startsWith("Bearer ")) me = store.driverForToken(r.auth.substring(7).trim());
            if (me == null) return json(401, message("Unauthenticated."));
            switch (name) {
                case "getcharge": return charges();
                case "getnearbydriver": return nearBy(r, me);
                case "checkcustomer": return checkCustomer(r);
                case "tocreateridebydriver": return createRide(r, me);
                case "getridehistory": return history(me);
                case "summeryofdriver": return summary(r, me);
                case "checkthecouponcode": return coupon(r);
                case "togiverating": return rating(r, me);
                case "updateprofile": return updateProfile(r, me);
                case "getuseronlinetime": return onlineTime(me);
                case "updatedailytime": return updateDailyTime(r, me);
                default: return json(404, message("Not Found"));
            }
        }
    }

    // ---- routes (called with the store locked)

    private Answer login(Request r) {
        String token = store.login(r.get("username"), r.fields.getOrDefault("password", ""));
        if (token == null) {
            JsonObject errors = new JsonObject();
            errors.addProperty("error", "Invalid username or password");
            JsonObject o = new JsonObject();
            o.add("errors", errors);
            return json(200, o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "Bearer");
        o.add("user", store.publicUser(store.drivers.get(store.driverForToken(token))));
        return json(200, o);
    }

    private Answer forgotPassword(Request r) {
        String email = r.get("email");
        if (email.isEmpty()) return json(422, message("The email field is required."));
        for (JsonObject d : store.drivers.values()) {
            if (email.equalsIgnoreCase(Store.str(d, "email"))) {
                // The code only checks that some driver has this e-mail. No mail or reset link is
                // made, though the message says one was sent.
                return json(200, message("We have e-mailed your password reset link!"));
            }
        }
        return json(422, message("We can't find a user with that e-mail address."));
    }

    private Answer charges() {
        JsonObject o = message("Success");
        o.add("data", store.tariffs.deepCopy());
        o.add("oshakti_price", store.oshakati.deepCopy());
        return json(200, o);
    }

    private Answer nearBy(Request r, int me) {
        double lat, lng;
        try {
            lat = Double.parseDouble(r.get("latitude"));
            lng = Double.parseDouble(r.get("longitude"));
        } catch (NumberFormatException e) {
            return json(422, message("The latitude and longitude must be numbers."));
        }
        JsonArray data = new JsonArray();
        for (JsonObject d : store.drivers.values()) {
            int id = d.get("id").getAsInt();
            if (id == me || !"1".equals(Store.str(d, "activate_status"))) continue;
            double dLat = Double.parseDouble(Store.str(d, "latitude"));
            double dLng = Double.parseDouble(Store.str(d, "longitude"));
            if (Geo.metres(lat, lng, dLat, dLng) > 10000) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", Store.str(d, "name"));
            o.addProperty("surname", Store.str(d, "surname"));
            o.addProperty("username", Store.str(d, "username"));
            o.addProperty("latitude", Store.str(d, "latitude"));
            o.addProperty("longitude", Store.str(d, "longitude"));
            o.addProperty("status", d.get("status").getAsInt());
            data.add(o);
        }
        JsonObject o = message("Success");
        o.add("data", data);
        return json(200, o);
    }

    private Answer checkCustomer(Request r) {
        JsonObject c = store.customerByPhone(r.get("primary_number"));
        if (c == null) return json(200, message("this number is not registered"));
        JsonObject data = new JsonObject();
        data.addProperty("id", c.get("id").getAsInt());
        data.addProperty("name", Store.str(c, "name"));
        data.addProperty("surname", Store.str(c, "surname"));
        data.addProperty("primary_number", Store.str(c, "primary_number"));
        data.addProperty("email", Store.str(c, "email"));
        data.addProperty("last_paid_ride", c.has("last_paid_ride") ? c.get("last_paid_ride").getAsInt() : 0);
        JsonObject o = message("successfully loggedin");
        o.add("data", data);
        return json(200, o);
    }

    private Answer createRide(Request r, int me) {
        String name = r.get("customer_name");
        String phone = r.get("phone_number");
        String type = r.get("ride_type");
        if (name.isEmpty() || Store.digits(phone).length() < 9) {
            return json(422, message("The customer name and phone number are required."));
        }
        if (!type.equals("economy") && !type.equals("priority")) {
            return json(422, message("The ride type must be economy or priority."));
        }
        double[] pick = Geo.point(r.get("pick_lat") + "," + r.get("pick_long"));
        double[] des = Geo.point(r.get("des_lat") + "," + r.get("des_long"));
        if (pick == null || des == null) return json(422, message("The pick and destination points are invalid."));
        int status = intOr(r.get("status"), Store.STARTED);
        int free = intOr(r.get("free_or_not"), 0);
        JsonObject c = store.customerByPhone(phone);
        if (c == null) c = store.addCustomer(name, phone, r.get("email"));
        StubServer.Ride ride = store.newRide(me, c.get("id").getAsInt(), pick[0], pick[1], des[0], des[1],
                r.get("pic_address"), r.get("des_address"), type, free, status);
        JsonObject o = message("Success");
        o.add("data", store.historyItem(ride));
        return json(200, o);
    }

    private Answer history(int me) {
        List<StubServer.Ride> mine = new ArrayList<>();
        for (StubServer.Ride ride : store.rides.values()) {
            if (ride.driverId == me) mine.add(ride);
        }
        mine.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        JsonArray items = new JsonArray();
        for (StubServer.Ride ride : mine) items.add(store.historyItem(ride));
        JsonObject page = new JsonObject();
        page.addProperty("current_page", 1);
        page.add("data", items);
        page.addProperty("first_page_url", url + "/api/getridehistory?page=1");
        page.addProperty("from", mine.isEmpty() ? null : 1);
        page.addProperty("last_page", 1);
        page.addProperty("last_page_url", url + "/api/getridehistory?page=1");
        page.add("next_page_url", null);
        page.addProperty("path", url + "/api/getridehistory");
        page.addProperty("per_page", Math.max(mine.size(), 15));
        page.add("prev_page_url", null);
        page.addProperty("to", mine.isEmpty() ? null : mine.size());
        page.addProperty("total", mine.size());
        JsonObject o = message("Success");
        o.add("data", page);
        return json(200, o);
    }

    /** Earnings per day of payment, newest first; datefor "0" puts today first (zeros when idle). */
    private Answer summary(Request r, int me) {
        String datefor = r.get("datefor");
        String today = Store.day(System.currentTimeMillis());
        TreeMap<String, long[]> days = new TreeMap<>();   // day -> {rides, seconds}
        Map<String, Double> earned = new HashMap<>();
        for (StubServer.Ride ride : store.rides.values()) {
            if (ride.driverId != me || !ride.paid) continue;
            String day = Store.day(ride.paidAt);
            long[] v = days.computeIfAbsent(day, k -> new long[2]);
            v[0]++;
            v[1] += ride.waitingSeconds;
            earned.merge(day, ride.amount, Double::sum);
        }
        if (datefor.equals("0") || datefor.isEmpty()) days.putIfAbsent(today, new long[2]);
        JsonArray data = new JsonArray();
        for (String day : days.descendingKeySet()) {
            if (!datefor.equals("0") && !datefor.isEmpty() && !datefor.equals(day)) continue;
            long[] v = days.get(day);
            JsonObject o = new JsonObject();
            o.addProperty("on_date", day);
            o.addProperty("total_ride", v[0]);
            o.addProperty("escorting_time", String.format("%02d:%02d", v[1] / 3600, (v[1] / 60) % 60));
            o.addProperty("total_earning", Store.money(earned.getOrDefault(day, 0.0)));
            data.add(o);
        }
        JsonObject o = message("Success");
        o.add("data", data);
        return json(200, o);
    }

    private Answer coupon(Request r) {
        JsonObject c = store.coupons.get(r.get("coupon_code"));
        if (c == null || Store.str(c, "expire_date").compareTo(Store.utc(System.currentTimeMillis())) < 0) {
            return json(200, message("Invalid coupon!"));
        }
        JsonObject o = message("Success");
        o.addProperty("discount", Store.str(c, "discount"));
        return json(200, o);
    }

    private Answer rating(Request r, int me) {
        StubServer.Ride ride = store.rides.get(intOr(r.get("ride_id"), -1));
        if (ride == null || ride.driverId != me) return json(422, message("The selected ride is invalid."));
        if (!r.get("other_user_id").isEmpty() && intOr(r.get("other_user_id"), -1) != ride.customerId) {
            return json(422, message("The selected user is invalid."));
        }
        double friend, driving;
        try {
            friend = Double.parseDouble(r.get("friend_rating"));
            driving = r.get("driving_rating").isEmpty() ? 0 : Double.parseDouble(r.get("driving_rating"));
        } catch (NumberFormatException e) {
            return json(422, message("The rating must be a number."));
        }
        if (friend < 0 || friend > 5) return json(422, message("The rating must be between 0 and 5."));
        ride.friendRating = friend;
        ride.drivingRating = driving;
        return json(200, message("Success"));
    }

    private Answer updateProfile(Request r, int me) {
        if (r.get("name").isEmpty()) return json(422, message("The name field is required."));
        if (!r.get("email").contains("@")) return json(422, message("The email must be a valid email address."));
        JsonObject d = store.drivers.get(me);
        d.addProperty("name", r.get("name"));
        d.addProperty("email", r.get("email"));
        d.addProperty("primary_number", r.get("primary_number"));
        d.addProperty("secondary_number", r.get("secondary_number"));
        JsonObject o = message("Success");
        if (r.file != null) {
            String ext = r.fileName != null && r.fileName.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
            String file = "driver" + me + "_" + (store.nextPicture++) + ext;
            store.pictures.put("profile/" + file, r.file);
            d.addProperty("profile_pic", file);
            o.addProperty("new_image", file);
        }
        o.add("user", store.publicUser(d));
        return json(200, o);
    }

    private Answer onlineTime(int me) {
        String today = Store.day(System.currentTimeMillis());
        String time = store.onlineTime.get(me + " " + today);
        if (time == null) return json(200, message("Online time is not available!"));
        JsonObject data = new JsonObject();
        data.addProperty("daily_time", time);
        data.addProperty("on_date", today);
        JsonObject o = message("Success");
        o.add("data", data);
        return json(200, o);
    }

    private Answer updateDailyTime(Request r, int me) {
        String t = r.get("daily_time");
        if (!DAILY_TIME.matcher(t).matches()) return json(422, message("The daily time must look like HH:mm:ss."));
        String[] parts = t.split(":");
        String time = String.format("%02d:%s:%s", Integer.parseInt(parts[0]), parts[1], parts.length > 2 ? parts[2] : "00");
        store.onlineTime.put(me + " " + Store.day(System.currentTimeMillis()), time);
        return json(200, message("Success"));
    }

    // ---- helpers

    private static int intOr(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static Answer json(int status, JsonElement body) {
        return new Answer(status, "application/json; charset=UTF-8", bytes(GSON.toJson(body)));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static final String TERMS = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<title>Terms and Conditions</title></head><body><h1>Terms and Conditions</h1>"
            + "<p>By taking a hike the customer agrees to pay the fare shown by the driver's app for the "
            + "chosen ride type and distance. Coupons apply once per ride. Drivers keep the customer's "
            + "data only for the ride.</p></body></html>";
}
