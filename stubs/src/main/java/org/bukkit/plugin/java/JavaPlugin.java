// Stand-in of the Paper API for NorneNix: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File source;
    private Logger logger;
    private volatile boolean enabled;

    /**
     * The constructor accepts any class loader in this stub, unlike Bukkit's JavaPlugin, whose
     * constructor throws IllegalStateException when the class was not loaded by a
     * PluginClassLoader.
     */
    public JavaPlugin() {
    }

    /** Host side: called once by the loader before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File source) {
        if (this.server != null) {
            throw new IllegalStateException("Plugin already initialized");
        }
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.source = source;
        this.logger = new PluginLogger(description.getName(), server.getLogger());
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    /** plugins/&lt;name&gt;/ under the server's root directory. */
    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Host side: enabling calls onEnable, disabling calls onDisable (each only on a change). */
    public final void setEnabled(boolean value) {
        if (enabled != value) {
            enabled = value;
            if (value) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The command of this plug-in with that name or alias, or null when plugin.yml does not declare it. */
    public PluginCommand getCommand(String name) {
        // The name goes into both lookups as given, where Bukkit lower-cases it before looking it
        // up.
        PluginCommand command = server.getPluginCommand(name);
        if (command != null && command.getPlugin() == this) {
            return command;
        }
        command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file from the plug-in's own jar or class directory, or null when there is none. */
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = findResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    private URL findResource(String filename) throws IOException {
        ClassLoader loader = getClass().getClassLoader();
        if (loader instanceof PluginClassLoader own) {
            return own.findOwnResource(filename);
        }
        // These two fallbacks serve only classes loaded by another class loader, which this stub
        // allows; a Bukkit plug-in is always loaded by a PluginClassLoader.
        if (source != null && source.isDirectory()) {
            File file = new File(source, filename);
            return file.isFile() ? file.toURI().toURL() : null;
        }
        return loader.getResource(filename);
    }

    /** Copies a resource into the data folder; an existing file is kept unless replace is true. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + source);
            }
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + outFile.getName() + " to " + outFile + ": " + exception);
        }
    }

    @Override
    public String toString() {
        return description == null ? getClass().getName() : description.getFullName();
    }
}
