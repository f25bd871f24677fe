/*
 * Checks the ticket cache with a one-second lifetime. A cached ticket still answers lookups after
 * storage has lost it, and a lookup past the lifetime falls through to storage. Expired entries
 * stay counted until a periodic task removes them.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import stub.server.StubPlayer;

class TicketCacheTest extends PluginTest {

    @Test
    void cacheBisTtlDannSpeicher() throws Exception {
        start("cache-ttl-seconds: 1");
        StubPlayer alex = player("Alex"), bea = player("Bea");
        run(alex, "/ticket create Lag");
        run(bea, "/ticket create Hilfe");
        plugin.getDatabaseManager().deleteTicket(1);   // im Speicher weg, im Cache noch da
        assertTrue(run(alex, "/ticket comment 1 noch da").contains("Kommentar zu Ticket #1 wurde gespeichert"));
        // 1100 ms is past the one-second lifetime, so the next lookup misses the cache and finds
        // nothing in storage.
        Thread.sleep(1100);
        assertTrue(run(alex, "/ticket comment 1 jetzt weg").contains("Dieses Ticket wurde nicht gefunden"));
        assertEquals(1, plugin.getTicketCache().size()); // Ticket 2: abgelaufen, noch nicht geräumt
        // At the standard 20 ticks per second, 6000 ticks are 300 seconds.
        server.tick(6000);                               // evictExpired alle 5 Minuten
        assertEquals(0, plugin.getTicketCache().size());
    }
}
