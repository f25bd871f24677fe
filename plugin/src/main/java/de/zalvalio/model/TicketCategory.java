/*
 * Defines a fixed set of five ticket categories, each with a German display name, a ready-made
 * section-sign color code and a menu material. Unknown input resolves to GENERAL.
 */
package de.zalvalio.model;

import org.bukkit.Material;

public enum TicketCategory {

    /**
     * Colors are already section-sign codes, so getColored concatenates them directly, whereas
     * ConfigCategory translates '&' codes.
     */
    GENERAL("Allgemein",  "§7", Material.PAPER),
    BUG("Bug",           "§c", Material.REDSTONE),
    QUESTION("Frage",    "§e", Material.BOOK),
    COMPLAINT("Beschwerde", "§6", Material.WRITABLE_BOOK),
    OTHER("Sonstiges",   "§8", Material.FEATHER);

    private final String   displayName;
    private final String   color;
    private final Material guiMaterial;

    TicketCategory(String displayName, String color, Material guiMaterial) {
        this.displayName  = displayName;
        this.color        = color;
        this.guiMaterial  = guiMaterial;
    }

    public String   getDisplayName()  { return displayName; }
    public String   getColor()        { return color; }
    /** Gibt den farbigen Anzeigenamen zurück, z.B. "§cBug" */
    public String   getColored()      { return color + displayName; }
    public Material getGuiMaterial()  { return guiMaterial; }

    /** Sicherer valueOf – gibt GENERAL zurück bei unbekannten Werten */
    public static TicketCategory fromString(String s) {
        // Matching is case-insensitive through toUpperCase, so "bug" gives BUG, while null or an
        // unknown name such as "bugs" gives GENERAL.
        if (s == null) return GENERAL;
        try { return valueOf(s.toUpperCase()); }
        catch (IllegalArgumentException e) { return GENERAL; }
    }
}
