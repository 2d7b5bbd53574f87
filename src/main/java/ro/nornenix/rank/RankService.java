/*
 * Loads rank definitions from ranks.yml into an insertion-ordered map shared by every lookup, and
 * runs rankups and prestiges against a player profile. The map is either generated from a numeric
 * progression or read entry by entry. reload must run before lookups, since it clears and refills
 * the map and sets the first rank id. Lookups go through getRank, which tries the id as given and
 * then a legacy letter mapping. rankup checks blocks, withdraws money and then calls applyRank,
 * which sets the rank, raises mine level, grants reward sets and triggers milestone auto-claim;
 * prestige resets the profile to the first rank once a final rank is reached.
 */
package ro.nornenix.rank;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

public final class RankService {
    private final NorneNixPlugin plugin;
    /**
     * Keyed by rank id in load order; that order decides the first rank in config mode and the
     * order that ranks() returns.
     */
    private final Map<String, RankDefinition> ranks = new LinkedHashMap<>();
    /**
     * Rank that prestiged profiles return to and the fallback for unresolved ids; every reload
     * path sets it again.
     */
    private String firstRankId = "1";

    public RankService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Cleared first so a reload never keeps ranks that were removed from the file.
        ranks.clear();
        FileConfiguration file = plugin.getConfigManager().get("ranks.yml");

        // Numeric mode replaces the listed ranks entirely; any ranks section is ignored while it
        // is enabled.
        if (file.getBoolean("numeric-progression.enabled", false)) {
            generateNumericRanks(file.getConfigurationSection("numeric-progression"));
            return;
        }

        ConfigurationSection section = file.getConfigurationSection("ranks");
        if (section == null) {
            // Without a ranks section, a single final rank "1" with no cost, no block need and
            // mine candy keeps lookups working.
            ranks.put("1", new RankDefinition("1", "<green>1", "", 0.0, 0L, "candy", 1, List.of()));
            firstRankId = "1";
            return;
        }

        // getKeys(false) returns only direct children, so each rank is a top-level key under
        // ranks; entries that are not sections are skipped.
        for (String id : section.getKeys(false)) {
            ConfigurationSection rank = section.getConfigurationSection(id);
            if (rank == null) {
                continue;
            }

            // Missing fields fall back: display to the id, next to blank (a final rank), cost to 0
            // and mine level to 1; negative block counts are clamped to 0.
            RankDefinition definition = new RankDefinition(
                id,
                rank.getString("display", id),
                rank.getString("next", ""),
                rank.getDouble("cost", 0.0),
                Math.max(0L, rank.getLong("blocks", 0L)),
                rank.getString("mine", ""),
                rank.getInt("mine-level", 1),
                rank.getStringList("rewards")
            );
            ranks.put(id, definition);
        }

