/*
 * Breaks blocks as a joined player and checks how breaks are handled inside the candy mine, at its
 * protected walls and nearby, and outside every mine, where breaking stays vanilla. miner must run
 * first: it joins the player, resets candy and waits up to 20 ticks for the refill, so each test
 * starts from a full 10 by 10 by 10 region of 1,000 blocks. Checks read profile counters and the
 * backpack, inventory stacks, the break and damage events returned by PlayerActions, and block
 * types in the world.
 */
package ro.nornenix.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.PlayerActions;
import org.junit.jupiter.api.Test;

import ro.nornenix.PluginTest;
import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

/** Breaking blocks: in the rank's mine (candy: x 0..9, y 60..69, z -100..-91), around it and outside every mine. */
class MiningTest extends PluginTest {
    /**
     * Set by miner; used to check and drive resets.
     */
    private Mine candy;

    /** Steve with a loaded profile and the candy mine freshly filled. */
    private Player miner() {
        Player steve = join("Steve");
        candy = plugin.getMineService().mine("candy").orElseThrow();
        host.console("nornenix mine reset candy");
        // Waiting keeps breaks from racing the refill; the 20-tick limit fails the test instead of
        // hanging.
        assertTrue(host.tickUntil(() -> !candy.isResetting(), 20), "mine refills");
        return steve;
    }

    private Block block(int x, int y, int z) {
        return host.server().getWorld("world").getBlockAt(x, y, z);
    }

    /** Sets a block, breaks it as the player and tells whether the break went through. */
    private boolean breaks(Player player, Material type, int x, int y, int z) {
        block(x, y, z).setType(type);
        boolean broken = PlayerActions.breakBlock(player, x, y, z).broken();
        // A refused break must leave the block, an allowed one must turn it to air.
        assertEquals(broken, block(x, y, z).getType().isAir(), "block state follows the event");
        return broken;
    }

