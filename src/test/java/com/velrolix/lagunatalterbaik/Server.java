/*
 * Serves one fixed response on a loopback port chosen by the system, and counts requests in hits.
 * When gated, each handler waits on gate before answering, so a test can keep a request in flight.
 * close opens the gate first so waiting handlers can finish, then stops the server without delay.
 */
package com.velrolix.lagunatalterbaik;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** A server on this machine that answers every path with one status, type and body. */
final class Server implements AutoCloseable {
    final AtomicInteger hits = new AtomicInteger();
    /** Held until counted down, when a test needs the answer to wait. */
    final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;

    Server(int status, String type, byte[] body, boolean gated) throws IOException {
        if (!gated) {
            gate.countDown();
        }
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                // An interrupted wait still sends the response, after restoring the thread's
                // interrupt flag.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // In this API a length of 0 selects chunked encoding, so an empty body is sent chunked
            // and ended by closing the stream.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Opening the gate before stopping keeps a handler still waiting from staying blocked.
        gate.countDown();
        server.stop(0);
    }
}
