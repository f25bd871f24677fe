// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    /** null for an empty slot. */
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    InventoryHolder getHolder();
}
