/*
 * Builds chest menus that list tickets for support staff or for one player, and routes clicks in
 * them to actions. load reads tickets and their comments asynchronously, then stores the rows per
 * player and opens a page on the main thread. openPage and onInventoryClick share listRows,
 * listPage and actionRow to map a clicked slot back to a ticket. Menus are recognised only by
 * title, so the titles read by reloadTitles decide which inventories are handled. Closing a ticket
 * takes two steps: a click stores the id in awaitingClose, and the player's next chat line becomes
 * the close comment.
 */
package de.zalvalio.gui;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.zalvalio.TicketPlugin;
import de.zalvalio.bungee.BungeeMessenger;
import de.zalvalio.database.DatabaseManager;
import de.zalvalio.model.Ticket;
import de.zalvalio.model.TicketComment;
import de.zalvalio.model.TicketStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Ticket-Menüs: Team-Liste (OPEN, CLAIMED, FORWARDED) mit Aktions-Dialog pro Ticket und die
 * eigene Liste eines Spielers. Zeilen aus config (gui-settings.tickets.rows), Nav-Items aus
 * gui-settings.items, Texte über LanguageManager (gui.tickets.*). Claim und Close laufen über
 * die vorhandenen Befehle.
 */
public class TicketGUI implements Listener {

    private final TicketPlugin plugin;

    /** A listed ticket with the comments loaded alongside it. */
    private record Row(Ticket ticket, List<TicketComment> comments) {}

    /**
     * Total inventory rows including the bottom nav row; reloadConfig keeps the value between 2
     * and 6.
     */
    private int rows;
    /**
     * reloadConfig resets these to their defaults before reading config, so an entry removed from
     * config falls back on the next reload.
     */
    private Material matNavPrev;
    private Material matNavNext;
    private Material matNavPage;

    // Titel (Menüs werden am Titel erkannt), von reloadTitles() neu gelesen
    private String teamTitle;
    private String playerTitle;
    private String actionTitle;

    /** Per player, the rows of the last opened list and its current page. */
    private final Map<UUID, List<Row>> listRows = new HashMap<>();
    /**
     * Page index last shown, already clamped by openPage; onInventoryClick uses it to turn a slot
     * into a list index. Like listRows and actionRow, it is only touched on the main thread.
     */
    private final Map<UUID, Integer> listPage = new HashMap<>();
    /**
     * Row whose action dialog was last opened; it is kept after the dialog closes and replaced by
     * the next openActionGUI.
     */
    private final Map<UUID, Row> actionRow = new HashMap<>();
    /** Ticket id waiting for its close comment; read from the async chat thread. */
    private final Map<UUID, Integer> awaitingClose = new ConcurrentHashMap<>();

    /**
     * Fills rows, materials and titles, so the listeners can match menus before any reload.
     */
    public TicketGUI(TicketPlugin plugin) {
        this.plugin = plugin;
        reloadConfig();
        reloadTitles();
    }

    /**
     * Defaults come first, so a missing gui-settings section leaves a 6-row menu with arrow and
     * paper buttons.
     */
    public void reloadConfig() {
        rows = 6;
        matNavPrev = Material.ARROW;
        matNavNext = Material.ARROW;
        matNavPage = Material.PAPER;
        ConfigurationSection guiSettings = plugin.getConfig().getConfigurationSection("gui-settings");
        if (guiSettings == null) return;
        // At least one content row above the nav row.
        rows = Math.max(2, Math.min(6, guiSettings.getInt("tickets.rows", 6)));
        ConfigurationSection items = guiSettings.getConfigurationSection("items");
        if (items != null) {
            matNavPrev = FaqGUI.getMaterial(items, "nav-prev", Material.ARROW);
            matNavNext = FaqGUI.getMaterial(items, "nav-next", Material.ARROW);
            matNavPage = FaqGUI.getMaterial(items, "nav-page", Material.PAPER);
        }
    }

    /**
     * Titles are compared when a click happens, so a menu opened before a reload that changed its
     * text is no longer recognised.
     */
    public void reloadTitles() {
        teamTitle   = plugin.lang().get("gui.tickets.title");
        playerTitle = plugin.lang().get("gui.tickets.player-title");
        actionTitle = plugin.lang().get("gui.tickets.action-title");
    }


    // ── GUI öffnen ────────────────────────────────────────────────────────────

    public void openGUI(Player player)       { load(player, true); }

    /**
     * The player list is built from all tickets, closed ones included, and then filtered to the
     * player's own tickets that they have not hidden.
     */
    public void openPlayerGUI(Player player) { load(player, false); }

