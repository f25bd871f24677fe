// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.event;

/** Handlers run in this order, MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
