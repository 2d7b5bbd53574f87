/*
 * Immutable milestone entry that MilestoneService builds from milestones.yml.
 */
package ro.nornenix.milestone;

import org.bukkit.Material;

public record MilestoneDefinition(
        String id,
        String display,
        String type,
        String target,
        String rewardSet,
        Material material
) {
}
