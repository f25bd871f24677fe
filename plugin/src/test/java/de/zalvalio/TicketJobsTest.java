/*
 * Runs one test per /ticket job with file storage, mostly in the German default language. Each
 * test starts the plugin with only the keys it needs and acts through commands. It then checks the
 * replies with has and lacks, the notices other players received, or the stored ticket. Several
 * tests show that German and English subcommand names are interchangeable.
 */
package de.zalvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.zalvalio.model.Ticket;
import de.zalvalio.model.TicketPriority;
import de.zalvalio.model.TicketStatus;
import stub.server.StubPlayer;

/** Ein Test je /ticket-Aufgabe, mit Dateispeicher (data.yml). */
class TicketJobsTest extends PluginTest {

    static final String NO_CD = "ticket-cooldown: 0\n";

    /**
     * Asserts that every part occurs in text; the failure message is built lazily and names the
     * missing part along with the whole text.
     */
    static void has(String text, String... parts) {
        for (String p : parts) assertTrue(text.contains(p), () -> "fehlt '" + p + "' in:\n" + text);
    }

    /**
     * Counterpart of has: asserts that every part is absent.
     */
    static void lacks(String text, String... parts) {
        for (String p : parts) assertFalse(text.contains(p), () -> "unerwartet '" + p + "' in:\n" + text);
    }

    /**
     * Counts separate messages containing part after colour codes are stripped, so a single
     * message mentioning it twice still counts once.
     */
    static long count(StubPlayer p, String part) {
        return p.getMessages().stream().filter(m -> m.replaceAll("§.", "").contains(part)).count();
    }

    /**
     * Reads the ticket back through the database manager, so tests check stored state rather than
     * replies.
     */
    Ticket stored(int id) { return plugin.getDatabaseManager().getTicketById(id); }

    @Test
    void hilfe() throws Exception {
        start("");
        StubPlayer a = admin("A");
        // A bare /ticket and /ticket hilfe both show help filtered by the caller's permissions.
        String p = run(player("P"), "/ticket"), s = run(support("S"), "/ticket hilfe");
        has(p, "/ticket erstellen [Kategorie]", "/ticket liste", "/ticket kommentar", "/ticket bewerten");
        lacks(p, "/ticket übernehmen");
        has(s, "/ticket übernehmen", "/ticket schließen");
        lacks(s, "/ticket weiterleiten");
        // An unknown subcommand also falls back to the help, which here includes the admin-only
        // entries.
        has(run(a, "/ticket unbekannt"), "/ticket weiterleiten", "/ticket sperrliste", "/ticket neuladen", "/ticket statistik");
        // Changing the live config without a reload already hides the rating entry, so help reads
        // the setting each time it is shown.
        plugin.getConfig().set("rating-enabled", false);
        lacks(run(a, "/ticket"), "/ticket bewerten");
    }

    @Test
    void erstellenRegeln() throws Exception {
        // The cooldown is off so several tickets can be created in a row, and descriptions are
        // capped at 10 characters.
        start(NO_CD + "max-description-length: 10\n");
        StubPlayer p = player("P"), s = support("S");
        has(run(p, "/ticket erstellen"), "Verwendung: /ticket erstellen", "Prioritäten:");
        // "zu langer Text" has 14 characters, which is over the cap of 10.
        has(run(p, "/ticket erstellen bug zu langer Text"), "zu lang (maximal 10 Zeichen)");
        // Spieler: Prioritätswort bleibt Teil der Nachricht
        has(run(p, "/ticket erstellen fehler hoch Lag"), "Ticket #1 wurde erstellt. [Bug] [Normal]");
        has(text(s), "Neues Ticket #1 von P: hoch Lag");
        // For a supporter the priority word is taken as the priority, leaving only "Lag" as the
        // message.
        has(run(s, "/ticket erstellen bug hoch Lag"), "Ticket #2 wurde erstellt. [Bug] [Hoch]", "von S: Lag");
        // Without a category word the ticket falls into Allgemein, and "hoch" stays in the message
        // as it does for any player.
        has(run(p, "/ticket erstellen hoch Lag"), "Ticket #3 wurde erstellt. [Allgemein] [Normal]");
        // The player already has #1 and #3 open, which reaches the limit of 2.
        has(run(p, "/ticket erstellen Noch eins"), "maximale Anzahl von 2 offenen Tickets");
    }

