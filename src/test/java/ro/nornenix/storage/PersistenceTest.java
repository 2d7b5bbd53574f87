/*
 * Checks that profiles, gangs and settings survive a plugin restart through the SQLite storage,
 * and that a save blocked by a locked database is logged as an error when the server stops. It
 * also checks that the config reset command restores bundled files while keeping the previous file
 * as a backup. The old host is kept so its collected errors can still be read after it stops.
 */
package ro.nornenix.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.standin.PlayerActions;
import org.bukkit.standin.StandinServer;
import org.junit.jupiter.api.Test;

import ro.nornenix.PluginTest;
import ro.nornenix.gang.Gang;
import ro.nornenix.profile.PlayerProfile;

class PersistenceTest extends PluginTest {

    /**
     * Reads a resource packed with the plugin, which the reset files are compared against byte for
     * byte.
     */
    private byte[] bundled(String file) throws Exception {
        try (InputStream in = plugin.getResource(file)) {
            return in.readAllBytes();
        }
    }

    @Test
    void profileSavedOnStopIsLoadedAfterRestart() throws Exception {
        Player bob = join("Bob");
        PlayerProfile before = profile(bob);
        // Each value differs from the first-join defaults, so after the restart it can only come
        // from the save.
        host.console("up currency Bob money set 1234.5");
        host.console("up currency Bob tokens set 77");
        host.console("up rank Bob B");
        host.console("up keys Bob rare 3");
        host.console("up pet Bob mole 4");
        before.getBackpack().put(Material.COAL_ORE, 42L);
        before.getBackpack().put(Material.STONE, 8L);
        // Each toggle returns false, turning the setting off; after the reload setting must still
        // report false despite the default of true passed to it.
        assertFalse(plugin.getSettingsService().toggle(before, "autosell"));
        assertFalse(plugin.getSettingsService().toggle(before, "hide_chat_messages"));
        StandinServer old = host;
        restart();
        assertEquals(List.of(), old.errors());

        PlayerProfile after = profile(join("Bob"));
        assertEquals(1234.5, after.getMoney(), "the first-join reward is not granted again");
        assertEquals(77, after.getTokens());
        assertEquals("B", after.getRank());
        // Rank B gives mine level 2 without the mine level being set.
        assertEquals(2, after.getMineLevel());
        assertEquals(3L, after.getKeys().get("rare"));
        assertEquals(1L, after.getKeys().get("vote"));
        assertEquals(4, after.getPetLevels().get("mole"));
        assertEquals("mole", after.getActiveNormalPetOne());
        assertEquals(42L, after.getBackpack().get(Material.COAL_ORE));
        // Used space is the sum of both stacks: 42 + 8 = 50.
        assertEquals(50L, after.getBackpackUsed());
        assertFalse(after.setting("autosell", true));
        assertFalse(after.setting("hide_chat_messages", true));
        assertTrue(after.setting("auto_rankup", false));
        assertTrue(after.getClaimedMilestones().containsAll(before.getClaimedMilestones()));
    }

    @Test
    void saveOnStopIntoALockedDatabaseIsReportedAsFailed() throws Exception {
        join("Bob");
        File database = new File(plugin.getDataFolder(), "ultraprisondb.sqlite");
        // BEGIN EXCLUSIVE holds a write lock on the same file for the whole stop, so the save on
        // stop cannot write.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + database); Statement statement = lock.createStatement()) {
            statement.execute("BEGIN EXCLUSIVE");
            StandinServer old = host;
            host.stop();
            assertEquals(1, old.errors().size(), String.valueOf(old.errors()));
            assertTrue(old.errors().getFirst().error().getMessage().contains("Could not save Ultra Prison profile"), String.valueOf(old.errors()));
        }
    }

    @Test
    void configResetKeepsTheOldFileAsBackup() throws Exception {
        File mines = new File(plugin.getDataFolder(), "mines.yml");
        // The edited copy differs from the bundled file, so a backup holding it can be recognised.
        String edited = Files.readString(mines.toPath()).replace("Candy Mine", "Sugar Mine");
        Files.writeString(mines.toPath(), edited);
        // Two resets in a row: the second backs up bundled content, and the loop still has to find
        // a backup equal to the edited text.
        host.console("up config reset mines.yml");
        host.console("up config reset mines.yml");
        assertArrayEquals(bundled("mines.yml"), Files.readAllBytes(mines.toPath()));
        File[] backups = plugin.getDataFolder().listFiles((dir, name) -> name.startsWith("mines.yml.backup-"));
        boolean kept = false;
        for (File backup : backups) {
            kept |= Files.readString(backup.toPath()).equals(edited);
        }
        assertTrue(kept, "the edited file survives a second reset: " + console());
        assertTrue(console().contains("Reset mines.yml from bundled defaults. Backup: mines.yml.backup-"), console());

        File crates = new File(plugin.getDataFolder(), "crates.yml");
        // With the file gone, the reset reports that there was no backup to keep.
        assertTrue(crates.delete());
        host.console("up config reset crates.yml");
        assertTrue(console().contains("Reset crates.yml from bundled defaults. Backup: no previous file"), console());
        assertArrayEquals(bundled("crates.yml"), Files.readAllBytes(crates.toPath()));

        // A path leaving the data folder, a file outside the resettable set and a missing argument
        // are each refused, and the replies must appear in that order.
        host.console("up config reset ../config.yml");
        host.console("up config reset plugin.yml");
        host.console("up config reset");
        assertTrue(console().contains("Unknown config file: ../config.yml\nUnknown config file: plugin.yml\nUsage: /up config reset"), console());
    }

    @Test
    void gangSavedOnStopIsLoadedAfterRestart() throws Exception {
        Player bob = join("Bob");
        Player alice = join("Alice");
        host.command(bob, "/gang create Diggers");
        host.command(bob, "/gang invite Alice");
        host.command(alice, "/gang accept");
        // Breaking one block adds one raw block to the gang, which is then saved only by the stop.
        Bukkit.getWorld("world").getBlockAt(0, 60, -100).setType(Material.STONE);
        assertFalse(PlayerActions.breakBlock(bob, 0, 60, -100).event().isCancelled());
        assertEquals(1L, plugin.getGangService().gang(bob).orElseThrow().rawBlocks());
        restart();

        bob = join("Bob");
        alice = join("Alice");
        Gang gang = plugin.getGangService().gang(alice).orElseThrow();
        assertEquals(gang, plugin.getGangService().gang(bob).orElseThrow());
        assertEquals("Diggers", gang.name());
        assertEquals(bob.getUniqueId(), gang.ownerUuid());
        assertEquals(1L, gang.rawBlocks(), "blocks only marked dirty are saved on stop");
        alice.clearLogs();
        host.command(alice, "/gang info");
        // The info line names the owner by name from the stored owner id, and counts both members
        // after the reload.
        assertTrue(chat(alice).contains("Diggers owner Bob, level 0, members 2, world Candy World"), chat(alice));
    }
}
