package de.zalvalio.cache;

import de.zalvalio.model.Ticket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zwischenspeicher für Tickets, nach ID. Jeder Eintrag verfällt ttlMillis nach dem put.
 * Wird vom Hauptthread und von async Tasks gleichzeitig benutzt.
 */
public class TicketCache {

    private record Entry(Ticket ticket, long expiresAt) {}

    private final long ttlMillis;
    private final Map<Integer, Entry> entries = new ConcurrentHashMap<>();

    public TicketCache(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    /** Gibt das Ticket zurück, oder null wenn es fehlt oder abgelaufen ist. */
    public Ticket get(int id) {
        Entry e = entries.get(id);
        if (e == null) return null;
        if (System.currentTimeMillis() >= e.expiresAt()) {
            entries.remove(id, e);
            return null;
        }
        return e.ticket();
    }

    public void put(Ticket ticket) {
        entries.put(ticket.getId(), new Entry(ticket, System.currentTimeMillis() + ttlMillis));
    }

    public void invalidate(int id) { entries.remove(id); }

    /** Entfernt alle abgelaufenen Einträge. */
    public void evictExpired() {
        long now = System.currentTimeMillis();
        entries.values().removeIf(e -> now >= e.expiresAt());
    }

    public void clear() { entries.clear(); }

    public int size() { return entries.size(); }
}
