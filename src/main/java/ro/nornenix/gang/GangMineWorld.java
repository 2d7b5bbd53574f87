package ro.nornenix.gang;

/**
 * Holds the fixed settings of one gang mine world: unlock level, price, size cap and bonus
 * percentages.
 */
public record GangMineWorld(String id, String display, String mineId, int requiredLevel, double price, int maxSize,
                            double moneyBonusPercent, double tokenBonusPercent, double gemBonusPercent) {
}
