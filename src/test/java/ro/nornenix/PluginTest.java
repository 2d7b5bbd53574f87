package ro.nornenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.standin.StandinServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import ro.nornenix.menu.MenuHolder;
import ro.nornenix.profile.PlayerProfile;

/** Starts the stand-in server in a fresh folder and loads the plug-in from the build's classes, as the console does. */
public abstract class PluginTest {
    @TempDir
    protected Path root;
    protected StandinServer host;
    protected NorneNixPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @AfterEach
    void stopServer() {
        if (host != null && !host.isStopped()) {
            host.stop();
        }
    }

    protected void start() throws Exception {
        host = StandinServer.start(root.toFile());
        host.server().setConsoleOutput(null);
        plugin = (NorneNixPlugin) host.loadPlugin(new File("target/classes"));
    }

    protected void restart() throws Exception {
        host.stop();
        start();
    }

    /** Joins a player and waits until the profile has loaded. */
    protected Player join(String name) {
        Player player = host.join(name);
        assertTrue(host.tickUntil(() -> plugin.getProfileService().get(player).isPresent(), 200), "profile loads");
        host.tick(2);
        return player;
    }

    protected String chat(Player player) {
        return String.join("\n", player.chatLog());
    }

    protected String console() {
        return String.join("\n", host.server().getConsoleSender().chatLog());
    }

    protected PlayerProfile profile(Player player) {
        return plugin.getProfileService().get(player).orElseThrow();
    }

    /** The type of the plug-in menu the player has open, or null. */
    protected String menu(Player player) {
        return player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder holder ? holder.type() : null;
    }

    /** Edits a file in the plug-in's data folder as an admin would, then reloads through the admin command. */
    protected void editConfig(String file, Map<String, Object> values) throws IOException {
        File target = new File(plugin.getDataFolder(), file);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(target);
        values.forEach(config::set);
        config.save(target);
        host.console("nornenix reload");
    }
}
