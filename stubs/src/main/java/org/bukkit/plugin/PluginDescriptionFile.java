// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The contents of plugin.yml: name, main, version, commands and permissions. */
public class PluginDescriptionFile {
    private final String name, main, version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Object> permissions = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> map = new Yaml().load(reader);
        name    = String.valueOf(map.get("name"));
        main    = String.valueOf(map.get("main"));
        version = String.valueOf(map.get("version"));
        if (map.get("commands") instanceof Map<?, ?> c)
            c.forEach((k, v) -> commands.put(String.valueOf(k), v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        if (map.get("permissions") instanceof Map<?, ?> p)
            p.forEach((k, v) -> permissions.put(String.valueOf(k).toLowerCase(), v));
    }

    public String getName()    { return name; }
    public String getMain()    { return main; }
    public String getVersion() { return version; }
    /** Command name → its plugin.yml entries (aliases, usage, permission, ...). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /**
     * The default of a permission declared in plugin.yml for a player with the given op status:
     * true / op / not op / false (a missing default counts as op). null when not declared.
     */
    public Boolean getPermissionDefault(String permission, boolean op) {
        if (!permissions.containsKey(permission.toLowerCase())) return null;
        Object def = permissions.get(permission.toLowerCase()) instanceof Map<?, ?> m ? m.get("default") : null;
        String d = def == null ? "op" : String.valueOf(def).toLowerCase().replaceAll("[^a-z!]", "");
        return switch (d) {
            case "true"  -> true;
            case "false" -> false;
            case "notop", "!op", "notoperator", "!operator" -> !op;
            default -> op;
        };
    }
}
