/*
 * Loads milestone definitions from milestones.yml and checks a player's profile progress against
 * them. ready compares a profile counter or rank with the milestone target. claim records the id
 * in the profile and grants the reward set. checkAutoClaim either claims every ready milestone or
 * only reminds the player. Reminders are rate-limited through a cooldown entry stored in the
 * profile.
 */
package ro.nornenix.milestone;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.rank.RankDefinition;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

public final class MilestoneService {

    private final NorneNixPlugin plugin;
    /**
     * Keeps the YAML key order, so listing and auto-claim follow the config order.
     */
    private final Map<String, MilestoneDefinition> milestones = new LinkedHashMap<>();

    public MilestoneService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Cleared first so milestones removed from the file do not linger after a reload.
        milestones.clear();
        ConfigurationSection section = plugin.getConfigManager().get("milestones.yml").getConfigurationSection("milestones");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection milestone = section.getConfigurationSection(id);
            if (milestone == null) {
                continue;
            }
            // A later key that differs only in case overwrites an earlier one. Missing fields
            // default to type blocks and target 0, and MaterialUtil.match gets CHEST as its
            // fallback.
            milestones.put(id.toLowerCase(Locale.ROOT), new MilestoneDefinition(
                    id.toLowerCase(Locale.ROOT),
                    milestone.getString("display", id),
                    milestone.getString("type", "blocks"),
                    milestone.getString("target", "0"),
                    milestone.getString("reward-set", ""),
                    MaterialUtil.match(milestone.getString("material"), Material.CHEST)
            ));
        }
    }

    public Collection<MilestoneDefinition> milestones() {
        return milestones.values();
    }

    public Optional<MilestoneDefinition> milestone(String id) {
        return Optional.ofNullable(milestones.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    public void checkAutoClaim(Player player, PlayerProfile profile) {
        if (!profile.setting("auto_claim_milestones", false)) {
            notifyReady(player, profile);
            return;
        }
        for (MilestoneDefinition milestone : milestones.values()) {
            // Claimed milestones are skipped here because claim would otherwise send the
            // unavailable message for each of them.
            if (!ready(profile, milestone) || profile.getClaimedMilestones().contains(milestone.id())) {
                continue;
            }
            claim(player, profile, milestone.id());
        }
        // Runs after claiming, so its count covers only milestones that are still unclaimed.
        notifyReady(player, profile);
    }

    public boolean claim(Player player, PlayerProfile profile, String id) {
        Optional<MilestoneDefinition> optional = milestone(id);
        if (optional.isEmpty() || profile.getClaimedMilestones().contains(optional.get().id()) || !ready(profile, optional.get())) {
            plugin.getMessages().send(player, "milestone-unavailable");
            return false;
        }
        // The id is recorded before the reward set is granted, and a second claim of the same id
        // fails the contains check above.
        profile.getClaimedMilestones().add(optional.get().id());
        plugin.getRewardService().grantRewardSet(player, profile, optional.get().rewardSet());
        plugin.getMessages().send(player, "milestone-claimed", Map.of("milestone", Text.plain(optional.get().display())));
        return true;
    }

    public boolean ready(PlayerProfile profile, MilestoneDefinition milestone) {
        return switch (milestone.type().toLowerCase(Locale.ROOT)) {
            // Physical and virtual blocks count together, e.g. 600 + 400 meets a target of 1000.
            case "blocks" -> profile.getTotalPhysicalBlocks() + profile.getTotalVirtualBlocks() >= parseLong(milestone.target());
            case "mine_level" -> profile.getMineLevel() >= parseLong(milestone.target());
            case "pickaxe_level" -> profile.getPickaxeLevel() >= parseLong(milestone.target());
            // Compares positions in the rank list, e.g. a target at index 3 is met by index 3 or
            // higher. An unknown target gives -1, which every profile rank meets.
            case "rank" -> rankIndex(profile.getRank()) >= rankIndex(milestone.target());
            case "playtime" -> profile.getPlaytimeSeconds() >= parseLong(milestone.target());
            // Milestones with an unknown type are never ready, so they can't be claimed.
            default -> false;
        };
    }

    public void notifyReady(Player player, PlayerProfile profile) {
        long ready = milestones.values().stream()
                .filter(milestone -> ready(profile, milestone))
                .filter(milestone -> !profile.getClaimedMilestones().contains(milestone.id()))
                .count();
        if (ready <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // The cooldown is at least 5 seconds; the default of 60 becomes 60000 ms.
        long cooldown = Math.max(5L, plugin.getConfigManager().get("config.yml").getLong("milestones.notification-cooldown-seconds", 60L)) * 1000L;
        String key = "milestone_notice";
        // The stored value is an expiry time, so a reminder goes out only after it has passed.
        if (profile.getCooldowns().getOrDefault(key, 0L) > now) {
            return;
        }
        profile.getCooldowns().put(key, now + cooldown);
        plugin.getMessages().send(player, "milestone-pending", Map.of(
                "amount", Text.number(ready)
        ));
    }

    private int rankIndex(String rank) {
        List<RankDefinition> ranks = plugin.getRankService().ranks();
        for (int i = 0; i < ranks.size(); i++) {
            if (ranks.get(i).id().equalsIgnoreCase(rank)) {
                return i;
            }
        }
        // -1 sorts below every listed rank.
        return -1;
    }

    private long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            // A non-numeric target parses as 0, which any non-negative counter already meets.
            return 0L;
        }
    }
}
