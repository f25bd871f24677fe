/*
 * Turns ticket events into a single line of text each and posts it as JSON to a Discord webhook.
 * The three public methods build the same placeholder pairs through details and pass the formatted
 * text to send. send checks the config, strips color codes and encodes the body on the calling
 * thread, then posts from an async task. Failures and non-success responses are only logged;
 * nothing is retried and callers get no result back.
 */
package de.zalvalio.discord;

import de.zalvalio.TicketPlugin;
import de.zalvalio.model.Ticket;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.json.simple.JSONObject;

/**
 * Meldet neue, weitergeleitete und geschlossene Tickets an einen Discord-Webhook
 * (discord.enabled + discord.webhook-url). Texte aus den Sprachdateien (discord.*), ohne Farbcodes.
 */
public class DiscordWebhook {

    private final TicketPlugin plugin;

    public DiscordWebhook(TicketPlugin plugin) {
        this.plugin = plugin;
    }

    public void sendNewTicket(Ticket ticket) {
        // A new ticket has no actor, so {by} is filled with an empty string.
        send(plugin.lang().format("discord.new-ticket", details(ticket, "")));
    }

    public void sendTicketForwarded(Ticket ticket, String fromName) {
        send(plugin.lang().format("discord.ticket-forwarded", details(ticket, fromName)));
    }

    public void sendTicketClosed(Ticket ticket, String closerName) {
        send(plugin.lang().format("discord.ticket-closed", details(ticket, closerName)));
    }

    /** Platzhalter-Paare für alle discord.*-Texte. */
    private String[] details(Ticket t, String by) {
        // Alternating placeholder and value pairs for format, so the array length must stay even.
        // String.valueOf turns a null creator, message or forward target into the text "null"
        // instead of throwing.
        return new String[] {
                "{id}",       String.valueOf(t.getId()),
                "{player}",   String.valueOf(t.getCreatorName()),
                "{message}",  String.valueOf(t.getMessage()),
                "{category}", plugin.getCategoryManager().fromKey(t.getCategoryKey()).getName(),
                "{priority}", t.getPriority().getDisplayName(),
                "{server}",   t.getServerName(),
                "{to}",       String.valueOf(t.getForwardedToName()),
                "{by}",       by };
    }

    @SuppressWarnings("unchecked")
    private void send(String text) {
        // Both checks run on every call before any work, so with discord.enabled false or an empty
        // URL nothing is built or scheduled.
        if (!plugin.getConfig().getBoolean("discord.enabled", false)) return;
        String url = plugin.getConfig().getString("discord.webhook-url", "");
        if (url.isEmpty()) return;

        JSONObject json = new JSONObject();
        // stripColor removes the § codes that the language texts carry for in-game chat.
        json.put("content", ChatColor.stripColor(text));
        // The body is encoded before scheduling, so the async task only uses this byte array and
        // the captured url.
        byte[] body = json.toJSONString().getBytes(StandardCharsets.UTF_8);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "TicketSystem");
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
                // getResponseCode completes the request; any status of 300 or more, redirects
                // included, is only logged.
                int code = conn.getResponseCode();
                if (code >= 300) plugin.getLogger().warning("[DiscordWebhook] Antwort " + code + " vom Webhook.");
                conn.disconnect();
            } catch (Exception e) {
                plugin.getLogger().warning("[DiscordWebhook] Senden fehlgeschlagen: " + e.getMessage());
            }
        });
    }
}
