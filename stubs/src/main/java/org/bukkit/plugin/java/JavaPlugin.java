// Stand-in for the Bukkit server API: only the members the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final List<PluginCommand> commands = new ArrayList<>();

    /** Called by the server right after creating the plug-in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.classLoader = classLoader;
        String name = description.getName();
        logger = Logger.getLogger(name);
        // Log lines go straight to standard error as "[level] [name] message", not through a
        // Bukkit plug-in logger whose parent is the server logger.
        if (logger.getHandlers().length == 0) {
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override public void publish(LogRecord r) {
                    System.err.println("[" + r.getLevel() + "] [" + name + "] " + new SimpleFormatter().formatMessage(r));
                    if (r.getThrown() != null) r.getThrown().printStackTrace();
                }
                @Override public void flush() {}
                @Override public void close() {}
            });
        }
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            Map<String, Object> c = e.getValue();
            Object a = c.get("aliases");
            List<String> aliases = new ArrayList<>();
            if (a instanceof List<?> l) l.forEach(x -> aliases.add(String.valueOf(x)));
            else if (a != null) aliases.add(String.valueOf(a));
            commands.add(new PluginCommand(e.getKey(), aliases, (String) c.get("usage"), (String) c.get("permission"),
                    (String) c.get("permission-message"), this));
        }
    }

    public void onEnable()  {}
    public void onDisable() {}

    /** Called by the server: enabling runs onEnable, disabling runs onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled()                      { return enabled; }
    @Override public final String getName()                         { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription()   { return description; }
    @Override public final Server getServer()                       { return server; }
    @Override public final Logger getLogger()                       { return logger; }
    @Override public final File getDataFolder()                     { return dataFolder; }

    /** A command of plugin.yml, found by name or alias; null if there is none. */
    public PluginCommand getCommand(String name) {
        // Bukkit looks the name up in the server's command map and also tries it with the
        // plug-in's name as a "name:" prefix; here only bare names and aliases from plugin.yml
        // match.
        for (PluginCommand c : commands) if (c.getName().equalsIgnoreCase(name)) return c;
        for (PluginCommand c : commands)
            for (String alias : c.getAliases()) if (alias.equalsIgnoreCase(name)) return c;
        return null;
    }

    /** A resource of the plug-in jar, or null. */
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a jar resource into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        // Bukkit rejects a null or empty path up front and turns backslashes into slashes; this
        // stub does neither.
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads the data folder's config.yml, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults == null) return;
        try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
            config.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (IOException ignored) {
        }
    }
}
