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

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID uuid);
    Player getPlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID uuid);
    OfflinePlayer getOfflinePlayer(String name);
    World getWorld(String name);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Messenger getMessenger();
    Inventory createInventory(InventoryHolder holder, int size, String title);
    PlayerProfile createPlayerProfile(UUID uuid, String name);
}
