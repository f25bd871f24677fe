package de.zalvalio;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fragt die neueste veröffentlichte Version der Ressource bei Spigots Update-API ab.
 * Die Adresse kommt aus "update-check-url" (Standard: die echte API), die Ressourcen-ID wird angehängt.
 */
public class UpdateChecker {

    private static final String DEFAULT_URL = "https://api.spigotmc.org/legacy/update.php?resource=";

    private final JavaPlugin plugin;
    private final int        resourceId;

    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin     = plugin;
        this.resourceId = resourceId;
    }

    /** Ruft die Version async ab; bei einem Fehler wird nur gewarnt und der Consumer nicht aufgerufen. */
    public void getVersion(Consumer<String> consumer) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String url = plugin.getConfig().getString("update-check-url", DEFAULT_URL) + resourceId;
            String version;
            try {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                try (InputStream in = conn.getInputStream()) {
                    version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[UpdateChecker] Konnte nicht nach Updates suchen: " + e.getMessage());
                return;
            }
            consumer.accept(version);
        });
    }
}
