/*
 * Tests cross-server messaging with bungeecord enabled. The first part checks what the plugin
 * sends through the proxy: a Forward to ALL carrying a type-1 team notice when a ticket is
 * created, and a Message to the offline creator when it is claimed. The second part feeds incoming
 * packets to the plugin. It checks that only packets arriving on the proxy channel in the
 * forwarded layout are shown, that type 2 reaches only the named player, and that malformed or
 * unknown packets show nothing.
 */
package de.zalvalio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.zalvalio.bungee.BungeeMessenger;
import stub.server.StubPlayer;
import stub.server.StubServer.PluginMessage;

class BungeeTest extends PluginTest {

    /**
     * Takes the last plugin message sent and checks its sender and channel in one comparison, so a
     * failure shows both.
     */
    ByteArrayDataInput lastSent(String from) {
        List<PluginMessage> sent = server.getSentPluginMessages();
        PluginMessage m = sent.get(sent.size() - 1);
        assertEquals(from + " BungeeCord", m.player().getName() + " " + m.channel());
        return ByteStreams.newDataInput(m.data());
    }

    // A packet as the proxy forwards it: subchannel and a short length before the data.
    static byte[] forwarded(byte[] data) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF(BungeeMessenger.CUSTOM_CHANNEL);
        out.writeShort(data.length);
        out.write(data);
        return out.toByteArray();
    }

    static byte[] playerPacket(UUID uuid, String msg) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // A type-2 player packet: type byte, then the UUID text with an int length of 36, then the
        // UTF-8 message with its byte length.
        out.writeByte(2);
        out.writeInt(36);
        out.write(uuid.toString().getBytes(UTF_8));
        out.writeInt(msg.getBytes(UTF_8).length);
        out.write(msg.getBytes(UTF_8));
        return out.toByteArray();
    }

    @Test
    void teamAndPlayerMessagesGoThroughTheProxy() throws IOException {
        start("language: en\nbungeecord: true\nserver-name: s1\n");
        StubPlayer p1 = player("p1"), sup = support("Sup");
        run(p1, "/ticket create bug Lag ä");
        assertTrue(text(sup).startsWith("New ticket #1 from p1: Lag ä"), text(sup));
        ByteArrayDataInput in = lastSent("p1");
        assertEquals("Forward ALL ticketsystem:notify", in.readUTF() + " " + in.readUTF() + " " + in.readUTF());
        byte[] inner = new byte[in.readShort()];
        in.readFully(inner);
        // The first data byte, 1, marks a team notice; the remaining bytes are the text.
        assertEquals(1, inner[0]);
        assertEquals("New ticket #1 from p1: Lag ä [Bug] [Normal] [s1]\nUse /ticket list to open the ticket overview.",
                new String(inner, 1, inner.length - 1, UTF_8).replaceAll("§.", ""));

        server.quit(p1);
        run(sup, "/ticket claim 1");
        in = lastSent("Sup");
        assertEquals("Message p1", in.readUTF() + " " + in.readUTF());
        assertEquals("§aYour ticket §e#1 §ahas been claimed by §eSup§a.", in.readUTF());

        p1 = player("p1");
        // Rejoining shows nothing here, as the claim notice already went out through the proxy.
        assertEquals("", text(p1));
        sup.clearMessages();
        // Sent on the custom channel directly instead of wrapped in a forward, so it must be
        // ignored.
        server.receivePluginMessage(BungeeMessenger.CUSTOM_CHANNEL, p1, ("\1§6Team ä").getBytes(UTF_8));
        assertEquals("", text(sup));
        server.receivePluginMessage(BungeeMessenger.BUNGEE_CHANNEL, sup, forwarded(("\1§6Team ä").getBytes(UTF_8)));
        assertEquals("§6Team ä", String.join("\n", sup.getMessages()));
        assertEquals("", text(p1));
        sup.clearMessages();
        server.receivePluginMessage(BungeeMessenger.BUNGEE_CHANNEL, sup, forwarded(playerPacket(p1.getUniqueId(), "Hi ä")));
        byte[] bad = playerPacket(p1.getUniqueId(), "Lost");
        // Byte 4 is the low byte of the UUID length 36; setting it to 99 breaks the layout, so
        // "Lost" must not be delivered.
        bad[4] = 99;
        server.receivePluginMessage(BungeeMessenger.BUNGEE_CHANNEL, sup, forwarded(bad));
        // An unknown type 3 with one data byte must also be dropped.
        server.receivePluginMessage(BungeeMessenger.BUNGEE_CHANNEL, sup, forwarded(new byte[] {3, 65}));
        assertEquals("Hi ä", text(p1));
        assertEquals("", text(sup));
    }
}
