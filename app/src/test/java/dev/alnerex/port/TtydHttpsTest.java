package dev.alnerex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.game.Game;

/** httpGet and httpPost against a local HTTPS server whose certificate only this test trusts. */
@RunWith(RobolectricTestRunner.class)
public class TtydHttpsTest {

    private HttpsServer server;
    private String base;
    /**
     * The default socket factory from before the swap, restored in stopServer so later tests don't
     * keep trusting this certificate.
     */
    private SSLSocketFactory factory;

    @Before
    public void startServer() throws Exception {
        File store = File.createTempFile("server", ".p12");
        // Only the unique name is kept, so keytool creates the store itself instead of trying to
        // load the empty temp file as an existing store.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "test-only", "-keypass", "test-only").inheritIO().start();
        // A non-zero keytool exit stops the setup here instead of failing later at load.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "test-only".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "test-only".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same store, so the client accepts this one certificate and no
        // system authority.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/save.gci", exchange -> reply(exchange, 200, new byte[100_000]));
        server.createContext("/away", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/save.gci");
            reply(exchange, 302, new byte[0]);
        });
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A missing header turns into the text "null" in the echoed reply.
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            reply(exchange, 201, (type + " " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        });
        // An error status that carries a body, to show httpPost still feeds error bodies to the
        // sink.
        server.createContext("/full", exchange -> reply(exchange, 507, "no room".getBytes(StandardCharsets.UTF_8)));
        server.start();

        factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Game's collections are static and outlive a test, so they are emptied before each one.
        Game.sinks.clear();
        Game.stoppedSinks.clear();
        Robolectric.buildActivity(TtydActivity.class).setup();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // Draining the request body first lets the exchange finish cleanly before the reply.
        exchange.getRequestBody().readAllBytes();
        // For HttpExchange a length of 0 means chunked and -1 means no body, so an empty reply
        // must send -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(factory);
    }

    @Test
    public void httpGetStreamsTheBodyToTheSinkOrAnswersWhyNot() {
        // A null result means success; sink 1 then holds all 100,000 zero bytes in order.
        assertNull(TtydActivity.httpGet(base + "/save.gci", "application/octet-stream", 1));
        assertArrayEquals(new byte[100_000], Game.sinks.get(1L).toByteArray());

        assertEquals("not an https:// address", TtydActivity.httpGet("http://127.0.0.1/save.gci", null, 2));
        assertEquals("the server answered 404", TtydActivity.httpGet(base + "/missing", null, 2));
        // Java's HttpURLConnection never follows a redirect from https to http: the 302 comes back.
        assertEquals("the server answered 302", TtydActivity.httpGet(base + "/away", null, 2));
        // None of the three failures wrote to sink 2, so each error is reported before any body
        // reaches a sink.
        assertFalse(Game.sinks.containsKey(2L));

        Game.stoppedSinks.add(3L);
        // Sink 3 is in stoppedSinks, so Game.httpData returns false on the first chunk and httpGet
        // answers "stopped".
        assertEquals("stopped", TtydActivity.httpGet(base + "/save.gci", null, 3));
    }

    @Test
    public void httpPostSendsTheBodyAndFeedsTheReplyToTheSink() {
        byte[] body = "{\"room\":7}".getBytes(StandardCharsets.UTF_8);
        // httpPost returns the status code; the echo shows the body and its Content-Type arrived
        // intact.
        assertEquals(201, TtydActivity.httpPost(base + "/echo", body, "application/json", 1));
        assertEquals("application/json {\"room\":7}", Game.sinks.get(1L).toString());
        // The 507 is returned as is, and its body still goes to sink 2.
        assertEquals(507, TtydActivity.httpPost(base + "/full", body, null, 2));
        assertEquals("no room", Game.sinks.get(2L).toString());

        // The result is -1 both for a non-https address and, once the server stops, for a failed
        // connection; neither creates sink 3.
        assertEquals(-1, TtydActivity.httpPost("http://127.0.0.1/echo", body, null, 3));
        server.stop(0);
        assertEquals(-1, TtydActivity.httpPost(base + "/echo", body, null, 3));
        assertFalse(Game.sinks.containsKey(3L));
    }
}
