/*
 * Loads armor tiers from armor.yml and runs the shard economy around them: random shard drops,
 * crafting pieces from shards, upgrading pieces by dropping shards onto them, summing boosts from
 * worn armor, and selling shards automatically once a player owns a full max-level set of that
 * tier. Until reload runs, the tier map is empty and every lookup finds nothing. Item type, tier
 * id, level, progress and piece are read from and written to items through the plugin's prison
 * item service. The config order of tiers matters, because boosts from earlier tiers stack into
 * later ones.
 */
package ro.nornenix.armor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.menu.MenuHolder;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

public final class ArmorService {
    /**
     * Fixed piece order; a complete set must contain all four of these.
     */
    private static final List<String> PIECES = List.of("helmet", "chestplate", "leggings", "boots");

    private final NorneNixPlugin plugin;
    /**
     * Keyed by lower-cased tier id; insertion order follows the config and is treated as tier
     * progression by effectiveBoost.
     */
    private final Map<String, ArmorTier> tiers = new LinkedHashMap<>();
    private final Random random = new Random();

    public ArmorService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        tiers.clear();
        double shardChanceMultiplier = plugin.getConfigManager().get("config.yml")
                .getDouble("armor-shard-drop-chance-multiplier", 0.5D);
        // The global multiplier is clamped to [0,1] and scales every tier's drop chance: the
        // defaults 0.001 × 0.5 give 0.0005.
        shardChanceMultiplier = Math.max(0D, Math.min(1D, shardChanceMultiplier));
        ConfigurationSection tiersSection = plugin.getConfigManager().get("armor.yml").getConfigurationSection("tiers");
        // With no tiers section the map stays empty after the clear above.
        if (tiersSection == null) {
            return;
        }
        for (String id : tiersSection.getKeys(false)) {
            ConfigurationSection tier = tiersSection.getConfigurationSection(id);
            if (tier == null) {
               continue;
            }
            Map<String, Material> materials = new LinkedHashMap<>();
            ConfigurationSection materialSection = tier.getConfigurationSection("materials");
            for (String piece : PIECES) {
                String material = materialSection == null ? "" : materialSection.getString(piece, "");
                // A missing or unmatched name is matched against the diamond piece for that slot
                // as fallback.
                materials.put(piece, MaterialUtil.match(material, fallbackMaterial(piece)));
            }
            Map<String, Double> boosts = new LinkedHashMap<>();
            ConfigurationSection boostSection = tier.getConfigurationSection("boosts-per-level");
            if (boostSection != null) {
                for (String key : boostSection.getKeys(false)) {
                    // Keys are lower-cased because effectiveBoost lower-cases the requested boost
                    // before looking it up.
                    boosts.put(key.toLowerCase(Locale.ROOT), boostSection.getDouble(key));
                }
            }
            // Ids are lower-cased, so ids differing only in case overwrite each other, the later
            // key winning. Max level and costs are clamped to at least 1, step and sell value to
            // at least 0; a max-prestige of -1 means no upper bound.
            tiers.put(id.toLowerCase(Locale.ROOT), new ArmorTier(
                    id.toLowerCase(Locale.ROOT),
                    tier.getString("display", id),
                    tier.getInt("min-prestige", 0),
                    tier.getInt("max-prestige", -1),
                    tier.getDouble("shard-drop-chance", 0.001D) * shardChanceMultiplier,
                    Math.max(1, tier.getInt("max-level", 10)),
                    Math.max(1, tier.getInt("craft-cost", 160)),
                    Math.max(1, tier.getInt("upgrade-cost-base", 24)),
                    Math.max(0, tier.getInt("upgrade-cost-step", 8)),
                    Math.max(0D, tier.getDouble("shard-sell-value", 1D)),
                    tier.getString("shard.display", "<light_purple>" + id + " Armor Shard"),
                    MaterialUtil.match(tier.getString("shard.material"), Material.AMETHYST_SHARD),
                    materials,
                    boosts
            ));
        }
    }

    public Collection<ArmorTier> tiers() {
        // Returns the map's live values view in config order, not a copy.
        return tiers.values();
    }

    public Optional<ArmorTier> tier(String id) {
        return Optional.ofNullable(tiers.get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    public List<String> pieces() {
        return PIECES;
    }

    public List<ArmorTier> unlockedTiers(PlayerProfile profile) {
        List<ArmorTier> unlocked = new ArrayList<>();
        for (ArmorTier tier : tiers.values()) {
            if (tier.unlocked(profile.getPrestige())) {
                unlocked.add(tier);
            }
        }
        return unlocked;
    }

    /**
     * Picks the unlocked tier with the strictly highest min-prestige; on a tie the first in config
     * order is kept.
     */
    public Optional<ArmorTier> highestUnlockedTier(PlayerProfile profile) {
        ArmorTier best = null;
        for (ArmorTier tier : tiers.values()) {
            if (tier.unlocked(profile.getPrestige()) && (best == null || tier.minPrestige() > best.minPrestige())) {
                best = tier;
            }
        }
        return Optional.ofNullable(best);
    }

    public void rollShard(Player player, PlayerProfile profile) {
        highestUnlockedTier(profile).ifPresent(tier -> {
            // Drop chance is the tier chance plus any extra from prison items; a chance of 0.0005
            // hits about once in 2000 rolls, and one of 1 or more always hits.
            double chance = tier.shardDropChance() + plugin.getPrisonItemService().extraShardChance(profile);
            if (random.nextDouble() <= chance) {
                // A player who already owns a full max-level set of this tier is paid the shard's
                // sell value instead, with no found message.
                if (sellShardsIfArmorComplete(player, profile, tier, 1L)) {
                    return;
                }
                plugin.getPrisonItemService().giveShard(player, profile, tier, 1L);
                plugin.getMessages().send(player, "armor-shard-found", Map.of("shard", Text.plain(tier.shardDisplay())));
            }
        });
    }

    /**
     * Returns false only for an unknown tier or piece; every other outcome, including refusals,
     * messages the player and returns true.
     */
    public boolean craftPiece(Player player, PlayerProfile profile, String tierId, String piece) {
        ArmorTier tier = tier(tierId).orElse(null);
        String normalizedPiece = normalizePiece(piece);
        if (tier == null || !PIECES.contains(normalizedPiece)) {
            return false;
        }
        if (!tier.unlocked(profile.getPrestige())) {
            player.sendMessage(Text.mm("<red>You need prestige <white>" + tier.minPrestige() + "<red> for " + Text.plain(tier.display()) + "."));
            return true;
        }
        // Checked before any shards are taken, so the crafted piece has a slot to go into.
        if (player.getInventory().firstEmpty() == -1) {
            player.sendMessage(Text.mm("<red>Your inventory is full."));
            return true;
        }
        // Sums the amounts of every stack of this tier's shards in the inventory.
        long shards = countShards(player.getInventory(), tier.id());
        if (shards < tier.craftCost()) {
            player.sendMessage(Text.mm("<red>You need <white>" + tier.craftCost() + "<red> " + Text.plain(tier.shardDisplay()) + "."));
            return true;
        }
        removeShards(player.getInventory(), tier.id(), tier.craftCost());
        player.getInventory().addItem(plugin.getPrisonItemService().armorItem(tier, normalizedPiece, 1));
        player.sendMessage(Text.mm("<green>Crafted " + Text.plain(tier.display()) + " " + pretty(normalizedPiece) + "."));
        return true;
    }

    /**
     * Handles a shard stack on the cursor clicked onto an armor item outside plugin menus. Returns
     * true and cancels the event when it handled the click, false to leave the click to other
     * handlers.
     */
    public boolean handleUpgradeClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof MenuHolder) {
            return false;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            return false;
        }
        ItemStack cursor = event.getCursor();
        ItemStack current = event.getCurrentItem();
        if (!plugin.getPrisonItemService().type(cursor).equals("armor_shard") || !plugin.getPrisonItemService().type(current).equals("armor")) {
            return false;
        }
        String tierId = plugin.getPrisonItemService().id(current);
        if (!tierId.equals(plugin.getPrisonItemService().id(cursor))) {
            player.sendMessage(Text.mm("<red>That shard tier does not match this armor."));
            event.setCancelled(true);
            return true;
        }
        ArmorTier tier = tier(tierId).orElse(null);
        if (tier == null) {
            return false;
        }
        // Items reporting level 0 or less are treated as level 1.
        int level = Math.max(1, plugin.getPrisonItemService().level(current));
        if (level >= tier.maxLevel()) {
            PlayerProfile profile = plugin.getProfileService().get(player).orElse(null);
            // At max level the cursor shards are sold and cleared only if the player owns a full
            // max-level set of this tier; otherwise they stay on the cursor.
            if (profile != null && sellShardsIfArmorComplete(player, profile, tier, cursor.getAmount())) {
                cursor.setAmount(0);
            } else {
                player.sendMessage(Text.mm("<yellow>This armor piece is already max level. Use shards on another piece."));
            }
            event.setCancelled(true);
            return true;
        }
        int originalAmount = cursor.getAmount();
        int remaining = originalAmount;
        int progress = Math.max(0, plugin.getPrisonItemService().progress(current));
        int gained = 0;
        // Example with base 24 and step 8, at level 1 with progress 10 and 40 shards: level 2
        // costs 24, needs 14, leaving 26; level 3 costs 32, needs 32, so progress becomes 26 and
        // the piece ends at level 2 with 26/32.
        while (remaining > 0 && level < tier.maxLevel()) {
            int cost = tier.upgradeCost(level + 1);
            // At least one shard is spent per level, even if stored progress already covers the
            // cost.
            int needed = Math.max(1, cost - progress);
            if (remaining >= needed) {
                remaining -= needed;
                level++;
                gained++;
                progress = 0;
            } else {
                progress += remaining;
                remaining = 0;
            }
        }
        // Shards not spent stay on the cursor.
        cursor.setAmount(remaining);
        if (level >= tier.maxLevel()) {
            // Leftover progress is cleared once max level is reached.
            progress = 0;
        }
        // The clicked item is replaced with a rebuilt item carrying the new level and progress.
        event.setCurrentItem(plugin.getPrisonItemService().armorItem(tier, plugin.getPrisonItemService().piece(current), level, progress));
        if (gained > 0) {
            player.sendMessage(Text.mm("<green>Upgraded armor to level <white>" + level + "<green>."));
        } else {
            int cost = tier.upgradeCost(level + 1);
            // Reports shards spent by this click and progress toward the next level's cost.
            player.sendMessage(Text.mm("<green>Added <white>" + (originalAmount - remaining) + "<green> shard progress. <gray>(" + progress + "/" + cost + ")"));
        }
        event.setCancelled(true);
        return true;
    }

    /**
     * Sums one boost over the worn armor slots only, clamping each item's level into [1,
     * maxLevel]; non-armor items and unknown tiers add nothing. Null arguments give 0.
     */
    public double boost(Player player, String boost) {
        if (player == null || boost == null) {
            return 0D;
        }
        double total = 0D;
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (!plugin.getPrisonItemService().type(item).equals("armor")) {
                continue;
            }
            ArmorTier tier = tier(plugin.getPrisonItemService().id(item)).orElse(null);
            if (tier == null) {
                continue;
            }
            int level = Math.max(1, Math.min(plugin.getPrisonItemService().level(item), tier.maxLevel()));
            total += effectiveBoost(tier, boost, level);
        }
        return total;
    }

    /**
     * Collects every boost key named by any tier and values it for the given tier and level. Keys
     * shared by several tiers are simply written again with the same value, and totals of zero or
     * less are dropped.
     */
    public Map<String, Double> effectiveBoosts(ArmorTier tier, int level) {
        Map<String, Double> values = new LinkedHashMap<>();
        for (ArmorTier current : tiers.values()) {
            current.boosts().keySet().forEach(boost -> values.put(boost, effectiveBoost(tier, boost, level)));
        }
        values.entrySet().removeIf(entry -> entry.getValue() <= 0D);
        return values;
    }

    // Earlier tiers count at their max level, the given tier at its (clamped) level.
    public double effectiveBoost(ArmorTier tier, String boost, int level) {
        // Example: tier A (money 0.01, max 10) then tier B (money 0.02); B at level 3 gives 0.01 ×
        // 10 + 0.02 × 3 = 0.16. Tiers after the given one add nothing because of the break, and a
        // tier not in the map counts every tier at its max level.
        String normalized = boost == null ? "" : boost.toLowerCase(Locale.ROOT);
        int safeLevel = Math.max(1, Math.min(level, tier.maxLevel()));
        double total = 0D;
        for (ArmorTier current : tiers.values()) {
            if (current.id().equals(tier.id())) {
                total += current.boosts().getOrDefault(normalized, 0D) * safeLevel;
                break;
            }
            total += current.boosts().getOrDefault(normalized, 0D) * current.maxLevel();
        }
        return total;
    }

    public double currencyMultiplier(Player player, String currency) {
        // Boosts add rather than multiply: a currency boost of 0.16 and an all_currency boost of
        // 0.05 give 1.21.
        return 1D + boost(player, currency) + boost(player, "all_currency");
    }

    public double enchantActivationBonus(Player player) {
        return boost(player, "enchant_activation");
    }

    public double pickaxeXpMultiplier(Player player) {
        return 1D + boost(player, "pickaxe_xp");
    }

    public double sellMultiplier(Player player) {
        return 1D + boost(player, "money");
    }

    /**
     * Returns true when the shards are to be treated as consumed, false on bad input or when no
     * complete max-level set exists, in which case callers keep or give the shards.
     */
    public boolean sellShardsIfArmorComplete(Player player, PlayerProfile profile, ArmorTier tier, long amount) {
        if (player == null || profile == null || tier == null || amount <= 0L || !hasCompleteArmorSet(player, tier)) {
            return false;
        }
        double money = tier.shardSellValue() * amount;
        // With a sell value of zero the shards still count as consumed, although no money is paid.
        if (money <= 0D) {
            return true;
        }
        plugin.getEconomyService().add(profile, "money", money);
        plugin.getMessages().send(player, "armor-shard-sold", Map.of(
                "amount", Text.number(amount),
                "shard", Text.plain(tier.shardDisplay()),
                "money", Text.number(money)
        ));
        return true;
    }

    /**
     * Removes every shard stack whose tier the player owns a full max-level set of and totals
     * shards and money. It pays nothing itself; the returned sale carries the totals for the
     * caller.
     */
    public ShardSale collectSellableShards(Player player) {
        if (player == null) {
            return ShardSale.none();
        }
        long shards = 0L;
        double money = 0D;
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!plugin.getPrisonItemService().type(item).equals("armor_shard")) {
                continue;
            }
            ArmorTier tier = tier(plugin.getPrisonItemService().id(item)).orElse(null);
            // The full-set check is repeated for each stack, even when several stacks share a
            // tier.
            if (tier == null || !hasCompleteArmorSet(player, tier)) {
                continue;
            }
            int amount = item.getAmount();
            shards += amount;
            money += tier.shardSellValue() * amount;
            inventory.setItem(slot, null);
        }
        return new ShardSale(shards, money);
    }

    private boolean hasCompleteArmorSet(Player player, ArmorTier tier) {
        Set<String> pieces = new HashSet<>();
        // Worn and carried pieces go into one set, so duplicates of a piece count once and a set
        // may be split between worn and carried items.
        collectMaxedPieces(player.getInventory().getArmorContents(), tier, pieces);
        collectMaxedPieces(player.getInventory().getContents(), tier, pieces);
        return pieces.containsAll(PIECES);
    }

    private void collectMaxedPieces(ItemStack[] items, ArmorTier tier, Set<String> pieces) {
        for (ItemStack item : items) {
            if (!plugin.getPrisonItemService().type(item).equals("armor") || !plugin.getPrisonItemService().id(item).equals(tier.id())) {
                continue;
            }
            int level = plugin.getPrisonItemService().level(item);
            String piece = plugin.getPrisonItemService().piece(item);
            if (level >= tier.maxLevel() && PIECES.contains(piece)) {
                pieces.add(piece);
            }
        }
    }

    private long countShards(PlayerInventory inventory, String tierId) {
        long total = 0L;
        for (ItemStack item : inventory.getContents()) {
            if (plugin.getPrisonItemService().type(item).equals("armor_shard") && plugin.getPrisonItemService().id(item).equals(tierId)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Takes from stacks in slot order until the amount is met; craftPiece checks the count first,
     * so the full amount is available.
     */
    private void removeShards(PlayerInventory inventory, String tierId, long amount) {
        long remaining = amount;
        for (int slot = 0; slot < inventory.getSize() && remaining > 0L; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!plugin.getPrisonItemService().type(item).equals("armor_shard") || !plugin.getPrisonItemService().id(item).equals(tierId)) {
                continue;
            }
            // The cast cannot overflow because the minimum is at most the stack's int amount.
            int take = (int) Math.min(item.getAmount(), remaining);
            item.setAmount(item.getAmount() - take);
            remaining -= take;
            if (item.getAmount() <= 0) {
                inventory.setItem(slot, null);
            }
        }
    }

    /**
     * Accepts the aliases chest and legs; other names pass through lower-cased and are rejected by
     * the piece check in craftPiece.
     */
    private String normalizePiece(String piece) {
        String normalized = piece == null ? "" : piece.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "chest", "chestplate" -> "chestplate";
            case "legs", "leggings" -> "leggings";
            default -> normalized;
        };
    }

    private Material fallbackMaterial(String piece) {
        return switch (piece) {
            case "helmet" -> Material.DIAMOND_HELMET;
            case "chestplate" -> Material.DIAMOND_CHESTPLATE;
            case "leggings" -> Material.DIAMOND_LEGGINGS;
            case "boots" -> Material.DIAMOND_BOOTS;
            default -> Material.DIAMOND_CHESTPLATE;
        };
    }

    private String pretty(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        // Capitalises the first letter and turns underscores into spaces: "chestplate" becomes
        // "Chestplate".
        return Character.toUpperCase(input.charAt(0)) + input.substring(1).replace('_', ' ');
    }

    public record ArmorTier(
            String id,
            String display,
            int minPrestige,
            int maxPrestige,
            double shardDropChance,
            int maxLevel,
            int craftCost,
            int upgradeCostBase,
            int upgradeCostStep,
            double shardSellValue,
            String shardDisplay,
            Material shardMaterial,
            Map<String, Material> materials,
            Map<String, Double> boosts
    ) {
        public boolean unlocked(int prestige) {
            // Example: min 5 and max -1 unlocks for prestige 5 and above; min 5 and max 9 unlocks
            // only for 5 to 9.
            return prestige >= minPrestige && (maxPrestige < 0 || prestige <= maxPrestige);
        }

        public int upgradeCost(int targetLevel) {
            // Levels 1 and 2 cost the base, and each later level adds one step: with base 24 and
            // step 8, level 2 costs 24, level 3 costs 32 and level 5 costs 48.
            return upgradeCostBase + Math.max(0, targetLevel - 2) * upgradeCostStep;
        }

        public Material material(String piece) {
            // Unknown piece names fall back to a diamond chestplate.
            return materials.getOrDefault(piece, Material.DIAMOND_CHESTPLATE);
        }
    }

    public record ShardSale(long shards, double money) {
        public static ShardSale none() {
            return new ShardSale(0L, 0D);
        }

        public boolean isEmpty() {
            // A sale counts as empty when either total is zero or less, so worthless shards count
            // as no sale.
            return shards <= 0L || money <= 0D;
        }
    }
}
