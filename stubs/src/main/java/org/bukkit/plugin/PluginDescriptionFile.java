// Stand-in of the Paper API for NorneNix: what plugin.yml declares (name, main, version, commands, permissions).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException exception) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML", exception);
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is empty or not a map");
        }
        this.name = required(map, "name");
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new InvalidDescriptionException("Invalid plug-in name: " + name);
        }
        // Bukkit replaces spaces in the name with underscores after this check, but the stub keeps
        // them; unlike Bukkit, it also does not reject a main class in the org.bukkit package.
        this.main = required(map, "main");
        this.version = required(map, "version");
        this.commands = readCommands(map.get("commands"));
        this.permissions = readPermissions(map.get("permissions"));
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null || String.valueOf(value).isBlank()) {
            throw new InvalidDescriptionException(key + " is not defined in plugin.yml");
        }
        return String.valueOf(value);
    }

    private static Map<String, Map<String, Object>> readCommands(Object value) throws InvalidDescriptionException {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value == null) {
            return result;
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("commands in plugin.yml is not a map");
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Map<String, Object> properties = new LinkedHashMap<>();
            // Bukkit rejects a command whose value is neither null nor a map, but this stub gives
            // such a command empty properties.
            if (entry.getValue() instanceof Map<?, ?> inner) {
                inner.forEach((key, property) -> properties.put(String.valueOf(key), property));
            }
            result.put(String.valueOf(entry.getKey()), properties);
        }
        return result;
    }

    /** Each permission with its default (op when none is given). */
    private static List<Permission> readPermissions(Object value) throws InvalidDescriptionException {
        List<Permission> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("permissions in plugin.yml is not a map");
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String permissionName = String.valueOf(entry.getKey());
            // Bukkit starts from the plugin.yml default-permission key, which is op when absent;
            // this stub ignores that key.
            PermissionDefault permissionDefault = PermissionDefault.OP;
            if (entry.getValue() instanceof Map<?, ?> properties && properties.get("default") != null) {
                Object declared = properties.get("default");
                permissionDefault = PermissionDefault.getByName(String.valueOf(declared));
                if (permissionDefault == null) {
                    throw new InvalidDescriptionException("Unknown default '" + declared + "' for permission " + permissionName);
                }
            }
            result.add(new Permission(permissionName, permissionDefault));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /** Command name to its properties (aliases, usage, description, permission), as declared. */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public List<Permission> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }
}
