/*
 * Builds prison mines in a Bukkit world by pasting bundled Sponge schematics a batch of blocks per
 * server tick, then writes mines.yml and, for the demo, ranks.yml and rewards.yml, saves a YAML
 * marker and reloads the plugin. The demo flow runs setup, then PasteTask, then PrepareBoxTask,
 * which refills the bedrock box and writes setup-demo.yml. The pack flow runs
 * setupPackSeasonMines, which lays one slot per configured mine in a row along X and starts
 * PackMineTask on the first slot not yet marked completed. Each finished slot rewrites mines.yml
 * and setup-season-mines.yml so that continueSeasonMines can resume. The running flag refuses
 * overlapping runs and is cleared only by a task's finish or failure path; setupComplete widens
 * the protection checks.
 */
package ro.nornenix.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.schematic.SchematicBlock;
import ro.nornenix.schematic.SpongeSchematic;
import ro.nornenix.schematic.SpongeSchematicReader;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

public final class DemoMineSetupService {
    /**
     * Stored under the version key of setup-demo.yml by writeMarker.
     */
    private static final String SETUP_VERSION = "single-bedrock-box-v2";
    private static final String SEASON_SETUP_VERSION = "season-mines-structures-v2";
    /**
     * Classpath path of the demo schematic; setup opens it through plugin.getResource and
     * writeMarker records it in the marker.
     */
    private static final String SCHEMATIC_RESOURCE = "schematics/prison-mine-demo.schem";

    /**
     * Bounds of the whole demo schematic, relative to the paste origin demo-setup.base. Once
     * setupComplete is true, every block in this box except the mineable interior counts as
     * protected.
     */
    private static final int SCHEMATIC_MIN_X = 0;
    private static final int SCHEMATIC_MIN_Y = 0;
    private static final int SCHEMATIC_MIN_Z = 0;
    private static final int SCHEMATIC_MAX_X = 369;
    private static final int SCHEMATIC_MAX_Y = 233;
    private static final int SCHEMATIC_MAX_Z = 286;

    /**
     * The bedrock, ring and mine boxes nest one block apart on X and Z. On X the bedrock spans
     * 170..202, the ring 171..201 and the mine 172..200. On Y the mine sits one block inside the
     * bedrock (23..38 inside 22..39), and the ring reuses the mine's Y range. As a result
     * PrepareBoxTask leaves a one-block air gap between the random fill and the bedrock walls.
     */
    private static final int BEDROCK_MIN_X = 170;
    private static final int BEDROCK_MIN_Y = 22;
    private static final int BEDROCK_MIN_Z = 169;
    private static final int BEDROCK_MAX_X = 202;
    private static final int BEDROCK_MAX_Y = 39;
    private static final int BEDROCK_MAX_Z = 201;
    private static final int RING_MIN_X = 171;
    private static final int RING_MIN_Z = 170;
    private static final int RING_MAX_X = 201;
    private static final int RING_MAX_Z = 200;
    /**
     * Inclusive mineable interior in schematic-local coordinates. It is written to mines.yml
     * shifted by the origin, stays breakable in the protection checks, and is skipped when
     * searching for a spawn marker.
     */
    private static final int MINE_MIN_X = 172;
    private static final int MINE_MIN_Y = 23;
    private static final int MINE_MIN_Z = 171;
    private static final int MINE_MAX_X = 200;
    private static final int MINE_MAX_Y = 38;
    private static final int MINE_MAX_Z = 199;

    /**
     * Fallback spawn in schematic-local coordinates. It is also the point findSpawnOffset measures
     * distances from; the default offset adds 0.5 on Y.
     */
    private static final int SPAWN_OFFSET_X = 185;
    private static final int SPAWN_OFFSET_Y = 35;
    private static final int SPAWN_OFFSET_Z = 143;
    private static final SpawnOffset DEFAULT_SPAWN_OFFSET = new SpawnOffset(SPAWN_OFFSET_X, SPAWN_OFFSET_Y + 0.5D, SPAWN_OFFSET_Z);
    /**
     * Default for season-mines.count; setupPackSeasonMines still caps the count at the number of
     * pack templates and configured mines.
     */
    private static final int SEASON_DEFAULT_COUNT = 14;
    private static final int SEASON_DEFAULT_SPACING = 50;
    private static final int SEASON_MINE_RADIUS = 15;
    private static final int SEASON_MINE_HEIGHT = 16;
    private static final int SEASON_MARKER_OFFSET_Z = -20;
    /**
     * Pad radius, structure margin, structure height and path half-width shape the procedural
     * build in SeasonMinePlacement and SeasonMineTask.
     */
    private static final int SEASON_PAD_RADIUS = 4;
    private static final int SEASON_STRUCTURE_MARGIN = 5;
    private static final int SEASON_STRUCTURE_HEIGHT = 7;
    private static final int SEASON_PATH_HALF_WIDTH = 3;
    private static final int PACK_MINE_OFFSET_Z = 70;
    /**
     * The air margin shrinks the stored mine box by one block on each X and Z side, and the top
     * raise lifts its top by one block, so the box top ends right under the spawn.
     */
    private static final int PACK_MINE_AIR_MARGIN = 1;
    private static final int PACK_MINE_TOP_RAISE = 1;
    /**
     * Each entry gives the resource path, the schematic's width, height and length, then the
     * inclusive local bounds of its mine pit (min x, y, z, max x, y, z). Order matters:
     * createPackPlacements pairs template i with the i-th mine read from config, so the two lists
     * line up by position, not by name.
     */
    private static final List<PackMineTemplate> PACK_MINE_TEMPLATES = List.of(
        new PackMineTemplate("schematics/prison-mines-pack/mine_01_candy.schem", 190, 253, 182, 78, 1, 78, 106, 30, 106),
        new PackMineTemplate("schematics/prison-mines-pack/mine_02_mario.schem", 190, 253, 179, 78, 1, 75, 106, 30, 103),
        new PackMineTemplate("schematics/prison-mines-pack/mine_03_graveyard.schem", 190, 253, 179, 78, 1, 75, 106, 30, 103),
        new PackMineTemplate("schematics/prison-mines-pack/mine_04_space.schem", 190, 253, 179, 78, 1, 75, 106, 30, 103),
        new PackMineTemplate("schematics/prison-mines-pack/mine_05_palm.schem", 190, 253, 179, 78, 1, 75, 106, 30, 103),
        new PackMineTemplate("schematics/prison-mines-pack/mine_06_ocean.schem", 206, 238, 179, 85, 1, 73, 113, 30, 101),
        new PackMineTemplate("schematics/prison-mines-pack/mine_07_dojo.schem", 206, 238, 179, 85, 1, 73, 113, 30, 101),
        new PackMineTemplate("schematics/prison-mines-pack/mine_08_western.schem", 206, 238, 179, 85, 1, 73, 113, 30, 101),
        new PackMineTemplate("schematics/prison-mines-pack/mine_09_toys.schem", 206, 238, 179, 85, 1, 73, 113, 30, 101),
        new PackMineTemplate("schematics/prison-mines-pack/mine_10_japanese.schem", 206, 238, 179, 85, 1, 73, 113, 30, 101),
        new PackMineTemplate("schematics/prison-mines-pack/mine_11_landscape.schem", 196, 208, 179, 83, 1, 75, 111, 30, 103),
        new PackMineTemplate("schematics/prison-mines-pack/mine_12_mineshaft.schem", 196, 208, 179, 83, 1, 75, 111, 30, 103),
        new PackMineTemplate("schematics/prison-mines-pack/mine_13_nether.schem", 196, 208, 179, 83, 1, 75, 111, 30, 103),
        new PackMineTemplate("schematics/prison-mines-pack/mine_14_end.schem", 196, 208, 179, 83, 1, 75, 111, 30, 103)
    );

    /**
     * Yellow blocks accepted as spawn markers in the demo schematic; findSpawnOffset picks the one
     * nearest the default spawn.
     */
    private static final Set<Material> SPAWN_MARKERS = Set.of(
        Material.YELLOW_CONCRETE,
        Material.YELLOW_CONCRETE_POWDER,
        Material.YELLOW_WOOL,
        Material.YELLOW_TERRACOTTA,
        Material.YELLOW_GLAZED_TERRACOTTA
    );

    private final NorneNixPlugin plugin;
    /**
     * Shared by the demo fill and by every placement's weighted palette roll.
     */
    private final Random random = new Random();
    /**
     * Set just before a paste task is scheduled and cleared by that task's finish or failure path.
     * Every public entry that starts work checks it first, so a second command is refused while
     * blocks are still being written.
     */
    private boolean running;
    /**
     * Starts true when setup-demo.yml exists and is set again by either marker write.
     * isProtectedDemoBlock uses it to widen protection from the bedrock box to the whole
     * schematic.
     */
    private boolean setupComplete;
    /**
     * Set when a pack mine finishes and more slots remain. Cleared when a pack build starts, when
     * every slot is done, and by cancelSeasonMines.
     */
    private boolean awaitingSeasonMineConfirmation;

    public DemoMineSetupService(final NorneNixPlugin plugin) {
        this.plugin = plugin;
        this.setupComplete = this.markerFile().exists();
    }

    public void setup(final CommandSender sender, final boolean force) {
        this.setup(sender, force, null);
    }

    /**
     * Demo flow entry. With a null spawnAnchor the origin comes from demo-setup.base in
     * config.yml. With an anchor, the origin is chosen so that the schematic's spawn lands on the
     * anchor's block, and finishPaste later saves that placement back to config. Every early
     * return after running is set resets it, so a failed load does not block later runs.
     */
    public void setup(final CommandSender sender, final boolean force, final Location spawnAnchor) {
        if (this.running) {
            sender.sendMessage(Text.mm("<yellow>Demo mine setup is already running."));
            return;
        }

        final File marker = this.markerFile();
        if (marker.exists() && !force) {
            sender.sendMessage(Text.mm("<yellow>Demo mine was already pasted. Use <white>/up setupdemo force<yellow> to paste again."));
            return;
        }

        this.running = true;
        sender.sendMessage(Text.mm("<green>Loading prison-mine-demo.schem..."));
        final SpongeSchematic schematic;
        // A missing resource comes back as null and gets its own message. Read failures, including
        // runtime errors from the reader, are logged and reported instead.
        try (InputStream inputStream = this.plugin.getResource(SCHEMATIC_RESOURCE)) {
            if (inputStream == null) {
                this.running = false;
                sender.sendMessage(Text.mm("<red>Missing bundled schematic resource: <white>" + SCHEMATIC_RESOURCE));
                return;
            }
            schematic = new SpongeSchematicReader(this.plugin).read(inputStream);
        } catch (final IOException | RuntimeException exception) {
            this.running = false;
            this.plugin.getLogger().severe("Could not load demo mine schematic: " + exception.getMessage());
            sender.sendMessage(Text.mm("<red>Could not load the demo schematic. Check console for details."));
            return;
        }

        // A yellow marker found in the schematic takes precedence over the fixed default offset.
        final SpawnOffset spawnOffset = this.findSpawnOffset(schematic).orElse(DEFAULT_SPAWN_OFFSET);
        // Example with the default offset (185, 35.5, 143) and an anchor block at 100 64 200: the
        // origin becomes (-85, 29, 57). writeMines later stores the spawn at -85+185+0.5 = 100.5,
        // 29+35.5 = 64.5 and 57+143+0.5 = 200.5, which is the centre of the anchor block.
        final DemoMinePlacement placement = spawnAnchor == null ? this.placement() : this.placementAt(spawnAnchor, spawnOffset);
        final World world = Bukkit.getWorld(placement.worldName());
        if (world == null) {
            this.running = false;
            sender.sendMessage(Text.mm("<red>World <white>" + placement.worldName() + "<red> is not loaded. Create/load it first or change config.yml demo-setup.world."));
            return;
        }

        // Never fewer than 500 blocks per tick, even if config asks for less; the default is 4000.
        final int blocksPerTick = Math.max(500, this.plugin.getConfigManager().get("config.yml").getInt("demo-setup.blocks-per-tick", 4000));
        // Counts only the blocks the reader stored, which the message reports as non-air.
        final long totalBlocks = schematic.blocks().size();
        if (spawnAnchor != null) {
            sender.sendMessage(Text.mm("<green>Demo mine spawn aligned to your current block at <white>"
                + spawnAnchor.getBlockX() + " " + spawnAnchor.getBlockY() + " " + spawnAnchor.getBlockZ() + "<green>."));
        }
        sender.sendMessage(Text.mm("<green>Pasting one demo mine in batches of <white>" + blocksPerTick + "<green> blocks/tick. Non-air blocks: <white>" + totalBlocks));
        // Starts after one tick and repeats every tick. The last argument makes finishPaste save
        // the computed origin to config.yml only when an anchor chose it.
        new PasteTask(sender, world, schematic, placement, spawnOffset, blocksPerTick, totalBlocks, spawnAnchor != null).runTaskTimer(this.plugin, 1L, 1L);
    }

