// Stand-in of the Paper API for NorneNix: static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Host side: installs the running server, or clears it with null. */
    public static void setServer(Server value) {
        // Unlike Bukkit, which refuses to replace a server that is already set, this stub
        // overwrites the server and also accepts null to clear it.
        server = value;
    }

    private static Server server() {
        Server current = server;
        // With no server installed, every static call here throws IllegalStateException, unlike
        // Bukkit, which dereferences its null field and fails with NullPointerException.
        if (current == null) {
            throw new IllegalStateException("No stand-in server is running");
        }
        return current;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(UUID uuid) {
        return server().getPlayer(uuid);
    }

    public static Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static World getWorld(String name) {
        return server().getWorld(name);
    }

    public static int broadcast(Component message) {
        return server().broadcast(message);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return server().createInventory(holder, size, title);
    }

    public static Inventory createInventory(InventoryHolder holder, int size) {
        return server().createInventory(holder, size);
    }

    public static BlockData createBlockData(String data) {
        return server().createBlockData(data);
    }

    public static PlayerProfile createProfile(UUID uuid, String name) {
        return server().createProfile(uuid, name);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server().dispatchCommand(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static ScoreboardManager getScoreboardManager() {
        return server().getScoreboardManager();
    }

    public static Logger getLogger() {
        return server().getLogger();
    }
}
