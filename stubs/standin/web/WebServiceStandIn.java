/*
 * Stand-in for the app's web service on 127.0.0.1. The app calls <base><method>?<query> over HTTPS
 * (GET, or POST with a JSON body) and opens its timing WebSocket at the same base URL with wss://,
 * so one TLS port serves both: each connection is decrypted here with the self-signed key of
 * StandInCrypto and, by its first request head, passed to the HTTP handler or to TimingRelay, both
 * listening on private loopback ports. The methods are done by WebServiceStore.
 *
 * Start: java standin.web.WebServiceStandIn [port, 0 = any free one] [data file]
 * from the project root (the key stores are read from stubs/standin/web). It prints the base URL
 * to put into the app's WebServiceUrl preference. Tests use start(...) and stop().
 */
package standin.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * Runs a loopback TLS listener that, for each connection, reads up to the blank line ending the
 * first request head. It forwards that head and the rest of the stream to the TimingRelay port
 * when the head contains "upgrade: websocket", and otherwise to an internal HttpServer on a free
 * loopback port, copying replies back until either side closes. The HttpServer passes paths under
 * /api/ to WebServiceStore.handle and turns refusals and other exceptions into a JSON error with
 * Status -1. Only one instance exists at a time, held statically: start builds the parts in order
 * and gives the base URL to the store, and stop closes them.
 */
public final class WebServiceStandIn {
    private static final String API_PATH = "/api/";
    private static final Path KEY_DIR = Paths.get("stubs", "standin", "web");

    private static WebServiceStandIn running;

    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "web service stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final WebServiceStore store;
    private final HttpServer http;
    private final TimingRelay relay;
    private final int relayPort;
    private final ServerSocket front;
    private final String baseUrl;

    private WebServiceStandIn(int port, Path dataFile) throws Exception {
        StandInCrypto crypto = new StandInCrypto(KEY_DIR);
        store = new WebServiceStore(crypto, dataFile);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
        relay = new TimingRelay();
        relayPort = relay.startAndWait();
        front = crypto.tlsContext().getServerSocketFactory().createServerSocket(port, 50, loopback);
        baseUrl = "https://127.0.0.1:" + front.getLocalPort() + API_PATH;
        store.setBaseUrl(baseUrl);
        threads.execute(this::accept);
    }

    /**
     * Starts the stand-in (port 0 picks a free one; dataFile may be null for memory only) and
     * returns its base URL, e.g. https://127.0.0.1:8443/api/.
     */
    public static synchronized String start(int port, String dataFile) throws Exception {
        if (running != null) {
            throw new IllegalStateException("already running at " + running.baseUrl);
        }
        running = new WebServiceStandIn(port, dataFile == null ? null : Paths.get(dataFile));
        return running.baseUrl;
    }

    public static synchronized void stop() throws Exception {
        if (running != null) {
            WebServiceStandIn standIn = running;
            running = null;
            standIn.front.close();
            standIn.http.stop(0);
            standIn.relay.shutdown();
            standIn.threads.shutdownNow();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        System.out.println(start(port, args.length > 1 ? args[1] : null));
        Thread.currentThread().join();
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                threads.execute(() -> route(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * Reads the first request head of a decrypted connection, then joins the connection to the
     * relay (a WebSocket upgrade) or the HTTP handler until either side closes.
     */
    private void route(Socket client) {
        try (Socket in = client) {
            InputStream input = in.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int last4 = 0;
            while (last4 != 0x0D0A0D0A && (b = input.read()) >= 0) {
                head.write(b);
                last4 = (last4 << 8) | b;
            }
            boolean upgrade = head.toString(StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT).contains("upgrade: websocket");
            int port = upgrade ? relayPort : http.getAddress().getPort();
            try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), port)) {
                backend.getOutputStream().write(head.toByteArray());
                threads.execute(() -> {
                    try {
                        input.transferTo(backend.getOutputStream());
                        backend.shutdownOutput();
                    } catch (IOException e) {
                        // either side closed
                    }
                });
                backend.getInputStream().transferTo(in.getOutputStream());
            }
        } catch (IOException e) {
            // either side closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (!path.startsWith(API_PATH)) {
                throw new WebServiceStore.Refusal(404, "Not found");
            }
            String body = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            reply = store.handle(path.substring(API_PATH.length()), query(exchange.getRequestURI().getRawQuery()), body);
        } catch (WebServiceStore.Refusal refusal) {
            status = refusal.status;
            reply = error(refusal.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = error(e.toString());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("Status", -1).put("ErrorMessage", String.valueOf(message)).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Batches of racers and live updates arrive as "racer??product=...", so leading '?' are
     * dropped.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> args = new HashMap<>();
        if (raw == null) {
            return args;
        }
        while (raw.startsWith("?")) {
            raw = raw.substring(1);
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // kept as sent
            }
            args.put(name, value);
        }
        return args;
    }
}