    /**
     * Season entry. It needs an in-game location with a world, which becomes the centre of the
     * first mine, and it refuses when any pack resource is missing, before any block changes.
     */
    public void setupSeasonMines(final CommandSender sender, final boolean force, final Location spawnAnchor) {
        if (this.running) {
            sender.sendMessage(Text.mm("<yellow>Mine setup is already running."));
            return;
        }

        if (spawnAnchor == null || spawnAnchor.getWorld() == null) {
            sender.sendMessage(Text.mm("<red>Use this in-game at the first mine spawn location."));
            return;
        }

        final int desiredCount = Math.max(1, this.plugin.getConfigManager().get("config.yml").getInt("season-mines.count", SEASON_DEFAULT_COUNT));
        if (!this.hasPackMineResources()) {
            sender.sendMessage(Text.mm("<red>The bundled ZIP mine schematics are missing. Rebuild the plugin with the prison-mines-pack resources."));
            return;
        }

        this.setupPackSeasonMines(sender, spawnAnchor, desiredCount, force);
    }

    /**
     * Resumes from setup-season-mines.yml. It passes no anchor and force false, so
     * loadSeasonSetupState supplies the saved anchor and completed ids, and the build continues
     * with the first slot not yet marked completed.
     */
    public void continueSeasonMines(final CommandSender sender) {
        if (this.running) {
            sender.sendMessage(Text.mm("<yellow>Mine setup is already running."));
            return;
        }
        if (!this.seasonMarkerFile().exists()) {
            sender.sendMessage(Text.mm("<red>No saved mine setup exists. Start with <white>/up mines spawn here force<red>."));
            return;
        }
        final int desiredCount = Math.max(1, this.plugin.getConfigManager().get("config.yml").getInt("season-mines.count", SEASON_DEFAULT_COUNT));
        if (!this.hasPackMineResources()) {
            sender.sendMessage(Text.mm("<red>The bundled ZIP mine schematics are missing. Rebuild the plugin with the prison-mines-pack resources."));
            return;
        }
        this.setupPackSeasonMines(sender, null, desiredCount, false);
    }

    /**
     * Only clears the confirmation flag; the marker and mines.yml are left as written, so
     * continueSeasonMines can pick up later. It is refused while a task runs, because that task's
     * finish would set the flag again.
     */
    public void cancelSeasonMines(final CommandSender sender) {
        if (this.running) {
            sender.sendMessage(Text.mm("<yellow>Wait for the current mine to finish, then use <white>/up mine cancel<yellow>."));
            return;
        }

        this.awaitingSeasonMineConfirmation = false;
        sender.sendMessage(Text.mm("<yellow>Mine setup paused. Built mines stay saved. Use <white>/up mine yes<yellow> to continue later."));
    }

    /**
     * Same check as isProtectedDemoBlock, under another name.
     */
    public boolean isProtectedDemoBoxBlock(final Location location) {
        return this.isProtectedDemoBlock(location);
    }

    /**
     * Converts the block to schematic-local coordinates by subtracting demo-setup.base. Before
     * setup completes, only the bedrock box minus the mine interior is protected; afterwards the
     * whole schematic box minus the mine interior is. A null location, a missing world or another
     * world always gives false.
     */
    public boolean isProtectedDemoBlock(final Location location) {
        if (!this.isInConfiguredWorld(location)) {
            return false;
        }

        final int x = this.localX(location.getBlockX());
        final int y = this.localY(location.getBlockY());
        final int z = this.localZ(location.getBlockZ());
        if (this.setupComplete && inside(x, y, z, SCHEMATIC_MIN_X, SCHEMATIC_MIN_Y, SCHEMATIC_MIN_Z, SCHEMATIC_MAX_X, SCHEMATIC_MAX_Y, SCHEMATIC_MAX_Z)) {
            return !insideMineable(x, y, z);
        }

        return inside(x, y, z, BEDROCK_MIN_X, BEDROCK_MIN_Y, BEDROCK_MIN_Z, BEDROCK_MAX_X, BEDROCK_MAX_Y, BEDROCK_MAX_Z)
            && !insideMineable(x, y, z);
    }

    /**
     * Tests the block under the feet. It must be on the bottom layer of the bedrock box (local y
     * 22) and on the edge of its X/Z rectangle. Example: with base y 40, a player at y 63 tests
     * local y 63-1-40 = 22; local x 170 passes at any z from 169 to 201, while x 180, z 180 fails
     * because it is not on an edge.
     */
    public boolean isStandingOnDemoFloor(final Location location) {
        if (!this.isInConfiguredWorld(location)) {
            return false;
        }

        final int x = this.localX(location.getBlockX());
        final int y = this.localY(location.getBlockY() - 1);
        final int z = this.localZ(location.getBlockZ());
        return y == BEDROCK_MIN_Y
            && x >= BEDROCK_MIN_X && x <= BEDROCK_MAX_X
            && z >= BEDROCK_MIN_Z && z <= BEDROCK_MAX_Z
            && (x == BEDROCK_MIN_X || x == BEDROCK_MAX_X || z == BEDROCK_MIN_Z || z == BEDROCK_MAX_Z);
    }

    /**
     * Read from config.yml on every call, so it follows reloads. Defaults are the world named
     * world and origin (0, 40, 0), which must match the defaults in the local* helpers.
     */
    private DemoMinePlacement placement() {
        return new DemoMinePlacement(
            "a",
            "<green>Mine A",
            this.plugin.getConfigManager().get("config.yml").getString("demo-setup.world", "world"),
            this.plugin.getConfigManager().get("config.yml").getInt("demo-setup.base.x", 0),
            this.plugin.getConfigManager().get("config.yml").getInt("demo-setup.base.y", 40),
            this.plugin.getConfigManager().get("config.yml").getInt("demo-setup.base.z", 0)
        );
    }

    /**
     * Subtracts the spawn offset from the anchor block. Y uses the floor of the fractional offset,
     * so 35.5 shifts the origin down by 35. An anchor without a world falls back to the world name
     * world.
     */
    private DemoMinePlacement placementAt(final Location spawnAnchor, final SpawnOffset spawnOffset) {
        final String worldName = spawnAnchor.getWorld() == null
            ? "world"
            : spawnAnchor.getWorld().getName();
        return new DemoMinePlacement(
            "a",
            "<green>Mine A",
            worldName,
            spawnAnchor.getBlockX() - spawnOffset.x(),
            spawnAnchor.getBlockY() - (int) Math.floor(spawnOffset.y()),
            spawnAnchor.getBlockZ() - spawnOffset.z()
        );
    }

    /**
     * Compares by world name against demo-setup.world, re-read from config on each call.
     */
    private boolean isInConfiguredWorld(final Location location) {
        return location != null
            && location.getWorld() != null
            && location.getWorld().getName().equals(this.plugin.getConfigManager().get("config.yml").getString("demo-setup.world", "world"));
    }

    /**
     * The three local* helpers read the base fresh on every call, so protection follows a changed
     * or reloaded config. They must keep the same defaults as placement().
     */
    private int localX(final int worldX) {
        return worldX - this.plugin.getConfigManager().get("config.yml").getInt("demo-setup.base.x", 0);
    }

    private int localY(final int worldY) {
        return worldY - this.plugin.getConfigManager().get("config.yml").getInt("demo-setup.base.y", 40);
    }

    private int localZ(final int worldZ) {
        return worldZ - this.plugin.getConfigManager().get("config.yml").getInt("demo-setup.base.z", 0);
    }

    /**
     * Writes the placement config first, and only when an anchor chose the origin, then mines,
     * ranks and rewards. An IOException stops the sequence and leaves the files already saved in
     * place.
     */
    private void writeDemoConfigs(final DemoMinePlacement placement, final SpawnOffset spawnOffset, final boolean savePlacementConfig) throws IOException {
        if (savePlacementConfig) {
            this.writeDemoPlacementConfig(placement);
        }
        this.writeMines(placement, spawnOffset);
        this.writeRanks(placement);
        this.writeRewards();
    }

    /**
     * Loads config.yml from the data folder, sets only the four placement keys and saves, leaving
     * the other keys at their loaded values.
     */
    private void writeDemoPlacementConfig(final DemoMinePlacement placement) throws IOException {
        final File file = new File(this.plugin.getDataFolder(), "config.yml");
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("demo-setup.world", placement.worldName());
        config.set("demo-setup.base.x", placement.originX());
        config.set("demo-setup.base.y", placement.originY());
        config.set("demo-setup.base.z", placement.originZ());
        config.save(file);
    }

    /**
     * Clears the whole mines section first, so mines.yml ends up holding only mine a. Region
     * bounds are the mine interior shifted by the origin. Spawn X and Z add 0.5 to stand in the
     * block centre; Y already carries its fraction from the offset.
     */
    private void writeMines(final DemoMinePlacement placement, final SpawnOffset spawnOffset) throws IOException {
        final File file = new File(this.plugin.getDataFolder(), "mines.yml");
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        final String path = "mines." + placement.id();

        config.set("mines", null);
        config.set(path + ".display", placement.display());
        config.set(path + ".world", placement.worldName());
        config.set(path + ".min.x", placement.originX() + MINE_MIN_X);
        config.set(path + ".min.y", placement.originY() + MINE_MIN_Y);
        config.set(path + ".min.z", placement.originZ() + MINE_MIN_Z);
        config.set(path + ".max.x", placement.originX() + MINE_MAX_X);
        config.set(path + ".max.y", placement.originY() + MINE_MAX_Y);
        config.set(path + ".max.z", placement.originZ() + MINE_MAX_Z);
        config.set(path + ".spawn.x", placement.originX() + spawnOffset.x() + 0.5D);
        config.set(path + ".spawn.y", placement.originY() + spawnOffset.y());
        config.set(path + ".spawn.z", placement.originZ() + spawnOffset.z() + 0.5D);
        config.set(path + ".spawn.yaw", 0.0D);
        config.set(path + ".spawn.pitch", 0.0D);
        config.set(path + ".reset-percentage", 50D);
        config.set(path + ".required-rank", "A");
        config.set(path + ".required-mine-level", 1);

        setMap(config, path + ".palette", palette());
        setMap(config, path + ".sell-prices", prices());

        config.save(file);
    }

