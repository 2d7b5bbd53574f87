// Stand-in of the Paper API for NorneNix: a command declared in plugin.yml, run by the plug-in's executor.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /**
     * Calls the executor with the label typed; when it returns false the usage (with &lt;command&gt;
     * replaced by the label) is sent.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot run command " + label + " while " + owner.getName() + " is disabled");
        }
        if (executor == null) {
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    /** The completer's suggestions; without a completer (or when it returns null) the online player names. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        TabCompleter target = completer != null ? completer : (executor instanceof TabCompleter tab ? tab : null);
        if (target != null) {
            result = target.onTabComplete(sender, this, alias, args);
        }
        if (result == null) {
            result = new ArrayList<>();
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                    result.add(player.getName());
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "PluginCommand{" + getName() + " of " + owner.getName() + "}";
    }
}
