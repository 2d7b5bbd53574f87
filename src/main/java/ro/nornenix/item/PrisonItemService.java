/*
 * Builds the plugin's special prison items, tags each ItemStack with five persistent-data values
 * (type, id, piece, level, progress), and reads those tags back to route right-clicks to the pet,
 * robot, crate, key, booster, perk, attachment, backpack and armor handlers. Giving goes through
 * giveOrClaim, which fills the inventory one stack at a time and moves any overflow into the
 * profile's claim map under a colon-separated string key. claim later rebuilds items from those
 * keys with fromClaimKey, so the key formats built by the give methods and the parser must stay in
 * step. Perk and attachment levels, backpack upgrade levels and timed boosters are all stored in
 * the PlayerProfile, and the multiplier methods read them back as additive fractions.
 */
package ro.nornenix.item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.armor.ArmorService;
import ro.nornenix.crate.CrateDefinition;
import ro.nornenix.pet.PetDefinition;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.robot.RobotDefinition;
import ro.nornenix.util.ItemFactory;
import ro.nornenix.util.Text;

/**
 * Keeps no per-player state of its own: every level, claim entry, booster timer and key count is
 * written into the PlayerProfile passed to each call. The only instance state is the five tag keys
 * and one shared Random.
 */
public final class PrisonItemService {
    /**
     * Fixed hotbar slots for the two permanent menu items; ensurePermanentMenuItems and
     * refreshBackpackMenuItem write directly into these indexes.
     */
    public static final int BACKPACK_SLOT = 1;
    public static final int PETS_SLOT = 2;
    /**
     * Written into the id tag of menu items. handleRightClick, giveMenuItem and fromClaimKey also
     * accept the alternate ids "backpack_menu" and "pets_menu".
     */
    private static final String MENU_BACKPACK_ID = "backpack";
    private static final String MENU_PETS_ID = "pets";
    /**
     * A perk's effect is its level times valuePerLevel; merchant at its max level 20 gives 20 ×
     * 0.0125 = 0.25, i.e. +25% money through currencyMultiplier. Lookups go by id string, so these
     * ids must match the literals used in currencyMultiplier, rollPerk, enchantActivationBonus and
     * rollMiningDrops.
     */
    private static final List<CoreBonus> PERKS = List.of(new CoreBonus("token_sense", "<yellow>Token Sense", "Permanent token reward boost.", Material.SUNFLOWER, 20, 0.01), new CoreBonus("gem_sense", "<aqua>Gem Sense", "Permanent gem reward boost.", Material.EMERALD, 20, 0.01), new CoreBonus("merchant", "<green>Merchant", "Permanent sell money boost.", Material.GOLD_INGOT, 20, 0.0125), new CoreBonus("crate_luck", "<gold>Crate Luck", "Small chance to find physical crates while mining.", Material.CHEST, 15, 0.00008), new CoreBonus("enchant_focus", "<light_purple>Enchant Focus", "Small enchant activation chance bonus.", Material.ENCHANTED_BOOK, 15, 0.00045), new CoreBonus("miner_training", "<white>Miner Training", "Small all-currency reward boost.", Material.IRON_PICKAXE, 25, 0.004));
    /**
     * Same layout as the perks. The first entry, token_core, is the fallback for unknown ids in
     * attachmentItem, giveAttachment and the attachment right-click, so reordering this list
     * changes that fallback. Worked value: crate_magnet at 20 adds 20 × 0.00007 = 0.0014 to the
     * mining crate chance.
     */
    private static final List<CoreBonus> ATTACHMENTS = List.of(new CoreBonus("token_core", "<yellow>Token Core", "Attachment token reward boost.", Material.RAW_GOLD, 30, 0.006), new CoreBonus("gem_lens", "<aqua>Gem Lens", "Attachment gem reward boost.", Material.AMETHYST_SHARD, 30, 0.006), new CoreBonus("money_chip", "<green>Money Chip", "Attachment sell money boost.", Material.EMERALD, 30, 0.0075), new CoreBonus("proc_circuit", "<light_purple>Proc Circuit", "Attachment enchant activation bonus.", Material.REDSTONE, 25, 0.00035), new CoreBonus("crate_magnet", "<gold>Crate Magnet", "Attachment physical crate drop chance.", Material.TRIPWIRE_HOOK, 20, 0.00007), new CoreBonus("shard_drill", "<dark_purple>Shard Drill", "Attachment shard reward boost.", Material.NETHERITE_SCRAP, 20, 0.0001));
    /**
     * The only valid backpack upgrade ids; every method that takes an upgrade id replaces anything
     * else with "capacity". backpackUpgradeIds hands out this list itself, and List.of makes it
     * unmodifiable.
     */
    private static final List<String> BACKPACK_UPGRADES = List.of("capacity", "multiplier", "casher", "converter");
    private final NorneNixPlugin plugin;
    private final NamespacedKey typeKey;
    private final NamespacedKey idKey;
    private final NamespacedKey pieceKey;
    private final NamespacedKey levelKey;
    private final NamespacedKey progressKey;
    /**
     * One Random shared by the perk and attachment rolls and by every chance check in
     * rollMiningDrops.
     */
    private final Random random = new Random();

    public PrisonItemService(NorneNixPlugin plugin) {
        this.plugin = plugin;
        // These key names are stored on items already in players' inventories. Changing any of
        // them would make those items read back an empty type and a zero level, so isProtected and
        // handleRightClick would stop recognising them.
        this.typeKey = new NamespacedKey(plugin, "prison_item_type");
        this.idKey = new NamespacedKey(plugin, "prison_item_id");
        this.pieceKey = new NamespacedKey(plugin, "prison_item_piece");
        this.levelKey = new NamespacedKey(plugin, "prison_item_level");
        this.progressKey = new NamespacedKey(plugin, "prison_item_progress");
    }

    /**
     * Builds the item without a profile, so the storage section of the lore is left out;
     * fromClaimKey uses this form.
     */
    public ItemStack backpackMenuItem() {
        return this.backpackMenuItem(null);
    }

