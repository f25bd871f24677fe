// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, String permission, String permissionMessage, Plugin plugin) {
        super(name, aliases, usage, permission, permissionMessage);
        this.plugin = plugin;
    }

    public Plugin          getPlugin()                      { return plugin; }
    /**
     * In this stub the executor starts null and may be set to null, whereas Bukkit falls back to
     * the owning plugin.
     */
    public CommandExecutor getExecutor()                    { return executor; }
    public void            setExecutor(CommandExecutor e)   { executor = e; }
    public TabCompleter    getTabCompleter()                { return completer; }
    public void            setTabCompleter(TabCompleter c)  { completer = c; }
}
