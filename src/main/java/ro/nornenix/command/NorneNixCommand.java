/*
 * Routes all of the plugin's commands through one executor. The admin command "nornenix" goes to a
 * permission-gated subcommand switch. Every other command name needs a Player whose profile is
 * already loaded, and is then handed to a rank, mine, gang, backpack, crate, tutorial or menu
 * service. Admin subcommands share three helpers: target resolves an online player at a given
 * argument index and reports failures itself, parseDouble turns unreadable numbers into zero, and
 * hasArg scans the words after the subcommand for a flag. Tab completion follows the same argument
 * positions and returns fixed lists or lists read from the services.
 */
package ro.nornenix.command;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.backpack.SellResult;
import ro.nornenix.mine.Mine;
import ro.nornenix.profile.PlayerProfile;

/**
 * This single executor and completer serves "nornenix" and every player command, choosing the
 * branch from the command name.
 */
public final class NorneNixCommand implements CommandExecutor, TabCompleter {
    /**
     * Every service, the message sender, the config manager and the logger are reached through
     * this plugin reference, so the executor keeps no state of its own.
     */
    private final NorneNixPlugin plugin;

    public NorneNixCommand(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returning true tells Bukkit the command was handled, so it prints nothing further. Returning
     * false makes Bukkit show the registered usage text, which happens here only for a command
     * name that no branch matches.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Branches key on the registered command name, not the typed label, so every alias lands
        // in the same case. The ROOT locale keeps lower-casing stable on servers whose default
        // locale changes letters such as "I".
        String name = command.getName().toLowerCase(java.util.Locale.ROOT);
        // The admin branch is checked before the Player test so the console can run admin
        // subcommands.
        if (name.equals("nornenix")) {
            return admin(sender, args);
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "players-only");
            return true;
        }
        // The profile lookup returns an empty Optional while the player's profile is not loaded,
        // and the command is then refused with a message rather than run without data.
        var maybeProfile = plugin.getProfileService().get(player);
        if (maybeProfile.isEmpty()) {
            plugin.getMessages().send(player, "profile-loading");
            return true;
        }
        PlayerProfile profile = maybeProfile.get();
        switch (name) {
            case "mine" -> { return mine(player, profile, args); }
            case "sell" -> { return sell(player, profile); }
            case "claim" -> {
                plugin.getPrisonItemService().claim(player, profile);
                return true;
            }
            case "rankup" -> {
                // The "max" flag is true only when the first argument equals "max" ignoring case:
                // "/rankup MAX" passes true, while "/rankup" or "/rankup 5" passes false.
                plugin.getRankService().rankup(player, profile, args.length > 0 && args[0].equalsIgnoreCase("max"));
                return true;
            }
            case "prestige" -> {
                plugin.getRankService().prestige(player, profile);
                return true;
            }
            case "gang" -> { return gang(player, profile, args); }
            case "pickaxe" -> { plugin.getMenuService().openEnchants(player, profile, ""); return true; }
            case "backpack" -> { plugin.getMenuService().openBackpack(player, profile); return true; }
            case "pets" -> { plugin.getMenuService().openPets(player, profile); return true; }
            case "robots" -> { plugin.getMenuService().openRobots(player, profile); return true; }
            case "crates" -> { plugin.getMenuService().openCrates(player, profile); return true; }
            case "keys" -> {
                // The crate service's key summary text is inserted into the message under the
                // "keys" placeholder.
                plugin.getMessages().send(player, "keys-summary", java.util.Map.of("keys", plugin.getCrateService().keySummary(profile)));
                return true;
            }
            case "milestones" -> { plugin.getMenuService().openMilestones(player, profile); return true; }
            case "settings" -> { plugin.getMenuService().openSettings(player, profile); return true; }
            case "armor" -> { plugin.getMenuService().openArmor(player, profile); return true; }
            case "tutorial" -> { plugin.getTutorialService().open(player); return true; }
            default -> { return false; }
        }
    }

    /**
     * Handles "/mine list" and teleporting. Every path returns true, so Bukkit never adds its own
     * usage text.
     */
    private boolean mine(Player player, PlayerProfile profile, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
            plugin.getMessages().send(player, "mine-list-header");
            // Sends one line per configured mine, after the header, with the mine's plain display
            // name and its required rank as placeholders.
            for (Mine mine : plugin.getMineService().mines()) {
                plugin.getMessages().send(player, "mine-list-line", java.util.Map.of("mine", mine.plainDisplay(), "rank", mine.requiredRank()));
            }
            return true;
        }
        // Only an empty argument list or one of "teleport", "go" or "tp" reaches the teleport. For
        // example "/mine go" teleports and "/mine foo" gets unknown-command.
        if (args.length > 0 && !args[0].equalsIgnoreCase("teleport") && !args[0].equalsIgnoreCase("go") && !args[0].equalsIgnoreCase("tp")) {
            plugin.getMessages().send(player, "unknown-command");
            return true;
        }
        plugin.getMineService().teleport(player, profile);
        return true;
    }

    private boolean sell(Player player, PlayerProfile profile) {
        // The mine the player is standing in wins. Only when that lookup is empty does orElseGet
        // fall back to the profile's current mine, and the result is null when both are empty.
        Mine mine = plugin.getMineService().mineAt(player.getLocation()).orElseGet(() -> plugin.getMineService().currentMine(profile).orElse(null));
        if (mine == null) {
            plugin.getMessages().send(player, "mine-missing");
            return true;
        }
        SellResult result = plugin.getBackpackService().sell(player, profile, mine);
        // An empty result gets its own message. Otherwise the block count is shown as a plain
        // integer, and the money and multiplier are formatted by Text.number.
        if (result.empty()) {
            plugin.getMessages().send(player, "sell-empty");
        } else {
            plugin.getMessages().send(player, "sell-summary", java.util.Map.of(
                    "blocks", String.valueOf(result.blocks()),
                    "money", ro.nornenix.util.Text.number(result.money()),
                    "multiplier", ro.nornenix.util.Text.number(result.multiplier())));
        }
        return true;
    }

    /**
     * With no argument or "menu" the gang menu opens; every other first word is matched
     * case-insensitively in the switch.
     */
    private boolean gang(Player player, PlayerProfile profile, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("menu")) {
            plugin.getMenuService().openGang(player, profile);
            return true;
        }
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
            case "create" -> {
                // create, invite and kick need a second word and print their own usage line
                // instead of calling the gang service without it.
                if (args.length < 2) {
                    player.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: <white>/gang create <name>"));
                    return true;
                }
                plugin.getGangService().create(player, args[1]);
            }
            case "invite" -> {
                if (args.length < 2) {
                    player.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: <white>/gang invite <player>"));
                    return true;
                }
                // Invitations need the target online, found by exact name; kick, further down,
                // passes the typed name straight to the gang service instead.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    player.sendMessage(ro.nornenix.util.Text.mm("<red>Player not found."));
                    return true;
                }
                plugin.getGangService().invite(player, target);
            }
            case "accept" -> plugin.getGangService().accept(player);
            case "leave" -> plugin.getGangService().leave(player);
            case "disband" -> plugin.getGangService().disband(player);
            case "kick" -> {
                if (args.length < 2) {
                    player.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: <white>/gang kick <player>"));
                    return true;
                }
                plugin.getGangService().kick(player, args[1]);
            }
            case "info" -> plugin.getGangService().info(player);
            case "cell" -> plugin.getGangService().teleportCell(player);
            case "mine" -> plugin.getGangService().teleportMine(player);
            // "worlds" and "upgrades" are two spellings that open the same gang mine menu.
            case "worlds", "upgrades" -> plugin.getMenuService().openGangMine(player, profile);
            default -> player.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: <white>/gang <create|invite|accept|leave|kick|disband|info|cell|mine|menu>"));
        }
        // Always true, so Bukkit's own usage text is never shown for gang subcommands, including
        // unknown ones.
        return true;
    }

    /**
     * The permission check runs before the help text, so a sender without "nornenix.admin" cannot
     * even list the subcommands.
     */
    private boolean admin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nornenix.admin")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<green>/up reload, /up debug <player>, /up currency <player> <currency> <add|set|take> <amount>"));
            sender.sendMessage(ro.nornenix.util.Text.mm("<green>/up keys <player> <key> <amount>, /up pet <player> <pet> [level], /up pickaxe <player>, /up pickaxe reset <player>"));
            sender.sendMessage(ro.nornenix.util.Text.mm("<green>/up item <player> <menuitem|crate|robot|petegg|booster|perkticket|attachmentbox|attachment|backpackupgrade|shard|mineblock|armor> <id> [amount]"));
            sender.sendMessage(ro.nornenix.util.Text.mm("<green>/up rank <player> <rank>, /up minelevel <player> <level>, /up mine reset <id>, /up mine spawn here [force]"));
            sender.sendMessage(ro.nornenix.util.Text.mm("<green>/up mine yes, /up mine cancel, /up mines spawn here [force], /up mines spawn14 here [force]"));
            sender.sendMessage(ro.nornenix.util.Text.mm("<green>/up schematic spawn here [force], /up config reset < file>, /up save"));
            sender.sendMessage(ro.nornenix.util.Text.mm("<green>/claim, /armor"));
            return true;
        }
        // Each admin handler validates its own argument count and sends its own usage line, so
        // this method always returns true.
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
            case "reload" -> {
                // The "reload" confirmation is sent only after reloadNorneNix returns.
                plugin.reloadNorneNix();
                plugin.getMessages().send(sender, "reload");
            }
            case "debug" -> debug(sender, args);
            case "currency" -> currency(sender, args);
            case "keys" -> keys(sender, args);
            case "pet" -> pet(sender, args);
            case "item" -> item(sender, args);
            case "pickaxe" -> pickaxe(sender, args);
            case "setupdemo" -> setupDemo(sender, args);
            case "schematic" -> schematic(sender, args);
            case "mines" -> mines(sender, args);
            case "config" -> config(sender, args);
            case "rank" -> rank(sender, args);
            case "minelevel" -> mineLevel(sender, args);
            case "mine" -> mineAdmin(sender, args);
            case "save" -> {
                plugin.getProfileService().saveAll();
                // The confirmation reuses the admin-set message with a fixed target text.
                plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", "force save queued"));
            }
            default -> plugin.getMessages().send(sender, "unknown-command");
        }
        return true;
    }

    /**
     * "/up schematic spawn ..." runs the same season-mine setup as "/up mines spawn ...". Any
     * other second word only prints usage.
     */
    private void schematic(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("spawn")) {
            setupSeasonMines(sender, args);
            return;
        }
        sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: <white>/up schematic spawn here [force]"));
    }

    /**
     * yes and cancel go straight to the setup service, and spawn or spawn14 both run the same
     * season-mine setup. The two spawn words are not told apart here, and any other word prints
     * usage.
     */
    private void mines(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("yes")) {
            plugin.getDemoMineSetupService().continueSeasonMines(sender);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("cancel")) {
            plugin.getDemoMineSetupService().cancelSeasonMines(sender);
            return;
        }
        if (args.length >= 2 && (args[1].equalsIgnoreCase("spawn") || args[1].equalsIgnoreCase("spawn14"))) {
            setupSeasonMines(sender, args);
            return;
        }
        sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: <white>/up mines spawn here [force]<red>, <white>/up mines yes<red>, or <white>/up mines cancel"));
    }

    /**
     * Needs an in-game player, because the mines are placed at the player's current location.
     * force is true when "force" appears anywhere after the subcommand. Because hasArg also
     * matches the word "spawn" itself, "/up mines spawn" runs without "here", while "/up mines
     * spawn14" prints usage and "/up mines spawn14 here force" runs with force true.
     */
    private void setupSeasonMines(CommandSender sender, String[] args) {
        boolean force = hasArg(args, "force");
        if (sender instanceof Player player) {
            if (hasArg(args, "here") || hasArg(args, "spawn")) {
                plugin.getDemoMineSetupService().setupSeasonMines(player, force, player.getLocation());
            } else {
                sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: <white>/up mines spawn here [force]"));
            }
            return;
        }
        sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage from console: <white>/up mines spawn here [force]<red> in-game."));
    }

    /**
     * With "here" or "spawn" present, setup runs at the player's location and is refused from the
     * console. Without either word, the two-argument setup is called with the sender alone, so
     * "/up setupdemo force" from the console calls setup(sender, true).
     */
    private void setupDemo(CommandSender sender, String[] args) {
        boolean force = hasArg(args, "force");
        if (hasArg(args, "here") || hasArg(args, "spawn")) {
            if (sender instanceof Player player) {
                plugin.getDemoMineSetupService().setup(player, force, player.getLocation());
            } else {
                sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage from console: <white>/up setupdemo [force]<red>. Use <white>here<red> or <white>spawn<red> in-game."));
            }
            return;
        }
        plugin.getDemoMineSetupService().setup(sender, force);
    }

    /**
     * Prints one admin-debug message with the target's rank, balances and backpack fill. The
     * backpack is shown as "used/capacity", so 40 used of 500 reads "40/500". Nothing is sent when
     * the target's profile is not loaded.
     */
    private void debug(CommandSender sender, String[] args) {
        Player target = target(sender, args, 1);
        if (target == null) {
            return;
        }
        plugin.getProfileService().get(target).ifPresent(profile -> plugin.getMessages().send(sender, "admin-debug", java.util.Map.of(
                "player", target.getName(),
                "rank", profile.getRank(),
                "money", ro.nornenix.util.Text.number(profile.getMoney()),
                "tokens", String.valueOf(profile.getTokens()),
                "gems", String.valueOf(profile.getGems()),
                "essence", String.valueOf(profile.getEssence()),
                "backpack", profile.getBackpackUsed() + "/" + profile.getBackpackCapacity())));
    }

    /**
     * The argument layout is: subcommand, player, currency, mode, amount, so fewer than five words
     * prints usage. The currency name is passed to the economy service exactly as typed.
     */
    private void currency(CommandSender sender, String[] args) {
        if (args.length < 5) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: /up currency <player> <currency> <add|set|take> <amount>"));
            return;
        }
        Player target = target(sender, args, 1);
        if (target == null) {
            return;
        }
        plugin.getProfileService().get(target).ifPresent(profile -> {
            // An unreadable amount becomes 0 through parseDouble, so "/up currency Alex money add
            // abc" adds 0.
            double amount = parseDouble(args[4]);
            switch (args[3].toLowerCase(java.util.Locale.ROOT)) {
                // "set" is built from add and withdraw by taking the difference from the current
                // balance. With current 150 and target 100 it withdraws 50; with target 200 it
                // adds 50; with target 150 it withdraws 0.
                case "set" -> {
                    double current = plugin.getEconomyService().get(profile, args[2]);
                    if (amount > current) {
                        plugin.getEconomyService().add(profile, args[2], amount - current);
                    } else {
                        plugin.getEconomyService().withdraw(profile, args[2], current - amount);
                    }
                }
                case "take" -> plugin.getEconomyService().withdraw(profile, args[2], amount);
                case "add", "give" -> plugin.getEconomyService().add(profile, args[2], amount);
                default -> {
                    sender.sendMessage(ro.nornenix.util.Text.mm("<red>Unknown mode."));
                    // Returning here leaves only the lambda, which skips the confirmation below
                    // for an unknown mode.
                    return;
                }
            }
            plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", args[2] + " for " + target.getName()));
        });
    }

    private void keys(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: /up keys <player> <key> <amount>"));
            return;
        }
        Player target = target(sender, args, 1);
        if (target == null) {
            return;
        }
        plugin.getProfileService().get(target).ifPresent(profile -> {
            // The key id is lower-cased, and the amount is rounded to a long: "2.6" gives 3 and an
            // unreadable value gives 0.
            plugin.getPrisonItemService().giveKey(target, profile, args[2].toLowerCase(java.util.Locale.ROOT), Math.round(parseDouble(args[3])));
            plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", "keys for " + target.getName()));
        });
    }

    /**
     * Gives exactly one pet of the named type. The level is the optional fourth word, truncated
     * toward zero, so "3.9" gives level 3; without it the level is 1.
     */
    private void pet(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: /up pet <player> <pet> [level]"));
            return;
        }
        Player target = target(sender, args, 1);
        if (target == null) {
            return;
        }
        plugin.getProfileService().get(target).ifPresent(profile -> {
            int level = args.length >= 4 ? (int) parseDouble(args[3]) : 1;
            // The pet id is looked up as typed. If no pet matches, neither the target nor the
            // sender gets any message.
            plugin.getPetService().pet(args[2]).ifPresent(pet -> {
                plugin.getPrisonItemService().givePet(target, profile, pet, level, 1L);
                plugin.getMessages().send(target, "pet-given", java.util.Map.of("pet", args[2]));
                plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", "pet for " + target.getName()));
            });
        });
    }

    /**
     * The word layout is: subcommand, player, type, id, then type-specific numbers. The general
     * amount is the fifth word, clamped to at least 1, so "0" or an unreadable value gives 1 and
     * "2.5" rounds to 3.
     */
    private void item(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: /up item <player> <type> <id> [amount]"));
            sender.sendMessage(ro.nornenix.util.Text.mm("<gray>Types: menuitem, crate, key, pet, robot, petegg, booster, perkticket, attachmentbox, attachment, backpackupgrade, shard, mineblock, armor"));
            return;
        }
        Player target = target(sender, args, 1);
        if (target == null) {
            return;
        }
        plugin.getProfileService().get(target).ifPresent(profile -> {
            // Type and id are lower-cased and hyphens become underscores, so "Pet-Egg" matches the
            // "pet_egg" case and "coal-ore" becomes "coal_ore".
            String type = args[2].toLowerCase(java.util.Locale.ROOT).replace("-", "_");
            String id = args[3].toLowerCase(java.util.Locale.ROOT).replace("-", "_");
            long amount = args.length >= 5 ? Math.max(1L, Math.round(parseDouble(args[4]))) : 1L;
            switch (type) {
                case "crate" -> plugin.getPrisonItemService().giveCrate(target, profile, id, amount);
                case "key" -> plugin.getPrisonItemService().giveKey(target, profile, id, amount);
                case "menuitem", "menu_item" -> plugin.getPrisonItemService().giveMenuItem(target, profile, id, amount);
                // For pets and robots, the fifth word is the count and the sixth is the level,
                // truncated and defaulting to 1. An unknown id gives nothing.
                case "pet" -> {
                    int level = args.length >= 6 ? (int) parseDouble(args[5]) : 1;
                    plugin.getPetService().pet(id).ifPresent(pet -> plugin.getPrisonItemService().givePet(target, profile, pet, level, amount));
                }
                case "robot" -> {
                    int level = args.length >= 6 ? (int) parseDouble(args[5]) : 1;
                    plugin.getRobotService().robot(id).ifPresent(robot -> plugin.getPrisonItemService().giveRobot(target, profile, robot, level, amount));
                }
                case "petegg", "pet_egg" -> plugin.getPrisonItemService().givePetEgg(target, profile, id, amount);
                // Boosters read the fifth word as a percent (at least 1, default 25), the sixth as
                // seconds (at least 60, default 900) and the seventh as a count. For example
                // "booster money 50 30" gives percent 50, seconds max(60, 30) = 60 and count 1.
                case "booster" -> {
                    int percent = args.length >= 5 ? Math.max(1, (int) parseDouble(args[4])) : 25;
                    int seconds = args.length >= 6 ? Math.max(60, (int) parseDouble(args[5])) : 900;
                    long boosterAmount = args.length >= 7 ? Math.max(1L, Math.round(parseDouble(args[6]))) : 1L;
                    plugin.getPrisonItemService().giveBooster(target, profile, id, percent, seconds, boosterAmount);
                }
                case "perkticket", "perk_ticket" -> plugin.getPrisonItemService().givePerkTicket(target, profile, id, amount);
                case "attachmentbox", "attachment_box" -> plugin.getPrisonItemService().giveAttachmentBox(target, profile, id, amount);
                case "attachment" -> plugin.getPrisonItemService().giveAttachment(target, profile, id, amount);
                // For backpack upgrades, the fifth word is the number of levels (at least 1) and
                // the sixth is the count (at least 1), both defaulting to 1.
                case "backpackupgrade", "backpack_upgrade" -> {
                    int levels = args.length >= 5 ? Math.max(1, (int) parseDouble(args[4])) : 1;
                    long upgradeAmount = args.length >= 6 ? Math.max(1L, Math.round(parseDouble(args[5]))) : 1L;
                    plugin.getPrisonItemService().giveBackpackUpgrade(target, profile, id, levels, upgradeAmount);
                }
                case "shard" -> plugin.getArmorService().tier(id).ifPresent(tier -> plugin.getPrisonItemService().giveShard(target, profile, tier, amount));
                case "mineblock", "mine_block" -> {
                    // The id is upper-cased before Material.matchMaterial, so "diamond_ore"
                    // resolves to DIAMOND_ORE. A name with no matching material gives nothing.
                    Material material = Material.matchMaterial(id.toUpperCase(java.util.Locale.ROOT));
                    if (material != null) {
                        plugin.getPrisonItemService().giveMineBlock(target, profile, material, amount);
                    }
                }
                // For armor, the fifth word is the piece, the sixth the level (at least 1) and the
                // seventh the count (at least 1). The tier comes from the id, and only a tier the
                // armor service knows is given.
                case "armor" -> {
                    if (args.length < 5) {
                        sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: /up item <player> armor <tier> <piece> [level] [amount]"));
                        return;
                    }
                    String piece = args[4].toLowerCase(java.util.Locale.ROOT);
                    int level = args.length >= 6 ? Math.max(1, (int) parseDouble(args[5])) : 1;
                    long armorAmount = args.length >= 7 ? Math.max(1L, Math.round(parseDouble(args[6]))) : 1L;
                    plugin.getArmorService().tier(id).ifPresent(tier -> plugin.getPrisonItemService().giveArmor(target, profile, tier, piece, level, armorAmount));
                }
                default -> {
                    sender.sendMessage(ro.nornenix.util.Text.mm("<red>Unknown item type."));
                    return;
                }
            }
            // Only the armor usage branch and the unknown-type branch return early. Every other
            // branch reaches this confirmation, even when its lookup found nothing.
            plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", type + " item for " + target.getName()));
        });
    }

    private void pickaxe(CommandSender sender, String[] args) {
        // "reset" shifts the player name one place to the right: "/up pickaxe reset Alex" reads
        // index 2, and "/up pickaxe Alex" reads index 1. Neither path needs a loaded profile.
        boolean reset = args.length >= 2 && args[1].equalsIgnoreCase("reset");
        Player target = target(sender, args, reset ? 2 : 1);
        if (target == null) {
            return;
        }
        if (reset) {
            plugin.getPickaxeService().resetPickaxe(target);
            plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", "fresh pickaxe for " + target.getName()));
        } else {
            plugin.getPickaxeService().ensurePickaxe(target);
            plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", "pickaxe for " + target.getName()));
        }
    }

    /**
     * A file name is required after "reset". The config manager returns the backup file it made,
     * or null when there was none.
     */
    private void config(CommandSender sender, String[] args) {
        if (args.length < 3 || !args[1].equalsIgnoreCase("reset")) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: /up config reset < file>"));
            return;
        }
        try {
            File backup = plugin.getConfigManager().resetFromDefaults(args[2]);
            // The reload runs only when the reset did not throw, so a failed reset leaves the
            // loaded config untouched.
            plugin.reloadNorneNix();
            String backupText = backup == null ? "no previous file" : backup.getName();
            sender.sendMessage(ro.nornenix.util.Text.mm("<green>Reset <white>" + args[2] + "<green> from bundled defaults. Backup: <white>" + backupText));
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>" + exception.getMessage()));
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not reset config " + args[2] + ": " + exception.getMessage());
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Could not reset config. Check console."));
        }
    }

    private void rank(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: /up rank <player> <rank>"));
            return;
        }
        Player target = target(sender, args, 1);
        if (target == null) {
            return;
        }
        // The rank id and its mine level are set together from the rank definition. An unknown
        // rank leaves the profile unchanged and sends no message.
        plugin.getProfileService().get(target).ifPresent(profile -> {
            var rank = plugin.getRankService().getRank(args[2]).orElse(null);
            if (rank != null) {
                profile.setRank(rank.id());
                profile.setMineLevel(rank.mineLevel());
                plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", "rank for " + target.getName()));
            }
        });
    }

    private void mineLevel(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Usage: /up minelevel <player> <level>"));
            return;
        }
        Player target = target(sender, args, 1);
        if (target == null) {
            return;
        }
        plugin.getProfileService().get(target).ifPresent(profile -> {
            // The level is truncated toward zero, and an unreadable value sets it to 0.
            profile.setMineLevel((int) parseDouble(args[2]));
            plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", "mine level for " + target.getName()));
        });
    }

    /**
     * Checks run in order: yes, cancel, spawn or spawn14, then "reset <id>". Anything else,
     * including "reset" without an id, prints the hint line.
     */
    private void mineAdmin(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("yes")) {
            plugin.getDemoMineSetupService().continueSeasonMines(sender);
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("cancel")) {
            plugin.getDemoMineSetupService().cancelSeasonMines(sender);
            return;
        }
        if (args.length >= 2 && (args[1].equalsIgnoreCase("spawn") || args[1].equalsIgnoreCase("spawn14"))) {
            setupSeasonMines(sender, args);
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("reset")) {
            // An unknown mine id gets mine-missing instead of the confirmation.
            plugin.getMineService().mine(args[2]).ifPresentOrElse(mine -> {
                plugin.getMineService().reset(mine);
                plugin.getMessages().send(sender, "admin-set", java.util.Map.of("target", "mine reset " + args[2]));
            }, () -> plugin.getMessages().send(sender, "mine-missing"));
            return;
        }
        sender.sendMessage(ro.nornenix.util.Text.mm("<yellow>Use <white>/up mine spawn here force<yellow>, <white>/up mine yes<yellow>, <white>/up mine cancel<yellow>, or <white>/up mine reset <id><yellow>."));
    }

    /**
     * Returns null after telling the sender why, so each caller only needs to return on null.
     * getPlayerExact matches a full online name ignoring case, never a prefix.
     */
    private Player target(CommandSender sender, String[] args, int index) {
        if (args.length <= index) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Missing player."));
            return null;
        }
        Player target = Bukkit.getPlayerExact(args[index]);
        if (target == null) {
            sender.sendMessage(ro.nornenix.util.Text.mm("<red>Player not found or profile offline."));
        }
        return target;
    }

    /**
     * Any text Double.parseDouble rejects becomes 0. Accepted forms include "1e3", which gives
     * 1000.
     */
    private double parseDouble(String input) {
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException exception) {
            return 0D;
        }
    }

    /**
     * The scan starts at index 1 so the subcommand word itself never counts as a flag. Matching
     * ignores case, so for "mines spawn HERE" both hasArg("spawn") and hasArg("here") are true.
     */
    private boolean hasArg(String[] args, String value) {
        for (int index = 1; index < args.length; index++) {
            if (args[index].equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The length of args is the position being typed, and its last element is the partial word.
     * Each check below tests the subcommand in args[0] together with that position.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("nornenix")) {
            if (args.length == 1) {
                return List.of("help", "reload", "debug", "currency", "keys", "pet", "item", "pickaxe", "rank", "minelevel", "mine", "mines", "schematic", "config", "save");
            }
            // At position 2, these subcommands complete with the names of online players, matching
            // the index target reads.
            if (args.length == 2 && List.of("debug", "currency", "keys", "pet", "item", "rank", "minelevel").contains(args[0].toLowerCase(java.util.Locale.ROOT))) {
                return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("item")) {
                return List.of("menuitem", "crate", "key", "pet", "robot", "petegg", "booster", "perkticket", "attachmentbox", "attachment", "backpackupgrade", "shard", "mineblock", "armor");
            }
            if (args.length == 4 && args[0].equalsIgnoreCase("item")) {
                // The same hyphen-to-underscore normalization as item() lets the id suggestions
                // follow either spelling of the type.
                return switch (args[2].toLowerCase(java.util.Locale.ROOT).replace("-", "_")) {
                    case "crate" -> plugin.getCrateService().crates().stream().map(crate -> crate.id()).toList();
                    case "pet" -> plugin.getPetService().pets().stream().map(pet -> pet.id()).toList();
                    case "robot" -> plugin.getRobotService().robots().stream().map(robot -> robot.id()).toList();
                    case "petegg", "perkticket", "attachmentbox" -> List.of("common", "rare", "epic", "legendary", "hero");
                    case "menuitem", "menu_item" -> List.of("backpack", "pets");
                    case "booster" -> List.of("money", "tokens", "gems", "essence", "all");
                    case "attachment" -> plugin.getPrisonItemService().attachmentIds();
                    case "backpackupgrade" -> plugin.getPrisonItemService().backpackUpgradeIds();
                    case "shard", "armor" -> plugin.getArmorService().tiers().stream().map(tier -> tier.id()).toList();
                    case "mineblock" -> List.of("stone", "coal_ore", "iron_ore", "gold_ore", "diamond_ore", "emerald_ore");
                    default -> List.of();
                };
            }
            // For armor, position 5 is the piece, matching args[4] in item().
            if (args.length == 5 && args[0].equalsIgnoreCase("item") && args[2].equalsIgnoreCase("armor")) {
                return plugin.getArmorService().pieces();
            }
            // Position 2 of pickaxe offers "reset" as well as player names, because either can
            // come first.
            if (args.length == 2 && args[0].equalsIgnoreCase("pickaxe")) {
                List<String> completions = new ArrayList<>();
                completions.add("reset");
                completions.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
                return completions;
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("pickaxe") && args[1].equalsIgnoreCase("reset")) {
                return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            }
            // Flags already typed anywhere after the subcommand are left out. For example,
            // "setupdemo here" plus a partial word suggests "spawn" and "force" only.
            if ((args.length == 2 || args.length == 3) && args[0].equalsIgnoreCase("setupdemo")) {
                List<String> completions = new ArrayList<>();
                if (!hasArg(args, "spawn")) {
                    completions.add("spawn");
                }
                if (!hasArg(args, "here")) {
                    completions.add("here");
                }
                if (!hasArg(args, "force")) {
                    completions.add("force");
                }
                return completions;
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("schematic")) {
                return List.of("spawn");
            }
            // At positions 3 and 4 after "spawn", only the flags not yet typed are offered.
            if ((args.length == 3 || args.length == 4) && args[0].equalsIgnoreCase("schematic") && args[1].equalsIgnoreCase("spawn")) {
                List<String> completions = new ArrayList<>();
                if (!hasArg(args, "here")) {
                    completions.add("here");
                }
                if (!hasArg(args, "force")) {
                    completions.add("force");
                }
                return completions;
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("mines")) {
                return List.of("spawn", "spawn14", "yes", "cancel");
            }
            // spawn and spawn14 take the same here/force flags as schematic spawn.
            if ((args.length == 3 || args.length == 4) && args[0].equalsIgnoreCase("mines") && (args[1].equalsIgnoreCase("spawn") || args[1].equalsIgnoreCase("spawn14"))) {
                List<String> completions = new ArrayList<>();
                if (!hasArg(args, "here")) {
                    completions.add("here");
                }
                if (!hasArg(args, "force")) {
                    completions.add("force");
                }
                return completions;
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("mine")) {
                return List.of("spawn", "spawn14", "yes", "cancel", "reset");
            }
            // The mine admin subcommand offers the same spawn flags as mines, since both run
            // setupSeasonMines.
            if ((args.length == 3 || args.length == 4) && args[0].equalsIgnoreCase("mine") && (args[1].equalsIgnoreCase("spawn") || args[1].equalsIgnoreCase("spawn14"))) {
                List<String> completions = new ArrayList<>();
                if (!hasArg(args, "here")) {
                    completions.add("here");
                }
                if (!hasArg(args, "force")) {
                    completions.add("force");
                }
                return completions;
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("config")) {
                return List.of("reset");
            }
            if (args.length == 3 && args[0].equalsIgnoreCase("config") && args[1].equalsIgnoreCase("reset")) {
                // Suggested file names come from the config manager's known files.
                return plugin.getConfigManager().knownFiles();
            }
            return List.of();
        }
        // Gang completions list the same first words the gang switch accepts, and give player
        // names only for invite and kick.
        if (command.getName().equalsIgnoreCase("gang")) {
            if (args.length == 1) {
                return List.of("menu", "create", "invite", "accept", "leave", "kick", "disband", "info", "cell", "mine", "worlds", "upgrades");
            }
            if (args.length == 2 && List.of("invite", "kick").contains(args[0].toLowerCase(java.util.Locale.ROOT))) {
                return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            }
            return List.of();
        }
        if (command.getName().equalsIgnoreCase("rankup")) {
            return args.length == 1 ? List.of("max") : List.of();
        }
        if (command.getName().equalsIgnoreCase("mine")) {
            return args.length == 1 ? List.of("teleport", "list") : List.of();
        }
        // Other commands get an empty mutable list, so the client shows no suggestions.
        return new ArrayList<>();
    }
}
