// Stand-in for a Minecraft server: a console that loads a plug-in jar and reads player actions from stdin.
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** java -jar bukkit-stub.jar plugin.jar [data folder]; see USAGE for the input lines. */
public final class Console {

    static final String USAGE = "usage: join <name> [op] [perm ...] | quit <name> | grant <name> <perm> | <name> /<command> [args]"
            + " | tab <name> /<command> [args] | click <name> <slot> | chat <name> <text> | tick <n> | world <name>"
            + " | tp <name> <world> <x> <y> <z> | pm <name> <channel> <hex bytes> | stop   (# starts a comment)";

    /** A malformed input line. */
    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message); }
    }

    private Console() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar bukkit-stub.jar <plugin.jar> [data folder]");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        String name = StubServer.readDescription(loader).getName();
        StubServer server = new StubServer();
        server.echo = true;
        // Without a second argument the data folder is run/plugins/<name>, where a real server
        // uses plugins/<name>.
        server.start(loader, new File(args.length > 1 ? args[1] : "run/plugins/" + name));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            try {
                run(server, line);
            } catch (Usage u) {
                System.out.println(u.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(StubServer server, String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        // Unlike a real server, where players type commands in game, a player command is given as
        // the player's name followed by the slash command. It is checked before the keywords, so
        // "join /ticket" runs /ticket for a player named join.
        if (w.length > 1 && w[1].startsWith("/")) { server.command(player(server, w[0]), rest(line, 1)); return; }
        int need = switch (w[0]) {
            case "join", "quit", "tick", "world" -> 2;
            case "grant", "tab", "click", "chat", "pm" -> 3;
            case "tp" -> 6;
            default -> Integer.MAX_VALUE;
        };
        if (w.length < need) throw new Usage(USAGE);
        switch (w[0]) {
            case "join" -> {
                boolean op = w.length > 2 && w[2].equals("op");
                server.join(w[1], op, Arrays.copyOfRange(w, op ? 3 : 2, w.length));
            }
            case "quit"  -> server.quit(player(server, w[1]));
            case "grant" -> player(server, w[1]).grant(w[2]);
            case "tab" -> {
                List<String> completions = server.tabComplete(player(server, w[1]), rest(line, 2));
                System.out.println("[tab] " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
            }
            case "click" -> server.click(player(server, w[1]), (int) number(w[2]));
            case "chat"  -> server.chat(player(server, w[1]), rest(line, 2));
            case "tick"  -> server.tick((int) number(w[1]));
            case "world" -> server.addWorld(w[1]);
            case "tp" -> {
                World world = server.getWorld(w[2]);
                if (world == null) throw new Usage("no world " + w[2]);
                player(server, w[1]).teleport(new Location(world, number(w[3]), number(w[4]), number(w[5])));
            }
            case "pm" -> {
                byte[] data;
                try { data = HexFormat.of().parseHex(rest(line, 3).replaceAll("\\s", "")); }
                catch (IllegalArgumentException e) { throw new Usage("bad hex bytes: " + e.getMessage()); }
                server.receivePluginMessage(w[2], player(server, w[1]), data);
            }
            default -> throw new Usage(USAGE);
        }
    }

    private static StubPlayer player(StubServer server, String name) {
        for (Player p : server.getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return (StubPlayer) p;
        throw new Usage("no player " + name + " online");
    }

    /** The line after its first n words, trailing spaces kept ("tab A /ticket " completes an empty argument). */
    private static String rest(String line, int n) {
        String[] parts = line.stripLeading().split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private static double number(String s) {
        try { return Double.parseDouble(s); }
        catch (NumberFormatException e) { throw new Usage("not a number: " + s); }
    }
}