    /** Reads tickets and comments off the main thread, then opens page 1 on it. */
    private void load(Player player, boolean team) {
        // Taken before scheduling because the async filter compares creator ids against it.
        UUID uuid = player.getUniqueId();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            DatabaseManager db = plugin.getDatabaseManager();
            // The team view gets the three active statuses from every creator.
            List<Ticket> tickets = team
                    ? db.getTicketsByStatus(TicketStatus.OPEN, TicketStatus.CLAIMED, TicketStatus.FORWARDED)
                    : db.getAllTickets();
            List<Row> list = new ArrayList<>();
            for (Ticket t : tickets) {
                // Team rows are kept as fetched; player rows need a matching creator and no
                // player-deleted flag. Each kept ticket costs one more query for its comments.
                if (team || (uuid.equals(t.getCreatorUUID()) && !t.isPlayerDeleted()))
                    list.add(new Row(t, db.getComments(t.getId())));
            }
            // Back on the main thread; if the player has left in the meantime, the rows are
            // dropped and nothing is stored.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                listRows.put(uuid, list);
                // Always starts on the first page, so a refresh after delete or remove also
                // returns to page 1.
                openPage(player, team, 0);
            });
        });
    }

    private void openPage(Player player, boolean team, int page) {
        // With no stored rows the menu still shows one page holding only the nav row.
        List<Row> list = listRows.getOrDefault(player.getUniqueId(), List.of());
        int pageSize = (rows - 1) * 9;
        // Ceiling division: with 45 per page, 0 rows give 1 page, 45 give 1 and 46 give 2.
        int totalPages = Math.max(1, (list.size() + pageSize - 1) / pageSize);
        // Clamps requests from the nav buttons: page -1 becomes 0, and a page past the end becomes
        // the last one.
        page = Math.max(0, Math.min(page, totalPages - 1));
        // Stored before the inventory is built, because click handling reads it to map slots to
        // rows.
        listPage.put(player.getUniqueId(), page);

        Inventory inv = Bukkit.createInventory(null, rows * 9, team ? teamTitle : playerTitle);
        String hint = team ? plugin.lang().get("gui.tickets.lore-click-team")
                           : plugin.lang().get("gui.tickets.lore-click-player");
        // Fills slots from 0 with this page's slice; on page 2 of 46 rows only slot 0 is filled,
        // with index 45.
        for (int i = 0; i < pageSize && page * pageSize + i < list.size(); i++)
            inv.setItem(i, ticketItem(list.get(page * pageSize + i), hint));

        // Nav row: glass, then prev / page / next in its middle.
        ItemStack glass = FaqGUI.buildItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // Glass covers the whole last row, and the nav buttons then overwrite its slots 3, 4 and
        // 5.
        for (int i = pageSize; i < inv.getSize(); i++) inv.setItem(i, glass);
        // Prev and next appear only when a page exists in that direction. Clicking those slots
        // while they hold glass still calls openPage, whose clamp reopens the same page.
        if (page > 0)
            inv.setItem(pageSize + 3, FaqGUI.buildItem(matNavPrev, plugin.lang().get("gui.tickets.nav-prev"), List.of()));
        // The label is 1-based: stored index 1 of 3 pages shows as 2 of 3.
        inv.setItem(pageSize + 4, FaqGUI.buildItem(matNavPage, plugin.lang().format("gui.tickets.nav-page",
                "{page}", String.valueOf(page + 1), "{total}", String.valueOf(totalPages)), List.of()));
        if (page < totalPages - 1)
            inv.setItem(pageSize + 5, FaqGUI.buildItem(matNavNext, plugin.lang().get("gui.tickets.nav-next"), List.of()));
        player.openInventory(inv);
    }

    /**
     * The row is stored first because every ticket's dialog shares one title, and clicks look the
     * ticket up in actionRow.
     */
    private void openActionGUI(Player player, Row row) {
        actionRow.put(player.getUniqueId(), row);
        Inventory inv = Bukkit.createInventory(null, 27, actionTitle);
        // A null hint leaves the click hint off this header item.
        inv.setItem(4,  ticketItem(row, null));
        inv.setItem(10, FaqGUI.buildItem(Material.ENDER_PEARL,   plugin.lang().get("gui.tickets.teleport-button"), List.of()));
        inv.setItem(11, FaqGUI.buildItem(Material.LIME_WOOL,     plugin.lang().get("gui.tickets.claim-button"),    List.of()));
        inv.setItem(12, FaqGUI.buildItem(Material.WRITABLE_BOOK, plugin.lang().get("gui.tickets.close-button"),    List.of()));
        // Shown only with ticket.admin; delete checks the permission again, because slot 14 is
        // handled whatever it holds.
        if (player.hasPermission("ticket.admin"))
            inv.setItem(14, FaqGUI.buildItem(Material.BARRIER,   plugin.lang().get("gui.tickets.delete-button"),   List.of()));
        inv.setItem(16, FaqGUI.buildItem(Material.ARROW,         plugin.lang().get("gui.tickets.back-button"),     List.of()));
        ItemStack glass = FaqGUI.buildItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // Only slots that are still empty get glass, so the buttons placed above stay.
        for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) == null) inv.setItem(i, glass);
        player.openInventory(inv);
    }

    // ── Click-Handling ────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        boolean team = title.equals(teamTitle);
        // Only these three titles are handled; clicks in any other inventory pass through
        // untouched.
        if (!team && !title.equals(playerTitle) && !title.equals(actionTitle)) return;
        // Every click in these menus is cancelled, including clicks in the player's own inventory
        // below, so no item can be moved.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // The raw slot is negative for clicks outside the window.
        if (slot < 0) return;
        UUID uuid = player.getUniqueId();

        if (title.equals(actionTitle)) {
            Row row = actionRow.get(uuid);
            if (row == null) return;
            Ticket t = row.ticket();
            // Must stay in step with the buttons placed in openActionGUI.
            switch (slot) {
                case 10 -> teleport(player, t);
                // The claim itself runs as the /ticket claim command, with the player's own
                // permission checks.
                case 11 -> { player.closeInventory(); player.performCommand("ticket claim " + t.getId()); }
                case 12 -> {
                    player.closeInventory();
                    // The next chat line from this player is taken as the close comment in
                    // onPlayerChat.
                    awaitingClose.put(uuid, t.getId());
                    player.sendMessage(plugin.lang().format("gui.tickets.close-prompt", "{id}", String.valueOf(t.getId())));
                }
                case 14 -> delete(player, t);
                // Back reloads the team list from the database instead of reusing the stored rows.
                case 16 -> openGUI(player);
            }
            return;
        }

        // Same page size as in openPage, so slots map to the same indices.
        int pageSize = (rows - 1) * 9;
        int page = listPage.getOrDefault(uuid, 0);
        // Nav slots are checked before the content bounds; on a 6-row menu they are slots 48 and
        // 50.
        if (slot == pageSize + 3) { openPage(player, team, page - 1); return; }
        if (slot == pageSize + 5) { openPage(player, team, page + 1); return; }
        List<Row> list = listRows.get(uuid);
        // Example: page index 1 with 45 per page and slot 7 gives index 52.
        int index = page * pageSize + slot;
        // Rejects slots in the nav row, slots in the player's inventory and empty slots on the
        // last page.
        if (list == null || slot >= pageSize || index >= list.size()) return;
        // Staff get the action dialog; in a player's own list a click hides the ticket at once,
        // with no confirmation.
        if (team) openActionGUI(player, list.get(index));
        else      removeFromOverview(player, list.get(index).ticket());
    }

    // ── Aktionen ──────────────────────────────────────────────────────────────

    private void teleport(Player player, Ticket t) {
        player.closeInventory();
        String id = String.valueOf(t.getId());
        // A ticket from another server is reached through the proxy; otherwise the player is
        // teleported locally.
        if (plugin.isBungeeCordEnabled() && !t.getServerName().equals(plugin.getServerName())) {
            // Stored first, so the PlayerJoinListener on the target server finds it when he arrives.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.getDatabaseManager().setPendingTeleport(player.getUniqueId(), t.getWorldName(),
                        t.getX(), t.getY(), t.getZ(), t.getYaw(), t.getPitch());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(plugin.lang().format("gui.tickets.connecting", "{id}", id, "{server}", t.getServerName()));
                    // Proxy Connect request: the subchannel name, then the target server, each
                    // written with writeUTF.
                    ByteArrayDataOutput out = ByteStreams.newDataOutput();
                    out.writeUTF("Connect");
                    out.writeUTF(t.getServerName());
                    player.sendPluginMessage(plugin, BungeeMessenger.BUNGEE_CHANNEL, out.toByteArray());
                });
            });
            return;
        }
        // A null location is reported to the player as a world that is not loaded.
        Location loc = t.getLocation();
        if (loc == null) {
            player.sendMessage(plugin.lang().format("gui.tickets.world-not-loaded", "{world}", t.getWorldName()));
            return;
        }
        player.teleport(loc);
        player.sendMessage(plugin.lang().format("gui.tickets.teleported", "{id}", id));
    }

    private void delete(Player player, Ticket t) {
        if (!player.hasPermission("ticket.admin")) { plugin.lang().send(player, "general.no-permission"); return; }
        player.closeInventory();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The cache entry is dropped whether or not the delete succeeded, so no cached copy
            // outlives this call.
            boolean ok = plugin.getDatabaseManager().deleteTicket(t.getId());
            plugin.getTicketCache().invalidate(t.getId());
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.lang().format(ok ? "gui.tickets.deleted" : "gui.tickets.delete-failed",
                        "{id}", String.valueOf(t.getId())));
                // Reopening reads the team list from the database again, so the deleted ticket is
                // gone from it.
                openGUI(player);
            });
        });
    }

    /** Only hides the ticket from the player's own list; the team keeps it. */
    private void removeFromOverview(Player player, Ticket t) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Sets only the player-deleted flag; load filters on it for the player list, while the
            // team list ignores it.
            plugin.getDatabaseManager().markAsPlayerDeleted(t.getId());
            plugin.getTicketCache().invalidate(t.getId());
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.lang().format("gui.tickets.removed", "{id}", String.valueOf(t.getId())));
                openPlayerGUI(player);
            });
        });
    }

    /**
     * LOWEST priority takes the close comment before other chat listeners see it. The command
     * runs on the main thread.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // remove reads and clears the wait in one step, so only the first chat line after the
        // click is taken.
        Integer id = awaitingClose.remove(player.getUniqueId());
        if (id == null) return;
        // Cancelled so the comment does not go out as public chat.
        event.setCancelled(true);
        String input = event.getMessage().trim();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // "cancel" in any letter case aborts; any other text is passed on as the close
            // comment.
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage(plugin.lang().get("gui.close-cancelled"));
                openGUI(player);
            } else {
                // Runs the close command as the player, so its permission checks apply.
                player.performCommand("ticket close " + id + " " + input);
            }
        });
    }

    // ── ITEM-BUILDER ──────────────────────────────────────────────────────────

    private ItemStack ticketItem(Row row, String hint) {
        Ticket t = row.ticket();
        // A switch expression over the enum with no default, so every status needs a case here for
        // the code to compile.
        String status = switch (t.getStatus()) {
            case OPEN      -> plugin.lang().get("gui.tickets.status-open");
            case CLAIMED   -> plugin.lang().get("gui.tickets.status-claimed");
            case FORWARDED -> plugin.lang().get("gui.tickets.status-forwarded");
            case CLOSED    -> plugin.lang().get("gui.tickets.status-closed");
        };
        String created = t.getCreatedAt() != null
                ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(t.getCreatedAt()) : "-";
        List<String> lore = new ArrayList<>();
        lore.add(plugin.lang().format("gui.tickets.lore-message",  "{message}",  t.getMessage()));
        lore.add(plugin.lang().format("gui.tickets.lore-category", "{category}",
                plugin.getCategoryManager().fromKey(t.getCategoryKey()).getColored()));
        lore.add(plugin.lang().format("gui.tickets.lore-priority", "{priority}", t.getPriority().getColored()));
        lore.add(plugin.lang().format("gui.tickets.lore-status",   "{status}",   status));
        lore.add(plugin.lang().format("gui.tickets.lore-server",   "{server}",   t.getServerName()));
        lore.add(plugin.lang().format("gui.tickets.lore-created",  "{date}",     created));
        if (t.getClaimerName() != null)
            lore.add(plugin.lang().format("gui.tickets.lore-claimer",   "{claimer}",   t.getClaimerName()));
        if (t.getForwardedToName() != null)
            lore.add(plugin.lang().format("gui.tickets.lore-forwarded", "{supporter}", t.getForwardedToName()));
        // A count line, then one line per comment in the order getComments returned them.
        lore.add(plugin.lang().format("gui.tickets.lore-comments", "{count}", String.valueOf(row.comments().size())));
        for (TicketComment c : row.comments())
            lore.add(plugin.lang().format("gui.tickets.lore-comment", "{author}", c.getAuthorName(), "{message}", c.getMessage()));
        // The hint is null in the action dialog, so only list items get it.
        if (hint != null) lore.add(hint);
        // The item's material is chosen by the ticket's priority.
        return FaqGUI.buildItem(t.getPriority().getGuiMaterial(), plugin.lang().format("gui.tickets.item-name",
                "{id}", String.valueOf(t.getId()), "{player}", t.getCreatorName()), lore);
    }
}
