package ro.nornenix.util;

import java.util.Locale;

import org.bukkit.Material;

public final class MaterialUtil {

    private MaterialUtil() {
    }

    /** The material named, in any case, or the fallback for a null, blank or unknown name. */
    public static Material match(String name, Material fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        return material == null ? fallback : material;
    }
}
