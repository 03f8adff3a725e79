// Stand-in for the shopping server, which cannot be had here: a small HTTP server that runs inside
// the test JVM (tests and the start command). It answers the app's API and page URLs, computing
// each reply from the users, products, dashboard and lookbook of shop-data.json beside it.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

public class ShopServer {

    public static final String DATA_FILE = "stubs/shop-server/shop-data.json";

    private final JSONObject data;

    private ShopServer(JSONObject data) {
        this.data = data;
    }

    /**
     * Starts the server on the port unless this JVM already runs one there. A stand-in that another
     * JVM (a parallel build) runs on the port serves the same data and is used instead.
     */
    public static synchronized void startOnce(int port) throws IOException, JSONException {
        String flag = "shopserver.running." + port;
        if (System.getProperty(flag) != null) {
            return;
        }
        ShopServer shop = new ShopServer(new JSONObject(
                new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            System.out.println("ShopServer: port " + port + " is taken; using the stand-in running there");
            return;
        }
        server.createContext("/", shop::handle);
        server.start();
        System.setProperty(flag, "1");
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            String images = "//" + ex.getRequestHeaders().getFirst("Host") + "/img";
            JSONObject user = userOf(ex.getRequestHeaders().getFirst("Authorization"));
            Object reply = null;
            if (!path.startsWith("/api/") && !path.startsWith("/img/")) {
                type = "text/html";
                body = "<html><head><title>" + path + "</title></head><body><h1>" + path
                        + "</h1></body></html>";
            } else {
                if (path.equals("/api/product")) {
                    JSONObject product = find("products", "barcode", query.substring("barcode=".length()));
                    reply = product == null ? null : productReply(product, images);
                } else if (path.startsWith("/img/")) { // no pictures are served
                    code = 404;
                } else if (user == null) {
                    code = 401;
                } else if (path.equals("/api/user")) {
                    reply = userReply(user);
                } else if (path.equals("/api/dashboard")) {
                    reply = new JSONObject().put("groups",
                            dashboard(user.getString("preferredGender"), images));
                } else if (path.equals("/api/lookbook")) {
                    reply = lookbook(images);
                } else if (path.equals("/api/notification")) {
                    JSONObject message = user.optJSONObject("message");
                    reply = message == null ? JSONObject.NULL : new JSONObject()
                            .put("message", message.getString("text"))
                            .put("action", message.getString("url"));
                } else if (path.equals("/api/loyalty")) {
                    JSONObject loyalty = user.optJSONObject("loyalty");
                    reply = loyalty == null ? JSONObject.NULL : new JSONObject()
                            .put("loyaltyTier", loyalty.getInt("tier"))
                            .put("loyaltyPointsBalance", loyalty.getInt("points"));
                } else if (path.equals("/api/token")) {
                    reply = new JSONObject().put("status", "valid");
                }
                if (reply == null) {
                    code = code == 200 ? 404 : code;
                    body = "{\"error\":" + code + "}";
                } else {
                    body = new JSONObject().put("data", reply).toString();
                }
            }
        } catch (JSONException | RuntimeException e) {
            code = 500;
            body = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject userOf(String authorization) throws JSONException {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return find("users", "token", authorization.substring("Bearer ".length()));
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject userReply(JSONObject user) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String key : new String[] {"firstName", "lastName", "email", "language", "title",
                "gender", "purchasedHomeProducts"}) {
            reply.put(key, user.get(key));
        }
        return reply
                .put("isLoyaltyMember", user.has("loyalty"))
                .put("countItems", new JSONObject()
                        .put("bag", user.getJSONArray("bag").length())
                        .put("wishlist", user.getJSONArray("wishlist").length()))
                .put("dashboard_preferences", new JSONObject()
                        .put("gender", user.getString("preferredGender"))
                        .put("universe", user.get("universes")))
                .put("settings", new JSONObject()
                        .put("wide_eyes_instructions", user.getBoolean("wideEyesInstructions")));
    }

    /** Each group's products, in rows of three. */
    private JSONObject dashboard(String gender, String images) throws JSONException {
        JSONObject groups = new JSONObject();
        JSONObject source = data.getJSONObject("dashboard").getJSONObject(gender);
        for (Iterator<String> names = source.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray ids = source.getJSONArray(name);
            JSONArray rows = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                if (i % 3 == 0) {
                    rows.put(new JSONArray());
                }
                JSONObject product = find("products", "id", ids.getString(i));
                rows.getJSONArray(i / 3).put(productFields(product)
                        .put("numOfColors", String.valueOf(product.getInt("colors")))
                        .put("defaultImageURL", images + "/" + product.getJSONArray("pictures").getString(0))
                        .put("webOnly", product.getBoolean("webOnly")));
            }
            groups.put(name, rows);
        }
        return groups;
    }

    /** Both sections; each universe's picture with a link to its lookbook page. */
    private JSONObject lookbook(String images) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONObject source = data.getJSONObject("lookbook");
        for (String section : new String[] {"men", "women"}) {
            JSONObject groups = new JSONObject();
            for (Iterator<String> names = source.getJSONObject(section).keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject universes = source.getJSONObject(section).getJSONObject(name);
                JSONObject entries = new JSONObject();
                for (Iterator<String> codes = universes.keys(); codes.hasNext(); ) {
                    String universe = codes.next();
                    entries.put(universe, new JSONObject()
                            .put("link", "lookbook/" + section + "/" + universe)
                            .put("picture", images + "/" + universes.getString(universe)));
                }
                groups.put(name, entries);
            }
            reply.put(section, groups);
        }
        return reply;
    }

    private JSONObject productReply(JSONObject product, String images) throws JSONException {
        return productFields(product)
                .put("available", product.getBoolean("available"))
                .put("pictureBaseURL", images)
                .put("picturesName", product.getJSONArray("pictures"));
    }

    /** What a dashboard item and a barcode reply both tell of a product: its id, brand and prices. */
    private static JSONObject productFields(JSONObject product) throws JSONException {
        return new JSONObject()
                .put("id", product.getString("id"))
                .put("brand", new JSONObject().put("name", product.getString("brand")))
                .put("price", product.getString("price"))
                .put("salePrice", product.getString("salePrice"))
                .put("startingPrice", product.getString("price"))
                .put("startingSalePrice", product.getString("salePrice"));
    }
}
