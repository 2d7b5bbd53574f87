/*
 * Reports which optional companion plugins are installed by asking the Bukkit plugin manager when
 * called, and logs one line per plugin. It also answers separately whether either WorldEdit
 * variant is present.
 */
package ro.nornenix.hook;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import ro.nornenix.NorneNixPlugin;

public final class HookService {
    /**
     * Keys are the plugin names looked up, and values are only the labels used in log lines.
     * Map.of has no fixed iteration order, so the log lines can appear in any order.
     */
    private static final Map<String, String> HOOKS = Map.of(
            "Vault", "Vault",
            "LuckPerms", "LuckPerms",
            "PlaceholderAPI", "PlaceholderAPI",
            "WorldEdit", "WorldEdit",
            "FastAsyncWorldEdit", "FAWE"
    );

    private final NorneNixPlugin plugin;

    public HookService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void checkHooks() {
        for (Map.Entry<String, String> entry : HOOKS.entrySet()) {
            Plugin dependency = Bukkit.getPluginManager().getPlugin(entry.getKey());
            if (dependency == null) {
                plugin.getLogger().info("Optional dependency missing: " + entry.getValue());
            } else {
                plugin.getLogger().info("Hooked optional dependency: " + entry.getValue());
            }
        }
    }

    public boolean hasAnyWorldEdit() {
        return List.of("WorldEdit", "FastAsyncWorldEdit").stream()
                .anyMatch(name -> Bukkit.getPluginManager().getPlugin(name) != null);
    }
}
