// Stand-in of the Paper API for NorneNix: a click on a raw slot of an open view (fired before the click changes anything).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarButton;

    /** hotbarButton is the number key pressed (0-8) for a NUMBER_KEY click, otherwise -1. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarButton = click == ClickType.NUMBER_KEY ? hotbarButton : -1;
    }

    /** The slot number within the clicked inventory. */
    public int getSlot() {
        return view.convertSlot(rawSlot);
    }

    /** The inventory the clicked slot lies in. */
    public Inventory getClickedInventory() {
        return view.getInventory(rawSlot);
    }

    /** The live stack in the clicked slot, or null when it is empty. */
    public ItemStack getCurrentItem() {
        return view.getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        view.setItem(rawSlot, item);
    }

    /** The live stack on the cursor (an air stack when empty). */
    public ItemStack getCursor() {
        return view.getCursor();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public int getHotbarButton() {
        return hotbarButton;
    }
}
