/*
 * Drives the plugin's player listeners through simulated joins, quits, item uses, clicks, drags,
 * drops, deaths and moves on the test host, then checks the effect on the profile, inventory, open
 * menu and potion effects. Each test starts from a fresh join through the inherited helpers. The
 * private helpers put an item in a hotbar slot and use it, check that the pickaxe, backpack and
 * pets items hold slots 0 to 2, and count guide books. Some checks need host ticks to pass first,
 * because work such as giving locked items back happens after the event.
 */
package ro.nornenix.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.standin.PlayerActions;
import org.junit.jupiter.api.Test;

import ro.nornenix.PluginTest;
import ro.nornenix.item.PrisonItemService;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

/** Joining and quitting, right-clicks, the locked hotbar items, menu clicks and the mine lift. */
class PlayerEventsTest extends PluginTest {

    /**
     * Shorthand for the plugin's prison item service, which builds the test items and reads an
     * item's prison id.
     */
    private PrisonItemService items() {
        return plugin.getPrisonItemService();
    }

    /** The type of the open menu, or null when no menu is open. */
    /** Puts the item into hotbar slot 4, right-clicks with it and returns what is left in the hand. */
    private ItemStack use(Player player, ItemStack item) {
        // Slot 4 lies outside the three locked slots, so the item can go there without displacing
        // the pickaxe, backpack or pets item.
        player.getInventory().setItem(4, item);
        PlayerActions.hold(player, 4);
        // A handled use cancels the interact event; the message names the item so a failing check
        // shows which one was not handled.
        assertTrue(PlayerActions.use(player, false).isCancelled(), "handled: " + item);
        // Read back after the use, so a consumed one-item stack gives null while an item that is
        // kept, such as shards, keeps its amount.
        return player.getInventory().getItem(4);
    }

    /** Whether the three locked items sit in slots 0-2. */
    private boolean lockedItemsInPlace(Player player) {
        // All three must match: the pickaxe is recognised by the pickaxe service's tag, the other
        // two by their prison item id.
        return plugin.getPickaxeService().isTaggedPickaxe(player.getInventory().getItem(0))
                && items().id(player.getInventory().getItem(1)).equals("backpack")
                && items().id(player.getInventory().getItem(2)).equals("pets");
    }