    private int count(Player player, Predicate<ItemStack> filter) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && filter.test(item)) count += item.getAmount();
        }
        return count;
    }

    private long nonAir() {
        long count = 0;
        // Covers exactly the candy region, so a full mine counts 1,000.
        for (int x = 0; x <= 9; x++) for (int y = 60; y <= 69; y++) for (int z = -100; z <= -91; z++) {
            if (!block(x, y, z).getType().isAir()) count++;
        }
        return count;
    }

    @Test
    void minedBlockGoesToBackpackWithXpAndNoVanillaDrop() {
        Player steve = miner();
        PlayerProfile profile = profile(steve);
        Material type = block(4, 65, -95).getType();
        PlayerActions.BlockBreak broken = PlayerActions.breakBlock(steve, 4, 65, -95);
        assertTrue(broken.broken());
        // The block goes to the backpack instead of dropping: no items, no xp, no dropped
        // entities, and the pickaxe damage event is cancelled.
        assertFalse(broken.event().isDropItems());
        assertEquals(0, broken.event().getExpToDrop());
        assertTrue(broken.damage().isCancelled(), "the pickaxe takes no damage");
        assertTrue(steve.getWorld().getDroppedItems().isEmpty());
        assertEquals(Map.of(type, 1L), profile.getBackpack());
        assertEquals(1L, profile.getTotalPhysicalBlocks());
        assertEquals(1L, profile.getRankBlocks());
        // One break adds one to the physical and rank block counts and 1.0 pickaxe xp.
        assertEquals(1.0, profile.getPickaxeXp());
        ItemStack pickaxe = steve.getInventory().getItem(0);
        assertTrue(pickaxe.getItemMeta().lore().stream().map(Text::plain).anyMatch(line -> line.equals("Blocks: 1")), "pickaxe lore refreshed");
        assertTrue(steve.getInventory().getItem(1).getItemMeta().lore().stream().map(Text::plain).anyMatch(line -> line.contains("Used: 1/5k")), "backpack item refreshed");
    }

    @Test
    void breakRollsEnchantsShardsPetBlocksAndDrops() throws IOException {
        Player steve = miner();
        // A chance of 2.0 is above 1, so every break drops a shard, which makes the shard count
        // equal the break count.
        editConfig("armor.yml", Map.of("tiers.iron.shard-drop-chance", 2.0));
        host.console("nornenix pet Steve golem");
        PlayerProfile profile = profile(steve);
        // Auto rank-up is off so money spent on ranking up cannot hide the casher's payout.
        profile.getSettings().put("auto_rankup", false);
        profile.getEnchantLevels().put("gem_finder", 100);
        profile.getAbilityLevels().put("backpack_casher", 60);
        double money = profile.getMoney();
        int breaks = 0;
        // Enchants and the casher roll by chance (25% and 3% a block): break until both have paid.
        for (int x = 0; x <= 9 && (profile.getGems() == 0 || profile.getMoney() == money); x++) {
            for (int z = -100; z <= -91 && (profile.getGems() == 0 || profile.getMoney() == money); z++) {
                for (int y = 69; y >= 60 && (profile.getGems() == 0 || profile.getMoney() == money); y--) {
                    PlayerActions.breakBlock(steve, x, y, z);
                    breaks++;
                }
            }
        }
        assertTrue(profile.getGems() > 0, "gem finder procs");
        assertTrue(profile.getMoney() > money, "casher pays");
        assertEquals(breaks, profile.getTotalVirtualBlocks(), "golem adds a virtual block per break");
        // The backpack grows by two per break: the mined block plus the golem's virtual block.
        assertEquals(2L * breaks, profile.getBackpackUsed());
        assertEquals(breaks, count(steve, item -> plugin.getPrisonItemService().type(item).equals("armor_shard")),
                "a shard for each break at a certain chance");
    }

    @Test
    void breakClaimsReadyMilestoneAndAutoRanksUp() {
        Player steve = miner();
        PlayerProfile profile = profile(steve);
        // 499 blocks plus this break reaches the 500-block milestone.
        profile.addPhysicalBlocks(499);
        // 1,000 money lets the automatic rank-up to B go through on the same break.
        host.console("nornenix currency Steve money set 1000");
        assertTrue(PlayerActions.breakBlock(steve, 0, 69, -100).broken());
        assertTrue(profile.getClaimedMilestones().contains("blocks_500"));
        assertEquals(4, count(steve, item -> item.getType() == Material.IRON_INGOT), "milestone reward");
        assertEquals("B", profile.getRank());
        assertEquals(2, profile.getMineLevel());
        assertEquals(0L, profile.getRankBlocks());
    }

    @Test
    void mineResetsOnceTheCounterReachesTheThreshold() {
        Player steve = miner();
        // The player stands inside the mine so the reset has someone to lift out.
        steve.teleport(new Location(steve.getWorld(), 4.5, 65, -95.5));
        // 798 plus this break is 799 mined, leaving 201, one above the 20% mark of 200.
        candy.addMined(798);
        PlayerActions.breakBlock(steve, 0, 69, -100);
        assertFalse(candy.isResetting(), "201 of 1000 left at 20%");
        PlayerActions.breakBlock(steve, 1, 69, -100);
        assertTrue(candy.isResetting(), "200 left: reset");
        // Lifted to y 71, above the mine's top layer at 69.
        assertEquals(71.0, steve.getLocation().getY(), "players inside are lifted out");
        assertTrue(host.tickUntil(() -> !candy.isResetting(), 20));
        assertEquals(1000L, nonAir());
        assertFalse(candy.shouldReset(), "counter cleared");
    }

    @Test
    void resetThresholdsRoundDownTheBlocksAllowedToRemain() {
        Player steve = miner();
        // A 3 by 3 by 3 mine of 27 blocks at 20.0 percent: 27 * 0.2 = 5.4, rounded down to 5
        // blocks allowed to remain.
        Mine small = new Mine("t", "t", "world", 0, 0, 0, 2, 2, 2, -1, -1, -1, 3, 2, 3, 0, 0, 0, 0, 0, 20.0, "A", 1, Map.of(Material.STONE, 1), Map.of());
        small.addMined(21);
        assertFalse(small.shouldReset(), "6 of 27 left is more than 20%");
        small.addMined(1);
        assertTrue(small.shouldReset(), "5 of 27 left");
        // At 0.0 no block may remain, so only the 27th mined block triggers a reset.
        Mine full = new Mine("f", "f", "world", 0, 0, 0, 2, 2, 2, -1, -1, -1, 3, 2, 3, 0, 0, 0, 0, 0, 0.0, "A", 1, Map.of(Material.STONE, 1), Map.of());
        full.addMined(26);
        assertFalse(full.shouldReset(), "0% waits for the last block");
        full.addMined(1);
        assertTrue(full.shouldReset());

        // The world scan (run before /mine teleports): blocks removed some other way count too.
        int left = 0;
        for (int x = 0; x <= 9; x++) for (int y = 60; y <= 69; y++) for (int z = -100; z <= -91; z++) {
            // Keeps the first 201 blocks in loop order and clears the rest directly, bypassing the
            // mined counter.
            if (left++ >= 201) block(x, y, z).setType(Material.AIR);
        }
        host.command(steve, "/mine");
        assertFalse(candy.isResetting(), "201 left");
        // This is the first block in loop order, one of those kept, so clearing it leaves 200.
        block(0, 60, -100).setType(Material.AIR);
        host.command(steve, "/mine");
        assertTrue(candy.isResetting(), "200 left");
    }

    @Test
    void protectedStructureIsKeptAndBreaksOutsideMinesAreVanilla() {
        Player steve = miner();
        assertFalse(breaks(steve, Material.STONE, -1, 60, -95), "mine wall");
        // A refused break in a protected spot shows this action-bar message.
        assertEquals("Only the blocks inside the prison mine can be broken.", steve.lastActionBar());
        assertFalse(breaks(steve, Material.BEDROCK, 170, 62, 169), "demo bedrock box");
        block(500, 64, 500).setType(Material.STONE);
        // Far from any mine the break keeps its drop and nothing enters the backpack.
        PlayerActions.BlockBreak vanilla = PlayerActions.breakBlock(steve, 500, 64, 500);
        assertTrue(vanilla.broken());
        assertTrue(vanilla.event().isDropItems());
        assertEquals(Material.STONE, steve.getWorld().getDroppedItems().getFirst().getItemStack().getType());
        assertEquals(0L, profile(steve).getBackpackUsed());
    }

    @Test
    void protectedBlockRules() {
        Player steve = miner();
        // One block past the mine in x, y and z is still part of the protected shell.
        assertFalse(breaks(steve, Material.BEDROCK, 10, 59, -90), "shell corner");
        assertFalse(breaks(steve, Material.STONE, 8, 61, -109), "spawn pad corner");
        // One block further in x is no longer protected.
        assertTrue(breaks(steve, Material.STONE, 11, 59, -90), "past the shell");
        assertTrue(breaks(steve, Material.STONE, 4, 70, -95), "the protection ends at the mine's top");
        assertTrue(breaks(steve, Material.STONE, 4, 62, -105), "above the spawn pad");
        assertTrue(breaks(steve, Material.STONE, 172, 63, 171), "inside the demo mine box");
        host.server().createWorld("other");
        Block elsewhere = host.server().getWorld("other").getBlockAt(-1, 60, -95);
        elsewhere.setType(Material.STONE);
        // Protection is tied to the mine's world: the same coordinates elsewhere break freely and
        // feed no backpack.
        assertTrue(PlayerActions.breakBlock(steve, elsewhere).broken(), "same spot in another world");
        assertEquals(0L, profile(steve).getBackpackUsed());
    }

    @Test
    void breakInMineNeedsThePickaxeAndAccess() {
        Player steve = miner();
        PlayerActions.hold(steve, 3);
        // Slot 3 holds a book, and only the pickaxe may mine.
        assertFalse(PlayerActions.breakBlock(steve, 4, 65, -95).broken(), "book in hand");
        PlayerActions.hold(steve, 0);
        block(104, 65, -95).setType(Material.GOLD_ORE);
        // The Mario mine at x 104 needs rank B, which the player at rank A lacks.
        assertFalse(PlayerActions.breakBlock(steve, 104, 65, -95).broken(), "mario needs rank B");
        assertTrue(PlayerActions.breakBlock(steve, 4, 65, -95).broken());
        assertEquals(1L, profile(steve).getBackpackUsed());
    }

    @Test
    void activeAbilityAddsBlocksOnEachBreak() {
        Player steve = miner();
        PlayerProfile profile = profile(steve);
        host.command(steve, "/settings");
        // Settings slot 53 opens the pickaxe menu, slot 14 the abilities, and slot 12 selects
        // summon; a right click on it then activates it.
        PlayerActions.click(steve, 53, ClickType.LEFT);
        PlayerActions.click(steve, 14, ClickType.LEFT);
        PlayerActions.click(steve, 12, ClickType.LEFT);
        assertEquals("summon", profile.getSelectedAbility());
        PlayerActions.click(steve, 12, ClickType.RIGHT);
        // Activation puts the ability's cooldown in the future.
        assertTrue(profile.getCooldowns().getOrDefault("ability:summon", 0L) > System.currentTimeMillis(), "activated");
        long before = profile.getBackpackUsed();
        long virtual = profile.getTotalVirtualBlocks();
        PlayerActions.breakBlock(steve, 4, 65, -95);
        // With summon active, each break also adds one virtual block.
        assertEquals(before + 2, profile.getBackpackUsed(), "the block and one summoned block");
        assertEquals(virtual + 1, profile.getTotalVirtualBlocks());
    }
}
