/*
 * Serves a version string from a local HTTP server and checks the update notice. The sender from
 * admin() gets nothing after 19 ticks and the notice on the 20th, while the sender from player()
 * gets nothing. After a restart that serves the plug-in's own version, no notice comes even after
 * 40 ticks.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stub.server.StubPlayer;
import stub.server.StubServer;

class UpdateCheckerTest extends PluginTest {

    @Test
    void adminErfaehrtVonNeuerVersion() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>("9.9.9");
        // Port 0 lets the system pick a free port, which the config below reads back through
        // getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v", x -> {
            // The handler reads answer on every request, so setting it later changes what the
            // second start receives.
            byte[] b = (answer.get() + "\n").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        try {
            String config = "update-check-url: \"http://127.0.0.1:" + http.getAddress().getPort() + "/v?resource=\"";
            server = new StubServer();
            StubPlayer ada = admin("Ada"), bob = player("Bob");
            start(config);
            server.tick(19);
            assertTrue(ada.getMessages().isEmpty(), ada.getMessages().toString());
            server.tick(1);
            assertEquals("[Ticket] Eine neue Version ist verfügbar: 9.9.9", text(ada));
            assertTrue(bob.getMessages().isEmpty());

            server.stop();
            ada.clearMessages();
            answer.set(plugin.getDescription().getVersion());
            start(config);
            server.tick(40);
            assertTrue(ada.getMessages().isEmpty(), ada.getMessages().toString());
        } finally {
            // stop(0) shuts the server down at once, also when an assertion above failed.
            http.stop(0);
        }
    }
}
