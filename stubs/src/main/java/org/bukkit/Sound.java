// Stand-in of the Paper API for NorneNix: the sounds the plug-in plays (playing them does nothing).
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME,
    BLOCK_ANVIL_LAND,
    BLOCK_BEACON_ACTIVATE,
    ENTITY_BLAZE_SHOOT,
    ENTITY_ENDERMAN_TELEPORT,
    ENTITY_FIREWORK_ROCKET_BLAST,
    ENTITY_GENERIC_EXPLODE,
    ENTITY_PLAYER_LEVELUP,
    ITEM_TOTEM_USE,
    UI_BUTTON_CLICK
}
