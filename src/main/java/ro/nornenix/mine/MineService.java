/*
 * Loads mine definitions from mines.yml into an in-memory map keyed by lowercased id. It answers
 * lookups by id, by location and by player rank, and teleports players to a marker spawn or their
 * configured spawn. Protection boxes and spawn points are worked out while loading and are later
 * read by the structure-protection and lift-edge checks. Effect breaks either roll blocks straight
 * into the backpack or clear real blocks over several ticks, then record the mined count, which
 * may start a reset. A reset refills the volume with palette blocks over several ticks, guarded by
 * each Mine's resetting flag. Until reload has run, the map is empty and every lookup finds
 * nothing.
 */
package ro.nornenix.mine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.MaterialUtil;
import ro.nornenix.util.Text;

/**
 * Every query and task reads the single mines map. Because reload clears and refills that map, any
 * Mine object a caller kept from before a reload is no longer registered afterwards.
 */
public final class MineService {
    // Block types that mark a preferred teleport spot next to a mine
    private static final Set<Material> SPAWN_MARKERS = Set.of(
            Material.YELLOW_CONCRETE,
            Material.YELLOW_CONCRETE_POWDER,
            Material.YELLOW_WOOL,
            Material.YELLOW_TERRACOTTA,
            Material.YELLOW_GLAZED_TERRACOTTA
    );
    /**
     * Marker search margin in blocks, added on each side of the mine's X and Z span. For a mine 10
     * blocks wide, 10 + 2 × 64 = 138 columns are scanned along X.
     */
    private static final int SPAWN_MARKER_RADIUS = 64;
    /**
     * Vertical margin searched below the mine's minY. The result is still clamped to the world's
     * minimum height.
     */
    private static final int SPAWN_MARKER_Y_BELOW = 16;
    /**
     * Vertical margin searched above the mine's maxY. The result is still clamped three blocks
     * below the world's maximum height.
     */
    private static final int SPAWN_MARKER_Y_ABOVE = 40;
    // Structure size and mine offset inside each pasted mine schematic, keyed by mine id
    private static final Map<String, PackProtectionTemplate> PACK_PROTECTION_TEMPLATES = Map.ofEntries(
            Map.entry("candy", new PackProtectionTemplate(190, 253, 182, 78, 1, 78)),
            Map.entry("mario", new PackProtectionTemplate(190, 253, 179, 78, 1, 75)),
            Map.entry("graveyard", new PackProtectionTemplate(190, 253, 179, 78, 1, 75)),
            Map.entry("space", new PackProtectionTemplate(190, 253, 179, 78, 1, 75)),
            Map.entry("palm", new PackProtectionTemplate(190, 253, 179, 78, 1, 75)),
            Map.entry("ocean", new PackProtectionTemplate(206, 238, 179, 85, 1, 73)),
            Map.entry("dojo", new PackProtectionTemplate(206, 238, 179, 85, 1, 73)),
            Map.entry("western", new PackProtectionTemplate(206, 238, 179, 85, 1, 73)),
            Map.entry("toys", new PackProtectionTemplate(206, 238, 179, 85, 1, 73)),
            Map.entry("japanese", new PackProtectionTemplate(206, 238, 179, 85, 1, 73)),
            Map.entry("landscape", new PackProtectionTemplate(196, 208, 179, 83, 1, 75)),
            Map.entry("mineshaft", new PackProtectionTemplate(196, 208, 179, 83, 1, 75)),
            Map.entry("nether", new PackProtectionTemplate(196, 208, 179, 83, 1, 75)),
            Map.entry("end", new PackProtectionTemplate(196, 208, 179, 83, 1, 75))
    );

    private final NorneNixPlugin plugin;
    /**
     * Insertion order follows mines.yml. That is why mineAt and the rank fallback in currentMine
     * return the earliest matching mine in file order.
     */
    private final Map<String, Mine> mines = new LinkedHashMap<>();
    private final Random random = new Random();
    /**
     * Blocks placed per tick during a reset. This is only the value used before the first reload;
     * reload replaces it with the config setting.
     */
    private int resetBlocksPerTick = 1200;

