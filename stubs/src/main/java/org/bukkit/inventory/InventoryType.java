// Stand-in of the Paper API for NorneNix: the kinds of inventory the stand-in makes.
package org.bukkit.inventory;

public enum InventoryType {
    CHEST,
    PLAYER,
    CRAFTING
}
