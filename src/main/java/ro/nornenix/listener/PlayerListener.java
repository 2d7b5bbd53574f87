/*
 * Ties player events to the plugin's services. Join and quit load and unload the profile. Most
 * other handlers guard the plugin pickaxe and the permanent menu items, which cannot be dropped,
 * swapped, damaged, kept in death drops or moved in or out of the reserved hotbar slots. A blocked
 * action is cancelled, and a task is queued for the next tick that gives back the pickaxe and menu
 * items and refreshes the held-item effect. Right-clicks go first to prison item actions, then to
 * the pickaxe's ability or enchant menu.
 */
package ro.nornenix.listener;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.item.PrisonItemService;
import ro.nornenix.pickaxe.PickaxeService;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.Text;

public final class PlayerListener implements Listener {
    private final NorneNixPlugin plugin;

    public PlayerListener(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getProfileService().load(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getPickaxeHeldEffectService().clear(event.getPlayer());
        plugin.getScoreboardService().clear(event.getPlayer());
        plugin.getProfileService().unload(event.getPlayer());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Runs 5 ticks after respawn so the pickaxe and menu items that onDeath kept out of the
        // drops are given back once the respawn has completed.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            plugin.getPickaxeService().ensurePickaxe(event.getPlayer());
            plugin.getProfileService().get(event.getPlayer()).ifPresent(profile ->
                    plugin.getPrisonItemService().ensurePermanentMenuItems(event.getPlayer(), profile));
            plugin.getPickaxeHeldEffectService().updateNow(event.getPlayer());
        }, 5L);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Interact events fire once per hand, so keeping only the main hand stops one right-click
        // from being handled twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        PlayerProfile profile = plugin.getProfileService().get(event.getPlayer()).orElse(null);
        // Prison items come first; when handleRightClick consumes the click, the pickaxe branch
        // below is never reached.
        if (profile != null && plugin.getPrisonItemService().handleRightClick(event.getPlayer(), profile, item)) {
            event.setCancelled(true);
            return;
        }
        // A right-click with the pickaxe is always cancelled. It opens the enchant menu, or, while
        // sneaking, activates the selected ability; it shows a loading message when there is no
        // profile.
        if (!plugin.getPickaxeService().isPickaxe(item)) return;
        event.setCancelled(true);
        plugin.getProfileService().get(event.getPlayer())
                .ifPresentOrElse(loadedProfile -> {
                            if (event.getPlayer().isSneaking()) plugin.getAbilityService().activate(event.getPlayer(), loadedProfile);
                            else plugin.getMenuService().openEnchants(event.getPlayer(), loadedProfile, "");
                        },
                        () -> plugin.getMessages().send(event.getPlayer(), "profile-loading"));
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (plugin.getPrisonItemService().isProtected(event.getItemInHand())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Text.mm("<red>Ultra Prison items cannot be placed."));
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        // Dropping the pickaxe or a permanent menu item is cancelled and a restore is queued; any
        // other drop only refreshes the held effect, since the main hand may now be empty.
        if (plugin.getPrisonItemService().isPermanentMenuItem(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
            schedulePermanentRestore(event.getPlayer());
            return;
        }
        if (plugin.getPickaxeService().isPickaxe(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
            schedulePermanentRestore(event.getPlayer());
            return;
        }
        scheduleHeldUpdate(event.getPlayer());
    }

    @EventHandler
    public void onDamage(PlayerItemDamageEvent event) {
        // Cancelling item damage keeps the pickaxe's durability from ever going down.
        if (plugin.getPickaxeService().isPickaxe(event.getItem())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Pickaxe and menu items are removed from the death drops so they are not left on the
        // ground; onRespawn gives them back.
        event.getDrops().removeIf(item -> plugin.getPickaxeService().isPickaxe(item)
                || plugin.getPrisonItemService().isPermanentMenuItem(item));
        plugin.getPickaxeHeldEffectService().clear(event.getPlayer());
    }

    @EventHandler
    public void onHeld(PlayerItemHeldEvent event) {
        scheduleHeldUpdate(event.getPlayer());
    }

    @EventHandler
    public void onSwap(PlayerSwapHandItemsEvent event) {
        // A swap is refused if either hand holds a locked item, which keeps the pickaxe and menu
        // items out of the off hand.
        if (isLockedHotbarItem(event.getMainHandItem()) || isLockedHotbarItem(event.getOffHandItem())) {
            event.setCancelled(true);
            schedulePermanentRestore(event.getPlayer());
            return;
        }
        scheduleHeldUpdate(event.getPlayer());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // A click is refused if the clicked slot or the cursor holds a locked item, or if the
        // click involves a reserved hotbar slot.
        if (event.getWhoClicked() instanceof Player player
                && (isLockedHotbarItem(event.getCurrentItem()) || isLockedHotbarItem(event.getCursor())
                || touchesReservedHotbarSlot(event, player))) {
            event.setCancelled(true);
            schedulePermanentRestore(player);
            return;
        }
        // When the armor service handles the click as an upgrade, the follow-up tasks below are
        // skipped.
        if (plugin.getArmorService().handleUpgradeClick(event)) return;
        if (event.getWhoClicked() instanceof Player player) {
            // These run next tick, after the click's inventory change has been applied, so they
            // see the final contents.
            scheduleHeldUpdate(player);
            schedulePermanentRestore(player);
            scheduleAutoClaim(player);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player
                && (isLockedHotbarItem(event.getOldCursor()) || touchesReservedHotbarSlot(event, player))) {
            event.setCancelled(true);
            schedulePermanentRestore(player);
        }
    }

    /**
     * runTask with no delay runs on the next server tick, after the current event has finished.
     */
    private void scheduleHeldUpdate(Player player) {
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getPickaxeHeldEffectService().updateNow(player));
    }

    /**
     * Does nothing if the profile is no longer loaded when the task runs.
     */
    private void schedulePermanentRestore(Player player) {
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getProfileService().get(player).ifPresent(profile -> {
            plugin.getPickaxeService().ensurePickaxe(player, profile);
            plugin.getPrisonItemService().ensurePermanentMenuItems(player, profile);
            plugin.getPickaxeHeldEffectService().updateNow(player);
        }));
    }

