/*
 * Runs each player command and its menus as a freshly joined player, then checks profile values,
 * chat, the open menu and inventory contents. Most tests call joinSteve first: it fills steve and
 * profile, turns routine chat on and clears the log so checks only see the test's own replies.
 * Menu steps go through click, which advances the host one tick after each click, and item names
 * and lore are read as plain text. Profile fields are set directly to put the player in a known
 * state, and the expected prices follow from before-and-after values.
 */
package ro.nornenix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.standin.PlayerActions;
import org.junit.jupiter.api.Test;

import ro.nornenix.PluginTest;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

/** One test per player command, run as a joined player through the commands and menu clicks. */
class PlayerCommandsTest extends PluginTest {

    private Player steve;
    /**
     * Set by joinSteve; a test that only calls join leaves it null.
     */
    private PlayerProfile profile;

    private Player joinSteve() {
        steve = join("Steve");
        profile = plugin.getProfileService().get(steve).orElseThrow();
        // Routine messages are hidden by default; these tests read them.
        profile.getSettings().put("hide_chat_messages", false);
        steve.clearLogs();
        return steve;
    }

    private void run(String line) {
        assertTrue(host.command(steve, line), line);
    }

    private ItemStack slot(int slot) {
        return steve.getOpenInventory().getTopInventory().getItem(slot);
    }

    private static String name(ItemStack item) {
        // Empty slots and items without meta read as "".
        return item == null || !item.hasItemMeta() ? "" : Text.plain(item.getItemMeta().displayName());
    }

    private static String lore(ItemStack item) {
        // Joins lore lines with newlines so contains can match a single line; the item must have
        // lore.
        return String.join("\n", item.getItemMeta().lore().stream().map(Text::plain).toList());
    }

    private void click(int slot, ClickType type) {
        PlayerActions.click(steve, slot, type);
        // The tick after each click lets effects scheduled for the next tick happen before the
        // assertions.
        host.tick();
    }

