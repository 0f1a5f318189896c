// Stand-in for Bukkit's BukkitScheduler: timers counted in server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    // The task first runs delay ticks from now, then every period ticks, until cancelled.
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(t -> body.run(), currentTick + delay, period);
        tasks.add(task);
        return task;
    }

    // The same, handing the body its own task.
    public void runTaskTimer(JavaPlugin plugin, Consumer<BukkitTask> body, long delay, long period) {
        tasks.add(new Task(body, currentTick + delay, period));
    }

    // One tick on: the due tasks run in the order they were scheduled.
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.next > currentTick) continue;
            task.next += task.period;
            // A throwing body ends this tick here; Bukkit logs the error and runs the rest.
            task.body.accept(task);
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public List<BukkitTask> getPendingTasks() {
        tasks.removeIf(task -> task.cancelled);
        return new ArrayList<>(tasks);
    }

    private static class Task implements BukkitTask {

        private final Consumer<BukkitTask> body;
        private long next;
        private final long period;
        private boolean cancelled;

        Task(Consumer<BukkitTask> body, long next, long period) {
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
