// Stand-in for the Bukkit server API: a configuration read from and written to YAML (SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {

    /** Missing or empty file gives an empty configuration; unreadable YAML is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        if (!file.isFile()) return cfg;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            cfg.load(reader);
        } catch (Exception e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
            cfg.map.clear();
        }
        return cfg;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(reader);
        } catch (Exception e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", e);
            cfg.map.clear();
        }
        return cfg;
    }

    /** Writes block-style UTF-8 YAML; stored objects become maps with "==" and their alias. */
    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setSplitLines(false);
        Map<?, ?> data = (Map<?, ?>) plain(this);
        String text = data.isEmpty() ? "" : new Yaml(options).dump(data);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private void load(Reader reader) {
        LoaderOptions options = new LoaderOptions();
        options.setCodePointLimit(Integer.MAX_VALUE);
        Object data = new Yaml(new SafeConstructor(options)).load(reader);
        if (data == null) return;
        if (!(data instanceof Map<?, ?> m)) throw new IllegalArgumentException("Top level is not a map");
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() != null) map.put(key, wrap(key, revive(e.getValue())));
        }
    }

    /** Turns maps holding "==" with a registered alias back into their objects (innermost first). */
    private static Object revive(Object v) {
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(revive(o));
            return out;
        }
        if (!(v instanceof Map<?, ?> m)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), revive(e.getValue()));
        if (out.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)) {
            Object obj = ConfigurationSerialization.deserializeObject(out);
            // This stub keeps the plain map when deserializeObject returns null, for example for
            // an unregistered alias. Bukkit's loader instead fails on an alias it cannot resolve,
            // so the whole file is logged as unreadable.
            if (obj != null) return obj;
        }
        return out;
    }

    /** Sections and stored objects as plain maps and lists for SnakeYAML. */
    private static Object plain(Object v) {
        if (v instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(plain(o));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (v instanceof ConfigurationSection s) {
            for (String key : s.getKeys(false)) out.put(key, plain(s.get(key)));
        } else if (v instanceof ConfigurationSerializable cs) {
            out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(cs.getClass()));
            for (Map.Entry<String, Object> e : cs.serialize().entrySet()) out.put(e.getKey(), plain(e.getValue()));
        } else {
            return v;
        }
        return out;
    }
}
