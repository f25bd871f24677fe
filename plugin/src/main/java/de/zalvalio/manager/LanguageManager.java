/*
 * Loads one message file chosen by the language setting and turns message keys into colored chat
 * text. load reads language and falls back to de for unknown values. It picks lang_en.yml for en
 * and lang_de.yml for de and both, copies the file out of the plugin jar if it is absent, and adds
 * any keys missing from the bundled copy before building the prefix and the command-name table.
 * Every lookup runs getRaw, replaces {cmd_...} placeholders, applies caller replacements and then
 * color codes. send also adds the prefix unless the key starts with an entry of NO_PREFIX_PATHS.
 */
package de.zalvalio.manager;

import de.zalvalio.TicketPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Verwaltet Sprachdateien lang_de.yml und lang_en.yml.
 *
 * Der Parameter "language" in der config.yml steuert, welche Datei geladen wird
 * und wie Befehlsnamen in Meldungen angezeigt werden:
 *
 *   "de"   → lang_de.yml  (deutsche Befehlsnamen)
 *   "en"   → lang_en.yml  (englische Befehlsnamen)
 *   "both" → lang_de.yml  (englischer Befehlsname mit deutschem in Klammern)
 *
 * Platzhalter {cmd_XYZ} in den Meldungen werden durch den passenden
 * Befehlsnamen ersetzt.
 */
public class LanguageManager {

    private static final Set<String> SUPPORTED = Set.of("de", "en", "both");
    private static final String FALLBACK       = "de";

    /**
     * Matched with startsWith, so an entry ending in a dot covers a whole section, such as every
     * key under help., while faq.list- covers only keys beginning with that text.
     */
    private static final String[] NO_PREFIX_PATHS = {
        "general.separator",
        "help.", "stats.", "top.", "faq.list-", "blacklist.list-",
        "gui.", "join.pending-header", "update."
    };

    private final TicketPlugin plugin;
    private YamlConfiguration  lang;
    private String             prefix;

    /** Wert von "language" in config.yml: de | en | both */
    private String activeLang;
    /** Welche Datei geladen wurde: de | en */
    private String fileLang;
    /** Mapping {cmd_internalKey} → anzuzeigender Befehlsname */
    private Map<String, String> cmdNames = new LinkedHashMap<>();

    /**
     * Interner Befehlskey → deutscher bzw. englischer Befehlsname
     * (für die Ersetzung in Meldungen).
     */
    private static final LinkedHashMap<String, String> DE = new LinkedHashMap<>();
    /**
     * buildCmdNames iterates EN's keys, so every key here needs a DE entry too, otherwise the de
     * and both displays contain the text null.
     */
    private static final LinkedHashMap<String, String> EN = new LinkedHashMap<>();
    static {
        DE.put("create",       "erstellen");    EN.put("create",       "create");
        DE.put("list",         "liste");        EN.put("list",         "list");
        DE.put("comment",      "kommentar");    EN.put("comment",      "comment");
        DE.put("rate",         "bewerten");     EN.put("rate",         "rate");
        DE.put("claim",        "übernehmen");   EN.put("claim",        "claim");
        DE.put("close",        "schließen");    EN.put("close",        "close");
        DE.put("forward",      "weiterleiten"); EN.put("forward",      "forward");
        DE.put("reload",       "neuladen");     EN.put("reload",       "reload");
        DE.put("stats",        "statistik");    EN.put("stats",        "stats");
        DE.put("archive",      "archivieren");    EN.put("archive",      "archive");
        DE.put("migrate",      "migrieren");      EN.put("migrate",      "migrate");
        DE.put("export",       "exportieren");    EN.put("export",       "export");
        DE.put("import",       "importieren");    EN.put("import",       "import");
        DE.put("blacklist",    "sperrliste");      EN.put("blacklist",    "blacklist");
        DE.put("setpriority",  "priorität");      EN.put("setpriority",  "setpriority");
        DE.put("faq",          "faq");          EN.put("faq",          "faq");
        DE.put("top",          "top");          EN.put("top",          "top");
    }

    public LanguageManager(TicketPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    // ── Laden ─────────────────────────────────────────────────────────────────

    public void load() {
        // Case and surrounding spaces are ignored, so " EN " selects en.
        String raw = plugin.getConfig().getString("language", FALLBACK).toLowerCase().trim();

        if (!SUPPORTED.contains(raw)) {
            plugin.getLogger().warning("[LanguageManager] Unbekannter Wert language='"
                + raw + "' in config.yml – verwende '" + FALLBACK + "'.");
            raw = FALLBACK;
        }

        activeLang = raw;
        // both shows German and English command names but reads its messages from the German file.
        fileLang   = "en".equals(activeLang) ? "en" : "de";
        String fileName = "lang_" + fileLang + ".yml";

        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            try {
                // saveResource throws IllegalArgumentException when the jar lacks the file; the
                // fallback leaves lang empty, so every getRaw call then returns its key and logs a
                // warning.
                plugin.saveResource(fileName, false);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().severe("[LanguageManager] '" + fileName + "' nicht im Plugin-JAR – Plugin neu installieren!");
                lang = new YamlConfiguration();
                prefix = color("&8[&6Ticket&8] &r");
                cmdNames = buildCmdNames();
                return;
            }
        }

        lang = YamlConfiguration.loadConfiguration(file);

        InputStream defaultStream = plugin.getResource(fileName);
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // setDefaults makes lookups fall back to the bundled text, while isSet below ignores
            // those defaults, so it finds exactly the keys missing from the user's file; those are
            // copied in and the file is written once.
            lang.setDefaults(defaults);
            boolean changed = false;
            for (String key : defaults.getKeys(true)) {
                if (!lang.isSet(key)) {
                    lang.set(key, defaults.get(key));
                    changed = true;
                }
            }
            if (changed) {
                try { lang.save(file); } catch (IOException e) {
                    plugin.getLogger().log(Level.WARNING, "[LanguageManager] Konnte " + fileName + " nicht speichern.", e);
                }
            }
        }

