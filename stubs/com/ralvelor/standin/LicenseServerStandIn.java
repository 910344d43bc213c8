// Stand-in for the licence server (outside code that cannot be had here): a small HTTP server on
// this machine that takes registrations and refuses every one of them (403). It keeps the
// registrations it was sent.
package com.ralvelor.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenseServerStandIn implements AutoCloseable {
    private final HttpServer server;
    private final List<String> registrations = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server on the loopback address at the given port, for the path /register. */
    public LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                registrations.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = "refused".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The bodies of the registrations received so far. */
    public List<String> getRegistrations() {
        return new ArrayList<>(registrations);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
