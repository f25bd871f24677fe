// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    Server getServer();
    Logger getLogger();
    File getDataFolder();
    boolean isEnabled();
}
