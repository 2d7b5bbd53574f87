/*
 * Loads pickaxe enchant definitions from enchants.yml, sells enchant levels, and rolls enchant
 * procs during mining. reload rebuilds a map keyed by lowercased id, scaling each per-level chance
 * by a global multiplier. upgrade prices levels geometrically and charges through EconomyService.
 * For each MiningContext, handleMining refreshes the speed passive, then rolls every owned,
 * enabled, non-movement enchant against a capped chance. On success it grants currency or keys
 * and/or runs a large mine effect, then sends one proc message. Per-player on/off state is stored
 * in profile settings under "enchant_enabled.<id>".
 */
package ro.nornenix.enchant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

public final class EnchantService {
    private final NorneNixPlugin plugin;
    /**
     * LinkedHashMap keeps config-file order, which sets the order enchants are listed and rolled
     * in.
     */
    private final Map<String, PrisonEnchant> enchants = new LinkedHashMap<>();
    /**
     * One shared Random serves every proc roll.
     */
    private final Random random = new Random();

    public EnchantService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Clearing first drops enchants removed from the file; if the "enchants" section is
        // missing, the map stays empty.
        enchants.clear();
        double procChanceMultiplier = plugin.getConfigManager().get("config.yml").getDouble("enchant-proc-chance-multiplier", 0.25);
        // The multiplier is clamped to [0, 1]. With the default 0.25, a chance-per-level of 0.01
        // becomes 0.0025 per level.
        procChanceMultiplier = Math.max(0.0, Math.min(1.0, procChanceMultiplier));
        ConfigurationSection section = plugin.getConfigManager().get("enchants.yml").getConfigurationSection("enchants");
        if (section == null) {
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection enchant = section.getConfigurationSection(id);
            if (enchant == null) {
                continue;
            }
            List<String> description = enchant.getStringList("description");
            if (description.isEmpty()) {
                // An enchant with no description in the file gets a one-line generated
                // description.
                description = defaultDescription(id.toLowerCase(Locale.ROOT), enchant);
            }
            // Ids are lowercased, so two entries differing only in case collapse into one and the
            // later entry wins.
            enchants.put(id.toLowerCase(Locale.ROOT), new PrisonEnchant(
                    id.toLowerCase(Locale.ROOT),
                    enchant.getString("display", id),
                    description,
                    enchant.getString("category", "token"),
                    enchant.getString("currency", "tokens"),
                    enchant.getInt("max-level", 100),
                    enchant.getDouble("base-cost", 10),
                    enchant.getDouble("cost-multiplier", 1.05),
                    enchant.getDouble("chance-per-level", 0.01) * procChanceMultiplier,
                    enchant.getString("reward-currency", ""),
                    enchant.getDouble("reward-base", 0),
                    enchant.getString("large-effect", ""),
                    enchant.getInt("max-blocks", 0),
                    MaterialUtil.match(enchant.getString("material"), Material.ENCHANTED_BOOK),
                    enchant.getString("head-texture", "")));
        }
    }

    private List<String> defaultDescription(String id, ConfigurationSection enchant) {
        // A line is chosen by precedence: reward currency first (key rewards vs currency rewards),
        // then large effect, then the speed/sonic ids, else a generic line.
        String rewardCurrency = enchant.getString("reward-currency", "");
        String largeEffect = enchant.getString("large-effect", "");
        if (!rewardCurrency.isBlank()) {
            if (rewardCurrency.toLowerCase(Locale.ROOT).startsWith("key:")) {
                return List.of("<gray>Finds extra crate keys while mining.");
            }
            return List.of("<gray>Generates bonus " + rewardCurrency.replace('_', ' ') + " while mining.");
        }
        if (!largeEffect.isBlank()) {
            return List.of("<gray>Adds virtual " + largeEffect.replace('_', ' ') + " mining procs.");
        }
        if (id.equals("speed") || id.equals("sonic")) {
            return List.of("<gray>Grants movement speed while mining.");
        }
        return List.of("<gray>Improves your Ultra Prison pickaxe.");
    }

    public Collection<PrisonEnchant> enchants() {
        // Returns the map's live values view, so a later reload changes what callers iterate.
        return enchants.values();
    }

    public Optional<PrisonEnchant> enchant(String id) {
        // A null id looks up the empty string, which matches nothing and yields an empty Optional.
        return Optional.ofNullable(enchants.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    public int level(PlayerProfile profile, String id) {
        // An enchant the player does not own counts as level 0.
        return profile.getEnchantLevels().getOrDefault(id.toLowerCase(Locale.ROOT), 0);
    }

    public double costForLevel(PrisonEnchant enchant, int targetLevel) {
        // The exponent is targetLevel - 1, floored at 0, so level 1 costs baseCost. With base 10
        // and multiplier 1.05, level 3 costs 10 × 1.05² = 11.025.
        return enchant.baseCost() * Math.pow(enchant.costMultiplier(), Math.max(0, targetLevel - 1));
    }

    public double activationChance(PlayerProfile profile, PrisonEnchant enchant, int level) {
        // This is the per-level chance times the level, plus the ability boost, capped. Example:
        // 0.0025 × 40 = 0.10, plus a boost of 0.05, gives 0.15, under the default 0.35 cap.
        return Math.min(maxActivationChance(), enchant.chancePerLevel() * level + plugin.getAbilityService().procChanceBoost(profile));
    }

    public double activationChance(Player player, PlayerProfile profile, PrisonEnchant enchant, int level) {
        // Armor and item bonuses are added to the already capped base chance and the sum is capped
        // again, so the result never exceeds maxActivationChance.
        return Math.min(maxActivationChance(), activationChance(profile, enchant, level)
                + plugin.getArmorService().enchantActivationBonus(player)
                + plugin.getPrisonItemService().enchantActivationBonus(profile));
    }

    public boolean isEnabled(PlayerProfile profile, String id) {
        // An enchant with no stored setting counts as enabled.
        return profile.setting(enchantEnabledKey(id), true);
    }

    public boolean toggle(PlayerProfile profile, String id) {
        String key = enchantEnabledKey(id);
        // Because the default is true, the first toggle of an enchant disables it.
        boolean next = !profile.setting(key, true);
        profile.getSettings().put(key, next);
        return next;
    }

    /**
     * Returns the number of levels actually bought, or 0 when nothing was bought.
     */
    public int upgrade(Player player, PlayerProfile profile, String id, int requestedAmount) {
        Optional<PrisonEnchant> optional = enchant(id);
        if (optional.isEmpty()) {
            return 0;
        }
        PrisonEnchant enchant = optional.get();
        int current = level(profile, enchant.id());
        if (current >= enchant.maxLevel()) {
            plugin.getMessages().send(player, "enchant-maxed", Map.of("enchant", Text.plain(enchant.display())));
            return 0;
        }
        // A request of zero or less still tries to buy one level.
        int amount = Math.max(1, requestedAmount);
        int upgraded = 0;
        double totalCost = 0;
        // Cost accumulates level by level until the balance cannot cover the running total or max
        // level is reached. Example: balance 25, base 10, multiplier 1.05, current 0, request 3.
        // Level 1 costs 10 (total 10), level 2 costs 10.5 (total 20.5), and level 3 would bring
        // the total to 31.525, so the loop stops with 2 levels bought at 20.5.
        while (upgraded < amount && current + upgraded < enchant.maxLevel()) {
            double nextCost = costForLevel(enchant, current + upgraded + 1);
            if (plugin.getEconomyService().get(profile, enchant.currency()) < totalCost + nextCost) {
                break;
            }
            totalCost += nextCost;
            upgraded++;
        }
        // The whole batch is charged in a single withdraw, which rechecks the balance before the
        // levels are stored.
        if (upgraded > 0 && plugin.getEconomyService().withdraw(profile, enchant.currency(), totalCost)) {
            int newLevel = current + upgraded;
            profile.getEnchantLevels().put(enchant.id(), newLevel);
            // Pickaxe value grows by the unrounded total cost of the batch.
            profile.setPickaxeValue(profile.getPickaxeValue() + totalCost);
            // Speed is re-applied at once, since the speed or sonic level may just have risen.
            applyPassiveEffects(player, profile);
            plugin.getMessages().send(player, "enchant-upgrade", Map.of(
                    "enchant", Text.plain(enchant.display()),
                    "level", String.valueOf(newLevel)));
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.7F, 1.25F);
            plugin.getPickaxeService().refreshPickaxe(player, profile);
            return upgraded;
        }
        // Reached when not even one level was affordable or the withdraw failed; the message
        // quotes the price of the next single level.
        plugin.getMessages().send(player, "enchant-not-affordable", Map.of(
                "cost", Text.number(costForLevel(enchant, current + 1)),
                "currency", enchant.currency(),
                "enchant", Text.plain(enchant.display())));
        return 0;
    }

    public void handleMining(MiningContext context) {
        // The speed passive is refreshed on every mining call, before any rolls.
        applyPassiveEffects(context.player(), context.profile());
        for (PrisonEnchant enchant : enchants.values()) {
            int level = level(context.profile(), enchant.id());
            // Unowned, disabled, and speed/sonic enchants are skipped; speed and sonic act only as
            // the potion passive.
            if (level <= 0 || passiveMovement(enchant.id()) || !isEnabled(context.profile(), enchant.id())) {
                continue;
            }
            double chance = activationChance(context.player(), context.profile(), enchant, level);
            // nextDouble is in [0, 1) and a roll at or below the chance procs, so a chance of 0.15
            // succeeds about 15% of the time.
            if (random.nextDouble() > chance) {
                continue;
            }
            proc(enchant, level, context);
        }
    }

    public void applyPassiveEffects(Player player, PlayerProfile profile) {
        // The higher of the speed and sonic levels sets the strength. The id chooses whose toggle
        // applies, with sonic winning ties.
        int speed = Math.max(level(profile, "speed"), level(profile, "sonic"));
        String id = level(profile, "sonic") >= level(profile, "speed") ? "sonic" : "speed";
        // Both the general "speed_enchant" setting and that enchant's own toggle must be on.
        if (speed > 0 && profile.setting("speed_enchant", true) && isEnabled(profile, id)) {
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.SPEED,
                    220,
                    Math.min(4, speed - 1),
                    true,
                    false,
                    false));
        }
    }

    private void proc(PrisonEnchant enchant, int level, MiningContext context) {
        PlayerProfile profile = context.profile();
        // Proc power is the level scaled by the pet and ability multipliers.
        double power = level
                * plugin.getPetService().procPowerMultiplier(profile)
                * plugin.getAbilityService().procPowerMultiplier(profile);
        List<String> rewards = new ArrayList<>();
        // A currency reward and a large effect can both fire from the same proc.
        if (!enchant.rewardCurrency().isBlank()) {
            String reward = grantReward(enchant, context, power);
            if (!reward.isBlank()) {
                rewards.add(reward);
            }
        }
        if (enchant.large()) {
            // Blocks = maxBlocks × min(1, level / maxLevel) + power, rounded and clamped to [1,
            // maxBlocks]. Example: maxBlocks 50, level 20, maxLevel 100, power 20 gives 50 × 0.2 +
            // 20 = 30 blocks.
            int amount = (int) Math.max(1, Math.min(
                    enchant.maxBlocks(),
                    Math.round(enchant.maxBlocks() * Math.min(1.0, level / (double) Math.max(1, enchant.maxLevel())) + power)));
            // Notification waits for the callback so the broken-block count can be listed; the
            // return below keeps notifyProc from running a second time.
            plugin.getMineService().realMineEffect(context.player(), profile, context.mine(), amount,
                    enchant.largeEffect().isBlank() ? enchant.id() : enchant.largeEffect(), broken -> {
                        if (broken > 0) {
                            rewards.add("+" + Text.number(broken) + " blocks");
                        }
                        notifyProc(context.player(), profile, enchant, rewards);
                    });
            return;
        }
        notifyProc(context.player(), profile, enchant, rewards);
    }

    private String grantReward(PrisonEnchant enchant, MiningContext context, double power) {
        PlayerProfile profile = context.profile();
        // The base amount is at least 1 before any multipliers apply.
        double amount = Math.max(1, enchant.rewardBase() * power);
        String reward = enchant.rewardCurrency().toLowerCase(Locale.ROOT);
        if (reward.startsWith("key:")) {
            // Key rewards skip every currency multiplier and are rounded with a minimum of 1, so
            // 2.5 gives 3 keys.
            long keys = Math.max(1, Math.round(amount));
            String key = reward.substring("key:".length());
            plugin.getPrisonItemService().giveKey(context.player(), profile, key, keys);
            return "+" + Text.number(keys) + " " + key + " keys";
        }
        // Pet, ability, armor, gang and item multipliers compound on the amount in sequence.
        amount *= plugin.getPetService().currencyMultiplier(profile, reward);
        amount *= plugin.getAbilityService().currencyMultiplier(profile);
        amount *= plugin.getArmorService().currencyMultiplier(context.player(), reward);
        amount *= plugin.getGangService().currencyMultiplier(context.player(), reward);
        amount *= plugin.getPrisonItemService().currencyMultiplier(profile, reward);
        plugin.getEconomyService().add(profile, reward, amount);
        // EconomyService rounding is mirrored here, so the message shows the whole number actually
        // credited for non-money currencies.
        double granted = reward.equals("money") ? amount : Math.round(amount);
        return "+" + Text.number(granted) + " " + reward;
    }

    private void notifyProc(Player player, PlayerProfile profile, PrisonEnchant enchant, List<String> rewards) {
        // Nothing is sent when the player turned notifications off or the proc produced no reward
        // and broke no blocks.
        if (!profile.setting("enchant_notifications", true) || rewards.isEmpty()) {
            return;
        }
        plugin.getMessages().send(player, "enchant-proc", Map.of(
                "enchant", Text.plain(enchant.display()),
                "rewards", String.join("<gray>, <white>", rewards)));
    }

    private String enchantEnabledKey(String id) {
        // A null id maps to the bare "enchant_enabled." key.
        return "enchant_enabled." + (id == null ? "" : id.toLowerCase(Locale.ROOT));
    }

    private boolean passiveMovement(String id) {
        return id.equalsIgnoreCase("speed") || id.equalsIgnoreCase("sonic");
    }

    private double maxActivationChance() {
        double configured = plugin.getConfigManager().get("config.yml").getDouble("max-enchant-proc-chance", 0.35);
        // Config is read on every call and clamped to [0.01, 0.95], so a configured 2.0 acts as
        // 0.95.
        return Math.max(0.01, Math.min(0.95, configured));
    }
}
