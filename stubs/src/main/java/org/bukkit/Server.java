// Stand-in of the Paper API for NorneNix: the one in-memory server (worlds, players, commands, plug-ins, scheduler).
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * The plug-in sees this through Bukkit's static methods. Members marked "host side" are for the
 * stand-in host (org.bukkit.standin.StandinServer), not part of what a plug-in calls.
 */
public class Server {
    public static final String DEFAULT_WORLD = "world";

    private final File rootDirectory;
    private final Logger logger;
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final List<ReportedError> errors = Collections.synchronizedList(new ArrayList<>());
    private final ConsoleCommandSender console;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private volatile Consumer<String> consoleOutput = System.out::println;
    private volatile Consumer<String> playerOutput;

    /** Host side: a server whose working directory (holding plugins/) is rootDirectory; the world "world" exists. */
    public Server(File rootDirectory) {
        this.rootDirectory = rootDirectory.getAbsoluteFile();
        this.logger = Logger.getAnonymousLogger();
        this.logger.setUseParentHandlers(false);
        this.logger.setLevel(Level.ALL);
        this.logger.addHandler(new ConsoleLogHandler(this));
        this.console = new ConsoleCommandSender(() -> consoleOutput);
        this.pluginManager = new PluginManager(this);
        this.scheduler = new BukkitScheduler(this::reportError);
        createWorld(DEFAULT_WORLD);
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // ---- worlds ----

    public synchronized World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public synchronized List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** Host side: the world of that name, made empty (all air, heights -64 to 320) when it does not exist yet. */
    public synchronized World createWorld(String name) {
        return worlds.computeIfAbsent(name, key -> new World(key, -64, 320));
    }

    // ---- players ----

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(online.values()));
    }

    public synchronized Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public synchronized Player getPlayerExact(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Host side: the player object for that id, kept between visits (inventory, location, op); made at the
     * default world's spawn on the first visit. Does not bring the player online.
     */
    public synchronized Player getOrCreatePlayer(String name, UUID uuid) {
        return known.computeIfAbsent(uuid, id -> new Player(this, name, id, getWorld(DEFAULT_WORLD).getSpawnLocation()));
    }

    /** Host side: marks the player online. */
    public synchronized void addOnlinePlayer(Player player) {
        online.put(player.getUniqueId(), player);
        player.setOnline(true);
    }

    /** Host side: marks the player offline. */
    public synchronized void removeOnlinePlayer(Player player) {
        online.remove(player.getUniqueId());
        player.setOnline(false);
    }

    /** Sends the message to every online player and the console; returns how many received it. */
    public int broadcast(Component message) {
        int count = 0;
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count + 1;
    }

    // ---- factories ----

    /** A chest inventory; the size must be a multiple of 9 from 9 to 54. */
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new Inventory(holder, InventoryType.CHEST, size, title == null ? Component.text("Chest") : title);
    }

    public Inventory createInventory(InventoryHolder holder, int size) {
        return createInventory(holder, size, Component.text("Chest"));
    }

    /** Parses "minecraft:id[key=value,...]"; throws IllegalArgumentException for an unknown id. */
    public BlockData createBlockData(String data) {
        return BlockData.parse(data);
    }

    public PlayerProfile createProfile(UUID uuid, String name) {
        return new PlayerProfile(uuid, name);
    }

    // ---- commands ----

    /** Host side: makes a command reachable by its name, its aliases and "plugin:name"; the first to claim a label keeps it. */
    public synchronized void registerCommand(PluginCommand command) {
        String prefix = command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":";
        List<String> labels = new ArrayList<>();
        labels.add(command.getName().toLowerCase(Locale.ROOT));
        for (String alias : command.getAliases()) {
            labels.add(alias.toLowerCase(Locale.ROOT));
        }
        for (String label : labels) {
            commands.putIfAbsent(label, command);
            commands.putIfAbsent(prefix + label, command);
        }
    }

    /** The command reachable by that label (name, alias or "plugin:name"), or null. */
    public synchronized PluginCommand getPluginCommand(String label) {
        return label == null ? null : commands.get(label.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs "label args..." (a leading slash is ignored) as the sender. Unknown commands tell the sender
     * so and give false; an exception in the command is reported and the sender told.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            return command.execute(sender, label, args);
        } catch (Throwable throwable) {
            reportError("Unhandled exception executing command '" + label + "' in " + command, throwable);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /**
     * Host side: the completions for a partly typed line. Without a space, the command labels that start
     * with it; otherwise the command's completions for its arguments (the last one may be empty).
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            String typed = line.toLowerCase(Locale.ROOT);
            synchronized (this) {
                for (Map.Entry<String, PluginCommand> entry : commands.entrySet()) {
                    if (entry.getKey().startsWith(typed)) {
                        labels.add(entry.getKey());
                    }
                }
            }
            return labels;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = getPluginCommand(label);
        if (command == null) {
            return new ArrayList<>();
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            List<String> result = command.tabComplete(sender, label, args);
            return result == null ? new ArrayList<>() : new ArrayList<>(result);
        } catch (Throwable throwable) {
            reportError("Unhandled exception during tab completion of '" + line + "' in " + command, throwable);
            return new ArrayList<>();
        }
    }

    // ---- host side: ticks, output, errors ----

    /** Host side: runs one tick on the calling thread: tasks, then effect timers. */
    public void tick() {
        scheduler.heartbeat();
        for (Player player : getOnlinePlayers()) {
            player.tickEffects();
        }
    }

    public File getRootDirectory() {
        return rootDirectory;
    }

    public File getPluginsFolder() {
        return new File(rootDirectory, "plugins");
    }

    public void setConsoleOutput(Consumer<String> output) {
        this.consoleOutput = output;
    }

    /** Host side: where "[Name] text" lines of what players are shown go; null (the default) for nowhere. */
    public Consumer<String> getPlayerOutput() {
        return playerOutput;
    }

    public void setPlayerOutput(Consumer<String> output) {
        this.playerOutput = output;
    }

    /** Host side: every log line so far, formatted as printed. */
    public List<String> getLogLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    void addLogLine(String line) {
        logLines.add(line);
        Consumer<String> sink = consoleOutput;
        if (sink != null) {
            sink.accept(line);
        }
    }

    /** Host side: logs an exception thrown by a plug-in (event handler, task, command) and keeps it for getErrors. */
    public void reportError(String message, Throwable error) {
        errors.add(new ReportedError(message, error));
        logger.log(Level.SEVERE, message, error);
    }

    /** Host side: the exceptions plug-ins threw so far. */
    public List<ReportedError> getErrors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    /** Host side: an exception a plug-in threw, with what the server was doing. */
    public record ReportedError(String message, Throwable error) {
        @Override
        public String toString() {
            return message + ": " + error;
        }
    }
}
