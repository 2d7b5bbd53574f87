// Stand-in of the Paper server for NorneNix: what a player's client does, fired as the events a server fires.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Host side: the actions of a player's client. Each fires the event a server fires (before anything
 * changes, unless the event says otherwise) and applies the effect only when no listener cancelled it.
 * Tests and the console call the same methods; call them on the server thread (the one that ticks).
 *
 * <pre>
 * PlayerActions.breakBlock(steve, 3, 62, -95).event().isCancelled();
 * PlayerActions.use(steve, false);                       // right-click the held item
 * PlayerActions.click(steve, 13, ClickType.LEFT);        // raw slot 13 of the open view
 * </pre>
 */
public final class PlayerActions {
    private PlayerActions() {
    }

    /** A block break: the break event, and the damage event of the held tool (null when none was fired). */
    public record BlockBreak(BlockBreakEvent event, PlayerItemDamageEvent damage) {
        /** Whether the block was broken (the break was not cancelled). */
        public boolean broken() {
            return !event.isCancelled();
        }
    }

    // ---- blocks ----

    /** Breaks the block at x y z in the player's world; see {@link #breakBlock(Player, Block)}. */
    public static BlockBreak breakBlock(Player player, int x, int y, int z) {
        return breakBlock(player, player.getWorld().getBlockAt(x, y, z));
    }

    /**
     * Fires BlockBreakEvent (the block still has its type). Unless cancelled: the block becomes air, its
     * own item drops when the event still drops items (the stand-in knows no loot tables), and a held
     * tool gets PlayerItemDamageEvent of 1 (the stand-in keeps no durability, so nothing more happens).
     * Air cannot be broken: IllegalArgumentException, and no event.
     */
    public static BlockBreak breakBlock(Player player, Block block) {
        requireAlive(player);
        Material type = block.getType();
        if (type.isAir()) {
            throw new IllegalArgumentException("There is no block to break at " + block.getX() + " " + block.getY() + " " + block.getZ() + " (air)");
        }
        BlockBreakEvent event = fire(new BlockBreakEvent(block, player));
        if (event.isCancelled()) {
            return new BlockBreak(event, null);
        }
        block.setType(Material.AIR);
        if (event.isDropItems() && type.isItem()) {
            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        }
        PlayerItemDamageEvent damage = null;
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (isTool(tool.getType())) {
            damage = fire(new PlayerItemDamageEvent(player, tool, 1));
        }
        return new BlockBreak(event, damage);
    }

    /** Places the held block at x y z; see {@link #place(Player, Block)}. */
    public static BlockPlaceEvent place(Player player, int x, int y, int z) {
        return place(player, player.getWorld().getBlockAt(x, y, z));
    }

