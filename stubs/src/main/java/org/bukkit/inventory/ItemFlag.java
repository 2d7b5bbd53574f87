// Stand-in of the Paper API for NorneNix: item tooltip flags.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES,
    HIDE_ENCHANTS,
    HIDE_UNBREAKABLE
}
