// Stand-in of the Paper API for NorneNix: runs sync tasks on the server thread at their tick and async ones on worker threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;

/**
 * Delays and periods are in ticks; the host advances ticks with heartbeat(). A sync task runs on the
 * thread calling heartbeat() once its tick has come (a delay of 0 means the next tick). An async task
 * without delay starts on a worker thread at once; delayed and repeating async tasks are timed by ticks
 * too but run on a worker thread.
 */
public class BukkitScheduler {
    private final Object lock = new Object();
    private final Map<Integer, ScheduledTask> tasks = new TreeMap<>();
    private final BiConsumer<String, Throwable> errors;
    private final ExecutorService worker;
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private int nextId = 1;
    private long currentTick;
    private boolean shutDown;

    /** Host side: errors receives a description and the exception of every task that throws. */
    public BukkitScheduler(BiConsumer<String, Throwable> errors) {
        this.errors = errors;
        AtomicInteger threads = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "Stand-in Scheduler Worker #" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        this.worker = Executors.newCachedThreadPool(factory);
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1L, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1L, period));
    }

    public void cancelTask(int taskId) {
        synchronized (lock) {
            ScheduledTask task = tasks.remove(taskId);
            if (task != null) {
                task.cancelled = true;
            }
        }
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            tasks.values().removeIf(task -> {
                if (task.owner == plugin) {
                    task.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    private ScheduledTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        ScheduledTask task;
        synchronized (lock) {
            if (shutDown) {
                throw new IllegalStateException("The scheduler is shut down");
            }
            long firstRun = currentTick + Math.max(1L, delay);
            task = new ScheduledTask(this, nextId++, plugin, body, sync, firstRun, period);
            if (!sync && delay <= 0L && period < 0L) {
                // An async task without delay starts at once; it is never queued.
                submit(task);
                return task;
            }
            tasks.put(task.id, task);
        }
        return task;
    }

    // ---- host side ----

    /** Host side: advances one tick, runs the sync tasks due (in order of id) and hands the async ones to a worker. */
    public void heartbeat() {
        List<ScheduledTask> due = new ArrayList<>();
        synchronized (lock) {
            currentTick++;
            for (ScheduledTask task : new ArrayList<>(tasks.values())) {
                if (task.nextRun > currentTick) {
                    continue;
                }
                due.add(task);
                if (task.period > 0L) {
                    task.nextRun = currentTick + task.period;
                } else {
                    tasks.remove(task.id);
                }
            }
        }
        for (ScheduledTask task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.sync) {
                run(task);
            } else {
                synchronized (lock) {
                    if (!shutDown) {
                        submit(task);
                    }
                }
            }
        }
    }

    private void submit(ScheduledTask task) {
        asyncRunning.incrementAndGet();
        worker.execute(() -> {
            try {
                if (!task.cancelled) {
                    run(task);
                }
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
    }

    private void run(ScheduledTask task) {
        try {
            task.body.run();
        } catch (Throwable throwable) {
            errors.accept("Task #" + task.id + " for " + task.owner.getName() + " generated an exception", throwable);
        }
    }

    /** Host side: cancels every task, stops the workers and waits for running ones; false on timeout. */
    public boolean shutdown(long timeoutMillis) throws InterruptedException {
        synchronized (lock) {
            shutDown = true;
            tasks.values().forEach(task -> task.cancelled = true);
            tasks.clear();
        }
        worker.shutdown();
        return worker.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
