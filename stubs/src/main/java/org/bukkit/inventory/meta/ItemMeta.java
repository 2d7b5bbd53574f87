// Stand-in of the Paper API for NorneNix: item meta (name, lore, model data, flags, enchants, unbreakable, data container).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Paper's ItemMeta is an interface that can also read back item flags, enchantments, custom model
 * data and the unbreakable state; this stub can set those but cannot read them back.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private PersistentDataContainer container = new PersistentDataContainer();

    /** Host side: a fresh meta of the kind a type carries (skull, book or plain). */
    public static ItemMeta forType(Material type) {
        // Only a player head and a written book get a special meta here; in Paper other materials
        // get their own meta types too, such as a writable book, which also gets BookMeta.
        if (type == Material.PLAYER_HEAD) {
            return new SkullMeta();
        }
        if (type == Material.WRITTEN_BOOK) {
            return new BookMeta();
        }
        return new ItemMeta();
    }

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** A copy of the lore lines, or null when there is none. */
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    public boolean hasLore() {
        return lore != null;
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    /** Adds an enchantment; a level above the maximum needs ignoreLevelRestriction. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    /** The live container of this meta copy; store the meta back with ItemStack.setItemMeta. */
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    /** Host side: true when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && flags.isEmpty() && enchants.isEmpty()
                && !unbreakable && container.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.noneOf(ItemFlag.class);
            copy.flags.addAll(flags);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        ItemMeta that = (ItemMeta) other;
        return Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && Objects.equals(customModelData, that.customModelData) && flags.equals(that.flags)
                && enchants.equals(that.enchants) && unbreakable == that.unbreakable && container.equals(that.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, flags, enchants, unbreakable, container);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(getClass().getSimpleName()).append('{');
        if (displayName != null) {
            out.append("name=").append(PlainTextComponentSerializer.plainText().serialize(displayName)).append(' ');
        }
        if (customModelData != null) {
            out.append("model=").append(customModelData).append(' ');
        }
        if (!container.isEmpty()) {
            out.append("data=").append(container).append(' ');
        }
        return out.toString().trim() + "}";
    }
}
