/*
 * Runs the ticket jobs whose storage path differs in MySQL mode against a live database, using the
 * connection settings in PluginTest.MYSQL. Before each test every plugin table is dropped, so
 * ticket ids start at 1 and all counters at zero. Results are checked through player replies,
 * flattened where the plugin pads table columns, and through the database manager or the archive
 * file.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.server.StubPlayer;

/** MySQL-Modus gegen MariaDB: die Jobs, deren SQL-Weg vom Datei-Weg abweicht. */
class MySqlTest extends PluginTest {

    static final String CFG = MYSQL + "language: en\nticket-cooldown: 0\n";

    @BeforeEach
    void leer() throws Exception { dropTables(); }

    /** Leerzeichen zusammenfassen (Tabellen-Spalten sind aufgefüllt). */
    static String flat(String s) { return s.replaceAll("\\s+", " "); }

    @Test
    void claimCloseRateFeedStats() throws Exception {
        start(CFG);
        StubPlayer alex = player("Alex"), bob = player("Bob"), sup = support("Sup"), boss = admin("Boss");
        run(alex, "/ticket create bug Lag here");
        run(bob, "/ticket create bug Crash");
        run(sup, "/ticket claim 1");
        // issue 10: sofort nach dem Erstellen übernommen, der Hinweis nennt den Supporter
        assertTrue(text(alex).contains("Your ticket #1 has been claimed by Sup."), text(alex));
        run(sup, "/ticket claim 2");
        run(sup, "/ticket close 1 fixed");
        run(sup, "/ticket close 2 done");
        // The creator rates ticket 1 good and the other player rates ticket 2 bad; a second rating
        // on the same ticket is then rejected.
        assertTrue(run(alex, "/ticket rate 1 good").contains("positive"));
        run(bob, "/ticket rate 2 bad");
        assertTrue(run(alex, "/ticket rate 1 bad").contains("already"));
        String stats = flat(run(boss, "/ticket stats"));
        // The supporter closed both tickets and got one good and one bad rating, so the row reads
        // 1 1 2 and 50%, one positive rating out of two.
        assertTrue(stats.contains("Closed: 2") && stats.contains("👍 1 | 👎 1"), stats);
        assertTrue(stats.contains("Sup 1 1 2 50%"), stats);
    }

    @Test
    void topCreators() throws Exception {
        start(CFG);
        StubPlayer alex = player("Alex"), bob = player("Bob");
        run(alex, "/ticket create bug One");
        run(bob, "/ticket create bug Two");
        run(alex, "/ticket create bug Three");
        String top = flat(run(bob, "/ticket top"));
        // Two tickets by the first creator rank above one by the second, and the count of 1 uses
        // the singular "ticket".
        assertTrue(top.contains("🥇 Alex 2 tickets 🥈 Bob 1 ticket"), top);
    }

    @Test
    void blacklist() throws Exception {
        start(CFG);
        StubPlayer boss = admin("Boss"), bob = player("Bob");
        assertTrue(run(boss, "/ticket blacklist add Bob spam").contains("Bob has been blacklisted. Reason: spam"));
        // Adding the same player a second time is rejected instead of stored again.
        assertTrue(run(boss, "/ticket blacklist add Bob spam").contains("already blacklisted"));
        assertTrue(run(boss, "/ticket blacklist list").contains("Bob - spam (by Boss)"));
        assertTrue(run(bob, "/ticket create bug Hello there").contains("You are blacklisted"));
        assertTrue(run(boss, "/ticket blacklist remove Bob").contains("removed from the blacklist"));
        assertTrue(run(boss, "/ticket blacklist remove Bob").contains("not on the blacklist"));
        // After removal the player can create again; since the tables were emptied, this is ticket
        // #1.
        assertTrue(run(bob, "/ticket create bug Hello there").contains("#1 has been created"));
    }

    @Test
    void closedWhileOfflineArrivesOnJoin() throws Exception {
        start(CFG);
        StubPlayer alex = player("Alex"), sup = support("Sup");
        run(alex, "/ticket create bug Lag here");
        server.quit(alex);
        // The ticket is closed without a claim while its creator is offline, so the notice has to
        // wait in the database until the creator joins.
        run(sup, "/ticket close 1 fixed");
        alex = player("Alex");
        assertTrue(text(alex).contains("#1 was closed while you were offline.\nComment: fixed"), text(alex));
        server.quit(alex);
        // A second rejoin makes no mention of #1, so the pending notice was removed once
        // delivered.
        assertFalse(text(player("Alex")).contains("#1"));
    }

    @Test
    void teleportToTicketOnOtherServer() throws Exception {
        start(CFG + "bungeecord: true\nserver-name: lobby\n");
        StubPlayer alex = player("Alex"), boss = admin("Boss");
        alex.teleport(new Location(server.addWorld("nether"), 10, 70, 20));
        run(alex, "/ticket create bug Lag here");
        // Changing server-name and reloading settings makes this plugin act as a different server,
        // so the ticket created under lobby now counts as remote.
        plugin.getConfig().set("server-name", "game");
        plugin.reloadSettings();
        run(boss, "/ticket list");
        server.click(boss, 0);
        // Slot 0 opens the ticket's action menu and slot 10 is its teleport button.
        server.click(boss, 10);
        assertTrue(text(boss).contains("is on server lobby"), text(boss));
        server.quit(boss);
        // The admin rejoins at the ticket's stored world and block coordinates, showing that the
        // teleport request was kept and applied on join.
        Location at = admin("Boss").getLocation();
        assertEquals("nether 10 70 20", at.getWorld().getName() + " " + (int) at.getX() + " " + (int) at.getY() + " " + (int) at.getZ());
    }

    @Test
    void archiveMovesClosedOnly() throws Exception {
        start(CFG);
        StubPlayer alex = player("Alex"), boss = admin("Boss");
        run(alex, "/ticket create bug Done thing");
        run(alex, "/ticket create bug Still open");
        run(boss, "/ticket close 1");
        // Only ticket 1 is closed, so exactly one ticket moves to archive.json and leaves the
        // database, while open ticket 2 stays.
        assertTrue(run(boss, "/ticket archive").contains("1 closed tickets have been archived"));
        String archive = Files.readString(new File(dataFolder, "archive.json").toPath());
        assertTrue(archive.contains("Done thing") && !archive.contains("Still open"), archive);
        assertNull(plugin.getDatabaseManager().getTicketById(1));
        assertEquals("Still open", plugin.getDatabaseManager().getTicketById(2).getMessage());
    }
}