    public MineService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The map is cleared before reading, so mines removed from the file disappear. If the "mines"
     * section is absent, the map stays empty but the per-tick reset rate has already been updated.
     */
    public void reload() {
        mines.clear();
        FileConfiguration config = plugin.getConfigManager().get("config.yml");
        resetBlocksPerTick = config.getInt("mine-reset-blocks-per-tick", 1200);
        FileConfiguration file = plugin.getConfigManager().get("mines.yml");
        ConfigurationSection section = file.getConfigurationSection("mines");
        if (section == null) {
            plugin.getLogger().warning("No mines configured.");
            return;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection mineSection = section.getConfigurationSection(id);
            if (mineSection == null) {
                continue;
            }
            Map<Material, Integer> palette = new LinkedHashMap<>();
            ConfigurationSection paletteSection = mineSection.getConfigurationSection("palette");
            if (paletteSection != null) {
                for (String key : paletteSection.getKeys(false)) {
                    // STONE is passed as the fallback material. If a key falls back, it shares the
                    // STONE entry, and the later weight overwrites the earlier one.
                    Material material = MaterialUtil.match(key, Material.STONE);
                    // Weights below 1 are raised to 1, so an entry of 0 or a negative number still
                    // gets picked occasionally.
                    palette.put(material, Math.max(1, paletteSection.getInt(key, 1)));
                }
            }
            // An absent or empty palette becomes pure stone, so randomBlock always has at least
            // one entry.
            if (palette.isEmpty()) {
                palette.put(Material.STONE, 1);
            }
            Map<Material, Double> prices = new HashMap<>();
            ConfigurationSection priceSection = mineSection.getConfigurationSection("sell-prices");
            if (priceSection != null) {
                for (String key : priceSection.getKeys(false)) {
                    // Prices missing a value default to 0.0. Keys are matched with the same STONE
                    // fallback as the palette.
                    prices.put(MaterialUtil.match(key, Material.STONE), priceSection.getDouble(key, 0.0));
                }
            }
            // Missing corner coordinates read as 0, because getInt defaults to 0.
            int minX = mineSection.getInt("min.x");
            int minY = mineSection.getInt("min.y");
            int minZ = mineSection.getInt("min.z");
            int maxX = mineSection.getInt("max.x");
            int maxY = mineSection.getInt("max.y");
            int maxZ = mineSection.getInt("max.z");
            // Protection is computed before the spawn because relative spawn offsets are measured
            // from the protection box's minimum corner.
            ProtectionBounds protection = protectionBounds(mineSection, id, minX, minY, minZ, maxX, maxY, maxZ);
            SpawnPoint spawn = spawnPoint(mineSection, protection);
            Mine mine = new Mine(
                    id.toLowerCase(),
                    mineSection.getString("display", id),
                    mineSection.getString("world", "world"),
                    minX, minY, minZ, maxX, maxY, maxZ,
                    protection.minX(), protection.minY(), protection.minZ(),
                    protection.maxX(), protection.maxY(), protection.maxZ(),
                    spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch(),
                    mineSection.getDouble("reset-percentage", 20.0),
                    mineSection.getString("required-rank", "A"),
                    mineSection.getInt("required-mine-level", 1),
                    palette,
                    prices
            );
            // Ids are lowercased here, so two keys differing only in case end up as one entry, and
            // the later one wins.
            mines.put(mine.id(), mine);
            // A mine whose world cannot be resolved is still registered. Only a warning is logged;
            // reset and the effect breaks return early for such a mine.
            if (mine.world() == null) {
                plugin.getLogger().warning("Mine " + id + " references missing world " + mineSection.getString("world"));
            }
        }
    }

    /**
     * Explicit protected.min.x and protected.max.x take precedence, and both must be present; any
     * other missing axis falls back to the default shell value. Next comes a pack template, and
     * finally a one-block shell around the mine that does not extend above maxY. Example: a mine
     * spanning x 0..9 and y 60..80 gets x -1..10 and y 59..80.
     */
    private ProtectionBounds protectionBounds(ConfigurationSection section, String id, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        if (section.contains("protected.min.x") && section.contains("protected.max.x")) {
            return new ProtectionBounds(
                    section.getInt("protected.min.x", minX - 1),
                    section.getInt("protected.min.y", minY - 1),
                    section.getInt("protected.min.z", minZ - 1),
                    section.getInt("protected.max.x", maxX + 1),
                    section.getInt("protected.max.y", maxY),
                    section.getInt("protected.max.z", maxZ + 1)
            );
        }
        // Pack templates only apply when the season mine setup marker file is present
        PackProtectionTemplate template = seasonSetupMarkerExists() ? PACK_PROTECTION_TEMPLATES.get(id.toLowerCase()) : null;
        if (template != null) {
            // The template records where the mine's minimum corner sits inside the schematic, so
            // subtracting it gives the paste origin. Example: candy with minX 100 gives pasteX 22
            // and a max X of 22 + 190 - 1 = 211.
            int pasteX = minX - template.mineMinX();
            int pasteY = minY - template.mineMinY();
            int pasteZ = minZ - template.mineMinZ();
            return new ProtectionBounds(
                    pasteX,
                    pasteY,
                    pasteZ,
                    pasteX + template.width() - 1,
                    pasteY + template.height() - 1,
                    pasteZ + template.length() - 1
            );
        }
        return new ProtectionBounds(minX - 1, minY - 1, minZ - 1, maxX + 1, maxY, maxZ + 1);
    }

