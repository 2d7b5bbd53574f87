/*
 * Keeps player gangs in memory maps backed by a SQLite file, and writes each change back with an
 * upsert of the gang row plus a full rewrite of its member rows. reload reads gangs.yml into the
 * level curve, the cell placement, the mine worlds and the upgrades. initialize must run before
 * any storage call: it sets the JDBC URL, creates the tables and fills gangs, memberships and
 * nameIndex, which the other methods read. loadAll falls back to defaultWorld, so the configured
 * value is used only if reload ran first. Player actions change the maps under the instance lock
 * and then save, addBlocks turns mined blocks into levels, and multiplier adds the selected
 * world's bonus to the upgrade boost for a currency.
 */
package ro.nornenix.gang;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.StringCodec;
import ro.nornenix.util.Text;

public final class GangService {

    private final NorneNixPlugin plugin;
    /**
     * Gangs keyed by their database id; the LinkedHashMap keeps load and creation order, so
     * saveAll walks gangs in that order.
     */
    private final Map<Integer, Gang> gangs = new LinkedHashMap<>();
    /**
     * Player UUID to gang id, so a player belongs to at most one gang. It must agree with each
     * gang's members map, which is why create, accept, leave, kick, disband and loadAll change
     * both together.
     */
    private final Map<UUID, Integer> memberships = new HashMap<>();
    /**
     * Cleaned gang name to id, so name checks ignore case: "Miners" and "miners" map to the same
     * key and the second create is refused.
     */
    private final Map<String, Integer> nameIndex = new HashMap<>();
    /**
     * Pending invites keyed by the invited player, so a newer invite to the same player replaces
     * the older one. They live only in memory and are not stored.
     */
    private final Map<UUID, Invite> invites = new HashMap<>();
    /**
     * Mine worlds keyed by cleaned id. reload rebuilds this map, and it is never empty afterwards
     * because of the built-in fallback.
     */
    private final Map<String, GangMineWorld> worlds = new LinkedHashMap<>();
    /**
     * Upgrades keyed by cleaned id. multiplier also looks this map up by currency name, so an
     * upgrade whose id is a currency boosts that currency.
     */
    private final Map<String, GangUpgrade> upgrades = new LinkedHashMap<>();

    /**
     * Set by initialize; until then connection() has no URL to open.
     */
    private String jdbcUrl;
    /**
     * These defaults apply until reload replaces them with values from gangs.yml.
     */
    private int maxLevel = 90;
    private long levelBaseBlocks = 206L;
    private double levelMultiplier = 1.18D;
    private String defaultWorld = "candy";
    private String cellWorld = "world";
    private int cellBaseX;
    private int cellBaseY = 90;
    private int cellBaseZ;
    private int cellSpacing = 64;

    public GangService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        worlds.clear();
        upgrades.clear();
        ConfigurationSection config = plugin.getConfigManager().get("gangs.yml");
        // Clamps keep the curve usable: at least level 1 as the cap, at least 1 block as the base,
        // and a multiplier of at least 1.01 so each level costs more than the last.
        maxLevel = Math.max(1, config.getInt("level.max-level", 90));
        levelBaseBlocks = Math.max(1L, config.getLong("level.base-blocks", 206L));
        levelMultiplier = Math.max(1.01D, config.getDouble("level.multiplier", 1.18D));
        // Cleaned so it can match the cleaned keys of the worlds map.
        defaultWorld = clean(config.getString("default-world", "candy"));
        // Left uncleaned because it is passed to Bukkit.getWorld exactly as written.
        cellWorld = config.getString("cell.world", "world");
        cellBaseX = config.getInt("cell.base.x", 0);
        cellBaseY = config.getInt("cell.base.y", 90);
        cellBaseZ = config.getInt("cell.base.z", 0);
        // Spacing is at least 16 blocks, which keeps neighbouring cells apart along x.
        cellSpacing = Math.max(16, config.getInt("cell.spacing", 64));

