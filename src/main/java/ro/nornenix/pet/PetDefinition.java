/*
 * Immutable pet template read from configuration; a slot equal to "hero" in any letter case marks
 * a hero pet.
 */
package ro.nornenix.pet;

import org.bukkit.Material;

public record PetDefinition(
    String id,
    String display,
    String slot,
    String rarity,
    Material material,
    String boost,
    double boostPerLevel,
    int maxLevel,
    String headTexture
) {
    public boolean hero() {
        return "hero".equalsIgnoreCase(slot);
    }
}
