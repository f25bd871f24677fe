// Stand-in for a Minecraft server: a chest-like inventory with a title.
package stub.server;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public StubInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder; this.items = new ItemStack[size]; this.title = title;
    }

    /**
     * Bukkit's Inventory has no title; Bukkit gives it through InventoryView.getTitle instead.
     */
    public String getTitle() { return title; }

    @Override public int getSize()                          { return items.length; }
    @Override public ItemStack getItem(int slot)            { return items[slot]; }
    @Override public void setItem(int slot, ItemStack item) { items[slot] = item; }
    @Override public InventoryHolder getHolder()            { return holder; }
}