        ConfigurationSection worldSection = config.getConfigurationSection("worlds");
        if (worldSection != null) {
            for (String id : worldSection.getKeys(false)) {
                ConfigurationSection section = worldSection.getConfigurationSection(id);
                if (section == null) {
                    continue;
                }
                // The world id and its mine id are both cleaned, so canUseMine can compare them
                // with a cleaned mine id.
                String key = clean(id);
                worlds.put(key, new GangMineWorld(
                        key,
                        section.getString("display", pretty(key) + " World"),
                        clean(section.getString("mine", key)),
                        section.getInt("required-level", 0),
                        section.getDouble("price", 0.0D),
                        section.getInt("max-size", 20),
                        section.getDouble("money-bonus", 0.0D),
                        section.getDouble("token-bonus", 0.0D),
                        section.getDouble("gem-bonus", 0.0D)
                ));
            }
        }
        // With no usable world sections, one built-in candy world is used, so later lookups of
        // defaultWorld find an entry.
        if (worlds.isEmpty()) {
            worlds.put("candy", new GangMineWorld("candy", "<light_purple>Candy World", "candy", 0, 0.0D, 22, 35.0D, 67.0D, 0.0D));
        }
        // If the configured default names no world, the first world in file order becomes the
        // default, because the map is a LinkedHashMap.
        if (!worlds.containsKey(defaultWorld)) {
            defaultWorld = worlds.keySet().stream().findFirst().orElse("candy");
        }

