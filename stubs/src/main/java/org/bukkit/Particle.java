// Stand-in of the Paper API for NorneNix: the particles the plug-in shows (spawning them does nothing).
package org.bukkit;

public enum Particle {
    CRIT,
    ENCHANT,
    ENCHANTED_HIT,
    EXPLOSION,
    FIREWORK,
    FLAME,
    HAPPY_VILLAGER,
    PORTAL,
    TOTEM_OF_UNDYING
}
