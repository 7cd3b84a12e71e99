/*
 * Stand-in for the shop's staff API (a server that can't be had here): GET <api>/poll over HTTPS
 * on this machine, with the certificate the build makes for localhost (target/localhost.p12). It
 * answers a poll from a token it knows with the orders waiting, and any other with 401; it keeps
 * the query of the last poll. The run changes what it knows through its own methods.
 */
package shop.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StaffApi implements AutoCloseable {
    private static final char[] PASSWORD = "localhost".toCharArray();

    private final HttpsServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<Integer> waiting = new TreeSet<>();
    private volatile String lastQuery;

    public StaffApi() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/localhost.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The phone trusts this certificate as it trusts a certificate authority.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/staff/poll", this::poll);
        server.start();
    }

    /** The address the app enrols with. */
    public String api() {
        return "https://localhost:" + server.getAddress().getPort() + "/staff";
    }

    public void know(String token) {
        tokens.add(token);
    }

    public void forget(String token) {
        tokens.remove(token);
    }

    /** The orders waiting to be accepted from now on. */
    public synchronized void waiting(Integer... ids) {
        waiting.clear();
        waiting.addAll(Set.of(ids));
    }

    public String lastQuery() {
        return lastQuery;
    }

    private void poll(HttpExchange exchange) throws java.io.IOException {
        lastQuery = exchange.getRequestURI().getRawQuery();
        boolean known = tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-PMO-Device")));
        byte[] body;
        synchronized (this) {
            body = ("{\"placed\":" + waiting + "}").getBytes(StandardCharsets.UTF_8);
        }
        if (!known) body = "{\"message\":\"Unknown device\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(known ? 200 : 401, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
