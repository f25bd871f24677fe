package de.zalvalio.model;

import de.zalvalio.TicketPlugin;

import org.bukkit.Material;

/**
 * displayName is mutable state on shared constants, so a reload changes the name for every caller
 * at once.
 */
public enum TicketPriority {

    LOW    ("priorities.low",    "§a", Material.GREEN_WOOL),
    NORMAL ("priorities.normal", "§e", Material.YELLOW_WOOL),
    HIGH   ("priorities.high",   "§6", Material.ORANGE_WOOL),
    URGENT ("priorities.urgent", "§c", Material.RED_WOOL);

    /** Lokalisierungsschlüssel für den Anzeigenamen */
    private final String  langKey;
    /** Farb-Code (konstant über alle Sprachen) */
    private final String  color;
    /** GUI-Material */
    private final Material guiMaterial;

    /** Lokalisierter Anzeigename */
    private String displayName;

    TicketPriority(String langKey, String color, Material guiMaterial) {
        this.langKey    = langKey;
        this.color      = color;
        this.guiMaterial = guiMaterial;
        // Until reloadLocalizedNames runs, the raw key is shown as the name.
        this.displayName = langKey; // Fallback bis der LanguageManager verfügbar ist
    }

    /** Lokalisierter Anzeigename der Priorität */
    public String getDisplayName() { return displayName; }
    /** Farb-Code für die Priorität (§a, §e usw.) */
    public String getColor()       { return color; }
    /** Farbiger Anzeigename (§c URGENT etc.) */
    public String getColored()     { return color + displayName; }
    /** Wolle-Material für die Prioritäts-Anzeige in GUIs */
    public Material getGuiMaterial() { return guiMaterial; }

    /**
     * Case-insensitive; null or an unknown name falls back to NORMAL instead of throwing.
     */
    public static TicketPriority fromString(String s) {
        if (s == null) return NORMAL;
        try {
            return TicketPriority.valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return NORMAL;
        }
    }

    /**
     * Lädt alle Anzeigenamen der Prioritäten neu aus dem LanguageManager.
     * Fehlt eine Übersetzung, wird der Teil des Schlüssels nach dem Punkt verwendet.
     */
    public static void reloadLocalizedNames(TicketPlugin plugin) {
        if (plugin == null) return;
        for (TicketPriority p : values()) {
            p.displayName = plugin.lang().get(p.langKey);
            if (p.displayName == null || p.displayName.isEmpty()) {
                // The key's part after the first dot becomes the name, e.g. "priorities.urgent"
                // gives "urgent"; a key without a dot is used whole.
                p.displayName = p.langKey.substring(p.langKey.indexOf('.') + 1);
            }
        }
    }
}
