// Stand-in of the Paper API for NorneNix: the hand an interaction came from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
