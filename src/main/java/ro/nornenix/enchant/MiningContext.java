package ro.nornenix.enchant;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;

/**
 * Bundles the player, profile, mine, block material and physical flag that
 * EnchantService.handleMining reads.
 */
public record MiningContext(
        Player player,
        PlayerProfile profile,
        Mine mine,
        Material material,
        boolean physical) {
}
