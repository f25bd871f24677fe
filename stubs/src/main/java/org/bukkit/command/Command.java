// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage, permission, permissionMessage;

    protected Command(String name, List<String> aliases, String usage, String permission, String permissionMessage) {
        // A null usage becomes an empty string in this stub, whereas Bukkit's Command uses "/"
        // followed by the name.
        this.name = name; this.aliases = List.copyOf(aliases); this.usage = usage == null ? "" : usage;
        this.permission = permission; this.permissionMessage = permissionMessage;
    }

    public String       getName()              { return name; }
    public List<String> getAliases()           { return aliases; }
    public String       getUsage()             { return usage; }
    public String       getPermission()        { return permission; }
    public String       getPermissionMessage() { return permissionMessage; }
}
