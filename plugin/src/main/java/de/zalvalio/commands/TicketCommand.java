/*
 * Handles the /ticket command for players: onCommand rejects non-player senders, maps German
 * subcommand aliases to English names through normalize and dispatches to one handler per
 * subcommand, while onTabComplete offers the same names filtered by the languages the language
 * service accepts and by permission. Most handlers check permissions and parse arguments on the
 * main thread, run database work in an asynchronous scheduler task, then return to the main thread
 * with runTask to message players. Ticket reads go through getCachedOrFetch, which fills the
 * shared ticket cache from the database, and handlers that change an existing ticket invalidate
 * its cache entry so later reads reload it. Config flags for categories, priorities, ratings and
 * BungeeCord decide what gets parsed and who gets notified.
 */
package de.zalvalio.commands;

import de.zalvalio.TicketPlugin;
import de.zalvalio.manager.CategoryManager;
import de.zalvalio.model.ConfigCategory;
import de.zalvalio.model.FaqEntry;
import de.zalvalio.model.Ticket;
import de.zalvalio.model.TicketComment;
import de.zalvalio.model.TicketPriority;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Ticket-Befehl mit Kategorie-Unterstützung.
 *
 * /ticket create [kategorie] <nachricht>
 */
public class TicketCommand implements CommandExecutor, TabCompleter {

    /**
     * Plugin instance used as the single access point for config, language strings, the database,
     * the ticket cache, managers, GUIs and the scheduler owner of every task this class starts.
     */
    private final TicketPlugin plugin;