    private int books(Player player) {
        int books = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            // Counts each matching stack once whatever its amount, and skips empty slots and
            // written books with any other plain title.
            if (item != null && item.getItemMeta() instanceof BookMeta book && Text.plain(book.title()).equals("Ultra Prison Guide")) books++;
        }
        return books;
    }

    @Test
    void firstJoinGivesRewardsBookAndLockedItemsOnce() {
        Player steve = join("Steve");
        PlayerProfile profile = profile(steve);
        // First-join state read from the profile: 100 money, 50 tokens, starting rank A and a
        // 5000-block backpack.
        assertEquals(100.0, profile.getMoney());
        assertEquals(50L, profile.getTokens());
        assertEquals(1L, profile.getKeys().get("vote"), "the key is deposited");
        assertTrue(chat(steve).contains("Welcome! Use /mine to start mining."));
        assertTrue(lockedItemsInPlace(steve));
        assertEquals(1, books(steve));
        assertEquals("A", profile.getRank());
        assertEquals(5000, profile.getBackpackCapacity());

        // Money is changed after the first join so the rejoin can tell a saved profile (777) from
        // one that got the reward again (100).
        host.console("nornenix currency Steve money set 777");
        host.quit(steve);
        // Quitting unloads the profile from the service, so the next join has to load it from
        // storage.
        assertTrue(plugin.getProfileService().get(steve).isEmpty());
        Player again = join("Steve");
        assertEquals(777.0, profile(again).getMoney(), "saved on quit, no second reward");
        // The rejoin still ends with exactly one guide book and the locked items, so nothing is
        // given a second time.
        assertEquals(1, books(again));
        assertTrue(lockedItemsInPlace(again));
    }

    @Test
    void quitBeforeTheProfileLoadsLeavesNoProfile() {
        // The player quits before the load is awaited; two ticks then run so any work scheduled on
        // completion has happened before the checks.
        Player alex = host.join("Alex");
        host.quit(alex);
        plugin.getStorageService().loadProfile(alex.getUniqueId(), "Alex").join();
        host.tick(2);
        assertTrue(plugin.getProfileService().get(alex).isEmpty());
        assertNull(alex.getInventory().getItem(0), "no items go to the offline player");
    }

    @Test
    void rightClickUsesEveryPrisonItem() {
        Player steve = join("Steve");
        PlayerProfile profile = profile(steve);
        // Slots 1 and 2 hold the backpack and pets items from the first join, so using them opens
        // those menus.
        PlayerActions.hold(steve, 1);
        assertTrue(PlayerActions.use(steve, false).isCancelled());
        assertEquals("backpack", menu(steve));
        PlayerActions.hold(steve, 2);
        PlayerActions.use(steve, false);
        assertEquals("pets", menu(steve));

        // Each use below is checked by the profile change it makes; a null return shows the
        // one-item stack was used up.
        assertNull(use(steve, items().keyItem("rare", 3)));
        assertEquals(3L, profile.getKeys().get("rare"));
        assertNull(use(steve, items().crateItem(plugin.getCrateService().crate("vote").orElseThrow(), 1)));
        // Either balance rising above the first-join 100 money or 50 tokens counts as the crate
        // paying out.
        assertTrue(profile.getMoney() > 100 || profile.getTokens() > 50, "vote crate reward");
        assertNull(use(steve, items().petItem(plugin.getPetService().pet("gem_fox").orElseThrow(), 2, 1)));
        assertEquals(2, profile.getPetLevels().get("gem_fox"));
        assertTrue(List.of(profile.getActiveNormalPetOne(), profile.getActiveNormalPetTwo()).contains("gem_fox"), "equipped");
        assertNull(use(steve, items().robotItem(plugin.getRobotService().robot("token_bot").orElseThrow(), 3, 1)));
        assertEquals(3, profile.getRobotLevels().get("token_bot"));
        assertNull(use(steve, items().petEggItem("epic", 1)));
        assertEquals(1, profile.getPetLevels().get("mole"), "the one epic pet hatched");
        assertNull(use(steve, items().boosterItem("gems", 40, 600, 1)));
        // A booster of 40 gives a gems multiplier of 1.4, that is 1 + 40 / 100.
        assertEquals(1.4, items().currencyMultiplier(profile, "gems"), 1e-9);
        assertNull(use(steve, items().perkTicketItem("epic", 1)));
        // A perk ticket adds exactly one ability key with the perk_ prefix.
        assertEquals(1, profile.getAbilityLevels().keySet().stream().filter(key -> key.startsWith("perk_")).count());
        assertNull(use(steve, items().attachmentBoxItem("common", 1)));
        assertNull(use(steve, items().attachmentItem("gem_lens", 1)));
        assertTrue(profile.getAbilityLevels().getOrDefault("attachment_gem_lens", 0) >= 1);
        // The box and the lens together give two attachment levels; the box's pick may be another
        // attachment or the lens again, so only the sum is exact.
        assertEquals(2, profile.getAbilityLevels().keySet().stream().filter(key -> key.startsWith("attachment_")).mapToInt(profile.getAbilityLevels()::get).sum());
        assertNull(use(steve, items().backpackUpgradeItem("capacity", 2, 1)));
        // The capacity upgrade takes the backpack from the starting 5000 to 10000.
        assertEquals(10000, profile.getBackpackCapacity());
        // Shards are not consumed here: all 5 stay in the hand and the armor menu opens instead.
        ItemStack shard = use(steve, items().shardItem(plugin.getArmorService().tier("iron").orElseThrow(), 5));
        assertEquals(5, shard.getAmount(), "shards stay while the armor is not complete");
        assertEquals("armor", menu(steve));
    }

    @Test
    void pickaxeRightClickOpensEnchantsOrActivatesTheAbilityWhenSneaking() {
        Player steve = join("Steve");
        // Slot 0 holds the pickaxe; a use without sneaking opens the enchants menu.
        PlayerActions.hold(steve, 0);
        assertTrue(PlayerActions.use(steve, false).isCancelled());
        assertEquals("enchants", menu(steve));
        steve.closeInventory();
        // The second argument of use makes the player sneak; that use opens no menu and puts the
        // illusion ability on a cooldown ending in the future.
        assertTrue(PlayerActions.use(steve, true).isCancelled());
        assertNull(menu(steve));
        assertTrue(profile(steve).getCooldowns().getOrDefault("ability:illusion", 0L) > System.currentTimeMillis());
        assertEquals("Illusion active for 20s", steve.lastActionBar());
    }

    @Test
    void lockedHotbarItemsStayInTheirSlots() {
        Player steve = join("Steve");
        PlayerActions.hold(steve, 0);
        // Drop and swap-hands are refused for the pickaxe, and drop and place for the backpack in
        // slot 1.
        assertTrue(PlayerActions.drop(steve).isCancelled());
        assertTrue(PlayerActions.swap(steve).isCancelled());
        PlayerActions.hold(steve, 1);
        assertTrue(PlayerActions.drop(steve).isCancelled());
        assertTrue(PlayerActions.place(steve, 3, 64, 3).isCancelled(), "the backpack chest is not placed");
        assertTrue(steve.getWorld().getBlockAt(3, 64, 3).getType().isAir());
        // In the player's own inventory view raw slots 36 to 44 are hotbar slots 0 to 8, so raw 36
        // is the pickaxe slot.
        assertTrue(PlayerActions.click(steve, 36, ClickType.LEFT).isCancelled(), "hotbar slot 0");
        // Raw 40 is hotbar slot 4; the number key would swap it with hotbar slot 2, which holds
        // the pets item.
        assertTrue(PlayerActions.click(steve, 40, ClickType.NUMBER_KEY, 2).isCancelled(), "number key onto slot 2");
        // Emptying slot 2 lets the drag reach an empty locked slot; the tick afterwards puts the
        // pets item back.
        steve.getInventory().setItem(2, null);
        steve.setItemOnCursor(new ItemStack(Material.DIRT, 2));
        // Raw 38 is hotbar slot 2, a locked slot, and raw 20 a main inventory slot; touching the
        // locked one refuses the whole drag.
        assertTrue(PlayerActions.drag(steve, 38, 20).isCancelled(), "drag over hotbar slot 2");
        host.tick();
        assertTrue(lockedItemsInPlace(steve), "restored after the drag");
        // None of the refused actions threw items into the world.
        assertTrue(steve.getWorld().getDroppedItems().isEmpty());

        PlayerDeathEvent death = PlayerActions.die(steve);
        // The list is compared in order: only the guide book and the dirt drop, and the three
        // locked items come back once respawn and five ticks have passed.
        assertEquals(List.of(Material.WRITTEN_BOOK, Material.DIRT), death.getDrops().stream().map(ItemStack::getType).toList());
        PlayerActions.respawn(steve);
        host.tick(5);
        assertTrue(lockedItemsInPlace(steve), "given back on respawn");
    }

    @Test
    void lockedItemRulesLeaveOtherItemsAndContainersAlone() {
        Player steve = join("Steve");
        PlayerActions.hold(steve, 3);
        // Slot 3 holds the guide book, which is not locked, so swapping it to the off hand goes
        // through.
        assertFalse(PlayerActions.swap(steve).isCancelled(), "the book goes to the off hand");
        steve.getInventory().setItem(3, new ItemStack(Material.DIRT, 2));
        // Plain dirt may be placed and dropped.
        assertFalse(PlayerActions.place(steve, 3, 64, 3).isCancelled());
        assertFalse(PlayerActions.drop(steve).isCancelled());
        steve.getInventory().setItem(4, items().crateItem(plugin.getCrateService().crate("vote").orElseThrow(), 1));
        PlayerActions.hold(steve, 4);
        // A crate item is refused placement even outside the locked slots.
        assertTrue(PlayerActions.place(steve, 5, 64, 5).isCancelled(), "prison items are never placed");

        // With a 27-slot chest open, raw 0 to 26 are the chest, 27 to 53 the main inventory and 54
        // to 62 the hotbar, so raw 54 is the pickaxe.
        steve.openInventory(Bukkit.createInventory(null, 27));
        steve.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.STONE));
        assertFalse(PlayerActions.click(steve, 0, ClickType.LEFT).isCancelled(), "slot 0 of a chest");
        PlayerActions.click(steve, 0, ClickType.LEFT);
        // The number key over chest slot 5 would pull hotbar slot 0, the pickaxe, into the chest.
        assertTrue(PlayerActions.click(steve, 5, ClickType.NUMBER_KEY, 0).isCancelled(), "number key 1 takes the pickaxe");
        assertTrue(PlayerActions.click(steve, 54, ClickType.SHIFT_LEFT).isCancelled(), "shift-click of the pickaxe");
        assertTrue(lockedItemsInPlace(steve));
        // The chest clicks were not blocked and leave the chest's stone in slot 0.
        assertEquals(Material.STONE, steve.getOpenInventory().getTopInventory().getItem(0).getType());
    }

    @Test
    void menuClickIsCancelledAndRunsItsAction() {
        Player steve = join("Steve");
        // The /backpack command opens the backpack menu; raw slot 50 there leads to the upgrades
        // menu.
        host.command(steve, "/backpack");
        assertTrue(PlayerActions.click(steve, 50, ClickType.LEFT).isCancelled());
        assertEquals("backpack-upgrades", menu(steve));
        // The clone copies the filler so the cursor can carry a matching stack of 2 into the menu.
        ItemStack filler = steve.getOpenInventory().getTopInventory().getItem(0).clone();
        assertTrue(PlayerActions.click(steve, 0, ClickType.LEFT).isCancelled(), "filler");
        assertEquals("backpack-upgrades", menu(steve));
        filler.setAmount(2);
        steve.setItemOnCursor(filler);
        assertTrue(PlayerActions.drag(steve, 0, 1).isCancelled(), "drag into the menu");
        // The drag is refused, so slot 0 keeps its single filler instead of growing.
        assertEquals(1, steve.getOpenInventory().getTopInventory().getItem(0).getAmount());
        steve.setItemOnCursor(null);
        // Slot 45 goes back to the backpack menu from the upgrades menu, and closes the backpack
        // menu.
        PlayerActions.click(steve, 45, ClickType.LEFT);
        assertEquals("backpack", menu(steve));
        PlayerActions.click(steve, 45, ClickType.LEFT);
        assertFalse(steve.hasContainerOpen(), "closed");
    }

    @Test
    void steppingOntoTheMineLiftEdgeLevitates() {
        Player steve = join("Steve");
        // Bedrock under block x -1 makes it a lift edge; the player then moves from x -2.5 into
        // that block at y 60, just above it.
        steve.getWorld().getBlockAt(-1, 59, -95).setType(Material.BEDROCK);
        steve.teleport(new Location(steve.getWorld(), -2.5, 60, -94.5));
        PlayerActions.move(steve, -0.5, 60, -94.5);
        PotionEffect levitation = steve.getPotionEffect(PotionEffectType.LEVITATION);
        // Amplifier 4 is levitation level V, since amplifiers count from 0.
        assertEquals(4, levitation.getAmplifier());
        assertTrue(steve.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        assertEquals("Mine lift activated.", steve.lastActionBar());
    }

    @Test
    void liftNeedsABedrockEdgeOrTheDemoFloorAndCoolsDown() {
        Player steve = join("Steve");
        steve.getWorld().getBlockAt(10, 59, -95).setType(Material.STONE);
        steve.teleport(new Location(steve.getWorld(), 11.5, 60, -94.5));
        // Stone under the edge block does not start the lift.
        PlayerActions.move(steve, 10.5, 60, -94.5);
        assertFalse(steve.hasPotionEffect(PotionEffectType.LEVITATION), "stone edge");
        steve.getWorld().getBlockAt(10, 59, -95).setType(Material.BEDROCK);
        steve.getWorld().getBlockAt(10, 59, -94).setType(Material.BEDROCK);
        // From 10.5, -94.5 to 10.9, -94.1 the player stays in block x 10, z -95, so even with
        // bedrock now below there is no trigger.
        PlayerActions.move(steve, 10.9, 60, -94.1);
        assertFalse(steve.hasPotionEffect(PotionEffectType.LEVITATION), "moved within the block");
        // -93.5 lies in block z -94, the second bedrock edge, so entering a new block starts the
        // lift.
        PlayerActions.move(steve, 10.5, 60, -93.5);
        assertTrue(steve.hasPotionEffect(PotionEffectType.LEVITATION), "next edge block");
        steve.removePotionEffect(PotionEffectType.LEVITATION);
        // Going straight back into the first edge block is refused by the cooldown though the
        // block qualifies.
        PlayerActions.move(steve, 10.5, 60, -94.5);
        assertFalse(steve.hasPotionEffect(PotionEffectType.LEVITATION), "cooldown");

        Player alex = join("Alex");
        alex.teleport(new Location(alex.getWorld(), 168.5, 63, 175.5));
        // Near 170, 63, 175 the demo floor counts as an edge without any bedrock being placed.
        PlayerActions.move(alex, 170.5, 63, 175.5);
        assertTrue(alex.hasPotionEffect(PotionEffectType.LEVITATION), "edge of the demo floor, any block");
    }
}
