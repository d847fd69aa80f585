/*
 * Every request goes through one handler, which picks the answer by method, by the end of the path
 * and, for two checks, by the query. Named components answer 200 or PASSED, the others 503 or
 * FAILED, and unknown paths get 404. A valid registration is printed to stdout without its
 * password, where the tests read it.
 */
package com.wellato.fabric.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the server at publicURL, which can't be had here: it serves the registration and
 * health-check requests that AutoRegistration and FabricStartupCheck make, under any base path.
 * Usage: FabricServerStub port [identity|console|apiportal|integration|messaging ...]. The named
 * components are up, the others down.
 */
public final class FabricServerStub {

    private static final String[] REGISTRATION_FIELDS = { "public_url", "user_id", "password", "first_name",
            "last_name", "environment_name" };

    private final Set<String> upComponents;

    private FabricServerStub(Set<String> upComponents) {
        this.upComponents = upComponents;
    }

    public static void main(String[] args) throws IOException {
        FabricServerStub stub = new FabricServerStub(new HashSet<>(Arrays.asList(args).subList(1, args.length)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Listening on 127.0.0.1:" + server.getAddress().getPort() + ", up: " + stub.upComponents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        boolean get = "GET".equals(exchange.getRequestMethod());
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/accounts/api/v1_0/accounts/config/onebox")) {
            register(exchange);
        } else if (get && path.endsWith("/authService")) {
            respond(exchange, isUp("identity") ? 200 : 503, "");
        } else if (get && path.endsWith("/apiportal/healthcheck")) {
            respond(exchange, isUp("apiportal") ? 200 : 503, "");
        } else if (get && path.endsWith("/mfconsole/health_check/all")) {
            String status = status("console");
            respond(exchange, 200, new JSONObject().put("accounts", status).put("portal", status)
                    .put("workspace", status).toString());
        } else if (get && path.endsWith("/admin/healthcheck") && "output=json".equals(query)) {
            respond(exchange, 200, new JSONObject().put("healthCheck", status("integration")).toString());
        } else if (get && path.endsWith("/services/healthcheck") && "output=json".equals(query)) {
            respond(exchange, 200, new JSONObject().put("applicationHealthCheck", status("integration")).toString());
        } else if (get && path.endsWith("/kpns/service/healthcheck/json")) {
            respond(exchange, 200, new JSONObject().put("healthCheck", status("messaging")).toString());
        } else {
            respond(exchange, 404, "");
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            respond(exchange, 400, "");
            return;
        }
        boolean valid = exchange.getRequestHeaders().containsKey("Authorization");
        for (String field : REGISTRATION_FIELDS) {
            valid &= !body.optString(field).isEmpty();
        }
        if (valid) {
            body.remove("password");
            System.out.println("Registered: " + body);
        }
        respond(exchange, valid ? 200 : 400, "");
    }

    private boolean isUp(String component) {
        return upComponents.contains(component);
    }

    private String status(String component) {
        return isUp(component) ? "PASSED" : "FAILED";
    }

    private static void respond(HttpExchange exchange, int statusCode, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(statusCode, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
