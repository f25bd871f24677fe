package de.zalvalio.listeners;

import de.zalvalio.TicketPlugin;
import de.zalvalio.database.DatabaseManager;
import de.zalvalio.model.Ticket;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Stellt beim Beitritt zu, was für den Spieler liegen geblieben ist: gespeicherte Nachrichten,
 * Claim-/Weiterleitungs- und Abschluss-Hinweise, einen ausstehenden Teleport und für das Team
 * die Zahl offener Tickets. DB-Abfragen laufen async, Nachrichten und Teleport auf dem Hauptthread.
 */
public class PlayerJoinListener implements Listener {

    private final TicketPlugin plugin;

    public PlayerJoinListener(TicketPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        boolean team = player.hasPermission("ticket.support") || player.hasPermission("ticket.admin");

        // Claim- und Weiterleitungs-Hinweise fragt der TicketManager selbst async ab.
        plugin.getTicketManager().notifyClaimedWhileOffline(player);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            DatabaseManager db = plugin.getDatabaseManager();
            List<String> pending = db.getPendingNotifications(uuid);
            List<Ticket> closed = db.getUnnotifiedClosedTicketsByPlayer(uuid);
            DatabaseManager.PendingTeleport tp = db.consumePendingTeleport(uuid);
            int open = team ? db.countOpenTickets() : 0;

            Bukkit.getScheduler().runTask(plugin, () -> {
                // Left in the meantime: stored messages and closing flags stay for the next join.
                if (!player.isOnline()) return;
                if (!pending.isEmpty()) {
                    player.sendMessage(plugin.lang().get("join.pending-header"));
                    pending.forEach(player::sendMessage);
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> db.clearPendingNotifications(uuid));
                }
                // The player is online now, so the notice reaches them directly and sets the flag.
                closed.forEach(t -> plugin.getTicketManager().notifyCreatorClosed(t));
                if (tp != null) {
                    World world = Bukkit.getWorld(tp.world());
                    if (world != null) player.teleport(new Location(world, tp.x(), tp.y(), tp.z(), tp.yaw(), tp.pitch()));
                }
                if (open > 0) plugin.lang().send(player, "join.open-tickets", "{count}", String.valueOf(open));
            });
        });
    }
}
