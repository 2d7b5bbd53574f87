/*
 * Shows each online player a rank-progress bar in the action bar, refreshed once per second (20
 * ticks) by a repeating scheduler task. start cancels any running task before scheduling a new
 * one, so repeated calls leave a single timer. Each tick checks the actionbar-feedback flag and
 * skips players without a loaded profile.
 */
package ro.nornenix.actionbar;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

public final class ActionbarService {
    private final NorneNixPlugin plugin;
    /**
     * -1 means no task is scheduled; stop resets to it so start and stop can be called in any
     * order.
     */
    private int taskId = -1;

    public ActionbarService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        stop();
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 20L, 20L).getTaskId();
    }

    public void stop() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    private void updateAll() {
        if (!plugin.getConfigManager().get("config.yml").getBoolean("actionbar-feedback", true)) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getProfileService().get(player).ifPresent(profile -> player.sendActionBar(Text.mm(rankProgressActionbar(profile))));
        }
    }

    private String rankProgressActionbar(PlayerProfile profile) {
        double progress = plugin.getRankService().rankBlockProgress(profile);
        String bar = rankProgressBar(progress, 24);
        // The percentage is floored, so 0.999 progress shows 99% while the bar may already be
        // full.
        return bar + " <green>" + Text.integer(Math.floor(progress * 100D)) + "% <aqua>Rank " + profile.getRank();
    }

    private String rankProgressBar(double progress, int segments) {
        // Progress is clamped to [0,1], then rounded to whole segments: 0.52 × 24 = 12.48 gives 12
        // green bars and 12 red.
        int filled = (int) Math.round(Math.max(0D, Math.min(1D, progress)) * segments);
        StringBuilder builder = new StringBuilder();
        builder.append("<green>");
        for (int index = 0; index < filled; index++) {
            builder.append('|');
        }
        builder.append("<red>");
        for (int index = filled; index < segments; index++) {
            builder.append('|');
        }
        return builder.toString();
    }
}
