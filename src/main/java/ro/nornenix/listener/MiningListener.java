/*
 * Handles block breaks in and around prison mines. Protected structure blocks are cancelled first.
 * Breaks outside any mine pass through unchanged. Inside a mine, a break needs a loaded profile, a
 * plugin pickaxe and mine access. An accepted break replaces vanilla drops with a backpack
 * deposit, then passes the single block, in order, to the counters, pickaxe XP, armor shards,
 * enchants, abilities, item drops, pet virtual mining, milestones and, when enabled, auto rankup.
 */
package ro.nornenix.listener;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.enchant.MiningContext;
import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

public final class MiningListener implements Listener {
    private final NorneNixPlugin plugin;

    public MiningListener(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Breaks already cancelled by another handler never reach this method.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Mine mine = plugin.getMineService().mineAt(event.getBlock().getLocation()).orElse(null);
        // Protection is checked before the mine null test, so protected blocks stay guarded even
        // where mineAt finds no mine.
        if (plugin.getMineService().isProtectedMineStructureBlock(event.getBlock().getLocation())
                || plugin.getDemoMineSetupService().isProtectedDemoBlock(event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Text.mm("<red>Only the blocks inside the prison mine can be broken."));
            return;
        }
        if (mine == null) return;
        PlayerProfile profile = plugin.getProfileService().get(event.getPlayer()).orElse(null);
        if (profile == null) {
            event.setCancelled(true);
            plugin.getMessages().send(event.getPlayer(), "profile-loading");
            return;
        }
        ItemStack tool = event.getPlayer().getInventory().getItemInMainHand();
        if (!plugin.getPickaxeService().isPickaxe(tool)) {
            event.setCancelled(true);
            plugin.getMessages().send(event.getPlayer(), "pickaxe-needed");
            return;
        }
        if (!plugin.getMineService().canAccess(event.getPlayer(), profile, mine)) {
            event.setCancelled(true);
            plugin.getMessages().send(event.getPlayer(), "mine-locked");
            return;
        }
        Material material = event.getBlock().getType();
        plugin.getBackpackService().collect(event.getPlayer(), profile, mine, material, true);
        // Vanilla drops and experience are turned off because the block's material has already
        // gone into the backpack above.
        event.setDropItems(false);
        event.setExpToDrop(0);
        profile.addPhysicalBlocks(1L);
        plugin.getMineService().noteMined(mine, 1L);
        plugin.getGangService().addBlocks(event.getPlayer(), mine, 1L);
        // XP per block is the product of the pet and armor multipliers; 1.5 and 1.2 give 1.8.
        double xp = plugin.getPetService().pickaxeXpMultiplier(profile)
                * plugin.getArmorService().pickaxeXpMultiplier(event.getPlayer());
        plugin.getPickaxeService().addXp(event.getPlayer(), profile, xp);
        plugin.getArmorService().rollShard(event.getPlayer(), profile);
        plugin.getEnchantService().handleMining(new MiningContext(event.getPlayer(), profile, mine, material, true));
        plugin.getAbilityService().onMine(event.getPlayer(), profile, mine);
        plugin.getPrisonItemService().rollMiningDrops(event.getPlayer(), profile);
        // Pets can add extra blocks, mined virtually through the mine service under the "pet"
        // label; a value of zero or less adds nothing.
        int petVirtual = plugin.getPetService().virtualBlocks(profile);
        if (petVirtual > 0) {
            plugin.getMineService().virtualMine(event.getPlayer(), profile, mine, petVirtual, "pet");
        }
        plugin.getMilestoneService().checkAutoClaim(event.getPlayer(), profile);
        if (profile.setting("auto_rankup", false) && plugin.getRankService().canRankup(profile)) {
            plugin.getRankService().rankup(event.getPlayer(), profile, true);
        }
    }
}
