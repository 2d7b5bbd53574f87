// Stand-in of the Paper API for NorneNix: a permission declared in plugin.yml, with its default.
package org.bukkit.permissions;

import java.util.Locale;

public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
