// Stand-in for a Minecraft server: the scheduler. runTask and runTaskAsynchronously run at once on
// the calling thread; delayed and repeating tasks run as StubServer.tick advances the ticks.
package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StubScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long due;
        boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            // Bukkit throws IllegalPluginAccessException with this message; the stub throws
            // IllegalStateException instead.
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner; this.runnable = runnable; this.sync = sync; this.period = period;
            this.due = now + Math.max(0, delay);
        }

        @Override public int getTaskId()       { return id; }
        @Override public Plugin getOwner()     { return owner; }
        @Override public boolean isSync()      { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel()         { cancelled = true; tasks.remove(this); }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private int nextId = 1;

    private BukkitTask now(Plugin plugin, Runnable r, boolean sync) {
        Task t = new Task(plugin, r, sync, 0, -1);
        r.run();
        return t;
    }

    private BukkitTask later(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        Task t = new Task(plugin, r, sync, delay, period);
        tasks.add(t);
        return t;
    }

    /**
     * Bukkit runs this on the next tick instead.
     */
    @Override public BukkitTask runTask(Plugin p, Runnable r)                { return now(p, r, true); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r)  { return now(p, r, false); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return later(p, r, true, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) {
        // A period of zero or below repeats every tick here; Bukkit does that only for zero and
        // runs a task with a negative period once.
        return later(p, r, true, delay, Math.max(1, period));
    }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) {
        return later(p, r, false, delay, Math.max(1, period));
    }

    /** Advances the clock; each tick runs the tasks that were due when it began. */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            now++;
            List<Task> due = tasks.stream().filter(t -> t.due <= now).sorted(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id)).toList();
            for (Task t : due) {
                if (t.cancelled) continue;
                if (t.period > 0) t.due = now + t.period; else tasks.remove(t);
                t.runnable.run();
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        for (Task t : List.copyOf(tasks)) if (t.owner == plugin) t.cancel();
    }
}
