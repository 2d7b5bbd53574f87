/*
 * Keeps one loaded YAML configuration per fixed file name in the plugin data folder, keyed by that
 * name. loadAll writes each bundled default that is missing on disk and then loads every file; get
 * only works for names loaded that way. resetFromDefaults overwrites one file with its bundled
 * default after copying the current file to a timestamped backup.
 */
package ro.nornenix.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import ro.nornenix.NorneNixPlugin;

public final class ConfigManager {
    /**
     * Only these names are loaded, listed by knownFiles and accepted by resetFromDefaults.
     */
    private static final List<String> FILES = List.of(
            "config.yml", "messages.yml", "menus.yml", "mines.yml", "ranks.yml",
            "enchants.yml", "abilities.yml", "pets.yml", "robots.yml", "armor.yml",
            "backpacks.yml", "milestones.yml", "rewards.yml", "crates.yml",
            "gangs.yml", "storage.yml"
    );

    private final NorneNixPlugin plugin;
    private final Map<String, FileConfiguration> configs = new HashMap<>();

    public ConfigManager(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Files already on disk are kept as they are; saveResource with false only writes defaults for
     * missing files. The map is rebuilt, so callers must call get again after reloading to see new
     * values.
     */
    public void loadAll() {
        plugin.getDataFolder().mkdirs();
        configs.clear();
        for (String fileName : FILES) {
            File output = new File(plugin.getDataFolder(), fileName);
            if (!output.exists()) plugin.saveResource(fileName, false);
            configs.put(fileName, YamlConfiguration.loadConfiguration(output));
        }
    }

    /**
     * Throws IllegalArgumentException for any name not in the list, or before loadAll has run.
     */
    public FileConfiguration get(String filename) {
        FileConfiguration config = configs.get(filename);
        if (config == null) throw new IllegalArgumentException("Configuration not loaded: " + filename);
        return config;
    }

    public List<String> knownFiles() {
        return List.copyOf(FILES);
    }

    public File resetFromDefaults(String filename) throws IOException {
        if (!FILES.contains(filename) || filename.contains("/") || filename.contains("\\")) {
            throw new IllegalArgumentException("Unknown config file: " + filename);
        }
        plugin.getDataFolder().mkdirs();
        File output = new File(plugin.getDataFolder(), filename);
        File backup = null;
        if (output.exists()) {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
            // The timestamped name keeps earlier backups; an existing backup is never overwritten,
            // so a second reset within the same second fails with an IOException. The method
            // returns null when there was no existing file to back up.
            backup = new File(plugin.getDataFolder(), filename + ".backup-" + fmt.format(LocalDateTime.now()));
            Files.copy(output.toPath(), backup.toPath());
        }
        // If the bundled default is missing, the IOException leaves the current file in place
        // although the backup was already written. The reset only changes the disk; the loaded
        // configuration stays as it was until loadAll runs.
        try (InputStream in = plugin.getResource(filename)) {
            if (in == null) throw new IOException("Bundled default not found: " + filename);
            Files.copy(in, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return backup;
    }
}