        ConfigurationSection upgradeSection = config.getConfigurationSection("upgrades");
        if (upgradeSection != null) {
            for (String id : upgradeSection.getKeys(false)) {
                ConfigurationSection section = upgradeSection.getConfigurationSection(id);
                if (section == null) {
                    continue;
                }
                // The key is cleaned, so an upgrade called "Money" or "money" matches the currency
                // "money" in multiplier.
                String key = clean(id);
                upgrades.put(key, new GangUpgrade(
                        key,
                        section.getString("display", pretty(key) + " Upgrade"),
                        section.getString("currency", "money"),
                        section.getDouble("base-cost", 1_000_000.0D),
                        section.getDouble("cost-multiplier", 1.75D),
                        section.getInt("max-level", 50),
                        section.getDouble("boost-percent-per-level", 1.0D)
                ));
            }
        }
    }

    public synchronized void initialize() {
        // The database file name comes from storage.yml and is resolved inside the plugin's data
        // folder.
        File file = new File(plugin.getDataFolder(), plugin.getConfigManager().get("storage.yml")
                .getString("sqlite.file", "ultraprisondb.sqlite"));
        jdbcUrl = "jdbc:sqlite:" + file.getAbsolutePath();
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS gangs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        owner_uuid TEXT NOT NULL,
                        owner_name TEXT NOT NULL,
                        level INTEGER NOT NULL,
                        raw_blocks INTEGER NOT NULL,
                        selected_world TEXT NOT NULL,
                        unlocked_worlds TEXT NOT NULL,
                        upgrades TEXT NOT NULL
                    )
                    """);
            // uuid is the primary key of gang_members, so storage also allows a player only one
            // gang row.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS gang_members (
                        gang_id INTEGER NOT NULL,
                        uuid TEXT PRIMARY KEY,
                        name TEXT NOT NULL,
                        role TEXT NOT NULL
                    )
                    """);
            // Loading on the same connection replaces the in-memory maps with what is stored.
            loadAll(connection);
        } catch (SQLException exception) {
            // Failure is rethrown unchecked, so startup stops instead of running with empty maps.
            throw new IllegalStateException("Could not initialize Ultra Prison gang storage", exception);
        }
    }

    public synchronized Optional<Gang> gang(Player player) {
        Integer id = memberships.get(player.getUniqueId());
        // Empty when the player has no membership, and also when the id points at no loaded gang.
        return id == null ? Optional.empty() : Optional.ofNullable(gangs.get(id));
    }

    public synchronized Optional<Gang> gang(UUID uuid) {
        Integer id = memberships.get(uuid);
        return id == null ? Optional.empty() : Optional.ofNullable(gangs.get(id));
    }

    public synchronized Optional<Gang> gangByName(String name) {
        // The name is cleaned first, matching how nameIndex keys are built.
        Integer id = nameIndex.get(clean(name));
        return id == null ? Optional.empty() : Optional.ofNullable(gangs.get(id));
    }

    /**
     * Returns a sorted copy, cheapest required level first and ties by id, for listing; it does
     * not take the lock.
     */
    public Collection<GangMineWorld> worlds() {
        return worlds.values().stream()
                .sorted(Comparator.comparingInt(GangMineWorld::requiredLevel).thenComparing(GangMineWorld::id))
                .toList();
    }

    public Collection<GangUpgrade> upgrades() {
        // Returns the live values view of the map, in configuration order.
        return upgrades.values();
    }

    public synchronized long nextLevelBlocks(Gang gang) {
        if (gang.level() >= maxLevel) {
            return 0L;
        }
        // Blocks needed = round(base × multiplier^level), at least 1, and 0 once the cap is
        // reached. With the defaults 206 and 1.18: level 0 needs 206, level 1 needs round(243.08)
        // = 243, and level 2 needs round(286.83) = 287.
        return Math.max(1L, Math.round(levelBaseBlocks * Math.pow(levelMultiplier, gang.level())));
    }

    public int maxLevel() {
        return maxLevel;
    }

    public synchronized boolean create(Player player, String rawName) {
        // A null name becomes "", which fails the pattern of 3 to 16 letters, digits or
        // underscores.
        String name = rawName == null ? "" : rawName.trim();
        if (!name.matches("[A-Za-z0-9_]{3,16}")) {
            plugin.getMessages().send(player, "gang-name-invalid");
            return false;
        }
        if (memberships.containsKey(player.getUniqueId())) {
            plugin.getMessages().send(player, "gang-already-in");
            return false;
        }
        String indexKey = clean(name);
        if (nameIndex.containsKey(indexKey)) {
            plugin.getMessages().send(player, "gang-name-taken");
            return false;
        }
        // The row is inserted at level 0 with no blocks, with the default world both selected and
        // unlocked and no upgrades; generated keys are requested so the new id can be read back.
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("""
                     INSERT INTO gangs (name, owner_uuid, owner_name, level, raw_blocks, selected_world, unlocked_worlds, upgrades)
                     VALUES (?, ?, ?, 0, 0, ?, ?, '')
                     """, Statement.RETURN_GENERATED_KEYS)) {
            statement.setString(1, name);
            statement.setString(2, player.getUniqueId().toString());
            statement.setString(3, player.getName());
            statement.setString(4, defaultWorld);
            statement.setString(5, defaultWorld);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // With no generated id the maps are left untouched and the player is told of an
                // error.
                if (!keys.next()) {
                    plugin.getMessages().send(player, "gang-error");
                    return false;
                }
                int id = keys.getInt(1);
                // The in-memory gang mirrors the inserted row. Its owner is added as the first
                // member and all three maps are filled before saving.
                Gang gang = new Gang(id, name, player.getUniqueId(), player.getName(), 0, 0L, defaultWorld);
                gang.unlockedWorlds().add(defaultWorld);
                gang.members().put(player.getUniqueId(), player.getName());
                gangs.put(id, gang);
                memberships.put(player.getUniqueId(), id);
                nameIndex.put(indexKey, id);
                // The plain insert wrote no member rows; saveGang upserts the same row and writes
                // the owner into gang_members with the role owner.
                saveGang(connection, gang);
            }
            plugin.getMessages().send(player, "gang-created", Map.of("gang", name));
            return true;
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not create gang " + name + ": " + exception.getMessage());
            plugin.getMessages().send(player, "gang-error");
            return false;
        }
    }

    public synchronized void invite(Player owner, Player target) {
        Optional<Gang> optional = gang(owner);
        if (optional.isEmpty()) {
            plugin.getMessages().send(owner, "gang-not-in");
            return;
        }
        Gang gang = optional.get();
        if (!gang.ownerUuid().equals(owner.getUniqueId())) {
            plugin.getMessages().send(owner, "gang-owner-only");
            return;
        }
        // A player already in any gang cannot be invited.
        if (memberships.containsKey(target.getUniqueId())) {
            plugin.getMessages().send(owner, "gang-target-in");
            return;
        }
        // The invite expires 120 000 ms (two minutes) after it is sent and holds only the gang id.
        invites.put(target.getUniqueId(), new Invite(gang.id(), System.currentTimeMillis() + 120_000L));
        plugin.getMessages().send(owner, "gang-invite-sent", Map.of("player", target.getName()));
        plugin.getMessages().send(target, "gang-invite-received", Map.of("gang", gang.name(), "player", owner.getName()));
    }

    public synchronized void accept(Player player) {
        // The invite is removed before any check, so an expired or refused invite is used up
        // either way.
        Invite invite = invites.remove(player.getUniqueId());
        if (invite == null || invite.expiresAt() < System.currentTimeMillis()) {
            plugin.getMessages().send(player, "gang-invite-missing");
            return;
        }
        if (memberships.containsKey(player.getUniqueId())) {
            plugin.getMessages().send(player, "gang-already-in");
            return;
        }
        // The gang may have been disbanded since the invite was sent, because disband leaves
        // invites in place.
        Gang gang = gangs.get(invite.gangId());
        if (gang == null) {
            plugin.getMessages().send(player, "gang-invite-missing");
            return;
        }
        // Both maps are updated, and the gang is marked dirty before saving so it stays dirty for
        // saveAll if the save fails.
        gang.members().put(player.getUniqueId(), player.getName());
        memberships.put(player.getUniqueId(), gang.id());
        gang.markDirty();
        saveGangQuiet(gang);
        messageGang(gang, "gang-joined", Map.of("player", player.getName()));
    }

    public synchronized void leave(Player player) {
        Optional<Gang> optional = gang(player);
        if (optional.isEmpty()) {
            plugin.getMessages().send(player, "gang-not-in");
            return;
        }
        Gang gang = optional.get();
        // An owner cannot leave while other members remain. An owner who is the only member
        // disbands the gang instead.
        if (gang.ownerUuid().equals(player.getUniqueId()) && gang.members().size() > 1) {
            plugin.getMessages().send(player, "gang-owner-leave");
            return;
        }
        if (gang.ownerUuid().equals(player.getUniqueId())) {
            disband(player);
            return;
        }
        // The player is removed before messageGang runs, so the leaver gets only gang-left and not
        // the member-left notice.
        gang.members().remove(player.getUniqueId());
        memberships.remove(player.getUniqueId());
        gang.markDirty();
        saveGangQuiet(gang);
        plugin.getMessages().send(player, "gang-left", Map.of("gang", gang.name()));
        messageGang(gang, "gang-member-left", Map.of("player", player.getName()));
    }

    public synchronized void disband(Player player) {
        Optional<Gang> optional = gang(player);
        if (optional.isEmpty()) {
            plugin.getMessages().send(player, "gang-not-in");
            return;
        }
        Gang gang = optional.get();
        if (!gang.ownerUuid().equals(player.getUniqueId())) {
            plugin.getMessages().send(player, "gang-owner-only");
            return;
        }
        // Both deletes share one connection. A failure is only logged, and the gang is still
        // removed from memory below.
        try (Connection connection = connection();
             PreparedStatement gangsDelete = connection.prepareStatement("DELETE FROM gangs WHERE id = ?");
             PreparedStatement membersDelete = connection.prepareStatement("DELETE FROM gang_members WHERE gang_id = ?")) {
            gangsDelete.setInt(1, gang.id());
            gangsDelete.executeUpdate();
            membersDelete.setInt(1, gang.id());
            membersDelete.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not disband gang " + gang.name() + ": " + exception.getMessage());
        }
        // Every member loses their membership entry, so gang lookups for them return empty at
        // once.
        for (UUID member : new ArrayList<>(gang.members().keySet())) {
            memberships.remove(member);
        }
        gangs.remove(gang.id());
        // Freeing the name index lets the same name be used for a new gang.
        nameIndex.remove(clean(gang.name()));
        plugin.getMessages().send(player, "gang-disbanded", Map.of("gang", gang.name()));
    }

    public synchronized void kick(Player owner, String memberName) {
        Optional<Gang> optional = gang(owner);
        if (optional.isEmpty()) {
            plugin.getMessages().send(owner, "gang-not-in");
            return;
        }
        Gang gang = optional.get();
        if (!gang.ownerUuid().equals(owner.getUniqueId())) {
            plugin.getMessages().send(owner, "gang-owner-only");
            return;
        }
        // The target is the first member whose stored name matches, ignoring case. The stored name
        // is the one saved when the player joined.
        UUID targetUuid = gang.members().entrySet().stream()
                .filter(entry -> entry.getValue().equalsIgnoreCase(memberName))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        // The owner cannot be kicked, and is reported as a missing member just like an unknown
        // name.
        if (targetUuid == null || targetUuid.equals(gang.ownerUuid())) {
            plugin.getMessages().send(owner, "gang-member-missing");
            return;
        }
        String targetName = gang.members().remove(targetUuid);
        memberships.remove(targetUuid);
        gang.markDirty();
        saveGangQuiet(gang);
        plugin.getMessages().send(owner, "gang-kicked", Map.of("player", targetName));
        // The kicked player is told only if online.
        Player online = Bukkit.getPlayer(targetUuid);
        if (online != null) {
            plugin.getMessages().send(online, "gang-kicked-target", Map.of("gang", gang.name()));
        }
    }

    public synchronized void info(Player player) {
        Optional<Gang> optional = gang(player);
        if (optional.isEmpty()) {
            plugin.getMessages().send(player, "gang-not-in");
            return;
        }
        Gang gang = optional.get();
        // If the selected world is no longer configured, the default world's entry is shown. If
        // that is also missing, the raw stored id is shown.
        GangMineWorld world = worlds.getOrDefault(gang.selectedWorld(), worlds.get(defaultWorld));
        plugin.getMessages().send(player, "gang-info", Map.of(
                "gang", gang.name(),
                "owner", gang.ownerName(),
                "level", String.valueOf(gang.level()),
                "members", String.valueOf(gang.members().size()),
                "world", world == null ? gang.selectedWorld() : Text.plain(world.display())
        ));
    }

    public synchronized void teleportCell(Player player) {
        Optional<Gang> optional = gang(player);
        if (optional.isEmpty()) {
            plugin.getMessages().send(player, "gang-not-in");
            return;
        }
        World world = Bukkit.getWorld(cellWorld);
        if (world == null) {
            plugin.getMessages().send(player, "gang-cell-missing");
            return;
        }
        Gang gang = optional.get();
        // Cells lie in a row along x, one per gang id: x = baseX + id × spacing + 0.5, z = baseZ +
        // 0.5. With base 0 and spacing 64, gang 3 goes to x 192.5, y 90, z 0.5; the 0.5 puts the
        // player at the middle of the block.
        Location location = new Location(world, cellBaseX + gang.id() * cellSpacing + 0.5D, cellBaseY, cellBaseZ + 0.5D);
        player.teleport(location);
        plugin.getMessages().send(player, "gang-cell-teleport", Map.of("gang", gang.name()));
    }

    public synchronized void teleportMine(Player player) {
        Optional<Gang> optional = gang(player);
        if (optional.isEmpty()) {
            plugin.getMessages().send(player, "gang-not-in");
            return;
        }
        Gang gang = optional.get();
        // The selected world must still exist in the current configuration, and its mine id is
        // looked up through the mine service.
        GangMineWorld world = worlds.get(gang.selectedWorld());
        if (world == null) {
            plugin.getMessages().send(player, "gang-world-missing");
            return;
        }
        Mine mine = plugin.getMineService().mine(world.mineId()).orElse(null);
        if (mine == null) {
            plugin.getMessages().send(player, "mine-missing");
            return;
        }
        plugin.getMineService().teleport(player, mine);
        plugin.getMessages().send(player, "gang-mine-teleport", Map.of("world", Text.plain(world.display())));
    }

    public synchronized void selectOrBuyWorld(Player player, PlayerProfile profile, String worldId) {
        Optional<Gang> optional = gang(player);
        if (optional.isEmpty()) {
            plugin.getMessages().send(player, "gang-not-in");
            return;
        }
        Gang gang = optional.get();
        GangMineWorld world = worlds.get(clean(worldId));
        if (world == null) {
            plugin.getMessages().send(player, "gang-world-missing");
            return;
        }
        // A world that is already unlocked is simply selected, at no cost.
        if (gang.unlockedWorlds().contains(world.id())) {
            gang.setSelectedWorld(world.id());
            saveGangQuiet(gang);
            plugin.getMessages().send(player, "gang-world-selected", Map.of("world", Text.plain(world.display())));
            return;
        }
        // The level requirement is checked before any money is taken.
        if (gang.level() < world.requiredLevel()) {
            plugin.getMessages().send(player, "gang-world-level", Map.of("level", String.valueOf(world.requiredLevel())));
            return;
        }
        // Unlocking is always paid in money. Only after a successful withdrawal is the world
        // unlocked, selected and saved.
        if (!plugin.getEconomyService().withdraw(profile, "money", world.price())) {
            plugin.getMessages().send(player, "rankup-not-enough-money", Map.of(
                    "cost", Text.number(world.price()),
                    "money", Text.number(profile.getMoney())
            ));
            return;
        }
        gang.unlockedWorlds().add(world.id());
        gang.setSelectedWorld(world.id());
        saveGangQuiet(gang);
        plugin.getMessages().send(player, "gang-world-unlocked", Map.of("world", Text.plain(world.display())));
    }

    public synchronized void upgrade(Player player, PlayerProfile profile, String upgradeId) {
        Optional<Gang> optional = gang(player);
        if (optional.isEmpty()) {
            plugin.getMessages().send(player, "gang-not-in");
            return;
        }
        Gang gang = optional.get();
        GangUpgrade upgrade = upgrades.get(clean(upgradeId));
        if (upgrade == null) {
            plugin.getMessages().send(player, "unknown-command");
            return;
        }
        // The current level picks the price: cost(level) is what it takes to reach level + 1.
        int level = gang.upgradeLevel(upgrade.id());
        if (level >= upgrade.maxLevel()) {
            plugin.getMessages().send(player, "gang-upgrade-maxed", Map.of("upgrade", Text.plain(upgrade.display())));
            return;
        }
        double cost = upgrade.cost(level);
        // The price is paid in the upgrade's own currency, and the level goes up only if the
        // withdrawal succeeds.
        if (!plugin.getEconomyService().withdraw(profile, upgrade.currency(), cost)) {
            plugin.getMessages().send(player, "enchant-not-affordable", Map.of(
                    "cost", Text.number(cost),
                    "currency", upgrade.currency(),
                    "enchant", Text.plain(upgrade.display())
            ));
            return;
        }
        gang.setUpgradeLevel(upgrade.id(), level + 1);
        saveGangQuiet(gang);
        messageGang(gang, "gang-upgrade", Map.of("upgrade", Text.plain(upgrade.display()), "level", String.valueOf(level + 1)));
    }

    public synchronized boolean canUseMine(Player player, String mineId) {
        Optional<Gang> optional = gang(player);
        if (optional.isEmpty()) {
            return false;
        }
        Gang gang = optional.get();
        String cleanMine = clean(mineId);
        // Any unlocked world counts, not only the selected one. Unlocked ids that are no longer
        // configured are skipped.
        return gang.unlockedWorlds().stream()
                .map(worlds::get)
                .anyMatch(world -> world != null && world.mineId().equals(cleanMine));
    }

    public synchronized void addBlocks(Player player, Mine mine, long amount) {
        // Blocks count only for a real mine, a positive amount and a mine that belongs to one of
        // the gang's unlocked worlds.
        if (mine == null || amount <= 0L || !canUseMine(player, mine.id())) {
            return;
        }
        Gang gang = gang(player).orElse(null);
        // At the level cap no more blocks are added.
        if (gang == null || gang.level() >= maxLevel) {
            return;
        }
        // The loop spends level thresholds and carries the rest over. Example with the defaults:
        // level 0 and 500 blocks → 294 blocks at level 1 → 51 blocks at level 2, which is short of
        // 287, so the loop stops. Nothing is written here; the row is written only by saveAll or a
        // later save.
        gang.addRawBlocks(amount);
        boolean leveled = false;
        while (gang.level() < maxLevel) {
            long next = nextLevelBlocks(gang);
            // A threshold of 0 means the cap was reached, so the loop ends instead of spinning.
            if (next <= 0L || gang.rawBlocks() < next) {
                break;
            }
            gang.setRawBlocks(gang.rawBlocks() - next);
            gang.setLevel(gang.level() + 1);
            leveled = true;
        }
        // One message reports the final level, even after several level-ups in one call.
        if (leveled) {
            messageGang(gang, "gang-level-up", Map.of("level", String.valueOf(gang.level())));
        }
    }

    public synchronized double moneyMultiplier(Player player) {
        return multiplier(player, "money");
    }

    public synchronized double currencyMultiplier(Player player, String currency) {
        return multiplier(player, currency);
    }

    public synchronized void saveAll() {
        // All dirty gangs are written over one connection. An SQLException ends the pass, so the
        // gangs after the failing one wait for the next call.
        try (Connection connection = connection()) {
            for (Gang gang : gangs.values()) {
                if (gang.dirty()) {
                    saveGang(connection, gang);
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not save gangs: " + exception.getMessage());
        }
    }

    private double multiplier(Player player, String currency) {
        Gang gang = gang(player).orElse(null);
        if (gang == null) {
            return 1.0D;
        }
        // "orbs" is replaced before "orb"; the other order would turn "orbs" into "tokenss".
        // Example: "Orbs" → "orbs" → "tokens".
        String normalized = clean(currency)
                .replace("orbs", "tokens")
                .replace("orb", "tokens");
        double percent = 0.0D;
        // Only the selected world's bonus counts, and only for money, tokens or gems.
        GangMineWorld world = worlds.get(gang.selectedWorld());
        if (world != null) {
            if (normalized.equals("money")) {
                percent += world.moneyBonusPercent();
            } else if (normalized.equals("tokens")) {
                percent += world.tokenBonusPercent();
            } else if (normalized.equals("gems")) {
                percent += world.gemBonusPercent();
            }
        }
        // The upgrade adds its level × percent per level; for example, a world money bonus of 35
        // plus a money upgrade at level 4 with 1.0 per level gives 39.
        GangUpgrade upgrade = upgrades.get(normalized);
        if (upgrade != null) {
            percent += gang.upgradeLevel(normalized) * upgrade.boostPercentPerLevel();
        }
        // Negative totals are clamped to 0, so the result is never below 1. A total of 39 gives
        // 1.39.
        return 1.0D + Math.max(0.0D, percent) / 100.0D;
    }

    private void loadAll(Connection connection) throws SQLException {
        // Invites are left as they are; only the three maps that mirror storage are cleared.
        gangs.clear();
        memberships.clear();
        nameIndex.clear();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT * FROM gangs")) {
            while (result.next()) {
                Gang gang = new Gang(
                        result.getInt("id"),
                        result.getString("name"),
                        UUID.fromString(result.getString("owner_uuid")),
                        result.getString("owner_name"),
                        result.getInt("level"),
                        result.getLong("raw_blocks"),
                        result.getString("selected_world")
                );
                // An empty stored set is replaced with the default world, so every loaded gang has
                // at least one unlocked world.
                gang.unlockedWorlds().addAll(StringCodec.parseStringSet(result.getString("unlocked_worlds")));
                if (gang.unlockedWorlds().isEmpty()) {
                    gang.unlockedWorlds().add(defaultWorld);
                }
                gang.upgrades().putAll(StringCodec.parseStringIntMap(result.getString("upgrades")));
                // Freshly loaded gangs start clean, so saveAll does not rewrite them unchanged.
                gang.clearDirty();
                gangs.put(gang.id(), gang);
                nameIndex.put(clean(gang.name()), gang.id());
            }
        }
        // Members come only from gang_members, the owner included. Rows whose gang id matches no
        // loaded gang are skipped.
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT * FROM gang_members")) {
            while (result.next()) {
                int gangId = result.getInt("gang_id");
                Gang gang = gangs.get(gangId);
                if (gang == null) {
                    continue;
                }
                UUID uuid = UUID.fromString(result.getString("uuid"));
                gang.members().put(uuid, result.getString("name"));
                memberships.put(uuid, gangId);
            }
        }
    }

    /**
     * Opens its own connection and only logs failures, so callers continue even if the save fails.
     */
    private void saveGangQuiet(Gang gang) {
        try (Connection connection = connection()) {
            saveGang(connection, gang);
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not save gang " + gang.name() + ": " + exception.getMessage());
        }
    }

    private void saveGang(Connection connection, Gang gang) throws SQLException {
        // The upsert on id keeps the row and its id and overwrites every other column. This lets
        // the same method follow the insert in create.
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO gangs (id, name, owner_uuid, owner_name, level, raw_blocks, selected_world, unlocked_worlds, upgrades)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    name=excluded.name,
                    owner_uuid=excluded.owner_uuid,
                    owner_name=excluded.owner_name,
                    level=excluded.level,
                    raw_blocks=excluded.raw_blocks,
                    selected_world=excluded.selected_world,
                    unlocked_worlds=excluded.unlocked_worlds,
                    upgrades=excluded.upgrades
                """)) {
            statement.setInt(1, gang.id());
            statement.setString(2, gang.name());
            statement.setString(3, gang.ownerUuid().toString());
            statement.setString(4, gang.ownerName());
            statement.setInt(5, gang.level());
            statement.setLong(6, gang.rawBlocks());
            statement.setString(7, gang.selectedWorld());
            statement.setString(8, StringCodec.stringSet(gang.unlockedWorlds()));
            statement.setString(9, StringCodec.stringIntMap(gang.upgrades()));
            statement.executeUpdate();
        }
        // Member rows are replaced wholesale: all rows for the gang are deleted, then the current
        // members are inserted as one batch, so removed members disappear from storage.
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM gang_members WHERE gang_id = ?")) {
            delete.setInt(1, gang.id());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO gang_members (gang_id, uuid, name, role) VALUES (?, ?, ?, ?)")) {
            for (Map.Entry<UUID, String> entry : gang.members().entrySet()) {
                insert.setInt(1, gang.id());
                insert.setString(2, entry.getKey().toString());
                insert.setString(3, entry.getValue());
                // The role is derived from ownerUuid each time, so it always matches the gang row.
                insert.setString(4, entry.getKey().equals(gang.ownerUuid()) ? "owner" : "member");
                insert.addBatch();
            }
            insert.executeBatch();
        }
        // The dirty flag is cleared only after all three statements succeed. A failure leaves it
        // set so saveAll tries again.
        gang.clearDirty();
    }

    private void messageGang(Gang gang, String message, Map<String, String> placeholders) {
        // Iterates a copy of the member ids and messages only those currently online.
        Set<UUID> members = new LinkedHashSet<>(gang.members().keySet());
        for (UUID uuid : members) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                plugin.getMessages().send(player, message, placeholders);
            }
        }
    }

    private Connection connection() throws SQLException {
        // Opens a new connection for each call, using the URL set by initialize.
        return DriverManager.getConnection(jdbcUrl);
    }

    private String clean(String input) {
        // Lower-cases with Locale.ROOT, so the result does not depend on the server locale, and
        // turns '-' and ' ' into '_'. Null gives "". Example: "Candy World" → "candy_world".
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    private String pretty(String input) {
        String cleaned = clean(input).replace('_', ' ');
        // Example: "candy_world" → "Candy world"; only the first character is upper-cased.
        return cleaned.isBlank() ? "" : Character.toUpperCase(cleaned.charAt(0)) + cleaned.substring(1);
    }

    /**
     * gangId identifies the inviting gang, and expiresAt is an absolute time in epoch milliseconds
     * that accept compares with the current time.
     */
    private record Invite(int gangId, long expiresAt) {
    }
}
