/*
 * Maintains a player's progression pickaxe, recognised either by a persistent-data tag or, for
 * older items, by pickaxe material plus phrases in the name or lore. ensurePickaxe prefers a
 * tagged item, then a legacy one, and otherwise builds a new netherite pickaxe. It then rewrites
 * the meta from the profile, removes every matching item and places the result in slot 0.
 * refreshMeta is where the name, stats lore, unbreakable flag, Efficiency 100 and the tag holding
 * the owner's UUID are written. addXp levels the profile up against a quadratic threshold and then
 * refreshes every pickaxe in the inventory.
 */
package ro.nornenix.pickaxe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;
import ro.nornenix.util.ItemFactory;
import ro.nornenix.util.Text;

public final class PickaxeService {
    /**
     * Slot where ensurePickaxe and resetPickaxe place the pickaxe.
     */
    public static final int PICKAXE_SLOT = 0;

    private final NorneNixPlugin plugin;
    private final NamespacedKey pickaxeKey;

    public PickaxeService(NorneNixPlugin plugin) {
        this.plugin = plugin;
        // The tag's value is the owner's UUID, but pickaxes are identified by its presence alone.
        this.pickaxeKey = new NamespacedKey(plugin, "ultra_prison_pickaxe");
    }

    public NamespacedKey pickaxeKey() {
        return pickaxeKey;
    }

    public void ensurePickaxe(Player player) {
        // Does nothing when no profile is loaded for the player.
        plugin.getProfileService().get(player).ifPresent(profile -> ensurePickaxe(player, profile));
    }

    public void ensurePickaxe(Player player, PlayerProfile profile) {
        PlayerInventory inventory = player.getInventory();
        ItemStack pickaxe = findTaggedPickaxe(inventory);
        // migrated and created choose the message sent at the end; finding a tagged pickaxe sends
        // none.
        boolean migrated = false;
        if (pickaxe == null) {
            pickaxe = findLegacyPickaxe(inventory);
            migrated = pickaxe != null;
        }
        boolean created = pickaxe == null;
        if (created) {
            pickaxe = createPickaxe(profile);
        } else {
            // Cloned so the item placed later is independent of the inventory item that
            // clearPickaxes removes. The amount is forced to 1 in case the item was stacked.
            pickaxe = pickaxe.clone();
            pickaxe.setAmount(1);
            refreshMeta(pickaxe, profile);
        }
        // Duplicates are removed too. Whatever else was in slot 0 moves to another slot.
        clearPickaxes(inventory);
        // Placed only after clearing; otherwise clearPickaxes would remove the new item too, since
        // refreshMeta has tagged it.
        ItemFactory.place(player, PICKAXE_SLOT, pickaxe);
        if (migrated) {
            // raw supplies the built-in text when the pickaxe-migrated message is not configured.
            player.sendMessage(Text.mm(plugin.getMessages().raw("pickaxe-migrated", "<green>Your old pickaxe was migrated into the Ultra Prison pickaxe.")));
        } else if (created) {
            plugin.getMessages().send(player, "pickaxe-given");
        }
    }

    public ItemStack createPickaxe(PlayerProfile profile) {
        ItemStack pickaxe = new ItemStack(Material.NETHERITE_PICKAXE);
        refreshMeta(pickaxe, profile);
        return pickaxe;
    }

    public boolean isPickaxe(ItemStack item) {
        return isTaggedPickaxe(item) || isLegacyPickaxe(item);
    }

    public boolean isTaggedPickaxe(ItemStack item) {
        // Any item carrying the key as a string counts, whatever its material and whichever UUID
        // it holds.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(pickaxeKey, PersistentDataType.STRING);
    }

