/*
 * Passes every inventory click to the menu service to handle, and cancels any drag made while a
 * plug-in menu is the top inventory.
 */
package ro.nornenix.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.menu.MenuHolder;

/**
 * Hands menu clicks to MenuService and keeps items from being dragged into an open menu.
 */
public final class MenuListener implements Listener {
    private final NorneNixPlugin plugin;

    public MenuListener(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        plugin.getMenuService().handleClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Only the top inventory's holder is checked, and cancelling the event voids the whole
        // drag, so a drag is blocked even when all its slots lie in the player's own inventory.
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder) {
            event.setCancelled(true);
        }
    }
}
