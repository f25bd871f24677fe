/*
 * Holds one comment on a ticket as a mutable bean. The four-argument constructor is for new
 * comments and stamps the current time. The empty constructor and the setters allow a comment to
 * be filled field by field, for example from a stored row.
 */
package de.zalvalio.model;

import java.sql.Timestamp;
import java.util.UUID;

/** Kommentar eines Spielers oder Teammitglieds zu einem Ticket. */
public class TicketComment {

    /**
     * Stays 0 until setId is called; neither constructor sets it.
     */
    private int       id;
    private int       ticketId;
    private UUID      authorUUID;
    private String    authorName;
    private String    message;
    private Timestamp createdAt;

    public TicketComment() {}

    public TicketComment(int ticketId, UUID authorUUID, String authorName, String message) {
        this.ticketId   = ticketId;
        this.authorUUID = authorUUID;
        this.authorName = authorName;
        this.message    = message;
        // The time is taken when the object is built, not when it is stored.
        this.createdAt  = new Timestamp(System.currentTimeMillis());
    }

    public int getId()                    { return id; }
    public void setId(int v)              { this.id = v; }

    public int getTicketId()              { return ticketId; }
    public void setTicketId(int v)        { this.ticketId = v; }

    public UUID getAuthorUUID()           { return authorUUID; }
    public void setAuthorUUID(UUID v)     { this.authorUUID = v; }

    public String getAuthorName()         { return authorName; }
    public void setAuthorName(String v)   { this.authorName = v; }

    public String getMessage()            { return message; }
    public void setMessage(String v)      { this.message = v; }

    public Timestamp getCreatedAt()       { return createdAt; }
    public void setCreatedAt(Timestamp v) { this.createdAt = v; }
}
