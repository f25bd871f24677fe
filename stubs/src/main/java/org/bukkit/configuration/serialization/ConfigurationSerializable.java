// Stand-in for the Bukkit server API: an object stored in a configuration as a map.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Implementations also need a public constructor taking Map&lt;String, Object&gt; to be read back. */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
