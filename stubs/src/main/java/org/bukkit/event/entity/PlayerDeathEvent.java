// Stand-in of the Paper API for NorneNix: a player died; listeners may change what drops.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;

    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        this.player = player;
        this.drops = drops;
    }

    public Player getPlayer() {
        return player;
    }

    /** The items that will drop; a mutable list. */
    public List<ItemStack> getDrops() {
        return drops;
    }
}
