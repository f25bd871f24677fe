// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Every @EventHandler method of the listener with one Event parameter receives matching events. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Runs the handlers whose parameter type accepts the event, in EventPriority order. */
    void callEvent(Event event);
}