    @Test
    void cooldownUndSpielerPrioritaet() throws Exception {
        // The default cooldown applies here, and players may set priority, so "dringend" becomes
        // the ticket's priority.
        start("allow-players-to-set-priority: true\n");
        StubPlayer p = player("P");
        has(run(p, "/ticket erstellen dringend Server down"), "Ticket #1 wurde erstellt. [Allgemein] [Dringend]");
        // The regex accepts 50 to 60 remaining seconds, allowing for time passing between the two
        // commands.
        assertTrue(run(p, "/ticket erstellen Noch eins").matches("(?s).*warte noch (5\\d|60) Sekunden.*"), text(p));
        // The cooldown is per player: another player creates at once, with category and priority
        // both taken from words.
        has(run(player("Q"), "/ticket erstellen frage niedrig Wie?"), "Ticket #2 wurde erstellt. [Frage] [Niedrig]");
    }

    @Test
    void weiterleiten() throws Exception {
        start("");
        StubPlayer p = player("P"), s = support("S"), a = admin("A");
        run(p, "/ticket erstellen Lag");
        // Forwarding needs more than the support permission.
        has(run(s, "/ticket weiterleiten 1 A"), "keine Berechtigung");
        has(run(a, "/ticket weiterleiten 1 Niemand"), "Dieser Spieler ist nicht online.");
        has(run(a, "/ticket weiterleiten 9 S"), "Dieses Ticket wurde nicht gefunden.");
        has(run(a, "/ticket weiterleiten 1 S"), "Ticket #1 wurde an S weitergeleitet.");
        has(text(s), "Dir wurde Ticket #1 von P weitergeleitet.");
        // Both the new handler and the creator are told about the forward.
        has(text(p), "Dein Ticket #1 wurde an S weitergeleitet.");
    }

    @Test
    void kommentar() throws Exception {
        start("");
        StubPlayer p = player("P"), s = support("S"), a = admin("A"), x = player("X");
        run(p, "/ticket erstellen Lag");
        // The claim makes S the ticket's handler, whose notices are checked separately from the
        // rest of the team.
        run(s, "/ticket übernehmen 1");
        has(run(x, "/ticket kommentar 1 Ich auch"), "Du darfst dieses Ticket nicht kommentieren.");
        // The admin's messages are cleared so only the comment notice is counted.
        a.clearMessages();
        has(run(p, "/ticket kommentar 1 Immer noch"), "Dein Kommentar zu Ticket #1 wurde gespeichert.");
        // Der Übernehmer und das übrige Team je einmal
        assertEquals(1, count(s, "Neuer Kommentar zu Ticket #1 von P: Immer noch"), text(s));
        assertEquals(1, count(a, "Neuer Kommentar zu Ticket #1 von P: Immer noch"), text(a));
        a.clearMessages();
        run(s, "/ticket kommentar 1 Schaue nach");
        has(text(p), "Neuer Kommentar zu Ticket #1 von S: Schaue nach");
        // A supporter's comment reaches the creator but not the admin, and the unrelated player
        // gets nothing.
        assertEquals("", text(a));
        lacks(text(x), "Neuer Kommentar");
    }

    @Test
    void bewerten() throws Exception {
        start("");
        StubPlayer p = player("P"), s = support("S"), x = player("X");
        run(p, "/ticket erstellen Lag");
        // Rating is refused while the ticket is still open.
        has(run(p, "/ticket bewerten 1 gut"), "es ist noch nicht geschlossen");
        run(s, "/ticket schließen 1 Erledigt");
        // The close notice includes the rating commands.
        has(text(p), "Dein Ticket #1 wurde geschlossen.", "Gut: /ticket bewerten 1 gut");
        has(run(x, "/ticket bewerten 1 gut"), "nur deine eigenen Tickets");
        has(run(p, "/ticket bewerten 1 super"), "Bitte bewerte mit gut");
        has(run(p, "/ticket bewerten 1 schlecht"), "Danke für deine Bewertung.");
        has(run(p, "/ticket bewerten 1 gut"), "bereits bewertet");
        // The first valid rating is kept: schlecht is stored as THUMBS_DOWN, and the later gut is
        // rejected.
        assertEquals("THUMBS_DOWN", stored(1).getPlayerRating());
    }

