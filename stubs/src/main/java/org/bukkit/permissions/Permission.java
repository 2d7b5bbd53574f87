// Stand-in of the Paper API for NorneNix: a permission declared in plugin.yml, with its default and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
        this.children = new LinkedHashMap<>();
        if (children != null) {
            children.forEach((child, value) -> this.children.put(child.toLowerCase(Locale.ROOT), value));
        }
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public Map<String, Boolean> getChildren() {
        return new LinkedHashMap<>(children);
    }
}
