/*
 * Drives the admin command as an operator, as the console and as a player without permission, and
 * checks each subcommand by its chat or console replies and by the state it leaves in profiles,
 * inventories, mines, worlds and data files. Each test gets a fresh server folder from PluginTest,
 * so config edits and stored profiles do not carry from one test to the next. Work that takes
 * several ticks, such as mine fills, schematic pastes and staged builds, is awaited with tickUntil
 * and a tick limit.
 */
package ro.nornenix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import ro.nornenix.PluginTest;
import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;

class AdminCommandTest extends PluginTest {

    /**
     * Clearing the logs after the join lets later chat checks see only the replies to the test's
     * own commands.
     */
    private Player admin() {
        Player admin = join("Admin");
        admin.setOp(true);
        admin.clearLogs();
        return admin;
    }

    /**
     * Adds up stack amounts, not stacks, so one stack of two keys counts as 2.
     */
    private long count(Player player, String type) {
        long total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && plugin.getPrisonItemService().type(item).equals(type)) {
                total += item.getAmount();
            }
        }
        return total;
    }

    @Test
    void helpIsShownUnderTheCommandAndItsAlias() {
        Player admin = admin();
        // Help must work under the full command name and under the up alias alike.
        assertTrue(host.command(admin, "/nornenix help"));
        List<String> help = admin.chatLog();
        assertTrue(chat(admin).contains("/up reload"), chat(admin));
        assertTrue(chat(admin).contains("/up config reset"), chat(admin));
        admin.clearLogs();
        // The bare alias with no subcommand must print exactly the same lines as help.
        assertTrue(host.command(admin, "/up"));
        assertEquals(help, admin.chatLog());
        admin.clearLogs();
        host.command(admin, "/up nonsense");
        assertTrue(chat(admin).contains("Unknown command."), chat(admin));
    }

    @Test
    void playerWithoutAdminPermissionIsRefused() {
        Player bob = join("Bob");
        double money = profile(bob).getMoney();
        bob.clearLogs();
        host.command(bob, "/up currency Bob money add 5000");
        host.command(bob, "/nornenix help");
        // Both commands are refused with the same message, whether or not they name a subcommand.
        assertEquals(List.of("[NorneNix] You do not have permission.", "[NorneNix] You do not have permission."), bob.chatLog());
        assertEquals(money, profile(bob).getMoney());
        // Granting the permission node alone, without op, is enough to use the command.
        bob.setPermission("nornenix.admin", true);
        host.command(bob, "/up currency Bob money add 5000");
        assertEquals(money + 5000, profile(bob).getMoney());
    }

    @Test
    void reloadReadsEditedFiles() throws Exception {
        Player admin = admin();
        File mines = new File(plugin.getDataFolder(), "mines.yml");
        // Only the file on disk is changed; the next assertion shows the loaded mine keeps its old
        // name until reload runs.
        Files.writeString(mines.toPath(), Files.readString(mines.toPath()).replace("Candy Mine", "Sugar Mine"));
        assertEquals("Candy Mine", plugin.getMineService().mine("candy").orElseThrow().plainDisplay());
        host.command(admin, "/up reload");
        assertTrue(chat(admin).contains("NorneNix reloaded."), chat(admin));
        assertEquals("Sugar Mine", plugin.getMineService().mine("candy").orElseThrow().plainDisplay());
    }

    @Test
    void debugShowsTheTargetsProfile() {
        Player admin = admin();
        join("Bob");
        host.command(admin, "/up debug Bob");
        // The expected line also shows a new profile's starting values: rank A, money 100, tokens
        // 50 and a backpack capacity of 5000.
        assertTrue(chat(admin).contains("Bob: rank A, money 100, tokens 50, gems 0, essence 0, backpack 0/5000"), chat(admin));
        admin.clearLogs();
        host.command(admin, "/up debug Nobody");
        host.command(admin, "/up debug");
        // An unknown name and a missing name argument get different replies, in the order the
        // commands were sent.
        assertEquals(List.of("Player not found or profile offline.", "Missing player."), admin.chatLog());
    }

    @Test
    void currencyAddsSetsAndTakes() {
        Player admin = admin();
        PlayerProfile bob = profile(join("Bob"));
        // Traced: add 300 gives 300, set 120, set 500, take 200 leaves 300, and take 9999 exceeds
        // the balance, so it is refused.
        host.command(admin, "/up currency Bob gems add 300");
        assertEquals(300, bob.getGems());
        host.command(admin, "/up currency Bob gems set 120");
        assertEquals(120, bob.getGems());
        host.command(admin, "/up currency Bob gems set 500");
        assertEquals(500, bob.getGems());
        host.command(admin, "/up currency Bob gems take 200");
        assertEquals(300, bob.getGems());
        host.command(admin, "/up currency Bob gems take 9999");
        assertEquals(300, bob.getGems(), "a take above the balance changes nothing");
        host.command(admin, "/up currency Bob money set 2.5");
        assertEquals(2.5, bob.getMoney());
        // The reply checked here comes from the earlier gems commands; the chat was not cleared in
        // between.
        assertTrue(chat(admin).contains("Updated gems for Bob."), chat(admin));
        admin.clearLogs();
        host.command(admin, "/up currency Bob gems");
        assertTrue(chat(admin).startsWith("Usage: /up currency"), chat(admin));
    }

    @Test
    void keysAreGivenToThePlayer() {
        Player admin = admin();
        Player bob = join("Bob");
        long before = profile(bob).getKeys().getOrDefault("rare", 0L);
        // The key id is given as Rare and looked up as rare, so key names are matched in lower
        // case.
        host.command(admin, "/up keys Bob Rare 3");
        assertEquals(before + 3, profile(bob).getKeys().get("rare"), "auto-deposit is on by default");
        // With auto-deposit off, the second grant arrives as two key items in the inventory
        // instead of raising the stored count.
        profile(bob).getSettings().put("auto_deposit_keys", false);
        host.command(admin, "/up keys Bob rare 2");
        assertEquals(2, count(bob, "key"));
        assertTrue(chat(admin).contains("Updated keys for Bob."), chat(admin));
    }

    @Test
    void petIsGivenAtItsLevel() {
        Player admin = admin();
        PlayerProfile bob = profile(join("Bob"));
        host.command(admin, "/up pet Bob gem_fox 5");
        assertEquals(5, bob.getPetLevels().get("gem_fox"));
        assertTrue(chat(admin).contains("Updated pet for Bob."), chat(admin));
        admin.clearLogs();
        host.command(admin, "/up pet Bob unicorn");
        assertFalse(bob.getPetLevels().containsKey("unicorn"));
        // An unknown pet gets no reply at all, not an error message.
        assertEquals(List.of(), admin.chatLog(), "an unknown pet is ignored silently");
    }

    @Test
    void itemGivesEveryType() {
        Player admin = admin();
        Player bob = join("Bob");
        // Both settings are turned off so that keys and pets given as items stay in the inventory,
        // where count can see them.
        profile(bob).getSettings().put("auto_deposit_keys", false);
        profile(bob).getSettings().put("auto_register_pets", false);
        // Each line gives two items; boosters, backpack upgrades and armor take their count last.
        Map<String, String> tags = Map.ofEntries(Map.entry("menuitem backpack 2", "menu_item"), Map.entry("crate vote 2", "crate"),
                Map.entry("key vote 2", "key"), Map.entry("pet piggy 2", "pet"), Map.entry("robot miner_bot 2", "robot"),
                Map.entry("petegg rare 2", "pet_egg"), Map.entry("booster tokens 25 900 2", "booster"),
                Map.entry("perkticket epic 2", "perk_ticket"), Map.entry("attachmentbox common 2", "attachment_box"),
                Map.entry("attachment gem_lens 2", "attachment"), Map.entry("backpackupgrade multiplier 1 2", "backpack_upgrade"),
                Map.entry("shard iron 2", "armor_shard"), Map.entry("mineblock coal_ore 2", "mine_block"),
                Map.entry("armor netherite boots 1 2", "armor"));
        // Every type that tab completion offers must have a line in tags, and there must be 14 of
        // them.
        List<String> types = host.tabComplete(admin, "/up item Bob ");
        assertEquals(14, types.size());
        for (String type : types) {
            // The type plus a space is matched as a prefix, so pet picks the pet piggy line and
            // not the petegg line.
            String line = tags.keySet().stream().filter(key -> key.startsWith(type + " ")).findFirst().orElseThrow(() -> new AssertionError(type));
            long before = count(bob, tags.get(line));
            host.command(admin, "/up item Bob " + line);
            assertEquals(before + 2, count(bob, tags.get(line)), line);
        }
        // The armor reply confirms that the last entry in tags, which takes a tier, a piece and a
        // count, was accepted.
        assertTrue(chat(admin).contains("Updated armor item for Bob."), chat(admin));
        admin.clearLogs();
        host.command(admin, "/up item Bob gizmo x");
        host.command(admin, "/up item Bob armor iron");
        // An unknown type is reported first; armor with a tier but no piece then gets the armor
        // usage line.
        assertTrue(chat(admin).startsWith("Unknown item type."), chat(admin));
        assertTrue(chat(admin).contains("Usage: /up item <player> armor <tier> <piece>"), chat(admin));
    }

    @Test
    void pickaxeIsGivenBackAndReset() {
        Player admin = admin();
        Player bob = join("Bob");
        // A joining player starts with the tagged pickaxe in slot 0.
        ItemStack pickaxe = bob.getInventory().getItem(0);
        assertTrue(plugin.getPickaxeService().isTaggedPickaxe(pickaxe));
        bob.getInventory().setItem(0, new ItemStack(Material.DIRT, 5));
        bob.getInventory().setItem(6, pickaxe);
        host.command(admin, "/up pickaxe Bob");
        assertTrue(plugin.getPickaxeService().isTaggedPickaxe(bob.getInventory().getItem(0)));
        // The dirt that held slot 0 is expected to end up in slot 4.
        assertEquals(new ItemStack(Material.DIRT, 5), bob.getInventory().getItem(4), "the other item moves to a free slot");
        bob.getInventory().setItem(0, null);
        bob.getInventory().setItem(7, pickaxe);
        bob.getInventory().setItem(8, pickaxe);
        // reset clears the extra copies in slots 7 and 8 and puts a fresh pickaxe in slot 0.
        host.command(admin, "/up pickaxe reset Bob");
        assertTrue(plugin.getPickaxeService().isTaggedPickaxe(bob.getInventory().getItem(0)));
        assertEquals(null, bob.getInventory().getItem(7));
        assertEquals(null, bob.getInventory().getItem(8));
        assertTrue(chat(admin).contains("Updated fresh pickaxe for Bob."), chat(admin));
    }

    @Test
    void rankAndMineLevelAreSet() {
        Player admin = admin();
        PlayerProfile bob = profile(join("Bob"));
        host.command(admin, "/up rank Bob C");
        assertEquals("C", bob.getRank());
        // Setting rank C also sets the mine level to 3.
        assertEquals(3, bob.getMineLevel());
        host.command(admin, "/up rank Bob Z");
        assertEquals("C", bob.getRank(), "an unknown rank changes nothing");
        host.command(admin, "/up minelevel Bob 7.9");
        // A fractional mine level of 7.9 is cut down to 7.
        assertEquals(7, bob.getMineLevel());
        assertTrue(chat(admin).contains("Updated mine level for Bob."), chat(admin));
    }

    @Test
    void mineResetRefillsTheMine() {
        Player admin = admin();
        Mine candy = plugin.getMineService().mine("candy").orElseThrow();
        World world = Bukkit.getWorld("world");
        // The mine's corner is air in the new world until the mine is filled.
        assertEquals(Material.AIR, world.getBlockAt(candy.minX(), candy.minY(), candy.minZ()).getType());
        host.command(admin, "/up mine reset candy");
        // The resetting flag drops once the fill is finished; the test fails if that takes more
        // than 100 ticks.
        assertTrue(host.tickUntil(() -> !candy.isResetting(), 100));
        // Only the face at maxZ is scanned, and every block there must come from the three
        // materials the fill can produce.
        for (int x = candy.minX(); x <= candy.maxX(); x++) {
            for (int y = candy.minY(); y <= candy.maxY(); y++) {
                assertTrue(List.of(Material.STONE, Material.COAL_ORE, Material.IRON_ORE).contains(world.getBlockAt(x, y, candy.maxZ()).getType()));
            }
        }
        assertTrue(chat(admin).contains("Mine Candy Mine reset."), chat(admin));
        admin.clearLogs();
        host.command(admin, "/up mine reset nowhere");
        assertEquals(List.of("[NorneNix] That mine is not available."), admin.chatLog());
    }

    @Test
    void setupDemoPastesTheDemoMine() {
        // Runs from the console, whose replies the test reads through console(); the paste can
        // take up to 400 ticks.
        host.console("up setupdemo");
        assertTrue(host.tickUntil(() -> console().contains("Demo setup complete."), 400), console());
        assertTrue(new File(plugin.getDataFolder(), "setup-demo.yml").isFile());
        Mine demo = plugin.getMineService().mine("a").orElseThrow();
        // After the demo setup, its mine a is the only mine loaded.
        assertEquals(List.of("a"), plugin.getMineService().mines().stream().map(Mine::id).toList());
        assertEquals(172, demo.minX());
        assertEquals(40 + 23, demo.minY());
        assertNotEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(demo.minX(), demo.minY(), demo.minZ()).getType());
        assertEquals("A", plugin.getRankService().getFirstRankId());
        // A second run without force is refused, and the demo is not pasted again.
        host.console("up setupdemo");
        assertTrue(console().endsWith("Use /up setupdemo force to paste again."), console());
        // here needs an in-game position, so the console gets its own usage line instead.
        host.console("up setupdemo here");
        assertTrue(console().contains("Usage from console: /up setupdemo [force]"), console());
    }

    @Test
    void seasonMinesAreBuiltOneAtATime() throws Exception {
        Player admin = admin();
        // A very large blocks-per-tick lets each mine finish within a few ticks; count 2 means two
        // mines get built.
        editConfig("config.yml", Map.of("season-mines.count", 2, "season-mines.blocks-per-tick", 20_000_000));
        // The mario mine is renamed before it is built, to show that the build uses the definition
        // as it stands in the file.
        editConfig("mines.yml", Map.of("mines.mario.display", "Plumber Mine"));
        // The admin stands at x 1000.5, z 2000.5, so the first mine must form around block 1000,
        // 2000.
        admin.teleport(new Location(Bukkit.getWorld("world"), 1000.5, 70, 2000.5));
        host.command(admin, "/up mines spawn here");
        // The build stops after one mine and asks before going on, so only candy exists at this
        // point.
        assertTrue(host.tickUntil(() -> chat(admin).contains("Build next mine?"), 100), chat(admin));
        assertEquals(List.of("candy"), plugin.getMineService().mines().stream().map(Mine::id).toList());
        Mine candy = plugin.getMineService().mine("candy").orElseThrow();
        assertTrue(candy.minX() < 1000 && candy.maxX() > 1000 && candy.minZ() < 2000 && candy.maxZ() > 2000, "built under the anchor");
        assertNotEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(1000, candy.minY(), 2000).getType());
        admin.clearLogs();
        host.command(admin, "/up mine cancel");
        assertTrue(chat(admin).contains("Mine setup paused."), chat(admin));
        // spawn14 without here is rejected with the usage line and does not start a build.
        host.command(admin, "/up mines spawn14");
        assertTrue(chat(admin).endsWith("Usage: /up mines spawn here [force]"), chat(admin));
        // yes continues the paused setup and builds the second mine.
        host.command(admin, "/up mine yes");
        assertTrue(host.tickUntil(() -> chat(admin).contains("Pack mine setup complete. Built 2"), 100), chat(admin));
        assertEquals(2, plugin.getMineService().mines().size());
        // The next mine is placed beyond the first one along X.
        assertTrue(plugin.getMineService().mine("mario").orElseThrow().minX() > candy.maxX());
        assertEquals("Plumber Mine", plugin.getMineService().mine("mario").orElseThrow().plainDisplay(), "the edited definition is continued");
        admin.clearLogs();
        host.command(admin, "/up mines spawn14 here");
        // Once every mine is built, a new spawn14 here only reports that.
        assertTrue(chat(admin).contains("All 2 mines are already built."), chat(admin));
        admin.clearLogs();
        host.command(admin, "/up mines yes");
        // mines yes still reaches the continue step after the setup has finished.
        assertTrue(chat(admin).contains("Continuing saved mine setup"), chat(admin));
    }

    @Test
    void schematicSpawnBuildsTheFirstMineHere() throws Exception {
        Player admin = admin();
        editConfig("config.yml", Map.of("season-mines.blocks-per-tick", 20_000_000));
        host.console("up schematic spawn here");
        // The console is refused because here needs a player's position.
        assertTrue(console().endsWith("Usage from console: /up mines spawn here [force] in-game."), console());
        host.command(admin, "/up mine yes");
        // yes with nothing paused gets its own reply instead of starting a build.
        assertTrue(chat(admin).contains("No saved mine setup exists."), chat(admin));
        host.command(admin, "/up schematic spawn here");
        assertTrue(host.tickUntil(() -> chat(admin).contains("Build next mine?"), 100), chat(admin));
        Mine candy = plugin.getMineService().mine("candy").orElseThrow();
        // The first mine must cover the point at x 0.5, z 0.5 where the admin stands.
        assertTrue(candy.contains(new Location(admin.getWorld(), 0.5, candy.minY(), 0.5)), "built under the admin");
        // The staged build saves its progress to this file, which lets a later yes continue it.
        assertTrue(new File(plugin.getDataFolder(), "setup-season-mines.yml").isFile());
    }

    @Test
    void configResetRestoresTheBundledFile() throws Exception {
        Player admin = admin();
        editConfig("mines.yml", Map.of("mines.mario.display", "Plumber Mine"));
        assertEquals("Plumber Mine", plugin.getMineService().mine("mario").orElseThrow().plainDisplay());
        host.command(admin, "/up config reset mines.yml");
        // The old file is kept under a name that starts with mines.yml.backup-, and the reply
        // names that backup.
        assertTrue(chat(admin).contains("Reset mines.yml from bundled defaults. Backup: mines.yml.backup-"), chat(admin));
        // The reset also reloads, so the mine shows the bundled name again.
        assertEquals("Mario Mine", plugin.getMineService().mine("mario").orElseThrow().plainDisplay());
    }

    @Test
    void saveWritesProfilesToStorage() {
        Player admin = admin();
        Player bob = join("Bob");
        host.command(admin, "/up currency Bob money set 777");
        // The set changes only the profile in memory; storage still holds the default of 0.0.
        assertEquals(0.0, plugin.getStorageService().loadProfile(bob.getUniqueId(), "Bob").join().getMoney(), "not saved yet");
        host.command(admin, "/up save");
        assertTrue(chat(admin).contains("Updated force save queued."), chat(admin));
        // The load is queued behind the queued save, so join returns the saved value.
        assertEquals(777.0, plugin.getStorageService().loadProfile(bob.getUniqueId(), "Bob").join().getMoney());
    }

    @Test
    void tabCompletionOffersSubcommandsAndTheirArguments() {
        Player admin = admin();
        join("Bob");
        List<String> first = host.tabComplete(admin, "/up ");
        assertTrue(first.containsAll(List.of("help", "reload", "debug", "currency", "keys", "pet", "item", "pickaxe",
                "rank", "minelevel", "mine", "mines", "schematic", "config", "save")), first.toString());
        assertEquals(host.tabComplete(admin, "/nornenix "), first);
        // Player names are offered after currency; sorting makes the check independent of their
        // order.
        assertEquals(List.of("Admin", "Bob"), host.tabComplete(admin, "/up currency ").stream().sorted().toList());
        List<String> pickaxe = host.tabComplete(admin, "/up pickaxe ");
        // reset is offered first, ahead of the online player names.
        assertEquals("reset", pickaxe.get(0));
        assertTrue(pickaxe.containsAll(List.of("Admin", "Bob")), pickaxe.toString());
        assertTrue(host.tabComplete(admin, "/up item Bob pet ").containsAll(List.of("piggy", "dragon")));
        assertEquals(List.of("iron", "netherite"), host.tabComplete(admin, "/up item Bob armor ").stream().sorted().toList());
        assertTrue(host.tabComplete(admin, "/up item Bob armor iron ").contains("helmet"));
        // The mine subcommands must be offered in this exact order.
        assertEquals(List.of("spawn", "spawn14", "yes", "cancel", "reset"), host.tabComplete(admin, "/up mine "));
        assertEquals(List.of("force"), host.tabComplete(admin, "/up mines spawn14 here "));
        assertEquals(List.of("here", "force"), host.tabComplete(admin, "/up schematic spawn "));
        assertEquals(List.of("spawn", "here"), host.tabComplete(admin, "/up setupdemo force "));
        assertTrue(host.tabComplete(admin, "/up config reset ").containsAll(List.of("config.yml", "mines.yml", "storage.yml")));
    }
}
