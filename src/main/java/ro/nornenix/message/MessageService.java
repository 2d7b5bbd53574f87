/*
 * Sends chat messages looked up by path, trying the server's messages.yml first, then the copy
 * bundled in the plugin jar, then a visible missing-message notice. Until reload runs, there is no
 * bundled fallback and the prefix is empty. The prefix is put in front of every message sent
 * through send. Players can suppress a fixed set of routine messages through their
 * hide_chat_messages profile setting.
 */
package ro.nornenix.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import ro.nornenix.NorneNixPlugin;
import ro.nornenix.util.Text;

public final class MessageService {

    /**
     * Only these paths can be hidden; any other message is sent regardless of the player's
     * setting.
     */
    private static final Set<String> HIDEABLE_MESSAGES = Set.of(
            "mine-teleport", "mine-welcome", "backpack-overflow", "claim-stored", "claim-summary",
            "sell-summary", "pickaxe-given", "pickaxe-migrated", "enchant-upgrade", "ability-selected",
            "ability-activated", "pet-given", "pet-equipped", "pet-upgraded", "crate-open-summary",
            "milestone-claimed", "armor-shard-sold", "setting-toggle", "tutorial-given",
            "key-deposited"
    );

    private final NorneNixPlugin plugin;
    private String prefix = "";
    private FileConfiguration bundledMessages;

    public MessageService(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        bundledMessages = loadBundledMessages();
        FileConfiguration configured = plugin.getConfigManager().get("messages.yml");
        prefix = configured.getString("prefix", "");
        // A blank configured prefix falls back to the bundled one, so prefix: '' in the server
        // file still uses the jar's prefix.
        if (prefix == null || prefix.isBlank()) {
            prefix = bundledMessages == null ? "" : bundledMessages.getString("prefix", "");
        }
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        if (shouldHide(sender, path)) {
            return;
        }

        // An unknown path still produces a red notice naming that path, so a typo shows up in game
        // instead of sending nothing.
        String raw = raw(path, "<red>Missing message: " + path);
        sender.sendMessage(Text.mm(prefix + raw, placeholders));
    }

    private boolean shouldHide(CommandSender sender, String path) {
        // Console and other non-player senders never have messages hidden, and a player with no
        // loaded profile sees them too.
        if (!(sender instanceof Player player) || !HIDEABLE_MESSAGES.contains(path)) {
            return false;
        }
        return plugin.getProfileService().get(player)
                .map(profile -> profile.setting("hide_chat_messages", false))
                .orElse(false);
    }

    public String raw(String path, String fallback) {
        FileConfiguration messages = plugin.getConfigManager().get("messages.yml");
        String configured = messages.getString(path);
        if (configured != null) {
            return configured;
        }
        String bundled = bundledMessages == null ? null : bundledMessages.getString(path);
        return bundled == null ? fallback : bundled;
    }

    private FileConfiguration loadBundledMessages() {
        // Returns null when the jar has no messages.yml or reading fails; raw then goes straight
        // from the server file to the caller's fallback.
        try (InputStream input = plugin.getResource("messages.yml")) {
            if (input == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not load bundled messages.yml fallback: " + exception.getMessage());
            return null;
        }
    }
}
