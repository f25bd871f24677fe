/*
 * Tracks per-player ticket cooldowns in memory and routes ticket notifications to staff, creators
 * and forward targets. Claim, forward and target notices go through deliverToPlayer. It tries the
 * local server first, then the proxy messenger, then a pending notification stored in the
 * database. Close notices repeat that order inline, so the comment and rating prompt can go out as
 * separate messages or be folded into one stored message. Claim and forward notices set the
 * ticket's claimerNotified flag in the database, and notifyClaimedWhileOffline reads that flag at
 * login to resend only what was missed.
 */
package de.zalvalio.manager;

import de.zalvalio.TicketPlugin;
import de.zalvalio.model.ConfigCategory;
import de.zalvalio.model.Ticket;
import de.zalvalio.model.TicketStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Verwaltet Cooldowns und Spieler-Benachrichtigungen für Tickets.
 *
 * Benachrichtigungs-Strategie:
 *   Spieler online?   → direkt zustellen.
 *   Offline + Proxy?  → BungeeCord-Nachricht an den richtigen Server senden.
 *   Offline + Spigot? → in DB speichern (pending notification), beim nächsten Login anzeigen.
 *
 * Bereits zugestellte Claim-/Weiterleitungs-Nachrichten werden über claimerNotified
 * in der Datenbank markiert.
 */
public class TicketManager {

