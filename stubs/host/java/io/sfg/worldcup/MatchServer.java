/*
 * Stand-in for the World Cup match server (worldcup.sfg.io), which is gone. Test runs resolve its
 * name to this machine (stubs/host/hosts) and trust its certificate
 * (stubs/host/worldcup-truststore.p12). It answers GET /matches (every match) and
 * /matches/<fifa_id> (an array holding that one match) over http on port 80 and https on port 443,
 * reading the given JSON array file again for each request, so a change to the file shows at once.
 */
package io.sfg.worldcup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MatchServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path matchesFile;
    private final HttpServer http;
    private final HttpsServer https;

    /** Starts both servers; matchesFile holds a JSON array of matches. */
    public MatchServer(Path matchesFile) throws Exception {
        this.matchesFile = matchesFile;
        InetAddress host = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/matches", this::handle);
        https.createContext("/matches", this::handle);
        http.start();
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        try {
            JSONArray matches = new JSONArray(new String(Files.readAllBytes(matchesFile), StandardCharsets.UTF_8));
            if (path.length == 2) {
                body = matches.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.length == 3) {
                for (int i = 0; i < matches.length(); i++) {
                    if (matches.getJSONObject(i).getString("fifa_id").equals(path[2])) {
                        body = new JSONArray().put(matches.getJSONObject(i)).toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The key and self-signed certificate for worldcup.sfg.io that ship beside this class. */
    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = MatchServer.class.getResourceAsStream("worldcup-server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }
}