    /**
     * Stores the plugin reference; no other state is kept, so every handler reads config and
     * permissions fresh on each call.
     */
    public TicketCommand(TicketPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Maps German subcommand words, including the umlaut and ASCII spellings, onto the English
     * names that onCommand and onTabComplete switch on, so both languages reach the same handler.
     */
    private String normalize(String subcommand) {
        return switch (subcommand.toLowerCase()) {
            case "erstellen"                                        -> "create";
            case "liste"                                            -> "list";
            case "übernehmen", "uebernehmen", "beanspruchen"        -> "claim";
            case "schließen", "schliessen"                          -> "close";
            case "weiterleiten"                                     -> "forward";
            case "neuladen"                                         -> "reload";
            case "migrieren"                                        -> "migrate";
            case "exportieren"                                      -> "export";
            case "importieren"                                      -> "import";
            case "statistik"                                        -> "stats";
            case "archivieren"                                      -> "archive";
            case "kommentar"                                        -> "comment";
            case "sperrliste"                                       -> "blacklist";
            case "bewerten"                                         -> "rate";
            case "priorität", "prioritaet"                          -> "setpriority";
            case "hilfe"                                            -> "help";
            // Anything without an alias is only lowercased, so English names such as "top" or
            // "faq" and typed mixed case like "CREATE" still match the dispatch switch, while
            // unknown words fall through to the help message.
            default                                                 -> subcommand.toLowerCase();
        };
    }

    /**
     * Always returns true, so Bukkit never prints the command's own usage text; wrong or missing
     * input is answered with the plugin's language messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players get past this check; the pattern variable player is what every handler
        // receives, because handlers need a UUID, location and permission checks.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.lang().get("general.console-only"));
            return true;
        }

        // A bare /ticket shows the help message rather than any handler.
        if (args.length == 0) {
            plugin.getTicketManager().sendHelpMessage(player);
            return true;
        }

        // The first argument is normalized, so for example "schließen" and "close" both reach
        // handleClose.
        String sub = normalize(args[0]);
        switch (sub) {
            case "create"      -> handleCreate(player, args);
            case "list"        -> handleList(player);
            case "claim"       -> handleClaim(player, args);
            case "close"       -> handleClose(player, args);
            case "forward"     -> handleForward(player, args);
            case "reload"      -> handleReload(player);
            case "migrate"     -> handleMigrate(player, args);
            case "export"      -> handleExport(player, args);
            case "import"      -> handleImport(player, args);
            case "stats"       -> handleStats(player);
            case "top"         -> handleTop(player);
            case "archive"     -> handleArchive(player);
            case "comment"     -> handleComment(player, args);
            case "blacklist"   -> handleBlacklist(player, args);
            case "rate"        -> handleRate(player, args);
            case "setpriority" -> handleSetPriority(player, args);
            case "faq"         -> handleFaq(player, args);
            // Unknown subcommands show the same help as an empty command.
            default            -> plugin.getTicketManager().sendHelpMessage(player);
        }
        // Returning true here also covers handlers that already sent an error, since each handler
        // reports its own failures.
        return true;
    }

    // ── /ticket create [kategorie] [priorität] <nachricht> ────────────────────

    private void handleCreate(Player player, String[] args) {
        // Permission is checked before the blacklist lookup, so players without ticket.create
        // never cause a database query.
        if (!player.hasPermission("ticket.create")) {
            plugin.lang().send(player, "general.no-permission");
            return;
        }
        // Blacklisted players are stopped before the usage text, cooldown or limit checks run.
        if (plugin.getDatabaseManager().isBlacklisted(player.getUniqueId())) {
            plugin.lang().send(player, "create.blacklist-blocked");
            return;
        }
        // With only "create" given, the usage is shown plus a hint for each of categories and
        // priorities that is enabled, both of which default to on when the key is missing.
        if (args.length < 2) {
            player.sendMessage(plugin.lang().get("create.usage"));
            if (plugin.getConfig().getBoolean("categories-enabled", true)) {
                player.sendMessage(plugin.lang().get("create.categories-hint"));
            }
            if (plugin.getConfig().getBoolean("priorities-enabled", true)) {
                player.sendMessage(plugin.lang().get("create.priorities-hint"));
            }
            return;
        }
        // The cooldown is checked before the open-ticket limit; the remaining seconds from the
        // ticket manager fill the {seconds} placeholder.
        if (plugin.getTicketManager().hasCooldown(player.getUniqueId())) {
            long rem = plugin.getTicketManager().getRemainingCooldown(player.getUniqueId());
            plugin.lang().send(player, "general.cooldown", "{seconds}", String.valueOf(rem));
            return;
        }
        // The {max} value shown is read from config with default 2; it is only the number
        // displayed, the actual limit decision comes from hasReachedTicketLimit.
        if (plugin.getTicketManager().hasReachedTicketLimit(player.getUniqueId())) {
            int max = plugin.getConfig().getInt("max-open-tickets-per-player", 2);
            plugin.lang().send(player, "create.max-tickets", "{max}", String.valueOf(max));
            return;
        }

        CategoryManager cm = plugin.getCategoryManager();
        // Defaults used when no category or priority word is recognized: the category manager's
        // default category and NORMAL priority.
        ConfigCategory  category      = cm.getDefault();
        TicketPriority  priority      = TicketPriority.NORMAL;
        // Index of the first argument that belongs to the description; it starts at 1 right after
        // "create" and moves right by one for each recognized category or priority word.
        int             msgStart      = 1;
        
        boolean categoriesOn          = plugin.getConfig().getBoolean("categories-enabled", true);
        boolean prioritiesOn          = plugin.getConfig().getBoolean("priorities-enabled", true);
        boolean allowPlayersPrio      = plugin.getConfig().getBoolean("allow-players-to-set-priority", false);
        // Support and admin staff may set a priority even when allow-players-to-set-priority is
        // false.
        boolean isTeam                = player.hasPermission("ticket.support") || player.hasPermission("ticket.admin");

        // Parse category and/or priority depending on config
        if (args.length >= 3) {
            // Only commands with at least one extra word after the candidate are parsed, so a
            // single word after "create" is always the description. Example with categories on:
            // "create bug high lag here" resolves "bug" (msgStart 2), then "high" (msgStart 3),
            // leaving "lag here".
            if (categoriesOn) {
                ConfigCategory parsedCat = cm.resolve(args[1]);
                if (parsedCat != null) {
                    category = parsedCat;
                    // The category word is consumed, so the description starts at the third
                    // argument.
                    msgStart = 2; 
                    
                    // After category comes optional priority
                    if (prioritiesOn && args.length >= 4 && (allowPlayersPrio || isTeam)) {
                        // A priority after a category needs at least four arguments, so "create
                        // bug high" keeps "high" as the description instead of leaving it empty.
                        TicketPriority parsedPrio = parsePriority(args[2]);
                        if (parsedPrio != null) {
                            priority = parsedPrio;
                            msgStart = 3; 
                        }
                    }
                } else {
                    // Does not match a category, check if it is at the start of the message and a priority
                    if (prioritiesOn && (allowPlayersPrio || isTeam)) {
                        // When the second word is not a category it may still be a priority, as in
                        // "create urgent server down", which gives URGENT and the description
                        // "server down".
                        TicketPriority parsedPrio = parsePriority(args[1]);
                        if (parsedPrio != null) {
                            priority = parsedPrio;
                            msgStart = 2;
                        }
                    }
                }
            } else {
                // Categories are turned off, check if the first word is a priority
                if (prioritiesOn && (allowPlayersPrio || isTeam)) {
                    // With categories off only a leading priority word is recognized; if
                    // parsePriority returns null the word stays part of the description.
                    TicketPriority parsedPrio = parsePriority(args[1]);
                    if (parsedPrio != null) {
                        priority = parsedPrio;
                        msgStart = 2;
                    }
                }
            }
        }

        // Joins the remaining arguments with single spaces; msgStart never passes the last index,
        // because each step that raises it requires a further argument.
        String message = String.join(" ", Arrays.copyOfRange(args, msgStart, args.length));
        int maxLen = plugin.getConfig().getInt("max-description-length", 100);

        // The message can only be empty when the remaining arguments are themselves empty strings,
        // for example from trailing spaces.
        if (message.isEmpty()) {
            plugin.lang().send(player, "create.no-description");
            return;
        }
        // Length is counted on the joined text including spaces, against max-description-length
        // with default 100.
        if (message.length() > maxLen) {
            plugin.lang().send(player, "create.too-long", "{max}", String.valueOf(maxLen));
            return;
        }

        // Final copies are needed because category and priority were reassigned above and are
        // captured by the scheduler lambdas.
        final ConfigCategory fCat  = category;
        final TicketPriority fPrio = priority;
        // The ticket records the creator's UUID, name, the description and the player's current
        // location, read here on the main thread before any async work.
        Ticket ticket = new Ticket(player.getUniqueId(), player.getName(),
                message, player.getLocation());
        ticket.setCategoryKey(fCat.getKey());
        ticket.setPriority(fPrio);
        ticket.setServerName(plugin.getServerName());

        // Insertion runs off the main thread; the ticket id is only known after the database call
        // returns.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            int id = plugin.getDatabaseManager().createTicket(ticket);
            // createTicket signals failure with -1; the error message is sent via runTask because
            // player messaging happens on the main thread here.
            if (id == -1) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        plugin.lang().send(player, "system.db-create-error"));
                return;
            }
            // Only after a successful insert does the ticket get its id, enter the cache and start
            // the creator's cooldown, so a failed insert does not consume the cooldown.
            ticket.setId(id);
            plugin.getTicketCache().put(ticket);
            plugin.getTicketManager().setCooldown(player.getUniqueId());

            // Confirmation and the team notification run on the main thread, after the ticket is
            // already cached, so the notification sees the stored id.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Category and priority tags are appended to the created message only for the
                // features that are enabled, using their colored forms.
                String catInfo = categoriesOn ? " §7[" + fCat.getColored() + "§7]" : "";
                String prioInfo = prioritiesOn ? " §7[" + fPrio.getColored() + "§7]" : "";
                player.sendMessage(plugin.lang().format("ticket.created", "{id}", String.valueOf(id)) + catInfo + prioInfo);
                plugin.getTicketManager().notifyTeam(ticket);
            });
        });
    }

    // ── /ticket liste ─────────────────────────────────────────────────────────

    private void handleList(Player player) {
        // Staff open the full ticket GUI and everyone else opens the view of their own tickets; in
        // both cases the GUI is opened from a main-thread task.
        if (player.hasPermission("ticket.support") || player.hasPermission("ticket.admin")) {
            // Teammitglied -> normale GUI
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                    Bukkit.getScheduler().runTask(plugin, () -> plugin.getTicketGUI().openGUI(player)));
        } else {
            // Spieler → seine eigenen Tickets
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                    Bukkit.getScheduler().runTask(plugin, () -> plugin.getTicketGUI().openPlayerGUI(player)));
        }
    }

    // ── /ticket übernehmen ────────────────────────────────────────────────────

    private void handleClaim(Player player, String[] args) {
        // Claiming needs ticket.support or ticket.admin.
        if (!player.hasPermission("ticket.support") && !player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        if (args.length < 2) { player.sendMessage(plugin.lang().get("claim.usage")); return; }
        int ticketId;
        // Non-numeric ids are rejected before any database access.
        try { ticketId = Integer.parseInt(args[1]); }
        catch (NumberFormatException e) { plugin.lang().send(player, "general.invalid-id"); return; }

        // The claim is written asynchronously with the claimer's UUID and name.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean ok = plugin.getDatabaseManager().claimTicket(ticketId,
                    player.getUniqueId(), player.getName());
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A false result from claimTicket is reported as already claimed, whatever the
                // reason the database gave false.
                if (!ok) { plugin.lang().send(player, "general.already-claimed"); return; }
                // The entry is invalidated before the read, so the notification names the claimer
                // loaded from the database instead of a cached unclaimed copy.
                plugin.getTicketCache().invalidate(ticketId);
                // This fetch runs on the main thread, so on a cache miss the database read happens
                // there.
                Ticket t = getCachedOrFetch(ticketId);
                // If the ticket cannot be loaded after a successful claim, the claimer gets no
                // confirmation and the creator no notification.
                if (t == null) return;
                // The {player} placeholder in the claimer's confirmation is filled with the ticket
                // creator's name.
                player.sendMessage(plugin.lang().format("ticket.claimed",
                        "{id}", String.valueOf(ticketId),
                        "{player}", t.getCreatorName()));
                plugin.getTicketManager().notifyCreatorClaimed(t);
            });
        });
    }

    // ── /ticket schließen ─────────────────────────────────────────────────────

    private void handleClose(Player player, String[] args) {
        // Closing needs ticket.support or ticket.admin.
        if (!player.hasPermission("ticket.support") && !player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        if (args.length < 2) { player.sendMessage(plugin.lang().get("close.usage")); return; }
        int ticketId;
        try { ticketId = Integer.parseInt(args[1]); }
        catch (NumberFormatException e) { plugin.lang().send(player, "general.invalid-id"); return; }

        // Everything after the id becomes the close comment; with no extra words it is an empty
        // string.
        String comment = args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The close, the read and the history record below all happen in the same async task,
            // in this order.
            boolean ok =
            plugin.getDatabaseManager().closeTicket(ticketId, comment);
            if(ok){
                // The ticket is read before the cache entry is invalidated, so a cached copy from
                // before the close can be returned and passed to recordClosedTicket together with
                // the closer's name.
                Ticket t = getCachedOrFetch(ticketId);
                if(t != null){
                    plugin.getDatabaseManager().recordClosedTicket(t, player.getName());
                
                }
            // Invalidation comes after recording, so later reads load the closed state from the
            // database.
            plugin.getTicketCache().invalidate(ticketId);
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.lang().format("ticket.closed", "{id}", String.valueOf(ticketId)));
                // The close comment is set on the in-memory copy only, so the creator's
                // notification can show it; if the ticket could not be loaded, only the staff
                // confirmation is sent.
                if (t != null) {                    
                    t.setCloseComment(comment);
                    plugin.getTicketManager().notifyCreatorClosed(t, player.getName());
                }
            });
            }else
            Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(player, "general.ticket-not-found"));
        });
    }


    // ── /ticket weiterleiten ──────────────────────────────────────────────────

    private void handleForward(Player player, String[] args) {
        // Forwarding is restricted to ticket.admin.
        if (!player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        // Needs both an id and a target player name.
        if (args.length < 3) { player.sendMessage(plugin.lang().get("forward.usage")); return; }
        int ticketId;
        try { ticketId = Integer.parseInt(args[1]); }
        catch (NumberFormatException e) { plugin.lang().send(player, "general.invalid-id"); return; }

        // The target must be online on this server; when BungeeCord is enabled the reply names the
        // player as offline, otherwise a local not-found message is sent.
        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            player.sendMessage(plugin.isBungeeCordEnabled()
                    ? plugin.lang().format("forward.bungee-offline", "{player}", args[2])
                    : plugin.lang().get("forward.local-not-found"));
            return;
        }

        // Sender name is captured for the notification sent to the target.
        final String fromName = player.getName();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The ticket is reassigned to the target's UUID and name.
            boolean ok = plugin.getDatabaseManager().forwardTicket(ticketId, target.getUniqueId(), target.getName());
            // Invalidation runs in the async task before the main-thread task is queued, so the
            // fetch below reloads the forwarded state rather than the old cached one.
            plugin.getTicketCache().invalidate(ticketId);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!ok) { plugin.lang().send(player, "general.ticket-not-found"); return; }
                // On a cache miss this read runs on the main thread.
                Ticket ticket = getCachedOrFetch(ticketId);
                if (ticket == null) return;
                player.sendMessage(plugin.lang().format("ticket.forwarded",
                        "{id}", String.valueOf(ticketId), "{player}", target.getName()));
                plugin.getTicketManager().notifyForwardedTo(ticket, fromName);
                // Both the new assignee, told who forwarded it, and the creator are notified.
                plugin.getTicketManager().notifyCreatorForwarded(ticket);
            });
        });
    }

    // ── /ticket comment ───────────────────────────────────────────────────────

    private void handleComment(Player player, String[] args) {
        // Any of the three permissions allows commenting here; ownership or staff status is
        // checked later, once the ticket is loaded.
        if (!player.hasPermission("ticket.create")
                && !player.hasPermission("ticket.support")
                && !player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        // Needs an id and at least one word of text.
        if (args.length < 3) {
            player.sendMessage(plugin.lang().get("comment.usage")); return;
        }
        int ticketId;
        try { ticketId = Integer.parseInt(args[1]); }
        catch (NumberFormatException e) { plugin.lang().send(player, "general.invalid-id"); return; }

        // Comment text is every word after the id, joined with single spaces.
        String message = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // Comments are capped at 500 characters, a fixed limit independent of
        // max-description-length.
        if (message.length() > 500) {
            player.sendMessage(plugin.lang().get("comment.too-long")); return;
        }


        // Loading, the ownership check and the insert all run off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Cache-first to avoid DB call on cache hit
            Ticket ticket = getCachedOrFetch(ticketId);
            if (ticket == null) {
                Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(player, "general.ticket-not-found"));
                return;
            }

            // Only the ticket's creator or staff may comment; other players holding just
            // ticket.create are refused here.
            boolean isOwner = ticket.getCreatorUUID().equals(player.getUniqueId());
            boolean isStaff = player.hasPermission("ticket.support") || player.hasPermission("ticket.admin");
            if (!isOwner && !isStaff) {
                Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(player, "comment.no-permission"));
                return;
            }

            // The comment stores the ticket id, the author's UUID and name, and the text.
            TicketComment comment = new TicketComment(ticketId,
                    player.getUniqueId(), player.getName(), message);
            // Success only decides the message; the cached ticket is not invalidated after adding
            // a comment.
            boolean ok = plugin.getDatabaseManager().addComment(comment);

            Bukkit.getScheduler().runTask(plugin, () -> {
                if (ok) {
                    player.sendMessage(plugin.lang().format("comment.saved", "{id}", String.valueOf(ticketId)));
                    // Notifications are sent from the main-thread task, and only when the insert
                    // succeeded.
                    notifyCommentReceivers(player, ticket, message);
                } else {
                    player.sendMessage(plugin.lang().get("comment.error"));
                }
            });
        });
    }

    /**
     * Sends comment notifications to the relevant players:
     *
     * Creator (if not the author):
     * - directly if online on this server
     * - otherwise via BungeeCord, or as a pending DB notification without BungeeCord
     *
     * Comments from non-staff additionally reach the team:
     * - BungeeCord: team broadcast
     * - Otherwise: the claimer (pending DB notification if offline) and all other online staff
     */
    private void notifyCommentReceivers(Player author, Ticket ticket, String message) {
        // Two texts are built from the same placeholders: onlineMsg for live delivery and
        // offlineMsg for stored notifications.
        String onlineMsg  = plugin.lang().format("comment.notify-online",
                "{id}", String.valueOf(ticket.getId()),
                "{author}", author.getName(), "{message}", message);
        // offlineMsg is used only for the creator's stored notification when BungeeCord is off.
        String offlineMsg = plugin.lang().format("comment.notify-offline",
                "{id}", String.valueOf(ticket.getId()),
                "{author}", author.getName(), "{message}", message);

        // ── Creator ───────────────────────────────────────────────────────────
        if (!ticket.getCreatorUUID().equals(author.getUniqueId())) {
            // Creators are never notified about their own comments.
            Player creator = Bukkit.getPlayer(ticket.getCreatorUUID());
            // A creator online on this server gets the message directly and the later branches are
            // skipped.
            if (creator != null && creator.isOnline()) {
                creator.sendMessage(onlineMsg);
            } else if (plugin.isBungeeCordEnabled()) {
                // With BungeeCord, the online text is handed to the messenger with the creator's
                // UUID and name instead of being stored.
                plugin.getBungeeMessenger().sendMessageToPlayer(
                        ticket.getCreatorUUID(), ticket.getCreatorName(), onlineMsg);
            } else {
                // Without BungeeCord the offline text is saved as a pending notification in an
                // async task.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                        plugin.getDatabaseManager().addPendingNotification(ticket.getCreatorUUID(), offlineMsg));
            }
        }

        // ── Team notifications — only from non-staff ──────────────────────────
        if (!author.hasPermission("ticket.support") && !author.hasPermission("ticket.admin")) {
            // Only comments from players without ticket.support or ticket.admin reach the team.
            if (plugin.isBungeeCordEnabled()) {
                // With BungeeCord a single team broadcast replaces the per-claimer and per-staff
                // delivery below.
                plugin.getBungeeMessenger().broadcastTeamNotification(onlineMsg);
            } else {
                // Claimer — only when a specific staff member has taken the ticket
                UUID claimerUUID = ticket.getClaimerUUID();
                // The claimer is skipped when it is the author or when nobody has claimed the
                // ticket.
                if (claimerUUID != null && !claimerUUID.equals(author.getUniqueId())) {
                    Player claimer = Bukkit.getPlayer(claimerUUID);
                    if (claimer != null && claimer.isOnline()) {
                        claimer.sendMessage(onlineMsg);
                    } else {
                        // An offline claimer gets its own message key, stored as a pending
                        // notification off the main thread.
                        String claimerMsg = plugin.lang().format("comment.claimer-offline",
                                "{id}", String.valueOf(ticket.getId()),
                                "{author}", author.getName(), "{message}", message);
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                                plugin.getDatabaseManager().addPendingNotification(claimerUUID, claimerMsg));
                    }
                }
                // All other online staff
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // This reaches every online holder of ticket.support or ticket.admin except
                    // the author and the claimer, who was told above.
                    if (!p.equals(author) && !p.getUniqueId().equals(claimerUUID)
                            && (p.hasPermission("ticket.support") || p.hasPermission("ticket.admin"))) {
                        p.sendMessage(onlineMsg);
                    }
                }
            }
        }
        // Team members only notify the creator (done above) — no internal noise
    }

    // ── /ticket bewerten ──────────────────────────────────────────────────────

    private void handleRate(Player player, String[] args) {
        // Ratings can be switched off with rating-enabled, which defaults to true.
        if (!plugin.getConfig().getBoolean("rating-enabled", true)) {
            plugin.lang().send(player, "rating.disabled"); return;
        }
        if (args.length < 3) { player.sendMessage(plugin.lang().get("rating.usage")); return; }
        int ticketId;
        try { ticketId = Integer.parseInt(args[1]); }
        catch (NumberFormatException e) { plugin.lang().send(player, "general.invalid-id"); return; }

        // The rating word is lowercased before matching, so "GOOD" and "Gut" also count.
        String raw = args[2].toLowerCase();
        String rating;
        // English and German words map onto the two stored values THUMBS_UP and THUMBS_DOWN;
        // anything else is rejected before any database access.
        if (raw.equals("good") || raw.equals("gut") || raw.equals("thumbsup")) {
            rating = "THUMBS_UP";
        } else if (raw.equals("bad") || raw.equals("schlecht") || raw.equals("thumbsdown")) {
            rating = "THUMBS_DOWN";
        } else {
            player.sendMessage(plugin.lang().get("rating.invalid")); return;
        }


        // Ownership and duplicate checks need the ticket, so they run in the async task after
        // loading it.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Ticket ticket = getCachedOrFetch(ticketId);
            if (ticket == null) {
                Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(player, "general.ticket-not-found"));
                return;
            }
            // Only the ticket's creator may rate it.
            if (!ticket.getCreatorUUID().equals(player.getUniqueId())) {
                Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(player, "rating.not-yours")); return;
            }
            // A ticket that already has a rating is refused; when the ticket comes from the cache
            // this reflects the cached copy.
            if (ticket.hasRating()) {
                Bukkit.getScheduler().runTask(plugin, () -> plugin.lang().send(player, "rating.already-rated")); return;
            }
            // The cache entry is invalidated whether or not the rating was stored.
            boolean ok = plugin.getDatabaseManager().rateTicket(ticketId, rating);
            plugin.getTicketCache().invalidate(ticketId);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (ok) {
                    player.sendMessage("THUMBS_UP".equals(rating)
                            ? plugin.lang().get("rating.saved-good")
                            : plugin.lang().get("rating.saved-bad"));
                } else {
                    // A false result from rateTicket is reported with the rating.not-closeable
                    // message.
                    player.sendMessage(plugin.lang().get("rating.not-closeable"));
                }
            });
        });
    }

    // ── /ticket blacklist ─────────────────────────────────────────────────────

    private void handleBlacklist(Player player, String[] args) {
        // All blacklist subcommands require ticket.admin.
        if (!player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.lang().get("blacklist.usage")); return;
        }
        // The action word is matched case-insensitively in English or German.
        switch (args[1].toLowerCase()) {
            case "add", "hinzufügen", "hinzufuegen" -> {
                if (args.length < 3) { player.sendMessage(plugin.lang().get("blacklist.usage-add")); return; }
                String targetName = args[2];
                // Words after the name become the reason; with none, the fixed default reason
                // string is stored.
                String reason = args.length > 3
                        ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "Missbrauch";
                // The player is looked up by name, so players who are not online can also be
                // blacklisted.
                OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
                // A null UUID aborts with player-not-found before any database work.
                if (target.getUniqueId() == null) {
                    plugin.lang().send(player, "general.player-not-found"); return;
                }
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // A false result from addBlacklist is reported as the player already being
                    // listed.
                    boolean ok = plugin.getDatabaseManager().addBlacklist(
                            target.getUniqueId(), targetName, reason, player.getName());
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (ok) player.sendMessage(plugin.lang().format("blacklist.added",
                                "{player}", targetName, "{reason}", reason));
                        else player.sendMessage(plugin.lang().get("blacklist.already"));
                    });
                });
            }
            case "remove", "entfernen" -> {
                if (args.length < 3) { player.sendMessage(plugin.lang().get("blacklist.usage-remove")); return; }
                // Removal does the same name lookup but has no null check before the async task.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    boolean ok = plugin.getDatabaseManager().removeBlacklist(target.getUniqueId());
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The confirmation repeats the name exactly as typed, not a resolved name.
                        if (ok) player.sendMessage(plugin.lang().format("blacklist.removed", "{player}", args[2]));
                        else player.sendMessage(plugin.lang().get("blacklist.not-found"));
                    });
                });
            }
            case "list", "liste" -> {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    // Each row is read as name at index 1, reason at 2 and who added it at 3;
                    // index 0 is not shown.
                    List<String[]> list = plugin.getDatabaseManager().getBlacklist();
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(plugin.lang().get("general.separator"));
                        // The header count is the number of rows returned.
                        player.sendMessage(plugin.lang().format("blacklist.list-header", "{count}", String.valueOf(list.size())));
                        player.sendMessage(plugin.lang().get("general.separator"));
                        if (list.isEmpty()) player.sendMessage(plugin.lang().get("blacklist.list-empty"));
                        else for (String[] e : list)
                            player.sendMessage(plugin.lang().format("blacklist.list-entry",
                                    "{player}", e[1], "{reason}", e[2], "{by}", e[3]));
                        player.sendMessage(plugin.lang().get("general.separator"));
                    });
                });
            }
            // Unknown actions show the general blacklist usage.
            default -> player.sendMessage(plugin.lang().get("blacklist.usage"));
        }
    }

    // ── /ticket top ─────────────────────────────────────────────────────────

    private void handleTop(Player player) {
        // Requires ticket.create or ticket.admin, so holders of only ticket.support are refused.
        if (!player.hasPermission("ticket.create") && !player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Asks the database for the top five creators; each row is read as rank, name and
            // count at indices 0 to 2.
            List<String[]> top = plugin.getDatabaseManager().getTopCreators(5);
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.lang().get("general.separator"));
                player.sendMessage(plugin.lang().get("top.header"));
                player.sendMessage(plugin.lang().get("general.separator"));
                if (top.isEmpty()) {
                    player.sendMessage(plugin.lang().get("top.empty"));
                } else {
                    // Medal strings for ranks 1 to 5, with & color codes that lang().color()
                    // converts.
                    String[] medals = {"&e🥇", "&7🥈", "&6🥉", "&7#4", "&7#5"};
                    for (String[] entry : top) {
                        // The rank is one-based, so rank "1" gives index 0 and the first medal;
                        // any rank above 5 would fall back to "&7#" plus the rank, such as "&7#6".
                        int rankIdx = Integer.parseInt(entry[0]) - 1;
                        String medal = plugin.lang().color(rankIdx < medals.length
                                ? medals[rankIdx] : "&7#" + entry[0]);
                        // Picks the singular label for exactly one ticket and the plural label
                        // otherwise, including zero.
                        int cnt = Integer.parseInt(entry[2]);
                        String label = cnt == 1
                                ? plugin.lang().get("stats.top-ticket-label")
                                : plugin.lang().get("stats.top-tickets-label");
                        // Names are left-padded to 16 characters with %-16s so entries line up in
                        // chat.
                        player.sendMessage(plugin.lang().format("top.entry",
                                "{medal}", medal,
                                "{name}", String.format("%-16s", entry[1]),
                                "{count}", entry[2],
                                "{label}", label));
                    }
                }
                player.sendMessage(plugin.lang().get("general.separator"));
                // The footer follows the closing separator, whether or not any entries were shown.
                player.sendMessage(plugin.lang().get("top.footer"));
            });
        });
    }

    // ── /ticket reload ────────────────────────────────────────────────────────

    private void handleReload(Player player) {
        // Reloading is restricted to ticket.admin and runs entirely on the main thread.
        if (!player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        // The config file is reloaded first so any later reload that reads the plugin config sees
        // the new values.
        plugin.reloadConfig();
        plugin.lang().reload();
        plugin.reloadSettings();
        plugin.getTicketGUI().reloadConfig();
        plugin.getTicketGUI().reloadTitles();
        plugin.getFaqGUI().reloadConfig();
        plugin.getCategoryManager().reload();
        plugin.getFaqManager().reload();
        // The ticket cache is emptied last, so tickets are read again from the database after the
        // reload.
        plugin.getTicketCache().clear();
        player.sendMessage(plugin.lang().get("reload.success"));
        // With BungeeCord an extra line names this server, since the reload only affects this
        // server's plugin.
        if (plugin.isBungeeCordEnabled())
            player.sendMessage(plugin.lang().format("reload.bungee-info", "{server}", plugin.getServerName()));
    }

    // ── /ticket archive ───────────────────────────────────────────────────────

    private void handleArchive(Player player) {
        // Archiving closed tickets is restricted to ticket.admin.
        if (!player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A count of zero is reported with the failure message, the same as an error.
            int count = plugin.getDatabaseManager().archiveClosedTickets();
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (count > 0) player.sendMessage(plugin.lang().format("system.archive-success", "{count}", String.valueOf(count)));
                else player.sendMessage(plugin.lang().get("system.archive-fail"));
            });
        });
    }

    // ── /ticket stats ─────────────────────────────────────────────────────────

    private void handleStats(Player player) {
        // Full statistics are restricted to ticket.admin.
        if (!player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The stats object carries total, open, closed and forwarded counts, thumbsUp and
            // thumbsDown, and the byServer map.
            var stats = plugin.getDatabaseManager().getTicketStats();
            List<String[]> staffRatings = plugin.getDatabaseManager().getStaffRatings();
            // All three database reads finish in the async task before a single main-thread task
            // formats the output.
            List<String[]> topCreators  = plugin.getDatabaseManager().getTopCreators(5);

            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage(plugin.lang().get("general.separator"));
                player.sendMessage(plugin.lang().get("stats.header"));
                player.sendMessage(plugin.lang().get("general.separator"));
                player.sendMessage(plugin.lang().format("stats.total",     "{count}", String.valueOf(stats.total)));
                player.sendMessage(plugin.lang().format("stats.open",      "{count}", String.valueOf(stats.open)));
                player.sendMessage(plugin.lang().format("stats.closed",    "{count}", String.valueOf(stats.closed)));
                player.sendMessage(plugin.lang().format("stats.forwarded", "{count}", String.valueOf(stats.forwarded)));

                // The rating section, including per-staff rows, is shown only when rating-enabled
                // is true.
                if (plugin.getConfig().getBoolean("rating-enabled", true)) {
                    player.sendMessage(plugin.lang().get("general.separator"));
                    player.sendMessage(plugin.lang().get("stats.ratings-header"));
                    player.sendMessage(plugin.lang().format("stats.ratings-summary",
                            "{up}", String.valueOf(stats.thumbsUp), "{down}", String.valueOf(stats.thumbsDown)));
                    // The percentage line is skipped when nothing was rated, which avoids dividing
                    // by zero.
                    int totalRated = stats.thumbsUp + stats.thumbsDown;
                    if (totalRated > 0) {
                        // Share of positive ratings rounded to a whole percent; for example 3 up
                        // and 1 down give 300.0 / 4 = 75.
                        int pct = (int) Math.round((stats.thumbsUp * 100.0) / totalRated);
                        player.sendMessage(plugin.lang().format("stats.ratings-percent", "{percent}", String.valueOf(pct)));
                    }
                    // Staff rows are read as name, up, down, total and percent at indices 0 to 4,
                    // with the first four padded for alignment.
                    if (!staffRatings.isEmpty()) {
                        player.sendMessage(plugin.lang().get("general.separator"));
                        player.sendMessage(plugin.lang().get("stats.staff-header"));
                        player.sendMessage(plugin.lang().get("stats.staff-table-header"));
                        for (String[] row : staffRatings)
                            player.sendMessage(plugin.lang().format("stats.staff-entry",
                                    "{name}", String.format("%-16s", row[0]),
                                    "{up}", String.format("%-5s", row[1]),
                                    "{down}", String.format("%-5s", row[2]),
                                    "{total}", String.format("%-8s", row[3]),
                                    "{percent}", row[4]));
                    }
                }

                // Per-server counts are only listed when BungeeCord is enabled and the map has
                // entries.
                if (plugin.isBungeeCordEnabled() && !stats.byServer.isEmpty()) {
                    player.sendMessage(plugin.lang().get("general.separator"));
                    player.sendMessage(plugin.lang().get("stats.servers-header"));
                    // Sorts by count descending by subtracting the values, so a server with 12
                    // tickets comes before one with 5.
                    stats.byServer.entrySet().stream()
                            .sorted((a, b) -> b.getValue().intValue() - a.getValue().intValue())
                            .forEach(e -> player.sendMessage(plugin.lang().format("stats.server-entry",
                                    "{server}", e.getKey(), "{count}", String.valueOf(e.getValue()))));
                }

                // Top ticket creators
                player.sendMessage(plugin.lang().get("general.separator"));
                player.sendMessage(plugin.lang().get("stats.top-header"));
                if (topCreators.isEmpty()) {
                    player.sendMessage(plugin.lang().get("stats.top-empty"));
                } else {
                    // Same medal table and rank lookup as handleTop, but with the stats.* message
                    // keys.
                    String[] medals = {"&e🥇", "&7🥈", "&6🥉", "&7#4", "&7#5"};
                    for (String[] entry : topCreators) {
                        int rankIdx = Integer.parseInt(entry[0]) - 1;
                        String medal = plugin.lang().color(rankIdx < medals.length
                                ? medals[rankIdx] : "&7#" + entry[0]);
                        int cnt = Integer.parseInt(entry[2]);
                        String label = cnt == 1
                                ? plugin.lang().get("stats.top-ticket-label")
                                : plugin.lang().get("stats.top-tickets-label");
                        player.sendMessage(plugin.lang().format("stats.top-entry",
                                "{medal}", medal,
                                "{name}", String.format("%-16s", entry[1]),
                                "{count}", entry[2],
                                "{label}", label));
                    }
                }

                player.sendMessage(plugin.lang().get("general.separator"));
                // The cache-info line reports how many tickets the cache currently holds.
                player.sendMessage(plugin.lang().format("stats.cache-info",
                        "{count}", String.valueOf(plugin.getTicketCache().size())));
            });
        });
    }

    // ── /ticket migrate ───────────────────────────────────────────────────────

    private void handleMigrate(Player player, String[] args) {
        // Migration is restricted to ticket.admin.
        if (!player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        if (args.length < 2) { player.sendMessage(plugin.lang().get("migrate.usage")); return; }
        // Even the mode check runs inside the async task, so an unknown mode is reported from a
        // scheduled main-thread task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            int migrated = 0;
            String mode = args[1].toLowerCase();
            // The mode is matched case-insensitively against "tomysql" and "tofile".
            if (mode.equals("tomysql")) migrated = plugin.getDatabaseManager().migrateToMySQL();
            else if (mode.equals("tofile")) migrated = plugin.getDatabaseManager().migrateToFile();
            else { Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(plugin.lang().get("system.unknown-mode"))); return; }
            // A final copy is needed for the lambda because migrated was reassigned above.
            final int count = migrated;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Zero migrated entries count as a failure.
                if (count > 0) player.sendMessage(plugin.lang().format("system.migration-success", "{count}", String.valueOf(count)));
                else player.sendMessage(plugin.lang().get("system.migration-fail"));
            });
        });
    }

    // ── /ticket export/import ─────────────────────────────────────────────────

    private void handleExport(Player player, String[] args) {
        // Export is restricted to ticket.admin.
        if (!player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        if (args.length < 2) { player.sendMessage(plugin.lang().get("export.usage")); return; }
        String filename = args[1];
        // The given name is resolved against the plugin's data folder.
        File exportFile = new File(plugin.getDataFolder(), filename);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A count of zero is reported as failure, including when there was nothing to export.
            int count = plugin.getDatabaseManager().exportTickets(exportFile);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (count > 0) player.sendMessage(plugin.lang().format("system.export-success", "{count}", String.valueOf(count), "{file}", filename));
                else player.sendMessage(plugin.lang().get("system.export-fail"));
            });
        });
    }

    /**
     * Import is restricted to ticket.admin and takes a file name inside the data folder.
     */
    private void handleImport(Player player, String[] args) {
        if (!player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        if (args.length < 2) { player.sendMessage(plugin.lang().get("import.usage")); return; }
        String filename = args[1];
        File importFile = new File(plugin.getDataFolder(), filename);
        // File existence is checked on the main thread before any async work starts.
        if (!importFile.exists()) {
            player.sendMessage(plugin.lang().format("system.file-not-found", "{file}", filename)); return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // As with export, zero imported tickets produce the failure message.
            int count = plugin.getDatabaseManager().importTickets(importFile);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (count > 0) player.sendMessage(plugin.lang().format("system.import-success", "{count}", String.valueOf(count)));
                else player.sendMessage(plugin.lang().get("system.import-fail"));
            });
        });
    }

    // ── /ticket setpriority ───────────────────────────────────────────────────

    private void handleSetPriority(Player player, String[] args) {
        // Changing priority needs ticket.support or ticket.admin, and the priorities-enabled flag
        // checked next.
        if (!player.hasPermission("ticket.support") && !player.hasPermission("ticket.admin")) {
            plugin.lang().send(player, "general.no-permission"); return;
        }
        if (!plugin.getConfig().getBoolean("priorities-enabled", true)) {
            player.sendMessage(plugin.lang().get("setpriority.disabled"));
            return;
        }
        if (args.length < 3) {
            player.sendMessage(plugin.lang().get("setpriority.usage")); return;
        }
        int ticketId;
        // A non-numeric id is reported with general.invalid-player-id, with {id} filled by the raw
        // argument, while the other handlers send general.invalid-id.
        try { ticketId = Integer.parseInt(args[1]); }
        catch (NumberFormatException e) { player.sendMessage(plugin.lang().format("general.invalid-player-id", "{id}", args[1])); return; }

        // Accepts the same English and German words as ticket creation.
        TicketPriority prio = parsePriority(args[2]);
        if (prio == null) {
            player.sendMessage(plugin.lang().get("setpriority.invalid")); return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The priority is written asynchronously, then the cache entry is dropped so the next
            // read shows the new value.
            boolean ok = plugin.getDatabaseManager().setTicketPriority(ticketId, prio);
            plugin.getTicketCache().invalidate(ticketId);
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (ok) player.sendMessage(plugin.lang().format("setpriority.success",
                        "{id}", String.valueOf(ticketId), "{priority}", prio.getColored()));
                else player.sendMessage(plugin.lang().format("setpriority.not-found", "{id}", String.valueOf(ticketId)));
            });
        });
    }

    // ── /ticket faq ───────────────────────────────────────────────────────────

    private void handleFaq(Player player, String[] args) {
        // Called with just "faq", it opens the FAQ GUI, with no permission check.
        if (args.length == 1) { plugin.getFaqGUI().openFaqGUI(player); return; }

        // Second argument selects the FAQ action; add, edit, delete and reload each check
        // ticket.admin, while list and the default branch do not.
        String subFaq = args[1].toLowerCase();
        switch (subFaq) {
            case "add", "hinzufügen", "hinzufuegen" -> {
                if (!player.hasPermission("ticket.admin")) { plugin.lang().send(player, "general.no-permission"); return; }
                if (args.length < 3) {
                    player.sendMessage(plugin.lang().get("faq.usage-add"));
                    player.sendMessage(plugin.lang().get("faq.usage-add-example"));
                    return;
                }
                // Question and answer come joined from every word after the action.
                String full = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                // Splits once on the first pipe, trimming spaces around it; "How? | Like this |
                // more" gives the question "How?" and the answer "Like this | more".
                String[] parts = full.split("\\s*\\|\\s*", 2);
                // Both parts must be present and non-blank.
                if (parts.length < 2 || parts[0].isBlank() || parts[1].isBlank()) {
                    player.sendMessage(plugin.lang().get("faq.separator-missing"));
                    player.sendMessage(plugin.lang().get("faq.separator-example"));
                    return;
                }
                // The FAQ manager assigns the id and returns the stored entry, whose fields are
                // echoed back.
                FaqEntry created = plugin.getFaqManager().add(parts[0].trim(), parts[1].trim());
                player.sendMessage(plugin.lang().format("faq.created", "{id}", String.valueOf(created.getId())));
                player.sendMessage(plugin.lang().format("faq.created-question", "{question}", created.getQuestion()));
                player.sendMessage(plugin.lang().format("faq.created-answer", "{answer}", created.getAnswer()));
            }
            case "edit", "bearbeiten" -> {
                if (!player.hasPermission("ticket.admin")) { plugin.lang().send(player, "general.no-permission"); return; }
                // Edit needs an id and at least one word of text after it.
                if (args.length < 4) { player.sendMessage(plugin.lang().get("faq.usage-edit")); return; }
                int id;
                try { id = Integer.parseInt(args[2]); }
                catch (NumberFormatException e) { player.sendMessage(plugin.lang().format("faq.invalid-id", "{id}", args[2])); return; }
                // Text after the id is split on the first pipe in the same way as for add.
                String full = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                String[] parts = full.split("\\s*\\|\\s*", 2);
                if (parts.length < 2 || parts[0].isBlank() || parts[1].isBlank()) {
                    player.sendMessage(plugin.lang().get("faq.separator-short")); return;
                }
                // false means no entry has that id.
                boolean ok = plugin.getFaqManager().edit(id, parts[0].trim(), parts[1].trim());
                player.sendMessage(ok
                        ? plugin.lang().format("faq.updated", "{id}", String.valueOf(id))
                        : plugin.lang().format("faq.not-found", "{id}", String.valueOf(id)));
            }
            // Several English and German words select deletion, all of them matched on the
            // lowercased argument.
            case "delete", "remove", "löschen",
                    "loeschen", "entfernen" -> {
                if (!player.hasPermission("ticket.admin")) { plugin.lang().send(player, "general.no-permission"); return; }
                if (args.length < 3) {
                    player.sendMessage(plugin.lang().get("faq.usage-delete")); return;
                }
                int id;
                try { id = Integer.parseInt(args[2]); }
                catch (NumberFormatException e) { player.sendMessage(plugin.lang().format("faq.invalid-id", "{id}", args[2])); return; }
                // A false result is reported as not found.
                boolean ok = plugin.getFaqManager().delete(id);
                player.sendMessage(ok
                        ? plugin.lang().format("faq.deleted", "{id}", String.valueOf(id))
                        : plugin.lang().format("faq.not-found", "{id}", String.valueOf(id)));
            }
            // After reloading, the number of loaded entries is shown.
            case "reload", "neuladen" -> {
                if (!player.hasPermission("ticket.admin")) { plugin.lang().send(player, "general.no-permission"); return; }
                plugin.getFaqManager().reload();
                player.sendMessage(plugin.lang().format("faq.reloaded",
                        "{count}", String.valueOf(plugin.getFaqManager().getAll().size())));
            }
            // Any player may list FAQ entries; each entry prints its id and question, then its
            // answer.
            case "list", "liste" -> {
                List<FaqEntry> all = plugin.getFaqManager().getAll();
                player.sendMessage(plugin.lang().get("general.separator"));
                player.sendMessage(plugin.lang().format("faq.list-header", "{count}", String.valueOf(all.size())));
                player.sendMessage(plugin.lang().get("general.separator"));
                if (all.isEmpty()) {
                    player.sendMessage(plugin.lang().get("faq.list-empty"));
                } else {
                    for (FaqEntry e : all) {
                        player.sendMessage(plugin.lang().format("faq.list-entry",
                                "{id}", String.valueOf(e.getId()), "{question}", e.getQuestion()));
                        player.sendMessage(plugin.lang().format("faq.list-answer", "{answer}", e.getAnswer()));
                    }
                }
                player.sendMessage(plugin.lang().get("general.separator"));
                // Admins additionally get a hint about the editing commands.
                if (player.hasPermission("ticket.admin")) player.sendMessage(plugin.lang().get("faq.list-admin-hint"));
            }
            // Unknown FAQ actions show a hint to open the GUI, plus the admin commands for admins.
            default -> {
                player.sendMessage(plugin.lang().get("faq.unknown-sub"));
                player.sendMessage(plugin.lang().get("faq.hint-open"));
                if (player.hasPermission("ticket.admin")) player.sendMessage(plugin.lang().get("faq.admin-commands"));
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Ticket getCachedOrFetch(int ticketId) {
        // Cache-first lookup shared by the handlers: a hit is returned as is, a miss reads the
        // database and stores the result.
        Ticket cached = plugin.getTicketCache().get(ticketId);
        if (cached != null) return cached;
        // Runs on whatever thread calls it, so main-thread callers block on the database when the
        // cache misses.
        Ticket fresh = plugin.getDatabaseManager().getTicketById(ticketId);
        // A ticket not found in the database is not cached, so every later lookup for that id
        // queries the database again.
        if (fresh != null) plugin.getTicketCache().put(fresh);
        return fresh;
    }

    /**
     * Parses a priority from its English or German name; returns null if unknown.
     */
    private TicketPriority parsePriority(String input) {
        // A null input yields null, the same as an unknown word, so callers need only one null
        // check.
        if (input == null) return null;
        // Matching is case-insensitive; "normal" is shared by both languages.
        return switch (input.toLowerCase()) {
            case "low", "niedrig"        -> TicketPriority.LOW;
            case "normal"                -> TicketPriority.NORMAL;
            case "high", "hoch"          -> TicketPriority.HIGH;
            case "urgent", "dringend"    -> TicketPriority.URGENT;
            default                      -> null;
        };
    }

    /**
     * Helper to pre-fill tab-completion for priorities based strictly on the usable languages.
     */
    private List<String> getPriorityInputsForTab(String input) {
        // Options are collected per accepted language and then filtered by prefix.
        List<String> options = new ArrayList<>();
        // A null input is treated as empty, which matches every option.
        String lowerInput = (input == null) ? "" : input.toLowerCase();
        
        // German words are offered only when the language service accepts German, and likewise for
        // English below.
        if (plugin.lang().acceptsGerman()) {
            options.addAll(List.of("niedrig", "normal", "hoch", "dringend"));
        }
        if (plugin.lang().acceptsEnglish()) {
            options.addAll(List.of("low", "normal", "high", "urgent"));
        }
        
        List<String> filtered = new ArrayList<>();
        for (String option : options) {
            // Drops duplicates so "normal", present in both lists, appears once; with both
            // languages and input "n" the result is "niedrig" and "normal".
            if (option.startsWith(lowerInput) && !filtered.contains(option)) {
                filtered.add(option);
            }
        }
        return filtered;
    }

    // ── Tab completion ────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        // Non-player senders get an empty list, matching onCommand refusing them.
        List<String> completions = new ArrayList<>();
        if (!(sender instanceof Player player)) return completions;

        // Language flags decide whether English names, German names or both are suggested.
        boolean useDe = plugin.lang().acceptsGerman();
        boolean useEn = plugin.lang().acceptsEnglish();

        // First argument: suggest subcommands allowed for this player.
        if (args.length == 1) {
            // A LinkedHashSet keeps insertion order and drops words shared by both languages such
            // as "top", "faq" and "blacklist".
            Set<String> subs = new LinkedHashSet<>();
            if (useEn) subs.addAll(List.of("create", "list", "comment", "top", "faq"));
            if (useDe) subs.addAll(List.of("erstellen", "liste", "kommentar", "top", "faq"));

            // Staff see the claim, close, forward, reload, stats, archive, blacklist and priority
            // subcommands.
            if (player.hasPermission("ticket.support") || player.hasPermission("ticket.admin")) {
                if (useEn) subs.addAll(List.of("claim", "close"));
                if (useDe) subs.addAll(List.of("übernehmen", "schließen"));
                if (useEn) subs.addAll(List.of("forward", "reload", "stats", "archive", "blacklist"));
                if (useDe) subs.addAll(List.of("weiterleiten", "neuladen", "statistik", "archivieren", "blacklist"));
                if (useEn) subs.add("setpriority");
                if (useDe) subs.add("priorität");
            }
            // "faq" was already added above, so these calls leave the set unchanged.
            if (player.hasPermission("ticket.admin")) {
                if (useEn) subs.addAll(List.of("faq"));
                if (useDe) subs.addAll(List.of("faq"));
            }
            // The rate subcommand is offered to every player.
            if (useEn) subs.add("rate");
            if (useDe) subs.add("bewerten");

            // Prefix match ignores case on both sides, so "SCH" suggests "schließen".
            for (String s : subs) if (s.toLowerCase().startsWith(args[0].toLowerCase())) completions.add(s);
            return completions;
        }

        // Second argument after faq: "list" or "liste" for everyone, editing actions for admins.
        if (args.length == 2 && normalize(args[0]).equals("faq")) {
            List<String> faqSubs = new ArrayList<>();
            if (useEn) faqSubs.add("list");
            if (useDe) faqSubs.add("liste");

            if (player.hasPermission("ticket.admin")) {
                if (useEn) faqSubs.addAll(List.of("add", "edit", "delete", "reload"));
                if (useDe) faqSubs.addAll(List.of("hinzufügen", "bearbeiten", "löschen", "neuladen"));
            }
            // The typed text is lowercased but the options are not, which works because all
            // options are lowercase.
            for (String s : faqSubs) if (s.startsWith(args[1].toLowerCase())) completions.add(s);
        }
        else if (args.length == 3 && normalize(args[0]).equals("faq")
                && (args[1].equalsIgnoreCase("edit") || args[1].equalsIgnoreCase("delete")
                 || args[1].equalsIgnoreCase("bearbeiten") || args[1].equalsIgnoreCase("löschen"))
                && player.hasPermission("ticket.admin")) {
            // For edit or delete, every FAQ id is suggested without prefix filtering.
            for (FaqEntry e : plugin.getFaqManager().getAll()) {
                completions.add(String.valueOf(e.getId()));
            }
        }
        else if (args.length == 2 && normalize(args[0]).equals("create")) {
            // Second argument of create: categories take precedence; priorities are offered here
            // only when categories are off, mirroring how handleCreate reads the second word.
            boolean categoriesOn = plugin.getConfig().getBoolean("categories-enabled", true);
            boolean prioritiesOn = plugin.getConfig().getBoolean("priorities-enabled", true);
            if (categoriesOn) {
                // The category manager builds the filtered display names from the typed text.
                completions.addAll(plugin.getCategoryManager().getDisplayNamesForTabComplete(args[1]));
            } else if (prioritiesOn) {
                boolean allowPlayersPrio = plugin.getConfig().getBoolean("allow-players-to-set-priority", false);
                boolean isTeam = player.hasPermission("ticket.support") || player.hasPermission("ticket.admin");
                if (allowPlayersPrio || isTeam) {
                    completions.addAll(getPriorityInputsForTab(args[1]));
                }
            }
        }
        else if (args.length == 3 && normalize(args[0]).equals("create")) {
            // Third argument of create: a priority after a category, offered only when both
            // features are on and the player may set priority.
            boolean categoriesOn = plugin.getConfig().getBoolean("categories-enabled", true);
            boolean prioritiesOn = plugin.getConfig().getBoolean("priorities-enabled", true);
            // This mirrors handleCreate, which only reads a third-word priority after a recognized
            // category.
            if (categoriesOn && prioritiesOn) {
                boolean allowPlayersPrio = plugin.getConfig().getBoolean("allow-players-to-set-priority", false);
                boolean isTeam = player.hasPermission("ticket.support") || player.hasPermission("ticket.admin");
                if (allowPlayersPrio || isTeam) {
                    completions.addAll(getPriorityInputsForTab(args[2]));
                }
            }
        }
        else if (args.length == 3 && normalize(args[0]).equals("setpriority")) {
            // setpriority suggests priorities at its third argument with no extra permission check
            // here.
            completions.addAll(getPriorityInputsForTab(args[2]));
        }
        else if (args.length == 3 && normalize(args[0]).equals("forward")) {
            // Online player names are suggested for the forward target, filtered by
            // case-insensitive prefix.
            for (Player p : Bukkit.getOnlinePlayers())
                if (p.getName().toLowerCase().startsWith(args[2].toLowerCase()))
                    completions.add(p.getName());
        }
        else if (args.length == 2 && normalize(args[0]).equals("blacklist")) {
            // Blacklist actions are suggested without prefix filtering.
            if (useEn) completions.addAll(List.of("add", "remove", "list"));
            if (useDe) completions.addAll(List.of("hinzufügen", "entfernen", "liste"));
        }
        else if (args.length == 3 && normalize(args[0]).equals("blacklist")
                && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove")
                 || args[1].equalsIgnoreCase("hinzufügen") || args[1].equalsIgnoreCase("entfernen"))) {
            // Player names are offered after add or remove, but not after the "liste" action.
            for (Player p : Bukkit.getOnlinePlayers())
                if (p.getName().toLowerCase().startsWith(args[2].toLowerCase()))
                    completions.add(p.getName());
        }
        else if (args.length == 3 && normalize(args[0]).equals("rate")) {
            // Rating words are suggested without prefix filtering; "thumbsup" and "thumbsdown",
            // which handleRate also accepts, are not offered.
            if (useEn) completions.addAll(List.of("good", "bad"));
            if (useDe) completions.addAll(List.of("gut", "schlecht"));
        }
        
        // Any argument position not covered above returns an empty list, so the client gets no
        // suggestions.
        return completions;
    }
}