    public boolean isLegacyPickaxe(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return false;
        }
        if (item.getType() != Material.DIAMOND_PICKAXE && item.getType() != Material.NETHERITE_PICKAXE) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        // Tagged items are excluded, so an item is never both tagged and legacy.
        if (meta == null || meta.getPersistentDataContainer().has(pickaxeKey, PersistentDataType.STRING)) {
            return false;
        }
        List<String> text = new ArrayList<>();
        if (meta.hasDisplayName()) {
            text.add(Text.plain(meta.displayName()));
        }
        if (meta.lore() != null) {
            meta.lore().forEach(component -> text.add(Text.plain(component)));
        }
        // Name and lore are joined by spaces and lower-cased, so a diamond pickaxe named "Starter
        // Pickaxe" matches.
        String combined = String.join(" ", text).toLowerCase(Locale.ROOT);
        return combined.contains("ultra prison pickaxe")
            || combined.contains("starter pickaxe")
            || combined.contains("quarrytop's pickaxe")
            || combined.contains("quarrytops pickaxe");
    }

    public void resetPickaxe(Player player) {
        plugin.getProfileService().get(player).ifPresent(profile -> {
            PlayerInventory inventory = player.getInventory();
            // Unlike ensurePickaxe, any existing pickaxe is discarded and a fresh one is built
            // from the profile.
            clearPickaxes(inventory);
            ItemFactory.place(player, PICKAXE_SLOT, createPickaxe(profile));
            plugin.getMessages().send(player, "pickaxe-given");
            // Asks the held-effect service to update now, because the item in slot 0 was just
            // replaced.
            plugin.getPickaxeHeldEffectService().updateNow(player);
        });
    }

    public void refreshPickaxe(Player player, PlayerProfile profile) {
        // Legacy pickaxes found here also gain the tag, since refreshMeta writes it, so afterwards
        // they count as tagged.
        for (ItemStack item : player.getInventory().getContents()) {
            if (isPickaxe(item)) {
                refreshMeta(item, profile);
            }
        }
    }

    public void refreshMeta(ItemStack item, PlayerProfile profile) {
        ItemMeta meta = item.getItemMeta();
        // Null meta, as for air, leaves the item unchanged.
        if (meta == null) {
            return;
        }
        meta.displayName(Text.mm("<gradient:#37f8a6:#65a7ff>Ultra Prison Pickaxe</gradient>"));
        List<Component> lore = new ArrayList<>();
        lore.add(Text.mm("<dark_gray>Soulbound progression tool"));
        lore.add(Text.mm(""));
        lore.add(Text.mm("<gray>Level: <white>" + profile.getPickaxeLevel()));
        lore.add(Text.mm("<gray>XP: <white>" + Text.number(profile.getPickaxeXp()) + "<dark_gray>/<gray>" + Text.number(nextLevelXp(profile))));
        lore.add(Text.mm("<gray>Blocks: <white>" + profile.getPickaxeBlocks()));
        lore.add(Text.mm("<gray>Value: <yellow>" + Text.number(profile.getPickaxeValue())));
        lore.add(Text.mm("<gray>Mining speed: <green>Instant mine tuned"));
        lore.add(Text.mm(""));
        lore.add(Text.mm("<yellow>Right-click <gray>to open Enchants."));
        meta.lore(lore);
        meta.setUnbreakable(true);
        // The true flag ignores the enchantment's normal level limit, and the flags below hide
        // enchants, attributes and unbreakable from the tooltip.
        meta.addEnchant(Enchantment.EFFICIENCY, 100, true);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
        // Written on every refresh, so each refreshed item, legacy ones included, becomes a tagged
        // pickaxe carrying this profile's UUID.
        meta.getPersistentDataContainer().set(pickaxeKey, PersistentDataType.STRING, profile.getUuid().toString());
        item.setItemMeta(meta);
    }

    public void addXp(Player player, PlayerProfile profile, double value) {
        profile.addPickaxeXp(value);
        // Loops so that one large gain can cross several levels, with the threshold recomputed
        // each time. For example, level 1 with 550 XP spends 100 to reach level 2, then 400 to
        // reach level 3, and keeps 50.
        while (profile.getPickaxeXp() >= nextLevelXp(profile)) {
            profile.setPickaxeXp(profile.getPickaxeXp() - nextLevelXp(profile));
            profile.setPickaxeLevel(profile.getPickaxeLevel() + 1);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5F, 1.4F);
        }
        // Lore is refreshed once, after all level-ups.
        refreshPickaxe(player, profile);
    }

    private double nextLevelXp(PlayerProfile profile) {
        // Quadratic in the current level: level 1 needs 100 XP and level 5 needs 2500.
        return 100.0D * profile.getPickaxeLevel() * profile.getPickaxeLevel();
    }

    private ItemStack findTaggedPickaxe(PlayerInventory inventory) {
        // Returns the first match in content order, and checks the off-hand explicitly last.
        for (ItemStack item : inventory.getContents()) {
            if (isTaggedPickaxe(item)) {
                return item;
            }
        }
        ItemStack offhand = inventory.getItemInOffHand();
        return isTaggedPickaxe(offhand) ? offhand : null;
    }

    private ItemStack findLegacyPickaxe(PlayerInventory inventory) {
        for (ItemStack item : inventory.getContents()) {
            if (isLegacyPickaxe(item)) {
                return item;
            }
        }
        ItemStack offhand = inventory.getItemInOffHand();
        return isLegacyPickaxe(offhand) ? offhand : null;
    }

    private void clearPickaxes(PlayerInventory inventory) {
        // Checks every slot index and then the off-hand, removing tagged and legacy pickaxes
        // alike.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (isPickaxe(item)) {
                inventory.setItem(slot, null);
            }
        }
        if (isPickaxe(inventory.getItemInOffHand())) {
            inventory.setItemInOffHand(null);
        }
    }
}
