/*
 * Grants reward sets from rewards.yml, where each set is a list of maps under reward-sets.<id>
 * with one map per reward. grantRewardSet runs grant for each map in list order and merges every
 * per-reward RewardSummary into one total for the caller. grant picks its action by the lowercased
 * type field, passes most goods to the prison item service and currencies to the economy service,
 * and records what it gave. describe builds display lines for a set without granting anything, and
 * value and number read map fields with fallbacks.
 */
package ro.nornenix.reward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

public final class RewardService {
    private final NorneNixPlugin plugin;

    public RewardService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public RewardSummary grantRewardSet(Player player, PlayerProfile profile, String setId) {
        RewardSummary summary = new RewardSummary();
        // A null or blank id returns an empty summary without reading config.
        if (setId == null || setId.isBlank()) {
            return summary;
        }

        FileConfiguration rewards = plugin.getConfigManager().get("rewards.yml");
        // A set id that is not defined yields an empty list and so an empty summary.
        List<Map<?, ?>> list = rewards.getMapList("reward-sets." + setId);
        for (Map<?, ?> reward : list) {
            summary.merge(grant(player, profile, reward));
        }
        return summary;
    }

    /**
     * Grants one reward map and returns a summary of that reward alone; a missing or unknown type
     * grants nothing and returns an empty summary.
     */
    public RewardSummary grant(Player player, PlayerProfile profile, Map<?, ?> reward) {
        RewardSummary summary = new RewardSummary();
        String type = value(reward, "type", "").toLowerCase(Locale.ROOT);
        // amount defaults to 1; most types round it and keep it at least 1, so 2.6 gives 3 and 0.2
        // gives 1.
        double amount = number(reward, "amount", 1.0);

        switch (type) {
            case "currency" -> {
                String currency = value(reward, "currency", "tokens");
                // The currency amount is scaled by the profile's multiplier before it is added,
                // and the scaled value is what the summary records.
                double scaledAmount = amount * plugin.getPrisonItemService().currencyMultiplier(profile, currency);
                plugin.getEconomyService().add(profile, currency, scaledAmount);
                summary.currency(currency, scaledAmount);
            }
            case "key" -> {
                String key = value(reward, "key", "vote").toLowerCase(Locale.ROOT);
                long keyAmount = Math.max(1L, Math.round(amount));
                plugin.getPrisonItemService().giveKey(player, profile, key, keyAmount);
                summary.key(key, keyAmount);
            }
            case "crate" -> {
                String crate = value(reward, "crate", "vote").toLowerCase(Locale.ROOT);
                long crateAmount = Math.max(1L, Math.round(amount));
                plugin.getPrisonItemService().giveCrate(player, profile, crate, crateAmount);
                summary.item(crate + "_crate", crateAmount);
            }
            case "pet" -> {
                String petId = value(reward, "pet", "");
                int level = Math.max(1, (int) number(reward, "level", 1.0));
                // The pet is looked up by id and given only when found; level is truncated to an
                // int and kept at least 1.
                plugin.getPetService().pet(petId).ifPresent(pet -> plugin.getPrisonItemService().givePet(player, profile, pet, level, Math.max(1L, Math.round(amount))));
                summary.pet(petId, Math.max(1L, Math.round(amount)));
            }
            case "robot" -> {
                String robotId = value(reward, "robot", "");
                int level = Math.max(1, (int) number(reward, "level", 1.0));
                long robotAmount = Math.max(1L, Math.round(amount));
                // The robot is looked up by id and given only when found, at the clamped level and
                // amount.
                plugin.getRobotService().robot(robotId).ifPresent(robot -> plugin.getPrisonItemService().giveRobot(player, profile, robot, level, robotAmount));
                summary.item(robotId + "_robot", robotAmount);
            }
            case "pet_egg", "petegg" -> {
                String rarity = value(reward, "rarity", "common");
                long eggAmount = Math.max(1L, Math.round(amount));
                plugin.getPrisonItemService().givePetEgg(player, profile, rarity, eggAmount);
                summary.item(rarity.toLowerCase(Locale.ROOT) + "_pet_egg", eggAmount);
            }
            case "booster" -> {
                String currency = value(reward, "currency", "tokens");
                // percent is at least 1 and seconds at least 60; the defaults are 25 percent for
                // 900 seconds.
                int percent = Math.max(1, (int) number(reward, "percent", 25.0));
                int seconds = Math.max(60, (int) number(reward, "seconds", 900.0));
                long boosterAmount = Math.max(1L, Math.round(amount));
                plugin.getPrisonItemService().giveBooster(player, profile, currency, percent, seconds, boosterAmount);
                summary.item(currency.toLowerCase(Locale.ROOT) + "_booster", boosterAmount);
            }
            case "perk_ticket", "perkticket" -> {
                String tier = value(reward, "tier", "common");
                long ticketAmount = Math.max(1L, Math.round(amount));
                plugin.getPrisonItemService().givePerkTicket(player, profile, tier, ticketAmount);
                summary.item(tier.toLowerCase(Locale.ROOT) + "_perk_ticket", ticketAmount);
            }
            case "attachment_box", "attachmentbox" -> {
                String rarity = value(reward, "rarity", "common");
                long boxAmount = Math.max(1L, Math.round(amount));
                plugin.getPrisonItemService().giveAttachmentBox(player, profile, rarity, boxAmount);
                summary.item(rarity.toLowerCase(Locale.ROOT) + "_attachment_box", boxAmount);
            }
            case "backpack_upgrade", "backpackupgrade" -> {
                String upgrade = value(reward, "upgrade", "capacity");
                int levels = Math.max(1, (int) number(reward, "levels", 1.0));
                long upgradeAmount = Math.max(1L, Math.round(amount));
                plugin.getPrisonItemService().giveBackpackUpgrade(player, profile, upgrade, levels, upgradeAmount);
                summary.item("backpack_" + upgrade.toLowerCase(Locale.ROOT) + "_upgrade", upgradeAmount);
            }
            // Raises capacity directly by the truncated amount, at least 1, and records nothing in
            // the summary.
            case "backpack_capacity" -> profile.setBackpackCapacity(profile.getBackpackCapacity() + Math.max(1, (int) amount));
            case "item" -> {
                // STONE is passed as the fallback material for names that do not match.
                Material material = MaterialUtil.match(value(reward, "material", "STONE"), Material.STONE);
                long itemAmount = Math.max(1L, Math.round(amount));
                plugin.getPrisonItemService().giveItem(player, profile, material, itemAmount);
                summary.item(material.name().toLowerCase(Locale.ROOT), itemAmount);
            }
            case "command" -> {
                String command = value(reward, "command", "");
                if (!command.isBlank()) {
                    // Runs as the console with <player> replaced by the player's name; a blank
                    // command is skipped.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("<player>", player.getName()));
                }
            }
            // Sent only to this player and without <player> substitution, unlike broadcast, which
            // substitutes and sends to everyone.
            case "message" -> player.sendMessage(Text.mm(value(reward, "message", "")));
            case "broadcast" -> Bukkit.broadcast(Text.mm(value(reward, "message", "").replace("<player>", player.getName())));
            default -> {
            }
        }
        return summary;
    }