    /**
     * Rewrites the ranks section as a fixed chain from A to F, each rank pointing at the next and
     * at the single demo mine; F's empty next ends the chain. Costs rise from 0 to 650000 and mine
     * levels from 1 to 6.
     */
    private void writeRanks(final DemoMinePlacement placement) throws IOException {
        final File file = new File(this.plugin.getDataFolder(), "ranks.yml");
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("ranks", null);
        final List<RankStep> ranks = List.of(
            new RankStep("A", "<green>A", "B", 0D, 1, "rank_a"),
            new RankStep("B", "<aqua>B", "C", 7_500D, 2, "rank_b"),
            new RankStep("C", "<light_purple>C", "D", 30_000D, 3, "rank_c"),
            new RankStep("D", "<yellow>D", "E", 95_000D, 4, "rank_d"),
            new RankStep("E", "<gold>E", "F", 250_000D, 5, "rank_e"),
            new RankStep("F", "<red>F", "", 650_000D, 6, "rank_f")
        );

        // Each rank gets a one-element rewards list naming its reward set, but writeRewards
        // defines only rank_d, rank_e and rank_f.
        for (final RankStep rank : ranks) {
            final String path = "ranks." + rank.id();
            config.set(path + ".display", rank.display());
            config.set(path + ".next", rank.next());
            config.set(path + ".cost", rank.cost());
            config.set(path + ".mine", placement.id());
            config.set(path + ".mine-level", rank.mineLevel());
            config.set(path + ".rewards", List.of(rank.reward()));
        }

        config.save(file);
    }

    /**
     * Sets only these three reward sets and keeps any other reward-sets entries the file already
     * has, unlike writeMines and writeRanks, which clear their sections.
     */
    private void writeRewards() throws IOException {
        final File file = new File(this.plugin.getDataFolder(), "rewards.yml");
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("reward-sets.rank_d", List.of(Map.of("type", "currency", "currency", "tokens", "amount", 1_500)));
        config.set("reward-sets.rank_e", List.of(Map.of("type", "currency", "currency", "gems", "amount", 350)));
        config.set("reward-sets.rank_f", List.of(
            Map.of("type", "currency", "currency", "tokens", "amount", 3_500),
            Map.of("type", "key", "key", "rare", "amount", 1)
        ));
        config.save(file);
    }

