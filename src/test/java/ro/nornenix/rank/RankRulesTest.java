/*
 * Runs player commands and block breaks for one joined player and checks the chat replies and
 * profile values behind ranking up, prestige, selling, the backpack and enchant purchases. Before
 * each test the player joins, the hide_chat_messages setting is turned off and the log is cleared;
 * run clears it again, asserts the command was handled and returns only that command's chat.
 */
package ro.nornenix.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerActions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ro.nornenix.PluginTest;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

/** The rules under the player commands: rank, sell, backpack and enchant costs and limits. */
class RankRulesTest extends PluginTest {

    /**
     * Set again for each test by joinSteve; the tests change the profile object the plugin works
     * on, so values set here are what the commands see.
     */
    private Player steve;
    private PlayerProfile profile;

    @BeforeEach
    void joinSteve() {
        steve = join("Steve");
        profile = plugin.getProfileService().get(steve).orElseThrow();
        // Turning hide_chat_messages off lets the replies checked below reach the chat log.
        profile.getSettings().put("hide_chat_messages", false);
        steve.clearLogs();
    }

    private String run(String line) {
        steve.clearLogs();
        assertTrue(host.command(steve, line), line);
        return chat(steve);
    }

    @Test
    void rankupNeedsBlocksThenMoneyAndStopsAtTheFinalRank() {
        profile.setMoney(10_000);
        // Enough money but 0 of 100 blocks: the block requirement is reported first and nothing is
        // charged.
        assertTrue(run("/rankup").contains("Mine more blocks first: 0/100"));
        assertEquals("A", profile.getRank());
        assertEquals(10_000, profile.getMoney(), 1e-9);

        profile.setRankBlocks(100);
        profile.setMoney(999);
        // rankup max with 999 of the 1000 needed is refused outright and reports no partial climb.
        String refused = run("/rankup max");
        assertTrue(refused.contains("You need 1k money, you have 999."), refused);
        assertFalse(refused.contains("as far as you can"));
        assertEquals("A", profile.getRank());
        assertEquals(100, profile.getRankBlocks());
        assertEquals(999, profile.getMoney(), 1e-9);

        // Prestige is refused below the final rank, which the later rankup reply shows to be C.
        assertTrue(run("/prestige").contains("/prestige is only open there"));
        assertEquals(0, profile.getPrestige());

        assertTrue(host.console("nornenix rank Steve C"));
        profile.setMoney(500_000);
        assertTrue(run("/rankup").contains("/rankup ends at the final rank"));
        // The amounts are shown shortened: 1m for 1,000,000 and 500k for 500,000.
        assertTrue(run("/prestige").contains("You need 1m money, you have 500k."));
        assertEquals("C", profile.getRank());
        assertEquals(0, profile.getPrestige());
        assertEquals(500_000, profile.getMoney(), 1e-9);
    }

    @Test
    void sellMultipliersCompoundAndTheMineStoodInSetsThePrices() {
        profile.setPrestige(2);
        assertTrue(host.console("nornenix pet Steve piggy 10"));
        assertTrue(host.command(steve, "/gang create Miners"));
        profile.setMoney(0);
        profile.getBackpack().put(Material.STONE, 100L);
        assertTrue(host.console("nornenix item Steve mineblock coal_ore 10"));
        // The sale also takes the 10 coal ore items from the inventory; the expected total works
        // out to 130 x 1.2 x 1.1 x 1.35 = 231.66.
        String sold = run("/sell");
        // prestige 1.2 x piggy 1.1 x candy gang world 1.35, on 100 x 1 + 10 x 3
        assertEquals(130 * 1.2 * 1.1 * 1.35, profile.getMoney(), 1e-6);
        assertTrue(sold.contains("Sold 110 blocks"), sold);
        assertFalse(steve.getInventory().contains(Material.COAL_ORE));

        profile.setMoney(0);
        profile.setPrestige(0);
        assertTrue(host.command(steve, "/gang disband"));
        assertTrue(host.command(steve, "/pets"));
        // With prestige 0, no gang and the pets menu clicked, the expected 20 is 10 andesite plus
        // 10 stone at 1 each, priced by the mine at the new position.
        PlayerActions.click(steve, 10, ClickType.LEFT);
        profile.getBackpack().put(Material.ANDESITE, 10L);
        profile.getBackpack().put(Material.STONE, 10L);
        PlayerActions.move(steve, 104.5, 61, -95.5);
        run("/sell");
        assertEquals(20, profile.getMoney(), 1e-9);
    }