        // The first key in file order becomes the starting rank; "1" is used only when no valid
        // rank was read.
        firstRankId = ranks.keySet().stream().findFirst().orElse("1");
    }

    private void generateNumericRanks(ConfigurationSection config) {
        // Each setting is clamped: at least one rank, a non-negative base cost, multipliers of at
        // least 1 so costs and blocks never shrink, and at least one base block. A missing section
        // uses the same defaults.
        int maxRank = config == null ? 100 : Math.max(1, config.getInt("max-rank", 100));
        double baseCost = config == null ? 100.0 : Math.max(0.0, config.getDouble("cost.base", 100.0));
        double costMultiplier = config == null ? 1.045 : Math.max(1.0, config.getDouble("cost.multiplier", 1.045));
        long baseBlocks = config == null ? 25L : Math.max(1L, config.getLong("blocks.base", 25L));
        double blockMultiplier = config == null ? 1.08 : Math.max(1.0, config.getDouble("blocks.multiplier", 1.08));

        for (int current = 1; current <= maxRank; current++) {
            String id = String.valueOf(current);
            // Each rank links to the following number; the last rank gets a blank next and so is
            // final.
            String next = current >= maxRank ? "" : String.valueOf(current + 1);
            String mine = generatedMine(config, current);
            // Rank 1 is free, and the exponent starts at 0 for rank 2: with defaults, rank 2 costs
            // 100 and rank 3 costs 100 × 1.045 = 104.5.
            double cost = current == 1 ? 0.0 : baseCost * Math.pow(costMultiplier, current - 2);
            // Same curve for blocks, rounded and kept at least 1: with defaults, rank 2 needs 25
            // and rank 3 needs round(25 × 1.08) = 27. Each rank's mine level equals its number.
            long blocks = current == 1 ? 0L : Math.max(1L, Math.round(baseBlocks * Math.pow(blockMultiplier, current - 2)));
            ranks.put(id, new RankDefinition(id, generatedDisplay(config, current), next, cost, blocks, mine, current, generatedRewards(config, current)));
        }
        firstRankId = "1";
    }

    private String generatedDisplay(ConfigurationSection config, int rank) {
        // The format has <rank> replaced by the number, so the default gives "<green>Rank 7" for
        // rank 7.
        String format = config == null ? "<green>Rank <rank>" : config.getString("display-format", "<green>Rank <rank>");
        return format.replace("<rank>", String.valueOf(rank));
    }

    private List<String> generatedRewards(ConfigurationSection config, int rank) {
        if (config == null) {
            return List.of();
        }
        // Reward set ids are listed per rank under rank-rewards.<n>; a rank with no list gets
        // none.
        List<String> rewards = config.getStringList("rank-rewards." + rank);
        return rewards == null ? List.of() : rewards;
    }

    private String generatedMine(ConfigurationSection config, int rank) {
        // Configured ranges are checked in key order, and the first one containing the rank wins;
        // to defaults to from, so a range with only from covers one rank.
        ConfigurationSection ranges = config == null ? null : config.getConfigurationSection("mine-ranges");
        if (ranges != null) {
            for (String key : ranges.getKeys(false)) {
                ConfigurationSection range = ranges.getConfigurationSection(key);
                if (range == null) {
                    continue;
                }
                int from = range.getInt("from", 1);
                int to = range.getInt("to", from);
                if (rank >= from && rank <= to) {
                    // The mine name is lowercased; a matching range without a mine gives candy.
                    return range.getString("mine", "candy").toLowerCase(Locale.ROOT);
                }
            }
        }
        // Without a matching range, fixed bands apply: 1–25 candy, 26–50 space, 51–75 nether,
        // above 75 end.
        if (rank <= 25) return "candy";
        if (rank <= 50) return "space";
        if (rank <= 75) return "nether";
        return "end";
    }

    public Optional<RankDefinition> getRank(String id) {
        // An exact id match wins, and the legacy mapping is tried only otherwise, so a defined
        // rank whose id looks like a legacy letter is never remapped.
        RankDefinition direct = ranks.get(id);
        if (direct != null) {
            return Optional.of(direct);
        }

        // A null id maps to the first rank id through legacyRank.
        return Optional.ofNullable(ranks.get(legacyRank(id)));
    }

    public String normalizeRankId(String id) {
        // Returns a stored id unchanged when it exists, otherwise its legacy mapping when that
        // exists, otherwise the first rank id.
        if (id != null && ranks.containsKey(id)) {
            return id;
        }

        String legacy = legacyRank(id);
        return ranks.containsKey(legacy) ? legacy : firstRankId;
    }

    public List<RankDefinition> ranks() {
        // Returns a copy, so callers cannot change the loaded map.
        return new ArrayList<>(ranks.values());
    }

    public String getFirstRankId() {
        return firstRankId;
    }

    /**
     * Advances one rank, or with max keeps advancing until a check fails; returns whether at least
     * one rank was gained. Most failure messages go out only when nothing has changed yet, so a
     * max run that stops partway shows only the finished message; a missing next definition always
     * sends rankup-final.
     */
    public boolean rankup(Player player, PlayerProfile profile, boolean max) {
        boolean changed = false;

        do {
            // Read again on each pass because applyRank has changed the profile's rank.
            Optional<RankDefinition> current = getRank(profile.getRank());
            if (current.isEmpty() || current.get().finalRank()) {
                if (!changed) {
                    plugin.getMessages().send(player, "rankup-final");
                }
                break;
            }

            Optional<RankDefinition> next = getRank(current.get().next());
            if (next.isEmpty()) {
                plugin.getMessages().send(player, "rankup-final");
                break;
            }

            // Blocks are checked before money, so a player short on blocks is never charged.
            long requiredBlocks = next.get().blocksRequired();
            if (profile.getRankBlocks() < requiredBlocks) {
                if (!changed) {
                    plugin.getMessages().send(player, "rankup-not-enough-blocks", Map.of(
                        "blocks", Text.number(profile.getRankBlocks()),
                        "required", Text.number(requiredBlocks)
                    ));
                }
                break;
            }

            double cost = next.get().cost();
            // withdraw both checks the balance and charges it; a false result leaves the loop
            // without applying the rank.
            if (!plugin.getEconomyService().withdraw(profile, "money", cost)) {
                if (!changed) {
                    plugin.getMessages().send(player, "rankup-not-enough-money", Map.of(
                        "cost", Text.number(cost),
                        "money", Text.number(profile.getMoney())
                    ));
                }
                break;
            }

            // applyRank sets the rank block count to zero, so a further max step passes the block
            // check only when the following rank requires zero blocks.
            applyRank(player, profile, next.get());
            changed = true;
        } while (max);

        // The summary message is sent only for max runs that gained a rank and only with
        // notifications on.
        if (changed && max && profile.setting("rankup_notifications", true)) {
            plugin.getMessages().send(player, "rankup-max-finished", Map.of("rank", profile.getRank()));
        }
        return changed;
    }

    public double rankProgress(PlayerProfile profile) {
        // Overall progress is the lower of the two fractions: 10 of 25 blocks (0.4) and 80 of 100
        // money (0.8) give 0.4.
        return Math.min(rankBlockProgress(profile), rankMoneyProgress(profile));
    }

    public double rankBlockProgress(PlayerProfile profile) {
        Optional<RankDefinition> current = getRank(profile.getRank());
        // A final or unknown rank counts as fully progressed.
        if (current.isEmpty() || current.get().finalRank()) {
            return 1.0;
        }

        Optional<RankDefinition> next = getRank(current.get().next());
        // A zero block requirement counts as complete, which also avoids dividing by zero.
        if (next.isEmpty() || next.get().blocksRequired() <= 0L) {
            return 1.0;
        }

        // Clamped to the range 0 to 1, so surplus blocks still show 1.0.
        return Math.max(0.0, Math.min(1.0, (double) profile.getRankBlocks() / next.get().blocksRequired()));
    }

    public double rankMoneyProgress(PlayerProfile profile) {
        double cost = nextRankCost(profile);
        // A free rank, or a final or unknown rank whose cost reads as 0, shows full money
        // progress.
        if (cost <= 0.0) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, profile.getMoney() / cost));
    }

    public double nextRankCost(PlayerProfile profile) {
        Optional<RankDefinition> current = getRank(profile.getRank());
        if (current.isEmpty() || current.get().finalRank()) {
            return 0.0;
        }
        // A next id with no definition yields 0.
        return getRank(current.get().next()).map(RankDefinition::cost).orElse(0.0);
    }

    public long nextRankBlocks(PlayerProfile profile) {
        Optional<RankDefinition> current = getRank(profile.getRank());
        if (current.isEmpty() || current.get().finalRank()) {
            return 0L;
        }
        return getRank(current.get().next()).map(RankDefinition::blocksRequired).orElse(0L);
    }

    public boolean canRankup(PlayerProfile profile) {
        Optional<RankDefinition> current = getRank(profile.getRank());
        if (current.isEmpty() || current.get().finalRank()) {
            return false;
        }
        Optional<RankDefinition> next = getRank(current.get().next());
        // Compares money with cost without withdrawing, so it predicts one rankup step but does
        // not perform it.
        return next.isPresent()
            && profile.getRankBlocks() >= next.get().blocksRequired()
            && profile.getMoney() >= next.get().cost();
    }

    public void applyRank(Player player, PlayerProfile profile, RankDefinition rank) {
        profile.setRank(rank.id());
        // Mine level is only raised, never lowered, so a higher level the profile already has is
        // kept.
        profile.setMineLevel(Math.max(profile.getMineLevel(), rank.mineLevel()));
        // The block counter restarts so it counts toward the next rank's requirement.
        profile.setRankBlocks(0L);
        for (String reward : rank.rewards()) {
            plugin.getRewardService().grantRewardSet(player, profile, reward);
        }
        if (profile.setting("rankup_notifications", true)) {
            plugin.getMessages().send(player, "rankup-success", Map.of("rank", rank.id()));
        }
        // The milestone check runs last so it sees the new rank and any rewards.
        plugin.getMilestoneService().checkAutoClaim(player, profile);
    }

    public boolean prestige(Player player, PlayerProfile profile) {
        Optional<RankDefinition> current = getRank(profile.getRank());
        // Prestige is allowed only at a final rank or when the stored rank has no definition;
        // otherwise rankup-final is sent and nothing changes.
        if (current.isPresent() && !current.get().finalRank()) {
            plugin.getMessages().send(player, "rankup-final");
            return false;
        }

        // The cost comes from config.yml, defaulting to 1,000,000, and is withdrawn before
        // anything is reset.
        double cost = plugin.getConfigManager().get("config.yml").getDouble("prestige.cost", 1_000_000.0);
        if (!plugin.getEconomyService().withdraw(profile, "money", cost)) {
            plugin.getMessages().send(player, "rankup-not-enough-money", Map.of(
                "cost", Text.number(cost),
                "money", Text.number(profile.getMoney())
            ));
            return false;
        }

        profile.setPrestige(profile.getPrestige() + 1);
        // Resets to the starting rank, mine level 1 and zero blocks, while the prestige count
        // rises by one.
        profile.setRank(firstRankId);
        profile.setMineLevel(1);
        profile.setRankBlocks(0L);
        // The reward set id comes from prestige.reward-set, defaulting to "prestige".
        plugin.getRewardService().grantRewardSet(player, profile, plugin.getConfigManager().get("config.yml").getString("prestige.reward-set", "prestige"));
        plugin.getMessages().send(player, "prestige-success", Map.of("prestige", String.valueOf(profile.getPrestige())));
        plugin.getMilestoneService().checkAutoClaim(player, profile);
        return true;
    }

    public double prestigeSellMultiplier(PlayerProfile profile) {
        double perPrestige = plugin.getConfigManager().get("config.yml").getDouble("prestige.sell-multiplier-per-level", 0.1);
        // Both factors are clamped at zero, so the multiplier is at least 1: prestige 3 at 0.1 per
        // level gives 1.3.
        return 1.0 + (Math.max(0, profile.getPrestige()) * Math.max(0.0, perPrestige));
    }

    private String legacyRank(String id) {
        // A null id resolves to the first rank.
        if (id == null) {
            return firstRankId;
        }
        // Case-insensitive: A maps to 1, B to 34, and C through F all to 67; any other id is
        // returned unchanged.
        return switch (id.toUpperCase(Locale.ROOT)) {
            case "A" -> "1";
            case "B" -> "34";
            case "C", "D", "E", "F" -> "67";
            default -> id;
        };
    }
}
