// Stand-in for the ride service's own server (REST and socket.io) and for Google's Directions web
// service: one in-memory server on 127.0.0.1 and a free port, seeded from seed.json. The
// customer's and the administrator's side (ride requests, cancellations, deactivation,
// reconnect) are plain methods that tests and runs call.
package com.briteno.stub;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.google.gson.JsonObject;

import io.netty.channel.ChannelPipeline;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StubServer {
    /** A ride as the server keeps it (status: 0 requested, 1 accepted, 3 started, 4 completed, 5 cancelled). */
    public static final class Ride {
        public int id, driverId, customerId, status, freeOrNot;
        public double pickLat, pickLng, desLat, desLng;
        public String picAddress, desAddress, rideType, price;
        public long createdAt, startedAt, completedAt;
        public boolean paid;
        public double amount, km, discount;
        public long waitingSeconds, paidAt;
        public Double friendRating, drivingRating;
        public Set<Integer> rejectedBy = new HashSet<>();

        Ride copy() {
            Ride r = new Ride();
            r.id = id; r.driverId = driverId; r.customerId = customerId; r.status = status; r.freeOrNot = freeOrNot;
            r.pickLat = pickLat; r.pickLng = pickLng; r.desLat = desLat; r.desLng = desLng;
            r.picAddress = picAddress; r.desAddress = desAddress; r.rideType = rideType; r.price = price;
            r.createdAt = createdAt; r.startedAt = startedAt; r.completedAt = completedAt;
            r.paid = paid; r.amount = amount; r.km = km; r.discount = discount;
            r.waitingSeconds = waitingSeconds; r.paidAt = paidAt;
            r.friendRating = friendRating; r.drivingRating = drivingRating;
            r.rejectedBy = new HashSet<>(rejectedBy);
            return r;
        }
    }

    private static StubServer shared;

    private final Store store = new Store();
    private final Map<Integer, SocketIOClient> clients = new LinkedHashMap<>();   // user id -> latest connection
    private SocketIOServer server;
    private String url;

    /** The one server of this JVM; the first call starts it and points the app at it. */
    public static synchronized StubServer shared() {
        if (shared == null) {
            shared = new StubServer();
            System.setProperty("briteno.server", shared.url);
            System.setProperty("briteno.maps", shared.url);
        }
        return shared;
    }

    private StubServer() {
        store.load();
        Exception last = null;
        for (int attempt = 0; attempt < 5 && server == null; attempt++) {
            int port = freePort();
            String address = "http://127.0.0.1:" + port;
            SocketIOServer s = create(port, address);
            try {
                s.start();
                server = s;
                url = address;
            } catch (Exception e) {   // the port was taken meanwhile: try another
                last = e;
                s.stop();
            }
        }
        if (server == null) throw new IllegalStateException("cannot start the stub server", last);
    }

    public String url() {
        return url;
    }

    // ---- the customer's and the administrator's side

    /** A customer asks this driver for a ride: the ride is stored and getnotificationforride sent. */
    public int sendRideRequest(int driverId, int customerId, double pickLat, double pickLng, double desLat,
                               double desLng, String picAddress, String desAddress, String rideType, int freeOrNot) {
        Map<String, Object> payload = new LinkedHashMap<>();
        SocketIOClient client;
        Ride r;
        synchronized (store) {
            JsonObject c = store.customers.get(customerId);
            if (c == null || !store.drivers.containsKey(driverId)) {
                throw new IllegalArgumentException("unknown driver " + driverId + " or customer " + customerId);
            }
            r = store.newRide(driverId, customerId, pickLat, pickLng, desLat, desLng, picAddress, desAddress,
                    rideType, freeOrNot, Store.REQUESTED);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", customerId);
            info.put("name", Store.str(c, "name"));
            info.put("surname", Store.str(c, "surname"));
            info.put("username", Store.str(c, "username"));
            info.put("primary_number", Store.str(c, "primary_number"));
            info.put("secondary_number", Store.str(c, "secondary_number"));
            info.put("friendly_rating", store.customerRating(customerId));
            info.put("profile_pic", Store.str(c, "profile_pic"));
            info.put("ridePrice", r.price);
            payload.put("ride_id", r.id);
            payload.put("user_id", customerId);
            payload.put("customer_id", customerId);
            payload.put("pick_lat", pickLat);
            payload.put("pick_long", pickLng);
            payload.put("des_lat", desLat);
            payload.put("des_long", desLng);
            payload.put("pic_address", r.picAddress);
            payload.put("des_address", r.desAddress);
            payload.put("ride_type", rideType);
            payload.put("free_or_not", freeOrNot);
            payload.put("customerinfo", info);
            client = clients.get(driverId);
        }
        if (client != null) client.sendEvent("getnotificationforride", payload);
        return r.id;
    }

    /** The customer cancels the ride; its driver gets getcanceledrideinfobycustomer. */
    public boolean cancelRideAsCustomer(int rideId) {
        Map<String, Object> payload = new LinkedHashMap<>();
        SocketIOClient client;
        synchronized (store) {
            Ride r = store.rides.get(rideId);
            if (r == null || r.status == Store.COMPLETED || r.status == Store.CANCELLED) return false;
            r.status = Store.CANCELLED;
            payload.put("ride_id", String.valueOf(r.id));
            payload.put("user_id", String.valueOf(r.customerId));
            payload.put("customer_id", String.valueOf(r.customerId));
            payload.put("driver_id", String.valueOf(r.driverId));
            payload.put("status", Store.CANCELLED);
            payload.put("message", "Ride cancelled by the customer");
            client = clients.get(r.driverId);
        }
        if (client != null) client.sendEvent("getcanceledrideinfobycustomer", payload);
        return true;
    }

    /** The administrator deactivates (false) or reactivates (true) a driver. */
    public void setActivation(int driverId, boolean active) {
        Map<String, Object> payload = new LinkedHashMap<>();
        SocketIOClient client;
        synchronized (store) {
            JsonObject d = store.drivers.get(driverId);
            if (d == null) throw new IllegalArgumentException("unknown driver " + driverId);
            d.addProperty("activate_status", active ? "1" : "0");
            if (!active) d.addProperty("status", 0);
            payload.put("user_id", String.valueOf(driverId));
            payload.put("activate_status", active ? "1" : "0");
            client = clients.get(driverId);
        }
        if (client != null) client.sendEvent("onactivateanddeactivate", payload);
    }

    /** Tells the driver's app to reconnect (selfdisconnect). */
    public void selfDisconnect(int driverId) {
        SocketIOClient client;
        synchronized (store) {
            client = clients.get(driverId);
        }
        if (client != null) client.sendEvent("selfdisconnect");
    }

    // ---- read-only views for tests

    public boolean connected(int userId) {
        synchronized (store) {
            SocketIOClient c = clients.get(userId);
            return c != null && c.isChannelOpen();
        }
    }

    /** A copy of the ride, or null. */
    public Ride ride(int rideId) {
        synchronized (store) {
            Ride r = store.rides.get(rideId);
            return r == null ? null : r.copy();
        }
    }

    /** Copies of all rides, oldest first. */
    public List<Ride> rides() {
        synchronized (store) {
            List<Ride> list = new ArrayList<>();
            for (Ride r : store.rides.values()) list.add(r.copy());
            return list;
        }
    }

    /** A copy of the driver's record (no password): status, latitude, longitude, activate_status, ... */
    public JsonObject driver(int id) {
        synchronized (store) {
            JsonObject d = store.drivers.get(id);
            return d == null ? null : store.publicUser(d);
        }
    }

    /** A copy of the customer's record with the current friendly_rating, or null. */
    public JsonObject customer(int id) {
        synchronized (store) {
            JsonObject c = store.customers.get(id);
            if (c == null) return null;
            JsonObject o = c.deepCopy();
            o.addProperty("friendly_rating", store.customerRating(id));
            return o;
        }
    }

    /** Back to the seed data; tokens and connections stay. */
    public void reset() {
        synchronized (store) {
            store.load();
        }
    }

    // ---- the socket.io server

    private SocketIOServer create(int port, String address) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setMaxHttpContentLength(10 * 1024 * 1024);
        config.setAllowCustomRequests(true);   // other paths reach our handler instead of a 400
        config.getSocketConfig().setReuseAddress(true);
        // One worker thread: the library queues a packet for a long poll on one channel's thread
        // while the next poll binds on another's, and can leave it unsent (an upgrade then stalls).
        config.setWorkerThreads(1);
        SocketIOServer s = new SocketIOServer(config);
        s.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "britenoHttp", new HttpHandler(store, address));
            }
        });
        s.addConnectListener(client -> {
            Integer id = toInt(client.getHandshakeData().getSingleUrlParam("user_id"));
            if (id != null) {
                synchronized (store) {
                    clients.put(id, client);
                }
            }
        });
        s.addDisconnectListener(client -> {
            synchronized (store) {
                clients.values().removeIf(c -> c.getSessionId().equals(client.getSessionId()));
            }
        });
        on(s, "updatestatus", a -> updateStatus(toInt(a.get(0)), toInt(a.get(1))));
        on(s, "updatelatlong", a -> updateLatLong(toInt(a.get(0)), toDouble(a.get(1)), toDouble(a.get(2)), toInt(a.get(3))));
        on(s, "acceptorrejectride", a -> acceptOrReject(toInt(a.get(0)), toInt(a.get(1)), toInt(a.get(2))));
        on(s, "confirmtodestinationofride", a -> confirm(toInt(a.get(0)), toDouble(a.get(1)), toDouble(a.get(2)),
                text(a.get(3)), toInt(a.get(4)), toInt(a.get(5)), toInt(a.get(6)), text(a.get(7))));
        on(s, "cancelridebydriver", a -> cancelByDriver(toInt(a.get(0)), toInt(a.get(1)), toInt(a.get(2))));
        on(s, "afterpayment", a -> afterPayment(toInt(a.get(0)), toInt(a.get(1)), toInt(a.get(2)),
                toDouble(a.get(3)), toSeconds(a.get(4)), toDouble(a.get(5)), toDouble(a.get(6))));
        on(s, "updateridetype", a -> updateRideType(toInt(a.get(0)), toInt(a.get(1)), toInt(a.get(2)),
                text(a.get(3)), toInt(a.get(4))));
        return s;
    }

    /** The arguments of one event, missing ones as null. */
    private interface Handler {
        Object handle(List<Object> args);
    }

    /** Listens to an event with up to 10 arguments of any JSON type and acks the handler's answer. */
    private static void on(SocketIOServer s, String event, Handler handler) {
        Class<?>[] types = new Class<?>[10];
        java.util.Arrays.fill(types, Object.class);
        s.addMultiTypeEventListener(event, (MultiTypeEventListener) (client, data, ack) -> {
            List<Object> args = new ArrayList<>(data.getArgs());
            while (args.size() < 10) args.add(null);
            Object answer;
            try {
                answer = handler.handle(args);
            } catch (RuntimeException e) {
                answer = false;
            }
            if (ack.isAckRequested()) ack.sendAckData(answer);
        }, types);
    }

    // ---- socket events (driver to server); each answers true when applied, false when not

    private boolean updateStatus(Integer driverId, Integer status) {
        synchronized (store) {
            JsonObject d = driverId == null ? null : store.drivers.get(driverId);
            if (d == null || status == null || (status != 0 && status != 1)) return false;
            if (status == 1 && !"1".equals(Store.str(d, "activate_status"))) return false;
            d.addProperty("status", status);
            return true;
        }
    }

    private boolean updateLatLong(Integer driverId, Double lat, Double lng, Integer status) {
        Map<String, Object> payload = new LinkedHashMap<>();
        List<SocketIOClient> others = new ArrayList<>();
        synchronized (store) {
            JsonObject d = driverId == null ? null : store.drivers.get(driverId);
            if (d == null || lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) return false;
            d.addProperty("latitude", String.valueOf(lat));
            d.addProperty("longitude", String.valueOf(lng));
            if (status != null && (status == 0 || status == 1)
                    && (status == 0 || "1".equals(Store.str(d, "activate_status")))) {
                d.addProperty("status", status);
            }
            payload.put("id", driverId);
            payload.put("name", Store.str(d, "name"));
            payload.put("surname", Store.str(d, "surname"));
            payload.put("username", Store.str(d, "username"));
            payload.put("latitude", String.valueOf(lat));
            payload.put("longitude", String.valueOf(lng));
            payload.put("status", d.get("status").getAsInt());
            for (Map.Entry<Integer, SocketIOClient> e : clients.entrySet()) {
                if (!e.getKey().equals(driverId) && store.drivers.containsKey(e.getKey())) others.add(e.getValue());
            }
        }
        for (SocketIOClient c : others) c.sendEvent("getlatlong", payload);
        return true;
    }

    private boolean acceptOrReject(Integer driverId, Integer rideId, Integer accept) {
        synchronized (store) {
            Ride r = rideId == null ? null : store.rides.get(rideId);
            if (r == null || driverId == null || accept == null) return false;
            if (accept == 1) {
                if (r.status != Store.REQUESTED || r.driverId != driverId) return false;
                r.status = Store.ACCEPTED;
                return true;
            }
            if (r.status == Store.CANCELLED) return true;   // nothing left to reject
            if (r.status != Store.REQUESTED || r.driverId != driverId) return false;
            r.rejectedBy.add(driverId);
            r.driverId = 0;
            return true;
        }
    }

    private boolean confirm(Integer driverId, Double desLat, Double desLng, String desAddress, Integer rideId,
                            Integer customerId, Integer status, String rideType) {
        synchronized (store) {
            Ride r = rideId == null ? null : store.rides.get(rideId);
            if (r == null || driverId == null || r.driverId != driverId || status == null) return false;
            if (customerId != null && customerId != r.customerId) return false;
            if (status == Store.STARTED) {
                if (r.status != Store.ACCEPTED && r.status != Store.STARTED) return false;
                if (r.startedAt == 0) r.startedAt = System.currentTimeMillis();
            } else if (status == Store.COMPLETED) {
                if (r.status != Store.ACCEPTED && r.status != Store.STARTED && r.status != Store.COMPLETED) return false;
                if (r.completedAt == 0) r.completedAt = System.currentTimeMillis();
            } else {
                return false;
            }
            if (desLat != null && desLng != null) {
                r.desLat = desLat;
                r.desLng = desLng;
            }
            if (desAddress != null && !desAddress.isEmpty()) r.desAddress = desAddress;
            if ("economy".equals(rideType) || "priority".equals(rideType)) r.rideType = rideType;
            r.status = status;
            r.price = store.price(r);
            return true;
        }
    }

    private boolean cancelByDriver(Integer driverId, Integer customerId, Integer rideId) {
        synchronized (store) {
            Ride r = rideId == null ? null : store.rides.get(rideId);
            if (r == null || driverId == null || r.driverId != driverId) return false;
            if (customerId != null && customerId != r.customerId) return false;
            if (r.status != Store.REQUESTED && r.status != Store.ACCEPTED && r.status != Store.STARTED) return false;
            r.status = Store.CANCELLED;
            return true;
        }
    }

    private Object afterPayment(Integer rideId, Integer driverId, Integer customerId, Double amount, Long waiting,
                                Double km, Double discount) {
        synchronized (store) {
            Ride r = rideId == null ? null : store.rides.get(rideId);
            if (r == null || driverId == null || r.driverId != driverId || r.status == Store.CANCELLED) return false;
            if (customerId != null && customerId != r.customerId) return false;
            if (r.paid) return "Payment already done for this ride";
            if (amount == null || amount < 0) return false;
            r.paid = true;
            r.amount = amount;
            r.waitingSeconds = waiting == null ? 0 : waiting;
            r.km = km == null ? 0 : km;
            r.discount = discount == null ? 0 : discount;
            r.paidAt = System.currentTimeMillis();
            store.customers.get(r.customerId).addProperty("last_paid_ride", r.id);
            return true;
        }
    }

    private boolean updateRideType(Integer driverId, Integer customerId, Integer rideId, String rideType,
                                   Integer freeOrNot) {
        synchronized (store) {
            Ride r = rideId == null ? null : store.rides.get(rideId);
            if (r == null || driverId == null || r.driverId != driverId) return false;
            if (customerId != null && customerId != r.customerId) return false;
            if (!"economy".equals(rideType) && !"priority".equals(rideType)) return false;
            if (r.status == Store.COMPLETED || r.status == Store.CANCELLED) return false;
            r.rideType = rideType;
            r.freeOrNot = freeOrNot == null ? 0 : freeOrNot;
            r.price = store.price(r);
            return true;
        }
    }

    // ---- lenient argument parsing: numbers may come as Integer, Long, Double or String

    private static Double toDouble(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o == null) return null;
        try {
            return Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer toInt(Object o) {
        Double d = toDouble(o);
        return d == null || d.isNaN() ? null : (int) Math.round(d);
    }

    /** Seconds as a number, or a "HH:mm:ss" / "mm:ss" text. */
    private static Long toSeconds(Object o) {
        if (o != null && o.toString().contains(":")) {
            long s = 0;
            for (String part : o.toString().trim().split(":")) {
                Integer v = toInt(part);
                if (v == null) return null;
                s = s * 60 + v;
            }
            return s;
        }
        Double d = toDouble(o);
        return d == null ? null : Math.round(d);
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
