// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot) { this.view = view; this.rawSlot = rawSlot; }

    public InventoryView getView()       { return view; }
    public HumanEntity   getWhoClicked() { return view.getPlayer(); }
    /** Negative for clicks outside the window; at or above the top size for the player's own inventory. */
    public int           getRawSlot()    { return rawSlot; }
    public boolean       isCancelled()   { return cancelled; }
    public void          setCancelled(boolean c) { cancelled = c; }

    /** The item in the clicked slot of the top inventory, else null. */
    public ItemStack getCurrentItem() {
        Inventory top = view.getTopInventory();
        return rawSlot >= 0 && rawSlot < top.getSize() ? top.getItem(rawSlot) : null;
    }
}
