package de.zalvalio.manager;

import de.zalvalio.TicketPlugin;
import de.zalvalio.model.ConfigCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Verwaltet Kategorien, die in der config.yml unter `categories:` definiert werden.
 * Wenn keine in der config.yml definiert sind, werden ein paar
 * Standard-Kategorien verwendet.
 */
public class CategoryManager {

    private final TicketPlugin plugin;
    /**
     * Map keys are always stored lowercased, so lookups must lowercase their input first.
     * Iteration order follows the config order and decides which category is the default.
     */
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();
    /**
     * Shared across all categories. A later put with the same text overwrites an earlier one, so a
     * later category can take over another category's key, alias or name.
     */
    // Keys, Aliases und Anzeigenamen (kleingeschrieben) → key
    private final Map<String, String> aliasMap = new LinkedHashMap<>();

    public CategoryManager(TicketPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    private void load() {
        categories.clear();
        aliasMap.clear();

        // Only direct children count. If every entry is a scalar instead of a section, the check
        // after the loop falls back to the defaults.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("categories");
        if (section == null || section.getKeys(false).isEmpty()) {
            // Keine Kategorien definiert → Standard-Kategorien verwenden
            loadDefaults();
            return;
        }

        for (String key : section.getKeys(false)) {
            ConfigurationSection cat = section.getConfigurationSection(key);
            if (cat == null) continue;

            String name     = cat.getString("name",     capitalize(key));
            String color    = cat.getString("color",    "&7");
            // Uppercased so lowercase names like "redstone" still match the enum constant.
            String matStr   = cat.getString("material", "PAPER").toUpperCase();
            Material material;
            try {
                material = Material.valueOf(matStr);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[CategoryManager] Unbekanntes Material '"
                    + matStr + "' für Kategorie '" + key + "'. Fallback: PAPER");
                material = Material.PAPER;
            }

            ConfigCategory category = new ConfigCategory(key, name, color, material);
            // Keys that differ only in case collapse into one entry, and the last one wins.
            categories.put(key.toLowerCase(), category);

            // key und displayName beides als gültige aliases registrieren
            aliasMap.put(key.toLowerCase(),  key.toLowerCase());
            List<String> aliases = cat.getStringList("aliases");
            for (String alias : aliases) {
                aliasMap.put(alias.toLowerCase(), key.toLowerCase());
            }
            // displayName also auch als alias
            aliasMap.put(name.toLowerCase(), key.toLowerCase());
        }

        // The categories map is never left empty after loading, because the defaults always add
        // five entries.
        if (categories.isEmpty()) {
            plugin.getLogger().warning("[CategoryManager] Keine gültigen Kategorien in der config.yml gefunden. Lade Standardkategorien.");
            loadDefaults();
            return;
        } else if (plugin.isDebug()) {
            plugin.getLogger().info("[CategoryManager] " + categories.size()
                + " Kategorie(n) geladen: "
                + String.join(", ", categories.keySet()));
        }
    }

    /** Standard-Kategorie wenn keine in der config.yml definiert */
    private void loadDefaults() {
        addDefault("general",   "Allgemein",  "&7", Material.PAPER,           "allgemein", "general");
        addDefault("bug",       "Bug",        "&c", Material.REDSTONE,         "bug", "fehler");
        addDefault("question",  "Frage",      "&e", Material.BOOK,             "frage", "question");
        addDefault("complaint", "Beschwerde", "&6", Material.WRITABLE_BOOK,   "beschwerde", "complaint");
        addDefault("other",     "Sonstiges",  "&8", Material.FEATHER,          "sonstiges", "other");
        plugin.getLogger().info("[CategoryManager] Standard-Kategorien geladen (5).");
    }

    private void addDefault(String key, String name, String color, Material mat, String... aliases) {
        ConfigCategory cat = new ConfigCategory(key, name, color, mat);
        // The keys are already lowercase here, so no toLowerCase is needed to stay consistent with
        // load().
        categories.put(key, cat);
        aliasMap.put(key, key);
        for (String alias : aliases) aliasMap.put(alias.toLowerCase(), key);
        // displayName auch als alias
        aliasMap.put(name.toLowerCase(), key);
    }

    /** Alle Kategorien in definierter Reihenfolge. */
    public List<ConfigCategory> getAll() {
        return Collections.unmodifiableList(new ArrayList<>(categories.values()));
    }

    /**
     * Erste Kategorie als Standard (für Ticket-Erstellung).
     * Niemals null, garantiert mindestens eine Kategorie.
     */
    public ConfigCategory getDefault() {
        if (categories.isEmpty()) {
            // This instance is created on the fly and is not in either map, so resolve() would not
            // find it.
            return new ConfigCategory("general", "Allgemein", "&7", Material.PAPER);
        }
        // The first entry in insertion order is the first category in config.yml, or "general" for
        // the defaults.
        return categories.values().iterator().next();
    }

    /** Interner Key → Kategorie. Fallback: Default wenn unbekannt. */
    public ConfigCategory fromKey(String key) {
        if (key == null) return getDefault();
        // Checks only real keys, not aliases or display names. Anything unknown falls back to the
        // default and never to null.
        ConfigCategory cat = categories.get(key.toLowerCase());
        return cat != null ? cat : getDefault();
    }

    /**
     * Löst eine Nutzereingabe im Befehl zur Kategorie auf.
     * Versteht: Key, Display-Name, alle konfigurierbaren Aliases – alles case-insensitiv.
     * Gibt null zurück wenn nichts gefunden wird.
     */
    public ConfigCategory resolve(String input) {
        if (input == null) return null;
        // Unlike fromKey, this returns null when nothing matches, so callers can report invalid
        // input.
        String key = aliasMap.get(input.toLowerCase());
        return key != null ? categories.get(key) : null;
    }

    /** Alle Kategorie-Namen als kommagetrennter String (für Fehlermeldungen). */
    public String getAvailableNames() {
        return String.join(", ", categories.keySet());
    }

    /**
     * Returns display names lowercased and prefix-matched. An empty or null input lists all of
     * them, and duplicate names appear only once.
     */
    public List<String> getDisplayNamesForTabComplete(String input) {
        String lowerInput = input == null ? "" : input.toLowerCase();
        Set<String> results = new LinkedHashSet<>();

        for (ConfigCategory category : categories.values()) {
            String displayName = category.getName().toLowerCase();
            if (displayName.startsWith(lowerInput)) {
                results.add(displayName);
            }
        }

        return new ArrayList<>(results);
    }

    public void reload() {
        // load() clears both maps first, so categories removed from the config disappear.
        load();
    }

    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        // Example: "BUG" becomes "Bug".
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
    }
}
