/*
 * Hands out and reopens an in-game guide written as a book. giveFirstJoinBook checks the profile's
 * claimed-milestone set for a marker and returns early if it is there. Otherwise it records the
 * marker and builds a fresh book through createBook. It then puts the book in the inventory, or
 * drops it at the player's location when it does not fit, and sends the "tutorial-given" message.
 * open builds a new copy on every call and only displays it, so no item is added to the inventory.
 */
package ro.nornenix.tutorial;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.profile.PlayerProfile;

public final class TutorialService {

   /**
    * Kept in the same set as claimed milestone ids, so a milestone with this exact id would also
    * suppress the book.
    */
   private static final String TUTORIAL_MARKER = "system:tutorial_book";
   private final NorneNixPlugin plugin;

   public TutorialService(NorneNixPlugin plugin) {
      this.plugin = plugin;
   }

   public void giveFirstJoinBook(Player player, PlayerProfile profile) {
      // This early return makes repeated calls with the same profile give the book only once.
      if (profile.getClaimedMilestones().contains(TUTORIAL_MARKER)) {
         return;
      }
      // The marker is recorded before delivery, but delivery cannot fail silently: a full
      // inventory still gets the book through the drop below.
      profile.getClaimedMilestones().add(TUTORIAL_MARKER);
      ItemStack book = createBook();
      // addItem returns the stacks that did not fit, so a non-empty map means the book is not in
      // the inventory.
      Map<Integer, ItemStack> overflow = player.getInventory().addItem(book);
      if (!overflow.isEmpty()) {
         // The book is dropped at the player's feet instead, so a player with a full inventory
         // still receives it.
         player.getWorld().dropItemNaturally(player.getLocation(), book);
      }
      plugin.getMessages().send(player, "tutorial-given");
   }

   /**
    * Shows the guide without giving an item, so it can be reopened any number of times without
    * filling the inventory.
    */
   public void open(Player player) {
      player.openBook(createBook());
   }

   private ItemStack createBook() {
      ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
      var meta = (BookMeta) book.getItemMeta();
      // Without meta there is nothing to write into, so the book is returned with no title, author
      // or pages.
      if (meta == null) {
         return book;
      }
      meta.title(Component.text("Ultra Prison Guide"));
      meta.author(Component.text("Ultra Prison"));
      // Pages appear in the order given. The text blocks strip their common indentation, so each page
      // starts flush left.
      meta.addPages(
         Component.text("""
            Ultra Prison Guide

            Welcome to Ultra Prison.

            This guide explains the first steps and the main progression loop.
            """),
         Component.text("""
            Step 1: Mine

            Use /mine to travel to your current rank mine.

            Break blocks with your Ultra Prison Pickaxe. Mine drops go into your Backpack, not your inventory.
            """),
         Component.text("""
            Step 2: Sell

            Use /sell to convert Backpack blocks into money.

            Open /backpack to view capacity, contents, upgrades, and Sell All.
            """),
         Component.text("""
            Step 3: Rank Up

            Use /rankup to unlock the next rank mine.

            Use /rankup max when you have enough money to buy several ranks at once.
            """),
         Component.text("""
            Step 4: Pickaxe

            Right-click your pickaxe to open its menu.

            Buy Token Miner first with money. Then use earned tokens for stronger enchants.
            """),
         Component.text("""
            Pickaxe Abilities

            Abilities are active boosts selected from the pickaxe menu.

            Shift-right-click your pickaxe or use the menu button to activate the selected ability.
            """),
         Component.text("""
            Rewards

            Use /keys to view digital keys.

            Use /crates to open crates.

            Use /milestones to claim progression rewards.
            """),
         Component.text("""
            Prestige

            After the final rank, use /prestige to reset rank progress and earn Prestige rewards.

            Ultra Prison uses Prestige as its main long-term reset system.
            """),
         Component.text("""
            Settings

            Use /settings to toggle Auto Sell Backpack, Auto Claim Milestones, notifications, animations, and other personal options.

            Use /tutorial anytime to reopen this guide.
            """)
      );
      // getItemMeta hands out a copy, so the edits only reach the book once the meta is set back.
      book.setItemMeta(meta);
      return book;
   }
}
