// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import stub.server.StubItemMeta;

public class ItemStack {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType()               { return type; }
    public void     setType(Material type)  { this.type = type; }
    public int      getAmount()             { return amount; }
    public void     setAmount(int amount)   { this.amount = amount; }
    public boolean  hasItemMeta()           { return meta != null; }

    /** A copy; changes apply only after setItemMeta. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : StubItemMeta.forType(type); }

    /**
     * Always returns true, even for meta that does not fit the type, which Bukkit's ItemStack
     * refuses by returning false.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }
}
