/*
 * Checks the plug-in's timed and lifecycle behavior by advancing the server tick by tick and
 * reading the player's effects, sidebar, action bar and stored profile. Each test joins a player,
 * drives time with tick or tickUntil against a tick limit, and reads saved data back through the
 * storage service. Quitting goes through a helper that waits for the quit save to finish before
 * the test ends.
 */
package ro.nornenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.standin.PlayerActions;
import org.junit.jupiter.api.Test;

/** What runs on timers and at start and stop: haste, sidebar, action bar, saving, the hook report. */
class TimersTest extends PluginTest {

    /** The money stored for the player, read back from storage. */
    private double storedMoney(Player player) {
        // join blocks until the asynchronous load completes, so the value reflects what storage
        // holds at that moment.
        return plugin.getStorageService().loadProfile(player.getUniqueId(), player.getName()).join().getMoney();
    }

    /** Quits and waits for the save on quit (storage runs its work in order), so nothing writes while the folder goes. */
    private void quit(Player player) {
        host.quit(player);
        // The loaded value is discarded; the call is made only for the wait it causes.
        storedMoney(player);
    }

    @Test
    void hasteFollowsTheHeldPickaxe() throws IOException {
        // editConfig also reloads, so the haste settings take effect for the player who joins
        // next.
        editConfig("config.yml", Map.of("pickaxe-haste.enabled", true, "pickaxe-haste.amplifier", 1));
        Player steve = join("Steve");
        assertTrue(host.tickUntil(() -> steve.hasPotionEffect(PotionEffectType.HASTE), 25));
        assertEquals(1, steve.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
        // Slot 0 holds the plug-in's pickaxe after joining, so holding slot 3 means no pickaxe is
        // in hand.
        PlayerActions.hold(steve, 3);
        host.tick();
        assertFalse(steve.hasPotionEffect(PotionEffectType.HASTE), "not held");
        PlayerActions.hold(steve, 0);
        host.tick();
        assertTrue(steve.hasPotionEffect(PotionEffectType.HASTE));
        quit(steve);
        assertFalse(steve.hasPotionEffect(PotionEffectType.HASTE), "cleared on quit");
    }

    @Test
    void hasteIsOffByDefault() {
        Player steve = join("Steve");
        host.tick(25);
        assertFalse(steve.hasPotionEffect(PotionEffectType.HASTE));
    }

    @Test
    void sidebarAndActionBarFollowTheProfile() {
        Player steve = join("Steve");
        List<String> sidebar = host.sidebar(steve);
        assertEquals("UltraPrison", sidebar.getFirst());
        assertTrue(sidebar.contains("| RANK: A"), sidebar.toString());
        // A new profile starts with 100 money.
        assertTrue(sidebar.contains("| MONEY: 100"), sidebar.toString());
        assertTrue(sidebar.contains("| BP: 0%"), sidebar.toString());
        assertEquals("NORNENIX", sidebar.getLast());

        // Blocks and backpack contents are changed directly on the profile; money goes through the
        // console command.
        profile(steve).addPhysicalBlocks(50);
        profile(steve).getBackpack().put(Material.STONE, 2500L);
        host.console("nornenix currency Steve money set 2000");
        // Twenty ticks give the sidebar and action bar time to redraw from the changed profile.
        host.tick(20);
        sidebar = host.sidebar(steve);
        assertTrue(sidebar.contains("| MONEY: 2k"), sidebar.toString());
        assertTrue(sidebar.contains("| BLOCKS: 50"), sidebar.toString());
        // 2500 stone in a backpack of capacity 5000 shows as 50%.
        assertTrue(sidebar.contains("| BP: 50%"), sidebar.toString());
        assertEquals("|".repeat(24) + " 50% Rank A", steve.lastActionBar());

        quit(steve);
        assertTrue(host.sidebar(steve).isEmpty(), "cleared on quit");
    }

    @Test
    void autosaveWritesOnlineProfilesEveryTwoMinutes() {
        Player steve = join("Steve");
        host.console("nornenix currency Steve money set 777");
        // Two minutes are 2400 ticks at 20 ticks a second, so at 2380 no autosave has run yet and
        // storage still shows 0.0.
        host.tick(2380);
        assertEquals(0.0, storedMoney(steve), "not before the interval");
        assertTrue(host.tickUntil(() -> storedMoney(steve) == 777.0, 100));
    }

    @Test
    void startReportsMissingOptionalPlugins() {
        List<String> log = host.server().getLogLines();
        // Each of the five hooks must have its own log line ending with the missing-dependency
        // message.
        for (String hook : List.of("Vault", "LuckPerms", "PlaceholderAPI", "WorldEdit", "FAWE")) {
            assertTrue(log.stream().anyMatch(line -> line.endsWith("Optional dependency missing: " + hook)), hook);
        }
    }
}
