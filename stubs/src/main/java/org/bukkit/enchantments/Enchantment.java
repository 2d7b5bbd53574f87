// Stand-in of the Paper API for NorneNix: the enchantments the plug-in puts on items.
package org.bukkit.enchantments;

public enum Enchantment {
    EFFICIENCY(5);

    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
