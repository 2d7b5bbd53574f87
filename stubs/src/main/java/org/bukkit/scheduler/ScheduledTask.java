// Stand-in of the Paper API for NorneNix: the scheduler's record of one task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

final class ScheduledTask implements BukkitTask {
    final BukkitScheduler scheduler;
    final int id;
    final Plugin owner;
    final Runnable body;
    final boolean sync;
    // Ticks between runs, or -1 for a task that runs once.
    final long period;
    long nextRun;
    volatile boolean cancelled;

    ScheduledTask(BukkitScheduler scheduler, int id, Plugin owner, Runnable body, boolean sync, long nextRun, long period) {
        this.scheduler = scheduler;
        this.id = id;
        this.owner = owner;
        this.body = body;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public void cancel() {
        scheduler.cancelTask(id);
    }
}
