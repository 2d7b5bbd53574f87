/*
 * Marks a Bukkit inventory with a menu type and data string; the holder is built first and its
 * inventory is attached afterwards.
 */
package ro.nornenix.menu;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MenuHolder implements InventoryHolder {

    private final String type;
    private final String data;
    /**
     * Stays null until setInventory is called, so getInventory returns null before then.
     */
    private Inventory inventory;

    public MenuHolder(String type, String data) {
        this.type = type;
        this.data = data == null ? "" : data;
    }

    public String type() {
        return type;
    }

    public String data() {
        return data;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
