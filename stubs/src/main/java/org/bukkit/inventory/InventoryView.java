// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    String getTitle();
    Inventory getTopInventory();
    HumanEntity getPlayer();
}
