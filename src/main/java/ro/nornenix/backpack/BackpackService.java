/*
 * Stores mined blocks in a per-profile backpack map bounded by the profile's capacity, sells the
 * contents at a mine's prices, and sells capacity upgrades. reload must run before the other
 * calls, since the capacity step, costs and currency stay zero or null until it reads
 * backpacks.yml. collect is the mining entry point: it tries add, may autosell through
 * sellBackpackOnly and retry, and otherwise hands the block to the player. The full sell also
 * pulls mine blocks and armor shards out of the player's inventory.
 */
package ro.nornenix.backpack;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.armor.ArmorService;
import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

public final class BackpackService {
    private final NorneNixPlugin plugin;
    private int defaultCapacity;
    private int capacityStep;
    private double upgradeBaseCost;
    private double upgradeCostMultiplier;
    private String upgradeCurrency;

    public BackpackService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Defaults apply per key when that key is absent; calling again replaces all five values, so a
     * changed step or cost affects later upgrades but not capacity already granted.
     */
    public void reload() {
        FileConfiguration cfg = plugin.getConfigManager().get("backpacks.yml");
        defaultCapacity = cfg.getInt("default-capacity", 5000);
        capacityStep = cfg.getInt("upgrade.capacity-step", 1000);
        upgradeBaseCost = cfg.getDouble("upgrade.base-cost", 250.0);
        upgradeCostMultiplier = cfg.getDouble("upgrade.cost-multiplier", 1.25);
        upgradeCurrency = cfg.getString("upgrade.currency", "tokens");
    }

    public int getDefaultCapacity() {
        return defaultCapacity;
    }

    /**
     * Clamped at zero so a profile whose used count exceeds its capacity reports no room rather
     * than a negative value.
     */
    public long remaining(PlayerProfile profile) {
        return Math.max(0, profile.getBackpackCapacity() - profile.getBackpackUsed());
    }

    /**
     * Stores as much as fits and returns true only when the whole amount fit: with 3 left and
     * amount 5, 3 are stored and false is returned. Negative amounts count as zero, so they store
     * nothing and return false.
     */
    public boolean add(PlayerProfile profile, Material material, long amount) {
        long fit = Math.min(Math.max(0, amount), remaining(profile));
        if (fit <= 0) return false;
        profile.getBackpack().merge(material, fit, Long::sum);
        return fit == amount;
    }

    /**
     * Same clamping as add, but returns how many were stored instead of whether all of them fit.
     */
    public long addBestEffort(PlayerProfile profile, Material material, long amount) {
        long fit = Math.min(Math.max(0, amount), remaining(profile));
        if (fit > 0) profile.getBackpack().merge(material, fit, Long::sum);
        return fit;
    }

    public SellResult sell(PlayerProfile profile, Mine mine) {
        return sell(null, profile, mine);
    }

    /**
     * Sells at the given mine's prices; with no player only the backpack is sold and the armor and
     * gang multipliers are skipped. A null mine returns an empty result and changes nothing.
     */
    public SellResult sell(Player player, PlayerProfile profile, Mine mine) {
        if (mine == null) return new SellResult(0, 0.0, 1.0);
        // Works on a copy so inventory blocks can be merged in without being added to the stored
        // backpack.
        Map<Material, Long> stock = new HashMap<>(profile.getBackpack());
        ArmorService.ShardSale shards = ArmorService.ShardSale.none();
        if (player != null) {
            // Inventory mine blocks and sellable shards are taken from the player here, before the
            // empty check below.
            collectInventoryMineBlocks(player, stock);
            shards = plugin.getArmorService().collectSellableShards(player);
        }
        if (stock.isEmpty() && shards.isEmpty()) return new SellResult(0, 0.0, 1.0);

        long blocks = 0;
        double base = 0.0;
        for (Map.Entry<Material, Long> entry : stock.entrySet()) {
            blocks += entry.getValue();
            base += mine.sellPrice(entry.getKey()) * entry.getValue();
        }

        // Multipliers stack as a product, e.g. 1.5 from pets and 2.0 from prestige give 3.0 before
        // the item multiplier is applied.
        double multiplier = plugin.getPetService().sellMultiplier(profile)
                * plugin.getRankService().prestigeSellMultiplier(profile);
        multiplier *= plugin.getPrisonItemService().sellMultiplier(profile);
        if (player != null) {
            multiplier *= plugin.getArmorService().sellMultiplier(player);
            multiplier *= plugin.getGangService().moneyMultiplier(player);
        }
        // Shard money is added after the multiplier, so no boost applies to it.
        double money = (base * multiplier) + shards.money();

        // The backpack is emptied before money is credited; the reported count adds the shard
        // count to the block count.
        profile.getBackpack().clear();
        plugin.getEconomyService().add(profile, "money", money);
        if (player != null) {
            plugin.getPrisonItemService().refreshBackpackMenuItem(player, profile);
            plugin.getPrisonItemService().tryAutoClaim(player, profile);
        }
        return new SellResult(blocks + shards.shards(), money, multiplier);
    }

