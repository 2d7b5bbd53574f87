// Stand-in of the Paper API for NorneNix: a view of one block position in a world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        BlockData data = world.getStoredBlockData(x, y, z);
        return data == null ? Material.AIR : data.getMaterial();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * The applyPhysics flag is ignored in this stub, unlike Bukkit, where false keeps the change
     * from triggering physics updates.
     */
    public void setType(Material type, boolean applyPhysics) {
        if (type == null || !type.isBlock()) {
            throw new IllegalArgumentException("Not a block type: " + type);
        }
        if (!world.isInHeightRange(y)) {
            return;
        }
        world.setStoredBlockData(x, y, z, type.isAir() ? null : BlockData.of(type));
    }

    public BlockData getBlockData() {
        BlockData data = world.getStoredBlockData(x, y, z);
        return data == null ? BlockData.of(Material.AIR) : data.clone();
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    /**
     * As in the other setter, applyPhysics has no effect here.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (data == null) {
            throw new IllegalArgumentException("Block data cannot be null");
        }
        if (!world.isInHeightRange(y)) {
            return;
        }
        world.setStoredBlockData(x, y, z, data.getMaterial().isAir() ? null : data.clone());
    }

    /** True when the block has no collision: air, fluids, torches, plants and the like. */
    public boolean isPassable() {
        // This stub decides it by Material.isSolid alone, whereas Bukkit checks whether the
        // block's collision shape is empty.
        return !getType().isSolid();
    }

    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Block{world=" + world.getName() + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
    }
}
