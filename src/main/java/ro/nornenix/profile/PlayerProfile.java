/*
 * Holds one player's in-memory state: progression, currencies, block and playtime tallies, pickaxe
 * progress, the chosen ability and pets, and keyed maps for backpack contents, keys, levels,
 * settings, cooldowns and claims. Setters clamp numbers to a floor, usually zero, and turn null
 * strings into empty ones. The collection getters hand out the live maps and set, which callers
 * change in place. Playtime is split between a stored total and the start of the current session,
 * which markSessionSaved folds together.
 */
package ro.nornenix.profile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;

public final class PlayerProfile {
    /**
     * The identity key and the only final scalar field, so it is fixed for the profile's whole
     * life.
     */
    private final UUID uuid;
    private String name;
    private String rank;
    private int mineLevel;
    private int prestige;
    private int rebirth;
    private int ascension;
    private double money;
    private long tokens;
    private long gems;
    private long essence;
    private long credits;
    private long mineTokens;
    private long prestigeShards;
    private long totalPhysicalBlocks;
    private long totalVirtualBlocks;
    private long rankBlocks;
    private long playtimeSeconds;
    private int backpackCapacity;
    private int backpackUpgrades;
    /**
     * Starts at 1, matching the floor that setPickaxeLevel enforces.
     */
    private int pickaxeLevel = 1;
    private double pickaxeXp;
    private long pickaxeBlocks;
    private double pickaxeValue;
    /**
     * Default ability id for a new profile; setSelectedAbility stores an empty string for null
     * rather than restoring this default.
     */
    private String selectedAbility = "illusion";
    /**
     * An empty string is the unset value for each pet slot, and the pet setters map null to that
     * same value.
     */
    private String activeNormalPetOne = "";
    private String activeNormalPetTwo = "";
    private String activeHeroPet = "";
    private int upgradeQuantity = 1;
    /**
     * Both timestamps start at construction time; joinedAtMillis marks the start of the playtime
     * window not yet added to playtimeSeconds.
     */
    private long robotLastClaimMillis = System.currentTimeMillis();
    private long joinedAtMillis = System.currentTimeMillis();

    /**
     * Item count per material; getBackpackUsed sums these values rather than counting entries.
     */
    private final Map<Material, Long> backpack = new HashMap<>();
    private final Map<String, Long> keys = new HashMap<>();
    private final Map<String, Integer> enchantLevels = new HashMap<>();
    private final Map<String, Integer> abilityLevels = new HashMap<>();
    private final Map<String, Integer> petLevels = new HashMap<>();
    private final Map<String, Integer> robotLevels = new HashMap<>();
    private final Map<String, Boolean> settings = new HashMap<>();
    private final Map<String, Long> cooldowns = new HashMap<>();
    private final Map<String, Long> claimItems = new HashMap<>();
    private final Set<String> claimedMilestones = new HashSet<>();

