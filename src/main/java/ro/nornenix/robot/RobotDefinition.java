/*
 * Immutable settings for one robot type, as RobotService loads them from configuration.
 */
package ro.nornenix.robot;

import org.bukkit.Material;

public record RobotDefinition(String id, String display, Material material, String currency, double amountPerMinute, int maxLevel) {
}
