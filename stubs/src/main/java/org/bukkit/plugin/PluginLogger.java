// Stand-in of the Paper API for NorneNix: a plug-in's logger; it prefixes "[Name] " and logs through the server logger.
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(String pluginName, Logger serverLogger) {
        super(null, null);
        this.prefix = "[" + pluginName + "] ";
        setParent(serverLogger);
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
