/*
 * Stores player profiles in one SQLite table, with one row per UUID. initialize must run first: it
 * loads the driver, builds the JDBC URL from storage.yml, and creates the table or adds columns it
 * lacks. After that, loadProfile and saveProfile hand their work to a single daemon thread, so
 * reads and writes run one at a time in the order they were submitted. Each operation opens its
 * own connection. Loading maps columns onto a PlayerProfile, or returns a fresh default profile
 * when no row exists, while saving upserts every column and encodes maps and sets as text through
 * StringCodec. Load and save failures surface as exceptionally completed futures.
 */
package ro.nornenix.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.StringCodec;

public final class SqliteStorageService implements StorageService {
    private final NorneNixPlugin plugin;
    /**
     * Used only when no row exists for a UUID; stored rows carry their own rank and backpack
     * capacity.
     */
    private final String defaultRank;
    private final int defaultBackpackCapacity;
    /**
     * A single worker serialises every load and save, so two saves of one profile land in
     * submission order and never overlap on the database file. As a daemon thread, it does not
     * hold the JVM open at shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NorneNix-SQLite");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Built by initialize and read by connection(); it stays null until initialize runs, so
     * initialize must come before any load or save.
     */
    private String jdbcUrl;

    public SqliteStorageService(NorneNixPlugin plugin, String defaultRank, int defaultBackpackCapacity) {
        this.plugin = plugin;
        this.defaultRank = defaultRank;
        this.defaultBackpackCapacity = defaultBackpackCapacity;
    }

