// Stand-in of the Paper API for NorneNix: a drag of the cursor stack over raw slots of an open view (fired before it changes anything).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;
    private ItemStack cursor;

    /** newItems maps each raw slot dragged over to the stack it will hold; newCursor is what stays on the cursor. */
    public InventoryDragEvent(InventoryView view, ItemStack newCursor, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.cursor = newCursor;
        this.oldCursor = oldCursor;
        this.newItems = Collections.unmodifiableMap(new LinkedHashMap<>(newItems));
    }

    public Set<Integer> getRawSlots() {
        return newItems.keySet();
    }

    public ItemStack getOldCursor() {
        return oldCursor == null ? null : oldCursor.clone();
    }

    public ItemStack getCursor() {
        return cursor;
    }
}
