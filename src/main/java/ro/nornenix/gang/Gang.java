/*
 * Holds one gang's mutable state: identity, owner, level, raw block count, the selected and
 * unlocked mine worlds, members keyed by UUID and upgrade levels keyed by id. Every setter and
 * addRawBlocks sets the dirty flag, which callers read with dirty() and reset with clearDirty().
 * The three collection getters return the live collections, which keep insertion order. Changes
 * made through them do not set the flag and need an explicit markDirty() call.
 */
package ro.nornenix.gang;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Gang {
    private final int id;
    private String name;
    private UUID ownerUuid;
    private String ownerName;
    private int level;
    private long rawBlocks;
    private String selectedWorld;
    private final Set<String> unlockedWorlds = new LinkedHashSet<>();
    private final Map<UUID, String> members = new LinkedHashMap<>();
    private final Map<String, Integer> upgrades = new LinkedHashMap<>();
    /**
     * Set by any setter, by addRawBlocks or by markDirty, and cleared only by clearDirty().
     */
    private boolean dirty;

    public Gang(int id, String name, UUID ownerUuid, String ownerName, int level, long rawBlocks, String selectedWorld) {
        this.id = id;
        this.name = name;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        // Negative level and raw block inputs are clamped to zero, and a null or blank world falls
        // back to "candy".
        this.level = Math.max(0, level);
        this.rawBlocks = Math.max(0L, rawBlocks);
        this.selectedWorld = selectedWorld == null || selectedWorld.isBlank() ? "candy" : selectedWorld;
    }

    public int id() { return id; }
    public String name() { return name; }
    public void setName(String name) { this.name = name; this.dirty = true; }
    public UUID ownerUuid() { return ownerUuid; }
    public String ownerName() { return ownerName; }
    public void setOwner(UUID ownerUuid, String ownerName) { this.ownerUuid = ownerUuid; this.ownerName = ownerName; this.dirty = true; }
    public int level() { return level; }
    public void setLevel(int level) { this.level = Math.max(0, level); this.dirty = true; }
    public long rawBlocks() { return rawBlocks; }
    public void setRawBlocks(long rawBlocks) { this.rawBlocks = Math.max(0L, rawBlocks); this.dirty = true; }
    /**
     * Negative amounts add zero, so this never lowers the count, but the flag is still set.
     */
    public void addRawBlocks(long amount) { this.rawBlocks += Math.max(0L, amount); this.dirty = true; }
    public String selectedWorld() { return selectedWorld; }
    /**
     * Unlike the constructor, this applies no null or blank fallback.
     */
    public void setSelectedWorld(String selectedWorld) { this.selectedWorld = selectedWorld; this.dirty = true; }
    public Set<String> unlockedWorlds() { return unlockedWorlds; }
    public Map<UUID, String> members() { return members; }
    public Map<String, Integer> upgrades() { return upgrades; }
    /**
     * An upgrade that was never set reports level 0.
     */
    public int upgradeLevel(String id) { return upgrades.getOrDefault(id, 0); }
    public void setUpgradeLevel(String id, int level) { upgrades.put(id, Math.max(0, level)); this.dirty = true; }
    public boolean dirty() { return dirty; }
    public void markDirty() { this.dirty = true; }
    public void clearDirty() { this.dirty = false; }
}
