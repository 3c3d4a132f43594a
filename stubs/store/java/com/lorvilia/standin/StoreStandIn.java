// The store stand-in: a small working replacement of the shop's server for runs and tests; not the real server.
package com.lorvilia.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP side of the stand-in: listens on 127.0.0.1, parses POST forms, checks sessions, routes each
 * path to the handler an area class (CatalogApi, CheckoutApi, ExtraApi, ...) registered, and serves
 * plain placeholder PNGs under /media/.
 */
public final class StoreStandIn {

    /** One endpoint: the parsed request in, the JSON reply (an object, or an array for list replies) out. */
    public interface Handler {
        JsonElement handle(Request request);
    }

    /** The POST form (and query string) of one request. */
    public static final class Request {
        private final String path;
        private final Map<String, String> form;

        Request(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }

        public String path() {
            return path;
        }

        /** The field's value, or null when the field was not sent. */
        public String get(String name) {
            return form.get(name);
        }

        /** The field's value, or the fallback when the field is missing or empty. */
        public String get(String name, String fallback) {
            String value = form.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        public int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name, "").trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The screen width the app sends, kept within 160..1600 pixels (480 when missing). */
        public int width() {
            return Math.max(160, Math.min(1600, getInt("width", 480)));
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String LOGIN_PATH = "/mobikulhttp/extra/soapLogin";
    private static final Pattern MEDIA = Pattern.compile("/media/([A-Za-z0-9_-]+)\\.png");
    private static final int[] PALETTE = {0x4E79A7, 0xF28E2B, 0xE15759, 0x76B7B2, 0x59A14F, 0xEDC948,
            0xB07AA1, 0xFF9DA7, 0x9C755F, 0x86BCB6, 0xD37295, 0x8CD17D};

    private final HttpServer http;
    private final Store store;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SoapApi soap = new SoapApi(this);

    private StoreStandIn(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Loads the seed and starts serving on 127.0.0.1:port (0 picks a free port). */
    public static StoreStandIn start(int port) {
        try {
            Store store = Store.load(Path.of(System.getProperty("store.seed", "stubs/store/seed.json")));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StoreStandIn standIn = new StoreStandIn(http, store);
            new CatalogApi(standIn);
            new CheckoutApi(standIn);
            new ExtraApi(standIn);
            new NotificationApi(standIn);
            new ProductApi(standIn);
            new CustomerApi(standIn);
            http.createContext("/", standIn::serve);
            http.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StoreStandIn standIn = start(Integer.getInteger("store.port", 8089));
        System.out.println(standIn.homeUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String homeUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    /** Called by the area classes to answer a path. */
    void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Called by the area classes to answer every path under the prefix with raw HTTP (uploads, files). */
    void context(String prefix, HttpHandler handler) {
        http.createContext(prefix, handler);
    }

    /** URL of a plain placeholder PNG of the given size, served by this server. */
    String mediaUrl(String name, int width, int height) {
        return homeUrl() + "/media/" + name + ".png?w=" + width + "&h=" + height;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher media = MEDIA.matcher(path);
            if (media.matches()) {
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                byte[] png = image(media.group(1), size(query.get("w")), size(query.get("h")));
                send(exchange, 200, "image/png", png);
                return;
            }
            if (path.equals(SoapApi.PATH)) {
                String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (store) {
                    send(exchange, 200, "text/xml; charset=UTF-8", soap.answer(xml).getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            JsonElement reply;
            synchronized (store) {
                reply = dispatch(new Request(path, form));
            }
            send(exchange, 200, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject reply = new JsonObject();
            reply.addProperty("error", 1);
            reply.addProperty("message", String.valueOf(e));
            send(exchange, 500, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** A new live session for the API user and key, or null when they are wrong. */
    String login(String user, String key) {
        if (!System.getProperty("store.soapUser", "mobikul").equals(user)
                || !System.getProperty("store.soapPassword", "mobikul123").equals(key)) {
            return null;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        sessions.add(id.toString());
        return id.toString();
    }

    /** The answered path that an app method name stands for (mobikulCatalogGetcategoryList: /mobikulhttp/catalog/getcategoryList), or null. */
    String pathOf(String method) {
        Matcher name = Pattern.compile("mobikul([A-Z][a-z]+)(.+)").matcher(method);
        if (!name.matches()) {
            return null;
        }
        String wanted = "/mobikulhttp/" + name.group(1).replace("Extras", "Extra") + "/" + name.group(2);
        return routes.keySet().stream().filter(wanted::equalsIgnoreCase).findFirst().orElse(null);
    }

    JsonElement dispatch(Request request) {
        JsonObject reply = new JsonObject();
        if (request.path().equals(LOGIN_PATH)) {
            String id = login(request.get("username"), request.get("password"));
            if (id != null) {
                reply.addProperty("error", 0);
                reply.addProperty("sessionId", id);
            } else {
                reply.addProperty("error", 1);
                reply.addProperty("message", "Access denied: wrong API user name or password.");
            }
            return reply;
        }
        Handler handler = routes.get(request.path());
        if (handler == null) {
            reply.addProperty("success", 0);
            reply.addProperty("message", "unknown method");
            return reply;
        }
        if (request.get("sessionId") == null || !sessions.contains(request.get("sessionId"))) {
            reply.addProperty("success", 5);
            return reply;
        }
        return handler.handle(request);
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static int size(String value) {
        try {
            return Math.max(16, Math.min(1600, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return 240;
        }
    }

    /** A solid PNG; the colour is picked from the name, so different images tell apart. */
    private byte[] image(String name, int width, int height) {
        return images.computeIfAbsent(name + "/" + width + "x" + height, key -> {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)]);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