    /**
     * Only a spawn.mode of "relative" (any case) uses offsets; every other value reads absolute
     * spawn.x/y/z, which default to 0. Relative offsets start at the protection minimum and add
     * 0.5 to centre on the block. Example: protection minX 22 with offset.x 78 gives x 100.5, and
     * offset.y defaults to one block above the corner.
     */
    private SpawnPoint spawnPoint(ConfigurationSection section, ProtectionBounds protection) {
        float yaw = (float) section.getDouble("spawn.yaw", 0.0);
        float pitch = (float) section.getDouble("spawn.pitch", 0.0);
        if (section.getString("spawn.mode", "absolute").equalsIgnoreCase("relative")) {
            double offsetX = section.getDouble("spawn.offset.x", 0.0);
            double offsetY = section.getDouble("spawn.offset.y", 1.0);
            double offsetZ = section.getDouble("spawn.offset.z", 0.0);
            return new SpawnPoint(
                    protection.minX() + offsetX + 0.5,
                    protection.minY() + offsetY,
                    protection.minZ() + offsetZ + 0.5,
                    yaw,
                    pitch
            );
        }
        return new SpawnPoint(
                section.getDouble("spawn.x"),
                section.getDouble("spawn.y"),
                section.getDouble("spawn.z"),
                yaw,
                pitch
        );
    }

    /**
     * The file is checked each time protectionBounds runs, so creating or deleting it changes
     * template bounds at the next reload.
     */
    private boolean seasonSetupMarkerExists() {
        return new File(plugin.getDataFolder(), "setup-season-mines.yml").exists();
    }

    /**
     * A null id is looked up as the empty string. Lowercasing matches the keys stored by reload.
     */
    public Optional<Mine> mine(String id) {
        return Optional.ofNullable(mines.get(id == null ? "" : id.toLowerCase()));
    }

    /**
     * Linear scan in file order; where mines overlap, the earlier mine wins.
     */
    public Optional<Mine> mineAt(Location location) {
        return mines.values().stream().filter(mine -> mine.contains(location)).findFirst();
    }

    /**
     * Returns the map's live values view, so its contents change after a reload.
     */
    public Collection<Mine> mines() {
        return mines.values();
    }

    /**
     * The mine named by the player's rank is tried first. If there is no rank, or its mine id is
     * unknown, the first mine whose requiredRank equals the profile's rank (ignoring case) is
     * used.
     */
    public Optional<Mine> currentMine(PlayerProfile profile) {
        return plugin.getRankService().getRank(profile.getRank())
                .flatMap(rank -> mine(rank.mineId()))
                .or(() -> mines.values().stream()
                        .filter(mine -> mine.requiredRank().equalsIgnoreCase(profile.getRank()))
                        .findFirst());
    }

    /**
     * Welcome messages are on by default; the profile setting "mine_welcome_messages" turns them
     * off.
     */
    public void teleport(Player player, PlayerProfile profile) {
        Optional<Mine> mine = currentMine(profile);
        if (mine.isEmpty()) {
            plugin.getMessages().send(player, "mine-missing");
            return;
        }
        Mine target = mine.get();
        teleport(player, target);
        if (profile.setting("mine_welcome_messages", true)) {
            plugin.getMessages().send(player, "mine-welcome", Map.of("mine", target.plainDisplay()));
        }
    }