        // The prefix is colored once here, so a changed prefix takes effect only after reload.
        prefix   = color(lang.getString("prefix", "&8[&6Ticket&8] &r"));
        cmdNames = buildCmdNames();

        if (plugin.isDebug()) {
            plugin.getLogger().info("[LanguageManager] Geladen: " + fileName
                + " | language=" + activeLang
                + " | Befehle: " + describeMode());
        }
    }

    private Map<String, String> buildCmdNames() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : EN.keySet()) {
            // default covers de, the only value other than en and both that load leaves in
            // activeLang.
            String display = switch (activeLang) {
                case "en"   -> "/ticket " + EN.get(key);
                // For create this yields "/ticket create §8(§7erstellen§8)": the English name
                // first, the German one in brackets.
                case "both" -> "/ticket " + EN.get(key) + " §8(§7" + DE.get(key) + "§8)";
                default     -> "/ticket " + DE.get(key);
            };
            // Keys are the literal placeholders, such as {cmd_create}, so applyCmdNames can use
            // plain string replace.
            map.put("{cmd_" + key + "}", display);
        }
        return map;
    }

    private String describeMode() {
        return switch (activeLang) {
            case "en"   -> "Englisch  (/ticket create ...)";
            case "both" -> "Beides    (/ticket create (erstellen) ...)";
            default     -> "Deutsch   (/ticket erstellen ...)";
        };
    }

    /** true wenn deutsche Aliasnamen akzeptiert werden (language: de oder both). */
    public boolean acceptsGerman()  { return "de".equals(activeLang) || "both".equals(activeLang); }

    /** true wenn englische Aliasnamen akzeptiert werden (language: en oder both). */
    public boolean acceptsEnglish() { return "en".equals(activeLang) || "both".equals(activeLang); }

    // ── Intern ────────────────────────────────────────────────────────────────

    private String applyCmdNames(String text) {
        // Placeholders that have no entry stay in the text unchanged.
        if (text == null) return "";
        for (Map.Entry<String, String> e : cmdNames.entrySet())
            text = text.replace(e.getKey(), e.getValue());
        return text;
    }

    // ── Abrufen ───────────────────────────────────────────────────────────────

    public String getRaw(String key) {
        String value = lang.getString(key);
        // Reached when the key is absent from both the loaded file and its defaults; returning the
        // key shows the missing path in chat instead of failing.
        if (value == null) {
            plugin.getLogger().warning("[LanguageManager] Fehlender Schlüssel: " + key);
            return key;
        }
        return value;
    }

    public String get(String key) {
        return color(applyCmdNames(getRaw(key)));
    }

    public String format(String key, String... replacements) {
        // Command names go in before caller replacements and color runs last, so color codes
        // inside replacement values are translated too.
        String text = applyCmdNames(getRaw(key));
        // Replacements come as placeholder/value pairs; an odd last item is ignored after the
        // warning. Example: format(k, "{id}", "42") turns "Ticket #{id}" into "Ticket #42".
        if (replacements.length % 2 != 0)
            plugin.getLogger().warning("[LanguageManager] format() benötigt eine gerade Anzahl an Argumenten für: " + key);
        for (int i = 0; i + 1 < replacements.length; i += 2)
            text = text.replace(replacements[i], replacements[i + 1]);
        return color(text);
    }

    public String formatWithPrefix(String key, String... replacements) {
        // Always prefixes, unlike send, which leaves the prefix off for NO_PREFIX_PATHS keys.
        return prefix + format(key, replacements);
    }

    public void send(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(needsPrefix(key) ? prefix + format(key, replacements) : format(key, replacements));
    }

    public void sendSeparator(CommandSender sender) {
        // Uses get, so the separator never carries the prefix.
        sender.sendMessage(get("general.separator"));
    }

    public String getCmdName(String internalKey) {
        String full = cmdNames.get("{cmd_" + internalKey + "}");
        // Unknown keys fall back to /ticket followed by the key itself.
        return full != null ? full : "/ticket " + internalKey;
    }

    public String color(String text) {
        if (text == null || text.isEmpty()) return "";
        // Accepts hex colors written as &#RRGGBB or <#RRGGBB>; group 1 holds the digits of the
        // first form, group 2 those of the second. The pattern is compiled on every call.
        Pattern pattern = Pattern.compile("&#([A-Fa-f0-9]{6})|<#([A-Fa-f0-9]{6})>");
        Matcher matcher = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String group = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            try {
                // Each hex match becomes a Bungee hex color code; if conversion fails, the match
                // is removed from the text.
                ChatColor hexColor = ChatColor.of("#" + group);
                matcher.appendReplacement(sb, hexColor.toString());
            } catch (IllegalArgumentException ignored) {
                matcher.appendReplacement(sb, "");
            }
        }
        String parsed = matcher.appendTail(sb).toString();
        // Legacy & codes are translated after the hex pass, so a code like &a in the same string
        // still works.
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', parsed);
    }

    public String getPrefix()     { return prefix; }
    public String getActiveLang() { return activeLang; }
    public String getFileLang()   { return fileLang; }

    public void reload() { load(); }

    /**
     * Keys outside the listed prefixes get the prefix; for example, any key under help. is sent
     * without it.
     */
    private boolean needsPrefix(String key) {
        for (String p : NO_PREFIX_PATHS)
            if (key.startsWith(p)) return false;
        return true;
    }
}
