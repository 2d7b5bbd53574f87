// Stand-in of the Paper API for NorneNix: an item lying in a world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Item {
    private final World world;
    private final Location location;
    private ItemStack stack;
    private boolean removed;

    public Item(World world, Location location, ItemStack stack) {
        this.world = world;
        this.location = location;
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack == null ? null : stack.clone();
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean isDead() {
        return removed;
    }

    public void remove() {
        removed = true;
        if (world != null) {
            world.removeDroppedItem(this);
        }
    }
}