    /**
     * Mine level starts at 1, while backpackCapacity is stored as given, without the zero floor of
     * setBackpackCapacity; ProfileService replaces a value of zero or below on load.
     */
    public PlayerProfile(UUID uuid, String name, String rank, int backpackCapacity) {
        this.uuid = uuid;
        this.name = name;
        this.rank = rank;
        this.mineLevel = 1;
        this.backpackCapacity = backpackCapacity;
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getRank() { return rank; }
    public void setRank(String rank) { this.rank = rank; }

    public int getMineLevel() { return mineLevel; }
    public void setMineLevel(int mineLevel) { this.mineLevel = mineLevel; }

    public int getPrestige() { return prestige; }
    public void setPrestige(int prestige) { this.prestige = prestige; }

    public int getRebirth() { return rebirth; }
    public void setRebirth(int rebirth) { this.rebirth = rebirth; }

    public int getAscension() { return ascension; }
    public void setAscension(int ascension) { this.ascension = ascension; }

    public double getMoney() { return money; }
    /**
     * Money floors at 0, so setMoney(50 - 80) stores 0 rather than a negative balance.
     */
    public void setMoney(double money) { this.money = Math.max(0D, money); }

    public long getTokens() { return tokens; }
    public void setTokens(long tokens) { this.tokens = Math.max(0L, tokens); }
    public long getGems() { return gems; }
    public void setGems(long gems) { this.gems = Math.max(0L, gems); }
    public long getEssence() { return essence; }
    public void setEssence(long essence) { this.essence = Math.max(0L, essence); }
    public long getCredits() { return credits; }
    public void setCredits(long credits) { this.credits = Math.max(0L, credits); }
    public long getMineTokens() { return mineTokens; }
    public void setMineTokens(long mineTokens) { this.mineTokens = Math.max(0L, mineTokens); }
    public long getPrestigeShards() { return prestigeShards; }
    public void setPrestigeShards(long prestigeShards) { this.prestigeShards = Math.max(0L, prestigeShards); }

    public long getTotalPhysicalBlocks() { return totalPhysicalBlocks; }
    /**
     * One mined physical block advances three counters at once: the lifetime total, the pickaxe's
     * own count and the rank count. A negative amount adds nothing to any of them.
     */
    public void addPhysicalBlocks(long amount) {
        this.totalPhysicalBlocks += Math.max(0L, amount);
        this.pickaxeBlocks += Math.max(0L, amount);
        this.rankBlocks += Math.max(0L, amount);
    }
    public void setTotalPhysicalBlocks(long totalPhysicalBlocks) { this.totalPhysicalBlocks = Math.max(0L, totalPhysicalBlocks); }
    public long getTotalVirtualBlocks() { return totalVirtualBlocks; }
    /**
     * Virtual blocks raise only their own total, unlike addPhysicalBlocks, which also feeds
     * pickaxe and rank counts.
     */
    public void addVirtualBlocks(long amount) { this.totalVirtualBlocks += Math.max(0L, amount); }
    public void setTotalVirtualBlocks(long totalVirtualBlocks) { this.totalVirtualBlocks = Math.max(0L, totalVirtualBlocks); }
    public long getRankBlocks() { return rankBlocks; }
    public void setRankBlocks(long rankBlocks) { this.rankBlocks = Math.max(0L, rankBlocks); }
    public void addRankBlocks(long amount) { this.rankBlocks += Math.max(0L, amount); }

    /**
     * Stored seconds plus whole seconds since joinedAtMillis; for example 100 stored and 2,500 ms
     * elapsed gives 102. The elapsed part is floored at 0 in case the clock moves back.
     */
    public long getPlaytimeSeconds() {
        return playtimeSeconds + Math.max(0L, (System.currentTimeMillis() - joinedAtMillis) / 1000L);
    }
    /**
     * Resetting joinedAtMillis stops time elapsed before this call from being added on top of the
     * newly set total.
     */
    public void setPlaytimeSeconds(long playtimeSeconds) {
        this.playtimeSeconds = Math.max(0L, playtimeSeconds);
        this.joinedAtMillis = System.currentTimeMillis();
    }
    /**
     * Folds the running session into the stored total and restarts the window, so the next read
     * does not count the same seconds twice: 100 stored plus 30 elapsed becomes 130 stored with 0
     * elapsed.
     */
    public void markSessionSaved() {
        this.playtimeSeconds = getPlaytimeSeconds();
        this.joinedAtMillis = System.currentTimeMillis();
    }

    public int getBackpackCapacity() { return backpackCapacity; }
    public void setBackpackCapacity(int backpackCapacity) { this.backpackCapacity = Math.max(0, backpackCapacity); }
    public int getBackpackUpgrades() { return backpackUpgrades; }
    public void setBackpackUpgrades(int backpackUpgrades) { this.backpackUpgrades = Math.max(0, backpackUpgrades); }

    public int getPickaxeLevel() { return pickaxeLevel; }
    /**
     * Pickaxe level floors at 1; XP, block count and value floor at 0.
     */
    public void setPickaxeLevel(int pickaxeLevel) { this.pickaxeLevel = Math.max(1, pickaxeLevel); }
    public double getPickaxeXp() { return pickaxeXp; }
    public void setPickaxeXp(double pickaxeXp) { this.pickaxeXp = Math.max(0D, pickaxeXp); }
    public void addPickaxeXp(double amount) { this.pickaxeXp += Math.max(0D, amount); }
    public long getPickaxeBlocks() { return pickaxeBlocks; }
    public void setPickaxeBlocks(long pickaxeBlocks) { this.pickaxeBlocks = Math.max(0L, pickaxeBlocks); }
    public double getPickaxeValue() { return pickaxeValue; }
    public void setPickaxeValue(double pickaxeValue) { this.pickaxeValue = Math.max(0D, pickaxeValue); }
    public String getSelectedAbility() { return selectedAbility; }
    public void setSelectedAbility(String selectedAbility) { this.selectedAbility = selectedAbility == null ? "" : selectedAbility; }
    public String getActiveNormalPetOne() { return activeNormalPetOne; }
    public void setActiveNormalPetOne(String activeNormalPetOne) { this.activeNormalPetOne = activeNormalPetOne == null ? "" : activeNormalPetOne; }
    public String getActiveNormalPetTwo() { return activeNormalPetTwo; }
    public void setActiveNormalPetTwo(String activeNormalPetTwo) { this.activeNormalPetTwo = activeNormalPetTwo == null ? "" : activeNormalPetTwo; }
    public String getActiveHeroPet() { return activeHeroPet; }
    public void setActiveHeroPet(String activeHeroPet) { this.activeHeroPet = activeHeroPet == null ? "" : activeHeroPet; }
    public int getUpgradeQuantity() { return upgradeQuantity; }
    /**
     * Floors at 1, so a stored quantity is at least one.
     */
    public void setUpgradeQuantity(int upgradeQuantity) { this.upgradeQuantity = Math.max(1, upgradeQuantity); }
    public long getRobotLastClaimMillis() { return robotLastClaimMillis; }
    public void setRobotLastClaimMillis(long robotLastClaimMillis) { this.robotLastClaimMillis = Math.max(0L, robotLastClaimMillis); }

    /**
     * These return the live collections, not copies; changes made by callers, such as the
     * first-join marker added in ProfileService, land directly in the profile.
     */
    public Map<Material, Long> getBackpack() { return backpack; }
    public Map<String, Long> getKeys() { return keys; }
    public Map<String, Integer> getEnchantLevels() { return enchantLevels; }
    public Map<String, Integer> getAbilityLevels() { return abilityLevels; }
    public Map<String, Integer> getPetLevels() { return petLevels; }
    public Map<String, Integer> getRobotLevels() { return robotLevels; }
    public Map<String, Boolean> getSettings() { return settings; }
    public Map<String, Long> getCooldowns() { return cooldowns; }
    public Map<String, Long> getClaimItems() { return claimItems; }
    public Set<String> getClaimedMilestones() { return claimedMilestones; }

    /**
     * Sums item counts over all materials, e.g. 64 stone and 10 coal give 74; an empty backpack
     * gives 0.
     */
    public long getBackpackUsed() {
        return backpack.values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Returns the fallback only when the key is absent, so a stored false wins over a fallback of
     * true.
     */
    public boolean setting(String key, boolean fallback) {
        return settings.getOrDefault(key, fallback);
    }
}
