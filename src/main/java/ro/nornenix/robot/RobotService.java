/*
 * Loads robot types from robots.yml and pays players for the robot levels they own, at a
 * per-minute rate scaled by level. All owned robots share one accrual timer on the profile.
 * Granting levels and claiming both settle what has accrued and then restart that timer, so new
 * levels are never paid for time before they were owned. Credited time is capped at a configured
 * number of offline hours. Until reload runs, the map is empty and the cap is zero, so nothing
 * accrues.
 */
package ro.nornenix.robot;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

public final class RobotService {
    private final NorneNixPlugin plugin;
    /**
     * Keyed by lower-cased id. Insertion order follows the config and sets the order of currencies
     * in claim messages.
     */
    private final Map<String, RobotDefinition> robots = new LinkedHashMap<>();
    /**
     * Upper bound on credited accrual time; it stays zero until reload runs.
     */
    private long maxOfflineMillis;

    public RobotService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        robots.clear();
        // Hours are clamped to at least 1 and then turned into milliseconds, so the default 8
        // gives 8 × 3,600,000 = 28,800,000 ms.
        maxOfflineMillis = Math.max(1, plugin.getConfigManager().get("robots.yml").getLong("max-offline-hours", 8)) * 60L * 60L * 1000L;
        ConfigurationSection section = plugin.getConfigManager().get("robots.yml").getConfigurationSection("robots");
        if (section == null) {
            return;
        }
        // Ids that differ only in case collapse to one lower-cased key, and the later entry wins;
        // children that are not sections are skipped.
        for (String id : section.getKeys(false)) {
            ConfigurationSection robot = section.getConfigurationSection(id);
            if (robot == null) {
                continue;
            }
            // Missing values fall back: display to the raw id, material through MaterialUtil.match
            // with a hopper as default, and currency to money. The rate is floored at 0 and the
            // max level at 1.
            robots.put(id.toLowerCase(Locale.ROOT), new RobotDefinition(
                    id.toLowerCase(Locale.ROOT),
                    robot.getString("display", id),
                    MaterialUtil.match(robot.getString("material"), Material.HOPPER),
                    robot.getString("currency", "money").toLowerCase(Locale.ROOT),
                    Math.max(0.0, robot.getDouble("amount-per-minute", 10)),
                    Math.max(1, robot.getInt("max-level", 100))
            ));
        }
    }

    /**
     * Returns the map's live values view, so a later reload changes what a held reference shows.
     */
    public Collection<RobotDefinition> robots() {
        return robots.values();
    }

    /**
     * Lookup is case-insensitive because keys are stored lower-cased, and a null id is looked up
     * without throwing.
     */
    public Optional<RobotDefinition> robot(String id) {
        return Optional.ofNullable(robots.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Returns false for an unknown id without touching the profile.
     */
    public boolean give(PlayerProfile profile, String id, int level) {
        Optional<RobotDefinition> optional = robot(id);
        if (optional.isEmpty()) {
            return false;
        }
        RobotDefinition robot = optional.get();
        // The grant is clamped to 1..maxLevel: level 0 becomes 1, and 150 with a max of 100
        // becomes 100.
        int safeLevel = Math.max(1, Math.min(level, robot.maxLevel()));
        // The levels owned so far are paid what they earned, and the shared accrual timer starts
        // again, so the new levels earn only from this grant on.
        robots.values().forEach(owned -> plugin.getEconomyService().add(profile, owned.currency(), pending(profile, owned)));
        profile.setRobotLastClaimMillis(System.currentTimeMillis());
        // Adds to any existing level but never goes past maxLevel, so owning 90 with a max of 100
        // and granting 20 leaves 100.
        profile.getRobotLevels().merge(robot.id(), safeLevel, (current, added) -> Math.min(robot.maxLevel(), current + added));
        return true;
    }

    /**
     * Computes, without side effects, what one robot has earned since the shared timer was last
     * reset. Returns zero when the robot isn't owned or the timer has never started.
     */
    public double pending(PlayerProfile profile, RobotDefinition robot) {
        int level = profile.getRobotLevels().getOrDefault(robot.id(), 0);
        if (level <= 0 || profile.getRobotLastClaimMillis() <= 0L) {
            return 0.0;
        }
        // Elapsed time is floored at zero, which covers a timer set in the future, and capped at
        // the offline limit.
        long elapsed = Math.min(Math.max(0L, System.currentTimeMillis() - profile.getRobotLastClaimMillis()), maxOfflineMillis);
        // Linear in minutes and level: 5 minutes at 10 per minute with level 3 gives 150.
        return (elapsed / 60000.0) * robot.amountPerMinute() * level;
    }

    public void claim(Player player, PlayerProfile profile) {
        // Nothing is paid, but the timer is reset all the same.
        if (profile.getRobotLevels().isEmpty()) {
            player.sendMessage(Text.mm("<yellow>You do not own any robots yet."));
            profile.setRobotLastClaimMillis(System.currentTimeMillis());
            return;
        }
        // A profile whose timer never started gets its first start here and is paid nothing on
        // this call.
        if (profile.getRobotLastClaimMillis() <= 0L) {
            profile.setRobotLastClaimMillis(System.currentTimeMillis());
            player.sendMessage(Text.mm("<yellow>Your robot storage timer has started."));
            return;
        }

        // Amounts from robots that share a currency are summed into one reward.
        Map<String, Double> rewards = new LinkedHashMap<>();
        for (RobotDefinition robot : robots.values()) {
            double amount = pending(profile, robot);
            if (amount <= 0.0) {
                continue;
            }
            rewards.merge(robot.currency(), amount, Double::sum);
        }
        // The timer resets before paying, even when every amount was zero, so the same window is
        // never counted twice.
        profile.setRobotLastClaimMillis(System.currentTimeMillis());
        if (rewards.isEmpty()) {
            player.sendMessage(Text.mm("<yellow>Your robots have no rewards ready yet."));
            return;
        }
        rewards.forEach((currency, amount) -> plugin.getEconomyService().add(profile, currency, amount));
        StringJoiner joiner = new StringJoiner("<gray>, <white>");
        // Each currency becomes one entry, joined with gray commas in the message.
        rewards.forEach((currency, amount) -> joiner.add(Text.integer(amount) + " " + currency));
        player.sendMessage(Text.mm("<green>Claimed robot rewards: <white>" + joiner));
    }
}
