/*
 * Checks what players receive on joining: notices about their tickets that changed while they were
 * offline, and the open-ticket count shown to team members. Each test ends by rejoining the same
 * player and expecting empty text, which shows the notices are delivered only once.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stub.server.StubPlayer;

class JoinNoticeTest extends PluginTest {

    static final String CFG = "language: en\nticket-cooldown: 0\n";

    /**
     * Counts occurrences of part in s. Splitting with limit -1 keeps trailing empty pieces, so
     * "aXbX" split on "X" gives three pieces and a count of 2. Pattern.quote makes characters such
     * as | and . match literally.
     */
    static int count(String s, String part) { return s.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    @Test
    void offlineClaimAndCloseArriveOnceAndTeamHearsOpenCount() throws IOException {
        start(CFG);
        StubPlayer p1 = player("p1");
        run(p1, "/ticket create bug Lag here");
        server.quit(p1);
        StubPlayer sup = support("Sup");
        run(sup, "/ticket claim 1");
        run(sup, "/ticket close 1 Fixed it");

        // Rejoining under the same name creates a new player object, so the join text holds only
        // what was sent during this join.
        String join = text(p1 = player("p1"));
        assertTrue(join.startsWith("While you were offline:"), join);
        assertEquals(1, count(join, "Your ticket #1 has been claimed by Sup."), join);
        assertEquals(1, count(join, "#1 was closed while you were offline.\nComment: Fixed it\n"
                + "Rate the support: /ticket rate 1 good | /ticket rate 1 bad"), join);
        run(p1, "/ticket create a b");
        run(player("p2"), "/ticket create c d");
        server.quit(p1);
        assertEquals("", text(player("p1")));
        // Ticket #1 is closed, so the two new tickets make up the open count that team members see
        // when they join.
        assertTrue(text(support("Sup2")).contains("There are 2 open tickets."));
        assertTrue(text(admin("Adm")).contains("There are 2 open tickets."));
        // No plugin messages are expected because this config does not enable bungeecord mode.
        assertTrue(server.getSentPluginMessages().isEmpty());
    }

    /** Flags left unset by another server sharing the store: the join delivers those notices directly, once. */
    @Test
    void unsentClaimAndCloseNoticesFromStoreReachPlayerOnJoin() throws IOException {
        start(CFG);
        StubPlayer p1 = player("p1"), sup = support("Sup");
        run(p1, "/ticket create a b");
        run(p1, "/ticket create c d");
        run(sup, "/ticket claim 1");
        run(sup, "/ticket close 1 Done");
        run(sup, "/ticket claim 2");
        server.stop();
        Path data = new File(dataFolder, "data.yml").toPath();
        // Turning every stored notified flag to false makes the restarted plugin treat the claim
        // and close notices as undelivered; setting server to null makes start build a fresh
        // server that reads the edited file.
        Files.writeString(data, Files.readString(data).replace("Notified: true", "Notified: false"));
        server = null;
        start(CFG);

        String join = text(p1 = player("p1"));
        assertEquals(1, count(join, "Your ticket #2 has been claimed by Sup."), join);
        assertEquals(1, count(join, "Your ticket #1 has been closed.\nComment: Done\n"), join);
        assertTrue(join.contains("/ticket rate 1 good"), join);
        // Ticket #1 was both claimed and closed, yet only its close notice arrives, and it uses
        // the direct "has been closed" wording rather than the offline wording.
        assertFalse(join.contains("#1 has been claimed"), join);
        server.quit(p1);
        assertEquals("", text(player("p1")));
    }
}
