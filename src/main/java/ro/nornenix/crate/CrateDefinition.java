/*
 * Holds one crate's settings from crates.yml and its weighted reward-set entries used for rolls.
 */
package ro.nornenix.crate;

import java.util.List;

import org.bukkit.Material;

public record CrateDefinition(
        String id,
        String display,
        String key,
        Material material,
        boolean broadcastRare,
        List<CrateDefinition.RewardEntry> rewards
) {
    public record RewardEntry(String rewardSet, int weight) {
    }
}
