// Stand-in of the Paper API for NorneNix: who holds a permission by default.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads a plugin.yml default: true, false, op, not op (and a few spellings of them); null when unknown. */
    public static PermissionDefault getByName(String name) {
        if (name == null) {
            return null;
        }
        return switch (name.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_')) {
            case "true", "yes" -> TRUE;
            case "false", "no" -> FALSE;
            case "op", "isop", "is_op", "operator" -> OP;
            case "not_op", "!op", "notop", "isnotop", "not_operator" -> NOT_OP;
            default -> null;
        };
    }
}
