package ro.nornenix.enchant;

import java.util.List;

import org.bukkit.Material;

/**
 * Enchant definition built by EnchantService.reload, with chancePerLevel already scaled by the
 * global multiplier. large() is true for any non-blank largeEffect, which makes a proc run a mine
 * effect.
 */
public record PrisonEnchant(
        String id,
        String display,
        List<String> description,
        String category,
        String currency,
        int maxLevel,
        double baseCost,
        double costMultiplier,
        double chancePerLevel,
        String rewardCurrency,
        double rewardBase,
        String largeEffect,
        int maxBlocks,
        Material material,
        String headTexture) {
    public boolean large() {
        return largeEffect != null && !largeEffect.isBlank();
    }
}
