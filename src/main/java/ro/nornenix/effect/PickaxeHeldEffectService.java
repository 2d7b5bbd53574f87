/*
 * Keeps a Haste potion effect on online players while they hold a pickaxe in their main hand. A
 * repeating scheduler task re-applies the effect every refreshTicks. The applied set records which
 * players got Haste from here, so clear only strips it from those players and leaves Haste from
 * other sources alone. reload reads config.yml and restarts the timer only if one is already
 * running. start must be called once to begin ticking, and stop cancels the task and removes the
 * effect from every tracked player.
 */
package ro.nornenix.effect;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import ro.nornenix.NorneNixPlugin;

public final class PickaxeHeldEffectService {
    private final NorneNixPlugin plugin;
    /**
     * UUIDs of players currently holding Haste granted by this service; clear checks this set
     * before removing the effect.
     */
    private final Set<UUID> applied = new HashSet<>();
    /**
     * A value of -1 means no timer is scheduled.
     */
    private int taskId = -1;
    private boolean enabled;
    private int amplifier = 0;
    private int durationTicks = 400;
    private long refreshTicks = 20L;

    public PickaxeHeldEffectService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        this.enabled = plugin.getConfigManager().get("config.yml").getBoolean("pickaxe-haste.enabled", false);
        this.amplifier = Math.max(0, plugin.getConfigManager().get("config.yml").getInt("pickaxe-haste.amplifier", 0));
        // Seconds are converted to ticks at 20 per second with a floor of 20 ticks, so 0 gives 20
        // and 15 gives 300.
        this.durationTicks = Math.max(20, plugin.getConfigManager().get("config.yml").getInt("pickaxe-haste.duration-seconds", 20) * 20);
        this.refreshTicks = Math.max(1L, plugin.getConfigManager().get("config.yml").getLong("pickaxe-haste.refresh-ticks", 20L));
        // The timer is rescheduled only when one already runs, so a new refresh period takes
        // effect immediately. Reloading before the first start schedules nothing.
        if (taskId != -1) {
            start();
        }
    }

    public void start() {
        stopTask();
        // The first run comes after 1 tick, then every refreshTicks; with the defaults the
        // 400-tick effect is renewed every 20 ticks, long before it expires.
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, refreshTicks).getTaskId();
    }

    public void stop() {
        stopTask();
        for (Player player : Bukkit.getOnlinePlayers()) {
            clear(player);
        }
        applied.clear();
    }

    public void updateNow(Player player) {
        // An offline player, or a disabled feature, only has previously granted Haste removed.
        if (player == null || !player.isOnline() || !enabled) {
            if (player != null) {
                clear(player);
            }
            return;
        }
        if (plugin.getPickaxeService().isPickaxe(player.getInventory().getItemInMainHand())) {
            // The effect is ambient, with no particles and no icon; it overwrites any shorter
            // Haste timer each refresh.
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.HASTE,
                    durationTicks,
                    amplifier,
                    true,
                    false,
                    false));
            applied.add(player.getUniqueId());
        } else {
            clear(player);
        }
    }

    public void clear(Player player) {
        if (player == null) {
            return;
        }
        // remove returns true only for tracked players, so Haste from other sources survives.
        if (applied.remove(player.getUniqueId())) {
            player.removePotionEffect(PotionEffectType.HASTE);
        }
    }

    private void tick() {
        if (!enabled) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                clear(player);
            }
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateNow(player);
        }
    }

    private void stopTask() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }
}
