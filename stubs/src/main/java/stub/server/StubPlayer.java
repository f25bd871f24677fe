// Stand-in for a Minecraft server: a player, online or known from an earlier visit.
package stub.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class StubPlayer implements Player {

    public record View(Inventory getTopInventory, HumanEntity getPlayer, String getTitle) implements InventoryView {}

    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private boolean online;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private Location location;
    private View view;

    StubPlayer(StubServer server, String name, UUID uuid, boolean online, boolean op, String... permissions) {
        this.server = server; this.name = name; this.uuid = uuid; this.online = online; this.op = op;
        for (String p : permissions) this.permissions.add(p.toLowerCase());
        location = new Location(server.getWorld("world"), 0.5, 64, 0.5);
    }

    void setOnline(boolean online) { this.online = online; }

    /** Grants a permission (like a permissions plug-in would). */
    public void grant(String permission) { permissions.add(permission.toLowerCase()); }

    /** Every chat message received while online, with § codes. */
    public List<String> getMessages() { return messages; }
    public void clearMessages()        { messages.clear(); }

    private void echo(String text) {
        for (String line : text.split("\n", -1)) server.echo("[" + name + "] " + ChatColor.stripColor(line));
    }

    @Override public String  getName()       { return name; }
    @Override public UUID    getUniqueId()   { return uuid; }
    @Override public boolean isOnline()      { return online; }
    @Override public boolean isOp()          { return op; }
    @Override public Location getLocation() { return location; }

    /** Ops hold every permission; otherwise granted ones, else the plugin.yml default. */
    @Override
    public boolean hasPermission(String permission) {
        // Unlike Bukkit, ops pass even permissions whose plugin.yml default is false or not op,
        // which Bukkit refuses them unless granted.
        return op || permissions.contains(permission.toLowerCase()) || server.permissionDefault(permission, false);
    }

    /** Messages to a player who has left are lost. */
    @Override
    public void sendMessage(String message) {
        if (!online) return;
        messages.add(message);
        echo(message);
    }

    @Override
    public boolean teleport(Location location) {
        // Always succeeds and fires no PlayerTeleportEvent, unlike Bukkit, where a cancelled event
        // or a dead player makes teleport return false.
        this.location = location;
        echo("teleported to " + location);
        return true;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        String title = inventory instanceof StubInventory s ? s.getTitle() : "";
        // Replaces any open view without an InventoryCloseEvent and fires no InventoryOpenEvent,
        // both of which Bukkit sends.
        view = new View(inventory, this, title);
        echo("opened \"" + title + "\" (" + inventory.getSize() + " slots)");
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String lore = meta.hasLore() && !meta.getLore().isEmpty() ? " " + String.join(" | ", meta.getLore()) : "";
            echo("  " + i + ": " + item.getType() + (meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "") + lore);
        }
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == null) return;
        // No InventoryCloseEvent fires here, unlike Bukkit.
        view = null;
        echo("closed the inventory");
    }

    /** With nothing open this is the player's own crafting view, whose top inventory is empty. */
    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : new View(new StubInventory(null, 5, "Crafting"), this, "Crafting");
    }

    @Override public boolean performCommand(String command) { return server.command(this, command); }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.pluginMessageSent(this, source, channel, message);
    }

    @Override public String toString() { return "StubPlayer{" + name + "}"; }
}
