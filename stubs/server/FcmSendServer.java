// Stand-in for the FCM legacy HTTP send endpoint (POST /fcm/send): a local server that answers a send
// as the real endpoint does and keeps each accepted message. It delivers nothing. Like the real one, it
// refuses a send whose Authorization header is not "key=" and the project's server key.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class FcmSendServer {

    private static final List<JSONObject> RECEIVED = new CopyOnWriteArrayList<>();
    private static final AtomicLong SENT = new AtomicLong();
    private static final Random RANDOM = new Random();
    private static String url;
    /** The project's server key, made anew per process. */
    public static final String SERVER_KEY = Long.toHexString(RANDOM.nextLong());

    private FcmSendServer() {
    }

    /** Starts the server on 127.0.0.1 once per process; returns its URL, http://127.0.0.1:port/fcm/send. */
    public static synchronized String start() {
        if (url == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/fcm/send", FcmSendServer::handle);
                // The dispatcher thread takes the daemon flag of the thread that starts it, so the
                // server does not keep the JVM alive.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    /** The accepted messages, oldest first. */
    public static List<JSONObject> received() {
        return RECEIVED;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        if (!("key=" + SERVER_KEY).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "text/html", "<HTML><HEAD><TITLE>Unauthorized</TITLE></HEAD></HTML>\n");
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(read(exchange.getRequestBody()));
        } catch (JSONException e) {
            reply(exchange, 400, "text/plain", "JSON_PARSING_ERROR: " + e.getMessage() + "\n");
            return;
        }
        if (!message.has("to")) {
            reply(exchange, 400, "text/plain", "Missing \"to\" field\n");
            return;
        }
        RECEIVED.add(message);
        long multicastId = RANDOM.nextLong() & Long.MAX_VALUE;
        reply(exchange, 200, "application/json", String.format(Locale.ROOT,
                "{\"multicast_id\":%d,\"success\":1,\"failure\":0,\"canonical_ids\":0,"
                        + "\"results\":[{\"message_id\":\"0:%d%%%016x\"}]}",
                multicastId, System.currentTimeMillis(), SENT.incrementAndGet()));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
