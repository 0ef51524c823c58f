// Stand-in for the app's servers (api.marketplace.example, api.shop.example, shop.example, ...),
// for tests: one HTTPS server on 127.0.0.1:443 that the hosts file of stubs/ points those hosts
// at. Each area of the API keeps its data in memory in a Routes class of its own, and answers from
// that data.
package com.elletor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Answers one request; the matcher holds the groups of the route's path pattern. */
    public interface Handler {
        Reply handle(Request request) throws IOException;
    }

    private static final class Route {
        final String method;
        final String host;
        final Pattern path;
        final Handler handler;

        Route(String method, String host, Pattern path, Handler handler) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.handler = handler;
        }
    }

    private static StubServer instance;

    private final List<Route> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private Marketplace data = new Marketplace();

    private StubServer() {
    }

    /** Starts the server once for the test JVM and empties its data; returns it. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            instance = new StubServer();
            instance.listen();
        }
        instance.reset();
        return instance;
    }

    /** Serves METHOD requests to the host whose path matches the pattern (a regular expression). */
    public synchronized void route(String method, String host, String pathPattern, Handler handler) {
        routes.add(new Route(method, host, Pattern.compile(pathPattern), handler));
    }

    /** The server's data, emptied by every start(). */
    public synchronized Marketplace data() {
        return data;
    }

    /** The requests served since the last start(), as "METHOD host/path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    private synchronized void reset() {
        routes.clear();
        log.clear();
        data = new Marketplace();
    }

    private void listen() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(hostsAddress("api.shop.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::serve);
        server.start();
    }

    /** TLS with the stand-in's certificate, from the keystore that the tests' JVM trusts. */
    static SSLContext ssl() throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    /** The address that the JVM's hosts file gives the host: its stand-in listens there. */
    static String hostsAddress(String host) throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
            List<String> fields = Arrays.asList(line.trim().split("\\s+"));
            if (!line.startsWith("#") && fields.contains(host)) {
                return fields.get(0);
            }
        }
        throw new IOException("No address for " + host + " in the hosts file");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Handler handler = null;
            Matcher matcher = null;
            synchronized (this) {
                log.add(exchange.getRequestMethod() + " " + host + path);
                for (Route route : routes) {
                    Matcher m = route.path.matcher(path);
                    if (route.method.equals(exchange.getRequestMethod()) && route.host.equals(host) && m.matches()) {
                        handler = route.handler;
                        matcher = m;
                        break;
                    }
                }
            }
            reply = handler == null
                    ? Reply.error(404, "not_found", "No route for " + path)
                    : handler.handle(new Request(exchange, matcher));
        } catch (RuntimeException e) {
            reply = Reply.error(500, "server_error", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
