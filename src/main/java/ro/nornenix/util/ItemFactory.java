/*
 * Static helpers that build display items and put them into a player's inventory. Every builder
 * funnels into item(material, name, modelData, lore). That method parses the name and each lore
 * line as MiniMessage through Text.mm, sets custom model data only when it is positive, and hides
 * attribute, enchant and unbreakable tooltips. head adds a texture profile on top of that result.
 * place swaps an item into a slot and rehomes whatever was there.
 */
package ro.nornenix.util;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class ItemFactory {
   private ItemFactory() {
   }

   /**
    * Puts the item in the player's slot. Whatever else was there moves to a free slot, or to the
    * ground when none is free.
    */
   public static void place(Player player, int slot, ItemStack item) {
      // The old item is read before it is overwritten, otherwise it would be lost.
      ItemStack displaced = player.getInventory().getItem(slot);
      player.getInventory().setItem(slot, item);
      // An empty or air slot has nothing worth keeping.
      if (displaced != null && !displaced.getType().isAir()) {
         // addItem returns the leftovers that found no free slot, and each of those is dropped at
         // the player's location.
         player.getInventory().addItem(displaced).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
      }
   }

   public static ItemStack item(Material material, String name, List<String> lore) {
      return item(material, name, 0, lore);
   }

   public static ItemStack item(Material material, String name, int modelData, List<String> lore) {
      // A null material falls back to stone, so callers always get a real item.
      ItemStack item = new ItemStack(material == null ? Material.STONE : material);
      ItemMeta meta = item.getItemMeta();
      if (meta != null) {
         meta.displayName(Text.mm(name));
         List<Component> components = new ArrayList<>();

         for (String line : lore) {
            components.add(Text.mm(line));
         }

         meta.lore(components);
         // Zero means no custom model data; negative values are skipped the same way.
         if (modelData > 0) {
            meta.setCustomModelData(modelData);
         }

         meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
         item.setItemMeta(meta);
      }

      return item;
   }

   public static ItemStack item(Material material, String name, String... lore) {
      // List.of rejects null elements, so a null lore line here throws instead of being skipped.
      return item(material, name, List.of(lore));
   }

   public static ItemStack head(String name, String base64, List<String> lore) {
      return head(name, base64, 0, lore);
   }

   public static ItemStack head(String name, String base64, int modelData, List<String> lore) {
      ItemStack item = item(Material.PLAYER_HEAD, name, modelData, lore);
      // The texture is applied only for a non-blank string on skull meta; otherwise a plain head
      // with name and lore is returned.
      if (base64 != null && !base64.isBlank() && item.getItemMeta() instanceof SkullMeta meta) {
         // The owner id is derived from the texture bytes, so the same texture always yields the
         // same UUID.
         UUID owner = UUID.nameUUIDFromBytes(base64.getBytes(StandardCharsets.UTF_8));
         PlayerProfile profile = Bukkit.createProfile(owner, "");
         profile.setProperty(new ProfileProperty("textures", base64));
         meta.setPlayerProfile(profile);
         // The meta is a copy, so it must be set back for the profile to stick.
         item.setItemMeta(meta);
      }

      return item;
   }
}
