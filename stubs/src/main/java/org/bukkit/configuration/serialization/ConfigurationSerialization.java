// Stand-in for the Bukkit server API: registry of ConfigurationSerializable classes by alias.
package org.bukkit.configuration.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ConfigurationSerialization {

    /** Map key that holds the alias of a stored object. */
    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> BY_ALIAS = new ConcurrentHashMap<>();

    private ConfigurationSerialization() { }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        BY_ALIAS.put(alias, clazz);
    }

    /** The alias an object of this class is saved under: the registered one, else @SerializableAs, else the class name. */
    public static String getAlias(Class<?> clazz) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> e : BY_ALIAS.entrySet())
            if (e.getValue() == clazz) return e.getKey();
        SerializableAs as = clazz.getAnnotation(SerializableAs.class);
        return as != null ? as.value() : clazz.getName();
    }

    /** Builds the object for a map whose "==" names a registered alias; null if none or the constructor fails. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Class<? extends ConfigurationSerializable> clazz = BY_ALIAS.get(String.valueOf(args.get(SERIALIZED_TYPE_KEY)));
        if (clazz == null) return null;
        Map<String, Object> values = new LinkedHashMap<>(args);
        values.remove(SERIALIZED_TYPE_KEY);
        try {
            return clazz.getConstructor(Map.class).newInstance(values);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.getLogger(ConfigurationSerialization.class.getName()).log(Level.SEVERE, "Could not deserialize " + clazz.getName(), e);
            return null;
        }
    }
}
