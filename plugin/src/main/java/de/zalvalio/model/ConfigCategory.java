/*
 * Holds one ticket category read from configuration: a lowercased lookup key, a display name with
 * its '&' color prefix, and the material shown for it in menus.
 */
package de.zalvalio.model;

import org.bukkit.ChatColor;
import org.bukkit.Material;

public class ConfigCategory {

    private final String     key;
    private final String     name;
    private final String     color;
    private final Material   material;

    public ConfigCategory(String key, String name, String color, Material material) {
        // Keys are lowercased to match Ticket.setCategoryKey, which lowercases as well; a null key
        // throws here.
        this.key      = key.toLowerCase();
        this.name     = name;
        this.color    = color;
        this.material = material;
    }

    public String   getKey()      { return key; }
    public String   getName()     { return name; }
    public String   getColor()    { return color; }
    public Material getMaterial() { return material; }

    /** Gibt den farbigen Namen zurück, z.B. "§cBug". */
    public String getColored() {
        return ChatColor.translateAlternateColorCodes('&', color + name);
    }

    @Override
    public String toString() { return key; }
}
