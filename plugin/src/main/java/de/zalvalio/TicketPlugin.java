/*
 * Bukkit entry point for the ticket system. onEnable runs a fixed start-up sequence: it loads
 * config.yml, the language data and priority names, then registers the BungeeCord plugin channels.
 * It then starts the update check and the cache eviction timer, connects the database, builds the
 * managers and GUIs, registers the /ticket command and the listeners, and schedules
 * auto-archiving. Other classes reach this shared state through the static instance and the
 * getters. formatMessage converts old "messages.*" keys to lang.yml paths, and onDisable
 * unregisters the channels, clears the cache and disconnects the database.
 */
package de.zalvalio;

import de.zalvalio.bungee.BungeeMessenger;
import de.zalvalio.cache.TicketCache;
import de.zalvalio.commands.TicketCommand;
import de.zalvalio.database.DatabaseManager;
import de.zalvalio.discord.DiscordWebhook;
import de.zalvalio.gui.FaqGUI;
import de.zalvalio.gui.TicketGUI;
import de.zalvalio.listeners.PlayerJoinListener;
import de.zalvalio.manager.CategoryManager;
import de.zalvalio.manager.FaqManager;
import de.zalvalio.manager.LanguageManager;
import de.zalvalio.manager.TicketManager;

import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class TicketPlugin extends JavaPlugin {

    /**
     * Assigned first in onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static TicketPlugin instance;

    /**
     * Cached copy of the "debug" setting, refreshed by onEnable and reloadSettings;
     * BungeeMessenger checks it through isDebug to decide whether to log extra detail.
     */
    private boolean debug;
    /**
     * Falls back to "unknown" when the key is missing; an explicit "unknown" in the config
     * triggers the same warning.
     */
    private String serverName;


    private LanguageManager  languageManager;
    private DatabaseManager  databaseManager;
    private TicketManager    ticketManager;
    private CategoryManager  categoryManager;
    private FaqManager       faqManager;
    private TicketGUI        ticketGUI;
    private FaqGUI           faqGUI;
    private DiscordWebhook   discordWebhook;
    private BungeeMessenger  bungeeMessenger;
    private TicketCache      ticketCache;


    @Override
    public void onEnable() {
        // Set before any manager is constructed, so constructors that call getInstance already see
        // this object.
        instance = this;


        // Writes the bundled config.yml only when no file exists yet, so every getConfig read
        // below has a file behind it.
        saveDefaultConfig();

        de.zalvalio.model.Ticket.register();

        languageManager = new LanguageManager(this);
        de.zalvalio.model.TicketPriority.reloadLocalizedNames(this);


        // Outgoing channels must be registered before any sendPluginMessage call on them, or
        // Bukkit rejects the send.
        getServer().getMessenger().registerOutgoingPluginChannel(this, BungeeMessenger.BUNGEE_CHANNEL);
        getServer().getMessenger().registerOutgoingPluginChannel(this, BungeeMessenger.CUSTOM_CHANNEL);
        bungeeMessenger = new BungeeMessenger(this);
        // The listener is attached to BUNGEE_CHANNEL only, because forwarded packets come back on
        // that channel with CUSTOM_CHANNEL written inside as a subchannel.
        getServer().getMessenger().registerIncomingPluginChannel(this, BungeeMessenger.BUNGEE_CHANNEL, bungeeMessenger);

        serverName = getConfig().getString("server-name", "unknown");
        if ("unknown".equals(serverName)) {
            getLogger().warning("[BungeeCord] Kein 'server-name' in der config.yml definiert!");
        }
        // Printed only when debug is on and bungeecord is off; with debug off the hint stays
        // silent even if cross-server features are disabled.
        if (getConfig().getBoolean("debug", false) && !getConfig().getBoolean("bungeecord", false)) {
            getLogger().info("[BungeeCord] Cross-Server-Features deaktiviert. Setze 'bungeecord: true' um sie zu aktivieren.");
        }


        int resourceId = 132757;
        // Any difference from the plugin.yml version string counts as an update, including a lower
        // remote version, because the check is plain string inequality.
        new UpdateChecker(this, resourceId).getVersion(version -> {
            String current = getDescription().getVersion();
            // PRÜFUNG DES VERSIONSSTRINGS
            if (!current.equals(version)) {
                // The admin message is formatted once, and the delayed task below reuses it for
                // every admin.
                String msg = lang().format("update.available-line1", "{version}", version);
                getLogger().warning(lang().format("update.available-console", "{new}", version, "{current}", current));
                // Nachricht an alle Ticket-Admins senden
                getServer().getScheduler().runTaskLater(this, () ->
                        getServer().getOnlinePlayers().stream()
                                .filter(p -> p.hasPermission("ticket.admin"))
                                .forEach(p -> p.sendMessage(msg)), 20L);
            }
        });




        // Config-Version prüfen
        String configVersion = getConfig().getString("version", "");
        String expectedVersion = "2.2"; // Erwartete Version

        // A missing "version" key yields "" and therefore always logs the warning; the check never
        // stops start-up.
        if (!expectedVersion.equals(configVersion)) {
            getLogger().warning("[WARNUNG] config.yml-Version (" + configVersion + ") stimmt nicht mit der erwarteten Version (" + expectedVersion + ") überein!");
        }


// Debug-Modus
        debug = getConfig().getBoolean("debug", false);

        // Cache initialisieren (TTL in Sekunden aus config, Standard: 60 s)
        long cacheTtl = getConfig().getLong("cache-ttl-seconds", 60) * 1000L;
        // The TTL is converted to milliseconds, so the default 60 becomes 60000.
        ticketCache = new TicketCache(cacheTtl);
        // 6000 ticks is 300 s at 20 TPS, used both as the initial delay and as the period. The
        // task runs asynchronously, so evictExpired executes off the server thread while other
        // code may be using the cache.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> ticketCache.evictExpired(), 6000L, 6000L); // Alle 5 Minuten aufräumen

        // Datenbank verbinden
        databaseManager = new DatabaseManager(this);
        // A failed connection is only logged. Everything below is still built, and
        // archiveClosedTickets is still scheduled against this manager.
        if (!databaseManager.connect()) {
            getLogger().severe("Konnte keine Datenbankverbindung herstellen! Plugin läuft im Datei-Modus weiter.");
        }

        // Manager und GUIs initialisieren
        categoryManager = new CategoryManager(this);
        ticketManager   = new TicketManager(this);
        faqManager      = new FaqManager(this);
        ticketGUI       = new TicketGUI(this);
        faqGUI          = new FaqGUI(this);
        discordWebhook  = new DiscordWebhook(this);

        // Discord-Webhook prüfen
        if (getConfig().getBoolean("discord.enabled", false)) {
            String url = getConfig().getString("discord.webhook-url", "");
            if (url.isEmpty()) {
                getLogger().warning("[DiscordWebhook] Aktiviert, aber keine Webhook-URL in config.yml eingetragen!");
            }
        }

        // Befehl registrieren
        TicketCommand ticketCommand = new TicketCommand(this);
        // Throws a NullPointerException if plugin.yml does not declare "ticket", which aborts the
        // rest of onEnable.
        Objects.requireNonNull(getCommand("ticket")).setExecutor(ticketCommand);
        Objects.requireNonNull(getCommand("ticket")).setTabCompleter(ticketCommand);

        // Event-Listener registrieren
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        // The two GUIs double as event listeners, so they must be registered here for their
        // handlers to receive events.
        getServer().getPluginManager().registerEvents(ticketGUI, this);
        getServer().getPluginManager().registerEvents(faqGUI, this);

        // Automatische Archivierung planen
        int archiveIntervalH = getConfig().getInt("auto-archive-interval-hours", 24);
        // Zero or a negative value disables auto-archiving entirely.
        if (archiveIntervalH > 0) {
            // The 60L keeps the multiplication in long; with the default 24 h this gives
            // 24·3600·20 = 1,728,000 ticks.
            long ticks = archiveIntervalH * 60L * 60L * 20L;
            // This is a synchronous timer, so archiveClosedTickets runs on the server thread; the
            // count is logged only when at least one ticket was archived.
            getServer().getScheduler().runTaskTimer(this, () -> {
                int archived = databaseManager.archiveClosedTickets();
                if (archived > 0) {
                    getLogger().info("Automatische Archivierung: " + archived + " Tickets archiviert.");
                }
            }, ticks, ticks);
        }


        getLogger().info("TicketSystem v" + getDescription().getVersion() + " erfolgreich gestartet!");
    }



    @Override
    public void onDisable() {
        // Unregisters every channel this plugin registered, in both directions.
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        // The null checks cover an onEnable that stopped part-way, for example at the
        // requireNonNull above, before these fields were assigned.
        if (ticketCache != null)     ticketCache.clear();
        if (databaseManager != null) databaseManager.disconnect();
        getLogger().info("TicketSystem wurde deaktiviert.");
    }


    // Lokalisierung (LanguageManager)

    /** Gibt den LanguageManager für direkte Lang-Pfad-Zugriffe zurück. */
    public LanguageManager lang() {
        return languageManager;
    }

    /**
     * Übersetzt einen config-style Schlüssel aus der alten config.yml-Notation auf
     * den passenden lang.yml-Pfad. Schlüssel aus anderen Namespaces (z.B. "ticket.",
     * "status." ...) werden direkt an den LanguageManager weitergereicht.
     */
    @Deprecated
    public String formatMessage(String path) {
        // A mapped legacy key goes through formatWithPrefix. Any other path is looked up raw under
        // its own name, then color-translated and prefixed.
        String langKey = mapLegacyPath(path);
        if (langKey != null) return lang().formatWithPrefix(langKey);
        // Fall-Through für neue lang.yml-Schlüssel ohne config-Mapping.
        return lang().getPrefix() + lang().color(lang().getRaw(path));
    }

    /**
     * Ersetzt &amp;-Farbcodes durch §-Codes.
     */
    public String color(String text) {
        // Converts "&aHi" to "§aHi", using the standard Bukkit alternate color character.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Bildet die alten config.yml "messages.*" Pfade auf lang.yml Pfade ab. */
    private String mapLegacyPath(String path) {
        if (path == null) return null;
        // Exact-match lookup: "messages.ticket-created" maps to "ticket.created", while keys
        // already in the new format, such as "ticket.created", fall to default and return null.
        switch (path) {
            // system
            case "messages.export-success":             return "system.export-success";
            case "messages.export-fail":                return "system.export-fail";
            case "messages.import-success":             return "system.import-success";
            case "messages.import-fail":                return "system.import-fail";
            case "messages.migration-success":          return "system.migration-success";
            case "messages.migration-fail":             return "system.migration-fail";
            case "messages.archive-success":            return "system.archive-success";
            case "messages.archive-fail":               return "system.archive-fail";
            case "messages.file-not-found":             return "system.file-not-found";
            case "messages.unknown-mode":               return "system.unknown-mode";
            case "messages.validation-warning":         return "system.validation-warning";
            // ticket
            case "messages.ticket-created":             return "ticket.created";
            case "messages.ticket-created-category":    return "ticket.created-category";
            case "messages.ticket-claimed":             return "ticket.claimed";
            case "messages.ticket-claimed-notify":      return "ticket.claimed-notify";
            case "messages.ticket-closed":              return "ticket.closed";
            case "messages.ticket-closed-notify":       return "ticket.closed-notify";
            case "messages.ticket-forwarded":           return "ticket.forwarded";
            case "messages.ticket-forwarded-notify":    return "ticket.forwarded-notify";
            case "messages.ticket-forwarded-creator-notify": return "ticket.forwarded-creator";
            case "messages.new-ticket-notify":          return "ticket.new-notify";
            // comment
            case "messages.comment-saved":              return "comment.saved";
            case "messages.comment-notify":             return "comment.notify-online";
            case "messages.comment-no-permission":      return "comment.no-permission";
            // rating
            case "messages.rating-saved-good":          return "rating.saved-good";
            case "messages.rating-saved-bad":           return "rating.saved-bad";
            case "messages.rating-already-rated":       return "rating.already-rated";
            case "messages.rating-not-yours":           return "rating.not-yours";
            case "messages.rating-disabled":            return "rating.disabled";
            case "messages.rating-prompt":              return "rating.prompt-title";
            // blacklist
            case "messages.blacklist-added":            return "blacklist.added";
            case "messages.blacklist-removed":          return "blacklist.removed";
            case "messages.blacklist-already":          return "blacklist.already";
            case "messages.blacklist-not-found":        return "blacklist.not-found";
            // Some legacy keys move to a different namespace than their name suggests; this one
            // lands under "create.", not "blacklist.".
            case "messages.blacklist-blocked":          return "create.blacklist-blocked";
            // allgemein / Listener
            case "messages.no-permission":              return "general.no-permission";
            case "messages.no-open-tickets":            return "general.no-open-tickets";
            case "messages.join-open-tickets":          return "join.open-tickets";
            case "messages.already-claimed":            return "general.already-claimed";
            case "messages.ticket-not-found":           return "general.ticket-not-found";
            case "messages.cooldown":                   return "general.cooldown";
            case "messages.category-invalid":           return "create.category-invalid";
            default:                                    return null;
        }
    }

    /** Alle konfigurierbaren Einstellungen aus config.yml neu einlesen (ohne lang.yml). */
    public void reloadSettings() {
        // Reads the in-memory config without calling reloadConfig. Cache TTL, archive interval and
        // channel setup are not reapplied here and keep their values from onEnable.
        serverName = getConfig().getString("server-name", "unknown");
        if ("unknown".equals(serverName)) {
            getLogger().warning("[BungeeCord] Kein 'server-name' in der config.yml definiert!");
        }
        debug = getConfig().getBoolean("debug", false);
        // Priority display names are refreshed here even though lang.yml itself is not reloaded by
        // this method.
        de.zalvalio.model.TicketPriority.reloadLocalizedNames(this);
    }


    // Getter

    public static TicketPlugin  getInstance()           { return instance; }
    public LanguageManager      getLanguageManager()   { return languageManager; }
    public DatabaseManager      getDatabaseManager()   { return databaseManager; }
    public TicketManager        getTicketManager()     { return ticketManager; }
    public CategoryManager      getCategoryManager()   { return categoryManager; }
    public FaqManager           getFaqManager()        { return faqManager; }
    public TicketGUI            getTicketGUI()         { return ticketGUI; }
    public FaqGUI               getFaqGUI()            { return faqGUI; }
    public DiscordWebhook       getDiscordWebhook()    { return discordWebhook; }
    public BungeeMessenger      getBungeeMessenger()   { return bungeeMessenger; }
    public TicketCache          getTicketCache()        { return ticketCache; }




    /**
     * Returns the value cached at the last onEnable or reloadSettings, not a live config read.
     */
    public boolean isDebug() { return debug; }


    public String getServerName() { return serverName; }

    /** Gibt zurück, ob der BungeeCord-Modus in der config.yml aktiviert ist. */
    public boolean isBungeeCordEnabled() {
        // Unlike debug and serverName, this is read from the config on every call.
        return getConfig().getBoolean("bungeecord", false);
    }
}