    @Test
    void sperrliste() throws Exception {
        start("");
        StubPlayer p = player("P"), a = admin("A");
        has(run(p, "/ticket sperrliste liste"), "keine Berechtigung");
        // An empty list shows a count of 0 and an empty-list line.
        has(run(a, "/ticket sperrliste liste"), "Sperrliste (0)", "Die Sperrliste ist leer.");
        has(run(a, "/ticket sperrliste hinzufügen P Spam im Chat"), "P wurde gesperrt. Grund: Spam im Chat");
        has(run(p, "/ticket erstellen"), "Du bist gesperrt");
        // The English names blacklist list and remove reach the same subcommand as the German
        // ones.
        has(run(a, "/ticket blacklist list"), "Sperrliste (1)", "P - Spam im Chat (von A)");
        has(run(a, "/ticket blacklist remove P"), "P wurde von der Sperrliste entfernt.");
        has(run(a, "/ticket blacklist remove P"), "steht nicht auf der Sperrliste");
        // After removal, creating works again and, with no earlier tickets, gets #1.
        has(run(p, "/ticket erstellen Lag"), "Ticket #1 wurde erstellt.");
    }

    @Test
    void top() throws Exception {
        start(NO_CD);
        StubPlayer p = player("P"), q = player("Q");
        // With no tickets the ranking shows an empty-state message.
        has(run(p, "/ticket top"), "Es wurden noch keine Tickets erstellt.");
        run(q, "/ticket erstellen Eins");
        run(p, "/ticket erstellen Zwei");
        run(p, "/ticket erstellen Drei");
        // The subcommand is matched regardless of case.
        String t = run(q, "/ticket TOP");
        // The regex allows padding spaces between name and count; "2 Tickets" against "1 Ticket"
        // shows the singular form for one.
        assertTrue(t.matches("(?s).*🥇 P +2 Tickets\n🥈 Q +1 Ticket\n.*"), t);
    }

    @Test
    void statistik() throws Exception {
        start(NO_CD);
        StubPlayer p = player("P"), a = admin("A");
        has(run(p, "/ticket statistik"), "keine Berechtigung");
        run(p, "/ticket erstellen Eins");
        run(p, "/ticket erstellen Zwei");
        // The sequence leaves #1 closed, #2 forwarded to the admin and #3 open.
        run(a, "/ticket schließen 1");
        run(p, "/ticket erstellen Drei");
        run(a, "/ticket weiterleiten 2 A");
        run(p, "/ticket bewerten 1 gut");
        // Of three tickets, one is closed, one forwarded and one open; the single good rating
        // gives 100% satisfaction.
        has(run(a, "/ticket stats"), "Gesamt: 3", "Offen: 1", "Geschlossen: 1", "Weitergeleitet: 1",
                "👍 1 | 👎 0", "Zufriedenheit: 100%", "🥇 P");
    }

    @Test
    void prioritaetSetzen() throws Exception {
        start("");
        StubPlayer p = player("P"), s = support("S");
        run(p, "/ticket erstellen Lag");
        // Setting a priority needs the support permission.
        has(run(p, "/ticket priorität 1 hoch"), "keine Berechtigung");
        // Each of the next three commands breaks one input: an unparsable id, an unknown priority
        // name, and an id with no ticket.
        has(run(s, "/ticket priorität x hoch"), "'x' ist keine gültige Ticket-ID.");
        has(run(s, "/ticket priorität 1 mega"), "Unbekannte Priorität");
        has(run(s, "/ticket priorität 9 hoch"), "Ticket #9 wurde nicht gefunden.");
        // The English setpriority and urgent also work; the reply shows the German name Dringend,
        // while URGENT is stored.
        has(run(s, "/ticket setpriority 1 urgent"), "Die Priorität von Ticket #1 ist jetzt Dringend.");
        assertEquals(TicketPriority.URGENT, stored(1).getPriority());
    }

    @Test
    void neuladen() throws Exception {
        start("");
        StubPlayer p = player("P"), a = admin("A");
        has(run(p, "/ticket neuladen"), "keine Berechtigung");
        // Both files were written to the data folder when the plugin started, so they can be
        // edited before the reload.
        Path cfg = dataFolder.toPath().resolve("config.yml"), de = dataFolder.toPath().resolve("lang_de.yml");
        Files.writeString(cfg, Files.readString(cfg) + "max-description-length: 5\n");
        Files.writeString(de, Files.readString(de).replace("Konfiguration und Sprachdatei wurden neu geladen.", "Alles frisch."));
        // The reply comes from the edited language file, which shows the reload read it.
        has(run(a, "/ticket reload"), "Alles frisch.");
        // "Zu lang" has 7 characters, which is over the new cap of 5.
        has(run(p, "/ticket erstellen Zu lang"), "maximal 5 Zeichen");
    }