    /**
     * Backpack-only sale used by autosell: no inventory blocks, shards, armor or gang multiplier,
     * since no player is passed.
     */
    public SellResult sellBackpackOnly(PlayerProfile profile, Mine mine) {
        if (profile.getBackpack().isEmpty()) return new SellResult(0, 0.0, 1.0);
        Map<Material, Long> stock = new HashMap<>(profile.getBackpack());
        long blocks = 0;
        double base = 0.0;
        for (Map.Entry<Material, Long> entry : stock.entrySet()) {
            blocks += entry.getValue();
            base += mine.sellPrice(entry.getKey()) * entry.getValue();
        }
        double multiplier = plugin.getPetService().sellMultiplier(profile)
                * plugin.getRankService().prestigeSellMultiplier(profile);
        multiplier *= plugin.getPrisonItemService().sellMultiplier(profile);
        double money = base * multiplier;
        profile.getBackpack().clear();
        plugin.getEconomyService().add(profile, "money", money);
        return new SellResult(blocks, money, multiplier);
    }

    /**
     * Returns true on every path; a block that doesn't fit goes to the player through
     * giveMineBlock. With autosell on, a full backpack is sold first and the block is retried
     * once.
     */
    public boolean collect(Player player, PlayerProfile profile, Mine mine, Material material, boolean notifyOverflow) {
        if (add(profile, material, 1)) {
            plugin.getPrisonItemService().refreshBackpackMenuItem(player, profile);
            return true;
        }
        if (profile.setting("autosell", false)) {
            SellResult result = sellBackpackOnly(profile, mine);
            if (!result.empty()) {
                plugin.getMessages().send(player, "sell-summary", Map.of(
                        "blocks", String.valueOf(result.blocks()),
                        "money", Text.number(result.money()),
                        "multiplier", Text.number(result.multiplier())
                ));
            }
            if (add(profile, material, 1)) {
                plugin.getPrisonItemService().refreshBackpackMenuItem(player, profile);
                return true;
            }
        }
        // Reached when the backpack is full and autosell is off or the retry still did not fit.
        plugin.getPrisonItemService().giveMineBlock(player, profile, material, 1L);
        plugin.getPrisonItemService().refreshBackpackMenuItem(player, profile);
        if (notifyOverflow) notifyOverflow(player, profile);
        return true;
    }

    /**
     * Grows geometrically with upgrades bought: with base 250 and multiplier 1.25, a profile
     * owning 2 upgrades pays 250 × 1.5625 = 390.625 for the next.
     */
    public double upgradeCost(PlayerProfile profile) {
        return upgradeBaseCost * Math.pow(upgradeCostMultiplier, profile.getBackpackUpgrades());
    }

    public boolean upgrade(PlayerProfile profile) {
        double cost = upgradeCost(profile);
        // Payment is taken first; if withdraw fails, the upgrade count and capacity stay
        // unchanged.
        if (!plugin.getEconomyService().withdraw(profile, upgradeCurrency, cost)) return false;
        profile.setBackpackUpgrades(profile.getBackpackUpgrades() + 1);
        profile.setBackpackCapacity(profile.getBackpackCapacity() + capacityStep);
        return true;
    }

    public String upgradeCurrency() {
        return upgradeCurrency;
    }

    /**
     * Checks every slot, adds each stack recognised as a mine block to stock and clears that slot,
     * so the items leave the inventory once counted.
     */
    private void collectInventoryMineBlocks(Player player, Map<Material, Long> stock) {
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            Material material = plugin.getPrisonItemService().mineBlockMaterial(item);
            if (material == null) continue;
            stock.merge(material, (long) item.getAmount(), Long::sum);
            player.getInventory().setItem(slot, null);
        }
    }

    private void notifyOverflow(Player player, PlayerProfile profile) {
        long now = System.currentTimeMillis();
        // The cooldown map holds the time the next notice is allowed, so at most one overflow
        // message goes out per 5 seconds per profile.
        long readyAt = profile.getCooldowns().getOrDefault("backpack_overflow_notice", 0L);
        if (readyAt > now) return;
        profile.getCooldowns().put("backpack_overflow_notice", now + 5_000L);
        plugin.getMessages().send(player, "backpack-overflow");
    }
}
