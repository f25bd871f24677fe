// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    Location getLocation();
    boolean teleport(Location location);
    /** Runs a command as this player; the leading slash is optional. */
    boolean performCommand(String command);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
