/*
 * Stores tickets, comments, pending notifications, blacklist entries and ticket statistics, either
 * in MySQL through a HikariCP pool or in an in-memory YamlConfiguration that is written back to a
 * YAML file or a JSON array file. Nearly every public method branches on useMySQL: the SQL branch
 * borrows a pooled connection per call, and the file branch reads and changes dataConfig and then
 * rewrites the whole file through saveDataConfig. The constructor reads the storage settings and
 * loads the file in file mode, and connect() must run before any SQL branch because it opens the
 * pool; when MySQL cannot be reached, connect() switches to data.yml. Closed-ticket statistics,
 * staff ratings and pending teleports exist only in MySQL and do nothing or return empty in file
 * mode. The two migrations flip useMySQL around createTicket so that one method writes to the
 * other store.
 */
package de.zalvalio.database;

import de.zalvalio.TicketPlugin;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import de.zalvalio.model.Ticket;
import de.zalvalio.model.TicketComment;
import de.zalvalio.model.TicketPriority;
import de.zalvalio.model.TicketStatus;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Verwaltet alle Datenbankoperationen für das Ticket-System.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DatabaseManager {

    // Null only when the file-only constructor is used; the file-mode paths of
    // validateLoadedTickets, resolvePath, sendError, ticketFromJson and saveDataConfig check for
    // that.
    private final TicketPlugin         plugin;
    // Stays null until openPool runs, which happens in connect() in MySQL mode or in
    // migrateToMySQL from file mode.
    private       HikariDataSource     dataSource;
    // Read once from the config. connect() sets it to false after a failed MySQL start, and the
    // migrations flip it only around single createTicket calls (migrateToFile also around
    // loadDataFile).
    private       boolean              useMySQL;
    // Picks the file format: true reads and writes a JSON array of tickets, false saves dataConfig
    // as YAML. It only matters while useMySQL is false.
    private       boolean              useJson;
    // The file that saveDataConfig writes to; after the MySQL fallback in connect() it points to
    // data.yml in the data folder instead of the configured name.
    private       File                 dataFile;
    // File-mode store: tickets under "tickets.<id>" as Ticket objects, the id counter under
    // "lastId", plus "creator-stats", "comments", "pending_notifications" and "blacklist". It
    // stays null in MySQL mode until migrateToFile loads it.
    private       YamlConfiguration    dataConfig;
    // Holds the parsed JSON array only while loadDataFile copies its tickets into dataConfig;
    // later saves build a fresh array instead of using this one.
    private       JSONArray            dataJson = new JSONArray();
    // Configured name of the data file, resolved against the data folder by resolvePath unless
    // absolute.
    private       String               dataFileName;
    // Name of the JSON archive file that archiveClosedTickets appends to inside the data folder.
    private       String               archiveFileName;
    // ─────────────────────── Konstruktoren ───────────────────────

    public DatabaseManager(TicketPlugin plugin) {
        this.plugin  = plugin;
        // use-mysql defaults to true and use-json to false, so a config without either key starts
        // in MySQL mode.
        this.useMySQL = plugin.getConfig().getBoolean("use-mysql", true);
        this.useJson = plugin.getConfig().getBoolean("use-json", false);
        if (plugin.isDebug())
            plugin.getLogger().info("[DEBUG] DatabaseManager initialisiert. useMySQL=" + useMySQL + ", useJson=" + useJson);
        // The default file name follows the format: with use-json true and no data-file key the
        // name is "data.json", otherwise "data.yml".
        this.dataFileName    = plugin.getConfig().getString("data-file",    useJson ? "data.json" : "data.yml");
        this.archiveFileName = plugin.getConfig().getString("archive-file", "archive.json");
        // In MySQL mode loadDataFile does nothing, so dataConfig stays null until connect() falls
        // back or migrateToFile needs it.
        loadDataFile();
    }

    // Loads the configured data file into dataConfig (also used by migrateToFile).
    private void loadDataFile() {
        // Reads dataFileName and the useMySQL and useJson flags as they are at call time, so
        // migrateToFile can call it with useMySQL briefly false.
        String dataPath = dataFileName;
        // Only file mode loads anything; in MySQL mode dataFile and dataConfig keep their previous
        // values.
        if (!useMySQL) {
            if (plugin.isDebug())
                plugin.getLogger().info("[DEBUG] Datei-Speicher wird verwendet: " + dataPath);
            // Datenspeicher
            if (useJson) {
                // Relative names land in the plugin's data folder, e.g. "data.json" becomes
                // <dataFolder>/data.json.
                dataFile = resolvePath(dataPath);
                if (!dataFile.exists()) {
                    // A new file is left empty, so the in-memory array is empty and the first
                    // saveDataConfig writes the array into it.
                    try { dataFile.getParentFile().mkdirs(); dataFile.createNewFile(); dataJson = new JSONArray(); }
                    catch (IOException e) { sendError("Konnte " + dataPath + " nicht erstellen: " + e.getMessage()); }
                } else {
                    // An unreadable or non-array file leaves an empty array in memory; the file on
                    // disk stays unchanged until the next save.
                    try (FileReader fr = new FileReader(dataFile)) { dataJson = (JSONArray) new JSONParser().parse(fr); }
                    catch (Exception e)  { sendError("Konnte " + dataPath + " nicht laden: " + e.getMessage()); dataJson = new JSONArray(); }
                }
                // The tickets go into dataConfig, which every file-mode method uses, and lastId
                // becomes the highest id. saveDataConfig writes them back as a JSON array.
                dataConfig = new YamlConfiguration();
                // Each element is turned into a Ticket; elements that ticketFromJson cannot parse
                // come back null and are skipped, so one bad entry does not stop the rest.
                for (Object o : dataJson) {
                    Ticket t = ticketFromJson((JSONObject) o);
                    // lastId ends as the highest id seen: for tickets 3, 7 and 5 it becomes 7, so
                    // the next createTicket hands out 8.
                    if (t != null) { dataConfig.set("tickets." + t.getId(), t); dataConfig.set("lastId", Math.max(t.getId(), dataConfig.getInt("lastId"))); }
                }
            } else {
                // YAML mode: the same missing-file handling, but the file is then parsed by
                // Bukkit's YAML loader into dataConfig.
                dataFile = resolvePath(dataPath);
                if (!dataFile.exists()) {
                    try { dataFile.getParentFile().mkdirs(); dataFile.createNewFile(); }
                    catch (IOException e) { sendError("Konnte " + dataPath + " nicht erstellen: " + e.getMessage()); }
                }
                // loadConfiguration yields an empty configuration for a new or empty file, so a
                // missing file gives a store with no tickets instead of an exception.
                dataConfig = YamlConfiguration.loadConfiguration(dataFile);
            }
            // Runs for both formats after loading; it only reports bad entries and leaves them in
            // dataConfig.
            validateLoadedTickets();
        }
    }

    /** Konstruktor ohne Plugin, arbeitet nur mit der übergebenen YAML-Datei. */
    public DatabaseManager(File dataFile, YamlConfiguration dataConfig) {
        // File-only mode with a caller-supplied configuration: no plugin, YAML format, nothing is
        // read from disk here, and saves go to the given file. Methods that reach plugin on this
        // path need a plugin, so this instance fits the file-mode paths that check for null.
        this.plugin     = null;
        this.useMySQL   = false;
        this.useJson    = false;
        this.dataFileName    = dataFile.getName();
        this.archiveFileName = "archive.json";
        this.dataFile   = dataFile;
        this.dataConfig = dataConfig;
        // Reports invalid tickets already present in the supplied configuration; without a plugin
        // the summary uses the built-in German text.
        validateLoadedTickets();
    }

    // ══════════════════════════════════════════════════════════
    //  ALLGEMEINE HILFSMETHODEN
    // ══════════════════════════════════════════════════════════

    /**
     * Löst einen Dateipfad auf.
     *
     * Regeln:
     *  - Absoluter Pfad (String beginnt mit / oder C:\ o.ä.) → direkt verwenden
     *  - Relativer Pfad ohne absoluten Grund → relativ zum DataFolder, NICHT zum Root
     *
     * Beispiele:
     *   "data.json"            → plugins/TicketSystem/data.json
     *   "sub/data.json"        → plugins/TicketSystem/sub/data.json
     *   "/opt/ts/data.json"    → /opt/ts/data.json  (absolut)
     *   "C:\\Daten\\data.json" → C:\Daten\data.json (absolut, Windows)
     */
    private File resolvePath(String path) {
        // File.isAbsolute decides per platform, so "/opt/ts/data.json" is absolute on Unix-like
        // systems but "C:\\Daten\\data.json" only on Windows.
        File f = new File(path);
        // Without a plugin, relative paths are taken from the process's current directory.
        if (f.isAbsolute()) return f;
        // Relativ → immer zum DataFolder, niemals zum Server-Root auflösen
        return new File(plugin != null ? plugin.getDataFolder() : new File("."), path);
    }

    // Errors reach two places: the plugin log at SEVERE, and every online player holding the
    // ticket.admin permission.
    private void sendError(String msg) {
        if (plugin != null) plugin.getLogger().severe(msg);
        // Bukkit.getServer() is null when no server is running, so the broadcast is skipped
        // outside a live server.
        if (Bukkit.getServer() != null) {
            // The message is prefixed with a formatting code and "[TicketSystem]" before being
            // sent to each matching player.
            Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("ticket.admin"))
                    .forEach(p -> p.sendMessage("§c[TicketSystem] " + msg));
        }
    }

    // ══════════════════════════════════════════════════════════
    //  MYSQL-VERBINDUNG
    // ══════════════════════════════════════════════════════════

    public boolean connect() {
        // File mode needs no setup here because the constructor already loaded the data file.
        if (useMySQL) {
            try {
                // openPool throws if the pool cannot be created, which lands in the catch below
                // and triggers the file fallback.
                openPool();
                if (plugin.isDebug())
                    plugin.getLogger().info("[DEBUG] MySQL-Verbindung erfolgreich hergestellt.");
                // Returning true on both paths means the caller cannot tell success from fallback
                // by the return value; only the log shows it.
                return true;
            } catch (Exception e) {
                // The full exception is logged at SEVERE before switching storage, so the cause of
                // the failed connection stays visible.
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Verbinden mit MySQL: " + e.getMessage(), e);
                plugin.getLogger().warning("Weiche auf Datei-Speicherung (data.yml) aus!");
                // The fallback always uses YAML in data.yml inside the data folder, whatever
                // use-json and data-file say, and every later call takes the file branch.
                this.useMySQL = false;
                this.useJson  = false;
                // This bypasses resolvePath and dataFileName; a later saveDataConfig writes here
                // as YAML because useJson is now false.
                this.dataFile = new File(plugin.getDataFolder(), "data.yml");
                if (!dataFile.exists()) {
                    try { dataFile.getParentFile().mkdirs(); dataFile.createNewFile(); }
                    catch (IOException ex) { plugin.getLogger().severe("Konnte data.yml nicht erstellen: " + ex.getMessage()); }
                }
                // The loaded tickets are not passed through validateLoadedTickets on this path,
                // unlike the constructor's load.
                dataConfig = YamlConfiguration.loadConfiguration(dataFile);
                return true;
            }
        } else {
            // Debug only; the log mentions data.yml even when a JSON or custom-named file was
            // loaded.
            if (plugin.isDebug()) plugin.getLogger().info("[DEBUG] MySQL deaktiviert. Verwende Datei-Speicherung (data.yml).");
            return true;
        }
    }

    // Opens the pool from the mysql.* settings and creates the tables; used by connect() and
    // migrateToMySQL(). Throws when the server cannot be reached.
    private void openPool() {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(String.format(
                "jdbc:mysql://%s:%d/%s?useSSL=false&autoReconnect=true&characterEncoding=UTF-8",
                plugin.getConfig().getString("mysql.host"),
                plugin.getConfig().getInt("mysql.port"),
                plugin.getConfig().getString("mysql.database")));
        // Credentials come straight from the config; no value is checked before the pool tries to
        // connect.
        config.setUsername(plugin.getConfig().getString("mysql.username"));
        config.setPassword(plugin.getConfig().getString("mysql.password"));
        // Pool size defaults to 10 connections and the connection timeout to 30000 milliseconds
        // when the keys are absent.
        config.setMaximumPoolSize(plugin.getConfig().getInt("mysql.pool-size", 10));
        config.setConnectionTimeout(plugin.getConfig().getLong("mysql.connection-timeout", 30000));
        config.setPoolName("TicketSystem-Pool");
        // These three properties turn on the driver's prepared-statement cache, holding up to 250
        // statements of at most 2048 characters of SQL each.
        config.addDataSourceProperty("cachePrepStmts",        "true");
        config.addDataSourceProperty("prepStmtCacheSize",     "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        // HikariCP-INFO-Logs nur im Debug-Modus anzeigen
        if (!plugin.isDebug()) {
            // Raising these loggers to WARNING hides the pool's INFO startup messages; in debug
            // mode they are left as they are.
            java.util.logging.Logger.getLogger("de.zalvalio.libs.hikari")
                    .setLevel(java.util.logging.Level.WARNING);
            java.util.logging.Logger.getLogger("de.zalvalio.libs.hikari.HikariDataSource")
                    .setLevel(java.util.logging.Level.WARNING);
            java.util.logging.Logger.getLogger("de.zalvalio.libs.hikari.pool.HikariPool")
                    .setLevel(java.util.logging.Level.WARNING);
            java.util.logging.Logger.getLogger("de.zalvalio.libs.hikari.pool.PoolBase")
                    .setLevel(java.util.logging.Level.WARNING);
        }

        // Tables must exist before ensureColumns queries information_schema and alters
        // them. Errors inside either are only logged, so openPool still returns normally.
        this.dataSource = new HikariDataSource(config);
        // Runs on the new pool, so a server that accepted the pool but rejects DDL only produces
        // logged errors here.
        createTables();
        ensureColumns(); // migriert bestehende DBs automatisch
    }

    // Closes the pool whether connect() or migrateToMySQL opened it; calling it twice is harmless
    // because of the isClosed check.
    public void disconnect() {
        // migrateToMySQL may also have opened the pool in file mode; after the fallback
        // dataSource is null.
        if (dataSource != null && !dataSource.isClosed()) {
            // Closing the pool ends all its connections; any later SQL call would fail on a closed
            // data source.
            dataSource.close();
            if (plugin.isDebug()) plugin.getLogger().info("[DEBUG] MySQL-Verbindung getrennt.");
        }
    }

    // Needs dataSource from openPool(). Callers close each connection with
    // try-with-resources, which returns it to the pool.
    private Connection getConnection() throws SQLException { return dataSource.getConnection(); }

    // ══════════════════════════════════════════════════════════
    //  MYSQL-TABELLEN ERSTELLEN (INKL. NEUSCHEMA)
    // ══════════════════════════════════════════════════════════

    private void createTables() {
        // Primary ticket table; creator and claimer names are limited to 16 characters, the
        // message to 255 and the close comment to 500, so longer values are rejected or cut by the
        // server depending on its SQL mode.
        String ticketsSql = "CREATE TABLE IF NOT EXISTS tickets (\n"
                + "    id                INT AUTO_INCREMENT PRIMARY KEY,\n"
                + "    creator_uuid      VARCHAR(36)  NOT NULL,\n"
                + "    creator_name      VARCHAR(16)  NOT NULL,\n"
                + "    message           VARCHAR(255) NOT NULL,\n"
                + "    world             VARCHAR(64)  NOT NULL,\n"
                + "    x                 DOUBLE       NOT NULL,\n"
                + "    y                 DOUBLE       NOT NULL,\n"
                + "    z                 DOUBLE       NOT NULL,\n"
                + "    yaw               FLOAT        NOT NULL DEFAULT 0,\n"
                + "    pitch             FLOAT        NOT NULL DEFAULT 0,\n"
                + "    status            VARCHAR(16)  NOT NULL DEFAULT 'OPEN',\n"
                + "    claimer_uuid      VARCHAR(36),\n"
                + "    claimer_name      VARCHAR(16),\n"
                + "    forwarded_to_uuid VARCHAR(36),\n"
                + "    forwarded_to_name VARCHAR(16),\n"
                + "    created_at        TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                + "    claimed_at        TIMESTAMP    NULL,\n"
                + "    closed_at         TIMESTAMP    NULL,\n"
                + "    close_comment     VARCHAR(500) NULL,\n"
                + "    player_deleted    BOOLEAN      DEFAULT FALSE,\n"
                + "    category          VARCHAR(16)  NOT NULL DEFAULT 'GENERAL',\n"
                + "    priority          VARCHAR(10)  NOT NULL DEFAULT 'NORMAL',\n"
                + "    player_rating     VARCHAR(16)  NULL,\n"
                + "    claimer_notified  BOOLEAN      DEFAULT FALSE,\n"
                + "    close_notified    BOOLEAN      DEFAULT FALSE,\n"
                + "    server_name       VARCHAR(64)  NOT NULL DEFAULT 'unknown'\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;\n";

        // Comments keep only the ticket id, indexed for getComments, which looks them up per
        // ticket.
        String commentsSql = "CREATE TABLE IF NOT EXISTS ticket_comments (\n"
                + "    id          INT AUTO_INCREMENT PRIMARY KEY,\n"
                + "    ticket_id   INT          NOT NULL,\n"
                + "    author_uuid VARCHAR(36)  NOT NULL,\n"
                + "    author_name VARCHAR(16)  NOT NULL,\n"
                + "    message     VARCHAR(500) NOT NULL,\n"
                + "    created_at  TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                + "    INDEX idx_ticket_id (ticket_id)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;\n";

        // uuid is the primary key, so a player can be listed at most once; addBlacklist's INSERT
        // IGNORE relies on that.
        String blacklistSql = "CREATE TABLE IF NOT EXISTS ticket_blacklist (\n"
                + "    uuid        VARCHAR(36)  NOT NULL PRIMARY KEY,\n"
                + "    player_name VARCHAR(16)  NOT NULL,\n"
                + "    reason      VARCHAR(255) DEFAULT '',\n"
                + "    banned_by   VARCHAR(16)  NOT NULL,\n"
                + "    banned_at   TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;\n";

        // Notifications are kept per player and fetched by player_uuid, hence the index.
        String notifSql = "CREATE TABLE IF NOT EXISTS ticket_pending_notifications (\n"
                + "    id          INT AUTO_INCREMENT PRIMARY KEY,\n"
                + "    player_uuid VARCHAR(36)  NOT NULL,\n"
                + "    message     VARCHAR(512) NOT NULL,\n"
                + "    created_at  TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                + "    INDEX idx_player_uuid (player_uuid)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;\n";

        // Rows are written by recordClosedTicket and are independent of the tickets table, so
        // deleting or archiving tickets does not reduce the closed counts and ratings read by
        // getStaffRatings and getTicketStats.
        String statsSql = "CREATE TABLE IF NOT EXISTS ticket_stats (\n"
                + "    id              INT AUTO_INCREMENT PRIMARY KEY,\n"
                + "    ticket_id       INT          NOT NULL,\n"
                + "    claimer_uuid    VARCHAR(36)  NULL,\n"
                + "    claimer_name    VARCHAR(16)  NULL,\n"
                + "    creator_uuid    VARCHAR(36)  NOT NULL,\n"
                + "    creator_name    VARCHAR(16)  NOT NULL,\n"
                + "    category        VARCHAR(16)  NOT NULL DEFAULT 'general',\n"
                + "    priority        VARCHAR(10)  NOT NULL DEFAULT 'NORMAL',\n"
                + "    server_name     VARCHAR(64)  NOT NULL DEFAULT 'unknown',\n"
                + "    player_rating   VARCHAR(16)  NULL,\n"
                + "    closed_at       TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                + "    INDEX idx_claimer_uuid (claimer_uuid),\n"
                + "    INDEX idx_closed_at    (closed_at)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;\n";

        // One pending teleport per player because player_uuid is the primary key;
        // setPendingTeleport overwrites any earlier one.
        String pendingTeleportSql = "CREATE TABLE IF NOT EXISTS ticket_pending_teleport (\n"
                + "    player_uuid VARCHAR(36)  NOT NULL PRIMARY KEY,\n"
                + "    world       VARCHAR(64)  NOT NULL,\n"
                + "    x           DOUBLE       NOT NULL,\n"
                + "    y           DOUBLE       NOT NULL,\n"
                + "    z           DOUBLE       NOT NULL,\n"
                + "    yaw         FLOAT        NOT NULL DEFAULT 0,\n"
                + "    pitch       FLOAT        NOT NULL DEFAULT 0,\n"
                + "    created_at  TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;\n";

        // One counter row per creator; last_updated refreshes itself on every update through ON
        // UPDATE CURRENT_TIMESTAMP.
        String creatorStatsSql = "CREATE TABLE IF NOT EXISTS ticket_creator_stats (\n"
                + "    creator_uuid  VARCHAR(36)  NOT NULL PRIMARY KEY,\n"
                + "    creator_name  VARCHAR(16)  NOT NULL,\n"
                + "    ticket_count  INT          NOT NULL DEFAULT 1,\n"
                + "    last_updated  TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP\n"
                + "                              ON UPDATE CURRENT_TIMESTAMP,\n"
                + "    INDEX idx_ticket_count (ticket_count)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;\n";

        // All seven statements share one connection; if one fails the following ones are skipped,
        // the error is logged and openPool still returns.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS makes each statement a no-op for an existing table, so running this on
            // every start leaves existing tables and their rows as they are.
            stmt.execute(ticketsSql);
            stmt.execute(commentsSql);
            stmt.execute(blacklistSql);
            stmt.execute(notifSql);
            stmt.execute(statsSql);
            stmt.execute(pendingTeleportSql);
            stmt.execute(creatorStatsSql);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler beim Erstellen der Tabellen: " + e.getMessage(), e);
        }
    }

    //   - Fügt fehlende Spalten zu tickets und ticket_stats hinzu
    private void ensureColumns() {
        // Each call checks and adds one column separately, so a failure on one column is logged
        // and the rest are still tried.
        ensureColumn("close_comment",     "ALTER TABLE tickets ADD COLUMN close_comment VARCHAR(500) NULL");
        ensureColumn("player_deleted",    "ALTER TABLE tickets ADD COLUMN player_deleted BOOLEAN DEFAULT FALSE");
        ensureColumn("category",          "ALTER TABLE tickets ADD COLUMN category VARCHAR(16) NOT NULL DEFAULT 'GENERAL'");
        ensureColumn("priority",          "ALTER TABLE tickets ADD COLUMN priority VARCHAR(10) NOT NULL DEFAULT 'NORMAL'");
        ensureColumn("player_rating",     "ALTER TABLE tickets ADD COLUMN player_rating VARCHAR(16) NULL");
        ensureColumn("claimer_notified",  "ALTER TABLE tickets ADD COLUMN claimer_notified BOOLEAN DEFAULT FALSE");
        ensureColumn("close_notified",    "ALTER TABLE tickets ADD COLUMN close_notified BOOLEAN DEFAULT FALSE");
        ensureColumn("server_name",       "ALTER TABLE tickets ADD COLUMN server_name VARCHAR(64) NOT NULL DEFAULT 'unknown'");
        // ticket_stats gets its own helper because ensureColumn only looks at the tickets table.
        ensureStatsColumn("player_rating","ALTER TABLE ticket_stats ADD COLUMN player_rating VARCHAR(16) NULL");
    }

    // Looks the column up in information_schema for the current database and table tickets; only
    // when the count is 0 does it run the given ALTER TABLE.
    private void ensureColumn(String columnName, String alterSql) {
        String checkSql = "SELECT COUNT(*) FROM information_schema.COLUMNS\n"
                + "WHERE TABLE_SCHEMA = DATABASE()\n"
                + "  AND TABLE_NAME   = 'tickets'\n"
                + "  AND COLUMN_NAME  = ?\n";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, columnName);
            ResultSet rs = ps.executeQuery();
            // A count of 1 means the column is already there and nothing runs, so repeated starts
            // do not alter the table again.
            if (rs.next() && rs.getInt(1) == 0) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute(alterSql);
                    plugin.getLogger().info("[TicketSystem] Spalte '" + columnName + "' wurde zur Datenbank hinzugefügt.");
                }
            }
        } catch (SQLException e) {
            // Failures, including a failed ALTER, are only logged; the caller continues with the
            // next column.
            plugin.getLogger().log(Level.SEVERE, "Fehler bei ensureColumn(" + columnName + "): " + e.getMessage(), e);
        }
    }

    // Same check-then-alter as ensureColumn, but against the ticket_stats table.
    private void ensureStatsColumn(String columnName, String alterSql) {
        String checkSql = "SELECT COUNT(*) FROM information_schema.COLUMNS\n"
                + "WHERE TABLE_SCHEMA = DATABASE()\n"
                + "  AND TABLE_NAME   = 'ticket_stats'\n"
                + "  AND COLUMN_NAME  = ?\n";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, columnName);
            ResultSet rs = ps.executeQuery();
            // The column is added only when information_schema reports it missing for ticket_stats
            // in the current database.
            if (rs.next() && rs.getInt(1) == 0) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute(alterSql);
                    plugin.getLogger().info("[TicketSystem] Stats-Spalte '" + columnName + "' wurde hinzugefügt.");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler bei ensureStatsColumn(" + columnName + "): " + e.getMessage(), e);
        }
    }

    // ══════════════════════════════════════════════════════════
    //  TICKETS – CREATE
    // ══════════════════════════════════════════════════════════

    public int createTicket(Ticket ticket) {
        // SQL branch: the database assigns the id, and the ticket passed in is not updated with
        // it.
        if (useMySQL) {
            // Every column but the id is written, so a ticket passed in from import or migration
            // keeps its status, claimer, forwarding, timestamps, rating and flags; its own id is
            // ignored. created_at falls back to now when the ticket has none.
            String sql = "INSERT INTO tickets (creator_uuid, creator_name, message, world, x, y, z, yaw, pitch,\n"
                    + "                    category, priority, server_name, status, claimer_uuid, claimer_name,\n"
                    + "                    forwarded_to_uuid, forwarded_to_name, created_at, claimed_at, closed_at,\n"
                    + "                    close_comment, player_deleted, player_rating, claimer_notified, close_notified)\n"
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, COALESCE(?, CURRENT_TIMESTAMP),\n"
                    + "        ?, ?, ?, ?, ?, ?, ?)\n";
            // RETURN_GENERATED_KEYS lets the insert hand back the AUTO_INCREMENT id.
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                // The creator UUID must be set; a null here throws before the statement runs.
                ps.setString(1,  ticket.getCreatorUUID().toString());
                ps.setString(2,  ticket.getCreatorName());
                ps.setString(3,  ticket.getMessage());
                ps.setString(4,  ticket.getWorldName());
                ps.setDouble(5,  ticket.getX());
                ps.setDouble(6,  ticket.getY());
                ps.setDouble(7,  ticket.getZ());
                ps.setFloat (8,  ticket.getYaw());
                ps.setFloat (9,  ticket.getPitch());
                ps.setString(10, ticket.getCategoryKey());
                ps.setString(11, ticket.getPriority().name());
                ps.setString(12, ticket.getServerName());
                ps.setString(13, ticket.getStatus().name());
                // Optional UUIDs are written as SQL NULL when absent instead of the string "null".
                ps.setString(14, ticket.getClaimerUUID() != null ? ticket.getClaimerUUID().toString() : null);
                ps.setString(15, ticket.getClaimerName());
                ps.setString(16, ticket.getForwardedToUUID() != null ? ticket.getForwardedToUUID().toString() : null);
                ps.setString(17, ticket.getForwardedToName());
                // A null created_at is bound as NULL so the COALESCE in the SQL puts in the
                // server's current time.
                ps.setTimestamp(18, ticket.getCreatedAt());
                ps.setTimestamp(19, ticket.getClaimedAt());
                ps.setTimestamp(20, ticket.getClosedAt());
                ps.setString(21, ticket.getCloseComment());
                ps.setBoolean(22, ticket.isPlayerDeleted());
                ps.setString(23, ticket.getPlayerRating());
                ps.setBoolean(24, ticket.isClaimerNotified());
                ps.setBoolean(25, ticket.isCloseNotified());
                ps.executeUpdate();
                ResultSet rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    int newId = rs.getInt(1);
                    // The creator counter only rises after the insert produced a key, so a failed
                    // insert does not count toward getTopCreators.
                    incrementCreatorStats(ticket.getCreatorUUID(), ticket.getCreatorName());
                    return newId;
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Erstellen des Tickets: " + e.getMessage(), e);
            }
            // -1 means the insert failed or returned no key; importTickets and the migrations use
            // it to not count the ticket.
            return -1;
        } else {
            // File ids continue from lastId: with lastId 7 the new ticket gets 8. lastId is never
            // lowered, so ids of deleted or archived tickets are not handed out again.
            int id = dataConfig.getInt("lastId", 0) + 1;
            // The passed object is changed in place, so after import or migrateToFile it carries
            // the new file id instead of its old one.
            ticket.setId(id);
            dataConfig.set("lastId", id);
            // The Ticket object itself goes into dataConfig, and getTicketById later returns this
            // same object.
            dataConfig.set("tickets." + id, ticket);
            // Creator-Stats aktualisieren
            String statsKey = "creator-stats." + ticket.getCreatorUUID().toString();
            // Counts tickets per creator UUID: a creator with count 2 goes to 3, and the stored
            // name becomes the latest one used.
            int current = dataConfig.getInt(statsKey + ".count", 0);
            dataConfig.set(statsKey + ".count", current + 1);
            dataConfig.set(statsKey + ".name",  ticket.getCreatorName());
            // Each created ticket rewrites the whole data file, so migrations and imports write it
            // once per ticket.
            saveDataConfig();
            return id;
        }
    }

    /** Aktualisiert die persistente Ticket-Counter-Statistik eines Spielers (MySQL). */
    private void incrementCreatorStats(UUID creatorUUID, String creatorName) {
        if (!useMySQL) return; // YAML wird direkt in createTicket() behandelt
        // Upsert on creator_uuid: the first ticket inserts count 1, each later one adds 1 and
        // updates the name to the latest spelling.
        String sql = "INSERT INTO ticket_creator_stats (creator_uuid, creator_name, ticket_count)\n"
                + "VALUES (?, ?, 1)\n"
                + "ON DUPLICATE KEY UPDATE\n"
                + "    ticket_count = ticket_count + 1,\n"
                + "    creator_name = VALUES(creator_name)\n";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, creatorUUID.toString());
            ps.setString(2, creatorName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler beim Aktualisieren der Creator-Stats: " + e.getMessage(), e);
        }
    }

    /**
     * Gibt die Top-N Ticket-Ersteller zurück.
     * Format: List<String[]> → [rang, name, count]
     */
    public List<String[]> getTopCreators(int limit) {
        // Each row is {rank, name, count} as strings; an empty list means no stats or a failed
        // query.
        List<String[]> result = new ArrayList<>();
        if (useMySQL) {
            String sql = "SELECT creator_name, ticket_count\n"
                    + "FROM ticket_creator_stats\n"
                    + "ORDER BY ticket_count DESC\n"
                    + "LIMIT ?\n";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // LIMIT takes the caller's value directly as a bind parameter.
                ps.setInt(1, limit);
                ResultSet rs = ps.executeQuery();
                // Ranks are positions in the sorted result, so two creators with equal counts
                // still get different ranks.
                int rank = 1;
                while (rs.next()) {
                    result.add(new String[]{
                            String.valueOf(rank++),
                            rs.getString("creator_name"),
                            String.valueOf(rs.getInt("ticket_count"))
                    });
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Abrufen der Top-Creator: " + e.getMessage(), e);
            }
        } else {
            // No creator-stats section, or no configuration at all, gives an empty list.
            if (dataConfig == null || !dataConfig.contains("creator-stats")) return result;
            // Sortieren nach ticket_count in der In-Memory-Liste
            List<CreatorEntry> entries = new ArrayList<>();
            for (String uuid : dataConfig.getConfigurationSection("creator-stats").getKeys(false)) {
                // Falls back to the UUID as display name when no name was stored.
                String name  = dataConfig.getString("creator-stats." + uuid + ".name", uuid);
                int    count = dataConfig.getInt   ("creator-stats." + uuid + ".count", 0);
                entries.add(new CreatorEntry(name, count));
            }
            // Sorts by count descending; List.sort is stable, so ties stay in the order the
            // section returned their keys.
            entries.sort((a, b) -> Integer.compare(b.count(), a.count()));
            int rank = 1;
            // Takes at most limit entries: with 5 creators and limit 3 only the top three are
            // returned, with 2 creators and limit 10 both.
            for (CreatorEntry e : entries.subList(0, Math.min(limit, entries.size()))) {
                result.add(new String[]{ String.valueOf(rank++), e.name(), String.valueOf(e.count()) });
            }
        }
        return result;
    }

    // ══════════════════════════════════════════════════════════
    //  TICKETS – UPDATE
    // ══════════════════════════════════════════════════════════

    public boolean claimTicket(int ticketId, UUID claimerUUID, String claimerName) {
        // Claiming is refused only for closed tickets; an already claimed or forwarded ticket can
        // be claimed again, which replaces the claimer.
        if (useMySQL) {
            String sql = "UPDATE tickets\n"
                    + "SET status = 'CLAIMED', claimer_uuid = ?, claimer_name = ?,\n"
                    + "    claimed_at = NOW(), player_deleted = FALSE\n"
                    + "WHERE id = ? AND status != 'CLOSED'\n";
            // The status check is part of the UPDATE itself, so no separate read is needed and the
            // row count shows whether the claim applied.
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, claimerUUID.toString());
                ps.setString(2, claimerName);
                ps.setInt   (3, ticketId);
                // True only when a row matched id and non-closed status; an unknown id or a closed
                // ticket gives false.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Claimen des Tickets: " + e.getMessage(), e);
                return false;
            }
        } else {
            // In file mode getTicketById returns the stored object, so the setters below change
            // the in-memory ticket directly.
            Ticket t = getTicketById(ticketId);
            if (t == null || t.getStatus() == TicketStatus.CLOSED) return false;
            t.setStatus(TicketStatus.CLAIMED);
            t.setClaimerUUID(claimerUUID);
            t.setClaimerName(claimerName);
            // File mode stamps the time from the JVM clock, while the SQL branch uses the database
            // server's NOW().
            t.setClaimedAt(new Timestamp(System.currentTimeMillis()));
            t.setPlayerDeleted(false);
            // Writing the object back under its key before saving keeps the configuration entry
            // and the file in step.
            dataConfig.set("tickets." + ticketId, t);
            saveDataConfig();
            return true;
        }
    }

    // A null comment is stored as an empty string in both branches.
    public boolean closeTicket(int ticketId, String closeComment) {
        // Closing only sets status, time and comment; ticket_stats is written by
        // recordClosedTicket, which is a separate call.
        if (useMySQL) {
            // player_deleted wird beim Schließen nicht zurückgesetzt
            String sql = "UPDATE tickets SET status = 'CLOSED', closed_at = NOW(), close_comment = ?\n"
                    + "WHERE id = ? AND status != 'CLOSED'\n";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, closeComment != null ? closeComment : "");
                ps.setInt   (2, ticketId);
                // False for an unknown id or a ticket that is already closed, so closing twice
                // keeps the first close time and comment.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Schließen des Tickets: " + e.getMessage(), e);
                return false;
            }
        } else {
            Ticket t = getTicketById(ticketId);
            // The same refusal as the SQL WHERE clause: nothing changes for an already closed
            // ticket.
            if (t == null || t.getStatus() == TicketStatus.CLOSED) return false;
            t.setStatus(TicketStatus.CLOSED);
            // The close time comes from the JVM clock in file mode.
            t.setClosedAt(new Timestamp(System.currentTimeMillis()));
            t.setCloseComment(closeComment != null ? closeComment : "");
            dataConfig.set("tickets." + ticketId, t);
            saveDataConfig();
            return true;
        }
    }

    /** Markiert ein Ticket als vom Spieler gelöscht (die Zeile bleibt erhalten). */
    public boolean markAsPlayerDeleted(int id) {
        // The flag is set whatever the status; claimTicket and forwardTicket set it back to false.
        if (useMySQL) {
            String sql = "UPDATE tickets SET player_deleted = TRUE WHERE id = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Markieren als gelöscht: " + e.getMessage(), e);
                return false;
            }
        } else {
            Ticket t = getTicketById(id);
            // A missing ticket returns false; otherwise the flag is set and the file saved, even
            // if it was already true.
            if (t == null) return false;
            t.setPlayerDeleted(true);
            dataConfig.set("tickets." + id, t);
            saveDataConfig();
            return true;
        }
    }

    // Priority can be changed in any status, closed included; it is stored as the enum name and
    // read back through TicketPriority.fromString.
    public boolean setTicketPriority(int ticketId, TicketPriority priority) {
        if (useMySQL) {
            String sql = "UPDATE tickets SET priority = ? WHERE id = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, priority.name());
                ps.setInt   (2, ticketId);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Setzen der Priorität: " + e.getMessage(), e);
                return false;
            }
        } else {
            // Returns false only for an unknown id; the priority is replaced and the file
            // rewritten.
            Ticket t = getTicketById(ticketId);
            if (t == null) return false;
            t.setPriority(priority);
            dataConfig.set("tickets." + ticketId, t);
            saveDataConfig();
            return true;
        }
    }

    /** Löscht ein Ticket dauerhaft (hard delete). */
    public boolean deleteTicket(int id) {
        // Only the tickets row is deleted; rows for this id in ticket_comments, ticket_stats and
        // the creator counter stay.
        if (useMySQL) {
            String sql = "DELETE FROM tickets WHERE id = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, id);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                // Errors go through sendError, so online admins see them as well as the log.
                sendError("Fehler beim Löschen des Tickets: " + e.getMessage());
                return false;
            }
        } else {
            // In file mode the comments under "comments.<id>" and lastId stay unchanged when a
            // ticket is removed.
            if (!dataConfig.contains("tickets." + id)) return false;
            dataConfig.set("tickets." + id, null);
            saveDataConfig();
            return true;
        }
    }

    // Forwarding keeps any claimer fields and only sets the target and status, and like claiming
    // it is refused for closed tickets.
    public boolean forwardTicket(int ticketId, UUID toUUID, String toName) {
        if (useMySQL) {
            String sql = "UPDATE tickets\n"
                    + "SET status = 'FORWARDED', forwarded_to_uuid = ?, forwarded_to_name = ?,\n"
                    + "    player_deleted = FALSE\n"
                    + "WHERE id = ? AND status != 'CLOSED'\n";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, toUUID.toString());
                ps.setString(2, toName);
                ps.setInt   (3, ticketId);
                // False when the id is unknown or the ticket is closed.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Weiterleiten des Tickets: " + e.getMessage(), e);
                return false;
            }
        } else {
            Ticket t = getTicketById(ticketId);
            // Same non-closed rule as the SQL branch; the flag reset matches the UPDATE.
            if (t == null || t.getStatus() == TicketStatus.CLOSED) return false;
            t.setStatus(TicketStatus.FORWARDED);
            t.setForwardedToUUID(toUUID);
            t.setForwardedToName(toName);
            t.setPlayerDeleted(false);
            dataConfig.set("tickets." + ticketId, t);
            saveDataConfig();
            return true;
        }
    }

    // ══════════════════════════════════════════════════════════
    //  TICKETS – UPDATE HILFS-FLAGS
    // ══════════════════════════════════════════════════════════

    public void markClaimerNotified(int ticketId) {
        // Errors are only logged and an unknown id does nothing, since the method returns no
        // result.
        if (useMySQL) {
            String sql = "UPDATE tickets SET claimer_notified = TRUE WHERE id = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, ticketId); ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler bei markClaimerNotified: " + e.getMessage(), e);
            }
        } else {
            Ticket t = getTicketById(ticketId);
            // Nothing is saved when the ticket does not exist.
            if (t != null) { t.setClaimerNotified(true); dataConfig.set("tickets." + ticketId, t); saveDataConfig(); }
        }
    }

    // Sets the flag that getUnnotifiedClosedTicketsByPlayer filters on, so a ticket marked here
    // drops out of that list.
    public void markCloseNotified(int ticketId) {
        if (useMySQL) {
            String sql = "UPDATE tickets SET close_notified = TRUE WHERE id = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, ticketId); ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler bei markCloseNotified: " + e.getMessage(), e);
            }
        } else {
            Ticket t = getTicketById(ticketId);
            // An unknown id is ignored; otherwise the flag is stored and the file saved.
            if (t != null) { t.setCloseNotified(true); dataConfig.set("tickets." + ticketId, t); saveDataConfig(); }
        }
    }

    // A rating is accepted once per closed ticket: a second call, an open ticket or an unknown id
    // return false.
    public boolean rateTicket(int ticketId, String rating) {
        if (useMySQL) {
            // Nur schreiben wenn das geschlossene Ticket noch kein Rating hat
            String sql = "UPDATE tickets SET player_rating = ? WHERE id = ? AND status = 'CLOSED' AND player_rating IS NULL";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, rating);
                ps.setInt   (2, ticketId);
                boolean updated = ps.executeUpdate() > 0;
                // Copies the rating into ticket_stats only when the ticket row was updated; if
                // recordClosedTicket never wrote a row for this ticket, that copy changes nothing.
                if (updated) updateStatsRating(ticketId, rating);
                return updated;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler bei rateTicket: " + e.getMessage(), e);
                return false;
            }
        } else {
            Ticket t = getTicketById(ticketId);
            // File mode applies the same three conditions; there is no stats table to update in
            // this branch.
            if (t == null || t.getStatus() != TicketStatus.CLOSED || t.hasRating()) return false;
            t.setPlayerRating(rating);
            dataConfig.set("tickets." + ticketId, t);
            saveDataConfig();
            return true;
        }
    }

    // ══════════════════════════════════════════════════════════
    //  STATISTIKEN (persistent in ticket_stats)
    // ══════════════════════════════════════════════════════════

    /**
     * Schreibt die Daten eines geschlossenen Tickets persistent in ticket_stats.
     *
     * @param ticket     Das geschlossene Ticket
     * @param closerName Name des Schließenden; leer oder null → claimer_name des Tickets
     */
    public void recordClosedTicket(Ticket ticket, String closerName) {
        // File mode keeps no closed-ticket statistics, so this returns without writing.
        if (!useMySQL) return;
        // The recorded closer defaults to the claimer: closerName "" with claimer "Alex" records
        // "Alex" with the claimer's UUID, while closerName "Sam" records "Sam" with a null UUID,
        // so getStaffRatings groups Sam under a separate null-UUID key.
        String effectiveCloser = (closerName != null && !closerName.isEmpty())
                ? closerName : ticket.getClaimerName();
        // UUID nur speichern wenn closerName dem Original-Claimer entspricht
        String effectiveCloserUuid = (effectiveCloser != null
                && effectiveCloser.equals(ticket.getClaimerName())
                && ticket.getClaimerUUID() != null)
                ? ticket.getClaimerUUID().toString() : null;

        // closed_at is set from the server clock at the moment of recording, not from the ticket's
        // own closed time.
        String sql = "INSERT INTO ticket_stats\n"
                + "    (ticket_id, claimer_uuid, claimer_name, creator_uuid, creator_name,\n"
                + "     category, priority, server_name, player_rating, closed_at)\n"
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, NOW())\n"
                + "ON DUPLICATE KEY UPDATE closed_at = closed_at\n"; // alten Eintrag nicht überschreiben
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // The ticket id links the stats row back, which updateStatsRating uses to copy a later
            // rating.
            ps.setInt   (1, ticket.getId());
            ps.setString(2, effectiveCloserUuid);
            ps.setString(3, effectiveCloser);
            ps.setString(4, ticket.getCreatorUUID().toString());
            ps.setString(5, ticket.getCreatorName());
            ps.setString(6, ticket.getCategoryKey());
            ps.setString(7, ticket.getPriority().name());
            ps.setString(8, ticket.getServerName());
            // Usually null at close time; a later rating arrives through rateTicket and
            // updateStatsRating.
            ps.setString(9, ticket.getPlayerRating());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler bei recordClosedTicket: " + e.getMessage(), e);
        }
    }

    // Updates every stats row with this ticket id; when none exists nothing changes and no error
    // is raised.
    private void updateStatsRating(int ticketId, String rating) {
        String sql = "UPDATE ticket_stats SET player_rating = ? WHERE ticket_id = ?";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, rating);
            ps.setInt   (2, ticketId);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler bei updateStatsRating: " + e.getMessage(), e);
        }
    }

    /**
     * Gibt pro Staff-Member die Bewertungs-Statistik zurück.
     * Reihenfolge: meiste geschlossene Tickets zuerst.
     */
    public List<String[]> getStaffRatings() {
        // Each row is {name, thumbs up, thumbs down, total closed, approval}; file mode always
        // returns an empty list.
        List<String[]> result = new ArrayList<>();
        if (!useMySQL) return result;
        // Each SUM counts matching rows because a true comparison is 1 and false 0; a NULL rating
        // compares as NULL and adds nothing.
        String sql = "SELECT\n"
                + "    claimer_name,\n"
                + "    SUM(player_rating = 'THUMBS_UP')   AS thumbs_up,\n"
                + "    SUM(player_rating = 'THUMBS_DOWN') AS thumbs_down,\n"
                + "    COUNT(*)                            AS total_closed\n"
                + "FROM ticket_stats\n"
                + "WHERE claimer_name IS NOT NULL\n"
                + "GROUP BY claimer_uuid, claimer_name\n"
                + "ORDER BY total_closed DESC\n";
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                // getInt turns a NULL sum, as for a group whose ratings are all NULL, into 0.
                int up    = rs.getInt("thumbs_up");
                int down  = rs.getInt("thumbs_down");
                int total = rs.getInt("total_closed");
                int rated = up + down;
                // Approval is thumbs up out of rated tickets: 7 up and 3 down give 70%, and with
                // no ratings the text is "–" instead of dividing by zero.
                String percent = rated > 0 ? Math.round(up * 100.0 / rated) + "%" : "–";
                result.add(new String[]{
                        rs.getString("claimer_name"),
                        String.valueOf(up),
                        String.valueOf(down),
                        String.valueOf(total),
                        percent
                });
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler bei getStaffRatings: " + e.getMessage(), e);
        }
        return result;
    }

    // ══════════════════════════════════════════════════════════
    //  PENDING TELEPORTS
    // ══════════════════════════════════════════════════════════

    /** Speichert einen ausstehenden Teleport für einen Spieler. */
    public void setPendingTeleport(UUID playerUUID, String world,
                                   double x, double y, double z, float yaw, float pitch) {
        // Pending teleports exist only in MySQL; in file mode the call is dropped.
        if (!useMySQL) return;
        // Upsert on player_uuid: a second call for the same player replaces the location and
        // resets created_at.
        String sql = "INSERT INTO ticket_pending_teleport\n"
                + "    (player_uuid, world, x, y, z, yaw, pitch)\n"
                + "VALUES (?, ?, ?, ?, ?, ?, ?)\n"
                + "ON DUPLICATE KEY UPDATE\n"
                + "    world = VALUES(world), x = VALUES(x), y = VALUES(y),\n"
                + "    z = VALUES(z), yaw = VALUES(yaw), pitch = VALUES(pitch),\n"
                + "    created_at = CURRENT_TIMESTAMP\n";
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerUUID.toString());
            ps.setString(2, world);
            ps.setDouble(3, x);
            ps.setDouble(4, y);
            ps.setDouble(5, z);
            ps.setFloat (6, yaw);
            ps.setFloat (7, pitch);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler bei setPendingTeleport: " + e.getMessage(), e);
        }
    }

    /**
     * Gibt den ausstehenden Teleport zurück und löscht ihn danach.
     * Gibt null zurück wenn kein ausstehender Teleport vorhanden ist.
     */
    public PendingTeleport consumePendingTeleport(UUID playerUUID) {
        // Returns null in file mode, when no teleport is stored, and on a SQL error.
        if (!useMySQL) return null;
        String selectSql = "SELECT * FROM ticket_pending_teleport WHERE player_uuid = ?";
        String deleteSql = "DELETE FROM ticket_pending_teleport WHERE player_uuid = ?";
        // Both statements run on the same connection, one after the other without a transaction.
        try (Connection conn = getConnection()) {
            try (PreparedStatement sel = conn.prepareStatement(selectSql)) {
                sel.setString(1, playerUUID.toString());
                ResultSet rs = sel.executeQuery();
                // No stored row for this player returns null before any delete runs.
                if (!rs.next()) return null;
                PendingTeleport pt = new PendingTeleport(
                        rs.getString("world"), rs.getDouble("x"), rs.getDouble("y"),
                        rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"));
                // The row is deleted after being read, so a second consume for the same player
                // returns null.
                try (PreparedStatement del = conn.prepareStatement(deleteSql)) {
                    del.setString(1, playerUUID.toString());
                    del.executeUpdate();
                }
                return pt;
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Fehler bei consumePendingTeleport: " + e.getMessage(), e);
        }
        return null;
    }

    /** Datencontainer für einen ausstehenden Teleport. */
    public record PendingTeleport(String world, double x, double y, double z,
                                        float yaw, float pitch) {}

    // ══════════════════════════════════════════════════════════
    //  KOMMENTARE
    // ══════════════════════════════════════════════════════════

    public boolean addComment(TicketComment comment) {
        // The SQL branch lets the database fill created_at and ignores the comment's own
        // timestamp.
        if (useMySQL) {
            String sql = "INSERT INTO ticket_comments (ticket_id, author_uuid, author_name, message)\n"
                    + "VALUES (?, ?, ?, ?)\n";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt   (1, comment.getTicketId());
                ps.setString(2, comment.getAuthorUUID().toString());
                ps.setString(3, comment.getAuthorName());
                ps.setString(4, comment.getMessage());
                // True when the row was inserted; errors are logged and give false.
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Speichern des Kommentars: " + e.getMessage(), e);
                return false;
            }
        } else {
            // Comments are numbered per ticket from "count": with count 2 the new one is stored
            // under index 2 and count becomes 3.
            int index = dataConfig.getInt("comments." + comment.getTicketId() + ".count", 0);
            String base = "comments." + comment.getTicketId() + "." + index + ".";
            dataConfig.set(base + "authorUUID", comment.getAuthorUUID().toString());
            dataConfig.set(base + "authorName", comment.getAuthorName());
            dataConfig.set(base + "message",    comment.getMessage());
            // Stored as epoch milliseconds; a comment without a time gets the current one.
            dataConfig.set(base + "createdAt",  comment.getCreatedAt() != null ? comment.getCreatedAt().getTime() : System.currentTimeMillis());
            dataConfig.set("comments." + comment.getTicketId() + ".count", index + 1);
            saveDataConfig();
            return true;
        }
    }

    public List<TicketComment> getComments(int ticketId) {
        List<TicketComment> list = new ArrayList<>();
        if (useMySQL) {
            // Oldest first, by the created_at the database assigned on insert.
            String sql = "SELECT * FROM ticket_comments WHERE ticket_id = ? ORDER BY created_at ASC";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, ticketId);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    TicketComment c = new TicketComment();
                    c.setId(rs.getInt("id")); c.setTicketId(rs.getInt("ticket_id"));
                    // The author UUID must be a valid UUID string, since UUID.fromString is called
                    // on it directly.
                    c.setAuthorUUID(UUID.fromString(rs.getString("author_uuid")));
                    c.setAuthorName(rs.getString("author_name")); c.setMessage(rs.getString("message"));
                    c.setCreatedAt(rs.getTimestamp("created_at"));
                    list.add(c);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Laden der Kommentare: " + e.getMessage(), e);
            }
        } else {
            // A ticket with no comments section returns an empty list.
            if (!dataConfig.contains("comments." + ticketId)) return list;
            int count = dataConfig.getInt("comments." + ticketId + ".count", 0);
            // Walks indexes 0 to count-1 and skips any index without a message, so gaps do not
            // stop the loop.
            for (int i = 0; i < count; i++) {
                String base = "comments." + ticketId + "." + i + ".";
                if (dataConfig.contains(base + "message")) {
                    TicketComment c = new TicketComment();
                    c.setTicketId(ticketId);
                    c.setAuthorUUID(UUID.fromString(dataConfig.getString(base + "authorUUID")));
                    c.setAuthorName(dataConfig.getString(base + "authorName"));
                    c.setMessage(dataConfig.getString(base + "message"));
                    // A missing createdAt falls back to the current time, so such comments show
                    // the moment they were read.
                    long ts = dataConfig.getLong(base + "createdAt", System.currentTimeMillis());
                    c.setCreatedAt(new Timestamp(ts));
                    list.add(c);
                }
            }
        }
        return list;
    }

    // ══════════════════════════════════════════════════════════
    //  PENDING NOTIFICATIONS
    // ══════════════════════════════════════════════════════════

    public void addPendingNotification(UUID playerUUID, String rawMessage) {
        // SQL rows keep their insert time, which getPendingNotifications sorts by.
        if (useMySQL) {
            String sql = "INSERT INTO ticket_pending_notifications (player_uuid, message) VALUES (?, ?)";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUUID.toString());
                ps.setString(2, rawMessage);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Speichern der Pending-Notification: " + e.getMessage(), e);
            }
        } else {
            // File mode keeps a string list per player: with two stored messages the new one
            // becomes the third.
            String path = "pending_notifications." + playerUUID;
            // getStringList gives an empty list when the path is absent, so the first message
            // needs no special case.
            List<String> existing = dataConfig.getStringList(path);
            existing.add(rawMessage);
            dataConfig.set(path, existing);
            saveDataConfig();
        }
    }

    // Reading does not remove anything; clearPendingNotifications deletes a player's messages
    // separately.
    public List<String> getPendingNotifications(UUID playerUUID) {
        List<String> messages = new ArrayList<>();
        if (useMySQL) {
            String sql = "SELECT message FROM ticket_pending_notifications WHERE player_uuid = ? ORDER BY created_at ASC";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUUID.toString());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) messages.add(rs.getString("message"));
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Laden der Pending-Notifications: " + e.getMessage(), e);
            }
        } else {
            // File mode returns the stored list in insertion order.
            messages = dataConfig.getStringList("pending_notifications." + playerUUID);
        }
        return messages;
    }

    // Removes every pending message of the player, not just those read before.
    public void clearPendingNotifications(UUID playerUUID) {
        if (useMySQL) {
            String sql = "DELETE FROM ticket_pending_notifications WHERE player_uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerUUID.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Löschen der Pending-Notifications: " + e.getMessage(), e);
            }
        } else {
            // Setting the path to null removes the player's list from the file.
            dataConfig.set("pending_notifications." + playerUUID, null);
            saveDataConfig();
        }
    }

    // ══════════════════════════════════════════════════════════
    //  BLACKLIST
    // ══════════════════════════════════════════════════════════

    public boolean isBlacklisted(UUID uuid) {
        // A SQL error returns false, so the player is then treated as not blacklisted.
        if (useMySQL) {
            String sql = "SELECT COUNT(*) FROM ticket_blacklist WHERE uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                return rs.next() && rs.getInt(1) > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler bei isBlacklisted: " + e.getMessage(), e);
                return false;
            }
        } else {
            // File mode checks only whether the player's key exists.
            return dataConfig.contains("blacklist." + uuid.toString());
        }
    }

    // The reason is stored as an empty string when null in both branches.
    public boolean addBlacklist(UUID uuid, String playerName, String reason, String bannedBy) {
        if (useMySQL) {
            // INSERT IGNORE skips a player who is already listed: 0 rows are affected, the method
            // returns false and the first reason and banner are kept.
            String sql = "INSERT IGNORE INTO ticket_blacklist (uuid, player_name, reason, banned_by) VALUES (?, ?, ?, ?)";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString()); ps.setString(2, playerName);
                ps.setString(3, reason != null ? reason : "");
                ps.setString(4, bannedBy);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler bei addBlacklist: " + e.getMessage(), e);
                return false;
            }
        } else {
            // Unlike the SQL branch, file mode overwrites an existing entry and always returns
            // true.
            String base = "blacklist." + uuid.toString() + ".";
            dataConfig.set(base + "playerName", playerName);
            dataConfig.set(base + "reason",     reason != null ? reason : "");
            dataConfig.set(base + "bannedBy",   bannedBy);
            // The ban time is stored as epoch milliseconds.
            dataConfig.set(base + "bannedAt",   System.currentTimeMillis());
            saveDataConfig();
            return true;
        }
    }

    public boolean removeBlacklist(UUID uuid) {
        if (useMySQL) {
            // False when the player was not listed.
            String sql = "DELETE FROM ticket_blacklist WHERE uuid = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler bei removeBlacklist: " + e.getMessage(), e);
                return false;
            }
        } else {
            // A missing entry returns false without saving.
            if (!dataConfig.contains("blacklist." + uuid.toString())) return false;
            dataConfig.set("blacklist." + uuid.toString(), null);
            saveDataConfig();
            return true;
        }
    }

    // Each row is {uuid, name, reason, banned by, banned at}; the SQL branch sorts newest first.
    public List<String[]> getBlacklist() {
        List<String[]> list = new ArrayList<>();
        if (useMySQL) {
            String sql = "SELECT uuid, player_name, reason, banned_by, banned_at FROM ticket_blacklist ORDER BY banned_at DESC";
            try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    list.add(new String[]{ rs.getString("uuid"), rs.getString("player_name"),
                            rs.getString("reason"), rs.getString("banned_by"),
                            rs.getTimestamp("banned_at").toString() });
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler bei getBlacklist: " + e.getMessage(), e);
            }
        } else {
            if (!dataConfig.contains("blacklist")) return list;
            for (String uuid : dataConfig.getConfigurationSection("blacklist").getKeys(false)) {
                String base = "blacklist." + uuid + ".";
                // Missing fields default to "?", "" and 0.
                list.add(new String[]{ uuid, dataConfig.getString(base + "playerName", "?"),
                        dataConfig.getString(base + "reason", ""), dataConfig.getString(base + "bannedBy", "?"),
                        String.valueOf(dataConfig.getLong(base + "bannedAt", 0)) });
            }
        }
        return list;
    }

    // ══════════════════════════════════════════════════════════
    //  TICKETS – QUERY
    // ══════════════════════════════════════════════════════════

    public List<Ticket> getUnnotifiedClosedTicketsByPlayer(UUID uuid) {
        // Finds the player's closed tickets whose close_notified flag is still false;
        // markCloseNotified removes a ticket from this list.
        List<Ticket> list = new ArrayList<>();
        if (useMySQL) {
            String sql = "SELECT * FROM tickets WHERE creator_uuid = ? AND status = 'CLOSED' AND close_notified = 0";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) list.add(mapRow(rs));
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Abrufen der Tickets: " + e.getMessage(), e);
            }
        } else {
            if (!dataConfig.contains("tickets")) return list;
            for (String key : dataConfig.getConfigurationSection("tickets").getKeys(false)) {
                Ticket t = (Ticket) dataConfig.get("tickets." + key);
                // Same three conditions as the SQL query, checked on each stored ticket.
                if (t != null && uuid.equals(t.getCreatorUUID())
                        && t.getStatus() == TicketStatus.CLOSED && !t.isCloseNotified()) list.add(t);
            }
        }
        return list;
    }

    // Returns tickets whose status is any of the given ones; with no status given the list is
    // empty and no query runs.
    public List<Ticket> getTicketsByStatus(TicketStatus... statuses) {
        List<Ticket> list = new ArrayList<>();
        if (statuses.length == 0) return list;
        if (useMySQL) {
            // One placeholder per status: three statuses give "?,?,?", then each is bound by its
            // enum name.
            StringBuilder ph = new StringBuilder("?");
            for (int i = 1; i < statuses.length; i++) ph.append(",?");
            // The SQL branch orders by creation time; file mode returns tickets in the section's
            // key order.
            String sql = "SELECT * FROM tickets WHERE status IN (" + ph + ") ORDER BY created_at ASC";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < statuses.length; i++) ps.setString(i + 1, statuses[i].name());
                ResultSet rs = ps.executeQuery();
                while (rs.next()) list.add(mapRow(rs));
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Abrufen der Tickets: " + e.getMessage(), e);
            }
        } else {
            if (!dataConfig.contains("tickets")) return list;
            for (String key : dataConfig.getConfigurationSection("tickets").getKeys(false)) {
                Ticket t = (Ticket) dataConfig.get("tickets." + key);
                // Stops at the first matching status so a ticket is added at most once even if a
                // status is repeated.
                for (TicketStatus status : statuses) {
                    if (t != null && t.getStatus() == status) { list.add(t); break; }
                }
            }
        }
        return list;
    }

    // Returns every live ticket whatever its status; archived and deleted ones are gone from both
    // stores.
    public List<Ticket> getAllTickets() {
        List<Ticket> list = new ArrayList<>();
        if (useMySQL) {
            try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT * FROM tickets");
                while (rs.next()) list.add(mapRow(rs));
            } catch (SQLException e) {
                // Errors are shown to admins through sendError and leave the list empty.
                sendError("Fehler beim Abrufen aller Tickets: " + e.getMessage());
            }
        } else {
            if (!dataConfig.contains("tickets")) return list;
            for (String key : dataConfig.getConfigurationSection("tickets").getKeys(false)) {
                Ticket t = (Ticket) dataConfig.get("tickets." + key);
                if (t != null) list.add(t);
            }
        }
        return list;
    }

    // Null for an unknown id or on a SQL error.
    public Ticket getTicketById(int id) {
        if (useMySQL) {
            String sql = "SELECT * FROM tickets WHERE id = ?";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) return mapRow(rs);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Abrufen des Tickets: " + e.getMessage(), e);
            }
            return null;
        } else {
            // File mode returns the stored object itself, so changes made to it by a caller sit in
            // memory until the next saveDataConfig.
            return dataConfig.contains("tickets." + id) ? (Ticket) dataConfig.get("tickets." + id) : null;
        }
    }

    // Counts only OPEN tickets, not claimed or forwarded ones.
    public int countOpenTickets() {
        if (useMySQL) {
            String sql = "SELECT COUNT(*) FROM tickets WHERE status = 'OPEN'";
            try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) return rs.getInt(1);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Zählen der Tickets: " + e.getMessage(), e);
            }
            return 0;
        } else {
            int count = 0;
            if (dataConfig.contains("tickets")) {
                for (String key : dataConfig.getConfigurationSection("tickets").getKeys(false)) {
                    Ticket t = (Ticket) dataConfig.get("tickets." + key);
                    if (t != null && t.getStatus() == TicketStatus.OPEN) count++;
                }
            }
            return count;
        }
    }

    // Counts a player's tickets that are not closed: OPEN, CLAIMED and FORWARDED together.
    public int countOpenTicketsByPlayer(UUID uuid) {
        if (useMySQL) {
            // Returns 0 on error as well as when the player has none.
            String sql = "SELECT COUNT(*) FROM tickets WHERE creator_uuid = ? AND status IN ('OPEN', 'CLAIMED', 'FORWARDED')";
            try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ResultSet rs = ps.executeQuery();
                if (rs.next()) return rs.getInt(1);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler: " + e.getMessage(), e);
            }
            return 0;
        } else {
            int count = 0;
            if (dataConfig.contains("tickets")) {
                for (String key : dataConfig.getConfigurationSection("tickets").getKeys(false)) {
                    Ticket t = (Ticket) dataConfig.get("tickets." + key);
                    if (t != null && uuid.equals(t.getCreatorUUID())
                            && (t.getStatus() == TicketStatus.OPEN || t.getStatus() == TicketStatus.CLAIMED || t.getStatus() == TicketStatus.FORWARDED)) count++;
                }
            }
            return count;
        }
    }

    // ══════════════════════════════════════════════════════════
    //  ARCHIVIEREN
    // ══════════════════════════════════════════════════════════

    public int archiveClosedTickets() {
        // Moves every closed ticket into the JSON archive file and then removes it from the live
        // store; returns how many were removed.
        List<Ticket> all = getAllTickets();
        List<Ticket> toArchive = new ArrayList<>();
        for (Ticket t : all) if (t.getStatus() == TicketStatus.CLOSED) toArchive.add(t);
        // No closed tickets means no file access at all.
        if (toArchive.isEmpty()) return 0;
        // The archive name is always taken inside the data folder.
        File archiveFile = new File(plugin.getDataFolder(), archiveFileName);
        JSONArray arr = new JSONArray();
        if (archiveFile.exists()) {
            try (FileReader fr = new FileReader(archiveFile)) {
                Object parsed = new JSONParser().parse(fr);
                // Existing archive entries are read in first and the new ones appended, because
                // the file is rewritten as a whole. An archive that can't be read as an array
                // stops the run, so its entries are not overwritten.
                arr.addAll((JSONArray) parsed);
            } catch (Exception e) { sendError("Konnte " + archiveFileName + " nicht lesen: " + e); return 0; }
        }
        // New entries are appended after the existing ones, in getAllTickets order.
        for (Ticket t : toArchive) arr.add(ticketToJson(t));
        // The archive is written completely before anything is deleted, so a failed write returns
        // 0 with every ticket still in the live store.
        try (FileWriter fw = new FileWriter(archiveFile)) { fw.write(arr.toJSONString()); }
        catch (Exception e) { sendError("Fehler beim Archivieren: " + e.getMessage()); return 0; }

        int removed = 0;
        if (useMySQL) {
            // Die Archivdatei enthält bereits alle geschlossenen Tickets –
            // Zeile komplett aus der DB entfernen
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM tickets WHERE id = ?")) {
                // Deletes one by one on a prepared statement; if one fails the rest stay, and
                // removed reports only those deleted before the error.
                for (Ticket t : toArchive) {
                    ps.setInt(1, t.getId());
                    ps.executeUpdate();
                    removed++;
                }
            } catch (Exception e) { sendError("Fehler beim Entfernen archivierter Tickets: " + e.getMessage()); }
        } else {
            // Comments under "comments.<id>" are not removed with the tickets.
            for (Ticket t : toArchive) {
                dataConfig.set("tickets." + t.getId(), null);
                removed++;
            }
            // One save covers all removed tickets.
            saveDataConfig();
        }
        return removed;
    }

    // ══════════════════════════════════════════════════════════
    //  STATISTIKEN
    // ══════════════════════════════════════════════════════════

    public TicketStats getTicketStats() {
        // Live counts come from getAllTickets, so archived tickets are missing from status counts
        // and the per-player and per-server maps.
        List<Ticket> all = getAllTickets();
        int open = 0, claimed = 0, forwarded = 0, closedLive = 0;
        Map<String, Integer> byPlayer = new HashMap<>();
        Map<String, Integer> byServer = new HashMap<>();
        for (Ticket t : all) {
            switch (t.getStatus()) {
                case OPEN      -> open++;
                case CLAIMED   -> claimed++;
                case FORWARDED -> forwarded++;
                case CLOSED    -> closedLive++;
            }
            // Tickets are grouped by creator name and server name; two players with the same name
            // share a bucket.
            byPlayer.merge(t.getCreatorName(), 1, Integer::sum);
            byServer.merge(t.getServerName(),  1, Integer::sum);
        }

        // Persistente Stats aus ticket_stats laden
        int thumbsUp = 0, thumbsDown = 0;
        // Starts with the live closed count; in MySQL it is replaced by the row count of
        // ticket_stats, which includes archived tickets. For example 2 closed live tickets and 10
        // stats rows give closed = 10.
        int totalClosedEver = closedLive;
        if (useMySQL) {
            String sql = "SELECT\n"
                    + "    COUNT(*)                            AS total,\n"
                    + "    SUM(player_rating = 'THUMBS_UP')   AS up,\n"
                    + "    SUM(player_rating = 'THUMBS_DOWN') AS down\n"
                    + "FROM ticket_stats\n";
            try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    // On an empty ticket_stats the sums are NULL and getInt makes them 0.
                    totalClosedEver = rs.getInt("total");
                    thumbsUp        = rs.getInt("up");
                    thumbsDown      = rs.getInt("down");
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Fehler beim Laden der persistenten Stats: " + e.getMessage(), e);
                // Fallback: Live-Tabelle verwenden
                for (Ticket t : all) {
                    if ("THUMBS_UP".equals(t.getPlayerRating()))   thumbsUp++;
                    if ("THUMBS_DOWN".equals(t.getPlayerRating())) thumbsDown++;
                }
            }
        } else {
            // File mode has only live tickets, so ratings of archived tickets are not counted.
            for (Ticket t : all) {
                if ("THUMBS_UP".equals(t.getPlayerRating()))   thumbsUp++;
                if ("THUMBS_DOWN".equals(t.getPlayerRating())) thumbsDown++;
            }
        }

        // total is the number of live tickets, while closed can include tickets no longer in the
        // live store.
        return new TicketStats(all.size(), open, totalClosedEver, forwarded,
                thumbsUp, thumbsDown, byPlayer, byServer);
    }

    // Value holder for getTicketStats; closed is the all-time count in MySQL and the live count
    // otherwise, and the two maps are handed over without copying.
    public static class TicketStats {
        public final int total, open, closed, forwarded, thumbsUp, thumbsDown;
        public final Map<String, Integer> byPlayer;
        public final Map<String, Integer> byServer;
        public TicketStats(int total, int open, int closed, int forwarded,
                    int thumbsUp, int thumbsDown,
                    Map<String, Integer> byPlayer, Map<String, Integer> byServer) {
            this.total = total; this.open = open; this.closed = closed;
            this.forwarded = forwarded; this.thumbsUp = thumbsUp; this.thumbsDown = thumbsDown;
            this.byPlayer = byPlayer; this.byServer = byServer;
        }
    }

    // ══════════════════════════════════════════════════════════
    //  IMPORT / EXPORT
    // ══════════════════════════════════════════════════════════

    public int exportTickets(File exportFile) {
        // Writes all live tickets as one JSON array, the same format the archive and the JSON data
        // file use.
        List<Ticket> tickets = getAllTickets();
        JSONArray arr = new JSONArray();
        for (Ticket t : tickets) arr.add(ticketToJson(t));
        // Returns how many tickets were written; an IO error returns 0.
        try (FileWriter fw = new FileWriter(exportFile)) { fw.write(arr.toJSONString()); return tickets.size(); }
        catch (IOException e) { sendError("Fehler beim Export: " + e.getMessage()); return 0; }
    }

    // Every parsed ticket goes through createTicket, so each one gets a new id from the current
    // store and the creator counter rises; the id in the file is discarded.
    public int importTickets(File importFile) {
        int imported = 0;
        try (FileReader fr = new FileReader(importFile)) {
            // A top-level value that is not an array throws, which lands in the catch and returns
            // the count so far.
            JSONArray arr = (JSONArray) new JSONParser().parse(fr);
            for (Object o : arr) {
                Ticket t = ticketFromJson((JSONObject) o);
                // Entries that cannot be parsed come back null and are skipped; only inserts that
                // returned an id are counted.
                if (t != null && createTicket(t) != -1) imported++;
            }
        } catch (Exception e) { sendError("Fehler beim Import: " + e.getMessage()); }
        return imported;
    }

    // Copies file tickets into MySQL; afterwards useMySQL is false again, so the manager keeps
    // reading and writing the file, and the pool stays open until disconnect.
    public int migrateToMySQL() {
        if (useMySQL || dataConfig == null) return 0;
        int migrated = 0;
        try {
            // File mode never opened the pool, so it is opened here from the mysql.* settings.
            if (dataSource == null) openPool();
            // Only tickets are copied; comments, notifications, blacklist and creator stats in the
            // file are not.
            for (String key : dataConfig.getConfigurationSection("tickets").getKeys(false)) {
                Ticket t = (Ticket) dataConfig.get("tickets." + key);
                // useMySQL is switched on only around the createTicket call so that call takes the
                // SQL branch, then switched back. Each ticket gets a new auto-increment id.
                if (t != null) { useMySQL = true; int id = createTicket(t); useMySQL = false; if (id != -1) migrated++; }
            }
        } catch (Exception e) { plugin.getLogger().severe("Fehler bei Migration zu MySQL: " + e.getMessage()); }
        return migrated;
    }

    // Copies all MySQL tickets into the file store; afterwards useMySQL is true again, so the
    // manager keeps using MySQL.
    public int migrateToFile() {
        if (!useMySQL) return 0;
        // MySQL mode never loaded the data file, so the configured one is loaded first.
        if (dataConfig == null) { useMySQL = false; loadDataFile(); useMySQL = true; }
        int migrated = 0;
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT * FROM tickets");
            while (rs.next()) {
                // A row that cannot be mapped throws and ends the loop through the catch; the
                // tickets copied before stay in the file.
                Ticket t = mapRow(rs);
                // This is the inverse switch: createTicket writes into dataConfig, so file ids
                // continue from the file's lastId instead of keeping the database ids. The result
                // set stays open on conn while each ticket is written.
                if (t != null) { useMySQL = false; int id = createTicket(t); useMySQL = true; if (id != -1) migrated++; }
            }
        } catch (Exception e) { plugin.getLogger().severe("Fehler bei Migration zu Datei: " + e.getMessage()); }
        return migrated;
    }

    // ══════════════════════════════════════════════════════════
    //  INTERNE HILFSMETHODEN
    // ══════════════════════════════════════════════════════════

    private Ticket mapRow(ResultSet rs) throws SQLException {
        // Required columns are read directly: a NULL creator UUID or an unknown status name throws
        // and ends the caller's loop in its catch.
        Ticket t = new Ticket();
        t.setId          (rs.getInt   ("id"));
        t.setCreatorUUID (UUID.fromString(rs.getString("creator_uuid")));
        t.setCreatorName (rs.getString("creator_name"));
        t.setMessage     (rs.getString("message"));
        t.setWorldName   (rs.getString("world"));
        t.setX           (rs.getDouble("x"));
        t.setY           (rs.getDouble("y"));
        t.setZ           (rs.getDouble("z"));
        t.setYaw         (rs.getFloat ("yaw"));
        t.setPitch       (rs.getFloat ("pitch"));
        // TicketStatus.valueOf needs the exact enum name as stored, such as OPEN or CLOSED.
        t.setStatus      (TicketStatus.valueOf(rs.getString("status")));
        t.setCreatedAt   (rs.getTimestamp("created_at"));
        t.setClaimedAt   (rs.getTimestamp("claimed_at"));
        t.setClosedAt    (rs.getTimestamp("closed_at"));
        // Nullable text columns go through safeReadColumn, which skips nulls and missing columns
        // so the Ticket keeps its own defaults.
        safeReadColumn(rs, "close_comment",      v -> t.setCloseComment(v));
        safeReadColumn(rs, "claimer_uuid",       v -> t.setClaimerUUID(UUID.fromString(v)));
        safeReadColumn(rs, "claimer_name",       v -> t.setClaimerName(v));
        safeReadColumn(rs, "forwarded_to_uuid",  v -> t.setForwardedToUUID(UUID.fromString(v)));
        safeReadColumn(rs, "forwarded_to_name",  v -> t.setForwardedToName(v));
        // player_deleted: BOOLEAN direkt mappen
        try { t.setPlayerDeleted(rs.getBoolean("player_deleted")); } catch (SQLException ignored) {}
        // New fields (graceful when column not yet migrated)
        try { t.setCategoryKey(rs.getString("category")); } catch (SQLException ignored) {}
        // Each optional column is read in its own try, so a column missing from an older table
        // skips only that field.
        try { t.setPriority(TicketPriority.fromString(rs.getString("priority"))); } catch (SQLException ignored) {}
        try { t.setPlayerRating(rs.getString("player_rating")); } catch (SQLException ignored) {}
        // getBoolean maps a NULL column to false.
        try { t.setClaimerNotified(rs.getBoolean("claimer_notified")); } catch (SQLException ignored) {}
        try { t.setCloseNotified(rs.getBoolean("close_notified")); } catch (SQLException ignored) {}
        try { t.setServerName(rs.getString("server_name")); } catch (SQLException ignored) {}

        return t;
    }

    // Callback for safeReadColumn that takes the column's string value; mapRow passes setters as
    // lambdas.
    @FunctionalInterface private interface StringConsumer { void accept(String value); }

    // Calls the consumer only for non-null values; a failed read of the column is ignored and the
    // field stays unset.
    private void safeReadColumn(ResultSet rs, String col, StringConsumer consumer) {
        try { String v = rs.getString(col); if (v != null) consumer.accept(v); } catch (SQLException ignored) {}
    }

    // Builds the JSON form used by the data file, export and archive, and read back by
    // ticketFromJson.
    private JSONObject ticketToJson(Ticket t) {
        JSONObject obj = new JSONObject();
        obj.put("id",           t.getId());
        obj.put("creatorUUID",  t.getCreatorUUID().toString());
        obj.put("creatorName",  t.getCreatorName());
        obj.put("message",      t.getMessage());
        obj.put("world",        t.getWorldName());
        obj.put("x",            t.getX());
        obj.put("y",            t.getY());
        obj.put("z",            t.getZ());
        obj.put("yaw",          t.getYaw());
        obj.put("pitch",        t.getPitch());
        obj.put("status",       t.getStatus().name());
        // Timestamps become epoch milliseconds; absent ones are written as JSON null so the key is
        // still present.
        obj.put("createdAt",    t.getCreatedAt() != null ? t.getCreatedAt().getTime() : null);
        obj.put("claimedAt",    t.getClaimedAt() != null ? t.getClaimedAt().getTime() : null);
        obj.put("closedAt",     t.getClosedAt()  != null ? t.getClosedAt().getTime()  : null);
        //  UUID-Felder
        if (t.getClaimerUUID()      != null) obj.put("claimerUUID",      t.getClaimerUUID().toString());
        if (t.getClaimerName()      != null) obj.put("claimerName",      t.getClaimerName());
        if (t.getForwardedToUUID()  != null) obj.put("forwardedToUUID", t.getForwardedToUUID().toString());
        if (t.getForwardedToName()  != null) obj.put("forwardedToName",  t.getForwardedToName());
        if (t.getCloseComment()     != null) obj.put("closeComment",     t.getCloseComment());
        obj.put("playerDeleted", t.isPlayerDeleted());
        // category, priority and serverName are always written; getPriority must be non-null here.
        obj.put("category",      t.getCategoryKey());
        obj.put("priority",      t.getPriority().name());
        if (t.getPlayerRating()  != null) obj.put("playerRating", t.getPlayerRating());
        obj.put("claimerNotified", t.isClaimerNotified());
        obj.put("closeNotified",   t.isCloseNotified());
        obj.put("serverName",    t.getServerName());
        return obj;
    }

    // Returns null instead of throwing for any entry that cannot be read, which callers use to
    // skip it.
    private Ticket ticketFromJson(JSONObject obj) {
        try {
            Ticket t = new Ticket();
            // json-simple parses whole numbers as Long and numbers with a fraction as Double,
            // which these casts rely on; id 12 arrives as Long 12 and becomes int 12.
            t.setId         (((Long)   obj.get("id")).intValue());
            t.setCreatorUUID(UUID.fromString((String) obj.get("creatorUUID")));
            t.setCreatorName((String)  obj.get("creatorName"));
            t.setMessage    ((String)  obj.get("message"));
            t.setWorldName  ((String)  obj.get("world"));
            // Coordinates must have been written with a fraction: 5.0 arrives as Double, while a
            // bare 5 arrives as Long and makes the cast throw, so the whole ticket is skipped.
            t.setX  ((Double)obj.get("x"));
            t.setY  ((Double)obj.get("y"));
            t.setZ  ((Double)obj.get("z"));
            t.setYaw  (((Double)obj.get("yaw"))  .floatValue());
            t.setPitch(((Double)obj.get("pitch")).floatValue());
            // The status must match an enum name exactly, otherwise the entry is skipped.
            t.setStatus(TicketStatus.valueOf((String) obj.get("status")));
            // Timestamps are optional and are read back from epoch milliseconds.
            if (obj.get("createdAt") != null) t.setCreatedAt(new Timestamp(((Long) obj.get("createdAt")).longValue()));
            if (obj.get("claimedAt") != null) t.setClaimedAt(new Timestamp(((Long) obj.get("claimedAt")).longValue()));
            if (obj.get("closedAt")  != null) t.setClosedAt (new Timestamp(((Long) obj.get("closedAt")) .longValue()));
            //  UUID-Felder
            if (obj.get("claimerUUID")      != null) t.setClaimerUUID     (UUID.fromString((String) obj.get("claimerUUID")));
            if (obj.get("claimerName")      != null) t.setClaimerName     ((String)  obj.get("claimerName"));
            if (obj.get("forwardedToUUID")  != null) t.setForwardedToUUID (UUID.fromString((String) obj.get("forwardedToUUID")));
            if (obj.get("forwardedToName")  != null) t.setForwardedToName ((String)  obj.get("forwardedToName"));
            if (obj.get("closeComment")     != null) t.setCloseComment    ((String)  obj.get("closeComment"));
            // Fields missing from older files keep the Ticket's defaults.
            if (obj.containsKey("playerDeleted")) t.setPlayerDeleted     ((Boolean) obj.get("playerDeleted"));
            if (obj.containsKey("category"))      t.setCategoryKey       ((String)  obj.get("category"));
            if (obj.containsKey("priority"))      t.setPriority          (TicketPriority.fromString((String) obj.get("priority")));
            if (obj.containsKey("playerRating"))  t.setPlayerRating      ((String)  obj.get("playerRating"));
            if (obj.containsKey("claimerNotified")) t.setClaimerNotified ((Boolean) obj.get("claimerNotified"));
            if (obj.containsKey("closeNotified"))   t.setCloseNotified   ((Boolean) obj.get("closeNotified"));
            if (obj.containsKey("serverName"))    t.setServerName        ((String)  obj.get("serverName"));
            return t;
        } catch (Exception e) {
            if (plugin != null) plugin.getLogger().severe("Fehler beim Parsen eines Tickets: " + e.getMessage());
            return null;
        }
    }

    // Checks every stored entry: anything that is not a Ticket, or a Ticket missing creator UUID,
    // creator name, message or status, is reported and counted, but nothing is removed.
    private void validateLoadedTickets() {
        // Without a dataConfig, as in MySQL mode, nothing is checked.
        if (dataConfig == null || !dataConfig.contains("tickets")) return;
        int invalid = 0;
        for (String key : dataConfig.getConfigurationSection("tickets").getKeys(false)) {
            Object obj = dataConfig.get("tickets." + key);
            // A non-Ticket entry is counted once and skips the field check.
            if (!(obj instanceof Ticket t)) { sendError("Ungültiges Ticket-Objekt bei ID: " + key); invalid++; continue; }
            if (t.getCreatorUUID() == null || t.getCreatorName() == null || t.getMessage() == null || t.getStatus() == null) {
                sendError("Ticket mit fehlenden Pflichtfeldern: ID " + key); invalid++;
            }
        }
        // The summary puts the count into the configured validation message, so with 3 invalid
        // entries "{count}" becomes "3".
        if (invalid > 0) {
            String msg = plugin != null
                    ? plugin.formatMessage("messages.validation-warning").replace("{count}", String.valueOf(invalid))
                    : invalid + " ungültige Tickets beim Laden gefunden.";
            sendError(msg);
        }
    }

    private void saveDataConfig() {
        // The whole file is rewritten on every change; with use-json only the tickets, as the
        // JSON array that export and archive also write. Write errors are logged only when a
        // plugin exists.
        try {
            // YAML saves the whole configuration, including comments, blacklist and creator stats.
            if (!useJson) { dataConfig.save(dataFile); return; }
            JSONArray arr = new JSONArray();
            // Ticket objects are collected through getAllTickets, which reads dataConfig here
            // because this path only runs while useMySQL is false.
            for (Ticket t : getAllTickets()) arr.add(ticketToJson(t));
            try (FileWriter fw = new FileWriter(dataFile)) { fw.write(arr.toJSONString()); }
        }
        catch (IOException e) {
            if (plugin != null) plugin.getLogger().severe("Fehler beim Speichern von " + dataFileName + ": " + e.getMessage());
        }
    }

    private void backupMySQL()     {}
    private void backupDataFile()  {}
}
