/*
 * Loads crate definitions from crates.yml into a map keyed by lower-cased id, and opens crates by
 * drawing weighted reward sets and granting them through the reward service. open spends the
 * profile's keys, while openPhysical grants rolls without any key check. randomCrateForMining
 * picks a crate id by a prestige-gated roll and falls back to any loaded crate when that id isn't
 * configured. reload must run before lookups, as the map starts empty.
 */
package ro.nornenix.crate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.reward.RewardSummary;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

public final class CrateService {
    private final NorneNixPlugin plugin;
    /**
     * LinkedHashMap keeps crates in config order for crates() and for the random fallback list.
     */
    private final Map<String, CrateDefinition> crates = new LinkedHashMap<>();
    private final Random random = new Random();

    public CrateService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // The map is cleared first, so a reload that throws partway leaves only the crates read so
        // far.
        crates.clear();
        ConfigurationSection root = plugin.getConfigManager().get("crates.yml").getConfigurationSection("crates");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null) continue;
            List<CrateDefinition.RewardEntry> rewards = new ArrayList<>();
            for (Map<?, ?> entry : section.getMapList("rewards")) {
                String reward = value(entry, "reward-set", "");
                // Weights below 1 become 1; a weight that isn't integer text makes parseInt throw,
                // ending the reload.
                int weight = Math.max(1, Integer.parseInt(value(entry, "weight", "1")));
                rewards.add(new CrateDefinition.RewardEntry(reward, weight));
            }
            // The key name is lower-cased as well, and open looks up balances by that exact name.
            crates.put(id.toLowerCase(Locale.ROOT), new CrateDefinition(
                    id.toLowerCase(Locale.ROOT),
                    section.getString("display", id),
                    section.getString("key", id).toLowerCase(Locale.ROOT),
                    MaterialUtil.match(section.getString("material"), Material.CHEST),
                    section.getBoolean("broadcast-rare", false),
                    rewards
            ));
        }
    }

    public Collection<CrateDefinition> crates() {
        return crates.values();
    }

    public Optional<CrateDefinition> crate(String id) {
        // Lookup lower-cases the id; null is treated as the empty string instead of throwing.
        return Optional.ofNullable(crates.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    public Optional<CrateDefinition> randomCrateForMining(PlayerProfile profile) {
        if (crates.isEmpty()) return Optional.empty();
        List<CrateDefinition> all = new ArrayList<>(crates.values());
        int prestige = profile == null ? 0 : profile.getPrestige();
        // Rolls 0–999: below 650 is vote, 650–849 rankup, 850–949 rare. From 950, prestige 5 or
        // more gives omega up to 989; the rest gives mythical at prestige 10 or more, otherwise
        // rare, so prestige below 5 gets rare for all of 950–999.
        int roll = random.nextInt(1_000);
        String preferred = roll < 650 ? "vote"
                : roll < 850 ? "rankup"
                : roll < 950 ? "rare"
                : prestige >= 5 && roll < 990 ? "omega"
                : prestige >= 10 ? "mythical" : "rare";
        // If the chosen id isn't configured, any loaded crate is picked with equal chance.
        return crate(preferred).or(() -> Optional.of(all.get(random.nextInt(all.size()))));
    }

    public void open(Player player, PlayerProfile profile, String id, int requestedAmount) {
        Optional<CrateDefinition> opt = crate(id);
        if (opt.isEmpty()) return;
        CrateDefinition crate = opt.get();
        long keys = profile.getKeys().getOrDefault(crate.key(), 0L);
        // A non-positive request opens every key, capped at Integer.MAX_VALUE; otherwise the
        // request is capped by the balance, so 5 requested with 3 keys opens 3.
        int amount = requestedAmount <= 0 ? (int) Math.min(Integer.MAX_VALUE, keys) : Math.min(requestedAmount, (int) keys);
        if (amount <= 0) {
            plugin.getMessages().send(player, "crate-no-keys", Map.of("key", crate.key()));
            return;
        }
        // Keys are deducted before rolling, so a roll that yields nothing still uses its key.
        profile.getKeys().put(crate.key(), keys - amount);
        RewardSummary total = new RewardSummary();
        for (int i = 0; i < amount; i++) {
            CrateDefinition.RewardEntry selected = roll(crate);
            if (selected == null) continue;
            total.merge(plugin.getRewardService().grantRewardSet(player, profile, selected.rewardSet()));
        }
        plugin.getMessages().send(player, "crate-open-summary", Map.of(
                "amount", String.valueOf(amount),
                "crate", Text.plain(crate.display()),
                "rewards", total.describe()
        ));
    }

    /**
     * Opens without touching any key balance; requests below 1 open one crate, and false only
     * means the id is unknown.
     */
    public boolean openPhysical(Player player, PlayerProfile profile, String id, int requestedAmount) {
        Optional<CrateDefinition> opt = crate(id);
        if (opt.isEmpty()) return false;
        CrateDefinition crate = opt.get();
        int amount = Math.max(1, requestedAmount);
        RewardSummary total = new RewardSummary();
        for (int i = 0; i < amount; i++) {
            CrateDefinition.RewardEntry selected = roll(crate);
            if (selected == null) continue;
            total.merge(plugin.getRewardService().grantRewardSet(player, profile, selected.rewardSet()));
        }
        plugin.getMessages().send(player, "crate-open-summary", Map.of(
                "amount", String.valueOf(amount),
                "crate", Text.plain(crate.display()),
                "rewards", total.describe()
        ));
        return true;
    }

    /**
     * Lists balances as key=amount pairs in the key map's iteration order, or none when the map is
     * empty; zero balances left by open still appear.
     */
    public String keySummary(PlayerProfile profile) {
        if (profile.getKeys().isEmpty()) return "none";
        StringBuilder out = new StringBuilder();
        profile.getKeys().forEach((key, amount) -> {
            if (!out.isEmpty()) out.append(", ");
            out.append(key).append("=").append(amount);
        });
        return out.toString();
    }

    /**
     * Weighted draw: with weights 3 and 1 the total is 4, so a value of 0–2 selects the first
     * entry and 3 the second. Returns null when the weights sum to zero or less, as with no
     * rewards.
     */
    private CrateDefinition.RewardEntry roll(CrateDefinition crate) {
        int total = crate.rewards().stream().mapToInt(CrateDefinition.RewardEntry::weight).sum();
        if (total <= 0) return null;
        int value = random.nextInt(total);
        int cursor = 0;
        for (CrateDefinition.RewardEntry reward : crate.rewards()) {
            cursor += reward.weight();
            if (value < cursor) return reward;
        }
        return crate.rewards().isEmpty() ? null : crate.rewards().getFirst();
    }

    /**
     * Reads a raw YAML map entry as text, using def when the key is absent or maps to null.
     */
    private String value(Map<?, ?> map, String key, String def) {
        Object value = map.get(key);
        return value == null ? def : String.valueOf(value);
    }
}
