// Stand-in for the geocoding web service: a local HTTP server (the JDK's) on 127.0.0.1 that
// answers ".../json?address=...&..." with the JSON the app reads (status, results[0].geometry.location)
// for the addresses it is given, and ZERO_RESULTS for any other address. It keeps the addresses it
// was asked for and when. Tests and the start point ShopTextUtils.geocodeUrl at url().
package maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeocodeServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, double[]> places = new HashMap<>();
    /** The addresses asked for, in order. */
    public final List<String> asked = new ArrayList<>();
    /** When each was asked (System.currentTimeMillis). */
    public final List<Long> askedAt = new ArrayList<>();

    public GeocodeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Makes the service know an address. */
    public GeocodeServer put(String address, double lat, double lng) {
        places.put(address, new double[] {lat, lng});
        return this;
    }

    /** The service's URL, without the query. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/geocode/json";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String address = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("address=")) {
                address = URLDecoder.decode(param.substring(8), StandardCharsets.UTF_8);
            }
        }
        // The app puts the address between single quotes.
        address = address.replaceAll("^'|'$", "");
        asked.add(address);
        askedAt.add(System.currentTimeMillis());
        double[] place = places.get(address);
        String json = place == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                : "{\"results\":[{\"geometry\":{\"location\":{\"lat\":" + place[0] + ",\"lng\":" + place[1]
                        + "}}}],\"status\":\"OK\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
