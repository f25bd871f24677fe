// Stand-in for the Bukkit server API: a root configuration section that is stored in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    /** Getters use these values for paths that are not set here. */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public abstract void save(File file) throws IOException;
}