    /**
     * Builds one display line per reward in a set from config alone, showing amount, target and
     * type; nothing is granted.
     */
    public List<String> describe(String setId) {
        List<String> lines = new ArrayList<>();
        List<Map<?, ?>> rewards = plugin.getConfigManager().get("rewards.yml").getMapList("reward-sets." + setId);
        for (Map<?, ?> reward : rewards) {
            String type = value(reward, "type", "reward");
            // The amount is printed as a double, so 5 shows as 5.0.
            String amount = String.valueOf(number(reward, "amount", 1.0));
            // The target is the first of currency, key, crate, pet, rarity or upgrade that is set,
            // or empty if none is.
            String target = value(reward, "currency", value(reward, "key", value(reward, "crate", value(reward, "pet", value(reward, "rarity", value(reward, "upgrade", ""))))));
            lines.add("<gray>- <white>" + amount + " " + target + " <dark_gray>(" + type + ")");
        }
        return lines;
    }

    private String value(Map<?, ?> map, String key, String fallback) {
        Object value = map.get(key);
        // Any present value is converted with String.valueOf, so numbers can be read as text too.
        return value == null ? fallback : String.valueOf(value);
    }

    private double number(Map<?, ?> map, String key, double fallback) {
        Object value = map.get(key);
        // Numbers from YAML are used as they are and other values are parsed; a missing key
        // becomes the text "null", which fails to parse and returns the fallback.
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
