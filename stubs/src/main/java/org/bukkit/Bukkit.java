// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the current server (null before one exists). */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer()            { return server; }
    /**
     * This stub replaces any earlier server, unlike Bukkit, which throws
     * UnsupportedOperationException when a server is already set.
     */
    public static void   setServer(Server s)    { server = s; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player        getPlayer(UUID uuid)              { return server.getPlayer(uuid); }
    public static Player        getPlayer(String name)            { return server.getPlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID uuid)       { return server.getOfflinePlayer(uuid); }
    public static OfflinePlayer getOfflinePlayer(String name)     { return server.getOfflinePlayer(name); }
    public static World         getWorld(String name)             { return server.getWorld(name); }
    public static BukkitScheduler getScheduler()                  { return server.getScheduler(); }
    public static PluginManager getPluginManager()                { return server.getPluginManager(); }
    public static Messenger     getMessenger()                    { return server.getMessenger(); }
    public static PlayerProfile createPlayerProfile(UUID uuid, String name) { return server.createPlayerProfile(uuid, name); }
    public static Inventory     createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }
}
