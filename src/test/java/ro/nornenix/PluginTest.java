package ro.nornenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.bukkit.standin.StandinServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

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
}
