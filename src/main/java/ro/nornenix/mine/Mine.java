/*
 * Holds one mine's fixed geometry, spawn, access requirements, weighted block palette and sell
 * prices, plus two pieces of changing state: a resetting flag and a mined-block counter. Position
 * checks compare block coordinates against inclusive boxes after matching the world by name.
 * randomBlock draws refill blocks by weight, and addMined, clearMined and shouldReset together
 * decide when the counter says a refill is due. The counter methods share the instance lock, while
 * the resetting flag is volatile and is read without it.
 */
package ro.nornenix.mine;

import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

import ro.nornenix.util.Text;

/**
 * One configured mine: the box that is filled from the palette, the larger protected box around
 * it, the spawn, and the reset state. The world is looked up by name on each call, so a mine can
 * be loaded before its world.
 */
public final class Mine {

    private final String id;
    private final String display;
    private final String worldName;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final int protectedMinX;
    private final int protectedMinY;
    private final int protectedMinZ;
    private final int protectedMaxX;
    private final int protectedMaxY;
    private final int protectedMaxZ;
    private final double spawnX;
    private final double spawnY;
    private final double spawnZ;
    private final float spawnYaw;
    private final float spawnPitch;
    private final double resetPercentage;
    private final String requiredRank;
    private final int requiredMineLevel;
    /**
     * Weights are relative, not percentages; their sum is cached in totalWeight when the mine is
     * built.
     */
    private final Map<Material, Integer> palette;
    private final Map<Material, Double> sellPrices;
    private final int totalWeight;
    /**
     * Volatile so a value set on one thread is seen by others without taking the lock.
     */
    private volatile boolean resetting;
    /**
     * Guarded by this object's lock; addMined, clearMined and shouldReset are the only methods
     * that touch it.
     */
    private long mined;

    public Mine(String id, String display, String worldName,
                int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                int protectedMinX, int protectedMinY, int protectedMinZ,
                int protectedMaxX, int protectedMaxY, int protectedMaxZ,
                double spawnX, double spawnY, double spawnZ, float spawnYaw, float spawnPitch,
                double resetPercentage, String requiredRank, int requiredMineLevel,
                Map<Material, Integer> palette, Map<Material, Double> sellPrices) {
        this.id = id;
        this.display = display;
        this.worldName = worldName;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.protectedMinX = protectedMinX;
        this.protectedMinY = protectedMinY;
        this.protectedMinZ = protectedMinZ;
        this.protectedMaxX = protectedMaxX;
        this.protectedMaxY = protectedMaxY;
        this.protectedMaxZ = protectedMaxZ;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnZ = spawnZ;
        this.spawnYaw = spawnYaw;
        this.spawnPitch = spawnPitch;
        this.resetPercentage = resetPercentage;
        this.requiredRank = requiredRank;
        this.requiredMineLevel = requiredMineLevel;
        // Map.copyOf makes unmodifiable copies, so later edits to the caller's maps do not reach
        // the mine, and it throws on null keys or values.
        this.palette = Map.copyOf(palette);
        this.sellPrices = Map.copyOf(sellPrices);
        // Summed from the argument, which has the same entries as the copy.
        this.totalWeight = palette.values().stream().mapToInt(Integer::intValue).sum();
    }

    public String id() {
        return id;
    }

    public String plainDisplay() {
        return Text.plain(display);
    }

    public String worldName() {
        return worldName;
    }

    public World world() {
        return Bukkit.getWorld(worldName);
    }

    public int minX() {
        return minX;
    }

    public int minY() {
        return minY;
    }

    public int minZ() {
        return minZ;
    }

    public int maxX() {
        return maxX;
    }

    public int maxY() {
        return maxY;
    }

    public int maxZ() {
        return maxZ;
    }

    public boolean contains(Location location) {
        return inBox(location, minX, minY, minZ, maxX, maxY, maxZ);
    }

    public boolean protects(Location location) {
        return inBox(location, protectedMinX, protectedMinY, protectedMinZ, protectedMaxX, protectedMaxY, protectedMaxZ);
    }

    /**
     * Both ends are inclusive, and coordinates are block coordinates, so a location at x = -0.5
     * counts as block -1.
     */
    private boolean inBox(Location location, int fromX, int fromY, int fromZ, int toX, int toY, int toZ) {
        if (location == null || location.getWorld() == null || !location.getWorld().getName().equals(worldName)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= fromX && x <= toX && y >= fromY && y <= toY && z >= fromZ && z <= toZ;
    }

    /** Null while the mine's world is not loaded. */
    public Location spawn() {
        World world = world();
        return world == null ? null : new Location(world, spawnX, spawnY, spawnZ, spawnYaw, spawnPitch);
    }

    /** Picks a palette block with a chance in proportion to its weight. */
    public Material randomBlock(Random random) {
        // Math.max keeps nextInt's bound positive. With an empty palette the roll is 0, the loop
        // finds nothing and STONE is returned.
        int roll = random.nextInt(Math.max(1, totalWeight));
        // Subtracts each weight until the roll drops below zero. With STONE 70 and COAL_ORE 30, a
        // roll of 85 becomes 15 after STONE and -15 after COAL_ORE, so COAL_ORE wins when STONE
        // comes first. Map.copyOf sets no iteration order, but each block still wins with a chance
        // equal to its weight over the total.
        for (Map.Entry<Material, Integer> entry : palette.entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) {
                return entry.getKey();
            }
        }
        // Reached when no weight brings the roll below zero, for example an empty palette or all
        // weights at zero.
        return Material.STONE;
    }

    public double sellPrice(Material material) {
        return sellPrices.getOrDefault(material, 0.0);
    }

    public String requiredRank() {
        return requiredRank;
    }

    public int requiredMineLevel() {
        return requiredMineLevel;
    }

    public double resetPercentage() {
        return resetPercentage;
    }

    public long volume() {
        // The first factor is cast to long before multiplying, so the product cannot overflow int.
        // A box from 0 to 9 on every axis gives 10 * 10 * 10 = 1000.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    public boolean isResetting() {
        return resetting;
    }

    public void setResetting(boolean resetting) {
        this.resetting = resetting;
    }

    public synchronized void addMined(long amount) {
        mined += amount;
    }

    public synchronized void clearMined() {
        mined = 0;
    }

    /**
     * True once the mined counter shows that no more than resetPercentage % of the volume is
     * left, the counter twin of MineService.isWorldBelowResetThreshold.
     */
    public synchronized boolean shouldReset() {
        long volume = volume();
        // A box with a max below its min on an odd number of axes gives zero or a negative volume,
        // and such a mine never asks for a reset.
        if (volume <= 0) {
            return false;
        }
        // With a volume of 1000 and resetPercentage 20, allowedRemaining is 200, so the method
        // turns true once mined reaches 800.
        long allowedRemaining = (long) Math.floor(volume * resetPercentage / 100.0);
        return volume - mined <= allowedRemaining;
    }
}
