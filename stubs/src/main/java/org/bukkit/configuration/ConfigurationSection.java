// Stand-in for the Bukkit server API: a section of nested values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values by dotted path ("a.b.c"); Maps become sections. Getters fall back to the root's defaults. */
public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final ConfigurationSection root;
    protected final String path;              // full path from the root, "" for the root
    protected ConfigurationSection defaults;  // only used on the root

    protected ConfigurationSection() { root = this; path = ""; }

    protected ConfigurationSection(ConfigurationSection root, String path) { this.root = root; this.path = path; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(this, "", deep, keys);
        return keys;
    }

    private static void collect(ConfigurationSection s, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection c) collect(c, prefix + e.getKey() + ".", true, out);
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isSet(String path) { return own(path) != null; }

    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        Object v = own(path);
        if (v == null && root.defaults != null) v = root.defaults.get(full(path));
        return v != null ? v : def;
    }

    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof ConfigurationSection)) {
                if (value == null) return;
                o = new ConfigurationSection(root, s.full(parts[i]));
                s.map.put(parts[i], o);
            }
            s = (ConfigurationSection) o;
        }
        String key = parts[parts.length - 1];
        if (value == null) s.map.remove(key);
        else s.map.put(key, s.wrap(key, value));
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold the section, this stub returns the defaults' own section
        // object, whereas Bukkit creates a new section at that path in this configuration.
        return get(path) instanceof ConfigurationSection c ? c : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        // This stub turns only strings, numbers and booleans into text, whereas Bukkit's
        // MemorySection returns toString() of any non-null value, lists included.
        return v instanceof String || v instanceof Number || v instanceof Boolean ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return getLong(path, 0L); }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path) { return getDouble(path, 0.0); }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** Scalars of the list as strings; empty list when missing. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list)
            for (Object o : list)
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        return out;
    }

    /** Numbers (and numeric strings) of the list as Integers; empty list when missing. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list)
            for (Object o : list) {
                // This stub skips Character entries, whereas Bukkit adds each Character as its
                // char code.
                if (o instanceof Number n) out.add(n.intValue());
                else if (o instanceof String s) { try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { } }
            }
        return out;
    }

    // ── internals ───────────────────────────────────────────────────────────────

    private String full(String rel) { return path.isEmpty() ? rel : path + "." + rel; }

    private Object own(String path) {
        String[] parts = path.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection c)) return null;
            s = c;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    /** Maps and sections (copied) become child sections of this one; other values stay as they are. */
    protected Object wrap(String key, Object value) {
        if (value instanceof ConfigurationSection c) value = new LinkedHashMap<>(c.map);
        if (!(value instanceof Map<?, ?> m)) return value;
        ConfigurationSection c = new ConfigurationSection(root, full(key));
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (e.getValue() != null) c.map.put(k, c.wrap(k, e.getValue()));
        }
        return c;
    }
}
