package de.zalvalio.bungee;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.zalvalio.TicketPlugin;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class BungeeMessenger implements PluginMessageListener {

    public static final String BUNGEE_CHANNEL  = "BungeeCord";
    public static final String CUSTOM_CHANNEL  = "ticketsystem:notify";


    private static final byte TYPE_TEAM_NOTIFY = 1;

    private static final byte TYPE_PLAYER_MSG  = 2;

    private final TicketPlugin plugin;

    public BungeeMessenger(TicketPlugin plugin) {
        this.plugin = plugin;
    }


    public void sendMessageToPlayer(UUID targetUUID, String targetName, String message) {
        Player local = Bukkit.getPlayer(targetUUID);
        if (local != null && local.isOnline()) {
            // Spieler ist auf demselben Server – direkt zustellen
            local.sendMessage(message);
            return;
        }

        // Spieler ist auf einem anderen Server – über BungeeCord forwarden
        Player messenger = getAnyOnlinePlayer();
        if (messenger == null || targetName == null) return;

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("Message");   // Subchannel
        out.writeUTF(targetName);  // Zielspielername
        out.writeUTF(message);     // Nachricht
        messenger.sendPluginMessage(plugin, BUNGEE_CHANNEL, out.toByteArray());

        if (plugin.isDebug()) {
            plugin.getLogger().info("[DEBUG][BungeeMessenger] sendMessageToPlayer → " + targetName + ": " + message);
        }
    }

    /**
     * Sendet eine Benachrichtigung an alle Teammitglieder (ticket.support / ticket.admin)
     * auf ALLEN Servern im Netzwerk.
     *
     * @param message  Die farbcodierte Nachricht für das Team.
     */
    public void broadcastTeamNotification(String message) {
        // 1. Lokale Spieler sofort benachrichtigen
        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("ticket.support") || p.hasPermission("ticket.admin"))
                .forEach(p -> p.sendMessage(message));

        // 2. Über BungeeCord an alle anderen Server weiterleiten
        Player messenger = getAnyOnlinePlayer();
        if (messenger == null) {
            if (plugin.isDebug()) plugin.getLogger().warning("[DEBUG][BungeeMessenger] broadcastTeamNotification: kein Bote online – Forward nicht möglich!");
            return;
        }

        sendForwardPacket(messenger, message);
        if (plugin.isDebug()) {
            plugin.getLogger().info("[DEBUG][BungeeMessenger] broadcastTeamNotification gesendet via " + messenger.getName() + ": " + message);
        }
    }

    /**
     * Sendet eine Zustellanfrage für einen nicht lokal online befindlichen Spieler an alle Server.
     * Jeder Server ermittelt selbständig, ob der Spieler dort online ist.
     *
     * @param targetUUID  UUID des Zielspielers.
     * @param targetName  Name des Zielspielers (wird nicht verwendet).
     * @param message     Die farbcodierte Nachricht.
     */
    public void forwardPlayerMessage(UUID targetUUID, String targetName, String message) {
        // Lokal versuchen
        Player local = Bukkit.getPlayer(targetUUID);
        if (local != null && local.isOnline()) {
            local.sendMessage(message);
            return;
        }

        Player messenger = getAnyOnlinePlayer();
        if (messenger == null) return;

        // Spielerdaten kompakt verpacken
        byte[] uuidBytes = targetUUID.toString().getBytes(StandardCharsets.UTF_8);
        byte[] msgBytes  = message.getBytes(StandardCharsets.UTF_8);

        ByteArrayDataOutput inner = ByteStreams.newDataOutput();
        inner.writeByte(TYPE_PLAYER_MSG);
        inner.writeInt(uuidBytes.length);
        inner.write(uuidBytes);
        inner.writeInt(msgBytes.length);
        inner.write(msgBytes);
        byte[] innerBytes = inner.toByteArray();

        // BungeeCord "Forward" Subchannel-Header
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("Forward");
        out.writeUTF("ALL");
        out.writeUTF(CUSTOM_CHANNEL);
        out.writeShort(innerBytes.length);
        out.write(innerBytes);

        messenger.sendPluginMessage(plugin, BUNGEE_CHANNEL, out.toByteArray());
    }


    /**
     * Wird aufgerufen sobald vom BungeeCord-Proxy eine Plugin-Message ankommt.
     * Unterstützt sowohl TYPE_TEAM_NOTIFY als auch TYPE_PLAYER_MSG.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Only the proxy writes to the BungeeCord channel (it drops what clients send there);
        // forwarded packets arrive on it under CUSTOM_CHANNEL as subchannel with a short length.
        if (!BUNGEE_CHANNEL.equals(channel)) return;

        if (plugin.isDebug()) {
            plugin.getLogger().info("[DEBUG][BungeeMessenger] Paket empfangen auf " + channel + ", " + data.length + " Bytes");
        }

        try {
            ByteArrayDataInput in = ByteStreams.newDataInput(data);
            if (!CUSTOM_CHANNEL.equals(in.readUTF())) return;
            data = new byte[in.readShort()];
            in.readFully(data);
            in = ByteStreams.newDataInput(data);
            byte type = in.readByte();

            if (type == TYPE_TEAM_NOTIFY) {
                // Rest der Bytes ist die Nachricht (UTF-8)
                int len = data.length - 1;
                byte[] msgBytes = new byte[len];
                in.readFully(msgBytes);
                String message = new String(msgBytes, StandardCharsets.UTF_8);

                if (plugin.isDebug()) plugin.getLogger().info("[DEBUG][BungeeMessenger] TEAM_NOTIFY empfangen: " + message);
                Bukkit.getScheduler().runTask(plugin, () ->
                        Bukkit.getOnlinePlayers().stream()
                                .filter(p -> p.hasPermission("ticket.support") || p.hasPermission("ticket.admin"))
                                .forEach(p -> p.sendMessage(message))
                );

            } else if (type == TYPE_PLAYER_MSG) {
                int uuidLen = in.readInt();
                if (uuidLen < 0 || uuidLen > data.length - 5) {
                    throw new IllegalArgumentException("Ungültige UUID-Länge: " + uuidLen);
                }
                byte[] uuidBytes = new byte[uuidLen];
                in.readFully(uuidBytes);
                UUID targetUUID = UUID.fromString(new String(uuidBytes, StandardCharsets.UTF_8));

                int msgLen = in.readInt();
                if (msgLen < 0 || msgLen > data.length - 9 - uuidLen) {
                    throw new IllegalArgumentException("Ungültige Nachrichtenlänge: " + msgLen);
                }
                byte[] msgBytes = new byte[msgLen];
                in.readFully(msgBytes);
                String message = new String(msgBytes, StandardCharsets.UTF_8);

                if (plugin.isDebug()) plugin.getLogger().info("[DEBUG][BungeeMessenger] PLAYER_MSG empfangen für: " + targetUUID);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player target = Bukkit.getPlayer(targetUUID);
                    if (target != null && target.isOnline()) {
                        target.sendMessage(message);
                    }
                });
            } else {
                plugin.getLogger().warning("[BungeeMessenger] Unbekannter Pakettyp: " + type);
            }

        } catch (Exception e) {
            plugin.getLogger().warning("[BungeeMessenger] Fehler beim Verarbeiten einer Plugin-Message: " + e.getMessage());
            if (plugin.isDebug()) e.printStackTrace();
        }
    }


    /**
     * Baut ein Forward-Paket für TYPE_TEAM_NOTIFY und schickt es über den übergebenen Boten.
     */
    private void sendForwardPacket(Player messenger, String message) {
        byte[] msgBytes = message.getBytes(StandardCharsets.UTF_8);

        ByteArrayDataOutput inner = ByteStreams.newDataOutput();
        inner.writeByte(TYPE_TEAM_NOTIFY);
        inner.write(msgBytes);
        byte[] innerBytes = inner.toByteArray();

        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("Forward");
        out.writeUTF("ALL");
        out.writeUTF(CUSTOM_CHANNEL);
        out.writeShort(innerBytes.length);
        out.write(innerBytes);

        messenger.sendPluginMessage(plugin, BUNGEE_CHANNEL, out.toByteArray());
    }

    /** Gibt einen beliebigen online Spieler zurück, oder null. */
    private Player getAnyOnlinePlayer() {
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        return online.isEmpty() ? null : online.iterator().next();
    }
}