    /**
     * Opens and closes each of the fourteen pack resources once. The first missing one or
     * IOException returns false, so season setup starts only when every template is present.
     */
    private boolean hasPackMineResources() {
        for (final PackMineTemplate template : PACK_MINE_TEMPLATES) {
            try (InputStream resource = this.plugin.getResource(template.resource())) {
                if (resource == null) {
                    return false;
                }
            } catch (final IOException exception) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plans every slot, drops stale completed ids, then either refreshes the configs when nothing
     * is left or starts PackMineTask on the first incomplete slot. With force the marker is
     * ignored: the anchor is the caller's location and no mine counts as completed.
     */
    private void setupPackSeasonMines(final CommandSender sender, final Location spawnAnchor, final int desiredCount, final boolean force) {
        // The count is the smallest of the requested count, the fourteen templates and the mines
        // seasonMineTemplates finds. Example: a request of 20 with 14 configured mines gives 14,
        // and a request of 3 gives 3.
        final int count = Math.min(Math.min(desiredCount, PACK_MINE_TEMPLATES.size()), this.seasonMineTemplates(desiredCount).size());
        if (count <= 0) {
            sender.sendMessage(Text.mm("<red>No pack mines are available."));
            return;
        }

        final var configuredMines = this.seasonMineTemplates(count);
        // Spacing is at least the widest template plus 4, so neighbouring slots do not overlap.
        // With the widest template at 206, the default is 214, and a configured 100 is raised to
        // 210.
        final int maxWidth = PACK_MINE_TEMPLATES.stream().mapToInt(PackMineTemplate::width).max().orElse(206);
        final int configuredSpacing = this.plugin.getConfigManager().get("config.yml").getInt("season-mines.schematic-spacing", maxWidth + 8);
        final int spacing = Math.max(maxWidth + 4, configuredSpacing);
        final int blocksPerTick = Math.max(500, this.plugin.getConfigManager().get("config.yml").getInt("season-mines.blocks-per-tick", 5_000));
        final SeasonSetupState state = force
            ? new SeasonSetupState(spawnAnchor == null ? null : spawnAnchor.clone(), Set.of(), false)
            : this.loadSeasonSetupState(spawnAnchor);
        final Location anchor = state.anchor();
        // Reached when the marker names a world that is not loaded and no fallback anchor exists,
        // as happens from continueSeasonMines.
        if (anchor == null || anchor.getWorld() == null) {
            sender.sendMessage(Text.mm("<red>Saved mine setup world is not loaded. Start in the correct world and run <white>/up mines spawn here force<red>."));
            return;
        }

        final World world = anchor.getWorld();
        // Bottom Y defaults to -64 and is clamped so that the tallest template fits; see
        // safePackBottomY.
        final int requestedBottomY = this.plugin.getConfigManager().get("config.yml").getInt("season-mines.schematic-bottom-y", -64);
        final int pasteY = this.safePackBottomY(world, requestedBottomY);
        if (state.fromMarker()) {
            sender.sendMessage(Text.mm("<green>Continuing saved mine setup at <white>"
                + anchor.getBlockX() + " " + anchor.getBlockY() + " " + anchor.getBlockZ() + "<green>."));
        }
        if (force) {
            sender.sendMessage(Text.mm("<yellow>Force rebuild is enabled. Completed mine markers will be ignored."));
        }
        if (pasteY != requestedBottomY) {
            sender.sendMessage(Text.mm("<yellow>Schematic bottom Y was adjusted from <white>"
                + requestedBottomY + "<yellow> to <white>" + pasteY + "<yellow> so all schematics fit inside the world height."));
        }

        final double resetPercentage = this.plugin.getConfigManager().get("config.yml").getDouble("season-mines.reset-percentage", 20D);
        final List<PackMinePlacement> placements = this.createPackPlacements(configuredMines, world, anchor, count, spacing, pasteY, resetPercentage);
        // Ids from the marker that match no current placement are dropped, compared without regard
        // to case, so a removed or renamed mine does not count toward completion.
        final Set<String> completedIds = new HashSet<>(state.completedIds());
        completedIds.removeIf(id -> placements.stream().noneMatch(placement -> placement.mine().id().equalsIgnoreCase(id)));
        final int nextIndex = this.firstIncompleteIndex(placements, completedIds);
        // Every slot is already built: mines.yml and the marker are rewritten from the planned
        // placements and the plugin reloads, without touching any blocks.
        if (nextIndex < 0) {
            this.awaitingSeasonMineConfirmation = false;
            try {
                this.writeSeasonMineConfigs(this.completedSeasonPlacements(placements, completedIds));
                this.writeSeasonMarker(anchor, placements.stream().map(PackMinePlacement::mine).toList(), completedIds, 0L);
                this.plugin.reloadNorneNix();
                sender.sendMessage(Text.mm("<green>All <white>" + placements.size() + "<green> mines are already built. Protection config was refreshed."));
            } catch (final IOException exception) {
                this.plugin.getLogger().severe("Could not refresh completed pack mine configs: " + exception.getMessage());
                sender.sendMessage(Text.mm("<red>Mines are already built, but protection config refresh failed. Check console."));
            }
            return;
        }

        // running is set only after every check has passed; from here on, PackMineTask's finish
        // paths must clear it.
        this.running = true;
        this.awaitingSeasonMineConfirmation = false;
        sender.sendMessage(Text.mm("<green>Building mine <white>" + (nextIndex + 1) + "<dark_gray>/<gray>" + placements.size() + "<green>: <white>"
            + Text.plain(placements.get(nextIndex).mine().display()) + "<green>."));
        sender.sendMessage(Text.mm("<green>Safe spawn for this mine is at <white>"
            + placements.get(nextIndex).mine().markerX() + " " + placements.get(nextIndex).mine().spawnY() + " " + placements.get(nextIndex).mine().markerZ() + "<green>. Spacing: <white>" + spacing));
        sender.sendMessage(Text.mm("<yellow>Old blocks in this target schematic slot will be cleared before paste."));
        new PackMineTask(sender, world, placements, nextIndex, blocksPerTick, anchor, completedIds).runTaskTimer(this.plugin, 1L, 1L);
    }

    /**
     * Slot i is centred at anchor x + i*spacing, at the anchor's z, and its schematic is shifted
     * so that the pit centre lands there. Example for mine_01 with the anchor at x 0, z 0 and
     * pasteY -64: the pit centre is 92, so the paste corner is (-92, -64, -92). The spawn is at y
     * -64+30+2 = -32, and the mine box spans x and z -13..13 and y -63..-33. The protected box
     * spans x -92..97, y -64..188 and z -92..89.
     */
    private List<PackMinePlacement> createPackPlacements(
        final List<SeasonMineTemplate> configuredMines,
        final World world,
        final Location spawnAnchor,
        final int count,
        final int spacing,
        final int pasteY,
        final double resetPercentage
    ) {
        final List<PackMinePlacement> placements = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Pairs by index, so configured mine i gets pack template i. configuredMines must hold
            // at least count entries, which the caller's minimum guarantees.
            final SeasonMineTemplate mine = configuredMines.get(index);
            final PackMineTemplate pack = PACK_MINE_TEMPLATES.get(index);
            final int centerX = spawnAnchor.getBlockX() + index * spacing;
            final int centerZ = spawnAnchor.getBlockZ();
            final int pasteX = centerX - pack.mineCenterX();
            final int pasteZ = centerZ - pack.mineCenterZ();
            final int spawnY = pasteY + pack.spawnLocalY();
            // The mine box shrinks the pit by the air margin on X and Z and raises its top by one
            // block; its bottom stays at the pit floor.
            final int minX = pasteX + pack.mineMinX() + PACK_MINE_AIR_MARGIN;
            final int maxX = pasteX + pack.mineMaxX() - PACK_MINE_AIR_MARGIN;
            final int minZ = pasteZ + pack.mineMinZ() + PACK_MINE_AIR_MARGIN;
            final int maxZ = pasteZ + pack.mineMaxZ() - PACK_MINE_AIR_MARGIN;
            final int minY = pasteY + pack.mineMinY();
            final int maxY = pasteY + pack.mineMaxY() + PACK_MINE_TOP_RAISE;
            // The protected box is the pasted footprint, widened when needed to cover a column
            // five blocks wide around the spawn, from one block below it to two above.
            final int protectedMinX = Math.min(pasteX, centerX - 2);
            final int protectedMinY = Math.min(pasteY, spawnY - 1);
            final int protectedMinZ = Math.min(pasteZ, centerZ - 2);
            final int protectedMaxX = Math.max(pasteX + pack.width() - 1, centerX + 2);
            final int protectedMaxY = Math.max(pasteY + pack.height() - 1, spawnY + 2);
            final int protectedMaxZ = Math.max(pasteZ + pack.length() - 1, centerZ + 2);
            final SeasonMinePlacement minePlacement = new SeasonMinePlacement(
                mine.id(),
                mine.display(),
                mine.requiredRank(),
                mine.requiredMineLevel(),
                resetPercentage,
                new LinkedHashMap<>(mine.palette()),
                new LinkedHashMap<>(mine.sellPrices()),
                world.getName(),
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                centerX,
                spawnY,
                centerZ,
                protectedMinX,
                protectedMinY,
                protectedMinZ,
                protectedMaxX,
                protectedMaxY,
                protectedMaxZ
            );
            placements.add(new PackMinePlacement(minePlacement, pack, pasteX, pasteY, pasteZ));
        }
        return placements;
    }

    /**
     * Without a marker, the fallback location is used as given and no mine is completed. With one,
     * the saved world is looked up by name; if it is not loaded, the fallback's world is used with
     * the saved coordinates, and if neither exists the anchor is null. Missing coordinates default
     * to the fallback block, or to 0, 80, 0.
     */
    private SeasonSetupState loadSeasonSetupState(final Location fallbackAnchor) {
        final File file = this.seasonMarkerFile();
        if (!file.exists()) {
            return new SeasonSetupState(fallbackAnchor == null ? null : fallbackAnchor.clone(), Set.of(), false);
        }

        final YamlConfiguration marker = YamlConfiguration.loadConfiguration(file);
        final String fallbackWorld = fallbackAnchor == null || fallbackAnchor.getWorld() == null
            ? "world"
            : fallbackAnchor.getWorld().getName();
        World world = Bukkit.getWorld(marker.getString("world", fallbackWorld));
        if (world == null && fallbackAnchor != null) {
            world = fallbackAnchor.getWorld();
        }

        final int fallbackX = fallbackAnchor == null ? 0 : fallbackAnchor.getBlockX();
        final int fallbackY = fallbackAnchor == null ? 80 : fallbackAnchor.getBlockY();
        final int fallbackZ = fallbackAnchor == null ? 0 : fallbackAnchor.getBlockZ();
        final Location anchor = world == null
            ? null
            : new Location(
                world,
                marker.getInt("anchor.x", fallbackX),
                marker.getInt("anchor.y", fallbackY),
                marker.getInt("anchor.z", fallbackZ)
            );

        final Set<String> completedIds = new HashSet<>();
        final ConfigurationSection mines = marker.getConfigurationSection("mines");
        if (mines != null) {
            for (final String id : mines.getKeys(false)) {
                final ConfigurationSection section = mines.getConfigurationSection(id);
                if (section == null) {
                    continue;
                }
                // An explicit completed flag decides. An entry without one counts as done when it
                // has both min.x and max.x.
                final boolean completed = section.contains("completed")
                    ? section.getBoolean("completed")
                    : section.contains("min.x") && section.contains("max.x");
                if (completed) {
                    // Stored in lowercase so that lookups elsewhere, which also lowercase, match
                    // regardless of case.
                    completedIds.add(id.toLowerCase());
                }
            }
        }

        return new SeasonSetupState(anchor, completedIds, true);
    }

    /**
     * Returns the index, in placement order, of the first id not in completedIds, or -1 when all
     * are done. Ids are lowercased before lookup, so completedIds must hold lowercase ids.
     */
    private int firstIncompleteIndex(final List<PackMinePlacement> placements, final Set<String> completedIds) {
        for (int index = 0; index < placements.size(); index++) {
            if (!completedIds.contains(placements.get(index).mine().id().toLowerCase())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Keeps placement order and returns only the built mines, so mines.yml lists only mines whose
     * blocks have been pasted.
     */
    private List<SeasonMinePlacement> completedSeasonPlacements(final List<PackMinePlacement> placements, final Set<String> completedIds) {
        final List<SeasonMinePlacement> completed = new ArrayList<>();
        for (final PackMinePlacement placement : placements) {
            if (completedIds.contains(placement.mine().id().toLowerCase())) {
                completed.add(placement.mine());
            }
        }
        return completed;
    }

    /**
     * Lowercased ids of all given placements, used when a single run generates every placement.
     */
    private Set<String> completedIds(final List<SeasonMinePlacement> placements) {
        final Set<String> completed = new HashSet<>();
        for (final SeasonMinePlacement placement : placements) {
            completed.add(placement.id().toLowerCase());
        }
        return completed;
    }

    /**
     * Clamps the bottom so the tallest template (253) fits between the world's min and max height.
     * Example: a world spanning -64..320 allows a highest bottom of 67, so a requested 100 becomes
     * 67 and -64 stays. If the world is lower than the template, the request is returned
     * unchanged.
     */
    private int safePackBottomY(final World world, final int requestedY) {
        final int maxHeight = PACK_MINE_TEMPLATES.stream().mapToInt(PackMineTemplate::height).max().orElse(253);
        final int minBottomY = world.getMinHeight();
        final int maxBottomY = world.getMaxHeight() - maxHeight;
        if (maxBottomY < minBottomY) {
            return requestedY;
        }
        return Math.max(minBottomY, Math.min(maxBottomY, requestedY));
    }

    /**
     * Written after the bedrock box is filled. Saving it sets setupComplete, so protection widens
     * to the whole schematic straight away.
     */
    private void writeMarker(final DemoMinePlacement placement, final SpawnOffset spawnOffset, final SpongeSchematic schematic, final long pastedBlocks, final long preparedBlocks) throws IOException {
        final File file = this.markerFile();
        final YamlConfiguration marker = new YamlConfiguration();
        marker.set("version", SETUP_VERSION);
        marker.set("completed-at", Instant.now().toString());
        marker.set("schematic", SCHEMATIC_RESOURCE);
        marker.set("schematic-size.width", schematic.width());
        marker.set("schematic-size.height", schematic.height());
        marker.set("schematic-size.length", schematic.length());
        marker.set("non-air-blocks-pasted", pastedBlocks);
        marker.set("bedrock-box-blocks-prepared", preparedBlocks);
        marker.set("mine", placement.id());
        marker.set("world", placement.worldName());
        marker.set("base.x", placement.originX());
        marker.set("base.y", placement.originY());
        marker.set("base.z", placement.originZ());
        marker.set("spawn.x", placement.originX() + spawnOffset.x() + 0.5D);
        marker.set("spawn.y", placement.originY() + spawnOffset.y());
        marker.set("spawn.z", placement.originZ() + spawnOffset.z() + 0.5D);
        marker.save(file);
        this.setupComplete = true;
    }

    private File markerFile() {
        return new File(this.plugin.getDataFolder(), "setup-demo.yml");
    }

    private File seasonMarkerFile() {
        return new File(this.plugin.getDataFolder(), "setup-season-mines.yml");
    }

    /**
     * Uses mines.yml as loaded when it has enough entries; otherwise the saved run's marker, which
     * keeps every mine of a run partway through, and then the bundled mines.yml, each only if it
     * has more. The lists are never merged.
     */
    private List<SeasonMineTemplate> seasonMineTemplates(final int desiredCount) {
        final List<SeasonMineTemplate> current = this.mineTemplates(this.plugin.getConfigManager().get("mines.yml"));
        if (current.size() >= desiredCount) {
            return current;
        }
        final List<SeasonMineTemplate> saved = this.seasonMarkerFile().exists()
            ? this.mineTemplates(YamlConfiguration.loadConfiguration(this.seasonMarkerFile()))
            : List.of();
        if (saved.size() > current.size()) {
            return saved;
        }

        // Bundled defaults are read from the jar as UTF-8. A read error logs a warning and keeps
        // the current list.
        try (InputStream inputStream = this.plugin.getResource("mines.yml")) {
            if (inputStream == null) {
                return current;
            }
            final YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            final List<SeasonMineTemplate> defaults = this.mineTemplates(bundled);
            return defaults.size() > current.size() ? defaults : current;
        } catch (final IOException exception) {
            this.plugin.getLogger().warning("Could not load bundled mines.yml for season setup: " + exception.getMessage());
            return current;
        }
    }

    /**
     * Parses each child of mines into a template with a lowercased id. Palette keys resolve
     * through MaterialUtil.match with STONE as the fallback, with weights of at least 1; two keys
     * that resolve to one material keep the later weight. An empty palette becomes STONE at weight
     * 1, so randomBlock always has a choice. Sell prices are clamped at 0.
     */
    private List<SeasonMineTemplate> mineTemplates(final ConfigurationSection config) {
        final List<SeasonMineTemplate> templates = new ArrayList<>();
        final ConfigurationSection mines = config.getConfigurationSection("mines");
        if (mines == null) {
            return templates;
        }

        for (final String id : mines.getKeys(false)) {
            final ConfigurationSection section = mines.getConfigurationSection(id);
            if (section == null) {
                continue;
            }

            final Map<Material, Integer> palette = new LinkedHashMap<>();
            final ConfigurationSection paletteSection = section.getConfigurationSection("palette");
            if (paletteSection != null) {
                for (final String key : paletteSection.getKeys(false)) {
                    palette.put(MaterialUtil.match(key, Material.STONE), Math.max(1, paletteSection.getInt(key, 1)));
                }
            }
            if (palette.isEmpty()) {
                palette.put(Material.STONE, 1);
            }

            final Map<Material, Double> prices = new LinkedHashMap<>();
            final ConfigurationSection priceSection = section.getConfigurationSection("sell-prices");
            if (priceSection != null) {
                for (final String key : priceSection.getKeys(false)) {
                    prices.put(MaterialUtil.match(key, Material.STONE), Math.max(0D, priceSection.getDouble(key, 0D)));
                }
            }

            // required-rank defaults to 1 and reset-percentage to 50 here; createPackPlacements
            // replaces the percentage with the season-mines value.
            templates.add(new SeasonMineTemplate(
                id.toLowerCase(),
                section.getString("display", id),
                section.getString("required-rank", "1"),
                section.getInt("required-mine-level", 1),
                section.getDouble("reset-percentage", 50D),
                palette,
                prices
            ));
        }
        return templates;
    }

    /**
     * Rebuilds the mines section from only the given placements. The spawn is stored relative to
     * the protected minimum corner; with the mine_01 example the offset is 0-(-92) = 92 on X,
     * -32-(-64) = 32 on Y and 0-(-92) = 92 on Z.
     */
    private void writeSeasonMineConfigs(final List<SeasonMinePlacement> placements) throws IOException {
        final File file = new File(this.plugin.getDataFolder(), "mines.yml");
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("mines", null);

        for (final SeasonMinePlacement placement : placements) {
            final String path = "mines." + placement.id();
            config.set(path + ".display", placement.display());
            config.set(path + ".world", placement.worldName());
            config.set(path + ".min.x", placement.minX());
            config.set(path + ".min.y", placement.minY());
            config.set(path + ".min.z", placement.minZ());
            config.set(path + ".max.x", placement.maxX());
            config.set(path + ".max.y", placement.maxY());
            config.set(path + ".max.z", placement.maxZ());
            config.set(path + ".protected.min.x", placement.protectedMinX());
            config.set(path + ".protected.min.y", placement.protectedMinY());
            config.set(path + ".protected.min.z", placement.protectedMinZ());
            config.set(path + ".protected.max.x", placement.protectedMaxX());
            config.set(path + ".protected.max.y", placement.protectedMaxY());
            config.set(path + ".protected.max.z", placement.protectedMaxZ());
            config.set(path + ".spawn.mode", "relative");
            config.set(path + ".spawn.anchor", "protected-min");
            config.set(path + ".spawn.offset.x", placement.markerX() - placement.protectedMinX());
            config.set(path + ".spawn.offset.y", placement.spawnY() - placement.protectedMinY());
            config.set(path + ".spawn.offset.z", placement.markerZ() - placement.protectedMinZ());
            config.set(path + ".spawn.yaw", 0D);
            config.set(path + ".spawn.pitch", 0D);
            config.set(path + ".reset-percentage", placement.resetPercentage());
            config.set(path + ".required-rank", placement.requiredRank());
            config.set(path + ".required-mine-level", placement.requiredMineLevel());
            setMaterialIntMap(config, path + ".palette", placement.palette());
            setMaterialDoubleMap(config, path + ".sell-prices", placement.sellPrices());
        }

        config.save(file);
    }

    /**
     * The marker is written fresh each time, not merged. It lists every planned mine with its
     * completed flag and full geometry, which loadSeasonSetupState and seasonMineTemplates read
     * back. completed-at appears only once every mine is done, and saving also sets setupComplete.
     */
    private void writeSeasonMarker(final Location anchor, final List<SeasonMinePlacement> placements, final Set<String> completedIds, final long preparedBlocks) throws IOException {
        final File file = this.seasonMarkerFile();
        final YamlConfiguration marker = new YamlConfiguration();
        marker.set("version", SEASON_SETUP_VERSION);
        marker.set("updated-at", Instant.now().toString());
        if (completedIds.size() >= placements.size()) {
            marker.set("completed-at", Instant.now().toString());
        }
        marker.set("world", anchor.getWorld() == null ? "world" : anchor.getWorld().getName());
        marker.set("anchor.x", anchor.getBlockX());
        marker.set("anchor.y", anchor.getBlockY());
        marker.set("anchor.z", anchor.getBlockZ());
        marker.set("mine-count", placements.size());
        marker.set("completed-count", completedIds.size());
        if (!placements.isEmpty()) {
            // Bottom Y is taken from the first mine's protected minimum, which equals pasteY
            // unless the spawn column reaches lower.
            marker.set("schematic-bottom-y", placements.getFirst().protectedMinY());
        }
        marker.set("prepared-blocks", preparedBlocks);
        for (int index = 0; index < placements.size(); index++) {
            final SeasonMinePlacement placement = placements.get(index);
            final String path = "mines." + placement.id();
            marker.set(path + ".index", index + 1);
            marker.set(path + ".completed", completedIds.contains(placement.id().toLowerCase()));
            marker.set(path + ".display", placement.display());
            marker.set(path + ".required-rank", placement.requiredRank());
            marker.set(path + ".required-mine-level", placement.requiredMineLevel());
            setMaterialIntMap(marker, path + ".palette", placement.palette());
            setMaterialDoubleMap(marker, path + ".sell-prices", placement.sellPrices());
            marker.set(path + ".min.x", placement.minX());
            marker.set(path + ".min.y", placement.minY());
            marker.set(path + ".min.z", placement.minZ());
            marker.set(path + ".max.x", placement.maxX());
            marker.set(path + ".max.y", placement.maxY());
            marker.set(path + ".max.z", placement.maxZ());
            marker.set(path + ".protected.min.x", placement.protectedMinX());
            marker.set(path + ".protected.min.y", placement.protectedMinY());
            marker.set(path + ".protected.min.z", placement.protectedMinZ());
            marker.set(path + ".protected.max.x", placement.protectedMaxX());
            marker.set(path + ".protected.max.y", placement.protectedMaxY());
            marker.set(path + ".protected.max.z", placement.protectedMaxZ());
            marker.set(path + ".marker.x", placement.markerX());
            marker.set(path + ".marker.y", placement.markerY());
            marker.set(path + ".marker.z", placement.markerZ());
        }
        marker.save(file);
        this.setupComplete = true;
    }

    /**
     * Clears the path first so that keys from an earlier write do not survive next to the new
     * ones; the two Material variants below do the same.
     */
    private static void setMap(final YamlConfiguration config, final String path, final Map<String, ? extends Number> values) {
        config.set(path, null);
        values.forEach((key, value) -> config.set(path + "." + key, value));
    }

    /**
     * Keys are written as Material enum names.
     */
    private static void setMaterialIntMap(final YamlConfiguration config, final String path, final Map<Material, Integer> values) {
        config.set(path, null);
        values.forEach((key, value) -> config.set(path + "." + key.name(), value));
    }

    private static void setMaterialDoubleMap(final YamlConfiguration config, final String path, final Map<Material, Double> values) {
        config.set(path, null);
        values.forEach((key, value) -> config.set(path + "." + key.name(), value));
    }

    /**
     * Weights total 100, so each value reads as a percent chance in randomMineMaterial.
     */
    private static Map<String, Integer> palette() {
        final Map<String, Integer> map = new LinkedHashMap<>();
        map.put("STONE", 55);
        map.put("COAL_ORE", 15);
        map.put("IRON_ORE", 12);
        map.put("GOLD_ORE", 8);
        map.put("DIAMOND_ORE", 6);
        map.put("EMERALD_ORE", 4);
        return map;
    }

    private static Map<String, Double> prices() {
        final Map<String, Double> map = new LinkedHashMap<>();
        map.put("STONE", 1D);
        map.put("COAL_ORE", 3D);
        map.put("IRON_ORE", 6D);
        map.put("GOLD_ORE", 14D);
        map.put("DIAMOND_ORE", 35D);
        map.put("EMERALD_ORE", 75D);
        return map;
    }

    /**
     * Weighted pick: roll a number from 0 to total-1, then walk the running sum. Example: a roll
     * of 60 passes STONE (cursor 55) and stops at COAL_ORE (cursor 70). A name that matchMaterial
     * does not recognise yields STONE.
     */
    private Material randomMineMaterial() {
        final Map<String, Integer> palette = palette();
        final int total = palette.values().stream().mapToInt(Integer::intValue).sum();
        int roll = this.random.nextInt(Math.max(1, total));
        int cursor = 0;
        for (final Map.Entry<String, Integer> entry : palette.entrySet()) {
            cursor += entry.getValue();
            if (roll < cursor) {
                final Material material = Material.matchMaterial(entry.getKey());
                return material == null ? Material.STONE : material;
            }
        }
        return Material.STONE;
    }

    /**
     * Among yellow marker blocks outside the mineable box, takes the one with the smallest squared
     * distance to the default spawn and puts the spawn on top of it at y + 1. The result is empty
     * when the schematic has no such block.
     */
    private Optional<SpawnOffset> findSpawnOffset(final SpongeSchematic schematic) {
        return schematic.blocks().stream()
            .filter(block -> SPAWN_MARKERS.contains(block.blockData().getMaterial()))
            .filter(block -> !insideMineable(block.x(), block.y(), block.z()))
            .min(Comparator.comparingDouble(block -> distanceToDefaultSpawn(block.x(), block.y(), block.z())))
            .map(block -> new SpawnOffset(block.x(), block.y() + 1.0D, block.z()));
    }

    /**
     * Squared distance is enough because the result is only used to compare candidates.
     */
    private static double distanceToDefaultSpawn(final int x, final int y, final int z) {
        final double dx = x - SPAWN_OFFSET_X;
        final double dy = y - SPAWN_OFFSET_Y;
        final double dz = z - SPAWN_OFFSET_Z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static boolean insideMineable(final int x, final int y, final int z) {
        return inside(x, y, z, MINE_MIN_X, MINE_MIN_Y, MINE_MIN_Z, MINE_MAX_X, MINE_MAX_Y, MINE_MAX_Z);
    }

    /**
     * All six bounds are inclusive.
     */
    private static boolean inside(final int x, final int y, final int z, final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
        return x >= minX && x <= maxX
            && y >= minY && y <= maxY
            && z >= minZ && z <= maxZ;
    }

    /**
     * Builds one pack slot per run, in order: clear the whole paste footprint to air, load and
     * paste the schematic, refill the mine box with palette blocks, clear headroom at the spawn,
     * then save and stop. Each phase keeps its own counter, so a tick that reaches the batch limit
     * resumes mid-phase on the next tick.
     */
    private final class PackMineTask extends BukkitRunnable {
        private final CommandSender sender;
        private final World world;
        private final List<PackMinePlacement> placements;
        private final int blocksPerTick;
        private final Location anchor;
        /**
         * Own copy, so adding the finished id does not change the caller's set.
         */
        private final Set<String> completedIds;
        private int placementIndex;
        private List<SchematicBlock> schematicBlocks = List.of();
        private long clearIndex;
        private int schematicIndex;
        private int boxIndex;
        private int markerIndex;
        private long prepared;
        /**
         * Next percentage at which a progress message is sent, in steps of 5.
         */
        private int nextProgress = 5;

        private PackMineTask(
            final CommandSender sender,
            final World world,
            final List<PackMinePlacement> placements,
            final int startIndex,
            final int blocksPerTick,
            final Location anchor,
            final Set<String> completedIds
        ) {
            this.sender = sender;
            this.world = world;
            this.placements = placements;
            this.placementIndex = startIndex;
            this.blocksPerTick = blocksPerTick;
            this.anchor = anchor.clone();
            this.completedIds = new HashSet<>(completedIds);
        }

        @Override
        public void run() {
            // Every block operation, including the single spawn clear, counts toward
            // blocksPerTick.
            int processed = 0;
            while (this.placementIndex < this.placements.size() && processed < this.blocksPerTick) {
                final PackMinePlacement placement = this.placements.get(this.placementIndex);
                if (this.clearIndex < placement.clearVolume()) {
                    this.clearBlock(placement, this.clearIndex++);
                    this.prepared++;
                    processed++;
                    continue;
                }

                // The schematic is loaded only once clearing is done. A failed load stops the task
                // and clears running, leaving the cleared area empty.
                if (this.schematicBlocks.isEmpty() && this.schematicIndex == 0) {
                    if (!this.loadSchematic(placement)) {
                        this.finishFailed();
                        return;
                    }
                }

                if (this.schematicIndex < this.schematicBlocks.size()) {
                    this.pasteSchematicBlock(placement, this.schematicBlocks.get(this.schematicIndex++));
                    this.prepared++;
                    processed++;
                    continue;
                }

                final SeasonMinePlacement mine = placement.mine();
                if (this.boxIndex < mine.boxVolume()) {
                    this.fillExistingMineBlock(mine, this.boxIndex++);
                    this.prepared++;
                    processed++;
                    continue;
                }

                if (this.markerIndex < 1) {
                    this.clearSafeSpawnSpace(mine);
                    this.markerIndex++;
                    this.prepared++;
                    processed++;
                    continue;
                }

                // The mine is recorded as completed only after all its phases have run. The task
                // then ends even when more slots remain, so each further mine needs another start.
                this.completedIds.add(mine.id().toLowerCase());
                this.finishSingleMine();
                return;
            }
            this.reportProgress();
        }

        private boolean loadSchematic(final PackMinePlacement placement) {
            try (InputStream inputStream = DemoMineSetupService.this.plugin.getResource(placement.template().resource())) {
                if (inputStream == null) {
                    this.sender.sendMessage(Text.mm("<red>Missing bundled mine schematic: <white>" + placement.template().resource()));
                    return false;
                }
                final SpongeSchematic schematic = new SpongeSchematicReader(DemoMineSetupService.this.plugin).read(inputStream);
                this.schematicBlocks = schematic.blocks();
                this.sender.sendMessage(Text.mm("<green>Pasting pack mine <white>" + (this.placementIndex + 1) + "<dark_gray>/<gray>" + this.placements.size()
                    + "<green>: <white>" + Text.plain(placement.mine().display()) + "<gray> ("
                    + Text.number(this.schematicBlocks.size()) + " blocks)"));
                return true;
            } catch (final IOException | RuntimeException exception) {
                DemoMineSetupService.this.plugin.getLogger().severe("Could not load pack mine schematic " + placement.template().resource() + ": " + exception.getMessage());
                this.sender.sendMessage(Text.mm("<red>Could not load pack mine schematic. Check console."));
                return false;
            }
        }

        /**
         * Decomposes the flat index with X fastest, then Z, then Y. Example with width 190 and
         * length 182: index 34581 gives x 1, z 182 % 182 = 0 and y 1, the second block of the
         * second layer. Blocks outside the world height are skipped, and air is not rewritten;
         * false turns off physics updates.
         */
        private void clearBlock(final PackMinePlacement placement, final long index) {
            final long width = placement.clearMaxX() - placement.clearMinX() + 1L;
            final long length = placement.clearMaxZ() - placement.clearMinZ() + 1L;
            final int localX = (int) (index % width);
            final int localZ = (int) ((index / width) % length);
            final int localY = (int) (index / (width * length));
            final int x = placement.clearMinX() + localX;
            final int y = placement.clearMinY() + localY;
            final int z = placement.clearMinZ() + localZ;
            if (y < this.world.getMinHeight() || y >= this.world.getMaxHeight()) {
                return;
            }
            if (this.world.getBlockAt(x, y, z).getType().isAir()) {
                return;
            }
            this.world.getBlockAt(x, y, z).setType(Material.AIR, false);
        }

        /**
         * Barrier blocks from the schematic are not placed, so air left by the clear phase stays
         * there. Coordinates are the paste corner plus the schematic-local offsets.
         */
        private void pasteSchematicBlock(final PackMinePlacement placement, final SchematicBlock block) {
            final Material material = block.blockData().getMaterial();
            if (material == Material.BARRIER) {
                return;
            }
            this.world.getBlockAt(placement.pasteX() + block.x(), placement.pasteY() + block.y(), placement.pasteZ() + block.z())
                .setBlockData(block.blockData(), false);
        }

        /**
         * Uses the same X-then-Z-then-Y order as clearBlock over the mine box. Each block is a
         * fresh weighted palette roll and overwrites whatever the schematic placed there.
         */
        private void fillExistingMineBlock(final SeasonMinePlacement placement, final int index) {
            final int width = placement.maxX() - placement.minX() + 1;
            final int length = placement.maxZ() - placement.minZ() + 1;
            final int localX = index % width;
            final int localZ = (index / width) % length;
            final int localY = index / (width * length);
            final int x = placement.minX() + localX;
            final int y = placement.minY() + localY;
            final int z = placement.minZ() + localZ;
            this.world.getBlockAt(x, y, z).setType(placement.randomBlock(DemoMineSetupService.this.random), false);
        }

        /**
         * Air at the spawn block and the two above it, so a player teleported there is not inside
         * the pasted build.
         */
        private void clearSafeSpawnSpace(final SeasonMinePlacement placement) {
            final int x = placement.markerX();
            final int y = placement.spawnY();
            final int z = placement.markerZ();
            this.world.getBlockAt(x, y, z).setType(Material.AIR, false);
            this.world.getBlockAt(x, y + 1, z).setType(Material.AIR, false);
            this.world.getBlockAt(x, y + 2, z).setType(Material.AIR, false);
        }

        /**
         * The percentage is of the current slot's estimate and is capped at 99, so 100 is never
         * shown before the configs are written. The loop skips every threshold passed in one tick:
         * a jump from 3 to 17 prints one message, and the next threshold becomes 20.
         */
        private void reportProgress() {
            if (this.placementIndex >= this.placements.size()) {
                return;
            }

            long total = this.placements.get(this.placementIndex).estimatedWork();
            total = Math.max(1L, total);
            final int percent = (int) Math.min(99L, this.prepared * 100L / total);
            if (percent >= this.nextProgress) {
                this.sender.sendMessage(Text.mm("<green>Current mine setup progress: <white>" + percent + "%"));
                while (this.nextProgress <= percent) {
                    this.nextProgress += 5;
                }
            }
        }

        /**
         * Writes mines.yml with only the completed mines, then the marker with all mines, then
         * reloads. running is cleared and the task cancelled in finally whether or not writing
         * failed, so the blocks stay placed even when the files were not written.
         */
        private void finishSingleMine() {
            try {
                final List<SeasonMinePlacement> allMines = this.placements.stream().map(PackMinePlacement::mine).toList();
                DemoMineSetupService.this.writeSeasonMineConfigs(DemoMineSetupService.this.completedSeasonPlacements(this.placements, this.completedIds));
                DemoMineSetupService.this.writeSeasonMarker(this.anchor, allMines, this.completedIds, this.prepared);
                DemoMineSetupService.this.plugin.reloadNorneNix();
                // Decides whether to prompt for the next slot or report the whole setup as done.
                final int nextIndex = DemoMineSetupService.this.firstIncompleteIndex(this.placements, this.completedIds);
                if (nextIndex < 0) {
                    DemoMineSetupService.this.awaitingSeasonMineConfirmation = false;
                    this.sender.sendMessage(Text.mm("<green>Pack mine setup complete. Built <white>" + this.placements.size() + "<green> ZIP mines and wrote <white>mines.yml<green>."));
                } else {
                    DemoMineSetupService.this.awaitingSeasonMineConfirmation = true;
                    this.sender.sendMessage(Text.mm("<green>Mine <white>" + (this.placementIndex + 1) + "<dark_gray>/<gray>" + this.placements.size()
                        + "<green> is complete."));
                    this.sender.sendMessage(Text.mm("<yellow>Build next mine? Use <white>/up mine yes<yellow> or <white>/up mine cancel<yellow>."));
                }
            } catch (final IOException exception) {
                DemoMineSetupService.this.plugin.getLogger().severe("Could not write pack mine configs: " + exception.getMessage());
                this.sender.sendMessage(Text.mm("<red>Pack mine blocks were generated, but config writing failed. Check console."));
            } finally {
                DemoMineSetupService.this.running = false;
                this.cancel();
            }
        }

        /**
         * A load failure leaves already cleared blocks as they are and records nothing in the
         * marker.
         */
        private void finishFailed() {
            DemoMineSetupService.this.running = false;
            this.cancel();
        }
    }

    /**
     * Generates procedural mine structures instead of schematics. For each placement it fills the
     * structure box from structureMaterial, then lays the pad and path, and after the last
     * placement it writes the configs for all of them at once.
     */
    private final class SeasonMineTask extends BukkitRunnable {
        private final CommandSender sender;
        private final World world;
        private final List<SeasonMinePlacement> placements;
        private final int blocksPerTick;
        private final Location anchor;
        private final long totalBlocks;
        private int placementIndex;
        private int blockIndex;
        private int padIndex;
        private long prepared;
        private int nextProgress = 10;

        private SeasonMineTask(
            final CommandSender sender,
            final World world,
            final List<SeasonMinePlacement> placements,
            final int blocksPerTick,
            final Location anchor
        ) {
            this.sender = sender;
            this.world = world;
            this.placements = placements;
            this.blocksPerTick = blocksPerTick;
            this.anchor = anchor.clone();
            // The progress total is the sum, over all placements, of structure plus pad volume.
            this.totalBlocks = placements.stream().mapToLong(SeasonMinePlacement::totalPreparedBlocks).sum();
        }

        @Override
        public void run() {
            int processed = 0;
            // Unlike PackMineTask, this loop moves on to the next placement itself and resets both
            // counters.
            while (this.placementIndex < this.placements.size() && processed < this.blocksPerTick) {
                final SeasonMinePlacement placement = this.placements.get(this.placementIndex);
                final int volume = placement.structureVolume();
                if (this.blockIndex < volume) {
                    this.placeStructureBlock(placement, this.blockIndex++);
                    this.prepared++;
                    processed++;
                    continue;
                }

                final int padVolume = placement.padVolume();
                if (this.padIndex < padVolume) {
                    this.placePadBlock(placement, this.padIndex++);
                    this.prepared++;
                    processed++;
                    continue;
                }

                this.placementIndex++;
                this.blockIndex = 0;
                this.padIndex = 0;
            }

            this.reportProgress();
            if (this.placementIndex >= this.placements.size()) {
                this.finish();
            }
        }

        /**
         * Uses the same X-then-Z-then-Y index order over the structure box; structureMaterial
         * decides each block.
         */
        private void placeStructureBlock(final SeasonMinePlacement placement, final int index) {
            final int width = placement.structureMaxX() - placement.structureMinX() + 1;
            final int length = placement.structureMaxZ() - placement.structureMinZ() + 1;
            final int localX = index % width;
            final int localZ = (index / width) % length;
            final int localY = index / (width * length);
            final int x = placement.structureMinX() + localX;
            final int y = placement.structureMinY() + localY;
            final int z = placement.structureMinZ() + localZ;
            final Material material = placement.structureMaterial(x, y, z, DemoMineSetupService.this.random);
            this.world.getBlockAt(x, y, z).setType(material, false);
        }

        /**
         * Lays a path seven blocks wide, three to each side of markerX, from markerZ - 4 toward
         * pathMaxZ at floor level, with two blocks of headroom above. Outside the marker pad, the
         * outermost columns get the theme fence as side rails.
         */
        private void placePadBlock(final SeasonMinePlacement placement, final int index) {
            final int width = SEASON_PATH_HALF_WIDTH * 2 + 1;
            final int length = placement.pathMaxZ() - placement.pathMinZ() + 1;
            final int dx = (index % width) - SEASON_PATH_HALF_WIDTH;
            final int dz = (index / width) % length;
            final int x = placement.markerX() + dx;
            final int y = placement.markerY();
            final int z = placement.pathMinZ() + dz;
            final boolean markerPad = Math.abs(x - placement.markerX()) <= SEASON_PAD_RADIUS
                && Math.abs(z - placement.markerZ()) <= SEASON_PAD_RADIUS;
            final boolean sideRail = Math.abs(dx) == SEASON_PATH_HALF_WIDTH && !markerPad;
            final Material floor = markerPad && Math.abs(dx) == SEASON_PAD_RADIUS
                ? placement.themeAccent()
                : placement.themeFloor();

            this.world.getBlockAt(x, y, z).setType(floor, false);
            this.world.getBlockAt(x, y + 1, z).setType(sideRail ? placement.themeFence() : Material.AIR, false);
            this.world.getBlockAt(x, y + 2, z).setType(Material.AIR, false);
        }

        /**
         * Steps of 10; no message is sent when there is nothing to place.
         */
        private void reportProgress() {
            if (this.totalBlocks <= 0) {
                return;
            }

            final int percent = (int) (this.prepared * 100L / this.totalBlocks);
            if (percent >= this.nextProgress) {
                this.sender.sendMessage(Text.mm("<green>Mine setup progress: <white>" + percent + "%"));
                while (this.nextProgress <= percent) {
                    this.nextProgress += 10;
                }
            }
        }

        /**
         * Writes every placement as completed, since all were generated in one run; running is
         * cleared in finally.
         */
        private void finish() {
            try {
                DemoMineSetupService.this.writeSeasonMineConfigs(this.placements);
                DemoMineSetupService.this.writeSeasonMarker(this.anchor, this.placements, DemoMineSetupService.this.completedIds(this.placements), this.prepared);
                DemoMineSetupService.this.plugin.reloadNorneNix();
                this.sender.sendMessage(Text.mm("<green>Season mine setup complete. Generated <white>" + this.placements.size()
                    + "<green> complete mine structures and wrote <white>mines.yml<green>. Use <white>/mine teleport<green> to test."));
            } catch (final IOException exception) {
                DemoMineSetupService.this.plugin.getLogger().severe("Could not write season mine configs: " + exception.getMessage());
                this.sender.sendMessage(Text.mm("<red>Mine blocks were generated, but config writing failed. Check console."));
            } finally {
                DemoMineSetupService.this.running = false;
                this.cancel();
            }
        }
    }

    /**
     * Places every stored schematic block at the origin plus its local offset, blocksPerTick per
     * tick, then writes configs, reloads and hands over to PrepareBoxTask. running stays true
     * across the handover and is cleared here only when config writing fails.
     */
    private final class PasteTask extends BukkitRunnable {
        private final CommandSender sender;
        private final World world;
        private final SpongeSchematic schematic;
        private final DemoMinePlacement placement;
        private final SpawnOffset spawnOffset;
        private final int blocksPerTick;
        private final long totalBlocks;
        private final boolean savePlacementConfig;
        private int blockIndex;
        private long pasted;
        private int nextProgress = 10;

        private PasteTask(
            final CommandSender sender,
            final World world,
            final SpongeSchematic schematic,
            final DemoMinePlacement placement,
            final SpawnOffset spawnOffset,
            final int blocksPerTick,
            final long totalBlocks,
            final boolean savePlacementConfig
        ) {
            this.sender = sender;
            this.world = world;
            this.schematic = schematic;
            this.placement = placement;
            this.spawnOffset = spawnOffset;
            this.blocksPerTick = blocksPerTick;
            this.totalBlocks = totalBlocks;
            this.savePlacementConfig = savePlacementConfig;
        }

        @Override
        public void run() {
            int processed = 0;
            // blockIndex carries over between ticks, so each tick continues where the previous one
            // stopped.
            final List<SchematicBlock> blocks = this.schematic.blocks();
            while (this.blockIndex < blocks.size() && processed < this.blocksPerTick) {
                final SchematicBlock block = blocks.get(this.blockIndex++);
                this.world.getBlockAt(
                    this.placement.originX() + block.x(),
                    this.placement.originY() + block.y(),
                    this.placement.originZ() + block.z()
                ).setBlockData(block.blockData(), false);
                processed++;
                this.pasted++;
            }

            this.reportProgress();
            if (this.blockIndex >= blocks.size()) {
                this.finishPaste();
            }
        }

        private void reportProgress() {
            if (this.totalBlocks <= 0) {
                return;
            }

            final int percent = (int) (this.pasted * 100L / this.totalBlocks);
            if (percent >= this.nextProgress) {
                this.sender.sendMessage(Text.mm("<green>Demo mine paste progress: <white>" + percent + "%"));
                while (this.nextProgress <= percent) {
                    this.nextProgress += 10;
                }
            }
        }

        /**
         * The cancel in finally ends this task in both cases. On success the new task is already
         * scheduled, so running must stay set.
         */
        private void finishPaste() {
            try {
                DemoMineSetupService.this.writeDemoConfigs(this.placement, this.spawnOffset, this.savePlacementConfig);
                DemoMineSetupService.this.plugin.reloadNorneNix();
                this.sender.sendMessage(Text.mm("<green>Preparing the bedrock box: random fill inside, one air ring on the edge."));
                new PrepareBoxTask(this.sender, this.world, this.schematic, this.placement, this.spawnOffset, this.blocksPerTick, this.pasted)
                    .runTaskTimer(DemoMineSetupService.this.plugin, 1L, 1L);
            } catch (final IOException exception) {
                DemoMineSetupService.this.plugin.getLogger().severe("Could not write demo mine configs: " + exception.getMessage());
                this.sender.sendMessage(Text.mm("<red>Paste finished, but config writing failed. Check console."));
                DemoMineSetupService.this.running = false;
            } finally {
                this.cancel();
            }
        }
    }

    /**
     * Sweeps the ring volume of 31 by 16 by 31 = 15376 blocks. Positions inside the mine box get a
     * weighted random ore or stone, and the one-block border between the mine and the bedrock
     * walls becomes air. Afterwards writeMarker saves setup-demo.yml and running is cleared.
     */
    private final class PrepareBoxTask extends BukkitRunnable {
        private final CommandSender sender;
        private final World world;
        private final SpongeSchematic schematic;
        private final DemoMinePlacement placement;
        private final SpawnOffset spawnOffset;
        private final int blocksPerTick;
        private final long pastedBlocks;
        private final int totalBlocks;
        private int index;
        private int nextProgress = 50;

        private PrepareBoxTask(
            final CommandSender sender,
            final World world,
            final SpongeSchematic schematic,
            final DemoMinePlacement placement,
            final SpawnOffset spawnOffset,
            final int blocksPerTick,
            final long pastedBlocks
        ) {
            this.sender = sender;
            this.world = world;
            this.schematic = schematic;
            this.placement = placement;
            this.spawnOffset = spawnOffset;
            this.blocksPerTick = blocksPerTick;
            this.pastedBlocks = pastedBlocks;
            this.totalBlocks = (RING_MAX_X - RING_MIN_X + 1)
                * (MINE_MAX_Y - MINE_MIN_Y + 1)
                * (RING_MAX_Z - RING_MIN_Z + 1);
        }

        @Override
        public void run() {
            final int width = RING_MAX_X - RING_MIN_X + 1;
            final int length = RING_MAX_Z - RING_MIN_Z + 1;
            int processed = 0;
            while (this.index < this.totalBlocks && processed < this.blocksPerTick) {
                // Uses the same X-then-Z-then-Y decomposition, in schematic-local coordinates that
                // are shifted by the origin when placed.
                final int localX = RING_MIN_X + (this.index % width);
                final int localZ = RING_MIN_Z + ((this.index / width) % length);
                final int localY = MINE_MIN_Y + (this.index / (width * length));
                final Material material = insideMineable(localX, localY, localZ)
                    ? DemoMineSetupService.this.randomMineMaterial()
                    : Material.AIR;
                this.world.getBlockAt(
                    this.placement.originX() + localX,
                    this.placement.originY() + localY,
                    this.placement.originZ() + localZ
                ).setType(material, false);
                this.index++;
                processed++;
            }

            this.reportProgress();
            if (this.index >= this.totalBlocks) {
                this.finish();
            }
        }

        /**
         * Steps of 50, so a message is sent at most on crossing 50 and on reaching 100.
         */
        private void reportProgress() {
            final int percent = (int) (this.index * 100L / Math.max(1, this.totalBlocks));
            if (percent >= this.nextProgress) {
                this.sender.sendMessage(Text.mm("<green>Bedrock box preparation progress: <white>" + percent + "%"));
                while (this.nextProgress <= percent) {
                    this.nextProgress += 50;
                }
            }
        }

        /**
         * The prepared count written to the marker is the full ring volume.
         */
        private void finish() {
            try {
                DemoMineSetupService.this.writeMarker(this.placement, this.spawnOffset, this.schematic, this.pastedBlocks, this.totalBlocks);
                this.sender.sendMessage(Text.mm("<green>Demo setup complete. One mine was pasted, the bedrock box was prepared, and ranks A-F use Mine A."));
            } catch (final IOException exception) {
                DemoMineSetupService.this.plugin.getLogger().severe("Could not write demo mine marker: " + exception.getMessage());
                this.sender.sendMessage(Text.mm("<red>Setup finished, but marker writing failed. Check console."));
            } finally {
                DemoMineSetupService.this.running = false;
                this.cancel();
            }
        }
    }

    /**
     * The origin is the world position of schematic-local 0, 0, 0.
     */
    private record DemoMinePlacement(String id, String display, String worldName, int originX, int originY, int originZ) {
    }

    /**
     * Spawn in schematic-local coordinates. Y is fractional, so a spawn can stand half a block up
     * or on top of a marker.
     */
    private record SpawnOffset(int x, double y, int z) {
    }

    /**
     * fromMarker makes setupPackSeasonMines announce that it is continuing saved progress.
     */
    private record SeasonSetupState(Location anchor, Set<String> completedIds, boolean fromMarker) {
    }

    private record SeasonMineTemplate(
        String id,
        String display,
        String requiredRank,
        int requiredMineLevel,
        double resetPercentage,
        Map<Material, Integer> palette,
        Map<Material, Double> sellPrices
    ) {
    }

    /**
     * reward names a reward set in rewards.yml.
     */
    private record RankStep(String id, String display, String next, double cost, int mineLevel, String reward) {
    }

    private record PackMineTemplate(
        String resource,
        int width,
        int height,
        int length,
        int mineMinX,
        int mineMinY,
        int mineMinZ,
        int mineMaxX,
        int mineMaxY,
        int mineMaxZ
    ) {
        /**
         * Integer centre of the pit: 78 and 106 give 92, and 73 and 101 give 87.
         */
        private int mineCenterX() {
            return (this.mineMinX + this.mineMaxX) / 2;
        }

        private int mineCenterZ() {
            return (this.mineMinZ + this.mineMaxZ) / 2;
        }

        /**
         * Two blocks above the pit top. Since the mine box top is raised by one, markerY equals
         * the box top, and the player stands on the top layer of the fill.
         */
        private int spawnLocalY() {
            return this.mineMaxY + 2;
        }
    }

    /**
     * The clear box equals the full paste footprint, so the clear phase empties the whole slot
     * before pasting.
     */
    private record PackMinePlacement(
        SeasonMinePlacement mine,
        PackMineTemplate template,
        int pasteX,
        int pasteY,
        int pasteZ
    ) {
        private int pasteMaxX() {
            return this.pasteX + this.template.width() - 1;
        }

        private int pasteMaxY() {
            return this.pasteY + this.template.height() - 1;
        }

        private int pasteMaxZ() {
            return this.pasteZ + this.template.length() - 1;
        }

        private int clearMinX() {
            return this.pasteX;
        }

        private int clearMaxX() {
            return this.pasteMaxX();
        }

        private int clearMinY() {
            return this.pasteY;
        }

        private int clearMaxY() {
            return this.pasteMaxY();
        }

        private int clearMinZ() {
            return this.pasteZ;
        }

        private int clearMaxZ() {
            return this.pasteMaxZ();
        }

        /**
         * A long product; for mine_01 it is 190 * 253 * 182 = 8748740.
         */
        private long clearVolume() {
            return (long) (this.clearMaxX() - this.clearMinX() + 1)
                * (this.clearMaxY() - this.clearMinY() + 1)
                * (this.clearMaxZ() - this.clearMinZ() + 1);
        }

        /**
         * Progress estimate: the clear volume, an eighth of the footprint for the paste, the mine
         * box, and one spawn step. For the mine_01 example: 8748740 + 1093592 + 22599 + 1 =
         * 9864932.
         */
        private long estimatedWork() {
            return this.clearVolume() + (long) this.template.width() * this.template.height() * this.template.length() / 8L + this.mine.boxVolume() + 1L;
        }
    }

    /**
     * All bounds are inclusive. markerX, markerZ and spawnY give the spawn column, and the
     * protected box is what the pack flow writes as protected. The structure, path and shell
     * helpers serve SeasonMineTask's procedural build.
     */
    private record SeasonMinePlacement(
        String id,
        String display,
        String requiredRank,
        int requiredMineLevel,
        double resetPercentage,
        Map<Material, Integer> palette,
        Map<Material, Double> sellPrices,
        String worldName,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        int markerX,
        int spawnY,
        int markerZ,
        int protectedMinX,
        int protectedMinY,
        int protectedMinZ,
        int protectedMaxX,
        int protectedMaxY,
        int protectedMaxZ
    ) {

        /**
         * Floor under the spawn; in the pack flow this is the top layer of the mine box.
         */
        private int markerY() {
            return this.spawnY - 1;
        }

        /**
         * The structure box extends the mine by 5 blocks on X and Z, from one block below the mine
         * up to 7 blocks above the floor.
         */
        private int structureMinX() {
            return this.minX - SEASON_STRUCTURE_MARGIN;
        }

        private int structureMaxX() {
            return this.maxX + SEASON_STRUCTURE_MARGIN;
        }

        private int structureMinY() {
            return this.minY - 1;
        }

        private int structureMaxY() {
            return this.markerY() + SEASON_STRUCTURE_HEIGHT;
        }

        private int structureMinZ() {
            return this.minZ - SEASON_STRUCTURE_MARGIN;
        }

        private int structureMaxZ() {
            return this.maxZ + SEASON_STRUCTURE_MARGIN;
        }

        /**
         * The path runs from 4 blocks before the marker to one block outside the structure's min-Z
         * edge.
         */
        private int pathMinZ() {
            return this.markerZ - SEASON_PAD_RADIUS;
        }

        private int pathMaxZ() {
            return this.minZ - SEASON_STRUCTURE_MARGIN - 1;
        }

        /**
         * The shell is one block wider than the mine on X and Z and one block lower, with no top;
         * structureMaterial fills it with bedrock up to maxY.
         */
        private int shellMinX() {
            return this.minX - 1;
        }

        private int shellMinY() {
            return this.minY - 1;
        }

        private int shellMinZ() {
            return this.minZ - 1;
        }

        private int shellMaxX() {
            return this.maxX + 1;
        }

        private int shellMaxZ() {
            return this.maxZ + 1;
        }

        private boolean isMineable(final int x, final int y, final int z) {
            return DemoMineSetupService.inside(x, y, z, this.minX, this.minY, this.minZ, this.maxX, this.maxY, this.maxZ);
        }

        private int structureVolume() {
            return (this.structureMaxX() - this.structureMinX() + 1)
                * (this.structureMaxY() - this.structureMinY() + 1)
                * (this.structureMaxZ() - this.structureMinZ() + 1);
        }

        private int boxVolume() {
            return (this.maxX - this.minX + 1)
                * (this.maxY - this.minY + 1)
                * (this.maxZ - this.minZ + 1);
        }

        /**
         * At least one row, even when pathMaxZ lies before pathMinZ.
         */
        private int padVolume() {
            final int width = SEASON_PATH_HALF_WIDTH * 2 + 1;
            return width * Math.max(1, this.pathMaxZ() - this.pathMinZ() + 1);
        }

        private long totalPreparedBlocks() {
            return (long) this.structureVolume() + this.padVolume();
        }

        /**
         * Rules are checked in order and the first match wins, so reordering them changes the
         * build: mine fill, bedrock shell, air below the floor, and the floor layer (accent edge
         * two blocks out from the mine, floor inside it, air beyond). Then come corner pillars
         * topped with a light, an accent rim on the top layer, a fence ring one block above the
         * floor edge with air over it, the entrance arch, and otherwise air.
         */
        private Material structureMaterial(final int x, final int y, final int z, final Random random) {
            if (this.isMineable(x, y, z)) {
                return this.randomBlock(random);
            }

            if (DemoMineSetupService.inside(x, y, z, this.shellMinX(), this.shellMinY(), this.shellMinZ(), this.shellMaxX(), this.maxY, this.shellMaxZ())) {
                return Material.BEDROCK;
            }

            final int floorY = this.markerY();
            if (y < floorY) {
                return Material.AIR;
            }

            if (y == floorY && DemoMineSetupService.inside(x, y, z, this.structureMinX(), floorY, this.structureMinZ(), this.structureMaxX(), floorY, this.structureMaxZ())) {
                if (DemoMineSetupService.inside(x, y, z, this.shellMinX() - 1, floorY, this.shellMinZ() - 1, this.shellMaxX() + 1, floorY, this.shellMaxZ() + 1)) {
                    return isOuterLine(x, z, this.shellMinX() - 1, this.shellMinZ() - 1, this.shellMaxX() + 1, this.shellMaxZ() + 1)
                        ? this.themeAccent()
                        : this.themeFloor();
                }
                return Material.AIR;
            }

            if (this.isCornerPillar(x, z) && y >= floorY && y <= this.structureMaxY()) {
                return y == this.structureMaxY() ? this.themeLight() : this.themePillar();
            }

            if (y == this.structureMaxY() && isOuterLine(x, z, this.structureMinX(), this.structureMinZ(), this.structureMaxX(), this.structureMaxZ())) {
                return this.themeAccent();
            }

            if (y > floorY && y <= floorY + 2 && isOuterLine(x, z, this.shellMinX() - 1, this.shellMinZ() - 1, this.shellMaxX() + 1, this.shellMaxZ() + 1)) {
                return y == floorY + 1 ? this.themeFence() : Material.AIR;
            }

            if (this.isEntranceArch(x, y, z)) {
                return this.themeAccent();
            }

            return Material.AIR;
        }

        private boolean isCornerPillar(final int x, final int z) {
            return (x == this.structureMinX() || x == this.structureMaxX())
                && (z == this.structureMinZ() || z == this.structureMaxZ());
        }

        /**
         * The arch stands on the structure's min-Z face: two posts at markerX ± 3 rising from the
         * floor for five blocks, joined by a lintel at floorY + 5.
         */
        private boolean isEntranceArch(final int x, final int y, final int z) {
            final int floorY = this.markerY();
            final int entranceZ = this.structureMinZ();
            if (z != entranceZ || y < floorY || y > floorY + 5) {
                return false;
            }
            final int left = this.markerX - SEASON_PATH_HALF_WIDTH;
            final int right = this.markerX + SEASON_PATH_HALF_WIDTH;
            return x == left || x == right || (y == floorY + 5 && x >= left && x <= right);
        }

        private boolean isOuterLine(final int x, final int z, final int minX, final int minZ, final int maxX, final int maxZ) {
            return x == minX || x == maxX || z == minZ || z == maxZ;
        }

        /**
         * Theme materials are picked by exact lowercase id; any other id falls to the default
         * branch.
         */
        private Material themeFloor() {
            return switch (this.id) {
                case "candy" -> Material.PINK_CONCRETE;
                case "mario" -> Material.RED_CONCRETE;
                case "graveyard" -> Material.POLISHED_DEEPSLATE;
                case "space" -> Material.BLACK_CONCRETE;
                case "palm" -> Material.SMOOTH_SANDSTONE;
                case "ocean" -> Material.PRISMARINE;
                case "dojo" -> Material.SMOOTH_RED_SANDSTONE;
                case "western" -> Material.OAK_PLANKS;
                case "toys" -> Material.LIME_CONCRETE;
                case "japanese" -> Material.CRIMSON_PLANKS;
                case "landscape" -> Material.MOSS_BLOCK;
                case "mineshaft" -> Material.SPRUCE_PLANKS;
                case "nether" -> Material.BLACKSTONE;
                case "end" -> Material.PURPUR_BLOCK;
                default -> Material.STONE_BRICKS;
            };
        }

        private Material themeAccent() {
            return switch (this.id) {
                case "candy" -> Material.WHITE_CONCRETE;
                case "mario" -> Material.YELLOW_CONCRETE;
                case "graveyard" -> Material.CRYING_OBSIDIAN;
                case "space" -> Material.SEA_LANTERN;
                case "palm" -> Material.JUNGLE_LOG;
                case "ocean" -> Material.SEA_LANTERN;
                case "dojo" -> Material.RED_NETHER_BRICKS;
                case "western" -> Material.STRIPPED_OAK_LOG;
                case "toys" -> Material.YELLOW_CONCRETE;
                case "japanese" -> Material.RED_NETHER_BRICKS;
                case "landscape" -> Material.MOSSY_STONE_BRICKS;
                case "mineshaft" -> Material.IRON_BARS;
                case "nether" -> Material.MAGMA_BLOCK;
                case "end" -> Material.END_STONE_BRICKS;
                default -> Material.POLISHED_ANDESITE;
            };
        }

        private Material themePillar() {
            return switch (this.id) {
                case "candy" -> Material.PINK_WOOL;
                case "mario" -> Material.RED_TERRACOTTA;
                case "graveyard" -> Material.DEEPSLATE_BRICKS;
                case "space" -> Material.OBSIDIAN;
                case "palm" -> Material.JUNGLE_LOG;
                case "ocean" -> Material.DARK_PRISMARINE;
                case "dojo" -> Material.DARK_OAK_LOG;
                case "western" -> Material.OAK_LOG;
                case "toys" -> Material.BLUE_CONCRETE;
                case "japanese" -> Material.DARK_OAK_LOG;
                case "landscape" -> Material.MOSSY_COBBLESTONE;
                case "mineshaft" -> Material.SPRUCE_LOG;
                case "nether" -> Material.BASALT;
                case "end" -> Material.OBSIDIAN;
                default -> Material.STONE_BRICKS;
            };
        }

        private Material themeFence() {
            return switch (this.id) {
                case "nether" -> Material.NETHER_BRICK_FENCE;
                case "end", "space", "graveyard" -> Material.IRON_BARS;
                default -> Material.OAK_FENCE;
            };
        }

        private Material themeLight() {
            return switch (this.id) {
                case "nether" -> Material.SHROOMLIGHT;
                case "end" -> Material.GLOWSTONE;
                case "graveyard" -> Material.SEA_LANTERN;
                default -> Material.SEA_LANTERN;
            };
        }

        /**
         * Same running-sum pick as randomMineMaterial, over this mine's palette. STONE is returned
         * only when the loop runs out, as with an empty palette, where the total of 0 still allows
         * nextInt(1).
         */
        private Material randomBlock(final Random random) {
            final int total = this.palette.values().stream().mapToInt(Integer::intValue).sum();
            int roll = random.nextInt(Math.max(1, total));
            int cursor = 0;
            for (final Map.Entry<Material, Integer> entry : this.palette.entrySet()) {
                cursor += entry.getValue();
                if (roll < cursor) {
                    return entry.getKey();
                }
            }
            return Material.STONE;
        }
    }
}
