/*
 * Holds one support ticket: its creator, message, creation position, origin server, status with
 * claimer and forward target, timestamps, category, priority, rating and two notification flags.
 * It round-trips through Bukkit configuration serialization. serialize writes a flat map with
 * UUIDs as strings and timestamps as epoch milliseconds, and the map constructor reads it back,
 * keeping field defaults for optional keys that are absent. register must run before a saved
 * "Ticket" entry can be read back into this class.
 */
package de.zalvalio.model;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.configuration.serialization.SerializableAs;

@SerializableAs("Ticket")
public class Ticket implements ConfigurationSerializable {

    /**
     * Stays zero until setId assigns it, since the location constructor does not set it.
     */
    private int id;
    private UUID creatorUUID;
    private String creatorName;
    private String message;

    // Spieler-Position
    private String     worldName;
    /**
     * Kept as raw coordinates plus world name rather than a Location, so a ticket can be held and
     * serialized while its world is not loaded; getLocation rebuilds the Location.
     */
    private double     x, y, z;
    private float      yaw, pitch;

    // BungeeCord: which server the player created this ticket from
    private String     serverName = "unknown";

    // Status & Bearbeitung
    private TicketStatus status;
    private UUID         claimerUUID;
    private String       claimerName;

    // Weiterleitung
    private UUID         forwardedToUUID;
    private String       forwardedToName;

    // Zeitstempel
    private Timestamp createdAt;
    private Timestamp claimedAt;
    private Timestamp closedAt;
    private String    closeComment;

    // Vom Spieler gelöscht
    private boolean          playerDeleted  = false;

    // Kategorie, Priorität, Spieler-Bewertung
    private String   categoryKey    = "general";
    /**
     * These defaults apply to tickets built by either constructor and to deserialized maps that
     * lack the matching key.
     */
    private TicketPriority priority = TicketPriority.NORMAL;
    /**
     * Null means not yet rated, as hasRating checks.
     */
    private String   playerRating   = null;

    // Benachrichtigungs-Flags (verhindern doppelte Nachrichten)
    private boolean claimerNotified = false;  // Ersteller wurde über Claim/Weiterleitung informiert

    // closeNotified: set to true once the creator has been notified that the ticket was closed.
    private boolean closeNotified = false;

    // ---------------------------------------------------------------------------
    // Konstruktoren
    // ---------------------------------------------------------------------------

    public Ticket() {}

    /**
     * Starts a new OPEN ticket stamped with the current time. The location's world must not be
     * null.
     */
    public Ticket(UUID creatorUUID, String creatorName, String message, Location location) {
        this.creatorUUID = creatorUUID;
        this.creatorName = creatorName;
        this.message     = message;
        this.worldName   = location.getWorld().getName();
        this.x           = location.getX();
        this.y           = location.getY();
        this.z           = location.getZ();
        this.yaw         = location.getYaw();
        this.pitch       = location.getPitch();
        this.status      = TicketStatus.OPEN;
        this.createdAt   = new Timestamp(System.currentTimeMillis());
    }

