// Stand-in for Google's Directions web service: a straight route between the two points, its
// great-circle length and an encoded polyline, in the Directions answer's shape.
package com.briteno.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Geo {
    private Geo() {
    }

    /** Haversine distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google's encoded polyline format for a list of {lat, lng}. */
    static String encode(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** "lat,lng" -> {lat, lng}, or null. */
    static double[] point(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The Directions answer for origin and destination ("lat,lng" each). */
    static JsonObject directions(String origin, String destination) {
        JsonObject answer = new JsonObject();
        // Origin and destination must each be "lat,lng" here. Google's service also takes
        // addresses and place IDs, which give INVALID_REQUEST in this stub.
        double[] from = point(origin);
        double[] to = point(destination);
        if (from == null || to == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            answer.add("routes", new JsonArray());
            return answer;
        }
        // The route is five evenly spaced points on the straight segment between the two ends,
        // where Google returns a route that follows roads.
        int n = 5;
        double[][] points = new double[n][];
        for (int i = 0; i < n; i++) {
            double t = i / (double) (n - 1);
            points[i] = new double[]{from[0] + (to[0] - from[0]) * t, from[1] + (to[1] - from[1]) * t};
        }
        String line = encode(points);
        long metres = Math.round(metres(from[0], from[1], to[0], to[1]));
        // Unlike Google, the time ignores roads and traffic, so 10000 m always gives 900 s.
        long seconds = Math.round(metres / (40000.0 / 3600));   // 40 km/h in town

        JsonObject distance = new JsonObject();
        distance.addProperty("text", String.format(java.util.Locale.US, "%.1f km", metres / 1000.0));
        distance.addProperty("value", metres);
        JsonObject duration = new JsonObject();
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        duration.addProperty("text", minutes >= 60
                ? (minutes / 60) + (minutes / 60 == 1 ? " hour " : " hours ") + (minutes % 60) + " mins"
                : minutes + (minutes == 1 ? " min" : " mins"));
        duration.addProperty("value", seconds);
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", line);

        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("duration", duration);
        // Steps stay empty, whereas Google lists each step of a leg.
        leg.add("steps", new JsonArray());
        JsonArray legs = new JsonArray();
        legs.add(leg);

        JsonObject route = new JsonObject();
        route.add("overview_polyline", polyline);
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        answer.add("routes", routes);
        answer.addProperty("status", "OK");
        return answer;
    }
}
