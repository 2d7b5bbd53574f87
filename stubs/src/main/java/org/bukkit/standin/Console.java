// Stand-in of the Paper server for NorneNix: the console, the main class that loads a plug-in jar and lets a person play.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

/**
 * java org.bukkit.standin.Console PLUGIN.jar [SERVER-FOLDER]
 *
 * Starts the stand-in server in SERVER-FOLDER (default "run"; the plug-in's data goes to
 * plugins/&lt;name&gt;/ inside it), loads and enables the plug-in jar and ticks 20 times a second on
 * this (the server) thread. A reader thread hands each typed line to the server thread, which carries
 * the queued lines out at the start of a tick. What players and the console are shown is printed as
 * plain text, "[Name] " before a player's lines. Type "help" for the lines it understands; "stop" or
 * the end of input disables the plug-in (it saves) and exits.
 */
public final class Console {
    private static final long TICK_NANOS = 50_000_000L;
    private static final String HELP = """
            Lines (NAME is an online player; X Y Z are block coordinates in the player's world):
              <command> [args]            a server command as the console types it (slash optional)
              join NAME | quit NAME | op NAME
              as NAME /command [args]     the player types a command
              break NAME X Y Z            break a block with the held item
              place NAME X Y Z            place the held block
              move NAME X Y Z             walk to a position
              use NAME [sneak]            right-click the held item
              hold NAME SLOT              select hotbar slot 0-8
              click NAME SLOT [right|shift]   click a raw slot of the open view
              drag NAME SLOT...           drag the cursor stack over raw slots of the open view
                                          raw slots: in a menu 0..size-1 are the menu, then the player's
                                          main slots 9-35, then the hotbar 0-8; with no menu open 5-8 are
                                          the armor, 9-35 the main slots, 36-44 the hotbar, 45 the off hand
              drop NAME | swap NAME | die NAME | respawn NAME
              complete [NAME] /command [args]   tab completion (as the console without NAME)
              inv NAME | menu NAME | board NAME | block X Y Z
              tick N                      let N ticks pass before the next line
              stop                        disable the plug-in (it saves) and exit; so does the end of input
            """;

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private final boolean echo;
    private StandinServer host;
    private int waitTicks;
    private boolean stopping;

    private Console(boolean echo) {
        this.echo = echo;
    }

    public static void main(String[] args) {
        if (args.length < 1 || args.length > 2 || args[0].startsWith("-")) {
            System.err.println("Usage: java -jar paper-standin.jar PLUGIN.jar [SERVER-FOLDER (default run)]");
            System.exit(2);
        }
        Console console = new Console(!isTerminal());
        System.exit(console.run(new File(args[0]), new File(args.length > 1 ? args[1] : "run")));
    }

