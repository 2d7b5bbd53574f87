/*
 * Builds the plugin's chest menus from a player's profile and sends clicks on them back to the
 * game services. Each open method creates an inventory through create, which attaches a MenuHolder
 * holding a menu type and a data string (an enchant category, an enchant id or a page number). It
 * then places buttons and opens the inventory for the player. Buttons are marked by tag with an
 * action and a value string in the item's persistent data. handleClick reads those two strings,
 * calls the matching service and usually reopens a menu so the numbers shown match the new state.
 * Every open method also places the balance sunflower through addCurrencyFlower.
 */
package ro.nornenix.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.ability.AbilityDefinition;
import ro.nornenix.armor.ArmorService;
import ro.nornenix.backpack.SellResult;
import ro.nornenix.crate.CrateDefinition;
import ro.nornenix.enchant.PrisonEnchant;
import ro.nornenix.gang.Gang;
import ro.nornenix.gang.GangMineWorld;
import ro.nornenix.gang.GangUpgrade;
import ro.nornenix.item.PrisonItemService;
import ro.nornenix.milestone.MilestoneDefinition;
import ro.nornenix.pet.PetDefinition;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.robot.RobotDefinition;
import ro.nornenix.util.ItemFactory;
import ro.nornenix.util.Text;

public final class MenuService {
    private final NorneNixPlugin plugin;
    /**
     * Keys for the two strings a button carries in its persistent data. tag writes the action
     * under actionKey and its argument under valueKey, and handleClick reads both back. The keys
     * are namespaced by the plugin, so tags another plugin stores under the same names do not
     * collide.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey valueKey;

    public MenuService(NorneNixPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "menu_action");
        this.valueKey = new NamespacedKey(plugin, "menu_value");
    }

    /**
     * Pickaxe hub showing the profile's pickaxe stats. Its three buttons use the open action; the
     * Enchants value "enchants:" has an empty category, which openByValue passes on as a blank
     * filter so every enchant is listed.
     */
    public void openPickaxe(Player player, PlayerProfile profile) {
        Inventory inventory = create("pickaxe", "");
        fill(inventory);
        inventory.setItem(4, ItemFactory.item(Material.NETHERITE_PICKAXE, "<aqua><bold>Pickaxe Information", List.of(
                "<dark_gray>MINING TOOL",
                "",
                "<aqua><bold>INFORMATION",
                "<dark_aqua>| <gray>Level: <white>" + profile.getPickaxeLevel(),
                "<dark_aqua>| <gray>XP: <white>" + Text.number(profile.getPickaxeXp()),
                "<dark_aqua>| <gray>Blocks: <white>" + Text.number(profile.getPickaxeBlocks()),
                "<dark_aqua>| <gray>Value: <yellow>" + Text.number(profile.getPickaxeValue()))));

        inventory.setItem(10, tag(menuButton(Material.ENCHANTED_BOOK, "<yellow><bold>Enchants", "Upgrade and toggle pickaxe enchants.", "CLICK TO OPEN"), "open", "enchants:"));
        inventory.setItem(12, tag(menuButton(Material.NETHER_STAR, "<light_purple><bold>Perks & Attachments", "View passive pickaxe boosts.", "CLICK TO OPEN"), "open", "perks"));
        inventory.setItem(14, tag(menuButton(Material.ENDER_EYE, "<aqua><bold>Abilities", "Select and activate pickaxe abilities.", "CLICK TO OPEN"), "open", "abilities"));

        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Lists enchants, keeping only those whose category equals the given one ignoring case; a
     * blank category keeps all of them. The category also becomes the holder data, so the upgrade
     * and toggle clicks in handleClick reopen the same filtered list.
     */
    public void openEnchants(Player player, PlayerProfile profile, String category) {
        Inventory inventory = create("enchants", category);
        fill(inventory);

        // Twenty-two slots: five in the second row, seven each in the third and fourth, three in
        // the fifth. Enchants past the twenty-second are not shown.
        int[] slots = {
                11, 12, 13, 14, 15,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                38, 39, 40
        };

        int index = 0;
        for (PrisonEnchant enchant : plugin.getEnchantService().enchants()) {
            if (!category.isBlank() && !enchant.category().equalsIgnoreCase(category)) continue;
            int level = plugin.getEnchantService().level(profile, enchant.id());
            // Maxed enchants are skipped only when the player's hide_maxed_enchants setting is on;
            // false is the default passed when the profile has no value.
            if (profile.setting("hide_maxed_enchants", false) && level >= enchant.maxLevel()) continue;
            // The next level is clamped to the maximum, so a maxed enchant shows the cost of its
            // last level instead of a level past the end. For example, level 5 of max 5 asks
            // costForLevel for level 5.
            double cost = plugin.getEnchantService().costForLevel(enchant, Math.min(enchant.maxLevel(), level + 1));
            boolean enabled = plugin.getEnchantService().isEnabled(profile, enchant.id());

            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>PICKAXE ENCHANT");
            lore.add("");
            lore.add("<aqua><bold>DESCRIPTION");
            enchant.description().forEach(line -> lore.add("<dark_aqua>| " + line));
            lore.add("");
            lore.add("<aqua><bold>INFORMATION");
            lore.add("<dark_aqua>| <gray>Level: <white>" + level + "<dark_gray>/<gray>" + enchant.maxLevel());
            // Enchants with id speed or sonic are treated as passive: no activation chance is
            // computed and the lore says Passive. openEnchantDetail repeats the same check.
            boolean passive = enchant.id().equals("speed") || enchant.id().equals("sonic");
            // The chance is a fraction that the lore scales by 100 for the percent line, so 0.25
            // is shown as 25 followed by a percent sign.
            double chance = passive ? 1.0 : plugin.getEnchantService().activationChance(player, profile, enchant, level);
            lore.add("<dark_aqua>| <gray>Status: " + (enabled ? "<green>ON" : "<red>OFF"));
            lore.add(passive
                    ? "<dark_aqua>| <gray>Activation: <green>Passive"
                    : "<dark_aqua>| <gray>Activation: <green>" + Text.number(chance * 100.0) + "%");
            lore.add("<dark_aqua>| <gray>Currency: <white>" + pretty(enchant.currency()));
            lore.add("<dark_aqua>| <gray>Cost: <yellow>" + Text.number(cost));
            lore.add("");
            // These three hints match the branches of the upgrade_enchant case in handleClick,
            // which tests right click first, then shift click, then falls through to a
            // single-level upgrade.
            lore.add("<green><bold>LEFT CLICK <gray>Upgrade +1");
            lore.add("<yellow><bold>SHIFT CLICK <gray>Advanced upgrades");
            lore.add("<aqua><bold>RIGHT CLICK <gray>Toggle on/off");

            ItemStack icon = enchantItem(enchant, lore);

            // index is advanced before the bound check, so the loop stops right after the
            // twenty-second slot is filled and never indexes past the array.
            inventory.setItem(slots[index++], tag(icon, "upgrade_enchant", enchant.id()));
            if (index >= slots.length) break;
        }

        // The balance icon goes to slot 42 here instead of the size-based default that the
        // two-argument overload picks.
        addCurrencyFlower(inventory, profile, 42);
        player.openInventory(inventory);
    }

    /**
     * Detail page for one enchant. An unknown id opens the full enchant list instead of an empty
     * page. The enchant id becomes the holder data.
     */
    public void openEnchantDetail(Player player, PlayerProfile profile, String enchantId) {
        PrisonEnchant enchant = plugin.getEnchantService().enchant(enchantId).orElse(null);
        if (enchant == null) {
            openEnchants(player, profile, "");
            return;
        }

        Inventory inventory = create("enchant-detail", enchant.id());
        fill(inventory);

        int level = plugin.getEnchantService().level(profile, enchant.id());
        // With no level left above the maximum, the next cost is shown as zero instead of calling
        // costForLevel past the end.
        double oneCost = level >= enchant.maxLevel() ? 0.0D : plugin.getEnchantService().costForLevel(enchant, level + 1);
        boolean enabled = plugin.getEnchantService().isEnabled(profile, enchant.id());

        List<String> lore = new ArrayList<>();
        lore.add("<dark_gray>PICKAXE ENCHANT");
        lore.add("");
        lore.add("<aqua><bold>DESCRIPTION");
        enchant.description().forEach(line -> lore.add("<dark_aqua>| " + line));
        lore.add("");
        lore.add("<aqua><bold>INFORMATION");
        lore.add("<dark_aqua>| <gray>Level: <white>" + level + "<dark_gray>/<gray>" + enchant.maxLevel());
        boolean passive = enchant.id().equals("speed") || enchant.id().equals("sonic");
        double chance = passive ? 1.0 : plugin.getEnchantService().activationChance(player, profile, enchant, level);
        lore.add("<dark_aqua>| <gray>Status: " + (enabled ? "<green>ON" : "<red>OFF"));
        lore.add(passive
                ? "<dark_aqua>| <gray>Activation: <green>Passive"
                : "<dark_aqua>| <gray>Activation: <green>" + Text.integer(chance * 100.0) + "%");
        lore.add("<dark_aqua>| <gray>Currency: <white>" + pretty(enchant.currency()));
        lore.add("<dark_aqua>| <gray>Next cost: <yellow>" + Text.integer(oneCost));
        lore.add("");
        lore.add("<gray>Use the lime dye buttons below.");

        inventory.setItem(4, enchantItem(enchant, lore));

        // Each button's value is "id:amount", which handleClick splits at the first colon.
        // upgradeAmountButton labels the 5000 button Max and previews it as the number of levels
        // the balance covers.
        inventory.setItem(10, tag(upgradeAmountButton(enchant, profile, 1), "upgrade_enchant_amount", enchant.id() + ":1"));
        inventory.setItem(11, tag(upgradeAmountButton(enchant, profile, 10), "upgrade_enchant_amount", enchant.id() + ":10"));
        inventory.setItem(12, tag(upgradeAmountButton(enchant, profile, 50), "upgrade_enchant_amount", enchant.id() + ":50"));
        inventory.setItem(13, tag(upgradeAmountButton(enchant, profile, 100), "upgrade_enchant_amount", enchant.id() + ":100"));
        inventory.setItem(14, tag(upgradeAmountButton(enchant, profile, 5000), "upgrade_enchant_amount", enchant.id() + ":5000"));

        // The dye colour, title and status all follow the current enabled flag. A click toggles
        // the enchant and reopens this page, so the button always shows the state after the
        // toggle.
        inventory.setItem(16, tag(ItemFactory.item(enabled ? Material.LIME_DYE : Material.GRAY_DYE, enabled ? "<green><bold>Enabled" : "<red><bold>Disabled", "<dark_gray>ENCHANT TOGGLE", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Status: " + (enabled ? "<green>ON" : "<red>OFF"), "", "<green><bold>CLICK <gray>Toggle"), "toggle_enchant_detail", enchant.id()));
        // Back reopens the list filtered to this enchant's own category rather than the full list.
        inventory.setItem(26, tag(ItemFactory.item(Material.ARROW, "<white>Back", "<gray>Return to enchant list."), "open", "enchants:" + enchant.category()));

        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Lists every ability the service returns, with the player's level read from the profile's
     * ability levels (0 when absent). Only the first 21 fit the content slots.
     */
    public void openAbilities(Player player, PlayerProfile profile) {
        Inventory inventory = create("abilities", "");
        fill(inventory);
        int[] slots = contentSlots();
        int index = 0;
        for (AbilityDefinition ability : plugin.getAbilityService().abilities()) {
            int level = profile.getAbilityLevels().getOrDefault(ability.id(), 0);
            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>PICKAXE ABILITY");
            lore.add("");
            lore.add("<aqua><bold>DESCRIPTION");
            ability.description().forEach(line -> lore.add("<dark_aqua>| " + line));
            lore.add("");
            lore.add("<aqua><bold>INFORMATION");
            lore.add("<dark_aqua>| <gray>Level: <white>" + level + "<dark_gray>/<gray>" + ability.maxLevel());
            // Status comes from the definition's enabled flag, not from the player's level.
            lore.add("<dark_aqua>| <gray>Status: " + (ability.enabled() ? "<green>enabled" : "<red>future"));
            lore.add("<dark_aqua>| <gray>Cooldown: <white>" + ability.cooldownSeconds() + "s");
            lore.add("<dark_aqua>| <gray>Duration: <white>" + ability.durationSeconds() + "s");
            lore.add("<dark_aqua>| <gray>Power: <white>" + Text.number(ability.powerPerLevel()) + " per level");
            // The selected ability is compared ignoring case, so the marker appears even if the
            // stored id differs in case.
            if (profile.getSelectedAbility().equalsIgnoreCase(ability.id())) lore.add("<green>Selected");
            lore.add("");
            lore.add("<green><bold>LEFT CLICK <gray>Select");
            lore.add("<aqua><bold>RIGHT CLICK <gray>Select and activate");
            // Tagged with the ability id; in handleClick a left click only selects it, and a right
            // click selects it and then activates it.
            inventory.setItem(slots[index++], tag(ItemFactory.item(ability.material(), ability.display(), lore), "ability", ability.id()));
            if (index >= slots.length) break;
        }
        inventory.setItem(53, tag(ItemFactory.item(Material.ARROW, "<white>Back"), "open", "pickaxe"));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Shows backpack fill and stored blocks, with buttons to close, sell and open the upgrade
     * page.
     */
    public void openBackpack(Player player, PlayerProfile profile) {
        Inventory inventory = create("backpack", "");
        fill(inventory);
        inventory.setItem(4, ItemFactory.item(Material.CHEST, "<gold><bold>Backpack Storage", List.of(
                "<dark_gray>MINING STORAGE",
                "",
                "<aqua><bold>INFORMATION",
                "<dark_aqua>| <gray>Used: <white>" + Text.integer(profile.getBackpackUsed()) + "<dark_gray>/<gray>" + Text.integer(profile.getBackpackCapacity()),
                "<dark_aqua>| <gray>Fullness: <white>" + Text.integer(backpackPercent(profile)) + "%",
                "<dark_aqua>| <gray>Blocks stored: <white>" + profile.getBackpack().size())));

        int[] slots = contentSlots();
        int index = 0;
        // Entries appear in the backpack map's iteration order, at most 21 of them. The
        // stored-block icons are not tagged, so clicking them does nothing beyond the cancelled
        // click.
        for (Map.Entry<Material, Long> entry : profile.getBackpack().entrySet()) {
            inventory.setItem(slots[index++], ItemFactory.item(entry.getKey(), "<white>" + pretty(entry.getKey().name()), "<dark_gray>STORED BLOCK", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Amount: <white>" + Text.number(entry.getValue())));
            if (index >= slots.length) break;
        }
        inventory.setItem(45, tag(ItemFactory.item(Material.BARRIER, "<red><bold>Close"), "close", ""));
        // Sell passes the player's current mine, or null when the mine service returns none, to
        // the backpack service and then reopens this menu.
        inventory.setItem(48, tag(menuButton(Material.GOLD_INGOT, "<green><bold>Sell All", "Sell backpack and sellable inventory blocks.", "CLICK TO SELL"), "sell", ""));
        inventory.setItem(50, tag(menuButton(Material.ANVIL, "<yellow><bold>Upgrades", "Capacity: <white>" + Text.integer(profile.getBackpackCapacity()), "CLICK TO OPEN"), "open", "backpack_upgrades"));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Only the capacity button at slot 11 is tagged. The multiplier, casher and converter icons
     * are display only and read their levels from the ability level map under the
     * backpack_multiplier, backpack_casher and backpack_converter keys, defaulting to 0.
     */
    public void openBackpackUpgrades(Player player, PlayerProfile profile) {
        Inventory inventory = create("backpack-upgrades", "");
        fill(inventory);
        inventory.setItem(11, tag(ItemFactory.item(Material.BARREL, "<yellow>Capacity", "<dark_gray>BACKPACK UPGRADE", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Capacity: <white>" + Text.integer(profile.getBackpackCapacity()), "<dark_aqua>| <gray>Cost: <yellow>" + Text.integer(plugin.getBackpackService().upgradeCost(profile)) + " " + pretty(plugin.getBackpackService().upgradeCurrency()), "", "<green><bold>CLICK <gray>Upgrade capacity"), "upgrade_backpack", ""));
        inventory.setItem(13, ItemFactory.item(Material.GOLD_INGOT, "<green>Multiplier", "<dark_gray>BACKPACK UPGRADE", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Level: <white>" + profile.getAbilityLevels().getOrDefault("backpack_multiplier", 0), "<dark_aqua>| <gray>Source: <white>Physical upgrade items"));
        inventory.setItem(15, ItemFactory.item(Material.EMERALD, "<green>Casher", "<dark_gray>BACKPACK UPGRADE", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Level: <white>" + profile.getAbilityLevels().getOrDefault("backpack_casher", 0), "<dark_aqua>| <gray>Source: <white>Physical upgrade items"));
        inventory.setItem(31, ItemFactory.item(Material.AMETHYST_SHARD, "<aqua>Converter", "<dark_gray>BACKPACK UPGRADE", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Level: <white>" + profile.getAbilityLevels().getOrDefault("backpack_converter", 0), "<dark_aqua>| <gray>Source: <white>Physical upgrade items"));
        // Back leads to the backpack view; handleClick's upgrade_backpack case uses the holder
        // type to reopen this page rather than the main backpack view.
        inventory.setItem(45, tag(ItemFactory.item(Material.ARROW, "<white>Back"), "open", "backpack"));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Lists every pet the pet service defines, owned or not. The header shows the three active
     * slots, and orNone turns an empty slot into "none".
     */
    public void openPets(Player player, PlayerProfile profile) {
        Inventory inventory = create("pets", "");
        fill(inventory);
        inventory.setItem(4, ItemFactory.item(Material.TURTLE_EGG, "<green><bold>Pets", "<dark_gray>COMPANION STORAGE", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Owned: <white>" + profile.getPetLevels().size(), "<dark_aqua>| <gray>Normal Slot 1: <white>" + orNone(profile.getActiveNormalPetOne()), "<dark_aqua>| <gray>Normal Slot 2: <white>" + orNone(profile.getActiveNormalPetTwo()), "<dark_aqua>| <gray>Hero Slot: <white>" + orNone(profile.getActiveHeroPet())));
        int[] slots = contentSlots();
        int index = 0;
        for (PetDefinition pet : plugin.getPetService().pets()) {
            int level = profile.getPetLevels().getOrDefault(pet.id(), 0);

            // A pet counts as equipped when its id matches any of the two normal slots or the hero
            // slot.
            boolean equipped = pet.id().equals(profile.getActiveNormalPetOne())
                    || pet.id().equals(profile.getActiveNormalPetTwo())
                    || pet.id().equals(profile.getActiveHeroPet());

            ItemStack petIcon;

            // A level above zero means the player owns the pet: it gets a textured head and click
            // hints. Otherwise a gray dye marks it as locked.
            if (level > 0) {
                petIcon = ItemFactory.head(
                        pet.display(),
                        pet.headTexture(),
                        List.of(
                                "<dark_gray>COMPANION",
                                "",
                                "<aqua><bold>INFORMATION",
                                "<dark_aqua>| <gray>Level: <white>" + level + "<dark_gray>/<gray>" + pet.maxLevel(),
                                "<dark_aqua>| <gray>Slot: <white>" + pretty(pet.slot()),
                                "<dark_aqua>| <gray>Rarity: <white>" + pretty(pet.rarity()),
                                "<dark_aqua>| <gray>Boost: <white>" + pretty(pet.boost()),
                                "",
                                equipped ? "<green><bold>EQUIPPED" : "<green><bold>LEFT CLICK <gray>Equip",
                                "<yellow><bold>SHIFT CLICK <gray>Upgrade"
                        )
                );
            } else {
                petIcon = ItemFactory.item(
                        Material.GRAY_DYE,
                        pet.display(),
                        "<dark_gray>LOCKED COMPANION",
                        "",
                        "<aqua><bold>INFORMATION",
                        "<dark_aqua>| <gray>Level: <white>0<dark_gray>/<gray>" + pet.maxLevel(),
                        "<dark_aqua>| <gray>Slot: <white>" + pretty(pet.slot()),
                        "<dark_aqua>| <gray>Rarity: <white>" + pretty(pet.rarity()),
                        "<dark_aqua>| <gray>Boost: <white>" + pretty(pet.boost()),
                        "",
                        "<red>Obtain this pet from physical rewards."
                );
            }

            // Owned and locked pets both carry the pet action. So a left click on a locked pet
            // still reaches the equip call in handleClick, which sends pet-missing when equipping
            // fails.
            inventory.setItem(slots[index++], tag(petIcon, "pet", pet.id()));

            if (index >= slots.length) break;
        }
        inventory.setItem(53, tag(ItemFactory.item(Material.BARRIER, "<red><bold>Close"), "close", ""));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Lists every robot the robot service defines with its level, rate and pending reward. Only
     * the claim button acts on clicks.
     */
    public void openRobots(Player player, PlayerProfile profile) {
        Inventory inventory = create("robots", "");
        fill(inventory);
        inventory.setItem(4, ItemFactory.item(Material.HOPPER, "<aqua><bold>Robots", "<dark_gray>AFK BOTS", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Owned robots: <white>" + profile.getRobotLevels().size(), "<dark_aqua>| <gray>Robots work while you are AFK or offline.", "<dark_aqua>| <gray>Register physical robot items with right-click."));
        int[] slots = contentSlots();
        int index = 0;
        for (RobotDefinition robot : plugin.getRobotService().robots()) {
            int level = profile.getRobotLevels().getOrDefault(robot.id(), 0);
            List<String> lore = new ArrayList<>();
            lore.add(level > 0 ? "<dark_gray>OWNED AFK BOT" : "<dark_gray>LOCKED AFK BOT");
            lore.add("");
            lore.add("<aqua><bold>INFORMATION");
            lore.add("<dark_aqua>| <gray>Level: <white>" + level + "<dark_gray>/<gray>" + robot.maxLevel());
            lore.add("<dark_aqua>| <gray>Reward: <white>" + pretty(robot.currency()));
            // The rate shown is amountPerMinute times the level, with at least one level. For
            // example, 50 per minute at level 3 shows 150, and a locked robot at level 0 shows 50.
            lore.add("<dark_aqua>| <gray>Per minute: <white>" + Text.integer(robot.amountPerMinute() * Math.max(1, level)));
            lore.add("<dark_aqua>| <gray>Pending: <green>" + Text.integer(plugin.getRobotService().pending(profile, robot)));
            lore.add("");
            lore.add(level > 0 ? "<green>Active AFK robot" : "<red>Right-click a robot item to unlock.");
            // Robot icons are not tagged, so clicks on them do nothing; the claim_robots button at
            // slot 48 claims all of them at once.
            inventory.setItem(slots[index++], ItemFactory.item(robot.material(), robot.display(), lore));
            if (index >= slots.length) break;
        }
        inventory.setItem(48, tag(ItemFactory.item(Material.LIME_DYE, "<green><bold>Claim Robot Rewards", "<dark_gray>AFK BOTS", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Claims all pending robot rewards.", "", "<green><bold>CLICK <gray>Claim"), "claim_robots", ""));
        inventory.setItem(53, tag(ItemFactory.item(Material.BARRIER, "<red><bold>Close"), "close", ""));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Preview of each crate's reward pool. Crates open from the item in the player's inventory,
     * not from this menu.
     */
    public void openCrates(Player player, PlayerProfile profile) {
        Inventory inventory = create("crates", "");
        fill(inventory);
        inventory.setItem(4, ItemFactory.item(Material.CHEST, "<gold><bold>Physical Crates", "<dark_gray>REAL REWARD ITEMS", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Crates are physical inventory items.", "<dark_aqua>| <gray>Right-click a crate item to open it.", "<dark_aqua>| <gray>This menu previews possible rewards."));
        int[] slots = contentSlots();
        int index = 0;
        for (CrateDefinition crate : plugin.getCrateService().crates()) {
            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>PHYSICAL CRATE");
            lore.add("");
            lore.add("<aqua><bold>INFORMATION");
            // The physical count comes from scanning the player's inventory in physicalCrates. Old
            // virtual keys are looked up by the crate's key name, defaulting to 0.
            lore.add("<dark_aqua>| <gray>Owned physical crates: <white>" + physicalCrates(player, crate));
            lore.add("<dark_aqua>| <gray>Old virtual keys: <white>" + profile.getKeys().getOrDefault(crate.key(), 0L));
            lore.add("");
            lore.add("<aqua><bold>REWARD POOL");
            // Each reward set is listed with its raw weight, not a percentage.
            for (CrateDefinition.RewardEntry entry : crate.rewards()) {
                lore.add("<dark_aqua>| <gray>" + pretty(entry.rewardSet()) + ": <white>" + entry.weight());
            }
            lore.add("");
            lore.add("<green><bold>RIGHT CLICK CRATE ITEM <gray>Open reward");
            // crate_preview only sends a chat hint in handleClick; it opens nothing.
            inventory.setItem(slots[index++], tag(ItemFactory.item(crate.material(), crate.display(), lore), "crate_preview", crate.id()));
            if (index >= slots.length) break;
        }
        inventory.setItem(53, tag(ItemFactory.item(Material.BARRIER, "<red><bold>Close"), "close", ""));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Display-only view of perks and attachments; none of their icons are tagged. Only the close
     * button reacts to clicks.
     */
    public void openPerks(Player player, PlayerProfile profile) {
        Inventory inventory = create("perks", "");
        fill(inventory);
        // Perks are written from slot 10 across the second row. When the cursor reaches 17 it
        // jumps to 28 instead of crossing into the side columns.
        int slot = 10;
        for (PrisonItemService.BonusView perk : plugin.getPrisonItemService().perks()) {
            int level = plugin.getPrisonItemService().perkLevel(profile, perk.id());
            // The per-level value is a fraction that the lore scales by 100 for the percent line,
            // so 0.05 appears as +5%.
            inventory.setItem(slot++, ItemFactory.item(perk.material(), perk.display(), "<gray>" + perk.description(), "<gray>Level: <white>" + level + "<dark_gray>/<gray>" + perk.maxLevel(), "<gray>Per level: <green>+" + Text.number(perk.valuePerLevel() * 100.0) + "%"));
            if (slot == 17) slot = 28;
        }
        // Attachments are written from slot 28 and stop after slot 34, because the break fires
        // once the cursor reaches 35.
        slot = 28;
        for (PrisonItemService.BonusView attachment : plugin.getPrisonItemService().attachments()) {
            int level = plugin.getPrisonItemService().attachmentLevel(profile, attachment.id());
            inventory.setItem(slot++, ItemFactory.item(attachment.material(), attachment.display(), "<gray>" + attachment.description(), "<gray>Level: <white>" + level + "<dark_gray>/<gray>" + attachment.maxLevel(), "<gray>Per level: <green>+" + Text.number(attachment.valuePerLevel() * 100.0) + "%"));
            if (slot >= 35) break;
        }
        inventory.setItem(53, tag(ItemFactory.item(Material.BARRIER, "<red>Close"), "close", ""));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Opens the first page.
     */
    public void openMilestones(Player player, PlayerProfile profile) {
        openMilestones(player, profile, 0);
    }

    /**
     * Shows one page of milestones, using all 21 content slots per page, plus a header, claim-all
     * and paging buttons.
     */
    public void openMilestones(Player player, PlayerProfile profile, int page) {
        // The holder keeps the requested page, not the clamped one. After a single claim,
        // handleClick reopens with that value, and the clamping below applies again.
        Inventory inventory = create("milestones", String.valueOf(page));
        fill(inventory);

        List<MilestoneDefinition> milestones = new ArrayList<>(plugin.getMilestoneService().milestones());
        int[] slots = contentSlots();
        int pageSize = slots.length;
        // There is always at least one page, so an empty list still has a valid page 0. For
        // example, 45 milestones at 21 per page give ceil(2.14) = 3 pages.
        int maxPage = Math.max(1, (int) Math.ceil(milestones.size() / (double) pageSize));
        // Clamps the request into 0 to maxPage−1. With 3 pages, a request for page 7 shows page
        // index 2 and −1 shows page 0.
        int safePage = Math.max(0, Math.min(page, maxPage - 1));
        // Counts milestones across all pages that are ready and not yet claimed. The header and
        // the claim button both show this number.
        long readyCount = milestones.stream()
                .filter(milestone -> plugin.getMilestoneService().ready(profile, milestone))
                .filter(milestone -> !profile.getClaimedMilestones().contains(milestone.id()))
                .count();

        inventory.setItem(4, ItemFactory.item(Material.BOOK, "<yellow><bold>Milestones", "<dark_gray>PROGRESSION REWARDS", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Page: <white>" + (safePage + 1) + "<dark_gray>/<gray>" + maxPage, "<dark_aqua>| <gray>Ready rewards: <white>" + readyCount, "<dark_aqua>| <gray>Total milestones: <white>" + milestones.size()));

        // Page 2 of 45 milestones starts at index 42, and the loop's second bound stops after the
        // last three.
        int start = safePage * pageSize;
        for (int i = 0; i < pageSize && start + i < milestones.size(); i++) {
            MilestoneDefinition milestone = milestones.get(start + i);
            boolean ready = plugin.getMilestoneService().ready(profile, milestone);
            boolean claimed = profile.getClaimedMilestones().contains(milestone.id());
            List<String> lore = new ArrayList<>();
            lore.add("<dark_gray>MILESTONE REWARD");
            lore.add("");
            lore.add("<aqua><bold>INFORMATION");
            // Claimed wins over ready, and ready over locked. A claimed milestone also swaps its
            // icon for a lime pane.
            lore.add("<dark_aqua>| <gray>Status: " + (claimed ? "<green>Claimed" : ready ? "<yellow>Ready" : "<red>Locked"));
            lore.add("<dark_aqua>| <gray>Type: <white>" + pretty(milestone.type()));
            lore.add("<dark_aqua>| <gray>Target: <white>" + milestone.target());
            lore.add("<dark_aqua>| <gray>Reward Set: <white>" + pretty(milestone.rewardSet()));
            lore.add("");
            lore.add(claimed ? "<green><bold>CLAIMED" : ready ? "<green><bold>CLICK <gray>Claim reward" : "<red>Keep progressing to unlock.");
            inventory.setItem(slots[i], tag(ItemFactory.item(claimed ? Material.LIME_STAINED_GLASS_PANE : milestone.material(), milestone.display(), lore), "milestone", milestone.id()));
        }

        inventory.setItem(45, tag(ItemFactory.item(Material.BARRIER, "<red><bold>Close"), "close", ""));

        // The previous and next arrows appear only when that page exists. Each carries
        // "milestones:n", which openByValue parses back into a page.
        if (safePage > 0) {
            inventory.setItem(46, tag(ItemFactory.item(Material.ARROW, "<white><bold>Previous Page"), "open", "milestones:" + (safePage - 1)));
        }

        // The value is the clamped page so the reopen lands on the same page. The click itself
        // claims every ready milestone on every page, not just this one.
        inventory.setItem(48, tag(ItemFactory.item(Material.CHEST, "<green><bold>Claim Rewards", "<dark_gray>MILESTONES", "", "<aqua><bold>INFORMATION", "<dark_aqua>| <gray>Ready rewards: <white>" + readyCount, "", "<green><bold>CLICK <gray>Claim all ready rewards"), "claim_ready_milestones", String.valueOf(safePage)));

        if (safePage + 1 < maxPage) {
            inventory.setItem(52, tag(ItemFactory.item(Material.ARROW, "<white><bold>Next Page"), "open", "milestones:" + (safePage + 1)));
        }

        inventory.setItem(53, tag(ItemFactory.item(Material.BARRIER, "<red><bold>Close"), "close", ""));

        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * One toggle per key in the settings service's defaults, in that map's order, capped at 21.
     */
    public void openSettings(Player player, PlayerProfile profile) {
        Inventory inventory = create("settings", "");
        fill(inventory);
        int[] slots = contentSlots();
        int index = 0;
        for (Map.Entry<String, Boolean> entry : plugin.getSettingsService().defaults().entrySet()) {
            // Reads the player's value, falling back to the default from the map when the profile
            // has none.
            boolean enabled = profile.setting(entry.getKey(), entry.getValue());
            List<String> lore = new ArrayList<>(settingDescription(entry.getKey()));
            lore.add("");
            lore.add(enabled ? "<green>ON" : "<red>OFF");
            lore.add("<yellow>Click <gray>to toggle");
            // The setting key is the button's value. handleClick toggles it through the settings
            // service, reports the new state and reopens this menu.
            inventory.setItem(slots[index++], tag(ItemFactory.item(settingMaterial(entry.getKey(), enabled), "<white>" + settingDisplay(entry.getKey()) + ": " + (enabled ? "<green>ON" : "<red>OFF"), lore), "setting", entry.getKey()));
            if (index >= slots.length) break;
        }
        inventory.setItem(53, tag(ItemFactory.item(Material.ARROW, "<white>Back"), "open", "pickaxe"));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Armor crafting grid: each tier takes one row, with its info icon in the first column and one
     * craft button per armor piece after it. No filler panes are placed, so unused slots stay
     * empty.
     */
    public void openArmor(Player player, PlayerProfile profile) {
        Inventory inventory = create("armor", "");
        int row = 0;

        for (ArmorService.ArmorTier tier : plugin.getArmorService().tiers()) {
            // Unlocking depends only on the profile's prestige, checked by the tier itself.
            boolean unlocked = tier.unlocked(profile.getPrestige());
            int rowStart = row * 9;

            inventory.setItem(rowStart, ItemFactory.item(
                    unlocked ? tier.shardMaterial() : Material.BARRIER,
                    tier.display(),
                    unlocked ? "<green>Unlocked" : "<red>Requires prestige " + tier.minPrestige(),
                    "<gray>Max level: <white>" + tier.maxLevel(),
                    "<gray>Craft cost: <white>" + tier.craftCost() + " shards",
                    "<gray>Drop chance: <white>" + Text.number(tier.shardDropChance() * 100.0D) + "%"
            ));

            // Pieces go in the order the armor service lists them, starting one slot right of the
            // tier icon.
            int slot = rowStart + 1;
            for (String piece : plugin.getArmorService().pieces()) {
                Material material = unlocked ? tier.material(piece) : Material.GRAY_DYE;
                inventory.setItem(slot++, tag(ItemFactory.item(
                        material,
                        "<white>Craft " + pretty(piece),
                        "<gray>Tier: <white>" + Text.plain(tier.display()),
                        "<gray>Max level: <white>" + tier.maxLevel(),
                        "<gray>Cost: <white>" + tier.craftCost() + " shards",
                        unlocked ? "<yellow>Click <gray>to craft" : "<red>Locked"
                ), unlocked ? "craft_armor" : "noop", tier.id() + ":" + piece));
            }

            row++;
            // At most five tiers are shown (rows 0 to 4, slots 0 to 44), so the bottom row stays
            // free for the balance icon at 49 and the close button at 53.
            if (row >= 5) break;
        }

        inventory.setItem(53, tag(ItemFactory.item(Material.BARRIER, "<red>Close"), "close", ""));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Gang overview. Without a gang, the player sees how to create or join one; with a gang, it
     * shows stats and buttons for the cell, the mine and the mine menu.
     */
    public void openGang(Player player, PlayerProfile profile) {
        Inventory inventory = create("gang", "");
        Gang gang = plugin.getGangService().gang(player).orElse(null);

        if (gang == null) {
            inventory.setItem(13, ItemFactory.item(
                    Material.BARRIER,
                    "<red>No Gang",
                    "<gray>Use <white>/gang create <name><gray> to start one.",
                    "<gray>Use <white>/gang accept<gray> after an invite."
            ));

            inventory.setItem(53, tag(ItemFactory.item(Material.BARRIER, "<red>Close"), "close", ""));
            addCurrencyFlower(inventory, profile);
            player.openInventory(inventory);
            return;
        }

        // A value of zero or less is read as max level, and the lore then omits the progress line.
        long next = plugin.getGangService().nextLevelBlocks(gang);

        inventory.setItem(4, ItemFactory.item(
                Material.PLAYER_HEAD,
                "<green>" + gang.name(),
                "<gray>Owner: <white>" + gang.ownerName(),
                "<gray>Members: <white>" + gang.members().size(),
                "<gray>Level: <white>" + gang.level() + "<dark_gray>/<gray>" + plugin.getGangService().maxLevel(),
                next <= 0 ? "<green>Max gang level" : "<gray>Next level: <white>" + Text.number(gang.rawBlocks()) + "<dark_gray>/<gray>" + Text.number(next)
        ));

        inventory.setItem(11, tag(ItemFactory.item(
                Material.IRON_BARS,
                "<aqua>Gang Cell",
                "<gray>Teleport to your gang storage cell."
        ), "gang_cell", ""));

        inventory.setItem(13, tag(ItemFactory.item(
                Material.DIAMOND_PICKAXE,
                "<green>Gang Mine",
                "<gray>Teleport to the selected gang mine world."
        ), "gang_mine_tp", ""));

        inventory.setItem(15, tag(ItemFactory.item(
                Material.BEACON,
                "<yellow>Mine Menu",
                "<gray>Unlock mine worlds and upgrades."
        ), "open", "gang_mine"));

        inventory.setItem(53, tag(ItemFactory.item(Material.BARRIER, "<red>Close"), "close", ""));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Gang mine menu: mine worlds to select or buy in the top four rows, gang upgrades in the
     * bottom row, plus teleport and back buttons.
     */
    public void openGangMine(Player player, PlayerProfile profile) {
        Inventory inventory = create("gang-mine", "");
        Gang gang = plugin.getGangService().gang(player).orElse(null);

        if (gang == null) {
            inventory.setItem(13, ItemFactory.item(
                    Material.BARRIER,
                    "<red>No Gang",
                    "<gray>Create or join a gang first.",
                    "<gray>Use <white>/gang create <name><gray>."
            ));

            inventory.setItem(53, tag(ItemFactory.item(Material.ARROW, "<white>Back"), "open", "gang"));
            addCurrencyFlower(inventory, profile);
            player.openInventory(inventory);
            return;
        }

        int slot = 0;

        for (GangMineWorld world : plugin.getGangService().worlds()) {
            // A world can be unlocked and selected independently. Selected is checked first for
            // the icon, so the selected world always shows a lime pane.
            boolean unlocked = gang.unlockedWorlds().contains(world.id());
            boolean selected = gang.selectedWorld().equals(world.id());

            Material material = selected
                    ? Material.LIME_STAINED_GLASS_PANE
                    : unlocked
                    ? Material.PLAYER_HEAD
                    : Material.RED_STAINED_GLASS_PANE;

            List<String> lore = new ArrayList<>();
            lore.add("<gray>Max size: <white>" + world.maxSize());
            lore.add("<gray>Money boost: <green>+" + Text.number(world.moneyBonusPercent()) + "%");
            lore.add("<gray>Token boost: <green>+" + Text.number(world.tokenBonusPercent()) + "%");

            // The gem line is added only for worlds with a positive gem bonus.
            if (world.gemBonusPercent() > 0D) {
                lore.add("<gray>Gem boost: <green>+" + Text.number(world.gemBonusPercent()) + "%");
            }

            lore.add("");

            if (selected) {
                lore.add("<green>Selected");
            } else if (unlocked) {
                lore.add("<yellow>Click <gray>to select");
            } else {
                lore.add("<gray>Requires gang level: <white>" + world.requiredLevel());
                lore.add("<gray>Price: <yellow>" + Text.number(world.price()) + " money");
                // A locked world invites a click only when the gang's level already meets the
                // world's requirement; otherwise it reads Locked. Either way the click goes to
                // selectOrBuyWorld.
                lore.add(gang.level() >= world.requiredLevel()
                        ? "<yellow>Click <gray>to unlock"
                        : "<red>Locked");
            }

            inventory.setItem(slot++, tag(ItemFactory.item(material, world.display(), lore), "gang_world", world.id()));

            // Worlds fill slots 0 to 35 at most; the break fires once the cursor reaches 36.
            if (slot >= 36) break;
        }

        int upgradeSlot = 45;

        for (GangUpgrade upgrade : plugin.getGangService().upgrades()) {
            int level = gang.upgradeLevel(upgrade.id());
            // The upgrade's cost method is given the gang's current level for the Next cost line.
            double cost = upgrade.cost(level);

            inventory.setItem(upgradeSlot++, tag(ItemFactory.item(
                    upgradeMaterial(upgrade.id()),
                    upgrade.display(),
                    "<gray>Level: <white>" + level + "<dark_gray>/<gray>" + upgrade.maxLevel(),
                    "<gray>Boost per level: <green>+" + Text.number(upgrade.boostPercentPerLevel()) + "%",
                    level >= upgrade.maxLevel()
                            ? "<green>Max level"
                            : "<gray>Next cost: <yellow>" + Text.number(cost) + " " + upgrade.currency(),
                    "<yellow>Click <gray>to upgrade"
            ), "gang_upgrade", upgrade.id()));

            // Upgrades use slots 45 to 48 at most, leaving 49 for the balance icon and 50 for the
            // teleport button.
            if (upgradeSlot >= 49) break;
        }

        inventory.setItem(50, tag(ItemFactory.item(
                Material.DIAMOND_PICKAXE,
                "<green>Teleport",
                "<gray>Teleport to selected gang mine."
        ), "gang_mine_tp", ""));

        inventory.setItem(53, tag(ItemFactory.item(Material.ARROW, "<white>Back"), "open", "gang"));
        addCurrencyFlower(inventory, profile);
        player.openInventory(inventory);
    }

    /**
     * Handles clicks in any inventory whose holder is a MenuHolder. It reads the clicked item's
     * action and value tags and runs the matching case, and most cases reopen a menu so the
     * display reflects the change.
     */
    public void handleClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // The holder check separates these menus from every other inventory; other inventories are
        // left untouched and their clicks are not cancelled.
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;
        // Cancelling comes before the profile lookup, so items can never be taken out of a menu,
        // even when the player has no loaded profile.
        event.setCancelled(true);
        plugin.getProfileService().get(player).ifPresent(profile -> {
            ItemStack item = event.getCurrentItem();
            if (item == null || !item.hasItemMeta()) return;
            ItemMeta meta = item.getItemMeta();
            String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
            String value = meta.getPersistentDataContainer().get(valueKey, PersistentDataType.STRING);
            // Filler panes and other untagged items have no action and end here; the click was
            // already cancelled.
            if (action == null) return;

            switch (action) {
                case "open" -> openByValue(player, profile, value);
                case "close" -> player.closeInventory();
                // Both quantity actions store the number on the profile; they differ only in which
                // menu they reopen, and quantity reuses the holder's enchant category.
                case "quantity_main" -> {
                    profile.setUpgradeQuantity(Integer.parseInt(value));
                    openPickaxe(player, profile);
                }
                case "quantity" -> {
                    profile.setUpgradeQuantity(Integer.parseInt(value));
                    openEnchants(player, profile, holder.data());
                }
                case "upgrade_enchant" -> {
                    // Right click is tested first. In Bukkit a shift right-click also counts as a
                    // right click, so it toggles, and only shift left-click opens the detail page.
                    if (event.isRightClick()) {
                        boolean enabled = plugin.getEnchantService().toggle(profile, value);
                        String display = plugin.getEnchantService().enchant(value)
                                .map(enchant -> Text.plain(enchant.display()))
                                .orElse(value);

                        plugin.getMessages().send(player, "enchant-toggle", Map.of(

                                "enchant", display,
                                "state", enabled ? "<green>ON" : "<red>OFF"
                        ));
                        // Turning speed off also removes the player's active Speed potion effect
                        // at once.
                        if (!enabled && value.equalsIgnoreCase("speed")) {
                            player.removePotionEffect(PotionEffectType.SPEED);
                        }
                        openEnchants(player, profile, holder.data());
                    } else if (event.isShiftClick()) {
                        openEnchantDetail(player, profile, value);
                    } else {
                        plugin.getEnchantService().upgrade(player, profile, value, 1);
                        openEnchants(player, profile, holder.data());
                    }
                }
                case "upgrade_enchant_amount" -> {
                    // Limit 2 splits at the first colon only, so "pickaxe_fortune:50" gives the id
                    // and "50"; a value without a colon does nothing and leaves the menu as it is.
                    String[] parts = value.split(":", 2);
                    if (parts.length == 2) {
                        // An amount that does not parse falls back to a single level.
                        plugin.getEnchantService().upgrade(player, profile, parts[0], parseInt(parts[1], 1));
                        openEnchantDetail(player, profile, parts[0]);
                    }
                }
                case "toggle_enchant_detail" -> {
                    boolean enabled = plugin.getEnchantService().toggle(profile, value);
                    String display = plugin.getEnchantService().enchant(value)
                            .map(enchant -> Text.plain(enchant.display()))
                            .orElse(value);

                    plugin.getMessages().send(player, "enchant-toggle", Map.of(

                            "enchant", display,
                            "state", enabled ? "<green>ON" : "<red>OFF"
                    ));
                    if (!enabled && value.equalsIgnoreCase("speed")) {
                        player.removePotionEffect(PotionEffectType.SPEED);
                    }
                    openEnchantDetail(player, profile, value);
                }
                case "ability" -> {
                    if (event.isRightClick()) {
                        plugin.getAbilityService().select(player, profile, value);
                        plugin.getAbilityService().activate(player, profile);
                    } else {
                        plugin.getAbilityService().select(player, profile, value);
                    }
                    openAbilities(player, profile);
                }
                case "activate_ability" -> plugin.getAbilityService().activate(player, profile);
                case "sell" -> {
                    // The current mine may be absent, in which case null is passed to sell. An
                    // empty result sends sell-empty; otherwise the summary message shows blocks,
                    // money and multiplier.
                    SellResult result = plugin.getBackpackService().sell(player, profile, plugin.getMineService().currentMine(profile).orElse(null));
                    if (result.empty()) plugin.getMessages().send(player, "sell-empty");
                    else plugin.getMessages().send(player, "sell-summary", Map.of(
                            "blocks", String.valueOf(result.blocks()),
                            "money", Text.number(result.money()),
                            "multiplier", Text.number(result.multiplier())
                    ));
                    openBackpack(player, profile);
                }
                case "upgrade_backpack" -> {
                    // The backpack menu item in the player's inventory is refreshed only when the
                    // upgrade succeeded.
                    if (plugin.getBackpackService().upgrade(profile)) {
                        plugin.getPrisonItemService().refreshBackpackMenuItem(player, profile);
                    }

                    // The holder type decides which of the two backpack menus to reopen, so the
                    // player stays where they clicked.
                    if (holder.type().equals("backpack-upgrades")) {
                        openBackpackUpgrades(player, profile);
                    } else {
                        openBackpack(player, profile);
                    }
                }
                case "pet" -> {
                    // Shift click upgrades the pet. Any other click tries to equip it and sends
                    // pet-missing when equip returns false.
                    if (event.isShiftClick()) plugin.getPetService().upgrade(profile, value);
                    else if (!plugin.getPetService().equip(profile, value)) plugin.getMessages().send(player, "pet-missing");
                    openPets(player, profile);
                }
                case "crate" -> {
                    // Shift is tested before right click, so shift right-click gives 0, a plain
                    // right click gives 10 and any other click gives 1.
                    int amount = event.isShiftClick() ? 0 : event.isRightClick() ? 10 : 1;
                    plugin.getCrateService().open(player, profile, value, amount);
                    openCrates(player, profile);
                }
                case "crate_preview" -> {
                    player.sendMessage(Text.mm("<yellow>Crates are physical items. Right-click a crate in your inventory to open it."));
                }
                case "milestone" -> {
                    plugin.getMilestoneService().claim(player, profile, value);
                    // Reopens the page saved in the holder data; a missing or non-numeric value
                    // returns to page 0.
                    openMilestones(player, profile, parseInt(holder.data(), 0));
                }
                case "claim_ready_milestones" -> {
                    // Goes over every milestone, not just the shown page. Each one is checked for
                    // ready and not yet claimed before it is claimed.
                    for (MilestoneDefinition milestone : plugin.getMilestoneService().milestones()) {
                        if (plugin.getMilestoneService().ready(profile, milestone)
                                && !profile.getClaimedMilestones().contains(milestone.id())) {
                            plugin.getMilestoneService().claim(player, profile, milestone.id());
                        }
                    }
                    openMilestones(player, profile, parseInt(value, 0));
                }
                case "claim_robots" -> {
                    plugin.getRobotService().claim(player, profile);
                    openRobots(player, profile);
                }
                case "setting" -> {
                    boolean enabled = plugin.getSettingsService().toggle(profile, value);
                    plugin.getMessages().send(player, "setting-toggle", Map.of(
                            "setting", settingDisplay(value),
                            "value", Text.bool(enabled)
                    ));
                    openSettings(player, profile);
                }
                case "craft_armor" -> {
                    String[] parts = value.split(":", 2);

                    if (parts.length == 2) {
                        plugin.getArmorService().craftPiece(player, profile, parts[0], parts[1]);
                    }

                    openArmor(player, profile);
                }
                case "gang_cell" -> {
                    // The inventory is closed before teleporting so the menu is not left open
                    // across the move.
                    player.closeInventory();
                    plugin.getGangService().teleportCell(player);
                }
                case "gang_mine_tp" -> {
                    player.closeInventory();
                    plugin.getGangService().teleportMine(player);
                }
                case "gang_world" -> {
                    plugin.getGangService().selectOrBuyWorld(player, profile, value);
                    openGangMine(player, profile);
                }
                case "gang_upgrade" -> {
                    plugin.getGangService().upgrade(player, profile, value);
                    openGangMine(player, profile);
                }
                // The balance icon and locked armor pieces carry noop, so clicks on them fall
                // through without any effect.
                case "noop" -> {
                }
                default -> {
                }
            }
        });
    }

    /**
     * Opens a menu named by an open button's value. Values with a prefix carry an argument and are
     * checked before the exact names; an unknown or null value opens nothing.
     */
    private void openByValue(Player player, PlayerProfile profile, String value) {
        if (value == null) return;
        if (value.startsWith("enchants:")) {
            // The category is lowercased; openEnchants compares it ignoring case anyway.
            // "enchants:" alone gives a blank category, which lists every enchant.
            openEnchants(player, profile, value.substring("enchants:".length()).toLowerCase(Locale.ROOT));
            return;
        }
        if (value.startsWith("milestones:")) {
            // "milestones:2" opens page 2; a bad number falls back to page 0, and openMilestones
            // clamps numbers that are too large.
            openMilestones(player, profile, parseInt(value.substring("milestones:".length()), 0));
            return;
        }

        switch (value) {
            case "pickaxe" -> openPickaxe(player, profile);
            case "abilities" -> openAbilities(player, profile);
            case "backpack" -> openBackpack(player, profile);
            case "backpack_upgrades" -> openBackpackUpgrades(player, profile);
            case "pets" -> openPets(player, profile);
            case "robots" -> openRobots(player, profile);
            case "crates" -> openCrates(player, profile);
            case "milestones" -> openMilestones(player, profile);
            case "settings" -> openSettings(player, profile);
            case "armor" -> openArmor(player, profile);
            case "gang" -> openGang(player, profile);
            case "gang_mine" -> openGangMine(player, profile);
            case "perks" -> openPerks(player, profile);
        }
    }

    /**
     * Makes an inventory whose size and title come from the menus.yml entry for the type, with 54
     * and "Ultra Prison" as defaults.
     */
    private Inventory create(String type, String data) {
        FileConfiguration menus = plugin.getConfigManager().get("menus.yml");
        int size = menus.getInt("menus." + type + ".size", 54);
        // Rounds the size up to a multiple of nine, since chest inventories hold whole rows, then
        // clamps it to 9 to 54. For example, 20 becomes (28/9)·9 = 27, 0 becomes 9 and 60 becomes
        // 54.
        size = Math.max(9, Math.min(54, ((size + 8) / 9) * 9));
        String title = menus.getString("menus." + type + ".title", "Ultra Prison");
        MenuHolder holder = new MenuHolder(type, data);
        Inventory inventory = Bukkit.createInventory(holder, size, Text.mm("<gradient:#37f8a6:#65a7ff>" + title + "</gradient>"));
        // The holder must exist before createInventory takes it, so it gets its inventory
        // reference afterwards.
        holder.setInventory(inventory);
        return inventory;
    }

    /**
     * Player-head enchants get a textured head; all others use their plain material.
     */
    private ItemStack enchantItem(PrisonEnchant enchant, List<String> lore) {
        if (enchant.material() == Material.PLAYER_HEAD) {
            return ItemFactory.head(enchant.display(), enchant.headTexture(), lore);
        }
        return ItemFactory.item(enchant.material(), enchant.display(), lore);
    }

    private ItemStack upgradeAmountButton(PrisonEnchant enchant, PlayerProfile profile, int amount) {
        int current = plugin.getEnchantService().level(profile, enchant.id());
        // 5000 and above stands for the "Max" button: as many levels as the balance allows
        int targetAmount = amount >= 5000 ? affordableUpgradeAmount(enchant, profile) : amount;
        // The target never passes the max level. For example, current 10, max 12 and +50 give a
        // target of 12.
        int target = Math.min(enchant.maxLevel(), current + targetAmount);

        double cost = 0.0D;
        // Sums each level's cost from the next level up to the target, so current 10 with target
        // 12 costs costForLevel(11) + costForLevel(12). A target equal to current costs 0.
        for (int level = current + 1; level <= target; level++) {
            cost += plugin.getEnchantService().costForLevel(enchant, level);
        }

        String amountName = amount >= 5000 ? "Max" : "+" + amount;

        return ItemFactory.item(
                Material.LIME_DYE,
                "<green><bold>Upgrade " + amountName,
                "<dark_gray>UPGRADE BUTTON",
                "",
                "<aqua><bold>INFORMATION",
                "<dark_aqua>| <gray>Current: <white>" + current,
                "<dark_aqua>| <gray>Target: <white>" + target,
                "<dark_aqua>| <gray>Cost: <yellow>" + Text.integer(cost) + " " + pretty(enchant.currency()),
                "",
                "<green><bold>CLICK <gray>Upgrade"
        );
    }

    /**
     * Counts how many levels above the current one the player can pay for, in order, from their
     * balance in the enchant's currency.
     */
    private int affordableUpgradeAmount(PrisonEnchant enchant, PlayerProfile profile) {
        int current = plugin.getEnchantService().level(profile, enchant.id());
        double money = plugin.getEconomyService().get(profile, enchant.currency());
        double spent = 0.0D;
        int affordableAmount = 0;

        for (int level = current + 1; level <= enchant.maxLevel(); level++) {
            double cost = plugin.getEnchantService().costForLevel(enchant, level);

            // Stops at the first level that does not fit, even if a cheaper one might come later.
            // With 100 money and costs 30, 40, 50: 30 (spent 30), 40 (spent 70), then 70+50 > 100,
            // so the result is 2.
            if (spent + cost > money) {
                break;
            }

            spent += cost;
            affordableAmount++;
        }

        return affordableAmount;
    }

    /**
     * Writes the action and value into the item's persistent data and returns the same stack. A
     * null value is stored as an empty string. An item with no meta is returned untagged.
     */
    private ItemStack tag(ItemStack item, String action, String value) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
            meta.getPersistentDataContainer().set(valueKey, PersistentDataType.STRING, value == null ? "" : value);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Covers every slot with a gray pane. Each slot gets its own clone so the slots never share
     * one stack.
     */
    private void fill(Inventory inventory) {
        ItemStack filler = ItemFactory.item(Material.GRAY_STAINED_GLASS_PANE, "<dark_gray>", List.of());
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, filler.clone());
    }

    /**
     * Shared lore layout for the pickaxe and backpack buttons: a MENU BUTTON label, one
     * information line and a call to action.
     */
    private ItemStack menuButton(Material material, String display, String information, String action) {
        return ItemFactory.item(
                material,
                display,
                "<dark_gray>MENU BUTTON",
                "",
                "<aqua><bold>INFORMATION",
                "<dark_aqua>| <gray>" + information,
                "",
                "<green><bold>" + action
        );
    }

    /**
     * The three middle rows without their edge columns, 21 slots. A new array is returned on each
     * call.
     */
    private int[] contentSlots() {
        return new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
    }

    private void addCurrencyFlower(Inventory inventory, PlayerProfile profile) {
        // Inventories of three rows or fewer use slot 18; larger ones use slot 49, the middle of
        // the sixth row.
        int slot = inventory.getSize() <= 27 ? 18 : 49;
        addCurrencyFlower(inventory, profile, slot);
    }

    private void addCurrencyFlower(Inventory inventory, PlayerProfile profile, int slot) {
        // Shows the four balances from the profile and is tagged noop, so clicking it does
        // nothing.
        inventory.setItem(slot, tag(ItemFactory.item(Material.SUNFLOWER, "<yellow><bold>Player Balance", "<dark_gray>STATISTICS", "", "<aqua><bold>BALANCE", "<dark_aqua>| <gray>Money: <green>" + Text.integer(profile.getMoney()), "<dark_aqua>| <gray>Tokens: <gold>" + Text.integer(profile.getTokens()), "<dark_aqua>| <gray>Gems: <aqua>" + Text.integer(profile.getGems()), "<dark_aqua>| <gray>Essence: <dark_purple>" + Text.integer(profile.getEssence())), "noop", ""));
    }

    /**
     * Sums the stack sizes of every inventory item that the prison item service reports as type
     * crate with this crate's id, so two stacks of 3 and 5 count as 8.
     */
    private int physicalCrates(Player player, CrateDefinition crate) {
        int amount = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (plugin.getPrisonItemService().type(stack).equals("crate")
                    && plugin.getPrisonItemService().id(stack).equals(crate.id())) {
                amount += stack.getAmount();
            }
        }
        return amount;
    }

    private double backpackPercent(PlayerProfile profile) {
        // A capacity of zero or less returns 0 instead of dividing by it.
        if (profile.getBackpackCapacity() <= 0) return 0D;
        // Capped at 100, so 750 used of 500 shows 100 rather than 150.
        return Math.min(100D, (profile.getBackpackUsed() * 100D) / profile.getBackpackCapacity());
    }

    /**
     * Turns a null or blank active pet slot into "none"; any other id is prettified.
     */
    private String orNone(String value) {
        return value == null || value.isBlank() ? "none" : pretty(value);
    }

    /**
     * Returns the fallback for null, blank or non-numeric text instead of throwing.
     */
    private int parseInt(String value, int fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Every setting uses lime dye; the key and state are not consulted.
     */
    private Material settingMaterial(String key, boolean enabled) {
        return Material.LIME_DYE;
    }

    /**
     * Upgrades with id money, tokens or gems get their own icon; any other id gets an anvil.
     */
    private Material upgradeMaterial(String id) {
        return switch (id) {
            case "money" -> Material.EMERALD;
            case "tokens" -> Material.MAGMA_CREAM;
            case "gems" -> Material.DIAMOND;
            default -> Material.ANVIL;
        };
    }

    /**
     * Known setting keys get a fixed label; any other key is prettified from its id.
     */
    private String settingDisplay(String key) {
        return switch (key) {
            case "autosell" -> "Auto Sell Backpack";
            case "auto_rankup" -> "Auto Rankup";
            case "auto_claim_milestones" -> "Auto Claim Milestones";
            case "auto_deposit_keys" -> "Auto Deposit Keys";
            case "auto_register_pets" -> "Auto Register Pets";
            case "auto_equip_new_pets" -> "Auto Equip New Pets";
            case "auto_claim_overflow" -> "Auto Claim Overflow";
            case "hide_chat_messages" -> "Hide Chat Messages";
            case "rankup_notifications" -> "Rankup Notifications";
            case "enchant_notifications" -> "Enchant Notifications";
            case "enchant_animations" -> "Enchant Animations";
            case "mine_welcome_messages" -> "Mine Welcome Messages";
            case "crate_announcements" -> "Crate Announcements";
            case "speed_enchant" -> "Speed Enchant";
            case "hide_maxed_enchants" -> "Hide Maxed Enchants";
            case "pet_visuals" -> "Pet Visuals";
            case "ability_proc_messages" -> "Ability Proc Messages";
            case "backpack_visibility" -> "Backpack Visibility";
            default -> pretty(key);
        };
    }

    /**
     * Known setting keys get fixed lore; any other key gets a generic one-line description.
     */
    private List<String> settingDescription(String key) {
        return switch (key) {
            case "autosell" -> List.of("<gray>Automatically sells backpack contents", "<gray>when your backpack fills up.");
            case "auto_rankup" -> List.of("<gray>Automatically ranks you up when", "<gray>rank blocks and money are ready.");
            case "auto_claim_milestones" -> List.of("<gray>Automatically claims ready milestones", "<gray>when progress is updated.");
            case "auto_deposit_keys" -> List.of("<gray>Stores new keys directly in /keys", "<gray>instead of giving physical key items.");
            case "auto_register_pets" -> List.of("<gray>Registers new pets directly in /pets", "<gray>instead of giving physical pet heads.");
            case "auto_equip_new_pets" -> List.of("<gray>Equips newly auto-registered pets", "<gray>when Auto Register Pets is enabled.");
            case "auto_claim_overflow" -> List.of("<gray>Tries to move /claim rewards into", "<gray>your inventory when space opens.");
            case "hide_chat_messages" -> List.of("<gray>Hides routine success messages", "<gray>while keeping warnings and errors visible.");
            case "rankup_notifications" -> List.of("<gray>Shows successful rankup messages", "<gray>in chat.");
            case "enchant_notifications" -> List.of("<gray>Shows mining enchant proc messages.");
            case "enchant_animations" -> List.of("<gray>Shows enchant visual feedback.");
            case "mine_welcome_messages" -> List.of("<gray>Shows mine welcome messages after teleport.");
            case "crate_announcements" -> List.of("<gray>Shows crate announcement messages.");
            case "speed_enchant" -> List.of("<gray>Allows the Speed enchant movement effect.");
            case "hide_maxed_enchants" -> List.of("<gray>Hides max-level enchants from the menu.");
            case "pet_visuals" -> List.of("<gray>Shows pet-related visual feedback.");
            case "ability_proc_messages" -> List.of("<gray>Shows ability proc messages.");
            case "backpack_visibility" -> List.of("<gray>Shows backpack status while mining.");
            default -> List.of("<gray>Personal toggle.");
        };
    }

    /**
     * Lowercases, turns underscores into spaces and capitalizes only the first letter, so
     * DIAMOND_ORE becomes "Diamond ore". Null or blank input gives an empty string, which also
     * avoids charAt on an empty string.
     */
    private String pretty(String value) {
        if (value == null || value.isBlank()) return "";
        String text = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
