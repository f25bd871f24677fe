package de.zalvalio.model;

/** Lebenszyklus eines Tickets. */
public enum TicketStatus {
    OPEN,
    CLAIMED,
    FORWARDED,
    CLOSED
}
