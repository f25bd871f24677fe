/*
 * Adds helpers on top of PluginTest for reading the open inventory menu and for capturing what a
 * player receives after one click or one chat line.
 */
package de.zalvalio;

import org.bukkit.inventory.ItemStack;

import stub.server.StubPlayer;

/** Helpers for the menu tests: title, an item as "name|lore...", a click returning what p received. */
abstract class MenuTest extends PluginTest {

    static final String CFG = "language: en\nticket-cooldown: 0\n";

    static String title(StubPlayer p) { return p.getOpenInventory().getTitle().replaceAll("§.", ""); }

    static String item(StubPlayer p, int slot) {
        ItemStack i = p.getOpenInventory().getTopInventory().getItem(slot);
        if (i == null) return null;
        var m = i.getItemMeta();
        // An item without lore still ends with "|", and a blank display name gives " |", which the
        // tests use to recognise filler slots; § colour codes are stripped.
        return (m.getDisplayName() + "|" + (m.hasLore() ? String.join("|", m.getLore()) : "")).replaceAll("§.", "");
    }

    /**
     * Clearing first means the result holds only the replies to this click, not earlier messages.
     */
    String click(StubPlayer p, int slot) {
        p.clearMessages();
        server.click(p, slot);
        return text(p);
    }

    String chat(StubPlayer p, String line) {
        p.clearMessages();
        server.chat(p, line);
        return text(p);
    }
}
