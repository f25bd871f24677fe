/*
 * Keeps the FAQ list in memory and mirrors it into faqs.yml under faqs.<id>.question and
 * faqs.<id>.answer. The constructor and reload call load, which either seeds four default entries
 * into a new file or reads the existing one, and sets nextId one past the highest id read. add,
 * edit and delete change the in-memory list and the YAML tree together through writeEntry, then
 * write the whole file with save, so faqConfig must be loaded before any of them runs.
 */
package de.zalvalio.manager;

import de.zalvalio.TicketPlugin;
import de.zalvalio.model.FaqEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Verwaltet FAQ-Einträge aus faqs.yml (persistent gespeichert).
 *
 * Speicherformat:
 *   faqs:
 *     1:
 *       question: "Frage hier"
 *       answer: "Antwort hier"
 */
public class FaqManager {

    private final TicketPlugin plugin;
    private final File faqFile;
    /**
     * Holds the whole YAML tree; writes land here first and reach disk only when save runs.
     */
    private YamlConfiguration faqConfig;

    private final List<FaqEntry> entries = new ArrayList<>();
    /**
     * Id handed out by the next add; it stays one past the highest id loaded or added, so ids are
     * not reused until the next load.
     */
    private int nextId = 1;

    public FaqManager(TicketPlugin plugin) {
        this.plugin = plugin;
        this.faqFile = new File(plugin.getDataFolder(), "faqs.yml");
        load();
    }

    private void load() {
        entries.clear();
        // Reset before reading so a reload starts from an empty list and recomputes ids from the
        // file alone.
        nextId = 1;

        if (!faqFile.exists()) {
            try {
                // A creation failure is only logged; the defaults are still built in memory and
                // save still tries to write them.
                faqFile.getParentFile().mkdirs();
                faqFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("[FaqManager] Konnte faqs.yml nicht erstellen: " + e.getMessage());
            }
            faqConfig = new YamlConfiguration();
            // Erstelle Standard-FAQs beim ersten Start
            loadDefaults();
            // Writes the four seeded entries so the next load reads them back from the file.
            save();
            return;
        }

        faqConfig = YamlConfiguration.loadConfiguration(faqFile);
        ConfigurationSection section = faqConfig.getConfigurationSection("faqs");

        if (section != null) {
            // Non-integer keys are dropped by the catch below, and entries with a blank question
            // or answer are skipped without raising nextId; for keys 1, 3 and 7, nextId ends at 8.
            for (String key : section.getKeys(false)) {
                try {
                    int id = Integer.parseInt(key);
                    String question = faqConfig.getString("faqs." + key + ".question", "");
                    String answer   = faqConfig.getString("faqs." + key + ".answer", "");
                    if (question.isBlank() || answer.isBlank()) continue;
                    entries.add(new FaqEntry(id, question, answer));
                    if (id >= nextId) nextId = id + 1;
                } catch (NumberFormatException ignored) {}
            }
        }

        // Sorting by id makes getAll list entries in ascending id order, whatever order the YAML
        // keys came in.
        entries.sort(Comparator.comparingInt(FaqEntry::getId));
        if (plugin.isDebug()) plugin.getLogger().info("[FaqManager] " + entries.size() + " FAQ(s) geladen.");
    }

    private void loadDefaults() {
        writeEntry(1, "Wie erstelle ich ein Ticket?",
            "Nutze den Befehl /ticket create [Kategorie] [Prio][Beschreibung] um ein neues Ticket zu erstellen.");
        writeEntry(2, "Wie lange dauert die Bearbeitung?",
            "Unser Support-Team bearbeitet Tickets so schnell wie möglich. Bitte habe etwas Geduld.");
        writeEntry(3, "Kann ich mein Ticket löschen?",
            "Ja! Öffne /ticket list und klicke auf dein Ticket, um es aus der Übersicht zu entfernen.");
        writeEntry(4, "Wie kann ich meinen Support bewerten?",
            "Nach dem Schließen eines Tickets kannst du mit /ticket rate <ID> good/bad eine Bewertung abgeben.");
        // Must match the highest id written above, otherwise the first add would overwrite faqs.1.
        nextId = 5;
        // Entry-Objekte zusätzlich direkt in die Liste übernehmen (kein erneuter load nötig)
        entries.add(new FaqEntry(1, "Wie erstelle ich ein Ticket?",
            "Nutze den Befehl /ticket create [Kategorie] [Prio][Beschreibung] um ein neues Ticket zu erstellen."));
        entries.add(new FaqEntry(2, "Wie lange dauert die Bearbeitung?",
            "Unser Support-Team bearbeitet Tickets so schnell wie möglich. Bitte habe etwas Geduld."));
        entries.add(new FaqEntry(3, "Kann ich mein Ticket löschen?",
            "Ja! Öffne /ticket list und klicke auf dein Ticket, um es aus der Übersicht zu entfernen."));
        entries.add(new FaqEntry(4, "Wie kann ich meinen Support bewerten?",
            "Nach dem Schließen eines Tickets kannst du mit /ticket rate <ID> good/bad eine Bewertung abgeben."));
    }

    /**
     * Only stages the values in faqConfig; callers must call save to persist them.
     */
    private void writeEntry(int id, String question, String answer) {
        faqConfig.set("faqs." + id + ".question", question);
        faqConfig.set("faqs." + id + ".answer", answer);
    }

    /**
     * An IOException is logged and swallowed, so the in-memory list can differ from the file until
     * a later save succeeds.
     */
    private void save() {
        try {
            faqConfig.save(faqFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[FaqManager] Konnte faqs.yml nicht speichern: " + e.getMessage());
        }
    }

    /** Alle FAQs (unveränderbar). */
    public List<FaqEntry> getAll() {
        // A read-only view of the live list, so later add and delete calls show through it.
        return Collections.unmodifiableList(entries);
    }

    /** FAQ nach ID suchen. */
    public FaqEntry getById(int id) {
        // Linear scan; returns null when no entry has this id.
        return entries.stream().filter(e -> e.getId() == id).findFirst().orElse(null);
    }

    /**
     * Fügt einen neuen FAQ-Eintrag hinzu.
     */
    public FaqEntry add(String question, String answer) {
        // A blank question or answer is stored as given; load skips such entries the next time the
        // file is read.
        int id = nextId++;
        FaqEntry entry = new FaqEntry(id, question, answer);
        entries.add(entry);
        writeEntry(id, question, answer);
        save();
        return entry;
    }

    /**
     * Bearbeitet einen bestehenden FAQ-Eintrag.
     */
    public boolean edit(int id, String question, String answer) {
        // Changes the shared FaqEntry object, so lists already obtained from getAll show the new
        // text.
        FaqEntry entry = getById(id);
        if (entry == null) return false;
        entry.setQuestion(question);
        entry.setAnswer(answer);
        writeEntry(id, question, answer);
        save();
        return true;
    }

    /**
     * Löscht einen FAQ-Eintrag.
     */
    public boolean delete(int id) {
        FaqEntry entry = getById(id);
        if (entry == null) return false;
        entries.remove(entry);
        // Setting the path to null removes the whole faqs.<id> section from the YAML tree before
        // it is saved.
        faqConfig.set("faqs." + id, null);
        save();
        return true;
    }

    public void reload() { load(); }
}