    @Test
    void archivieren() throws Exception {
        // Auto-archiving is set to run every hour.
        start(NO_CD + "auto-archive-interval-hours: 1\n");
        StubPlayer p = player("P"), a = admin("A");
        Path arch = dataFolder.toPath().resolve("archive.json"), data = dataFolder.toPath().resolve("data.yml");
        run(p, "/ticket erstellen Eins");
        run(p, "/ticket erstellen Zwei");
        has(run(a, "/ticket archivieren"), "Es wurden keine Tickets archiviert.");
        run(a, "/ticket schließen 1");
        // A corrupt archive.json stops archiving: nothing moves and the file is left unchanged.
        Files.writeString(arch, "[kaputt");
        has(run(a, "/ticket archivieren"), "Es wurden keine Tickets archiviert.");
        assertEquals("[kaputt", Files.readString(arch));
        Files.delete(arch);
        // Only closed ticket 1 moves into the archive and out of data.yml.
        has(run(a, "/ticket archivieren"), "1 geschlossene Tickets wurden archiviert.");
        has(Files.readString(arch), "\"message\":\"Eins\"");
        lacks(Files.readString(arch), "Zwei");
        lacks(Files.readString(data), "Eins");
        has(Files.readString(data), "Zwei");
        run(a, "/ticket schließen 2");
        // One hour is 3600 seconds, or 72000 ticks at 20 per second; after 71999 ticks the
        // automatic run has not happened, and the next tick triggers it.
        server.tick(71999);
        lacks(Files.readString(arch), "Zwei");
        server.tick(1);
        has(Files.readString(arch), "Eins", "Zwei");
        // The automatic run adds to the existing archive, which keeps "Eins" alongside "Zwei".
        lacks(Files.readString(data), "Zwei");
    }

    @Test
    void exportImport() throws Exception {
        start(NO_CD);
        StubPlayer p = player("P"), a = admin("A");
        run(p, "/ticket erstellen Eins");
        run(p, "/ticket erstellen Zwei");
        run(a, "/ticket schließen 1 Fertig");
        has(run(a, "/ticket exportieren backup.json"), "2 Tickets wurden nach backup.json exportiert.");
        server.stop();
        // The server object is reused, but the data folder switches to an empty subfolder holding
        // only the backup, so the restarted plugin has no tickets.
        File backup = new File(dataFolder, "backup.json");
        dataFolder = new File(dataFolder, "leer");
        dataFolder.mkdir();
        Files.copy(backup.toPath(), new File(dataFolder, "backup.json").toPath());
        start(NO_CD);
        // Exporting an empty store reports that nothing was exported.
        has(run(a, "/ticket export leer.json"), "Es wurden keine Tickets exportiert.");
        has(run(a, "/ticket import fehlt.json"), "Datei fehlt.json wurde nicht gefunden.");
        // Import restores both tickets under their ids, with status and closing comment.
        has(run(a, "/ticket importieren backup.json"), "2 Tickets wurden importiert.");
        assertEquals("Eins", stored(1).getMessage());
        assertEquals(TicketStatus.CLOSED, stored(1).getStatus());
        assertEquals("Fertig", stored(1).getCloseComment());
        assertEquals(TicketStatus.OPEN, stored(2).getStatus());
    }

    @Test
    void tabVervollstaendigung() throws Exception {
        start("");
        StubPlayer p = player("P"), s = support("S");
        // A plain player gets only the subcommands they may use, in this order.
        assertEquals(List.of("erstellen", "liste", "kommentar", "top", "faq", "bewerten"), server.tabComplete(p, "/ticket "));
        List<String> st = server.tabComplete(s, "/ticket ");
        assertTrue(st.containsAll(List.of("übernehmen", "schließen", "priorität")), st.toString());
        assertEquals(List.of("bug", "beschwerde"), server.tabComplete(p, "/ticket erstellen b"));
        // Players get no priority completions, matching that their priority word stays in the
        // message.
        assertEquals(List.of(), server.tabComplete(p, "/ticket erstellen bug h"));
        assertEquals(List.of("hoch"), server.tabComplete(s, "/ticket erstellen bug h"));
        assertEquals(List.of("dringend"), server.tabComplete(s, "/ticket priorität 1 d"));
        server.stop();
        // With language both, completions offer the German and the English names.
        start("language: both\n");
        assertEquals(List.of("create", "comment"), server.tabComplete(p, "/ticket c"));
        assertEquals(List.of("hoch", "high"), server.tabComplete(s, "/ticket create bug h"));
    }
}
