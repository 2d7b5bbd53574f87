// Stand-in of the Paper server for NorneNix: the host API that tests and the console drive.
package org.bukkit.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Host API of the stand-in server. One server runs at a time; Bukkit's statics point at it.
 *
 * <pre>
 * StandinServer host = StandinServer.start(rootDir);       // fresh server; plug-in data goes to rootDir/plugins/&lt;name&gt;/
 * JavaPlugin plugin = host.loadPlugin(new File("target/classes"));   // or a jar: reads plugin.yml, loads, enables
 * Player steve = host.join("Steve");                       // online, then PlayerJoinEvent
 * host.command(steve, "/mine list");                       // or host.console("nornenix help")
 * host.tick(20);                                           // 20 ticks: sync tasks run on this thread
 * host.tickUntil(() -> ..., 200);                          // ticks until the condition holds (async work may finish meanwhile)
 * steve.chatLog(); steve.bookLog();  // what the player was shown, as plain text / books
 * host.sidebar(steve);                                     // the sidebar lines, title first
 * PlayerActions.breakBlock(steve, 4, 69, -95);             // what a client does, as the events a server fires (see PlayerActions)
 * host.quit(steve);                                        // PlayerQuitEvent, then offline
 * host.stop();                                             // disables plug-ins, stops the scheduler and waits for it
 * </pre>
 *
 * The console (class Console, the stand-in jar's main class) drives this same API from typed lines.
 *
 * Output: log records and what the console is sent go to server().setConsoleOutput (standard output by
 * default); what players are shown also goes to server().setPlayerOutput when one is set. Exceptions that
 * plug-ins throw in handlers, tasks and commands are logged and kept in errors().
 */
public final class StandinServer {
    private static StandinServer current;

    private final Server server;
    private final StandinPluginLoader loader;
    private boolean stopped;

    private StandinServer(Server server) {
        this.server = server;
        this.loader = new StandinPluginLoader(server);
    }

    /**
     * Starts a fresh server with its working directory at rootDirectory (made if missing). A server
     * still running from before (say, a test that failed before stopping it) is stopped first.
     */
    public static synchronized StandinServer start(File rootDirectory) {
        if (current != null && !current.stopped) {
            current.server.getLogger().warning("A new server starts while this one still runs; stopping it");
            current.stop();
        }
        if (Bukkit.getServer() != null) {
            throw new IllegalStateException("Another server is installed in Bukkit; stop it first");
        }
        if (!rootDirectory.isDirectory() && !rootDirectory.mkdirs()) {
            throw new IllegalArgumentException("Cannot create server directory " + rootDirectory);
        }
        Server server = new Server(rootDirectory);
        Bukkit.setServer(server);
        server.getLogger().info("Starting stand-in server in " + server.getRootDirectory());
        current = new StandinServer(server);
        return current;
    }

    public Server server() {
        return server;
    }

    /** Loads and enables the plug-in in a jar or class directory; throws when it cannot be loaded or fails to enable. */
    public JavaPlugin loadPlugin(File source) throws InvalidDescriptionException {
        JavaPlugin plugin = loader.load(source);
        if (!loader.enable(plugin)) {
            throw new IllegalStateException("Plug-in " + plugin.getName() + " failed to enable: " + server.getErrors());
        }
        return plugin;
    }

    /** Joins a player with the offline-mode id for the name. */
    public Player join(String name) {
        return join(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    /** Brings the player online (the same object as on an earlier visit) and fires PlayerJoinEvent; the join message is broadcast. */
    public Player join(String name, UUID uuid) {
        Player player = server.getOrCreatePlayer(name, uuid);
        if (player.isOnline()) {
            throw new IllegalStateException(name + " is already online");
        }
        server.addOnlinePlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(event);
        if (event.joinMessage() != null) {
            server.broadcast(event.joinMessage());
        }
        return player;
    }

    /** Closes the player's inventory, fires PlayerQuitEvent, takes the player offline and broadcasts the quit message. */
    public void quit(Player player) {
        if (!player.isOnline()) {
            throw new IllegalStateException(player.getName() + " is not online");
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game", NamedTextColor.YELLOW));
        server.getPluginManager().callEvent(event);
        server.removeOnlinePlayer(player);
        if (event.quitMessage() != null) {
            server.broadcast(event.quitMessage());
        }
    }

    /** The online player with that name, or null. */
    public Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** Runs one tick on this thread. */
    public void tick() {
        server.tick();
    }

    /** Runs that many ticks. */
    public void tick(int ticks) {
        for (int index = 0; index < ticks; index++) {
            server.tick();
        }
    }

    /**
     * Ticks until the condition holds, at most maxTicks times, pausing a moment between ticks so work on
     * other threads can finish. Returns whether the condition held.
     */
    public boolean tickUntil(BooleanSupplier condition, int maxTicks) {
        for (int index = 0; index < maxTicks; index++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            server.tick();
            try {
                Thread.sleep(2L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
        return condition.getAsBoolean();
    }

    /** Runs a command line (leading slash optional) as the sender; false for an unknown or failed command. */
    public boolean command(CommandSender sender, String line) {
        return server.dispatchCommand(sender, line);
    }

    /** Runs a command line as the console. */
    public boolean console(String line) {
        return server.dispatchCommand(server.getConsoleSender(), line);
    }

    /** The tab completions for a partly typed line (see Server.tabComplete). */
    public List<String> tabComplete(CommandSender sender, String line) {
        return server.tabComplete(sender, line);
    }

    /** The player's sidebar: title, then entries from the highest score down, as plain text; empty when none is shown. */
    public List<String> sidebar(Player player) {
        return player.getScoreboard().renderSidebar();
    }

    public List<Server.ReportedError> errors() {
        return server.getErrors();
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Disables the plug-ins (last loaded first), takes the remaining players offline, shuts the scheduler
     * down and waits up to 30 seconds for its workers, then releases Bukkit's statics. Calling it again does
     * nothing.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        server.getLogger().info("Stopping stand-in server");
        try {
            loader.disableAll();
            for (Player player : server.getOnlinePlayers()) {
                player.closeInventory();
                server.getPluginManager().callEvent(new PlayerQuitEvent(player, null));
                server.removeOnlinePlayer(player);
            }
            try {
                if (!server.getScheduler().shutdown(30_000L)) {
                    server.getLogger().warning("Async tasks were still running after 30 seconds");
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            loader.close();
        } finally {
            if (Bukkit.getServer() == server) {
                Bukkit.setServer(null);
            }
        }
    }
}
