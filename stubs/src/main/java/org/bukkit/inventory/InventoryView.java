// Stand-in of the Paper API for NorneNix: what a player has open: a top inventory over their own.
package org.bukkit.inventory;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.HumanEntity;

/**
 * Raw slots number the top inventory first. Below a container come the player's main slots 9-35 and
 * then the hotbar 0-8. In the player's own view (top = 5 crafting slots) raw 5-8 are the helmet down
 * to the boots, 9-35 the main slots, 36-44 the hotbar and 45 the off hand.
 */
public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public InventoryType getType() {
        return top.getType();
    }

    public String getTitle() {
        return PlainTextComponentSerializer.plainText().serialize(top.title());
    }

    private boolean isPlayerView() {
        return top.getType() == InventoryType.CRAFTING;
    }

    /** The number of raw slots. */
    public int countSlots() {
        return isPlayerView() ? 46 : top.getSize() + PlayerInventory.STORAGE_SIZE;
    }

    /** The inventory a raw slot lies in, or null for a slot outside the view. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** Converts a raw slot into the slot number within the inventory it lies in. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        if (isPlayerView()) {
            if (rawSlot <= 8) {
                return PlayerInventory.HELMET_SLOT - (rawSlot - 5);
            }
            if (rawSlot <= 35) {
                return rawSlot;
            }
            if (rawSlot <= 44) {
                return rawSlot - 36;
            }
            return PlayerInventory.OFF_HAND_SLOT;
        }
        int offset = rawSlot - top.getSize();
        return offset < 27 ? offset + 9 : offset - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }
}
