/*
 * Immutable settings for one ability, built from abilities.yml by AbilityService with its id
 * lowercased.
 */
package ro.nornenix.ability;

import java.util.List;

import org.bukkit.Material;

public record AbilityDefinition(
        String id, String display, boolean enabled, Material material, int maxLevel, String currency,
        double baseCost, long cooldownSeconds, long durationSeconds, String effect,
        double powerPerLevel, List<String> description) {
}
