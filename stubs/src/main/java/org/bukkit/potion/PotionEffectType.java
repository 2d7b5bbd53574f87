// Stand-in of the Paper API for NorneNix: the potion effect types the plug-in applies.
package org.bukkit.potion;

public enum PotionEffectType {
    HASTE,
    LEVITATION,
    NIGHT_VISION,
    SLOW_FALLING,
    SPEED
}
