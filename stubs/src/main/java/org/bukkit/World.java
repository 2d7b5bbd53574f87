// Stand-in of the Paper API for NorneNix: a world that keeps its blocks in a sparse in-memory map.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final int minHeight;
    private final int maxHeight;
    // Positions packed into a long; a missing entry is air.
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final List<Item> droppedItems = Collections.synchronizedList(new ArrayList<>());
    private final Location spawn;

    public World(String name, int minHeight, int maxHeight) {
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.spawn = new Location(this, 0.5, 64.0, 0.5);
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    /** Drops an item entity at the location; the stand-in keeps it in a list (see getDroppedItems). */
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    public Item dropItem(Location location, ItemStack item) {
        Item entity = new Item(this, item == null ? null : item.clone());
        droppedItems.add(entity);
        return entity;
    }

    // ---- host side ----

    /** Host side: the item entities lying in this world, oldest first. */
    public List<Item> getDroppedItems() {
        synchronized (droppedItems) {
            return new ArrayList<>(droppedItems);
        }
    }

    /** Host side: used by Item.remove(). */
    public void removeDroppedItem(Item item) {
        droppedItems.remove(item);
    }

    /** Host side: the stored block data at a position, or null for air. */
    public BlockData getStoredBlockData(int x, int y, int z) {
        return blocks.get(pack(x, y, z));
    }

    /** Host side: stores block data at a position; null or air removes it. */
    public void setStoredBlockData(int x, int y, int z, BlockData data) {
        long key = pack(x, y, z);
        if (data == null || data.getMaterial().isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, data);
        }
    }

    public boolean isInHeightRange(int y) {
        return y >= minHeight && y < maxHeight;
    }

    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFFL);
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
