/*
 * Checks the webhook end to end against a local HTTP server that records each request body and
 * answers 204. Creating and closing a ticket each post one JSON body whose content names the
 * ticket. After a restart with discord.enabled false, a new ticket posts nothing.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stub.server.StubPlayer;

class DiscordWebhookTest extends PluginTest {

    @Test
    void webhookMeldetErstellenUndSchliessen() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the webhook URL in the
        // config.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", x -> {
            bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        http.start();
        try {
            String url = "  webhook-url: \"http://127.0.0.1:" + http.getAddress().getPort() + "/hook\"\n";
            start("discord:\n  enabled: true\n" + url);
            StubPlayer alex = player("Alex"), sam = support("Sam");
            run(alex, "/ticket create Lag am Spawn");
            assertEquals(1, bodies.size());
            String created = (String) ((JSONObject) JSONValue.parse(bodies.get(0))).get("content");
            assertTrue(created.contains("#1") && created.contains("Lag am Spawn"), created);
            run(sam, "/ticket close 1 erledigt");
            assertEquals(2, bodies.size());
            String closed = (String) ((JSONObject) JSONValue.parse(bodies.get(1))).get("content");
            // The close check expects the German text, as this config sets no language.
            assertTrue(closed.contains("#1") && closed.contains("von Sam geschlossen"), closed);

            // Stopped before the second start, so the plugin comes up again with the disabled
            // config.
            server.stop();
            start("discord:\n  enabled: false\n" + url);
            run(player("Bea"), "/ticket create Noch ein Lag");
            // Still two bodies: the third ticket produced no request.
            assertEquals(2, bodies.size());
        } finally {
            // Stops the HTTP server even when an assertion fails.
            http.stop(0);
        }
    }
}