    private int count(Material material) {
        // Sums stack sizes over the whole inventory, skipping empty slots.
        return Arrays.stream(steve.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void mineTeleportsToTheRankMineAndListsTheMines() {
        joinSteve();
        run("/mine");
        // At rank A the player lands in the Candy mine at x 4.5, z -104.5.
        assertEquals(4.5, steve.getLocation().getX());
        assertEquals(-104.5, steve.getLocation().getZ());
        assertTrue(chat(steve).contains("Welcome to Candy Mine"), chat(steve));
        run("/mine list");
        assertTrue(chat(steve).contains("Mines:"));
        // Mines above the player's rank are listed with the rank they need.
        assertTrue(chat(steve).contains("- Mario Mine (rank B)"), chat(steve));
        steve.clearLogs();
        // An unknown subcommand is still handled, answering Unknown command.
        run("/mine jump");
        assertTrue(chat(steve).contains("Unknown command."));
    }

    @Test
    void sellPaysForTheBackpackAtTheMinePrices() {
        joinSteve();
        double before = profile.getMoney();
        profile.getBackpack().put(Material.STONE, 10L);
        profile.getBackpack().put(Material.COAL_ORE, 5L);
        run("/sell");
        // Traced: 10 stone at 1.0 and 5 coal ore at 3.0 pay 25 at multiplier x1.
        assertEquals(before + 10 * 1.0 + 5 * 3.0, profile.getMoney(), 1e-9);
        assertTrue(profile.getBackpack().isEmpty());
        assertTrue(chat(steve).contains("Sold 15 blocks for 25 money (x1)"), chat(steve));
        run("/sell");
        assertTrue(chat(steve).contains("You have nothing to sell."));
    }

    @Test
    void claimHandsOutWhatDidNotFit() {
        joinSteve();
        // Fills each free storage slot from 3 to 35 with full dirt stacks so the crates given next
        // cannot fit and are stored for claiming.
        for (int index = 3; index < 36; index++) {
            if (steve.getInventory().getItem(index) == null) {
                steve.getInventory().setItem(index, new ItemStack(Material.DIRT, 64));
            }
        }
        assertTrue(host.console("nornenix item Steve crate vote 2"));
        // The two crates are kept under crate:vote instead of entering the inventory.
        assertEquals(2L, profile.getClaimItems().get("crate:vote"));
        // Freeing one slot is enough because both crates go into it as one stack.
        steve.getInventory().setItem(20, null);
        run("/claim");
        assertEquals(2, Arrays.stream(steve.getInventory().getContents())
                .filter(item -> plugin.getPrisonItemService().type(item).equals("crate")).mapToInt(ItemStack::getAmount).sum());
        assertTrue(profile.getClaimItems().isEmpty());
        assertTrue(chat(steve).contains("Claimed 2 items. Still stored: 0"), chat(steve));
        run("/claim");
        assertTrue(chat(steve).contains("You have nothing to claim."));
    }

    @Test
    void rankupBuysTheNextRankAndMaxReportsWhereItStopped() {
        joinSteve();
        profile.setMoney(10_000);
        profile.setRankBlocks(100);
        // Traced: 10,000 - 9,000 means rank B cost 1,000; the rank-up also raises the mine level
        // to 2 and clears rank blocks.
        run("/rankup");
        assertEquals("B", profile.getRank());
        assertEquals(9_000, profile.getMoney(), 1e-9);
        assertEquals(2, profile.getMineLevel());
        assertEquals(0, profile.getRankBlocks());
        assertTrue(chat(steve).contains("You ranked up to B!"));
        profile.setRankBlocks(250);
        steve.clearLogs();
        // With 250 rank blocks and 9,000 money, max stops at C after paying 5,000, leaving 4,000.
        run("/rankup max");
        assertEquals("C", profile.getRank());
        assertEquals(4_000, profile.getMoney(), 1e-9);
        assertTrue(chat(steve).contains("Ranked up as far as you can, to C."), chat(steve));
    }

    @Test
    void prestigeResetsTheFinalRankForTheCost() {
        joinSteve();
        // The console puts the player at C, the rank prestige starts from.
        assertTrue(host.console("nornenix rank Steve C"));
        profile.setMoney(1_500_000);
        profile.setRankBlocks(40);
        long gems = profile.getGems();
        run("/prestige");
        assertEquals(1, profile.getPrestige());
        assertEquals("A", profile.getRank());
        assertEquals(1, profile.getMineLevel());
        assertEquals(0, profile.getRankBlocks());
        // Prestige took 1,000,000 of the 1,500,000, reset rank to A and mine level to 1, and paid
        // 100 gems.
        assertEquals(500_000, profile.getMoney(), 1e-9);
        assertEquals(gems + 100, profile.getGems());
        assertTrue(chat(steve).contains("You reached prestige 1!"), chat(steve));
    }

    @Test
    void pickaxeEnchantMenuUpgradesShowsDetailAndToggles() {
        joinSteve();
        profile.setMoney(1_000);
        run("/pickaxe");
        assertEquals("enchants", menu(steve));
        assertEquals("Token Miner", name(slot(11)));
        // A left click buys one level: 1,000 - 990 means the first Token Miner level costs 10.
        click(11, ClickType.LEFT);
        assertEquals(1, plugin.getEnchantService().level(profile, "token_miner"));
        assertEquals(990, profile.getMoney(), 1e-9);
        assertTrue(lore(slot(11)).contains("Level: 1/100"), lore(slot(11)));
        // Shift-left opens the detail menu, whose slot 11 buys ten levels at once, taking the
        // level from 1 to 11.
        click(11, ClickType.SHIFT_LEFT);
        assertEquals("enchant-detail", menu(steve));
        click(11, ClickType.LEFT);
        assertEquals(11, plugin.getEnchantService().level(profile, "token_miner"));
        // Slot 16 of the detail menu toggles the enchant, and its name shows the new state.
        click(16, ClickType.LEFT);
        assertFalse(plugin.getEnchantService().isEnabled(profile, "token_miner"));
        assertEquals("Disabled", name(slot(16)));
        assertTrue(chat(steve).contains("Token Miner: OFF"), chat(steve));
        run("/pickaxe");
        // In the main enchant menu a right click toggles the enchant back on.
        click(11, ClickType.RIGHT);
        assertTrue(plugin.getEnchantService().isEnabled(profile, "token_miner"));
    }

    @Test
    void pickaxeMenuAbilitiesButtonOpensTheAbilities() {
        joinSteve();
        run("/settings");
        // Slot 53 of settings opens the pickaxe menu, whose slot 14 opens the abilities.
        click(53, ClickType.LEFT);
        assertEquals("pickaxe", menu(steve));
        assertEquals("Abilities", name(slot(14)));
        click(14, ClickType.LEFT);
        assertEquals("abilities", menu(steve));
        assertEquals("Illusion", name(slot(10)));
        // Slot 10 shows Illusion while slot 11 selects insight.
        click(11, ClickType.LEFT);
        assertEquals("insight", profile.getSelectedAbility());
    }

    @Test
    void backpackSellsAndBuysCapacity() {
        joinSteve();
        profile.getBackpack().put(Material.IRON_ORE, 4L);
        profile.setTokens(1_000);
        double money = profile.getMoney();
        run("/backpack");
        assertEquals("backpack", menu(steve));
        assertEquals("Iron ore", name(slot(10)));
        click(48, ClickType.LEFT);
        // Slot 48 sells the whole backpack: 4 iron ore for 24 means 6 each.
        assertEquals(money + 24, profile.getMoney(), 1e-9);
        assertTrue(profile.getBackpack().isEmpty());
        click(50, ClickType.LEFT);
        assertEquals("backpack-upgrades", menu(steve));
        click(11, ClickType.LEFT);
        // The first capacity upgrade took 250 tokens and raised capacity to 6,000, shown as 6k in
        // the menu and on the backpack item in slot 1.
        assertEquals(6_000, profile.getBackpackCapacity());
        assertEquals(750, profile.getTokens());
        assertTrue(lore(slot(11)).contains("Capacity: 6k"), lore(slot(11)));
        assertTrue(lore(steve.getInventory().getItem(1)).contains("Used: 0/6k"));
    }

    @Test
    void petsShowOwnedPetsAndEquipAndUpgradeThem() {
        joinSteve();
        // Giving a pet at level 2 also equips it in the first normal pet slot.
        assertTrue(host.console("nornenix pet Steve piggy 2"));
        assertEquals(2, profile.getPetLevels().get("piggy"));
        assertEquals("piggy", profile.getActiveNormalPetOne());
        run("/pets");
        assertEquals("pets", menu(steve));
        assertEquals(Material.PLAYER_HEAD, slot(10).getType());
        assertTrue(lore(slot(10)).contains("EQUIPPED"));
        click(10, ClickType.LEFT);
        // Clicking an equipped pet unequips it, leaving an empty id.
        assertEquals("", profile.getActiveNormalPetOne());
        profile.setGems(200);
        // Shift-left upgrades the pet from level 2 to 3 for all 200 gems.
        click(10, ClickType.SHIFT_LEFT);
        assertEquals(3, profile.getPetLevels().get("piggy"));
        assertEquals(0, profile.getGems());
        click(11, ClickType.LEFT);
        assertTrue(chat(steve).contains("You do not own that pet."));
    }

    @Test
    void robotsClaimPaysWhatTheRobotsEarned() {
        joinSteve();
        run("/robots");
        assertEquals("robots", menu(steve));
        click(48, ClickType.LEFT);
        // Claiming with no robots only answers in chat.
        assertTrue(chat(steve).contains("You do not own any robots yet."));
        profile.getRobotLevels().put("miner_bot", 2);
        // Backdating the last claim by ten minutes makes the level-2 miner bot owe 200 money; the
        // tolerance of 1.0 absorbs the time the test itself takes.
        profile.setRobotLastClaimMillis(System.currentTimeMillis() - 10 * 60_000L);
        double money = profile.getMoney();
        run("/robots");
        assertTrue(lore(slot(10)).contains("Level: 2/100"));
        click(48, ClickType.LEFT);
        assertEquals(money + 200, profile.getMoney(), 1.0);
        assertTrue(chat(steve).contains("Claimed robot rewards: 200 money"), chat(steve));
        assertTrue(lore(slot(10)).contains("Pending: 0"), lore(slot(10)));
        profile.setRobotLastClaimMillis(System.currentTimeMillis() - 10 * 60_000L);
        assertTrue(host.console("nornenix item Steve robot miner_bot 1"));
        // Uses the item in hotbar slot 4; the cancelled use event and the level rising from 2 to 3
        // show the robot item was applied.
        PlayerActions.hold(steve, 4);
        assertTrue(PlayerActions.use(steve, false).isCancelled());
        assertEquals(3, profile.getRobotLevels().get("miner_bot"));
        run("/robots");
        click(48, ClickType.LEFT);
        // Two ten-minute periods paid 400 in total, so the second period was paid at the level-2
        // amount, not at level 3.
        assertEquals(money + 400, profile.getMoney(), 1.0, "the new level earns nothing for the time before it");
    }

    @Test
    void cratesPreviewTheRewardPools() {
        joinSteve();
        assertTrue(host.console("nornenix item Steve crate rare 3"));
        run("/crates");
        assertEquals("crates", menu(steve));
        assertEquals("Rare", name(slot(12)));
        // The crate lore counts the physical crates held and lists the reward pool entries.
        assertTrue(lore(slot(12)).contains("Owned physical crates: 3"), lore(slot(12)));
        assertTrue(lore(slot(12)).contains("Rare robot: 10"));
        click(12, ClickType.LEFT);
        // Clicking a crate in the menu only explains how to open one.
        assertTrue(chat(steve).contains("Right-click a crate in your inventory to open it."));
    }

    @Test
    void keysListsTheDepositedKeys() {
        // Only join is called, so hide_chat_messages keeps its default, yet the keys reply still
        // reaches chat.
        steve = join("Steve");
        run("/keys");
        assertTrue(chat(steve).contains("Your keys: vote=1"), chat(steve));
    }

    @Test
    void milestonesClaimOneAndClaimAllReady() {
        joinSteve();
        profile.setTotalPhysicalBlocks(500);
        profile.setMineLevel(2);
        profile.setPickaxeLevel(5);
        long tokens = profile.getTokens();
        run("/milestones");
        assertEquals("milestones", menu(steve));
        // These three values make three milestones ready: 500 blocks, mine level 2 and pickaxe
        // level 5.
        assertTrue(lore(slot(4)).contains("Ready rewards: 3"), lore(slot(4)));
        click(10, ClickType.LEFT);
        assertTrue(profile.getClaimedMilestones().contains("blocks_500"));
        assertEquals(tokens + 100, profile.getTokens());
        // blocks_500 pays 100 tokens and four iron ingots into the inventory, and its slot turns
        // into a lime pane once claimed.
        assertEquals(4, count(Material.IRON_INGOT));
        assertEquals(Material.LIME_STAINED_GLASS_PANE, slot(10).getType());
        // Slot 48 claims every ready milestone; reach_rank_c stays unclaimed because the rank is
        // still A.
        click(48, ClickType.LEFT);
        assertTrue(profile.getClaimedMilestones().containsAll(java.util.List.of("mine_level_2", "pickaxe_level_5")));
        assertFalse(profile.getClaimedMilestones().contains("reach_rank_c"));
        assertTrue(lore(slot(4)).contains("Ready rewards: 0"));
        click(13, ClickType.LEFT);
        assertTrue(chat(steve).contains("That milestone is not ready or already claimed."));
    }

    @Test
    void settingsShowAndToggleAbilityProcMessages() {
        joinSteve();
        run("/settings");
        assertEquals("settings", menu(steve));
        int found = -1;
        // Scans all 54 slots because the test does not fix where the entry sits.
        for (int index = 0; index < 54; index++) {
            if (name(slot(index)).startsWith("Ability Proc Messages")) {
                found = index;
            }
        }
        assertTrue(found >= 0, "Ability Proc Messages is listed");
        assertEquals("Ability Proc Messages: ON", name(slot(found)));
        click(found, ClickType.LEFT);
        // A false result even with true passed as the default shows the click stored false.
        assertFalse(profile.setting("ability_proc_messages", true));
        assertEquals("Ability Proc Messages: OFF", name(slot(found)));
        assertTrue(chat(steve).contains("Ability Proc Messages: disabled"), chat(steve));
    }

    @Test
    void armorCraftsFromShardsAndShardsUpgradeThePiece() {
        joinSteve();
        assertTrue(host.console("nornenix item Steve shard iron 184"));
        assertEquals(184, count(Material.AMETHYST_SHARD));
        run("/armor");
        assertEquals("armor", menu(steve));
        assertEquals("Craft Helmet", name(slot(1)));
        click(1, ClickType.LEFT);
        // Crafting the helmet used 160 shards, leaving 24.
        assertEquals(24, count(Material.AMETHYST_SHARD));
        assertEquals(1, count(Material.IRON_HELMET));
        // Closing the menu makes the next clicks land in the player's own inventory view,
        // addressed by raw slot.
        steve.closeInventory();
        int shardSlot = -1;
        int helmetSlot = -1;
        for (int index = 0; index < 36; index++) {
            ItemStack item = steve.getInventory().getItem(index);
            if (item != null && item.getType() == Material.AMETHYST_SHARD) shardSlot = index;
            if (item != null && item.getType() == Material.IRON_HELMET) helmetSlot = index;
        }
        click(rawSlot(shardSlot), ClickType.LEFT);
        // The first click picks up the whole 24-shard stack.
        assertEquals(24, steve.getItemOnCursor().getAmount());
        click(rawSlot(helmetSlot), ClickType.LEFT);
        ItemStack helmet = steve.getInventory().getItem(helmetSlot);
        // Dropping the shards onto the helmet raised it to level 2 and used all 24 on the cursor.
        assertEquals(2, plugin.getPrisonItemService().level(helmet));
        assertTrue(steve.getItemOnCursor().isEmpty());
        assertTrue(chat(steve).contains("Upgraded armor to level 2."), chat(steve));
    }

    /** The raw slot of an inventory slot in the player's own view. */
    private static int rawSlot(int slot) {
        // Hotbar slots 0 to 8 sit at raw 36 to 44 in the player's view, so hotbar slot 3 maps to
        // 39 while storage slot 20 stays 20.
        return slot < 9 ? slot + 36 : slot;
    }

    @Test
    void tutorialOpensTheGuide() {
        joinSteve();
        run("/tutorial");
        // The guide is opened as a written book and recorded in the book log.
        assertEquals(1, steve.bookLog().size());
        BookMeta book = (BookMeta) steve.bookLog().getFirst().getItemMeta();
        assertNotNull(book);
        assertEquals("Ultra Prison Guide", Text.plain(book.title()));
        assertEquals(9, book.getPageCount());
    }
}