    private void scheduleAutoClaim(Player player) {
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getProfileService().get(player)
                .ifPresent(profile -> plugin.getPrisonItemService().tryAutoClaim(player, profile)));
    }

    private boolean isLockedHotbarItem(ItemStack item) {
        return plugin.getPickaxeService().isPickaxe(item) || plugin.getPrisonItemService().isPermanentMenuItem(item);
    }

    /**
     * A click counts if it lands on a reserved slot of the player's own inventory, or if a
     * number-key swap targets one; getHotbarButton returns -1 when no number key was pressed.
     */
    private boolean touchesReservedHotbarSlot(InventoryClickEvent event, Player player) {
        Inventory clicked = event.getClickedInventory();
        if (clicked != null && clicked.equals(player.getInventory()) && isReservedHotbarSlot(event.getSlot())) {
            return true;
        }
        return isReservedHotbarSlot(event.getHotbarButton());
    }

    /**
     * A single reserved slot among the dragged slots is enough to refuse the whole drag;
     * convertSlot gives the index in the player's own inventory that the reserved constants use.
     */
    private boolean touchesReservedHotbarSlot(InventoryDragEvent event, Player player) {
        int topSize = event.getView().getTopInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            // Raw slots past the top inventory belong to the player's inventory
            if (rawSlot >= topSize && isReservedHotbarSlot(event.getView().convertSlot(rawSlot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A slot is reserved when it equals the pickaxe, backpack or pets index defined by
     * PickaxeService and PrisonItemService.
     */
    private boolean isReservedHotbarSlot(int slot) {
        return slot == PickaxeService.PICKAXE_SLOT || slot == PrisonItemService.BACKPACK_SLOT || slot == PrisonItemService.PETS_SLOT;
    }
}
