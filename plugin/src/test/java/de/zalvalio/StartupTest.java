/*
 * Starts the plugin with an empty config, so defaults apply and replies come in German. It checks
 * that a new ticket is announced to an online supporter and written to data.yml. Reading data.yml
 * back with YamlConfiguration yields a Ticket object directly. Its status, category, message,
 * world and coordinates must match the creator's position at creation.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import de.zalvalio.model.Ticket;
import de.zalvalio.model.TicketStatus;
import stub.server.StubPlayer;

class StartupTest extends PluginTest {

    @Test
    void ticketWirdInDataYmlGespeichertUndTeamInformiert() throws Exception {
        start("");
        assertTrue(plugin.isEnabled());
        StubPlayer sup = support("Sam"), alex = player("Alex");
        // The creator stands at x 12.5, y 70, z -3 in the nether world; these coordinates are
        // later compared with the stored ticket as doubles.
        alex.teleport(new Location(server.addWorld("nether"), 12.5, 70, -3));
        assertTrue(run(alex, "/ticket create bug Lag am Spawn").contains("Ticket #1 wurde erstellt"));
        assertTrue(text(sup).contains("Neues Ticket #1 von Alex: Lag am Spawn"), text(sup));

        Ticket t = (Ticket) YamlConfiguration.loadConfiguration(new File(dataFolder, "data.yml")).get("tickets.1");
        assertEquals(TicketStatus.OPEN, t.getStatus());
        assertEquals("bug", t.getCategoryKey());
        assertEquals("Lag am Spawn", t.getMessage());
        assertEquals("nether", t.getWorldName());
        assertArrayEquals(new double[] {12.5, 70, -3}, new double[] {t.getX(), t.getY(), t.getZ()});
    }
}
