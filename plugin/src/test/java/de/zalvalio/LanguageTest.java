/*
 * Checks that the help shown for a bare /ticket follows the language setting, with "both" pairing
 * English names with German aliases. The same server and player are reused across the three cases,
 * and the plugin is restarted with each language. Messages are cleared before each run so only the
 * fresh help is matched.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import stub.server.StubPlayer;

class LanguageTest extends PluginTest {

    @Test
    void hilfeFolgtDerSprache() throws Exception {
        server = new stub.server.StubServer();
        StubPlayer p = player("Alex");
        String[][] cases = {
                {"en", "§e/ticket create §7[category] [priority] <message> §8- §7Create a ticket"},
                {"both", "§e/ticket create §8(§7erstellen§8) §7[Kategorie] [Priorität] <Nachricht>"},
                {"de", "§e/ticket erstellen §7[Kategorie]"}};
        for (String[] c : cases) {
            server.stop();
            start("language: " + c[0]);
            p.clearMessages();
            server.command(p, "/ticket");
            assertTrue(p.getMessages().stream().anyMatch(m -> m.startsWith(c[1])), c[0] + ": " + p.getMessages());
        }
    }
}
