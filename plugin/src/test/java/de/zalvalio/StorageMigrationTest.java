/*
 * Covers moving tickets between storage back ends and keeping them across a restart. The migration
 * tests drop the MySQL tables, create two tickets in one mode and run the migrate subcommand, then
 * check the MySQL rows or the text of data.yml. The JSON test restarts the same server on the same
 * folder. The last test points MySQL at an unreachable port to check that data.yml is used
 * instead.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stub.server.StubPlayer;

/** Migration in beide Richtungen, JSON-Modus über einen Neustart, Ausweichen auf data.yml. */
class StorageMigrationTest extends PluginTest {

    static final String EN = "language: en\nticket-cooldown: 0\n";

    String dataYml() throws Exception { return Files.readString(new File(dataFolder, "data.yml").toPath()); }

    @Test
    void migrateFileToMySql() throws Exception {
        dropTables();
        start(EN);
        StubPlayer alex = player("Alex"), boss = admin("Boss");
        run(alex, "/ticket create bug Lag here");
        run(boss, "/ticket create question How to");
        run(boss, "/ticket close 1 Fixed");
        assertTrue(run(boss, "/ticket migrate tomysql").contains("2 tickets have been migrated"));
        List<String> rows = new ArrayList<>();
        // Rows are read in id order and joined as creator:message:category:status:comment, so the
        // open ticket's missing closing comment appears as the word null.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT creator_name, message, category, status, close_comment FROM tickets ORDER BY id")) {
            while (rs.next()) rows.add(rs.getString(1) + ":" + rs.getString(2) + ":" + rs.getString(3) + ":" + rs.getString(4) + ":" + rs.getString(5));
        }
        assertEquals(List.of("Alex:Lag here:bug:CLOSED:Fixed", "Boss:How to:question:OPEN:null"), rows);
    }

    @Test
    void migrateMySqlToFile() throws Exception {
        dropTables();
        start(MYSQL + EN);
        StubPlayer alex = player("Alex"), boss = admin("Boss");
        run(alex, "/ticket create bug Lag here");
        run(boss, "/ticket create question How to");
        assertTrue(run(boss, "/ticket migrate tofile").contains("2 tickets have been migrated"));
        String yml = dataYml();
        // The id counter carries over as lastId 2 together with both messages.
        assertTrue(yml.contains("lastId: 2") && yml.contains("message: Lag here") && yml.contains("message: How to"), yml);
    }

    @Test
    void jsonKeepsTicketsOverRestart() throws Exception {
        String cfg = EN + "use-json: true\n";
        start(cfg);
        StubPlayer alex = player("Alex");
        assertTrue(run(alex, "/ticket create bug Lag here").contains("#1 has been created"));
        // After the restart the counter continues at #2, and the first ticket is still readable
        // from the JSON store.
        server.stop();
        start(cfg);
        assertTrue(run(alex, "/ticket create bug Again").contains("#2 has been created"));
        assertEquals("Lag here", plugin.getDatabaseManager().getTicketById(1).getMessage());
        assertTrue(Files.readString(new File(dataFolder, "data.json").toPath()).contains("\"message\":\"Again\""));
    }

    @Test
    void unreachableMySqlFallsBackToDataYml() throws Exception {
        // The indented connection-timeout key lands inside the mysql block, and port 1 makes the
        // connection fail, yet creation still succeeds by storing in data.yml.
        start(MYSQL.replace("3306", "1") + "  connection-timeout: 250\n" + EN);
        StubPlayer alex = player("Alex");
        assertTrue(run(alex, "/ticket create bug Lag here").contains("#1 has been created"));
        assertTrue(dataYml().contains("message: Lag here"));
    }
}