    private int run(File pluginJar, File folder) {
        Thread reader = new Thread(this::readInput, "Console reader");
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Ctrl-C: let the server thread stop the server (the plug-in saves), then let the JVM end.
            if (finished.getCount() > 0) {
                lines.add("stop");
                try {
                    finished.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "Console shutdown"));

        Thread.currentThread().setName("Server thread");
        host = StandinServer.start(folder);
        Server server = host.server();
        // Whatever the plug-in sends to players is printed on standard output here, where Paper
        // would send it to each player's client instead.
        server.setPlayerOutput(System.out::println);
        try {
            JavaPlugin plugin = host.loadPlugin(pluginJar);
            System.out.println("Loaded " + plugin.getDescription().getFullName() + " from " + pluginJar
                    + "; server folder " + server.getRootDirectory() + ". Type help for the lines it understands.");
        } catch (Exception exception) {
            // A jar that fails to load ends the run with exit code 1, whereas Paper logs the
            // failure and keeps running without that plug-in.
            System.out.println("Cannot load the plug-in " + pluginJar + ": " + exception.getMessage());
            host.stop();
            finished.countDown();
            return 1;
        }

        long next = System.nanoTime();
        while (!stopping) {
            while (waitTicks == 0 && !stopping) {
                String line = lines.poll();
                if (line == null) {
                    break;
                }
                execute(line);
            }
            if (stopping) {
                break;
            }
            try {
                host.tick();
            } catch (RuntimeException exception) {
                System.out.println("! The tick failed: " + exception);
            }
            if (waitTicks > 0) {
                waitTicks--;
            }
            next += TICK_NANOS;
            long late = System.nanoTime() - next;
            if (late > 20 * TICK_NANOS) {
                next = System.nanoTime();
            } else if (late < 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(-late);
                } catch (InterruptedException exception) {
                    break;
                }
            }
        }
        host.stop();
        System.out.println("Stopped.");
        finished.countDown();
        return 0;
    }

    private void readInput() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException exception) {
            System.out.println("Console input failed: " + exception);
        }
        lines.add("stop");
    }

    /** Whether standard input is a terminal; when it is not (a piped script), each line is echoed as it runs. */
    private static boolean isTerminal() {
        java.io.Console console = System.console();
        if (console == null) {
            return false;
        }
        try {
            return (Boolean) java.io.Console.class.getMethod("isTerminal").invoke(console);
        } catch (ReflectiveOperationException exception) {
            return true;
        }
    }

    // ---- typed lines ----

    private void execute(String raw) {
        String line = raw.stripLeading();
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        if (echo) {
            System.out.println("> " + line);
        }
        String[] words = line.trim().split("\\s+");
        try {
            // Apart from help, tick and stop, the words handled here act out what on Paper only a
            // connected client can do, or print the server's state; Paper's console has none of
            // them and hands every line on as a command, as the default branch does.
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "help", "?" -> System.out.print(HELP);
                case "join" -> host.join(need(words, 2)[1]);
                case "quit" -> host.quit(player(words));
                case "op" -> op(need(words, 2)[1]);
                case "as" -> {
                    String[] parts = line.trim().split("\\s+", 3);
                    need(parts, 3);
                    player(parts).performCommand(parts[2]);
                }
                case "break" -> breakBlock(player(words), words);
                case "place" -> place(player(words), words);
                case "move" -> move(player(words), words);
                case "use" -> use(player(words), words.length > 2 && words[2].equalsIgnoreCase("sneak"));
                case "hold" -> hold(player(words), integer(need(words, 3)[2]));
                case "click" -> click(player(words), words);
                case "drag" -> drag(player(words), words);
                case "drop" -> drop(player(words));
                case "swap" -> swap(player(words));
                case "die" -> {
                    Player player = player(words);
                    PlayerDeathEvent event = PlayerActions.die(player);
                    say(player.getName() + " is dead; " + event.getDrops().size() + " stacks dropped");
                }
                case "respawn" -> {
                    Player player = player(words);
                    PlayerActions.respawn(player);
                    say(player.getName() + " respawned at " + position(player));
                }
                case "complete" -> complete(line.substring(words[0].length()).stripLeading());
                case "inv" -> showInventory(player(words));
                case "menu" -> showMenu(player(words));
                case "board" -> showBoard(player(words));
                case "block" -> showBlock(words);
                case "tick" -> waitTicks = Math.max(0, integer(need(words, 2)[1]));
                case "stop" -> stopping = true;
                default -> host.console(line.trim());
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            System.out.println("! " + exception.getMessage());
        } catch (RuntimeException exception) {
            System.out.println("! " + exception);
        }
    }

    private void op(String name) {
        Player player = host.player(name);
        if (player == null) {
            // A name never seen gets the offline-mode UUID derived from the name alone, with no
            // account lookup such as Paper makes in online mode.
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = host.server().getOrCreatePlayer(name, uuid);
        }
        player.setOp(true);
        say("Made " + player.getName() + " a server operator");
    }

    private void breakBlock(Player player, String[] words) {
        need(words, 5);
        Block block = player.getWorld().getBlockAt(integer(words[2]), integer(words[3]), integer(words[4]));
        String type = block.getType().name();
        PlayerActions.BlockBreak result = PlayerActions.breakBlock(player, block);
        if (!result.broken()) {
            say(player.getName() + " could not break " + type + " at " + at(block) + " (cancelled)");
            return;
        }
        String damage = result.damage() == null ? ""
                : result.damage().isCancelled() ? "; tool damage cancelled" : "; tool damaged by " + result.damage().getDamage();
        say(player.getName() + " broke " + type + " at " + at(block) + damage);
    }

    private void place(Player player, String[] words) {
        need(words, 5);
        Block block = player.getWorld().getBlockAt(integer(words[2]), integer(words[3]), integer(words[4]));
        ItemStack hand = player.getInventory().getItemInMainHand();
        BlockPlaceEvent event = PlayerActions.place(player, block);
        if (event == null) {
            say(player.getName() + " placed nothing: " + (hand.isEmpty() || !hand.getType().isBlock()
                    ? "the held item " + describe(hand) + " is no block" : at(block) + " holds " + block.getType()));
        } else if (event.isCancelled()) {
            say(player.getName() + " could not place " + hand.getType() + " at " + at(block) + " (cancelled)");
        } else {
            say(player.getName() + " placed " + block.getType() + " at " + at(block));
        }
    }

    private void move(Player player, String[] words) {
        need(words, 5);
        PlayerMoveEvent event = PlayerActions.move(player, number(words[2]), number(words[3]), number(words[4]));
        say(event.isCancelled() ? player.getName() + " could not move (cancelled); stays at " + position(player)
                : player.getName() + " moved to " + position(player));
    }

    private void use(Player player, boolean sneak) {
        PlayerInteractEvent event = PlayerActions.use(player, sneak);
        say(player.getName() + (sneak ? " sneaking" : "") + " right-clicked with "
                + (event.getItem() == null ? "an empty hand" : describe(event.getItem())) + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void hold(Player player, int slot) {
        PlayerItemHeldEvent event = PlayerActions.hold(player, slot);
        PlayerInventory inventory = player.getInventory();
        say(event.isCancelled() ? player.getName() + " could not select slot " + slot + " (cancelled)"
                : player.getName() + " holds slot " + inventory.getHeldItemSlot() + ": " + describe(inventory.getItemInMainHand()));
    }

    private void click(Player player, String[] words) {
        need(words, 3);
        int slot = integer(words[2]);
        ClickType type = ClickType.LEFT;
        if (words.length > 3) {
            switch (words[3].toLowerCase(Locale.ROOT)) {
                case "left" -> type = ClickType.LEFT;
                case "right" -> type = ClickType.RIGHT;
                case "shift" -> type = ClickType.SHIFT_LEFT;
                default -> throw new IllegalArgumentException("Click kind must be left, right or shift");
            }
        }
        String title = player.getOpenInventory().getTitle();
        InventoryClickEvent event = PlayerActions.click(player, slot, type);
        say(player.getName() + " " + type + "-clicked slot " + slot + " in \"" + title + "\""
                + (event.isCancelled() ? " (cancelled)" : "") + "; cursor: " + describe(player.getItemOnCursor()));
    }

    private void drag(Player player, String[] words) {
        need(words, 3);
        int[] slots = new int[words.length - 2];
        for (int index = 2; index < words.length; index++) {
            slots[index - 2] = integer(words[index]);
        }
        InventoryDragEvent event = PlayerActions.drag(player, slots);
        if (event == null) {
            say(player.getName() + " dragged nothing (empty cursor, or no slot can take it)");
            return;
        }
        say(player.getName() + " dragged over slots " + event.getRawSlots() + (event.isCancelled() ? " (cancelled)" : "")
                + "; cursor: " + describe(player.getItemOnCursor()));
    }

    private void drop(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand().clone();
        PlayerDropItemEvent event = PlayerActions.drop(player);
        if (event == null) {
            say(player.getName() + " has nothing in hand to drop");
            return;
        }
        say(player.getName() + (event.isCancelled() ? " could not drop " + describe(hand) + " (cancelled)"
                : " dropped " + describe(event.getItemDrop().getItemStack())));
    }

    private void swap(Player player) {
        PlayerSwapHandItemsEvent event = PlayerActions.swap(player);
        PlayerInventory inventory = player.getInventory();
        say(event.isCancelled() ? player.getName() + " could not swap hands (cancelled)"
                : player.getName() + " swapped hands: main " + describe(inventory.getItemInMainHand()) + ", off " + describe(inventory.getItemInOffHand()));
    }

    private void complete(String rest) {
        if (rest.startsWith("/")) {
            say("completions: " + host.tabComplete(host.server().getConsoleSender(), rest));
            return;
        }
        int space = rest.indexOf(' ');
        if (space < 0) {
            throw new IllegalArgumentException("Usage: complete [NAME] /command [args]");
        }
        Player player = online(rest.substring(0, space));
        say("completions: " + host.tabComplete(player, rest.substring(space + 1).stripLeading()));
    }

    // ---- showing ----

    private void showInventory(Player player) {
        PlayerInventory inventory = player.getInventory();
        say(player.getName() + " at " + position(player) + (player.isDead() ? " (dead)" : "") + ", holds slot " + inventory.getHeldItemSlot()
                + (player.isOp() ? ", op" : ""));
        String[] names = {"boots", "leggings", "chestplate", "helmet", "off hand"};
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                String label = slot < PlayerInventory.STORAGE_SIZE ? "slot " + slot : names[slot - PlayerInventory.STORAGE_SIZE];
                System.out.println("  " + label + ": " + describe(item));
            }
        }
        System.out.println("  cursor: " + describe(player.getItemOnCursor()));
        List<String> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            effects.add(effect.toString());
        }
        System.out.println("  effects: " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
    }

    private void showMenu(Player player) {
        if (!player.hasContainerOpen()) {
            say(player.getName() + " has no menu open");
            return;
        }
        InventoryView view = player.getOpenInventory();
        int size = view.getTopInventory().getSize();
        say(player.getName() + " has \"" + view.getTitle() + "\" open: raw slots 0-" + (size - 1) + "; "
                + size + "-" + (size + 26) + " are the main slots 9-35, " + (size + 27) + "-" + (size + 35) + " the hotbar");
        int fillers = 0;
        for (int slot = 0; slot < size; slot++) {
            ItemStack item = view.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            boolean named = meta.hasDisplayName() && !plain(meta.displayName()).isBlank();
            if (!named && !meta.hasLore()) {
                fillers++;
                continue;
            }
            System.out.println("  " + slot + ": " + describe(item));
            if (meta.hasLore()) {
                for (Component lore : meta.lore()) {
                    System.out.println("       " + plain(lore));
                }
            }
        }
        if (fillers > 0) {
            System.out.println("  (" + fillers + " more slots hold items without a name or lore)");
        }
        System.out.println("  cursor: " + describe(player.getItemOnCursor()));
    }

    private void showBoard(Player player) {
        List<String> sidebar = host.sidebar(player);
        if (sidebar.isEmpty()) {
            say(player.getName() + " is shown no sidebar");
            return;
        }
        say(player.getName() + "'s sidebar:");
        for (String line : sidebar) {
            System.out.println("  " + line);
        }
    }

    private void showBlock(String[] words) {
        need(words, 4);
        World world = host.server().getWorld(Server.DEFAULT_WORLD);
        Block block = world.getBlockAt(integer(words[1]), integer(words[2]), integer(words[3]));
        say("block " + at(block) + " in " + world.getName() + ": " + block.getBlockData().getAsString());
    }

    // ---- helpers ----

    private static void say(String text) {
        System.out.println("* " + text);
    }

    private static String[] need(String[] words, int count) {
        if (words.length < count) {
            throw new IllegalArgumentException("Too few words for " + words[0] + "; type help");
        }
        return words;
    }

    private Player player(String[] words) {
        return online(need(words, 2)[1]);
    }

    private Player online(String name) {
        Player player = host.player(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return player;
    }

    private static int integer(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Not a whole number: " + word);
        }
    }

    private static double number(String word) {
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Not a number: " + word);
        }
    }

    private static String at(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static String position(Player player) {
        var location = player.getLocation();
        return String.format(Locale.ROOT, "%.1f %.1f %.1f in %s", location.getX(), location.getY(), location.getZ(), location.getWorld().getName());
    }

    private static String describe(ItemStack item) {
        if (item == null || item.isEmpty()) {
            return "nothing";
        }
        String text = item.getType() + " x" + item.getAmount();
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text += " \"" + plain(meta.displayName()) + "\"";
        } else if (meta instanceof BookMeta book && book.hasTitle()) {
            text += " \"" + plain(book.title()) + "\"";
        }
        return text;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