    /**
     * With a profile the lore gains a live storage summary, which goes stale until
     * refreshBackpackMenuItem or ensurePermanentMenuItems builds a new copy.
     */
    public ItemStack backpackMenuItem(PlayerProfile profile) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add("<dark_gray>MINING STORAGE");
        lore.add("");
        if (profile != null) {
            long used = profile.getBackpackUsed();
            int capacity = profile.getBackpackCapacity();
            // Example: 1,250 used of 5,000 gives round(25.0) = 25%. The value is capped at 100
            // when used exceeds capacity, and a capacity of zero or less shows 0% instead of
            // dividing by zero.
            int percent = capacity <= 0 ? 0 : (int)Math.min(100L, Math.round(used * 100.0 / capacity));
            lore.add("<aqua><bold>STORAGE");
            lore.add("<dark_aqua>| <gray>Used: <white>" + Text.integer(used) + "<dark_gray>/<gray>" + Text.integer(capacity));
            lore.add("<dark_aqua>| <gray>Fullness: <white>" + percent + "%");
            lore.add("<dark_aqua>| <gray>Block types: <white>" + profile.getBackpack().size());
            lore.add("");
        }
        lore.add("<gray>Right-click to open your Backpack.");
        lore.add("<gray>Stores mined blocks and upgrades.");
        // Tagged as menu_item with an empty piece, level 0 and amount 1.
        return this.tag(ItemFactory.item(Material.CHEST, "<gold>Backpack", lore), "menu_item", MENU_BACKPACK_ID, "", 0, 1);
    }

    public ItemStack petsMenuItem() {
        return this.tag(ItemFactory.item(Material.TURTLE_EGG, "<green>Pets", List.of("<gray>Right-click to open your Pets.", "<gray>Collect, equip, and upgrade pets.")), "menu_item", MENU_PETS_ID, "", 0, 1);
    }

    /**
     * Every menu item carrying either the current or the alternate id is removed from the whole
     * inventory and the off-hand before fresh copies are placed, so repeated calls never leave
     * duplicates behind.
     */
    public void ensurePermanentMenuItems(Player player, PlayerProfile profile) {
        PlayerInventory inventory = player.getInventory();
        this.clearPermanentMenuItems(inventory, "backpack", "backpack_menu");
        this.clearPermanentMenuItems(inventory, "pets", "pets_menu");
        // Pending claims for menu items are dropped so that claim cannot hand out an extra copy
        // next to the ones placed below.
        profile.getClaimItems().remove("menuitem:backpack");
        profile.getClaimItems().remove("menuitem:backpack_menu");
        profile.getClaimItems().remove("menuitem:pets");
        profile.getClaimItems().remove("menuitem:pets_menu");
        // Other items in these slots move to another slot.
        ItemFactory.place(player, BACKPACK_SLOT, this.backpackMenuItem(profile));
        ItemFactory.place(player, PETS_SLOT, this.petsMenuItem());
    }

    /**
     * Overwrites the slot without moving its contents elsewhere, unlike ensurePermanentMenuItems.
     * applyBackpackUpgrade calls it so the storage numbers in the lore match the new capacity.
     */
    public void refreshBackpackMenuItem(Player player, PlayerProfile profile) {
        player.getInventory().setItem(BACKPACK_SLOT, this.backpackMenuItem(profile));
    }

    /**
     * Ids other than the four menu ids are ignored without a message. The claim key uses the
     * normalized id, so "Pets-Menu" is stored as "menuitem:pets_menu", which fromClaimKey
     * rebuilds.
     */
    public void giveMenuItem(Player player, PlayerProfile profile, String id, long amount) {
        String normalized = this.normalize(id);
        ItemStack item = switch (normalized) {
            case "backpack", "backpack_menu" -> this.backpackMenuItem(profile);
            case "pets", "pets_menu" -> this.petsMenuItem();
            default -> null;
        };
        if (item == null) {
            return;
        }
        this.giveOrClaim(player, profile, "menuitem:" + this.normalize(id), item, amount);
    }

    /**
     * The display name keeps the key's original case while tag lowercases the stored id. Custom
     * model data comes from the key's own resource-pack path first and falls back to the default
     * path.
     */
    public ItemStack keyItem(String key, int amount) {
        return this.tag(ItemFactory.item(Material.TRIPWIRE_HOOK, "<gold>" + key + " Key", this.modelData("resource-pack.keys." + key.toLowerCase(Locale.ROOT) + ".custom-model-data", "resource-pack.keys.default.custom-model-data"), List.of("<gray>Legacy key item.", "<gray>Right-click to deposit into /keys.")), "key", key, "", 0, amount);
    }

    /**
     * The id tag holds the crate id, which handleRightClick passes to CrateService.openPhysical.
     */
    public ItemStack crateItem(CrateDefinition crate, int amount) {
        return this.tag(ItemFactory.item(crate.material(), crate.display() + " Crate", "<gray>Physical crate.", "<gray>Right-click to open.", "<gray>Preview rewards in /crates."), "crate", crate.id(), "", 0, amount);
    }

    /**
     * Normalizing first makes "very-rare" and "Very_Rare" give the same id, very_rare, and the
     * same display name, "Very Rare".
     */
    public ItemStack petEggItem(String rarity, int amount) {
        String normalized = this.normalize(rarity);
        return this.tag(ItemFactory.item(Material.TURTLE_EGG, "<light_purple>" + this.pretty(normalized) + " Pet Egg", "<gray>Right-click to hatch a pet.", "<gray>Rarity pool: <white>" + this.pretty(normalized), "<gray>Result is a physical pet unless auto-register is enabled."), "pet_egg", normalized, "", 0, amount);
    }

    /**
     * The percent is floored at 1 and the duration at 60 seconds. The percent goes into the level
     * tag and the seconds into the progress tag, which is where handleRightClick reads them for
     * activateBooster. Example: boosterItem("tokens", 0, 30, 1) yields a +1% booster lasting 60
     * seconds, shown as "1m".
     */
    public ItemStack boosterItem(String currency, int percent, int seconds, int amount) {
        String normalized = this.normalize(currency);
        int safePercent = Math.max(1, percent);
        int safeSeconds = Math.max(60, seconds);
        return this.tag(ItemFactory.item(Material.EXPERIENCE_BOTTLE, "<aqua>" + this.pretty(normalized) + " Booster", "<gray>Right-click to activate.", "<gray>Boost: <green>+" + safePercent + "% " + this.pretty(normalized), "<gray>Duration: <white>" + this.formatDuration(safeSeconds)), "booster", normalized, "", safePercent, safeSeconds, amount);
    }

    /**
     * The tier goes into the id tag and selects the perk pool in rollPerk when the ticket is used.
     */
    public ItemStack perkTicketItem(String tier, int amount) {
        String normalized = this.normalize(tier);
        return this.tag(ItemFactory.item(Material.PAPER, "<green>" + this.pretty(normalized) + " Perk Ticket", "<gray>Right-click to unlock or upgrade", "<gray>a permanent core perk."), "perk_ticket", normalized, "", 0, amount);
    }

    /**
     * The rarity in the id tag selects the attachment pool in rollAttachment.
     */
    public ItemStack attachmentBoxItem(String rarity, int amount) {
        String normalized = this.normalize(rarity);
        return this.tag(ItemFactory.item(Material.ENDER_CHEST, "<gold>" + this.pretty(normalized) + " Attachment Box", "<gray>Right-click to roll one pickaxe attachment.", "<gray>Attachments give passive prison boosts."), "attachment_box", normalized, "", 0, amount);
    }

    /**
     * An unknown id silently produces a token_core attachment.
     */
    public ItemStack attachmentItem(String id, int amount) {
        CoreBonus attachment = this.attachment(id).orElse(ATTACHMENTS.getFirst());
        return this.tag(ItemFactory.item(attachment.material(), attachment.display(), "<gray>" + attachment.description(), "<gray>Right-click to apply.", "<gray>Max level: <white>" + attachment.maxLevel()), "attachment", attachment.id(), "", 0, amount);
    }

    /**
     * The level count travels in the level tag. For example, ("bogus", 0, 1) becomes a capacity
     * upgrade worth 1 level.
     */
    public ItemStack backpackUpgradeItem(String upgrade, int levels, int amount) {
        String normalized = BACKPACK_UPGRADES.contains(this.normalize(upgrade)) ? this.normalize(upgrade) : "capacity";
        int safeLevels = Math.max(1, levels);
        return this.tag(ItemFactory.item(this.backpackUpgradeMaterial(normalized), "<yellow>Backpack " + this.pretty(normalized) + " Upgrade", "<gray>Right-click to apply.", "<gray>Levels: <white>" + safeLevels, this.backpackUpgradeDescription(normalized)), "backpack_upgrade", normalized, "", safeLevels, amount);
    }

    /**
     * The level is written as given, with no clamping. handleRightClick later floors it at 1.
     */
    public ItemStack petItem(PetDefinition pet, int level, int amount) {
        return this.tag(ItemFactory.head(pet.display(), pet.headTexture(), this.modelData("resource-pack.pets." + pet.id() + ".custom-model-data", "resource-pack.pets.default.custom-model-data"), List.of("<gray>Right-click to register/equip.", "<gray>Level: <white>" + level, "<gray>Boost: <white>" + pet.boost())), "pet", pet.id(), "", level, amount);
    }

    public ItemStack robotItem(RobotDefinition robot, int level, int amount) {
        // Clamped into 1..maxLevel; with a max of 10, level 0 becomes 1 and level 15 becomes 10.
        int safeLevel = Math.max(1, Math.min(level, robot.maxLevel()));
        return this.tag(ItemFactory.item(robot.material(), robot.display(), "<gray>AFK robot item.", "<gray>Right-click to register.", "<gray>Level: <white>" + safeLevel, "<gray>Reward: <white>" + this.pretty(robot.currency())), "robot", robot.id(), "", safeLevel, amount);
    }

    /**
     * The id is the material name in lowercase, which mineBlockMaterial turns back into a Material
     * by uppercasing it.
     */
    public ItemStack mineBlockItem(Material material, int amount) {
        return this.tag(ItemFactory.item(material, "<white>" + this.pretty(material.name()), "<gray>Protected mine block.", "<gray>Sells with <white>/sell<gray>.", "<red>Cannot be placed."), "mine_block", material.name().toLowerCase(Locale.ROOT), "", 0, amount);
    }

    /**
     * The id tag holds the tier id, which handleRightClick resolves through ArmorService.tier.
     */
    public ItemStack shardItem(ArmorService.ArmorTier tier, int amount) {
        return this.tag(ItemFactory.item(tier.shardMaterial(), tier.shardDisplay(), this.modelData("resource-pack.armor-gems." + tier.id() + ".custom-model-data", "resource-pack.armor-gems.default.custom-model-data"), List.of("<gray>Armor crafting and upgrade shard.", "<gray>Tier: <white>" + tier.display(), "<gray>Unlocked from prestige <white>" + tier.minPrestige())), "armor_shard", tier.id(), "", 0, amount);
    }

    public ItemStack armorItem(ArmorService.ArmorTier tier, String piece, int level) {
        return this.armorItem(tier, piece, level, 0);
    }

    /**
     * The level is clamped into 1..maxLevel and the progress is floored at 0.
     */
    public ItemStack armorItem(ArmorService.ArmorTier tier, String piece, int level, int progress) {
        Material material = tier.material(piece);
        int safeLevel = Math.max(1, Math.min(level, tier.maxLevel()));
        int safeProgress = Math.max(0, progress);
        ArrayList<String> lore = new ArrayList<>();
        lore.add("<gray>Tier: <white>" + tier.display());
        lore.add("<gray>Piece: <white>" + this.pretty(piece));
        lore.add("<gray>Level: <white>" + safeLevel + "<dark_gray>/<gray>" + tier.maxLevel());
        lore.add("<gray>Apply matching shards to upgrade.");
        if (safeLevel < tier.maxLevel()) {
            // The cost of reaching the next level. The displayed progress is capped at needed - 1,
            // so with needed 50 and progress 70 the lore shows 49/50, while the tag keeps the
            // uncapped value.
            int needed = tier.upgradeCost(safeLevel + 1);
            lore.add("<gray>Upgrade progress: <white>" + Text.number(Math.min(safeProgress, needed - 1)) + "<dark_gray>/<gray>" + Text.number(needed));
        } else {
            lore.add("<green>Max level");
            // At max level the stored progress is reset to 0, since there is no further level to
            // work toward.
            safeProgress = 0;
        }
        // Adds one lore line per entry in the boost map that ArmorService returns for this tier
        // and level.
        this.plugin.getArmorService().effectiveBoosts(tier, safeLevel).forEach((boost, amount) -> lore.add("<gray>" + this.pretty(boost) + ": <green>+" + Text.number(amount.doubleValue())));
        // The piece is stored lowercase in the piece tag. Model data is looked up under the
        // piece-specific path first and the tier-wide path second. The stack amount is always 1.
        return this.tag(ItemFactory.item(material, tier.display() + " " + this.pretty(piece), this.modelData("resource-pack.armor." + tier.id() + "." + piece.toLowerCase(Locale.ROOT) + ".custom-model-data", "resource-pack.armor." + tier.id() + ".custom-model-data"), lore), "armor", tier.id(), piece.toLowerCase(Locale.ROOT), safeLevel, safeProgress, 1);
    }

    /**
     * True for every type this class tags except "armor". Untagged items, null items and items
     * without meta read back as "" and give false.
     */
    public boolean isProtected(ItemStack item) {
        String type = this.type(item);
        return type.equals("menu_item") || type.equals("key") || type.equals("crate") || type.equals("pet") || type.equals("robot") || type.equals("pet_egg") || type.equals("booster") || type.equals("perk_ticket") || type.equals("attachment_box") || type.equals("attachment") || type.equals("backpack_upgrade") || type.equals("mine_block") || type.equals("armor_shard");
    }

    public boolean isPermanentMenuItem(ItemStack item) {
        return this.type(item).equals("menu_item");
    }

    /**
     * Each tag reader returns "" or 0 for a null item, an item without meta or a missing tag, so
     * callers can compare the result with equals without checking for null.
     */
    public String type(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) {
            return "";
        }
        return meta.getPersistentDataContainer().getOrDefault(this.typeKey, PersistentDataType.STRING, "");
    }

    public String id(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) {
            return "";
        }
        return meta.getPersistentDataContainer().getOrDefault(this.idKey, PersistentDataType.STRING, "");
    }

    public String piece(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) {
            return "";
        }
        return meta.getPersistentDataContainer().getOrDefault(this.pieceKey, PersistentDataType.STRING, "");
    }

    public int level(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) {
            return 0;
        }
        return meta.getPersistentDataContainer().getOrDefault(this.levelKey, PersistentDataType.INTEGER, 0);
    }

    public int progress(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        if (meta == null) {
            return 0;
        }
        return meta.getPersistentDataContainer().getOrDefault(this.progressKey, PersistentDataType.INTEGER, 0);
    }

    /**
     * Returns null when the item is not a mine block, or when the stored name no longer matches
     * any Material.
     */
    public Material mineBlockMaterial(ItemStack item) {
        if (!this.type(item).equals("mine_block")) {
            return null;
        }
        return Material.matchMaterial(this.id(item).toUpperCase(Locale.ROOT));
    }

    /**
     * The public form always sends the throttled "stored in claims" notice when something
     * overflows.
     */
    public long giveOrClaim(Player player, PlayerProfile profile, String claimKey, ItemStack template, long amount) {
        return this.giveOrClaim(player, profile, claimKey, template, amount, true);
    }

    /**
     * Splits the amount into stacks no larger than the template's max stack size and adds them one
     * by one. Example: 100 keys with a stack size of 64 and room for 70: the first 64 fit, then 6
     * of the next 36 fit with 30 left over, so 30 go to claims and 70 is returned. A zero or
     * negative amount adds nothing.
     */
    private long giveOrClaim(Player player, PlayerProfile profile, String claimKey, ItemStack template, long amount, boolean notifyStored) {
        long remaining = Math.max(0L, amount);
        while (remaining > 0L) {
            // The cast cannot overflow because the value is bounded by the int max stack size.
            int stackAmount = (int)Math.min(template.getMaxStackSize(), remaining);
            ItemStack stack = template.clone();
            stack.setAmount(stackAmount);
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack);
            long left = leftovers.values().stream().mapToLong(ItemStack::getAmount).sum();
            // Only the part that actually fit is subtracted; addItem reports the rest as
            // leftovers.
            remaining -= stackAmount - left;
            // Once anything is left over the loop stops, because further stacks of the same item
            // would not fit either.
            if (left > 0L) {
                break;
            }
        }
        if (remaining > 0L) {
            // The key is lowercased so mixed-case variants add to one existing entry instead of
            // creating a second one.
            profile.getClaimItems().merge(claimKey.toLowerCase(Locale.ROOT), remaining, Long::sum);
            if (notifyStored) {
                this.notifyClaimStored(player, profile);
            }
        }
        return amount - remaining;
    }

    /**
     * With auto_deposit_keys the keys are added straight to the profile's key counts and no item
     * is made. The key name is lowercased in both paths so "Vote" and "vote" end up in one count,
     * and negative amounts add 0.
     */
    public void giveKey(Player player, PlayerProfile profile, String key, long amount) {
        if (profile.setting("auto_deposit_keys", false)) {
            profile.getKeys().merge(key.toLowerCase(Locale.ROOT), Math.max(0L, amount), Long::sum);
            return;
        }
        this.giveOrClaim(player, profile, "key:" + key.toLowerCase(Locale.ROOT), this.keyItem(key, 1), amount);
    }

    public void giveCrate(Player player, PlayerProfile profile, String crateId, long amount) {
        // An unknown crate id gives nothing, stores no claim and sends no message.
        this.plugin.getCrateService().crate(crateId).ifPresent(crate -> this.giveOrClaim(player, profile, "crate:" + crate.id(), this.crateItem(crate, 1), amount));
    }

    public void givePetEgg(Player player, PlayerProfile profile, String rarity, long amount) {
        String normalized = this.normalize(rarity);
        // The claim key and the item share the normalized rarity, so a claimed egg rebuilds to the
        // same pool.
        this.giveOrClaim(player, profile, "petegg:" + normalized, this.petEggItem(normalized, 1), amount);
    }

    public void giveBooster(Player player, PlayerProfile profile, String currency, int percent, int seconds, long amount) {
        String normalized = this.normalize(currency);
        // The claim key embeds the clamped percent and seconds so that claim rebuilds an identical
        // booster. For example, 25% for 30 seconds is stored as "booster:tokens:25:60".
        this.giveOrClaim(player, profile, "booster:" + normalized + ":" + Math.max(1, percent) + ":" + Math.max(60, seconds), this.boosterItem(normalized, percent, seconds, 1), amount);
    }

    public void givePerkTicket(Player player, PlayerProfile profile, String tier, long amount) {
        String normalized = this.normalize(tier);
        this.giveOrClaim(player, profile, "perkticket:" + normalized, this.perkTicketItem(normalized, 1), amount);
    }

    public void giveAttachmentBox(Player player, PlayerProfile profile, String rarity, long amount) {
        String normalized = this.normalize(rarity);
        this.giveOrClaim(player, profile, "attachmentbox:" + normalized, this.attachmentBoxItem(normalized, 1), amount);
    }

    public void giveAttachment(Player player, PlayerProfile profile, String id, long amount) {
        CoreBonus attachment = this.attachment(id).orElse(ATTACHMENTS.getFirst());
        this.giveOrClaim(player, profile, "attachment:" + attachment.id(), this.attachmentItem(attachment.id(), 1), amount);
    }

    public void giveBackpackUpgrade(Player player, PlayerProfile profile, String upgrade, int levels, long amount) {
        String normalized = BACKPACK_UPGRADES.contains(this.normalize(upgrade)) ? this.normalize(upgrade) : "capacity";
        int safeLevels = Math.max(1, levels);
        // The level count is part of the key, so upgrades of different sizes stay in separate
        // claim entries.
        this.giveOrClaim(player, profile, "backpackupgrade:" + normalized + ":" + safeLevels, this.backpackUpgradeItem(normalized, safeLevels, 1), amount);
    }

    /**
     * With auto_register_pets, each copy is registered through PetService.give one at a time and
     * no item is made. auto_equip_new_pets then equips the pet once, and only when at least one
     * copy was given.
     */
    public void givePet(Player player, PlayerProfile profile, PetDefinition pet, int level, long amount) {
        if (profile.setting("auto_register_pets", false)) {
            int safeLevel = Math.max(1, level);
            long safeAmount = Math.max(0L, amount);
            for (long i = 0L; i < safeAmount; ++i) {
                this.plugin.getPetService().give(profile, pet.id(), safeLevel);
            }
            if (safeAmount > 0L && profile.setting("auto_equip_new_pets", false)) {
                this.plugin.getPetService().equip(profile, pet.id());
            }
            return;
        }
        // The claim key floors the level at 1, so a pet given at level 0 comes back from claims at
        // level 1.
        this.giveOrClaim(player, profile, "pet:" + pet.id() + ":" + Math.max(1, level), this.petItem(pet, level, 1), amount);
    }

    public void giveRobot(Player player, PlayerProfile profile, RobotDefinition robot, int level, long amount) {
        // The key floors the level only at 1; robotItem clamps it to the robot's max again when
        // the claim is rebuilt.
        this.giveOrClaim(player, profile, "robot:" + robot.id() + ":" + Math.max(1, level), this.robotItem(robot, level, 1), amount);
    }

    public void giveItem(Player player, PlayerProfile profile, Material material, long amount) {
        // A plain vanilla stack with no tags, so isProtected treats it like any ordinary item.
        this.giveOrClaim(player, profile, "item:" + material.name().toLowerCase(Locale.ROOT), new ItemStack(material, 1), amount);
    }

    public void giveShard(Player player, PlayerProfile profile, ArmorService.ArmorTier tier, long amount) {
        this.giveOrClaim(player, profile, "shard:" + tier.id(), this.shardItem(tier, 1), amount);
    }

    public void giveArmor(Player player, PlayerProfile profile, ArmorService.ArmorTier tier, String piece, int level, long amount) {
        String normalizedPiece = this.normalize(piece);
        int safeLevel = Math.max(1, level);
        // The piece is normalized and the level floored at 1 before both the key and the item are
        // built. armorItem also caps the level at the tier maximum.
        this.giveOrClaim(player, profile, "armor:" + tier.id() + ":" + normalizedPiece + ":" + safeLevel, this.armorItem(tier, normalizedPiece, safeLevel), amount);
    }

    public void giveMineBlock(Player player, PlayerProfile profile, Material material, long amount) {
        this.giveOrClaim(player, profile, "mine:" + material.name().toLowerCase(Locale.ROOT), this.mineBlockItem(material, 1), amount);
    }

    /**
     * Dispatches on the type tag. Returns true when a branch handled the click, and false for
     * untagged or unknown types, unknown menu ids, a crate that failed to open, a pet or robot the
     * service refused, or a shard whose tier no longer resolves.
     */
    public boolean handleRightClick(Player player, PlayerProfile profile, ItemStack item) {
        // Matches both the current and the alternate ids for each menu.
        if (this.type(item).equals("menu_item")) {
            String menu = this.id(item);
            if (menu.equals(MENU_BACKPACK_ID) || menu.equals("backpack_menu")) {
                this.plugin.getMenuService().openBackpack(player, profile);
                return true;
            }
            if (menu.equals(MENU_PETS_ID) || menu.equals("pets_menu")) {
                this.plugin.getMenuService().openPets(player, profile);
                return true;
            }
        }
        if (this.type(item).equals("crate")) {
            String crate = this.id(item);
            // The crate is consumed only when openPhysical reports success. Auto-claim runs
            // afterwards because using the item can free inventory space for stored overflow.
            if (this.plugin.getCrateService().openPhysical(player, profile, crate, 1)) {
                this.consumeOne(item);
                this.tryAutoClaim(player, profile);
                return true;
            }
            return false;
        }
        // Deposits the whole stack at once rather than one item, then empties it. The id tag is
        // stored lowercase, so it merges into the same counts that giveKey uses.
        if (this.type(item).equals("key")) {
            String key = this.id(item);
            int amount = item.getAmount();
            profile.getKeys().merge(key, (long)amount, Long::sum);
            item.setAmount(0);
            this.plugin.getMessages().send(player, "key-deposited", Map.of("amount", Text.number(amount), "key", key));
            this.tryAutoClaim(player, profile);
            return true;
        }
        if (this.type(item).equals("pet")) {
            String petId = this.id(item);
            int level = Math.max(1, this.level(item));
            // Consumes and equips only when PetService.give accepts the pet. Otherwise control
            // falls through to the remaining type checks, none of which match, so the method
            // returns false.
            if (this.plugin.getPetService().give(profile, petId, level)) {
                this.plugin.getPetService().equip(profile, petId);
                item.setAmount(item.getAmount() - 1);
                this.plugin.getMessages().send(player, "pet-given", Map.of("pet", petId));
                this.tryAutoClaim(player, profile);
                return true;
            }
        }
        if (this.type(item).equals("robot")) {
            String robotId = this.id(item);
            int level = Math.max(1, this.level(item));
            if (this.plugin.getRobotService().give(profile, robotId, level)) {
                item.setAmount(item.getAmount() - 1);
                player.sendMessage(Text.mm("<green>Registered robot <white>" + robotId + "<green>. Use <white>/robots<green>."));
                this.tryAutoClaim(player, profile);
                return true;
            }
        }
        if (this.type(item).equals("pet_egg")) {
            String rarity = this.id(item);
            // If no pet is configured for the rarity, the egg is kept but the click still counts
            // as handled.
            Optional<PetDefinition> pet = this.plugin.getPetService().randomByRarity(rarity);
            if (pet.isEmpty()) {
                player.sendMessage(Text.mm("<red>No pets are configured for this egg."));
                return true;
            }
            // Hatching goes through givePet, so the auto-register and auto-equip settings apply,
            // and a full inventory sends the level-1 pet to claims.
            this.givePet(player, profile, pet.get(), 1, 1L);
            this.consumeOne(item);
            this.routine(player, profile, "<green>Hatched <white>" + Text.plain(pet.get().display()) + "<green> from a " + this.pretty(rarity) + " Pet Egg.");
            this.tryAutoClaim(player, profile);
            return true;
        }
        if (this.type(item).equals("booster")) {
            // Reads the percent back from the level tag and the duration in seconds from the
            // progress tag, matching how boosterItem wrote them.
            this.activateBooster(player, profile, this.id(item), this.level(item), this.progress(item));
            this.consumeOne(item);
            return true;
        }
        if (this.type(item).equals("perk_ticket")) {
            // The roll happens before the max-level check, so a maxed result keeps the ticket and
            // the next click rolls again.
            CoreBonus perk = this.rollPerk(this.id(item));
            // A perk already at its maximum gains nothing, so the ticket is kept.
            if (this.bonusLevel(profile, "perk_", perk.id()) >= perk.maxLevel()) {
                player.sendMessage(Text.mm("<yellow>Perk <white>" + Text.plain(perk.display()) + "<yellow> is already at its maximum level."));
                return true;
            }
            this.applyBonusLevel(profile, "perk_", perk, 1);
            this.consumeOne(item);
            this.routine(player, profile, "<green>Unlocked perk <white>" + Text.plain(perk.display()) + "<green> level <white>" + this.bonusLevel(profile, "perk_", perk.id()) + "<green>.");
            return true;
        }
        if (this.type(item).equals("attachment_box")) {
            // Unlike perk tickets there is no max-level check here; applyBonusLevel caps the
            // level, and the box is consumed either way.
            CoreBonus attachment = this.rollAttachment(this.id(item));
            this.applyBonusLevel(profile, "attachment_", attachment, 1);
            this.consumeOne(item);
            this.routine(player, profile, "<green>Applied attachment <white>" + Text.plain(attachment.display()) + "<green> level <white>" + this.bonusLevel(profile, "attachment_", attachment.id()) + "<green>.");
            return true;
        }
        if (this.type(item).equals("attachment")) {
            // An unknown id applies token_core, the same fallback used when the item was created.
            CoreBonus attachment = this.attachment(this.id(item)).orElse(ATTACHMENTS.getFirst());
            this.applyBonusLevel(profile, "attachment_", attachment, 1);
            this.consumeOne(item);
            this.routine(player, profile, "<green>Applied attachment <white>" + Text.plain(attachment.display()) + "<green> level <white>" + this.bonusLevel(profile, "attachment_", attachment.id()) + "<green>.");
            return true;
        }
        if (this.type(item).equals("backpack_upgrade")) {
            // The level tag holds the number of upgrade levels, floored at 1.
            this.applyBackpackUpgrade(player, profile, this.id(item), Math.max(1, this.level(item)));
            this.consumeOne(item);
            return true;
        }
        if (this.type(item).equals("armor_shard")) {
            ArmorService.ArmorTier tier = this.plugin.getArmorService().tier(this.id(item)).orElse(null);
            if (tier != null) {
                // When ArmorService sells the shards the whole stack is emptied. Otherwise the
                // armor menu opens and no shards are used.
                if (this.plugin.getArmorService().sellShardsIfArmorComplete(player, profile, tier, item.getAmount())) {
                    item.setAmount(0);
                } else {
                    this.plugin.getMenuService().openArmor(player, profile);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * All bonuses add up rather than multiply. Example for tokens: a 25% tokens booster, a 10%
     * "all" booster, miner_training 5 (0.02) and token_sense 10 (0.10) give 1 + 0.25 + 0.10 + 0.02
     * + 0.10 = 1.47. The result never drops below 1.0.
     */
    public double currencyMultiplier(PlayerProfile profile, String currency) {
        // Normalizing makes "Tokens" and "tokens" read the same booster keys.
        String normalized = this.normalize(currency);
        double bonus = this.activeBoosterBonus(profile, normalized);
        bonus += this.activeBoosterBonus(profile, "all");
        // miner_training counts for every currency, including ones with no currency-specific
        // bonuses.
        bonus += this.bonusLevel(profile, "perk_", "miner_training") * this.bonus("perk_", "miner_training");
        if (normalized.equals("tokens")) {
            bonus += this.bonusLevel(profile, "perk_", "token_sense") * this.bonus("perk_", "token_sense");
            bonus += this.bonusLevel(profile, "attachment_", "token_core") * this.bonus("attachment_", "token_core");
        }
        if (normalized.equals("gems")) {
            bonus += this.bonusLevel(profile, "perk_", "gem_sense") * this.bonus("perk_", "gem_sense");
            bonus += this.bonusLevel(profile, "attachment_", "gem_lens") * this.bonus("attachment_", "gem_lens");
        }
        if (normalized.equals("money")) {
            bonus += this.bonusLevel(profile, "perk_", "merchant") * this.bonus("perk_", "merchant");
            bonus += this.bonusLevel(profile, "attachment_", "money_chip") * this.bonus("attachment_", "money_chip");
            // The backpack multiplier level is scaled by multiplier-per-level from backpacks.yml,
            // which defaults to 0.01 per level.
            bonus += profile.getAbilityLevels().getOrDefault("backpack_multiplier", 0) * this.backpackSpecialDouble("multiplier-per-level", 0.01);
        }
        return Math.max(1.0, 1.0 + bonus);
    }

    /**
     * Selling uses exactly the money multiplier, so boosters and bonuses for "money" apply to
     * sales as well.
     */
    public double sellMultiplier(PlayerProfile profile) {
        return this.currencyMultiplier(profile, "money");
    }

    /**
     * Returns an additive chance, not a multiplier. Example: enchant_focus 15 × 0.00045 = 0.00675
     * plus proc_circuit 25 × 0.00035 = 0.00875 gives 0.0155.
     */
    public double enchantActivationBonus(PlayerProfile profile) {
        return this.bonusLevel(profile, "perk_", "enchant_focus") * this.bonus("perk_", "enchant_focus") + this.bonusLevel(profile, "attachment_", "proc_circuit") * this.bonus("attachment_", "proc_circuit");
    }

    /**
     * Only shard_drill counts; at its max level 20 this is 20 × 0.0001 = 0.002.
     */
    public double extraShardChance(PlayerProfile profile) {
        return this.bonusLevel(profile, "attachment_", "shard_drill") * this.bonus("attachment_", "shard_drill");
    }

    /**
     * Makes three independent rolls per call, each drawing a fresh random number against a capped
     * chance, so a single call can trigger more than one reward.
     */
    public void rollMiningDrops(Player player, PlayerProfile profile) {
        int casher = profile.getAbilityLevels().getOrDefault("backpack_casher", 0);
        // The casher chance is its level times casher-chance-per-level (default 0.0005), capped at
        // 3%. Level 20 gives 0.01, and the payout is max(1, 8 × 20) = 160 times the money
        // multiplier.
        if (casher > 0 && this.random.nextDouble() <= Math.min(0.03, casher * this.backpackSpecialDouble("casher-chance-per-level", 5.0E-4))) {
            double money = Math.max(1.0, 8.0 * casher) * this.currencyMultiplier(profile, "money");
            this.plugin.getEconomyService().add(profile, "money", money);
        }
        int converter = profile.getAbilityLevels().getOrDefault("backpack_converter", 0);
        // The converter chance is capped at 2.5%. The payout is round(level × tokens multiplier)
        // with a minimum of 1; level 10 with a multiplier of 1.47 gives 15 tokens.
        if (converter > 0 && this.random.nextDouble() <= Math.min(0.025, converter * this.backpackSpecialDouble("converter-chance-per-level", 3.5E-4))) {
            long tokens = Math.max(1L, Math.round(converter * this.currencyMultiplier(profile, "tokens")));
            this.plugin.getEconomyService().add(profile, "tokens", tokens);
        }
        // At max levels, crate_luck 15 × 0.00008 = 0.0012 plus crate_magnet 20 × 0.00007 = 0.0014
        // gives 0.0026, well under the 1.5% cap. Found crates go through giveCrate, so a full
        // inventory sends them to claims.
        double crateChance = this.bonusLevel(profile, "perk_", "crate_luck") * this.bonus("perk_", "crate_luck") + this.bonusLevel(profile, "attachment_", "crate_magnet") * this.bonus("attachment_", "crate_magnet");
        if (crateChance > 0.0 && this.random.nextDouble() <= Math.min(0.015, crateChance)) {
            this.plugin.getCrateService().randomCrateForMining(profile).ifPresent(crate -> {
                this.giveCrate(player, profile, crate.id(), 1L);
                this.routine(player, profile, "<gold>You found a physical " + Text.plain(crate.display()) + " Crate.");
            });
        }
    }

    public void claim(Player player, PlayerProfile profile) {
        this.claim(player, profile, true);
    }

    /**
     * Runs only with auto_claim_overflow set. It stays silent unless something was actually
     * claimed.
     */
    public void tryAutoClaim(Player player, PlayerProfile profile) {
        if (profile.setting("auto_claim_overflow", false)) {
            this.claim(player, profile, false);
        }
    }

    /**
     * Snapshots and clears the claim map before giving, so giveOrClaim can merge each unplaced
     * remainder back into an empty map without counting it twice. Entries that no longer rebuild
     * into an item are put back unchanged for a later attempt.
     */
    private void claim(Player player, PlayerProfile profile, boolean notify) {
        if (profile.getClaimItems().isEmpty()) {
            if (notify) {
                this.plugin.getMessages().send(player, "claim-empty");
            }
            return;
        }
        // A LinkedHashMap copy keeps the profile map's iteration order while the original map is
        // cleared and refilled.
        LinkedHashMap<String, Long> pending = new LinkedHashMap<>(profile.getClaimItems());
        profile.getClaimItems().clear();
        long claimed = 0L;
        for (Map.Entry<String, Long> entry : pending.entrySet()) {
            ItemStack item = this.fromClaimKey(entry.getKey());
            if (item == null) {
                profile.getClaimItems().merge(entry.getKey(), entry.getValue(), Long::sum);
                continue;
            }
            claimed += this.giveOrClaim(player, profile, entry.getKey(), item, entry.getValue(), notify);
        }
        // The remaining count is the sum over every entry left in the claim map, including ones
        // that could not be rebuilt.
        if (notify || claimed > 0L) {
            this.plugin.getMessages().send(player, "claim-summary", Map.of("claimed", Text.number(claimed), "remaining", Text.number(profile.getClaimItems().values().stream().mapToLong(Long::longValue).sum())));
        }
    }

    /**
     * The text before the first colon selects the item kind and the following parts carry the id
     * and numbers. Null means the kind is unknown or the id no longer resolves. Example:
     * "backpackupgrade:capacity:3" rebuilds a 3-level capacity upgrade.
     */
    private ItemStack fromClaimKey(String key) {
        String[] parts = key.split(":");
        if (parts.length < 2) {
            return null;
        }
        return switch (parts[0]) {
            case "key" -> this.keyItem(parts[1], 1);
            case "crate" -> this.plugin.getCrateService().crate(parts[1]).map(crate -> this.crateItem(crate, 1)).orElse(null);
            case "petegg" -> this.petEggItem(parts[1], 1);
            case "perkticket" -> this.perkTicketItem(parts[1], 1);
            case "attachmentbox" -> this.attachmentBoxItem(parts[1], 1);
            case "attachment" -> this.attachmentItem(parts[1], 1);
            case "backpackupgrade" -> {
                int levels = parts.length >= 3 ? this.parseInt(parts[2], 1) : 1;
                yield this.backpackUpgradeItem(parts[1], levels, 1);
            }
            case "booster" -> {
                // A key without numbers, or with unparsable ones, falls back to 25% for 900
                // seconds, shown as "15m".
                int percent = parts.length >= 3 ? this.parseInt(parts[2], 25) : 25;
                int seconds = parts.length >= 4 ? this.parseInt(parts[3], 900) : 900;
                yield this.boosterItem(parts[1], percent, seconds, 1);
            }
            case "pet" -> {
                int level = 1;
                if (parts.length >= 3) {
                    try {
                        level = Math.max(1, Integer.parseInt(parts[2]));
                    }
                    catch (NumberFormatException ignored) {
                        level = 1;
                    }
                }
                // Copied into an effectively final local because the lambda below cannot capture
                // the reassigned level.
                int finalLevel = level;
                yield this.plugin.getPetService().pet(parts[1]).map(pet -> this.petItem(pet, finalLevel, 1)).orElse(null);
            }
            case "robot" -> {
                // A robot id that RobotService no longer knows yields null, so the claim stays
                // stored.
                int level = parts.length >= 3 ? this.parseInt(parts[2], 1) : 1;
                yield this.plugin.getRobotService().robot(parts[1]).map(robot -> this.robotItem(robot, level, 1)).orElse(null);
            }
            case "shard" -> this.plugin.getArmorService().tier(parts[1]).map(tier -> this.shardItem(tier, 1)).orElse(null);
            case "armor" -> {
                if (parts.length < 4) {
                    // Armor keys need all four parts; shorter ones stay in the claim map.
                    yield null;
                }
                // Claim key layout: armor:<tier>:<piece>:<level>
                int level = this.parseInt(parts[3], 1);
                yield this.plugin.getArmorService().tier(parts[1]).map(tier -> this.armorItem(tier, parts[2], level)).orElse(null);
            }
            // Rebuilt without a profile, so the backpack lore has no storage numbers;
            // ensurePermanentMenuItems drops these claims anyway.
            case "menuitem" -> switch (parts[1]) {
                case "backpack", "backpack_menu" -> this.backpackMenuItem();
                case "pets", "pets_menu" -> this.petsMenuItem();
                default -> null;
            };
            case "item" -> {
                // Keys store lowercase material names, so the name is uppercased for
                // matchMaterial, which returns null for unknown names.
                Material material = Material.matchMaterial(parts[1].toUpperCase(Locale.ROOT));
                yield material == null ? null : new ItemStack(material, 1);
            }
            case "mine" -> {
                Material material = Material.matchMaterial(parts[1].toUpperCase(Locale.ROOT));
                yield material == null ? null : this.mineBlockItem(material, 1);
            }
            default -> null;
        };
    }

    /**
     * Items built through this overload always carry progress 0.
     */
    private ItemStack tag(ItemStack item, String type, String id, String piece, int level, int amount) {
        return this.tag(item, type, id, piece, level, 0, amount);
    }

    /**
     * The amount is floored at 1, so a zero or negative request still yields one item. The id and
     * piece are lowercased so the readers and claim keys compare against lowercase values. All
     * five tags are written every time, even when empty or zero. If the item has no meta it is
     * returned untagged and type() reports "".
     */
    private ItemStack tag(ItemStack item, String type, String id, String piece, int level, int progress, int amount) {
        item.setAmount(Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(this.typeKey, PersistentDataType.STRING, type);
            meta.getPersistentDataContainer().set(this.idKey, PersistentDataType.STRING, id.toLowerCase(Locale.ROOT));
            meta.getPersistentDataContainer().set(this.pieceKey, PersistentDataType.STRING, piece.toLowerCase(Locale.ROOT));
            meta.getPersistentDataContainer().set(this.levelKey, PersistentDataType.INTEGER, level);
            meta.getPersistentDataContainer().set(this.progressKey, PersistentDataType.INTEGER, progress);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Sends at most one "claim-stored" message per profile every 5 seconds, using a cooldown entry
     * that holds the next allowed time. A store at 10,000 ms sets 15,000, so a store at 12,000 ms
     * stays silent.
     */
    private void notifyClaimStored(Player player, PlayerProfile profile) {
        long now = System.currentTimeMillis();
        long next = profile.getCooldowns().getOrDefault("claim_notice", 0L);
        if (next > now) {
            return;
        }
        profile.getCooldowns().put("claim_notice", now + 5000L);
        this.plugin.getMessages().send(player, "claim-stored");
    }

    /**
     * Scans every index of the inventory and also checks the off-hand separately.
     */
    private void clearPermanentMenuItems(PlayerInventory inventory, String ... ids) {
        for (int slot = 0; slot < inventory.getSize(); ++slot) {
            ItemStack item = inventory.getItem(slot);
            if (this.isMenuItemId(item, ids)) {
                inventory.setItem(slot, null);
            }
        }
        if (this.isMenuItemId(inventory.getItemInOffHand(), ids)) {
            inventory.setItemInOffHand(null);
        }
    }

    /**
     * Requires the menu_item type before comparing ids, so ordinary items with a matching id tag
     * never match. The id comparison is exact.
     */
    private boolean isMenuItemId(ItemStack item, String ... ids) {
        if (!this.type(item).equals("menu_item")) {
            return false;
        }
        String itemId = this.id(item);
        for (String id : ids) {
            if (itemId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queued boosters are promoted first, so a booster that has expired is replaced before the
     * percent comparison. With nothing active or the same percent active, the time is added on: a
     * 20% booster with 5 minutes left plus another 10-minute 20% booster runs for 15 minutes. A
     * 30% booster activated then would be queued instead.
     */
    private void activateBooster(Player player, PlayerProfile profile, String currency, int percent, int seconds) {
        String normalized = this.normalize(currency);
        int safePercent = Math.max(1, percent);
        long now = System.currentTimeMillis();
        long duration = Math.max(60, seconds) * 1000L;
        String untilKey = "booster_until." + normalized;
        String percentKey = "booster_percent." + normalized;
        this.promoteQueuedBooster(profile, normalized, now);
        long currentUntil = profile.getCooldowns().getOrDefault(untilKey, 0L);
        long currentPercent = profile.getCooldowns().getOrDefault(percentKey, 0L);
        // A booster with a different percent never overwrites the running one; it waits in the
        // queue until the current one ends.
        if (currentUntil > now && currentPercent != safePercent) {
            this.queueBooster(profile, normalized, safePercent, duration, now);
            this.routine(player, profile, "<yellow>Queued <white>+" + safePercent + "% " + this.pretty(normalized) + "<yellow> booster for <white>" + this.formatDurationMillis(duration) + "<yellow>.");
            return;
        }
        // Starting from max(now, currentUntil) keeps an expired booster's old end time from
        // shortening the new one.
        long nextUntil = Math.max(now, currentUntil) + duration;
        profile.getCooldowns().put(untilKey, nextUntil);
        profile.getCooldowns().put(percentKey, (long)safePercent);
        this.routine(player, profile, "<green>Activated <white>+" + safePercent + "% " + this.pretty(normalized) + "<green> booster for <white>" + this.formatDurationMillis(nextUntil - now) + "<green>.");
    }

    /**
     * Promotion happens lazily here and in activateBooster, so a queued booster starts the first
     * time either is called after the running one ends. A stored percent of 25 returns 0.25.
     */
    private double activeBoosterBonus(PlayerProfile profile, String currency) {
        long now = System.currentTimeMillis();
        String normalized = this.normalize(currency);
        this.promoteQueuedBooster(profile, normalized, now);
        long until = profile.getCooldowns().getOrDefault("booster_until." + normalized, 0L);
        if (until <= now) {
            return 0.0;
        }
        return Math.max(0L, profile.getCooldowns().getOrDefault("booster_percent." + normalized, 0L)) / 100.0;
    }

    /**
     * Queued time is grouped by currency and percent, so queuing the same percent twice adds the
     * durations. putIfAbsent keeps the first queue time as that group's order.
     */
    private void queueBooster(PlayerProfile profile, String currency, int percent, long duration, long now) {
        String key = "booster_queue_duration." + currency + "." + percent;
        String orderKey = "booster_queue_order." + currency + "." + percent;
        profile.getCooldowns().merge(key, duration, Long::sum);
        profile.getCooldowns().putIfAbsent(orderKey, now);
    }

    /**
     * Does nothing while a booster is active. Otherwise it picks, among entries with a positive
     * duration, the one with the earliest order time: 30% queued before 50% starts first, for now
     * + its queued duration.
     */
    private void promoteQueuedBooster(PlayerProfile profile, String currency, long now) {
        String untilKey = "booster_until." + currency;
        if (profile.getCooldowns().getOrDefault(untilKey, 0L) > now) {
            return;
        }
        String durationPrefix = "booster_queue_duration." + currency + ".";
        String bestKey = "";
        long bestOrder = Long.MAX_VALUE;
        // Pick the queued booster that was queued first.
        for (String key : List.copyOf(profile.getCooldowns().keySet())) {
            if (!key.startsWith(durationPrefix) || profile.getCooldowns().getOrDefault(key, 0L) <= 0L) continue;
            // The text after the duration prefix is the percent, which also names the matching
            // order key.
            long order = profile.getCooldowns().getOrDefault("booster_queue_order." + currency + "." + key.substring(durationPrefix.length()), Long.MAX_VALUE);
            if (order < bestOrder) {
                bestOrder = order;
                bestKey = key;
            }
        }
        if (bestKey.isBlank()) {
            return;
        }
        String percent = bestKey.substring(durationPrefix.length());
        // Both the duration and order entries are removed, so the same queued booster cannot be
        // promoted twice.
        long duration = profile.getCooldowns().remove(bestKey);
        profile.getCooldowns().remove("booster_queue_order." + currency + "." + percent);
        profile.getCooldowns().put(untilKey, now + duration);
        profile.getCooldowns().put("booster_percent." + currency, (long)this.parseInt(percent, 1));
    }

    private void applyBackpackUpgrade(Player player, PlayerProfile profile, String upgrade, int levels) {
        String normalized = BACKPACK_UPGRADES.contains(this.normalize(upgrade)) ? this.normalize(upgrade) : "capacity";
        int safeLevels = Math.max(1, levels);
        // Every upgrade adds its levels to the "backpack_<id>" ability level. Only capacity also
        // changes the profile here; the others are read later by currencyMultiplier and
        // rollMiningDrops.
        profile.getAbilityLevels().merge("backpack_" + normalized, safeLevels, Integer::sum);
        if (normalized.equals("capacity")) {
            // Example: 3 levels at the default 2,500 per level add 7,500 capacity.
            int capacityGain = this.plugin.getConfigManager().get("backpacks.yml").getInt("special-upgrades.capacity-per-level", 2500) * safeLevels;
            profile.setBackpackCapacity(profile.getBackpackCapacity() + capacityGain);
            this.refreshBackpackMenuItem(player, profile);
        }
        this.routine(player, profile, "<green>Applied Backpack " + this.pretty(normalized) + " Upgrade x" + safeLevels + ".");
    }

    /**
     * The pick is uniform within the pool. "rare" excludes miner_training, leaving 5 perks;
     * "epic", "legendary" and "hero" allow only crate_luck, enchant_focus and merchant; any other
     * tier, including an empty one, uses all 6.
     */
    private CoreBonus rollPerk(String tier) {
        List<CoreBonus> pool = switch (this.normalize(tier)) {
            case "rare" -> PERKS.stream().filter(perk -> !perk.id().equals("miner_training")).toList();
            case "epic", "legendary", "hero" -> PERKS.stream().filter(perk -> perk.id().equals("crate_luck") || perk.id().equals("enchant_focus") || perk.id().equals("merchant")).toList();
            default -> PERKS;
        };
        return pool.get(this.random.nextInt(pool.size()));
    }

    /**
     * "rare" excludes token_core, leaving 5; the top rarities allow only proc_circuit,
     * crate_magnet, shard_drill and money_chip; any other rarity uses all 6.
     */
    private CoreBonus rollAttachment(String rarity) {
        List<CoreBonus> pool = switch (this.normalize(rarity)) {
            case "rare" -> ATTACHMENTS.stream().filter(attachment -> !attachment.id().equals("token_core")).toList();
            case "epic", "legendary", "hero" -> ATTACHMENTS.stream().filter(attachment -> attachment.id().equals("proc_circuit") || attachment.id().equals("crate_magnet") || attachment.id().equals("shard_drill") || attachment.id().equals("money_chip")).toList();
            default -> ATTACHMENTS;
        };
        return pool.get(this.random.nextInt(pool.size()));
    }

    private Optional<CoreBonus> attachment(String id) {
        String normalized = this.normalize(id);
        return ATTACHMENTS.stream().filter(attachment -> attachment.id().equals(normalized)).findFirst();
    }

    /**
     * Adds at least one level and caps at maxLevel; 19 of 20 plus 1 gives 20, and 20 stays 20.
     */
    private void applyBonusLevel(PlayerProfile profile, String prefix, CoreBonus bonus, int amount) {
        String key = prefix + bonus.id();
        int current = profile.getAbilityLevels().getOrDefault(key, 0);
        profile.getAbilityLevels().put(key, Math.min(bonus.maxLevel(), current + Math.max(1, amount)));
    }

    /**
     * The id is normalized, so hyphenated or upper-case ids read the same ability key.
     */
    private int bonusLevel(PlayerProfile profile, String prefix, String id) {
        return profile.getAbilityLevels().getOrDefault(prefix + this.normalize(id), 0);
    }

    /**
     * Any prefix other than "perk_" reads the attachment table. An unknown id yields 0.0 and
     * contributes nothing.
     */
    private double bonus(String prefix, String id) {
        String normalized = this.normalize(id);
        List<CoreBonus> source = prefix.equals("perk_") ? PERKS : ATTACHMENTS;
        return source.stream().filter(bonus -> bonus.id().equals(normalized)).findFirst().map(CoreBonus::valuePerLevel).orElse(0.0);
    }

    /**
     * When the amount reaches zero the stack empties and disappears from the slot.
     */
    private void consumeOne(ItemStack item) {
        if (item != null) {
            item.setAmount(item.getAmount() - 1);
        }
    }

    /**
     * Sends the message unless the player's hide_chat_messages setting is on; callers route
     * routine feedback through here.
     */
    private void routine(Player player, PlayerProfile profile, String message) {
        if (!profile.setting("hide_chat_messages", false)) {
            player.sendMessage(Text.mm(message));
        }
    }

    /**
     * Capacity and any unrecognised id use a barrel.
     */
    private Material backpackUpgradeMaterial(String upgrade) {
        return switch (upgrade) {
            case "multiplier" -> Material.GOLD_INGOT;
            case "casher" -> Material.EMERALD;
            case "converter" -> Material.AMETHYST_SHARD;
            default -> Material.BARREL;
        };
    }

    private String backpackUpgradeDescription(String upgrade) {
        return switch (upgrade) {
            case "multiplier" -> "<gray>Increases backpack sell multiplier.";
            case "casher" -> "<gray>Small chance to gain money while mining.";
            case "converter" -> "<gray>Small chance to gain tokens while mining.";
            default -> "<gray>Increases backpack capacity.";
        };
    }

    /**
     * Reads "special-upgrades.<key>" from backpacks.yml and uses the fallback when the value is
     * missing.
     */
    private double backpackSpecialDouble(String key, double fallback) {
        return this.plugin.getConfigManager().get("backpacks.yml").getDouble("special-upgrades." + key, fallback);
    }

    /**
     * 90 gives "1m 30s", 60 gives "1m" and 45 gives "45s".
     */
    private String formatDuration(int seconds) {
        int safe = Math.max(0, seconds);
        int minutes = safe / 60;
        int remaining = safe % 60;
        if (minutes <= 0) {
            return remaining + "s";
        }
        if (remaining == 0) {
            return minutes + "m";
        }
        return minutes + "m " + remaining + "s";
    }

    /**
     * Partial seconds are dropped by integer division; 90,500 ms gives "1m 30s".
     */
    private String formatDurationMillis(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        long minutes = seconds / 60L;
        long remaining = seconds % 60L;
        if (minutes <= 0L) {
            return remaining + "s";
        }
        if (remaining == 0L) {
            return minutes + "m";
        }
        return minutes + "m " + remaining + "s";
    }

    /**
     * A null or non-numeric input returns the fallback, since Integer.parseInt throws
     * NumberFormatException for both.
     */
    private int parseInt(String input, int fallback) {
        try {
            return Integer.parseInt(input);
        }
        catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Null becomes "". "Crate-Luck" becomes "crate_luck", the form that ids, claim keys and
     * ability keys use.
     */
    private String normalize(String input) {
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * Reads custom model data from menus.yml; a missing or non-positive primary value falls back
     * to the second path, and 0 is returned when both are absent.
     */
    private int modelData(String primaryPath, String fallbackPath) {
        int value = this.plugin.getConfigManager().get("menus.yml").getInt(primaryPath, 0);
        if (value > 0) {
            return value;
        }
        return this.plugin.getConfigManager().get("menus.yml").getInt(fallbackPath, 0);
    }

    /**
     * "DIAMOND_ORE" becomes "Diamond Ore". Blank parts left by repeated separators are skipped, so
     * no doubled spaces appear.
     */
    private String pretty(String input) {
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT).replace('_', ' ');
        if (normalized.isBlank()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String part : normalized.split(" ")) {
            if (part.isBlank()) continue;
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }

    public List<String> attachmentIds() {
        // Sorted alphabetically, so the order differs from the table order that sets the fallback
        // attachment.
        return ATTACHMENTS.stream().map(CoreBonus::id).sorted(Comparator.naturalOrder()).toList();
    }

    public List<String> backpackUpgradeIds() {
        // Returns the unmodifiable constant itself, so callers cannot change the valid upgrade
        // ids.
        return BACKPACK_UPGRADES;
    }

    public List<BonusView> perks() {
        // Copies each private record into a public view, so callers see the table values without
        // access to CoreBonus.
        return PERKS.stream().map(BonusView::from).toList();
    }

    public List<BonusView> attachments() {
        return ATTACHMENTS.stream().map(BonusView::from).toList();
    }

    public int perkLevel(PlayerProfile profile, String id) {
        return this.bonusLevel(profile, "perk_", id);
    }

    public int attachmentLevel(PlayerProfile profile, String id) {
        return this.bonusLevel(profile, "attachment_", id);
    }

    /**
     * valuePerLevel is the fraction added per level, and maxLevel is the cap enforced by
     * applyBonusLevel.
     */
    private record CoreBonus(String id, String display, String description, Material material, int maxLevel, double valuePerLevel) {
    }

    /**
     * Field-for-field public copy of CoreBonus, produced only through from.
     */
    public record BonusView(String id, String display, String description, Material material, int maxLevel, double valuePerLevel) {
        private static BonusView from(CoreBonus bonus) {
            return new BonusView(bonus.id(), bonus.display(), bonus.description(), bonus.material(), bonus.maxLevel(), bonus.valuePerLevel());
        }
    }
}
