// Stand-in of the Paper API for NorneNix: a fixed number of item slots with a holder and a title.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? Component.empty() : title;
        this.slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Host side: the title given at creation. */
    public Component title() {
        return title;
    }

    public int getMaxStackSize() {
        return 64;
    }

    /** The live stack in the slot (changes to it change the inventory), or null when the slot is empty. */
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        if (item != null && item.isEmpty()) {
            slots[index] = null;
            return null;
        }
        return item;
    }

    /** Puts a copy of the item in the slot; null or air empties it. */
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** The live stacks of every slot, null for empty ones. */
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int index = 0; index < slots.length; index++) {
            contents[index] = getItem(index);
        }
        return contents;
    }

    protected int storageSize() {
        return slots.length;
    }

    /**
     * Adds the items, topping up similar stacks first and then filling empty slots, each stack up to its
     * maximum. Returns what did not fit, keyed by the argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int argument = 0; argument < items.length; argument++) {
            ItemStack item = items[argument];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            if (item.isEmpty()) {
                continue;
            }
            int remaining = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            for (int index = 0; index < storageSize() && remaining > 0; index++) {
                ItemStack existing = getItem(index);
                if (existing != null && existing.getAmount() < max && existing.isSimilar(item)) {
                    int moved = Math.min(remaining, max - existing.getAmount());
                    existing.setAmount(existing.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int index = 0; index < storageSize() && remaining > 0; index++) {
                if (getItem(index) == null) {
                    int moved = Math.min(remaining, max);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    slots[index] = placed;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack left = item.clone();
                left.setAmount(remaining);
                leftovers.put(argument, left);
            }
        }
        return leftovers;
    }

    /** The first empty storage slot, or -1. */
    public int firstEmpty() {
        for (int index = 0; index < storageSize(); index++) {
            if (getItem(index) == null) {
                return index;
            }
        }
        return -1;
    }

    public int first(Material material) {
        for (int index = 0; index < slots.length; index++) {
            ItemStack item = getItem(index);
            if (item != null && item.getType() == material) {
                return index;
            }
        }
        return -1;
    }

    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    public void clear() {
        for (int index = 0; index < slots.length; index++) {
            slots[index] = null;
        }
    }
}