    /** Deserialisierung aus der Konfiguration */
    public Ticket(Map<String, Object> map) {
        // Required keys are cast directly, so a missing id, creatorUUID or status throws instead
        // of falling back to a default.
        this.id          = (Integer) map.get("id");
        Object cObj      = map.get("creatorUUID");
        // Accepts the UUID either as a UUID object or as the string form that serialize writes.
        this.creatorUUID = cObj instanceof UUID ? (UUID) cObj : UUID.fromString((String) cObj);
        this.creatorName = (String) map.get("creatorName");
        this.message     = (String) map.get("message");
        this.worldName   = (String) map.get("world");
        // Numbers go through the helpers because stored values may come back as a different Number
        // type.
        this.x           = toDouble(map.get("x"));
        this.y           = toDouble(map.get("y"));
        this.z           = toDouble(map.get("z"));
        this.yaw         = toFloat(map.get("yaw"));
        this.pitch       = toFloat(map.get("pitch"));
        this.status      = TicketStatus.valueOf((String) map.get("status"));

        // Timestamps are read as epoch milliseconds and stay null when absent.
        if (map.get("createdAt") != null) this.createdAt = new Timestamp(toLong(map.get("createdAt")));
        if (map.get("claimedAt") != null) this.claimedAt = new Timestamp(toLong(map.get("claimedAt")));
        if (map.get("closedAt")  != null) this.closedAt  = new Timestamp(toLong(map.get("closedAt")));
        this.closeComment = (String) map.get("closeComment");

        // The name is read only together with its UUID, mirroring serialize, which writes both or
        // neither.
        if (map.containsKey("claimerUUID") && map.get("claimerUUID") != null) {
            Object o = map.get("claimerUUID");
            this.claimerUUID = o instanceof UUID ? (UUID) o : UUID.fromString((String) o);
            this.claimerName = (String) map.get("claimerName");
        }
        if (map.containsKey("forwardedToUUID") && map.get("forwardedToUUID") != null) {
            Object o = map.get("forwardedToUUID");
            this.forwardedToUUID = o instanceof UUID ? (UUID) o : UUID.fromString((String) o);
            this.forwardedToName = (String) map.get("forwardedToName");
        }

        if (map.containsKey("playerDeleted"))  this.playerDeleted  = (Boolean) map.get("playerDeleted");
        if (map.containsKey("category"))  this.categoryKey  = (String) map.get("category");

        if (map.containsKey("priority"))
            this.priority = TicketPriority.fromString((String) map.get("priority"));
        if (map.containsKey("playerRating"))     this.playerRating     = (String) map.get("playerRating");
        if (map.containsKey("claimerNotified"))  this.claimerNotified  = (Boolean) map.get("claimerNotified");

        if (map.containsKey("serverName"))
            this.serverName = (String) map.get("serverName");

        if (map.containsKey("closeNotified"))  this.closeNotified  = (Boolean) map.get("closeNotified");

    }

    // ---------------------------------------------------------------------------
    // ConfigurationSerializable
    // ---------------------------------------------------------------------------

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new HashMap<>();
        map.put("id",          id);
        // Null strings are written as "" and a null world as "world", so these keys never hold
        // null in the map.
        map.put("creatorUUID", creatorUUID != null ? creatorUUID.toString() : "");
        map.put("creatorName", creatorName != null ? creatorName : "");
        map.put("message",     message     != null ? message     : "");
        map.put("world",       worldName   != null ? worldName   : "world");
        map.put("x",           x);
        map.put("y",           y);
        map.put("z",           z);
        map.put("yaw",         yaw);
        map.put("pitch",       pitch);
        // A null status is saved as OPEN, and a null priority below is saved as NORMAL.
        map.put("status",      status != null ? status.name() : TicketStatus.OPEN.name());

        if (createdAt != null) map.put("createdAt", createdAt.getTime());
        if (claimedAt != null) map.put("claimedAt", claimedAt.getTime());
        if (closedAt  != null) map.put("closedAt",  closedAt.getTime());
        if (closeComment != null) map.put("closeComment", closeComment);

        if (claimerUUID != null) {
            map.put("claimerUUID", claimerUUID.toString());
            map.put("claimerName", claimerName != null ? claimerName : "");
        }
        if (forwardedToUUID != null) {
            map.put("forwardedToUUID", forwardedToUUID.toString());
            map.put("forwardedToName", forwardedToName != null ? forwardedToName : "");
        }