    private final TicketPlugin plugin;
    /**
     * Maps a player UUID to the epoch-millisecond time of the last setCooldown call. Entries are
     * only overwritten, never removed, and live only in this instance's map.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public TicketManager(TicketPlugin plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------------------
    // Cooldown
    // ---------------------------------------------------------------------------

    public boolean hasCooldown(UUID uuid) {
        // A player who was never given a timestamp has no cooldown. The configured
        // "ticket-cooldown" is in seconds (default 60) and is converted to milliseconds: with 60 s
        // and a timestamp set 45000 ms ago, 45000 < 60000, so the cooldown is still active.
        if (!cooldowns.containsKey(uuid)) return false;
        long cdMillis = plugin.getConfig().getLong("ticket-cooldown", 60) * 1000;
        return System.currentTimeMillis() - cooldowns.get(uuid) < cdMillis;
    }

    public long getRemainingCooldown(UUID uuid) {
        long cdMillis = plugin.getConfig().getLong("ticket-cooldown", 60) * 1000;
        // A missing UUID defaults to time 0, which makes elapsed huge, so the result clamps to 0.
        // Integer division truncates, so 14600 ms left reports 14 seconds, and Math.max stops an
        // expired cooldown from reporting a negative value.
        long elapsed  = System.currentTimeMillis() - cooldowns.getOrDefault(uuid, 0L);
        return Math.max(0, (cdMillis - elapsed) / 1000);
    }

    public void setCooldown(UUID uuid) {
        cooldowns.put(uuid, System.currentTimeMillis());
    }

    // ---------------------------------------------------------------------------
    // Team-Benachrichtigung bei neuem Ticket
    // ---------------------------------------------------------------------------

    public void notifyTeam(Ticket ticket) {
        // A null creator name or message is replaced so the placeholders always receive a string.
        String creatorName = ticket.getCreatorName() != null ? ticket.getCreatorName() : "Unbekannt";
        String message     = ticket.getMessage()     != null ? ticket.getMessage()     : "";

        // Each optional suffix stays empty unless its feature is enabled in config (both default
        // to true), and all suffixes are appended after the formatted main line.
        String categoryInfo = "";
        String priorityInfo = "";
        if (plugin.getConfig().getBoolean("categories-enabled", true)) {
            ConfigCategory cat = plugin.getCategoryManager().fromKey(ticket.getCategoryKey());
            categoryInfo = plugin.lang().format("notify.team-category", "{category}", cat.getColored());
        }
        if (plugin.getConfig().getBoolean("priorities-enabled", true)) {
            priorityInfo = plugin.lang().format("notify.team-priority",
                    "{priority}", ticket.getPriority().getColored());
        }
        String serverInfo = "";
        // Tickets whose server was never set report "unknown", so the server suffix appears only
        // when a proxy is in use and a real origin server was recorded.
        if (plugin.isBungeeCordEnabled() && !"unknown".equals(ticket.getServerName())) {
            serverInfo = plugin.lang().format("notify.team-server", "{server}", ticket.getServerName());
        }
        String msg = plugin.lang().format("ticket.new-notify",
                "{player}",  creatorName, "{message}", message,
                "{id}",      String.valueOf(ticket.getId())) + categoryInfo + priorityInfo + serverInfo;
        String guiHint = plugin.lang().get("notify.gui-hint");

        // With a proxy, the main line and GUI hint are joined into one broadcast through the
        // messenger. Otherwise only players on this server holding ticket.support or ticket.admin
        // receive them, as two separate messages.
        if (plugin.isBungeeCordEnabled()) {
            plugin.getBungeeMessenger().broadcastTeamNotification(msg + "\n" + guiHint);
        } else {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("ticket.support") || p.hasPermission("ticket.admin")) {
                    p.sendMessage(msg);
                    p.sendMessage(guiHint);
                }
            }
        }

        // Discord-Webhook
        plugin.getDiscordWebhook().sendNewTicket(ticket);
    }

    // ---------------------------------------------------------------------------
    // Ersteller über Claim informieren und claimerNotified in der DB markieren.
    // ---------------------------------------------------------------------------

    public void notifyCreatorClaimed(Ticket ticket) {
        // The claimer name goes through resolveClaimerName's fallback chain before it is inserted
        // into the message.
        String claimerName = resolveClaimerName(ticket);
        String msg = plugin.lang().format("ticket.claimed-notify",
                "{id}",      String.valueOf(ticket.getId()),
                "{claimer}", claimerName);

        deliverToPlayer(ticket.getCreatorUUID(), ticket.getCreatorName(), msg);
        // The flag is written on the caller's thread right after delivery is handed off, so it is
        // set even when the message was only passed to the proxy or stored as pending.
        plugin.getDatabaseManager().markClaimerNotified(ticket.getId());
    }

    // ---------------------------------------------------------------------------
    // Ersteller beim Beitritt über Claims/Weiterleitungen informieren, die er
    // noch nicht erhalten hat.
    // ---------------------------------------------------------------------------

    /**
     * DB-Abfrage läuft async, das Senden der Nachricht auf dem Hauptthread.
     */
    public void notifyClaimedWhileOffline(Player player) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Loads every ticket in CLAIMED or FORWARDED status and filters by creator here, so
            // the work grows with all such tickets, not just this player's.
            List<Ticket> tickets = plugin.getDatabaseManager()
                    .getTicketsByStatus(TicketStatus.CLAIMED, TicketStatus.FORWARDED);
            for (Ticket t : tickets) {
                // Only this player's tickets whose claim or forward notice is not yet marked as
                // delivered are resent.
                if (!t.getCreatorUUID().equals(player.getUniqueId())) continue;
                if (t.isClaimerNotified()) continue;

                // The fallback name is computed off the main thread once per ticket and captured
                // by the main-thread task.
                String name = t.getClaimerName() != null ? t.getClaimerName() : "Support";

                // Schedule the actual send on main thread; keep DB write async inside that task
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have logged out between the async query and this task. In
                    // that case nothing is sent and the flag stays unset, so the notice is tried
                    // again on the next login.
                    if (!player.isOnline()) return;

                    // Any status other than CLAIMED here is FORWARDED, since only those two were
                    // queried, and it gets the forwarding wording.
                    if (t.getStatus() == TicketStatus.CLAIMED) {
                        player.sendMessage(plugin.lang().format("ticket.claimed-notify",
                                "{id}",      String.valueOf(t.getId()),
                                "{claimer}", name));
                    } else {
                        String forwardedTo = t.getForwardedToName() != null
                                ? t.getForwardedToName() : "einen Supporter";
                        player.sendMessage(plugin.lang().format("ticket.forwarded-creator",
                                "{id}",         String.valueOf(t.getId()),
                                "{supporter}",  forwardedTo));
                    }
                    // The flag is written only after the message was actually sent, with the
                    // database call moved back off the main thread.
                    Bukkit.getScheduler().runTaskAsynchronously(plugin,
                            () -> plugin.getDatabaseManager().markClaimerNotified(t.getId()));
                });
            }
        });
    }

    // ---------------------------------------------------------------------------
    // Ersteller über Weiterleitung informieren
    // ---------------------------------------------------------------------------

    public void notifyCreatorForwarded(Ticket ticket) {
        // Uses the same fallback target name as the login resend path, so both wordings match.
        String forwardedTo = ticket.getForwardedToName() != null
                ? ticket.getForwardedToName() : "einen Supporter";
        String msg = plugin.lang().format("ticket.forwarded-creator",
                "{id}",        String.valueOf(ticket.getId()),
                "{supporter}", forwardedTo);
        deliverToPlayer(ticket.getCreatorUUID(), ticket.getCreatorName(), msg);
        // Forward notices share the claimerNotified flag with claim notices, which is why the
        // login resend checks a single flag for both statuses.
        plugin.getDatabaseManager().markClaimerNotified(ticket.getId());
    }

    // ---------------------------------------------------------------------------
    // Ziel der Weiterleitung informieren
    // ---------------------------------------------------------------------------

    /** @param fromName Name des Supporters, der weitergeleitet hat (für Benachrichtigung). */
    public void notifyForwardedTo(Ticket ticket, String fromName) {
        // Without a target UUID there is nobody to notify, and the webhook post is skipped as
        // well.
        if (ticket.getForwardedToUUID() == null) return;
        String creatorName = ticket.getCreatorName() != null ? ticket.getCreatorName() : "Unbekannt";
        String msg = plugin.lang().format("ticket.forwarded-notify",
                "{player}", creatorName,
                "{id}",     String.valueOf(ticket.getId()));

        // Follows the same local, proxy, pending order as creator notices, but sets no
        // notification flag.
        deliverToPlayer(ticket.getForwardedToUUID(), ticket.getForwardedToName(), msg);

        // Discord-Webhook
        plugin.getDiscordWebhook().sendTicketForwarded(ticket, fromName);
    }

    // ---------------------------------------------------------------------------
    // Ersteller über Abschluss informieren.
    // Setzt das Flag closeNotified in der DB-Zeile des Tickets.
    // ---------------------------------------------------------------------------

    public void notifyCreatorClosed(Ticket ticket) {
        // Passes null as the closer, which the webhook post turns into "Unbekannt".
        notifyCreatorClosed(ticket, null);
    }

    /**
     * The close flag is scheduled before any delivery and regardless of which path is taken, so a
     * message handed to the proxy or stored as pending also counts as notified.
     */
    public void notifyCreatorClosed(Ticket ticket, String closerName) {
        // Flag async setzen
        Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> plugin.getDatabaseManager().markCloseNotified(ticket.getId()));

        // A null and an empty close comment both become "", which the delivery branches use to
        // skip the comment line.
        String comment = ticket.getCloseComment() != null && !ticket.getCloseComment().isEmpty()
                ? ticket.getCloseComment() : "";

        // Hauptnachricht
        String msg = plugin.lang().format("ticket.closed-notify",
                "{id}", String.valueOf(ticket.getId()));

        // Bewertungs-Prompt (nur wenn aktiviert)
        String ratingMsg = null;
        // With rating enabled (default true), the prompt is five language lines joined by newlines
        // and sent as one message. Otherwise ratingMsg stays null.
        if (plugin.getConfig().getBoolean("rating-enabled", true)) {
            String id = String.valueOf(ticket.getId());
            ratingMsg = plugin.lang().get("rating.prompt-header") + "\n"
                    + plugin.lang().get("rating.prompt-title") + "\n"
                    + plugin.lang().format("rating.prompt-good", "{id}", id) + "\n"
                    + plugin.lang().format("rating.prompt-bad",  "{id}", id) + "\n"
                    + plugin.lang().get("rating.prompt-footer");
        }

        // Local players and proxy delivery receive up to three separate messages (main, comment,
        // rating). The fallback without a proxy stores one combined message instead.
        Player creator = Bukkit.getPlayer(ticket.getCreatorUUID());
        if (creator != null && creator.isOnline()) {
            creator.sendMessage(msg);
            if (!comment.isEmpty())
                creator.sendMessage(plugin.lang().format("ticket.close-comment-label", "{comment}", comment));
            if (ratingMsg != null) creator.sendMessage(ratingMsg);
        } else if (plugin.isBungeeCordEnabled()) {
            plugin.getBungeeMessenger().sendMessageToPlayer(ticket.getCreatorUUID(), ticket.getCreatorName(), msg);
            if (!comment.isEmpty())
                plugin.getBungeeMessenger().sendMessageToPlayer(ticket.getCreatorUUID(), ticket.getCreatorName(),
                        plugin.lang().format("ticket.close-comment-label", "{comment}", comment));
            if (ratingMsg != null)
                plugin.getBungeeMessenger().sendMessageToPlayer(ticket.getCreatorUUID(), ticket.getCreatorName(), ratingMsg);
        } else {
            // Only this path folds comment and rating into one pending entry, and the rating part
            // is rebuilt there from config rather than reusing ratingMsg.
            savePendingClosedNotification(ticket, comment);
        }

        // Discord-Webhook
        plugin.getDiscordWebhook().sendTicketClosed(ticket, closerName != null ? closerName : "Unbekannt");
    }

    @Deprecated
    public boolean wasClosedNotificationSent(int ticketId) {
        // Synchronous database lookup, in which a missing ticket counts as not notified.
        Ticket t = plugin.getDatabaseManager().getTicketById(ticketId);
        return t != null && t.isCloseNotified();
    }

    // ---------------------------------------------------------------------------
    // Status-Prüfungen
    // ---------------------------------------------------------------------------

    public boolean hasReachedTicketLimit(UUID uuid) {
        // A limit of zero or below disables the check. With the default of 2, a player with 2 open
        // tickets is at the limit and a player with 1 is not.
        int max = plugin.getConfig().getInt("max-open-tickets-per-player", 2);
        if (max <= 0) return false;
        return plugin.getDatabaseManager().countOpenTicketsByPlayer(uuid) >= max;
    }

    // ---------------------------------------------------------------------------
    // Hilfe-Nachricht (berücksichtigt Berechtigungen)
    // ---------------------------------------------------------------------------

    public void sendHelpMessage(Player player) {
        // Lines are gated by permission tiers: everyone sees the base commands, support or admin
        // adds claim and close, and only admin adds forward, blacklist, reload and stats.
        player.sendMessage(plugin.lang().get("general.separator"));
        player.sendMessage(plugin.lang().get("help.header"));
        player.sendMessage(plugin.lang().get("general.separator"));
        player.sendMessage(plugin.lang().get("help.create"));
        player.sendMessage(plugin.lang().get("help.list"));
        player.sendMessage(plugin.lang().get("help.comment"));
        // Follows the same rating-enabled switch as the rating prompt sent on close.
        if (plugin.getConfig().getBoolean("rating-enabled", true))
            player.sendMessage(plugin.lang().get("help.rate"));

        if (player.hasPermission("ticket.support") || player.hasPermission("ticket.admin")) {
            player.sendMessage(plugin.lang().get("help.claim"));
            player.sendMessage(plugin.lang().get("help.close"));
        }
        if (player.hasPermission("ticket.admin")) {
            player.sendMessage(plugin.lang().get("help.forward"));
            player.sendMessage(plugin.lang().get("help.blacklist"));
            player.sendMessage(plugin.lang().get("help.reload"));
            player.sendMessage(plugin.lang().get("help.stats"));
        }
        player.sendMessage(plugin.lang().get("general.separator"));

        // The proxy status line comes after the closing separator and only for admins on a proxy
        // setup.
        if (player.hasPermission("ticket.admin") && plugin.isBungeeCordEnabled())
            player.sendMessage(plugin.lang().format("help.bungee-status", "{server}", plugin.getServerName()));
    }

    // ---------------------------------------------------------------------------
    // Hilfsmethoden
    // ---------------------------------------------------------------------------

    /**
     * Delivers a message to a player regardless of which server they are on:
     * 1. Player is online locally  → send directly.
     * 2. Player is on another BungeeCord server → send via BungeeCord plugin message.
     * 3. Player is offline (no proxy) → persist in DB for display on next login.
     */
    private void deliverToPlayer(UUID uuid, String name, String message) {
        Player local = Bukkit.getPlayer(uuid);
        if (local != null && local.isOnline()) {
            local.sendMessage(message);
            return;
        }
        // With a proxy enabled, a player who is not local is handed to the messenger with no
        // database fallback. Pending notifications are therefore stored only on setups without a
        // proxy.
        if (plugin.isBungeeCordEnabled()) {
            plugin.getBungeeMessenger().sendMessageToPlayer(uuid, name, message);
            return;
        }
        // The database write runs off the main thread, and the message is stored already
        // formatted.
        Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> plugin.getDatabaseManager().addPendingNotification(uuid, message));
    }

    private void savePendingClosedNotification(Ticket ticket, String comment) {
        // An empty comment and a disabled rating each contribute "", so the
        // "ticket.pending-closed" template always receives all three placeholders.
        String commentPart = comment.isEmpty() ? "" :
                plugin.lang().format("ticket.pending-closed-comment", "{comment}", comment);
        String ratingPart  = plugin.getConfig().getBoolean("rating-enabled", true) ?
                plugin.lang().format("ticket.pending-closed-rating", "{id}", String.valueOf(ticket.getId())) : "";

        String pendingMsg = plugin.lang().format("ticket.pending-closed",
                "{id}",      String.valueOf(ticket.getId()),
                "{comment}", commentPart,
                "{rating}",  ratingPart);

        Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> plugin.getDatabaseManager().addPendingNotification(ticket.getCreatorUUID(), pendingMsg));
    }

    private String resolveClaimerName(Ticket ticket) {
        // Falls back from the stored claimer name to the server's known name for the claimer UUID,
        // then to "Support" when neither is available.
        if (ticket.getClaimerName() != null) return ticket.getClaimerName();
        if (ticket.getClaimerUUID() != null) {
            String n = Bukkit.getOfflinePlayer(ticket.getClaimerUUID()).getName();
            if (n != null) return n;
        }
        return "Support";
    }
}