    @Test
    void aFullBackpackAutosellsOrOverflowsIntoTheInventory() {
        // Capacity 1 already filled by one coal ore, so the next block cannot enter the backpack.
        profile.setBackpackCapacity(1);
        profile.getBackpack().put(Material.COAL_ORE, 1L);
        profile.setMoney(0);
        profile.getSettings().put("autosell", false);
        steve.getWorld().getBlockAt(0, 60, -100).setType(Material.STONE);
        assertTrue(PlayerActions.breakBlock(steve, 0, 60, -100).broken());
        assertEquals(1L, profile.getBackpackUsed());
        // With autosell off the mined stone goes to the inventory as a mine-block item.
        ItemStack overflow = steve.getInventory().getItem(steve.getInventory().first(Material.STONE));
        assertEquals(Material.STONE, plugin.getPrisonItemService().mineBlockMaterial(overflow));
        assertTrue(chat(steve).contains("Your backpack is full."), chat(steve));
        // The overflowed block still counts as a physical block mined.
        assertEquals(1, profile.getTotalPhysicalBlocks());

        profile.getSettings().put("autosell", true);
        steve.getWorld().getBlockAt(1, 60, -100).setType(Material.IRON_ORE);
        PlayerActions.breakBlock(steve, 1, 60, -100);
        // With autosell on the full backpack is sold, the coal ore bringing 3, and the iron ore
        // then fits, so used stays at 1.
        assertEquals(3, profile.getMoney(), 1e-9);
        assertEquals(1L, profile.getBackpack().get(Material.IRON_ORE));
        assertEquals(1L, profile.getBackpackUsed());
    }

    @Test
    void enchantUpgradesCostTheirCurrencyUpToTheMaxLevel() {
        profile.setTokens(5);
        assertTrue(host.command(steve, "/pickaxe"));
        // gem_finder is the second enchant and is bought with tokens
        PlayerActions.click(steve, 12, ClickType.LEFT);
        // With 5 tokens the 10-token first level is refused and nothing changes.
        assertTrue(chat(steve).contains("You need 10 tokens for Gem Finder."), chat(steve));
        assertEquals(0, plugin.getEnchantService().level(profile, "gem_finder"));
        assertEquals(5, profile.getTokens());

        profile.setTokens(25);
        PlayerActions.click(steve, 12, ClickType.SHIFT_LEFT);
        // +10 buys only what the balance covers: 10 + 10.5, not 11.03 more
        PlayerActions.click(steve, 11, ClickType.LEFT);
        assertEquals(2, plugin.getEnchantService().level(profile, "gem_finder"));
        // The two levels bought leave 4 of the 25 tokens.
        assertEquals(4, profile.getTokens());

        profile.getEnchantLevels().put("gem_finder", 95);
        profile.setTokens(1_000_000);
        // From level 95, +10 stops at the cap of 100.
        PlayerActions.click(steve, 11, ClickType.LEFT);
        assertEquals(100, plugin.getEnchantService().level(profile, "gem_finder"));
        long left = profile.getTokens();
        steve.clearLogs();
        // Raw slot 10 buys a single level; at max it is refused without charging.
        PlayerActions.click(steve, 10, ClickType.LEFT);
        assertTrue(chat(steve).contains("Gem Finder is already at max level."), chat(steve));
        assertEquals(left, profile.getTokens());
        assertTrue(host.command(steve, "/pickaxe"));
        // hide_maxed_enchants is on by default: Key Finder moves up into Gem Finder's slot
        assertEquals("Key Finder", Text.plain(steve.getOpenInventory().getTopInventory().getItem(12).getItemMeta().displayName()));
    }
}