    /**
     * The threshold check runs first, so a nearly empty mine starts refilling, and moves players
     * inside to the safe point, before this player arrives. A nearby marker spawn is preferred;
     * the configured spawn is used only when none is found.
     */
    public void teleport(Player player, Mine mine) {
        resetIfWorldBelowThreshold(mine);
        Location spawn = findMarkerSpawn(mine).orElseGet(mine::spawn);
        if (spawn == null) {
            plugin.getMessages().send(player, "mine-missing");
            return;
        }
        player.teleport(spawn);
        plugin.getMessages().send(player, "mine-teleport", Map.of("mine", mine.plainDisplay()));
    }

    /**
     * A null mine is never accessible. Otherwise access is granted when the mine is the player's
     * rank mine, and the gang service decides for any other mine.
     */
    public boolean canAccess(Player player, PlayerProfile profile, Mine mine) {
        if (mine == null) {
            return false;
        }
        Optional<Mine> current = currentMine(profile);
        if (current.isPresent() && current.get().id().equalsIgnoreCase(mine.id())) {
            return true;
        }
        return plugin.getGangService().canUseMine(player, mine.id());
    }

    /**
     * For each mine in the same world whose dig volume does not hold the location, the first
     * matching rule returns true. The rules are: the protection box; the one-block shell around
     * the volume, open above maxY; the pad around the spawn; and the strip from the spawn towards
     * the mine's min-Z side.
     */
    public boolean isProtectedMineStructureBlock(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        String worldName = location.getWorld().getName();
        for (Mine mine : mines.values()) {
            // Only the mine containing the location is skipped; other mines are still tested, so a
            // block inside one mine can still match another mine's rules.
            if (!worldName.equals(mine.worldName()) || mine.contains(location)) {
                continue;
            }
            if (mine.protects(location)) {
                return true;
            }
            boolean nearMineShell = x >= mine.minX() - 1 && x <= mine.maxX() + 1
                    && y >= mine.minY() - 1 && y <= mine.maxY()
                    && z >= mine.minZ() - 1 && z <= mine.maxZ() + 1;
            if (nearMineShell) {
                return true;
            }
            Location spawn = mine.spawn();
            if (spawn == null) {
                continue;
            }
            int spawnX = spawn.getBlockX();
            // spawnY is the block under the spawn's feet, so the pad covers the floor plus two
            // blocks of headroom.
            int spawnY = spawn.getBlockY() - 1;
            int spawnZ = spawn.getBlockZ();
            // Example: a spawn at (100, 65, 40) protects x 96..104, y 64..66 and z 36..44.
            boolean markerPad = Math.abs(x - spawnX) <= 4 && y >= spawnY && y <= spawnY + 2 && Math.abs(z - spawnZ) <= 4;
            // The strip covers Z from whichever reaches further of spawn ±4 and six blocks before
            // the mine's min Z. Example: spawnZ 40 and minZ 60 protect z 36..54.
            boolean spawnPath = Math.abs(x - spawnX) <= 4
                    && y >= spawnY
                    && y <= spawnY + 2
                    && z >= Math.min(spawnZ - 4, mine.minZ() - 6)
                    && z <= Math.max(spawnZ + 4, mine.minZ() - 6);
            if (markerPad || spawnPath) {
                return true;
            }
        }
        return false;
    }

    public boolean isStandingOnMineLiftEdge(Location location) {
        return mineLiftAt(location).isPresent();
    }

