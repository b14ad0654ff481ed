// Stand-in for the merchant's gateway server, which cannot be had here: the two routes the app
// posts to, on 127.0.0.1. Run it on its own with
//   java stubs/com/beldero/stubs/FakeGatewayServer.java <port> <gatewayToken>
package com.beldero.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /api/v1/gateway/detections records the body by its externalDetectionId (201 when new, 200
 * for a repeat, 400 without one); POST /api/v1/gateway/heartbeat records the body (200). Either
 * answers 401 when the x-beldero-gateway-token header is not the given token.
 */
public final class FakeGatewayServer implements AutoCloseable {
    private static final Pattern DETECTION_ID =
        Pattern.compile("\"externalDetectionId\"\\s*:\\s*\"([^\"]+)\"");

    public final Map<String, String> detections = new ConcurrentHashMap<>();
    public final List<String> heartbeats = new CopyOnWriteArrayList<>();
    private final String token;
    private final HttpServer server;

    public FakeGatewayServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/gateway/detections", exchange -> answer(exchange, true));
        server.createContext("/api/v1/gateway/heartbeat", exchange -> answer(exchange, false));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, boolean detection) throws IOException {
        final String body =
            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Matcher id = DETECTION_ID.matcher(body);
        final int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!token.equals(exchange.getRequestHeaders().getFirst("x-beldero-gateway-token"))) {
            status = 401;
        } else if (!detection) {
            heartbeats.add(body);
            status = 200;
        } else if (!id.find()) {
            status = 400;
        } else {
            status = detections.put(id.group(1), body) == null ? 201 : 200;
        }
        System.out.println("gateway: " + status + " " + exchange.getRequestURI().getPath() + " " + body);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        final FakeGatewayServer gateway = new FakeGatewayServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("gateway: listening on http://127.0.0.1:" + gateway.port()
            + "/api/v1/gateway/detections");
    }
}