    /**
     * Places one of the held items at the block. Returns null (and fires nothing) when the held item is
     * no block or the place is taken. The block is set first, then BlockPlaceEvent fires; a cancelled
     * event puts the old block back, otherwise one item leaves the hand.
     */
    public static BlockPlaceEvent place(Player player, Block block) {
        requireAlive(player);
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand.isEmpty() || !hand.getType().isBlock() || !block.isPassable()) {
            return null;
        }
        Material replaced = block.getType();
        block.setType(hand.getType());
        BlockPlaceEvent event = fire(new BlockPlaceEvent(block, hand.clone(), player));
        if (event.isCancelled()) {
            block.setType(replaced);
            return event;
        }
        ItemStack held = inventory.getItemInMainHand();
        held.setAmount(held.getAmount() - 1);
        inventory.setItemInMainHand(held);
        return event;
    }

    // ---- the player ----

    /** Walks to x y z in the same world, keeping the view direction; see {@link #move(Player, Location)}. */
    public static PlayerMoveEvent move(Player player, double x, double y, double z) {
        Location from = player.getLocation();
        return move(player, new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
    }

    /** Fires PlayerMoveEvent from where the player is to the target; unless cancelled the player ends up at the event's "to". */
    public static PlayerMoveEvent move(Player player, Location to) {
        requireAlive(player);
        PlayerMoveEvent event = fire(new PlayerMoveEvent(player, player.getLocation(), to.clone()));
        if (!event.isCancelled() && event.getTo() != null) {
            player.teleport(event.getTo());
        }
        return event;
    }

    /**
     * A right-click at the air with the item in the main hand (null in the event when the hand is empty),
     * sneaking or not: PlayerInteractEvent RIGHT_CLICK_AIR, HAND. The player sneaks only during the click.
     * Unless cancelled, a written book in the hand opens (the one use of an item the stand-in knows).
     */
    public static PlayerInteractEvent use(Player player, boolean sneak) {
        requireAlive(player);
        boolean wasSneaking = player.isSneaking();
        player.setSneaking(sneak);
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event;
        try {
            event = fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, hand.isEmpty() ? null : hand, EquipmentSlot.HAND));
        } finally {
            player.setSneaking(wasSneaking);
        }
        if (!event.isCancelled() && hand.getType() == Material.WRITTEN_BOOK) {
            player.openBook(hand);
        }
        return event;
    }

    /** Selects hotbar slot 0-8: PlayerItemHeldEvent; unless cancelled the held slot changes. */
    public static PlayerItemHeldEvent hold(Player player, int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Hotbar slot must be 0-8, not " + slot);
        }
        PlayerItemHeldEvent event = fire(new PlayerItemHeldEvent(player));
        if (!event.isCancelled()) {
            player.getInventory().setHeldItemSlot(slot);
        }
        return event;
    }

    /**
     * Drops one of the held items: it leaves the hand and lies in the world, then
     * PlayerDropItemEvent fires; when cancelled the entity goes and the item comes back to the hand.
     * Returns null when the hand is empty.
     */
    public static PlayerDropItemEvent drop(Player player) {
        requireAlive(player);
        PlayerInventory inventory = player.getInventory();
        int slot = inventory.getHeldItemSlot();
        ItemStack held = inventory.getItem(slot);
        if (held == null || held.isEmpty()) {
            return null;
        }
        ItemStack before = held.clone();
        ItemStack dropped = held.clone();
        dropped.setAmount(1);
        ItemStack rest = held.clone();
        rest.setAmount(held.getAmount() - dropped.getAmount());
        inventory.setItem(slot, rest);
        Item entity = player.getWorld().dropItem(player.getLocation().add(0, 1.3, 0), dropped);
        PlayerDropItemEvent event = fire(new PlayerDropItemEvent(player, entity));
        if (event.isCancelled()) {
            entity.remove();
            inventory.setItem(slot, before);
        }
        return event;
    }

    /** The swap-hands key: PlayerSwapHandItemsEvent; unless cancelled the hands hold the event's items. */
    public static PlayerSwapHandItemsEvent swap(Player player) {
        requireAlive(player);
        PlayerInventory inventory = player.getInventory();
        ItemStack main = inventory.getItemInMainHand().clone();
        ItemStack off = inventory.getItemInOffHand().clone();
        PlayerSwapHandItemsEvent event = fire(new PlayerSwapHandItemsEvent(player, off, main));
        if (!event.isCancelled()) {
            inventory.setItemInMainHand(event.getMainHandItem());
            inventory.setItemInOffHand(event.getOffHandItem());
        }
        return event;
    }

    /**
     * The player dies: the open view closes, PlayerDeathEvent fires with every stack the player carries
     * as drops; then the inventory empties and the drops lie where the player died. Effects end. The
     * player stays dead until {@link #respawn(Player)}.
     */
    public static PlayerDeathEvent die(Player player) {
        requireAlive(player);
        player.closeInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && !item.isEmpty()) {
                drops.add(item.clone());
            }
        }
        PlayerDeathEvent event = fire(new PlayerDeathEvent(player, drops));
        player.setDead(true);
        player.getInventory().clear();
        for (ItemStack item : event.getDrops()) {
            if (item != null && !item.isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
        for (var effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        return event;
    }

    /** A dead player respawns at the main world's spawn: PlayerRespawnEvent. */
    public static PlayerRespawnEvent respawn(Player player) {
        if (!player.isDead()) {
            throw new IllegalStateException(player.getName() + " is not dead");
        }
        PlayerRespawnEvent event = fire(new PlayerRespawnEvent(player));
        player.setDead(false);
        player.teleport(Bukkit.getServer().getWorlds().getFirst().getSpawnLocation());
        return event;
    }

    // ---- the open view ----

    /** A click on a raw slot of the open view; see {@link #click(Player, int, ClickType, int)}. */
    public static InventoryClickEvent click(Player player, int rawSlot, ClickType click) {
        return click(player, rawSlot, click, -1);
    }

    /**
     * A click on a raw slot of the open view (the player's own inventory when nothing is open):
     * InventoryClickEvent. Unless cancelled, items move as the client moves them: LEFT picks up, puts
     * down, merges or swaps the cursor stack; RIGHT picks up half or puts down one; SHIFT_LEFT moves the
     * stack into the other part of the view; NUMBER_KEY swaps with hotbar slot hotbarButton.
     */
    public static InventoryClickEvent click(Player player, int rawSlot, ClickType click, int hotbarButton) {
        requireAlive(player);
        InventoryView view = player.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException("Raw slot " + rawSlot + " is outside the view (0-" + (view.countSlots() - 1) + ")");
        }
        if (click == ClickType.NUMBER_KEY && (hotbarButton < 0 || hotbarButton > 8)) {
            throw new IllegalArgumentException("Number key must be 0-8, not " + hotbarButton);
        }
        InventoryClickEvent event = fire(new InventoryClickEvent(view, rawSlot, click, hotbarButton));
        if (event.isCancelled()) {
            return event;
        }
        if (click == ClickType.NUMBER_KEY) {
            ItemStack slotItem = view.getItem(rawSlot);
            ItemStack hotbarItem = player.getInventory().getItem(hotbarButton);
            view.setItem(rawSlot, hotbarItem);
            player.getInventory().setItem(hotbarButton, slotItem);
        } else if (click.isShiftClick()) {
            shiftMove(view, rawSlot);
        } else {
            cursorClick(player, view, rawSlot, click.isRightClick());
        }
        return event;
    }

    /**
     * A left drag of the cursor stack over raw slots of the open view: it spreads evenly. Slots holding
     * other items are skipped, as the client skips them. InventoryDragEvent fires
     * with the stacks the slots will hold; unless cancelled they hold them and the cursor keeps the
     * event's cursor. Returns null when the cursor is empty or no slot can take the items.
     */
    public static InventoryDragEvent drag(Player player, int... rawSlots) {
        requireAlive(player);
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = player.getItemOnCursor();
        if (cursor.isEmpty()) {
            return null;
        }
        List<Integer> slots = new ArrayList<>();
        for (int rawSlot : rawSlots) {
            if (rawSlot < 0 || rawSlot >= view.countSlots()) {
                throw new IllegalArgumentException("Raw slot " + rawSlot + " is outside the view (0-" + (view.countSlots() - 1) + ")");
            }
            ItemStack existing = view.getItem(rawSlot);
            if (!slots.contains(rawSlot) && (existing == null || existing.isSimilar(cursor)) && slots.size() < cursor.getAmount()) {
                slots.add(rawSlot);
            }
        }
        if (slots.isEmpty()) {
            return null;
        }
        int each = cursor.getAmount() / slots.size();
        int left = cursor.getAmount();
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (int rawSlot : slots) {
            ItemStack existing = view.getItem(rawSlot);
            int has = existing == null ? 0 : existing.getAmount();
            int max = Math.min(cursor.getMaxStackSize(), view.getInventory(rawSlot).getMaxStackSize());
            int added = Math.max(0, Math.min(each, max - has));
            ItemStack result = cursor.clone();
            result.setAmount(has + added);
            newItems.put(rawSlot, result);
            left -= added;
        }
        ItemStack newCursor = cursor.clone();
        newCursor.setAmount(left);
        InventoryDragEvent event = fire(new InventoryDragEvent(view, left > 0 ? newCursor : null, cursor.clone(), newItems));
        if (!event.isCancelled()) {
            for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
                view.setItem(entry.getKey(), entry.getValue());
            }
            player.setItemOnCursor(event.getCursor());
        }
        return event;
    }

    // ---- helpers ----

    private static <T extends org.bukkit.event.Event> T fire(T event) {
        Bukkit.getServer().getPluginManager().callEvent(event);
        return event;
    }

    private static void requireAlive(Player player) {
        if (!player.isOnline()) {
            throw new IllegalStateException(player.getName() + " is not online");
        }
        if (player.isDead()) {
            throw new IllegalStateException(player.getName() + " is dead; respawn first");
        }
    }

    /** Tools whose use costs durability on a real server (the stand-in's materials have pickaxes only). */
    private static boolean isTool(Material type) {
        return type.name().endsWith("_PICKAXE");
    }

    private static void cursorClick(Player player, InventoryView view, int rawSlot, boolean right) {
        ItemStack cursor = player.getItemOnCursor();
        ItemStack slot = view.getItem(rawSlot);
        int max = Math.min(cursor.isEmpty() ? 64 : cursor.getMaxStackSize(), view.getInventory(rawSlot).getMaxStackSize());
        if (cursor.isEmpty()) {
            if (slot == null) {
                return;
            }
            int taken = right ? (slot.getAmount() + 1) / 2 : slot.getAmount();
            ItemStack picked = slot.clone();
            picked.setAmount(taken);
            ItemStack rest = slot.clone();
            rest.setAmount(slot.getAmount() - taken);
            view.setItem(rawSlot, rest);
            player.setItemOnCursor(picked);
        } else if (slot == null || slot.isSimilar(cursor)) {
            int has = slot == null ? 0 : slot.getAmount();
            int moved = Math.max(0, Math.min(right ? 1 : cursor.getAmount(), max - has));
            ItemStack placed = cursor.clone();
            placed.setAmount(has + moved);
            ItemStack rest = cursor.clone();
            rest.setAmount(cursor.getAmount() - moved);
            view.setItem(rawSlot, placed);
            player.setItemOnCursor(rest);
        } else {
            ItemStack held = cursor.clone();
            player.setItemOnCursor(slot.clone());
            view.setItem(rawSlot, held);
        }
    }

    /**
     * Moves the stack in the raw slot into the other part of the view, topping up similar stacks first
     * and then filling empty slots. From a container it goes into the player's inventory from the last
     * hotbar slot backwards; into a container from its first slot. In the player's own view armor goes
     * to its empty armor slot, the hotbar into the main slots and the rest into the hotbar.
     */
    private static void shiftMove(InventoryView view, int rawSlot) {
        ItemStack item = view.getItem(rawSlot);
        if (item == null) {
            return;
        }
        List<Integer> targets = new ArrayList<>();
        int topSize = view.getTopInventory().getSize();
        if (view.getType() == InventoryType.CRAFTING) {
            int armorRaw = armorRawSlot(item.getType());
            if (rawSlot >= 9 && armorRaw >= 0 && view.getItem(armorRaw) == null) {
                targets.add(armorRaw);
            } else if (rawSlot >= 36 && rawSlot <= 44) {
                addRange(targets, 9, 35);
            } else if (rawSlot >= 9 && rawSlot <= 35) {
                addRange(targets, 36, 44);
            } else {
                addRange(targets, 9, 44);
            }
        } else if (rawSlot < topSize) {
            for (int index = view.countSlots() - 1; index >= topSize; index--) {
                targets.add(index);
            }
        } else {
            addRange(targets, 0, topSize - 1);
        }
        int remaining = item.getAmount();
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int target : targets) {
                if (remaining == 0) {
                    break;
                }
                Inventory inventory = view.getInventory(target);
                ItemStack existing = view.getItem(target);
                int max = Math.min(item.getMaxStackSize(), inventory.getMaxStackSize());
                if (armorRawSlot(item.getType()) == target) {
                    max = 1;
                }
                boolean fits = pass == 0 ? existing != null && existing.isSimilar(item) : existing == null;
                if (!fits) {
                    continue;
                }
                int has = existing == null ? 0 : existing.getAmount();
                int moved = Math.min(remaining, max - has);
                if (moved <= 0) {
                    continue;
                }
                ItemStack placed = item.clone();
                placed.setAmount(has + moved);
                view.setItem(target, placed);
                remaining -= moved;
            }
        }
        ItemStack rest = item.clone();
        rest.setAmount(remaining);
        view.setItem(rawSlot, rest);
    }

    private static void addRange(List<Integer> targets, int from, int to) {
        for (int index = from; index <= to; index++) {
            targets.add(index);
        }
    }

    /** The raw slot of the player's own view that wears this armor type, or -1. */
    private static int armorRawSlot(Material type) {
        String name = type.name();
        if (name.endsWith("_HELMET")) {
            return 5;
        }
        if (name.endsWith("_CHESTPLATE")) {
            return 6;
        }
        if (name.endsWith("_LEGGINGS")) {
            return 7;
        }
        if (name.endsWith("_BOOTS")) {
            return 8;
        }
        return -1;
    }
}
