/*
 * Drives the ticket inventory menus as a supporter, an admin and a creator. From the team list
 * each ticket opens an action menu whose slots claim, close, teleport and delete. The tests check
 * each action's reply, its notice to the creator and the stored ticket. The second test restarts
 * the plugin on the same data folder to cover a world that is missing on this server and a ticket
 * made on another server in bungeecord mode.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import de.zalvalio.model.Ticket;
import de.zalvalio.model.TicketStatus;
import stub.server.StubPlayer;

class TicketGuiTest extends MenuTest {

    @Test
    void supportClaimsAndClosesByMenuAndPlayerRemovesTicketFromOverview() throws IOException {
        start(CFG);
        StubPlayer p1 = player("p1"), sup = support("Sup");
        run(p1, "/ticket create bug Lag here");
        run(p1, "/ticket comment 1 still laggy");
        run(player("p2"), "/ticket create c d");
        run(sup, "/ticket list");
        assertEquals("Tickets (Team)", title(sup));
        String item = item(sup, 0);
        // The item name and lore lines come back joined with |, so one string checks the message,
        // category label, priority, status and comments.
        assertTrue(item.startsWith("Ticket #1 by p1|Message: Lag here|Category: Bug|Priority: Normal|Status: Open|"), item);
        assertTrue(item.contains("|Comments: 1|- p1: still laggy|"), item);
        // The click is cancelled so the supporter cannot take the item, and it opens the action
        // menu.
        assertTrue(server.click(sup, 0).isCancelled());
        assertEquals("Ticket actions", title(sup));
        p1.clearMessages();
        assertEquals("You claimed ticket #1 from p1.", click(sup, 11));
        assertEquals("Your ticket #1 has been claimed by Sup.", text(p1));

        run(sup, "/ticket list");
        click(sup, 0);
        assertTrue(click(sup, 12).contains("closing comment for ticket #1"));
        // Cancelling the chat prompt leaves the ticket claimed, which the status check confirms.
        assertEquals("Input cancelled.", chat(sup, "cancel"));
        assertEquals(TicketStatus.CLAIMED, plugin.getDatabaseManager().getTicketById(1).getStatus());
        click(sup, 0);
        click(sup, 12);
        p1.clearMessages();
        // The next chat line after the close button becomes the closing comment; it is sent to the
        // creator and stored on the ticket.
        assertEquals("Ticket #1 has been closed.", chat(sup, "Fixed it"));
        assertTrue(text(p1).startsWith("Your ticket #1 has been closed.\nComment: Fixed it"), text(p1));
        assertEquals("Fixed it", plugin.getDatabaseManager().getTicketById(1).getCloseComment());

        run(p1, "/ticket list");
        assertEquals("My tickets", title(p1));
        assertTrue(item(p1, 0).contains("|Status: Closed|"), item(p1, 0));
        // The creator's own list shows only ticket #1 and not the other player's ticket.
        assertNull(item(p1, 1));
        assertEquals("Ticket #1 was removed from your overview.", click(p1, 0));
        assertNull(item(p1, 0));
        Ticket t = plugin.getDatabaseManager().getTicketById(1);
        // Removing a ticket from the overview only sets the player-deleted flag; the ticket stays
        // stored and closed.
        assertTrue(t.isPlayerDeleted() && t.getStatus() == TicketStatus.CLOSED);
    }

    /**
     * Setting server to null makes start build a fresh server, so earlier worlds and players are
     * gone while the data folder stays.
     */
    void restart(String config) throws IOException {
        server.stop();
        server = null;
        start(CFG + config);
    }

    @Test
    void teleportAndAdminOnlyDelete() throws IOException {
        start(CFG + "server-name: s1\n");
        StubPlayer p1 = player("p1"), sup = support("Sup"), adm = admin("Adm");
        p1.teleport(new Location(server.addWorld("nether"), 5, 70, -3));
        run(p1, "/ticket create a b");
        run(p1, "/ticket create c d");
        run(sup, "/ticket list");
        click(sup, 0);
        // For a supporter the delete slot is a blank item, and clicking it is refused.
        assertEquals(" |", item(sup, 14));
        assertTrue(click(sup, 14).contains("don't have permission"));
        assertEquals("You were teleported to ticket #1.", click(sup, 10));
        // The supporter now stands at the ticket's world and coordinates.
        assertEquals("nether 5.0, 70.0, -3.0 (0.0/0.0)", sup.getLocation().toString());
        run(adm, "/ticket list");
        click(adm, 0);
        assertEquals("Ticket #1 has been deleted.", click(adm, 14));
        assertNull(plugin.getDatabaseManager().getTicketById(1));
        assertTrue(item(adm, 0).startsWith("Ticket #2 by p1|"));

        restart("server-name: s1\n");
        run(sup = support("Sup"), "/ticket list");
        click(sup, 0);
        // The fresh server has not added the nether world, so the teleport is refused with that
        // world's name.
        assertEquals("The world nether is not loaded on this server.", click(sup, 10));
        restart("bungeecord: true\nserver-name: s2\n");
        run(sup = support("Sup"), "/ticket list");
        click(sup, 0);
        // With bungeecord on and this server named s2, a ticket made on s1 sends a plugin message
        // instead of teleporting locally.
        assertEquals("Ticket #2 is on server s1, connecting you...", click(sup, 10));
        var in = com.google.common.io.ByteStreams.newDataInput(server.getSentPluginMessages().get(0).data());
        // The payload holds two UTF strings: the Connect subcommand and the target server name.
        assertEquals("Connect s1", in.readUTF() + " " + in.readUTF());
    }
}
