// Stand-in of the Paper server for NorneNix: loads, enables and disables plug-ins as a server does.
package org.bukkit.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

/**
 * load(source) reads plugin.yml from a jar or a class directory, makes the main class (a jar gets its
 * own class loader under the server's; a directory already on the class path is loaded directly),
 * sets it up (name, data folder plugins/&lt;name&gt;/, description, commands, permissions) and calls
 * onLoad. enable calls onEnable; disable calls onDisable, cancels its tasks and drops its listeners.
 */
public final class StandinPluginLoader {
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();

    public StandinPluginLoader(Server server) {
        this.server = server;
    }

    public PluginDescriptionFile readDescription(File source) throws InvalidDescriptionException {
        try {
            // Unlike Paper, which reads plugin.yml only from jar files, this stub also accepts a
            // class directory that holds plugin.yml at its top level.
            if (source.isDirectory()) {
                File file = new File(source, "plugin.yml");
                if (!file.isFile()) {
                    throw new InvalidDescriptionException("No plugin.yml in " + source);
                }
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    return new PluginDescriptionFile(reader);
                }
            }
            try (JarFile jar = new JarFile(source)) {
                ZipEntry entry = jar.getEntry("plugin.yml");
                if (entry == null) {
                    throw new InvalidDescriptionException("No plugin.yml in " + source);
                }
                try (InputStream in = jar.getInputStream(entry); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return new PluginDescriptionFile(reader);
                }
            }
        } catch (IOException exception) {
            throw new InvalidDescriptionException("Cannot read plugin.yml from " + source, exception);
        }
    }

    /** Loads (but does not enable) the plug-in in a jar file or class directory. */
    public JavaPlugin load(File source) throws InvalidDescriptionException {
        File file = source.getAbsoluteFile();
        if (!file.exists()) {
            throw new InvalidDescriptionException("No such plug-in file or directory: " + file);
        }
        PluginDescriptionFile description = readDescription(file);
        if (server.getPluginManager().getPlugin(description.getName()) != null) {
            throw new InvalidDescriptionException("A plug-in named " + description.getName() + " is already loaded");
        }
        // Unlike the real server, which loads plug-ins in dependency order and refuses one whose
        // depend entries are missing, this stub loads the main class without checking depend,
        // softdepend or loadbefore.
        Class<?> mainClass = loadMainClass(file, description.getMain());
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new InvalidDescriptionException("Main class " + description.getMain() + " does not extend JavaPlugin");
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new InvalidDescriptionException("Cannot create " + description.getMain(), exception);
        }
        File dataFolder = new File(server.getPluginsFolder(), description.getName());
        plugin.init(server, description, dataFolder, file);
        registerCommands(plugin, description);
        server.getPluginManager().addPlugin(plugin);
        plugins.add(plugin);
        server.getLogger().info("[" + description.getName() + "] Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable throwable) {
            server.reportError("Error occurred while loading " + description.getFullName(), throwable);
        }
        return plugin;
    }

    private Class<?> loadMainClass(File source, String mainName) throws InvalidDescriptionException {
        ClassLoader hostLoader = StandinPluginLoader.class.getClassLoader();
        if (source.isDirectory()) {
            try {
                Class<?> direct = Class.forName(mainName, true, hostLoader);
                if (comesFrom(direct, source)) {
                    return direct;
                }
            } catch (ClassNotFoundException exception) {
                // Not on the class path: it gets a loader of its own below.
            }
        }
        try {
            PluginClassLoader loader = new PluginClassLoader(source.toURI().toURL(), hostLoader);
            loaders.add(loader);
            return Class.forName(mainName, true, loader);
        } catch (IOException | ClassNotFoundException exception) {
            throw new InvalidDescriptionException("Cannot find main class " + mainName + " in " + source, exception);
        }
    }

    private static boolean comesFrom(Class<?> type, File directory) {
        CodeSource code = type.getProtectionDomain().getCodeSource();
        if (code == null || code.getLocation() == null) {
            return false;
        }
        try {
            URL location = code.getLocation();
            return new File(location.toURI()).getCanonicalFile().equals(directory.getCanonicalFile());
        } catch (Exception exception) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void registerCommands(JavaPlugin plugin, PluginDescriptionFile description) {
        // Only aliases and usage are taken from each command entry; the real server also applies
        // the description, permission and permission-message given in plugin.yml.
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            Map<String, Object> properties = entry.getValue();
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = properties.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) {
                list.forEach(alias -> aliasList.add(String.valueOf(alias)));
            } else if (aliases != null) {
                aliasList.add(String.valueOf(aliases));
            }
            command.setAliases(aliasList);
            if (properties.get("usage") != null) {
                command.setUsage(String.valueOf(properties.get("usage")));
            }
            server.registerCommand(command);
        }
    }

    /** Enables the plug-in (onEnable); when onEnable throws, the error is reported and the plug-in disabled again. */
    public boolean enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return true;
        }
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
            return true;
        } catch (Throwable throwable) {
            server.reportError("Error occurred while enabling " + plugin.getDescription().getFullName(), throwable);
            disable(plugin);
            return false;
        }
    }

    /** Disables the plug-in (onDisable), then cancels its tasks and removes its listeners. */
    public void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable throwable) {
                server.reportError("Error occurred while disabling " + plugin.getDescription().getFullName(), throwable);
            }
        }
        // These two steps run even for a plug-in that was never enabled, whereas Bukkit does them
        // only for an enabled plug-in; unlike Bukkit, the stub also leaves the plug-in's
        // registered services in place.
        server.getScheduler().cancelTasks(plugin);
        server.getPluginManager().unregisterAll(plugin);
    }

    /** Disables every plug-in, last loaded first. */
    public void disableAll() {
        for (int index = plugins.size() - 1; index >= 0; index--) {
            disable(plugins.get(index));
        }
    }

    /** Closes the class loaders made for plug-in jars. */
    public void close() {
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException exception) {
                server.getLogger().warning("Could not close the class loader of a plug-in: " + exception);
            }
        }
        loaders.clear();
    }
}
