// Replacement of the app's backend for local runs and tests, written from the app's calls (see notes/api.md):
// a small HTTP server on 127.0.0.1:18080 that keeps its data in memory and also answers the geocoding calls.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

    public static final int PORT = 18080;
    private static final String STARTED = "stubserver.started";

    private StubServer() {
    }

    /**
     * Starts the server once per JVM. Robolectric loads classes anew in each sandbox, so the guard is a system
     * property rather than a static field.
     */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            final Api api = new Api(new Store(), new Geocoder());
            try {
                final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        serve(api, exchange);
                    }
                });
                server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "stubserver");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                // Threads inherit the daemon flag of the thread that makes them, so starting from a daemon thread
                // keeps the server's dispatcher from holding the JVM open after the tests.
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        server.start();
                    }
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    /** Test hook: overrides a setting of the data file (e.g. android_version) until set again. */
    public static void setSetting(String key, String value) {
        System.setProperty("stubserver.setting." + key, value);
    }

    /** Test hook: while down, every request is dropped unanswered, as by a server that is not there. */
    public static void setDown(boolean down) {
        System.setProperty("stubserver.down", String.valueOf(down));
    }

    private static void serve(Api api, HttpExchange exchange) throws IOException {
        if (Boolean.getBoolean("stubserver.down")) {
            exchange.close();
            return;
        }
        Api.Resp resp;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Forms form = Forms.parse(exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"), body);
            String host = exchange.getRequestHeaders().getFirst("Host");
            resp = api.handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), form,
                    "http://" + (host != null ? host : "127.0.0.1:" + PORT));
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = new Api.Resp(500, "text/plain", String.valueOf(e).getBytes());
        }
        System.out.println("stubserver: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + resp.status);
        exchange.getResponseHeaders().set("Content-Type", resp.type);
        exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        if (resp.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(resp.body);
            out.close();
        }
        exchange.close();
    }

    /** Runs the server until the process is stopped (the data folder must be on the class path). */
    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("stubserver: listening on http://127.0.0.1:" + PORT);
        new CountDownLatch(1).await();
    }
}