    /**
     * The block checked is the one under the feet. It must lie on the ring one block outside the
     * mine's footprint at minY - 1, corners included, and it must actually be bedrock. Example: a
     * mine x 0..9, z 0..9, minY 60 has its ring at y 59 where x is -1 or 10 or z is -1 or 10.
     */
    public Optional<Mine> mineLiftAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        int x = location.getBlockX();
        int y = location.getBlockY() - 1;
        int z = location.getBlockZ();
        String worldName = location.getWorld().getName();
        for (Mine mine : mines.values()) {
            if (!worldName.equals(mine.worldName())) {
                continue;
            }
            int floorY = mine.minY() - 1;
            boolean onBorder = y == floorY
                    && x >= mine.minX() - 1 && x <= mine.maxX() + 1
                    && z >= mine.minZ() - 1 && z <= mine.maxZ() + 1
                    && (x == mine.minX() - 1 || x == mine.maxX() + 1 || z == mine.minZ() - 1 || z == mine.maxZ() + 1);
            if (onBorder && location.getWorld().getBlockAt(x, y, z).getType() == Material.BEDROCK) {
                return Optional.of(mine);
            }
        }
        return Optional.empty();
    }

    /**
     * The resetting flag is set before anything else happens, so later calls from noteMined or a
     * teleport return early until this refill finishes.
     */
    public void reset(Mine mine) {
        World world = mine.world();
        if (world == null) {
            return;
        }
        if (mine.isResetting()) {
            return;
        }
        mine.setResetting(true);
        teleportPlayersOut(mine, world);
        Bukkit.broadcast(Text.mm(plugin.getMessages().raw("mine-reset-start", "<yellow>Resetting mine <mine>.")
                .replace("<mine>", mine.plainDisplay())));
        // Every position of the volume is collected up front. A 50 × 50 × 50 mine yields 125,000
        // locations.
        List<Location> locations = new ArrayList<>();
        for (int x = mine.minX(); x <= mine.maxX(); x++) {
            for (int y = mine.minY(); y <= mine.maxY(); y++) {
                for (int z = mine.minZ(); z <= mine.maxZ(); z++) {
                    locations.add(new Location(world, x, y, z));
                }
            }
        }
        // List.sort is stable, so positions keep their x/z order within each layer while layers
        // are filled from the bottom up.
        locations.sort(Comparator.comparingInt(Location::getBlockY));
        // Each tick places up to resetBlocksPerTick blocks, and the field is read on every run, so
        // a reload mid-reset changes the pace. Example: 125,000 blocks at 1,200 per tick take 105
        // ticks. Passing false to setType skips physics updates for each placed block.
        new BukkitRunnable() {
            private int index;

            @Override
            public void run() {
                int count = 0;
                while (index < locations.size() && count < resetBlocksPerTick) {
                    Location location = locations.get(index++);
                    Block block = location.getBlock();
                    block.setType(mine.randomBlock(random), false);
                    count++;
                }
                // The mined counter is cleared and the flag dropped only after the last block is
                // placed. That keeps real breaks blocked for the whole refill.
                if (index >= locations.size()) {
                    mine.clearMined();
                    mine.setResetting(false);
                    Bukkit.broadcast(Text.mm(plugin.getMessages().raw("mine-reset-finish", "<green>Mine <mine> reset.")
                            .replace("<mine>", mine.plainDisplay())));
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * The amount is added before checking. A reset starts either when the Mine's own counter rule
     * says so or when a world scan finds few solid blocks left.
     */
    public void noteMined(Mine mine, long amount) {
        mine.addMined(amount);
        if (mine.shouldReset() || isWorldBelowResetThreshold(mine)) {
            reset(mine);
        }
    }

    /**
     * Rolls are capped at virtual-breaks-per-proc-limit, which defaults to 512. Each roll offers
     * one block to the backpack, and accepted sums what was taken, so a full backpack gives 0 and
     * no stats change. No world blocks are touched and noteMined is not called.
     */
    public void virtualMine(Player player, PlayerProfile profile, Mine mine, int amount, String source) {
        if (mine == null || amount <= 0) {
            return;
        }
        int limit = plugin.getConfigManager().get("config.yml").getInt("virtual-breaks-per-proc-limit", 512);
        int safeAmount = Math.min(amount, limit);
        long accepted = 0;
        for (int i = 0; i < safeAmount; i++) {
            Material material = mine.randomBlock(random);
            accepted += plugin.getBackpackService().addBestEffort(profile, material, 1L);
        }
        if (accepted > 0) {
            profile.addVirtualBlocks(accepted);
            // Pickaxe XP is accepted blocks times the pet multiplier. Unlike the real-break path,
            // there is no armor multiplier here.
            profile.addPickaxeXp(accepted * plugin.getPetService().pickaxeXpMultiplier(profile));
            plugin.getGangService().addBlocks(player, mine, accepted);
        }
    }

    public void realMineEffect(Player player, PlayerProfile profile, Mine mine, int amount, String source) {
        realMineEffect(player, profile, mine, amount, source, null);
    }

    /**
     * The callback, if given, is called exactly once: with 0 on each early exit, or with the
     * broken count once the timer finishes. Nothing is broken while the mine is resetting.
     */
    public void realMineEffect(Player player, PlayerProfile profile, Mine mine, int amount, String source, Consumer<Long> callback) {
        World world = mine == null ? null : mine.world();
        if (world == null || amount <= 0 || mine.isResetting()) {
            if (callback != null) {
                callback.accept(0L);
            }
            return;
        }
        int limit = plugin.getConfigManager().get("config.yml").getInt("real-breaks-per-proc-limit", 192);
        int safeAmount = Math.max(1, Math.min(amount, limit));
        // Every solid block in the volume is gathered and shuffled, so breaks land at random
        // spots. Example: amount 500 with limit 192 and 80 solid blocks left gives total 80.
        List<Location> locations = new ArrayList<>();
        for (int x = mine.minX(); x <= mine.maxX(); x++) {
            for (int y = mine.minY(); y <= mine.maxY(); y++) {
                for (int z = mine.minZ(); z <= mine.maxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (!block.getType().isAir()) {
                        locations.add(block.getLocation());
                    }
                }
            }
        }
        // A fully air volume triggers the threshold check, which resets it, and reports zero.
        if (locations.isEmpty()) {
            resetIfWorldBelowThreshold(mine);
            if (callback != null) {
                callback.accept(0L);
            }
            return;
        }
        Collections.shuffle(locations, random);
        int total = Math.min(safeAmount, locations.size());
        playEffectVisual(player, source);
        new BukkitRunnable() {
            private int index;
            private long broken;

            @Override
            public void run() {
                // The rate is re-read every tick and never drops below 16.
                int perTick = Math.max(16, plugin.getConfigManager().get("config.yml").getInt("real-breaks-per-tick", 64));
                int processed = 0;
                while (index < total && processed < perTick) {
                    // Blocks are re-read here because they may have changed since the scan.
                    // Positions that have turned to air still count towards processed but not
                    // towards broken.
                    Block block = locations.get(index++).getBlock();
                    Material material = block.getType();
                    if (!material.isAir()) {
                        block.setType(Material.AIR, false);
                        plugin.getBackpackService().collect(player, profile, mine, material, false);
                        plugin.getArmorService().rollShard(player, profile);
                        broken++;
                    }
                    processed++;
                }
                if (index >= total) {
                    // Stats are applied only when something broke. XP is broken blocks times the
                    // pet and armor multipliers, and noteMined may start a reset after this break.
                    if (broken > 0) {
                        profile.addPhysicalBlocks(broken);
                        profile.addPickaxeXp(broken * plugin.getPetService().pickaxeXpMultiplier(profile) * plugin.getArmorService().pickaxeXpMultiplier(player));
                        noteMined(mine, broken);
                        plugin.getGangService().addBlocks(player, mine, broken);
                        plugin.getPickaxeService().refreshPickaxe(player, profile);
                    }
                    if (callback != null) {
                        callback.accept(broken);
                    }
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void teleportPlayersOut(Mine mine, World world) {
        // The safe point is the centre of the footprint plus 0.5, two blocks above the top layer.
        // Example: x 0..9 gives 5.0.
        Location safe = new Location(world, ((double) mine.minX() + mine.maxX()) / 2.0 + 0.5, mine.maxY() + 2.0, ((double) mine.minZ() + mine.maxZ()) / 2.0 + 0.5);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (mine.contains(player.getLocation())) {
                Location target = safe.clone();
                // Each player's own look direction is kept so the move does not spin their view.
                target.setYaw(player.getLocation().getYaw());
                target.setPitch(player.getLocation().getPitch());
                player.teleport(target);
                plugin.getMessages().send(player, "mine-reset-teleport", Map.of("mine", mine.plainDisplay()));
            }
        }
    }

    private void resetIfWorldBelowThreshold(Mine mine) {
        if (isWorldBelowResetThreshold(mine)) {
            reset(mine);
        }
    }

    private boolean isWorldBelowResetThreshold(Mine mine) {
        World world = mine.world();
        // The check reports false while a reset runs, when the world is missing, or for a
        // non-positive volume, so no second reset is started.
        if (world == null || mine.isResetting() || mine.volume() <= 0) {
            return false;
        }
        // Example: a volume of 1,000 at 20 percent allows 200 solid blocks. The scan returns false
        // as soon as the 201st is counted, and true only when at most 200 remain.
        long allowedRemaining = (long) Math.floor(mine.volume() * mine.resetPercentage() / 100.0);
        long nonAir = 0;
        for (int x = mine.minX(); x <= mine.maxX(); x++) {
            for (int y = mine.minY(); y <= mine.maxY(); y++) {
                for (int z = mine.minZ(); z <= mine.maxZ(); z++) {
                    if (!world.getBlockAt(x, y, z).getType().isAir()) {
                        nonAir++;
                        if (nonAir > allowedRemaining) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private Optional<Location> findMarkerSpawn(Mine mine) {
        World world = mine.world();
        Location configuredSpawn = mine.spawn();
        if (world == null) {
            return Optional.empty();
        }
        // The scan box is the mine widened by the radius in X and Z. Its cost grows with the area
        // around the mine, and it runs on each teleport.
        int minX = mine.minX() - SPAWN_MARKER_RADIUS;
        int maxX = mine.maxX() + SPAWN_MARKER_RADIUS;
        int minY = Math.max(world.getMinHeight(), mine.minY() - SPAWN_MARKER_Y_BELOW);
        // Capping at maxHeight - 3 keeps y + 2, the upper headroom block, inside the world.
        int maxY = Math.min(world.getMaxHeight() - 3, mine.maxY() + SPAWN_MARKER_Y_ABOVE);
        int minZ = mine.minZ() - SPAWN_MARKER_RADIUS;
        int maxZ = mine.maxZ() + SPAWN_MARKER_RADIUS;
        Location best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Marker blocks inside the dig volume are ignored, since the volume is
                    // refilled.
                    if (mine.contains(new Location(world, x, y, z))) {
                        continue;
                    }
                    Material support = world.getBlockAt(x, y, z).getType();
                    if (!SPAWN_MARKERS.contains(support)) {
                        continue;
                    }
                    // The marker needs two passable blocks above it, so a player fits standing on
                    // it.
                    if (!world.getBlockAt(x, y + 1, z).isPassable() || !world.getBlockAt(x, y + 2, z).isPassable()) {
                        continue;
                    }
                    double distance = distanceToMineSquared(mine, x, y, z);
                    // Strict less-than keeps the first marker found when distances tie. The spawn
                    // stands on the marker at block centre and uses the configured spawn's yaw and
                    // pitch, or 0 when there is none.
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        float yaw = configuredSpawn == null ? 0.0f : configuredSpawn.getYaw();
                        float pitch = configuredSpawn == null ? 0.0f : configuredSpawn.getPitch();
                        best = new Location(world, x + 0.5, y + 1.0, z + 0.5, yaw, pitch);
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Squared distance to the mine's centre is used because only the ordering between candidates
     * matters.
     */
    private double distanceToMineSquared(Mine mine, int x, int y, int z) {
        double centerX = ((double) mine.minX() + mine.maxX()) / 2.0;
        double centerY = ((double) mine.minY() + mine.maxY()) / 2.0;
        double centerZ = ((double) mine.minZ() + mine.maxZ()) / 2.0;
        double dx = x - centerX;
        double dy = y - centerY;
        double dz = z - centerZ;
        return dx * dx + dy * dy + dz * dz;
    }

    private void playEffectVisual(Player player, String source) {
        // Source names are matched by substring, ignoring case. The first match wins, in the order
        // nuke, meteor, then firecracker/explosion/burst, with crit as the default for others and
        // for null.
        String normalized = source == null ? "" : source.toLowerCase();
        // Particles spawn one block above the feet in the player's world, while the sound is
        // played only to this player.
        Location location = player.getLocation().add(0, 1, 0);
        if (normalized.contains("nuke")) {
            player.getWorld().spawnParticle(Particle.EXPLOSION, location, 8, 1.2, 1.0, 1.2, 0.0);
            player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 0.9f);
        } else if (normalized.contains("meteor")) {
            player.getWorld().spawnParticle(Particle.FLAME, location, 80, 1.0, 1.2, 1.0, 0.05);
            player.playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.55f, 0.75f);
        } else if (normalized.contains("firecracker") || normalized.contains("explosion") || normalized.contains("burst")) {
            player.getWorld().spawnParticle(Particle.FIREWORK, location, 50, 0.8, 0.8, 0.8, 0.05);
            player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.55f, 1.2f);
        } else {
            player.getWorld().spawnParticle(Particle.CRIT, location, 35, 0.6, 0.5, 0.6, 0.05);
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.35f, 1.6f);
        }
    }

    /**
     * Spawn position and view angles, computed at load time for either spawn mode.
     */
    private record SpawnPoint(double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Inclusive block corners of the area checked by a mine's protects test.
     */
    private record ProtectionBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * Width, height and length are the schematic's size; mineMinX/Y/Z are the offset of the mine's
     * minimum corner inside it.
     */
    private record PackProtectionTemplate(int width, int height, int length, int mineMinX, int mineMinY, int mineMinZ) {
    }
}
