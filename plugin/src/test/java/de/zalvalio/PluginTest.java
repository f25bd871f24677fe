/*
 * Base for all plugin tests. Each test gets a temporary data folder, writes its config.yml, starts
 * the plugin through StubServer and acts as players through commands, reading back the messages
 * they received. The server field is reused across start calls unless a test sets it to null, and
 * it is stopped after every test. MySQL tests share the connection block in MYSQL and drop the
 * tables first.
 */
package de.zalvalio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import stub.server.StubPlayer;
import stub.server.StubServer;

/** Startet den Plugin wie der Stand-in-Server: plugin.yml lesen, Hauptklasse erzeugen, aktivieren. */
public abstract class PluginTest {

    /**
     * The mysql keys are nested two spaces deep, so a test can append further keys at that
     * indentation, as the fallback test does with connection-timeout.
     */
    public static final String MYSQL = "use-mysql: true\nmysql:\n  host: 127.0.0.1\n  port: 3306\n"
            + "  database: test\n  username: root\n  password: ''\n";

    @TempDir protected File dataFolder;
    protected StubServer   server;
    protected TicketPlugin plugin;

    /** Schreibt die Zeilen als config.yml (über den Standardwerten des JARs) und startet den Server. */
    protected TicketPlugin start(String config) throws IOException {
        // An update-check-url line is prepended unless the test's config already supplies that
        // key.
        Files.writeString(new File(dataFolder, "config.yml").toPath(),
                (config.contains("update-check-url") ? "" : "update-check-url: 'http://127.0.0.1:9/?r='\n") + config);
        if (server == null) server = new StubServer();
        // The plugin field is replaced on every start, so after a restart it refers to the new
        // instance.
        plugin = (TicketPlugin) server.start(getClass().getClassLoader(), dataFolder);
        return plugin;
    }

    protected StubPlayer player(String name)  { return server.join(name, false); }
    /**
     * The admin joins with true where the others pass false, and the supporter additionally gets
     * the ticket.support permission.
     */
    protected StubPlayer support(String name) { return server.join(name, false, "ticket.support"); }
    protected StubPlayer admin(String name)   { return server.join(name, true); }

    /** Ein Befehl; gibt zurück, was der Spieler dabei erhalten hat (ohne Farbcodes). */
    protected String run(StubPlayer p, String command) {
        // Messages are cleared first so only the replies to this command are returned.
        p.clearMessages();
        server.command(p, command);
        return text(p);
    }

    protected static String text(StubPlayer p) {
        return String.join("\n", p.getMessages()).replaceAll("§.", "");
    }

    /** Leert die MySQL-Tabellen, damit jeder MySQL-Test bei null beginnt. */
    protected static void dropTables() throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement s = c.createStatement()) {
            // The tables are dropped rather than emptied, so the plugin has to create them again
            // on its next start.
            s.execute("DROP TABLE IF EXISTS tickets, ticket_comments, ticket_blacklist, ticket_pending_notifications,"
                    + " ticket_stats, ticket_pending_teleport, ticket_creator_stats");
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }
}