        // Flags are always written, so a ticket that is read back keeps them; maps without these
        // keys fall back to false.
        map.put("playerDeleted",  playerDeleted);
        map.put("category",  categoryKey  != null ? categoryKey  : "general");
        map.put("priority",  priority     != null ? priority.name() : TicketPriority.NORMAL.name());
        if (playerRating != null) map.put("playerRating", playerRating);
        map.put("claimerNotified", claimerNotified);
        map.put("serverName",         serverName != null ? serverName : "unknown");
        map.put("closeNotified", closeNotified);
        return map;
    }

    /** Registriert die Klasse für die Konfigurations-Serialisierung */
    public static void register() {
        // Links the "Ticket" alias from @SerializableAs to this class in Bukkit's serialization
        // registry.
        ConfigurationSerialization.registerClass(Ticket.class, "Ticket");
    }

    // ---------------------------------------------------------------------------
    // Hilfsmethoden
    // ---------------------------------------------------------------------------

    public Location getLocation() {
        // Returns null when the world is not loaded on this server.
        World world = Bukkit.getWorld(worldName);
        return world == null ? null : new Location(world, x, y, z, yaw, pitch);
    }

    private static double toDouble(Object o) {
        // A whole number such as 100 may be read back as an Integer, so any Number is widened
        // instead of cast.
        return o instanceof Double d ? d : ((Number) o).doubleValue();
    }
    private static float toFloat(Object o) {
        // A saved float may come back as a Double, which floatValue narrows.
        return o instanceof Float f ? f : ((Number) o).floatValue();
    }
    private static long toLong(Object o) {
        // Epoch milliseconds may come back as Integer or Long, so both are handled through Number.
        return ((Number) o).longValue();
    }

    // ---------------------------------------------------------------------------
    // Getter/Setter
    // ---------------------------------------------------------------------------

    public int getId()                    { return id; }
    public void setId(int v)              { this.id = v; }

    public UUID getCreatorUUID()          { return creatorUUID; }
    public void setCreatorUUID(UUID v)    { this.creatorUUID = v; }

    public String getCreatorName()        { return creatorName; }
    public void setCreatorName(String v)  { this.creatorName = v; }

    public String getMessage()            { return message; }
    public void setMessage(String v)      { this.message = v; }

    public String getWorldName()          { return worldName; }
    public void setWorldName(String v)    { this.worldName = v; }

    public double getX()                  { return x; }
    public void setX(double v)            { this.x = v; }

    public double getY()                  { return y; }
    public void setY(double v)            { this.y = v; }

    public double getZ()                  { return z; }
    public void setZ(double v)            { this.z = v; }

    public float getYaw()                 { return yaw; }
    public void setYaw(float v)           { this.yaw = v; }

    public float getPitch()               { return pitch; }
    public void setPitch(float v)         { this.pitch = v; }

    public TicketStatus getStatus()       { return status; }
    public void setStatus(TicketStatus v) { this.status = v; }

    public UUID getClaimerUUID()          { return claimerUUID; }
    public void setClaimerUUID(UUID v)    { this.claimerUUID = v; }

    public String getClaimerName()        { return claimerName; }
    public void setClaimerName(String v)  { this.claimerName = v; }

    public UUID getForwardedToUUID()           { return forwardedToUUID; }
    public void setForwardedToUUID(UUID v)     { this.forwardedToUUID = v; }

    public String getForwardedToName()         { return forwardedToName; }
    public void setForwardedToName(String v)   { this.forwardedToName = v; }

    public Timestamp getCreatedAt()       { return createdAt; }
    public void setCreatedAt(Timestamp v) { this.createdAt = v; }

    public Timestamp getClaimedAt()       { return claimedAt; }
    public void setClaimedAt(Timestamp v) { this.claimedAt = v; }

    public Timestamp getClosedAt()        { return closedAt; }
    public void setClosedAt(Timestamp v)  { this.closedAt = v; }

    public String getCloseComment()       { return closeComment; }
    public void setCloseComment(String v) { this.closeComment = v; }

    public boolean isPlayerDeleted()           { return playerDeleted; }
    public void setPlayerDeleted(boolean v)    { this.playerDeleted = v; }

    // ── Kategorie ────────────────────────────────────────────────────────────
    public String getCategoryKey()          { return categoryKey; }
    /**
     * Normalizes to lowercase to match ConfigCategory keys, so "BUG" becomes "bug", and null
     * resets the key to "general".
     */
    public void   setCategoryKey(String v)  { this.categoryKey = v != null ? v.toLowerCase() : "general"; }

    // ── Priorität ────────────────────────────────────────────────────────────
    public TicketPriority getPriority()          { return priority; }
    public void           setPriority(TicketPriority v) { this.priority = v; }

    // ── Spieler-Bewertung ────────────────────────────────────────────────────
    public String  getPlayerRating()         { return playerRating; }
    public void    setPlayerRating(String v) { this.playerRating = v; }
    public boolean hasRating()               { return playerRating != null; }

    // ── Benachrichtigungs-Flag ───────────────────────────────────────────────
    public boolean isClaimerNotified()           { return claimerNotified; }
    public void    setClaimerNotified(boolean v) { this.claimerNotified = v; }

    // ── BungeeCord: server this ticket was created on ────────────────────────
    public String  getServerName()          { return serverName != null ? serverName : "unknown"; }
    /**
     * Together with the null-safe getter, serverName is never observed as null, and "unknown"
     * means no origin server was recorded.
     */
    public void    setServerName(String v)  { this.serverName = v != null ? v : "unknown"; }

    public boolean isCloseNotified()           { return closeNotified; }
    public void    setCloseNotified(boolean v) { this.closeNotified = v; }

}
