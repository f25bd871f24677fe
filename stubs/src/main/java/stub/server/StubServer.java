// Stand-in for a Minecraft server: runs a plug-in against the stand-in Bukkit API, for tests and the console.
package stub.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server, its plug-in manager and its messenger. Everything runs on the calling thread;
 * {@link #tick(int)} advances time for delayed and repeating tasks.
 */
public class StubServer implements Server, PluginManager, Messenger {

    public record PluginMessage(Player player, String channel, byte[] data) {}
    public record StubWorld(String getName) implements World {}
    private record Handler(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled, Plugin plugin) {}
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    /** Console mode: print what players receive and see. */
    public boolean echo;

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StubPlayer> known = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Plugin, Set<String>> outgoing = new HashMap<>();
    private final List<Incoming> incoming = new ArrayList<>();
    private final List<PluginMessage> sent = new ArrayList<>();
    private final StubScheduler scheduler = new StubScheduler();

    public StubServer() {
        Bukkit.setServer(this);
        addWorld("world");
    }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(), k -> new StubWorld(name));
    }

    // ── Players ──────────────────────────────────────────────────────────────

    /** The UUID a server in offline mode gives this name. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Joins a player (op or with the given permissions) and fires PlayerJoinEvent. */
    public StubPlayer join(String name, boolean op, String... permissions) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        StubPlayer p = new StubPlayer(this, name, offlineUUID(name), true, op, permissions);
        online.put(p.getUniqueId(), p);
        known.put(p.getUniqueId(), p);
        callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        online.remove(p.getUniqueId());
        p.closeInventory();
        ((StubPlayer) p).setOnline(false);
    }

    private StubPlayer getPlayerExact(String name) {
        for (StubPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** From the plugin.yml permission defaults of the loaded plug-ins; false for unknown permissions. */
    boolean permissionDefault(String permission, boolean op) {
        for (JavaPlugin pl : plugins) {
            Boolean d = pl.getDescription().getPermissionDefault(permission, op);
            if (d != null) return d;
        }
        return false;
    }

    // ── Plug-ins ─────────────────────────────────────────────────────────────

    public static PluginDescriptionFile readDescription(ClassLoader loader) {
        InputStream in = loader.getResourceAsStream("plugin.yml");
        if (in == null) throw new IllegalArgumentException("no plugin.yml");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new PluginDescriptionFile(r);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads plugin.yml through the loader and creates the main class. */
    public JavaPlugin load(ClassLoader loader, File dataFolder) {
        PluginDescriptionFile d = readDescription(loader);
        try {
            JavaPlugin pl = (JavaPlugin) Class.forName(d.getMain(), true, loader).getDeclaredConstructor().newInstance();
            pl.init(this, d, dataFolder, loader);
            plugins.add(pl);
            return pl;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + d.getMain(), e);
        }
    }

    public void enable(JavaPlugin plugin) { plugin.setEnabled(true); }

    public JavaPlugin start(ClassLoader loader, File dataFolder) {
        JavaPlugin pl = load(loader, dataFolder);
        enable(pl);
        return pl;
    }

    /** Disables the plug-ins (last loaded first), dropping their listeners, tasks and channels. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin pl = plugins.get(i);
            if (!pl.isEnabled()) continue;
            pl.setEnabled(false);
            scheduler.cancelTasks(pl);
            handlers.removeIf(h -> h.plugin() == pl);
            unregisterOutgoingPluginChannel(pl);
            unregisterIncomingPluginChannel(pl);
        }
    }

    public void tick(int ticks) { scheduler.tick(ticks); }

    // ── Commands ─────────────────────────────────────────────────────────────

    private PluginCommand findCommand(String label) {
        for (JavaPlugin pl : plugins) {
            PluginCommand c = pl.isEnabled() ? pl.getCommand(label) : null;
            if (c != null) return c;
        }
        return null;
    }

    private static boolean permitted(Player p, PluginCommand c) {
        if (c.getPermission() == null || c.getPermission().isEmpty()) return true;
        for (String perm : c.getPermission().split(";")) if (p.hasPermission(perm)) return true;
        return false;
    }

    /** Runs "/label args..." as the player; false (and "Unknown command") when no plug-in has the command. */
    public boolean command(Player p, String line) {
        String[] parts = Arrays.stream(line.replaceFirst("^/", "").split(" ")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        PluginCommand c = parts.length == 0 ? null : findCommand(parts[0]);
        if (c == null) {
            p.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String label = parts[0].toLowerCase();
        if (!permitted(p, c)) {
            String msg = c.getPermissionMessage() != null ? c.getPermissionMessage().replace("<permission>", c.getPermission())
                    : "§cI'm sorry, but you do not have permission to perform this command.";
            for (String m : msg.split("\n")) p.sendMessage(m);
            return true;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if ((c.getExecutor() == null || !c.getExecutor().onCommand(p, c, label, args)) && !c.getUsage().isEmpty())
            for (String m : c.getUsage().replace("<command>", label).split("\n")) p.sendMessage(m);
        return true;
    }

    /** Completions for a partly typed command line; "/ticket " completes the first argument (""). */
    public List<String> tabComplete(Player p, String line) {
        String s = line.replaceFirst("^/", "");
        int space = s.indexOf(' ');
        PluginCommand c = space < 0 ? null : findCommand(s.substring(0, space));
        if (c == null || !permitted(p, c)) return new ArrayList<>();
        String[] tokens = s.substring(space + 1).split(" ", -1);
        List<String> args = new ArrayList<>();
        for (int i = 0; i < tokens.length; i++) if (!tokens[i].isEmpty() || i == tokens.length - 1) args.add(tokens[i]);
        TabCompleter completer = c.getTabCompleter() != null ? c.getTabCompleter()
                : c.getExecutor() instanceof TabCompleter t ? t : null;
        List<String> result = completer == null ? null
                : completer.onTabComplete(p, c, s.substring(0, space).toLowerCase(), args.toArray(new String[0]));
        if (result != null) return new ArrayList<>(result);
        // Without completions the names of online players are offered.
        String last = args.get(args.size() - 1).toLowerCase();
        List<String> names = new ArrayList<>();
        for (StubPlayer o : online.values()) if (o.getName().toLowerCase().startsWith(last)) names.add(o.getName());
        return names;
    }

    // ── Inventory clicks, chat, plugin messages ──────────────────────────────

    /** Clicks a raw slot of the player's open inventory; returns the event (see isCancelled). */
    public InventoryClickEvent click(Player p, int slot) {
        InventoryClickEvent e = new InventoryClickEvent(p.getOpenInventory(), slot);
        callEvent(e);
        return e;
    }

    /** Fires AsyncPlayerChatEvent; unless cancelled, every online player receives "<Name> text". */
    public AsyncPlayerChatEvent chat(Player p, String text) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, text);
        callEvent(e);
        // The message is sent to every online player as "<name> message", ignoring the event's
        // format and its recipients. The Bukkit server sends the formatted message only to the
        // recipients in the event, using the player's display name.
        if (!e.isCancelled())
            for (StubPlayer o : List.copyOf(online.values())) o.sendMessage("<" + p.getName() + "> " + e.getMessage());
        return e;
    }

    /** Delivers an incoming plugin message to the listeners registered for the channel. */
    public void receivePluginMessage(String channel, Player p, byte[] data) {
        for (Incoming i : List.copyOf(incoming))
            if (i.channel().equals(channel)) i.listener().onPluginMessageReceived(channel, p, data);
    }

    public List<PluginMessage> getSentPluginMessages() { return sent; }

    void pluginMessageSent(Player p, Plugin source, String channel, byte[] data) {
        if (!isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel " + channel);
        sent.add(new PluginMessage(p, channel, data));
        echo("[" + p.getName() + "] plugin message on " + channel + ": " + HexFormat.ofDelimiter(" ").formatHex(data));
    }

    void echo(String line) {
        if (echo) System.out.println(line);
    }

    // ── Server ───────────────────────────────────────────────────────────────

    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableCollection(online.values()); }
    @Override public Player getPlayer(UUID uuid) { return online.get(uuid); }

    /** The player with this exact name (any case), else the online player whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        StubPlayer found = getPlayerExact(name);
        if (found != null) return found;
        int best = Integer.MAX_VALUE;
        for (StubPlayer p : online.values()) {
            int diff = p.getName().length() - name.length();
            if (p.getName().toLowerCase().startsWith(name.toLowerCase()) && diff < best) { found = p; best = diff; }
        }
        return found;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        StubPlayer p = known.get(uuid);
        return p != null ? p : new StubPlayer(this, null, uuid, false, false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StubPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        for (StubPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return new StubPlayer(this, name, offlineUUID(name), false, false);
    }

    @Override public World getWorld(String name)           { return worlds.get(name.toLowerCase()); }
    @Override public BukkitScheduler getScheduler()         { return scheduler; }
    @Override public PluginManager getPluginManager()       { return this; }
    @Override public Messenger getMessenger()               { return this; }
    @Override public PlayerProfile createPlayerProfile(UUID uuid, String name) { return new StubProfile(uuid, name); }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StubInventory(holder, size, title);
    }

    // ── PluginManager ────────────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe("Invalid EventHandler method signature: " + m);
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, eh.priority(), eh.ignoreCancelled(), plugin));
        }
    }

    @Override
    public void callEvent(Event event) {
        // Exceptions thrown by a handler are passed on to the caller of callEvent here, unlike
        // Bukkit, which logs them and goes on to the remaining handlers.
        List<Handler> matching = handlers.stream().filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(Handler::priority)).toList();
        for (Handler h : matching) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException re) throw re;
                if (e.getCause() instanceof Error err) throw err;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ── Messenger ────────────────────────────────────────────────────────────

    @Override public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.computeIfAbsent(plugin, k -> new HashSet<>()).add(channel); }
    @Override public void unregisterOutgoingPluginChannel(Plugin plugin)               { outgoing.remove(plugin); }
    @Override public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.getOrDefault(plugin, Set.of()).contains(channel); }
    /**
     * The registration is not checked here either: the channel name is not validated and a
     * duplicate registration is not rejected, as it is in Bukkit.
     */
    @Override public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) { incoming.add(new Incoming(plugin, channel, listener)); }
    @Override public void unregisterIncomingPluginChannel(Plugin plugin)               { incoming.removeIf(i -> i.plugin() == plugin); }
}