    @Override
    public void initialize() {
        try {
            // Loading the class registers the SQLite driver with DriverManager. A missing class is
            // only logged, and the table creation below then fails if no driver accepts the URL.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException exception) {
            plugin.getLogger().warning("SQLite driver was not found. The shaded plugin jar should include sqlite-jdbc.");
        }
        // The file name comes from sqlite.file in storage.yml, falling back to the name shown, and
        // is resolved inside the plugin data folder; the absolute path keeps the URL independent
        // of the working directory.
        File file = new File(plugin.getDataFolder(), plugin.getConfigManager().get("storage.yml").getString("sqlite.file", "ultraprisondb.sqlite"));
        jdbcUrl = "jdbc:sqlite:" + file.getAbsolutePath();
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS leaves an existing table untouched, so columns added after a database
            // was first created only appear through the ALTER calls below; on a new database those
            // calls find the columns already present.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS profiles (
                    uuid TEXT PRIMARY KEY,
                    name TEXT NOT NULL,
                    rank TEXT NOT NULL,
                    mine_level INTEGER NOT NULL,
                    prestige INTEGER NOT NULL,
                    rebirth INTEGER NOT NULL,
                    ascension INTEGER NOT NULL,
                    money REAL NOT NULL,
                    tokens INTEGER NOT NULL,
                    gems INTEGER NOT NULL,
                    essence INTEGER NOT NULL,
                    credits INTEGER NOT NULL,
                    mine_tokens INTEGER NOT NULL,
                    prestige_shards INTEGER NOT NULL,
                    physical_blocks INTEGER NOT NULL,
                    virtual_blocks INTEGER NOT NULL,
                    rank_blocks INTEGER NOT NULL DEFAULT 0,
                    playtime_seconds INTEGER NOT NULL,
                    backpack_capacity INTEGER NOT NULL,
                    backpack_upgrades INTEGER NOT NULL,
                    backpack TEXT NOT NULL,
                    keys_data TEXT NOT NULL,
                    enchants TEXT NOT NULL,
                    abilities TEXT NOT NULL,
                    pets TEXT NOT NULL,
                    robots TEXT NOT NULL DEFAULT '',
                    settings TEXT NOT NULL,
                    cooldowns TEXT NOT NULL,
                    claim_items TEXT NOT NULL DEFAULT '',
                    claimed_milestones TEXT NOT NULL,
                    pickaxe_level INTEGER NOT NULL,
                    pickaxe_xp REAL NOT NULL,
                    pickaxe_blocks INTEGER NOT NULL,
                    pickaxe_value REAL NOT NULL,
                    selected_ability TEXT NOT NULL,
                    active_pet_one TEXT NOT NULL,
                    active_pet_two TEXT NOT NULL,
                    active_hero_pet TEXT NOT NULL,
                    robot_last_claim INTEGER NOT NULL DEFAULT 0,
                    upgrade_quantity INTEGER NOT NULL
                )
                """);
            // Upgrade databases created before these columns existed
            addColumnIfMissing(statement, "claim_items", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(statement, "rank_blocks", "INTEGER NOT NULL DEFAULT 0");
                addColumnIfMissing(statement, "robots", "TEXT NOT NULL DEFAULT ''");
                addColumnIfMissing(statement, "robot_last_claim", "INTEGER NOT NULL DEFAULT 0");
        } catch (SQLException exception) {
            // Any schema failure aborts initialization with an unchecked exception, so the caller
            // learns of it at startup rather than at the first load.
            throw new IllegalStateException("Could not initialize Ultra Prison SQLite storage", exception);
        }
    }

    @Override
    public CompletableFuture<PlayerProfile> loadProfile(UUID uuid, String name) {
        // Runs on the storage thread; an exception thrown by loadBlocking completes the returned
        // future exceptionally instead of reaching the caller's thread.
        return CompletableFuture.supplyAsync(() -> loadBlocking(uuid, name), executor);
    }

    @Override
    public CompletableFuture<Void> saveProfile(PlayerProfile profile) {
        // saveBlocking logs SQL errors and rethrows them, so this future completes exceptionally
        // when the row was not written.
        return CompletableFuture.runAsync(() -> saveBlocking(profile), executor);
    }

    @Override
    public void close() {
        // Stops accepting new work but lets tasks already queued run; it does not wait for them,
        // and later loadProfile or saveProfile calls throw because the executor rejects them.
        executor.shutdown();
    }

    /**
     * Reads one row by UUID. A missing row yields a fresh profile that exists only in memory until
     * saveProfile writes it, while a present row is copied column by column onto a new profile.
     */
    private PlayerProfile loadBlocking(UUID uuid, String name) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement("SELECT * FROM profiles WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return new PlayerProfile(uuid, name, defaultRank, defaultBackpackCapacity);
                }
                // Rank and backpack capacity go through the constructor; every other column is
                // applied by a setter or merged into the profile's collections below.
                PlayerProfile profile = new PlayerProfile(uuid, name, result.getString("rank"), result.getInt("backpack_capacity"));
                // The stored name column is never read: the name supplied by the caller wins, so
                // the next save records the player's current name.
                profile.setName(name);
                profile.setMineLevel(result.getInt("mine_level"));
                profile.setPrestige(result.getInt("prestige"));
                profile.setRebirth(result.getInt("rebirth"));
                profile.setAscension(result.getInt("ascension"));
                profile.setMoney(result.getDouble("money"));
                profile.setTokens(result.getLong("tokens"));
                profile.setGems(result.getLong("gems"));
                profile.setEssence(result.getLong("essence"));
                profile.setCredits(result.getLong("credits"));
                profile.setMineTokens(result.getLong("mine_tokens"));
                profile.setPrestigeShards(result.getLong("prestige_shards"));
                profile.setTotalPhysicalBlocks(result.getLong("physical_blocks"));
                profile.setTotalVirtualBlocks(result.getLong("virtual_blocks"));
                profile.setRankBlocks(result.getLong("rank_blocks"));
                profile.setPlaytimeSeconds(result.getLong("playtime_seconds"));
                profile.setBackpackUpgrades(result.getInt("backpack_upgrades"));
                // Text columns are decoded by StringCodec and merged with putAll or addAll into
                // the profile's own collections. Each column must be parsed by the counterpart of
                // the encoder saveBlocking used for it, and backpack uses the material-keyed
                // variant.
                profile.getBackpack().putAll(StringCodec.parseMaterialLongMap(result.getString("backpack")));
                profile.getKeys().putAll(StringCodec.parseStringLongMap(result.getString("keys_data")));
                profile.getEnchantLevels().putAll(StringCodec.parseStringIntMap(result.getString("enchants")));
                profile.getAbilityLevels().putAll(StringCodec.parseStringIntMap(result.getString("abilities")));
                profile.getPetLevels().putAll(StringCodec.parseStringIntMap(result.getString("pets")));
                    profile.getRobotLevels().putAll(StringCodec.parseStringIntMap(result.getString("robots")));
                // Keys absent from the row stay absent here; SettingsService.applyDefaults is the
                // method that adds them.
                profile.getSettings().putAll(StringCodec.parseStringBoolMap(result.getString("settings")));
                profile.getCooldowns().putAll(StringCodec.parseStringLongMap(result.getString("cooldowns")));
                profile.getClaimItems().putAll(StringCodec.parseStringLongMap(result.getString("claim_items")));
                profile.getClaimedMilestones().addAll(StringCodec.parseStringSet(result.getString("claimed_milestones")));
                profile.setPickaxeLevel(result.getInt("pickaxe_level"));
                profile.setPickaxeXp(result.getDouble("pickaxe_xp"));
                profile.setPickaxeBlocks(result.getLong("pickaxe_blocks"));
                profile.setPickaxeValue(result.getDouble("pickaxe_value"));
                profile.setSelectedAbility(result.getString("selected_ability"));
                profile.setActiveNormalPetOne(result.getString("active_pet_one"));
                profile.setActiveNormalPetTwo(result.getString("active_pet_two"));
                profile.setActiveHeroPet(result.getString("active_hero_pet"));
                    // Rows in databases upgraded by the ALTER calls hold the column default of 0
                    // here, and negative values are caught by the same check below.
                    profile.setRobotLastClaimMillis(result.getLong("robot_last_claim"));
                    // Rows without a recorded claim start counting from now
                    if (profile.getRobotLastClaimMillis() <= 0L) profile.setRobotLastClaimMillis(System.currentTimeMillis());
                profile.setUpgradeQuantity(result.getInt("upgrade_quantity"));
                return profile;
            }
        } catch (SQLException exception) {
            // The unchecked wrapper lets the failure escape the supplier, which completes the
            // loadProfile future exceptionally.
            throw new IllegalStateException("Could not load Ultra Prison profile for " + uuid, exception);
        }
    }

    /**
     * Writes the whole profile as one upsert: a new UUID inserts a row, and an existing UUID has
     * every other column overwritten from the profile, so the row mirrors the in-memory state at
     * the moment of the save.
     */
    private void saveBlocking(PlayerProfile profile) {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO profiles (
                uuid, name, rank, mine_level, prestige, rebirth, ascension, money, tokens, gems, essence,
                credits, mine_tokens, prestige_shards, physical_blocks, virtual_blocks, rank_blocks, playtime_seconds,
                backpack_capacity, backpack_upgrades, backpack, keys_data, enchants, abilities, pets, robots,
                settings, cooldowns, claim_items, claimed_milestones, pickaxe_level, pickaxe_xp, pickaxe_blocks,
                pickaxe_value, selected_ability, active_pet_one, active_pet_two, active_hero_pet,
                robot_last_claim, upgrade_quantity
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                name=excluded.name,
                rank=excluded.rank,
                mine_level=excluded.mine_level,
                prestige=excluded.prestige,
                rebirth=excluded.rebirth,
                ascension=excluded.ascension,
                money=excluded.money,
                tokens=excluded.tokens,
                gems=excluded.gems,
                essence=excluded.essence,
                credits=excluded.credits,
                mine_tokens=excluded.mine_tokens,
                prestige_shards=excluded.prestige_shards,
                physical_blocks=excluded.physical_blocks,
                virtual_blocks=excluded.virtual_blocks,
                rank_blocks=excluded.rank_blocks,
                playtime_seconds=excluded.playtime_seconds,
                backpack_capacity=excluded.backpack_capacity,
                backpack_upgrades=excluded.backpack_upgrades,
                backpack=excluded.backpack,
                keys_data=excluded.keys_data,
                enchants=excluded.enchants,
                abilities=excluded.abilities,
                pets=excluded.pets,
                robots=excluded.robots,
                settings=excluded.settings,
                cooldowns=excluded.cooldowns,
                claim_items=excluded.claim_items,
                claimed_milestones=excluded.claimed_milestones,
                pickaxe_level=excluded.pickaxe_level,
                pickaxe_xp=excluded.pickaxe_xp,
                pickaxe_blocks=excluded.pickaxe_blocks,
                pickaxe_value=excluded.pickaxe_value,
                selected_ability=excluded.selected_ability,
                active_pet_one=excluded.active_pet_one,
                active_pet_two=excluded.active_pet_two,
                active_hero_pet=excluded.active_hero_pet,
                robot_last_claim=excluded.robot_last_claim,
                upgrade_quantity=excluded.upgrade_quantity
            """)) {
            // JDBC parameters are 1-based and each bind post-increments, so the binds must follow
            // the INSERT column list exactly. Adding a column means adding its name, a
            // placeholder, an update clause and a bind, each at the matching position.
            int index = 1;
            statement.setString(index++, profile.getUuid().toString());
            statement.setString(index++, profile.getName());
            statement.setString(index++, profile.getRank());
            statement.setInt(index++, profile.getMineLevel());
            statement.setInt(index++, profile.getPrestige());
            statement.setInt(index++, profile.getRebirth());
            statement.setInt(index++, profile.getAscension());
            statement.setDouble(index++, profile.getMoney());
            statement.setLong(index++, profile.getTokens());
            statement.setLong(index++, profile.getGems());
            statement.setLong(index++, profile.getEssence());
            statement.setLong(index++, profile.getCredits());
            statement.setLong(index++, profile.getMineTokens());
            statement.setLong(index++, profile.getPrestigeShards());
            statement.setLong(index++, profile.getTotalPhysicalBlocks());
            statement.setLong(index++, profile.getTotalVirtualBlocks());
            statement.setLong(index++, profile.getRankBlocks());
            statement.setLong(index++, profile.getPlaytimeSeconds());
            statement.setInt(index++, profile.getBackpackCapacity());
            statement.setInt(index++, profile.getBackpackUpgrades());
            // Collections are flattened to text by StringCodec, the inverse of the parse calls in
            // loadBlocking.
            statement.setString(index++, StringCodec.materialLongMap(profile.getBackpack()));
            statement.setString(index++, StringCodec.stringLongMap(profile.getKeys()));
            statement.setString(index++, StringCodec.stringIntMap(profile.getEnchantLevels()));
            statement.setString(index++, StringCodec.stringIntMap(profile.getAbilityLevels()));
            statement.setString(index++, StringCodec.stringIntMap(profile.getPetLevels()));
                statement.setString(index++, StringCodec.stringIntMap(profile.getRobotLevels()));
            statement.setString(index++, StringCodec.stringBoolMap(profile.getSettings()));
            statement.setString(index++, StringCodec.stringLongMap(profile.getCooldowns()));
            statement.setString(index++, StringCodec.stringLongMap(profile.getClaimItems()));
            statement.setString(index++, StringCodec.stringSet(profile.getClaimedMilestones()));
            statement.setInt(index++, profile.getPickaxeLevel());
            statement.setDouble(index++, profile.getPickaxeXp());
            statement.setLong(index++, profile.getPickaxeBlocks());
            statement.setDouble(index++, profile.getPickaxeValue());
            statement.setString(index++, profile.getSelectedAbility());
            statement.setString(index++, profile.getActiveNormalPetOne());
            statement.setString(index++, profile.getActiveNormalPetTwo());
            statement.setString(index++, profile.getActiveHeroPet());
            statement.setLong(index++, profile.getRobotLastClaimMillis());
            // This is the fortieth and final parameter, so index is not advanced again.
            statement.setInt(index, profile.getUpgradeQuantity());
            statement.executeUpdate();
            // The session is marked as saved only once the row is written.
            profile.markSessionSaved();
        } catch (SQLException exception) {
            // The failure is logged and rethrown, so the returned future completes exceptionally.
            plugin.getLogger().severe("Could not save Ultra Prison profile for " + profile.getName() + ": " + exception.getMessage());
            throw new IllegalStateException("Could not save Ultra Prison profile for " + profile.getUuid(), exception);
        }
    }

    /**
     * Opens a new connection on every call, with no pooling; each caller closes it through
     * try-with-resources.
     */
    private Connection connection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl);
    }

    // Adds the column, ignoring the error SQLite raises when it already exists
    private void addColumnIfMissing(Statement statement, String column, String definition) throws SQLException {
        // Relies on the driver's error text: only a message containing duplicate column is
        // swallowed, so a new database, where every column already exists, passes quietly, while
        // any other error propagates to initialize.
        try {
            statement.executeUpdate("ALTER TABLE profiles ADD COLUMN " + column + " " + definition);
        } catch (SQLException exception) {
            // Lowercasing with Locale.ROOT keeps the match independent of the server's default
            // locale.
            if (!exception.getMessage().toLowerCase(java.util.Locale.ROOT).contains("duplicate column")) {
                throw exception;
            }
        }
    }
}
