/*
 * Describes a gang upgrade whose cost grows geometrically per level.
 */
package ro.nornenix.gang;

public record GangUpgrade(String id, String display, String currency, double baseCost, double costMultiplier,
                          int maxLevel, double boostPercentPerLevel) {
    /**
     * Negative levels count as 0. With base 100 and multiplier 1.5, level 2 costs 100 × 1.5² =
     * 225.
     */
    public double cost(int currentLevel) {
        return baseCost * Math.pow(costMultiplier, Math.max(0, currentLevel));
    }
}
