// Stand-in of the Paper API for NorneNix: a block type with its state properties, parsed from "minecraft:id[key=value,...]".
package org.bukkit.block.data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;
    private final Map<String, String> properties;

    private BlockData(Material material, Map<String, String> properties) {
        this.material = material;
        this.properties = properties;
    }

    /** Host side: the plain state of a block type. */
    public static BlockData of(Material material) {
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Not a block type: " + material);
        }
        // The state gets no properties here, so getAsString gives only the id, whereas Bukkit's
        // default state lists every property of the type.
        return new BlockData(material, new LinkedHashMap<>());
    }

    /** Host side: parses "minecraft:stone", "stone" or "minecraft:oak_log[axis=y]"; throws IllegalArgumentException when unknown or malformed. */
    public static BlockData parse(String data) {
        if (data == null || data.isBlank()) {
            throw new IllegalArgumentException("Empty block data");
        }
        String text = data.trim();
        String id = text;
        Map<String, String> properties = new LinkedHashMap<>();
        int open = text.indexOf('[');
        if (open >= 0) {
            if (!text.endsWith("]")) {
                throw new IllegalArgumentException("Malformed block data: " + data);
            }
            id = text.substring(0, open);
            String inside = text.substring(open + 1, text.length() - 1).trim();
            if (!inside.isEmpty()) {
                for (String pair : inside.split(",")) {
                    int equals = pair.indexOf('=');
                    if (equals <= 0 || equals == pair.length() - 1) {
                        throw new IllegalArgumentException("Malformed block property '" + pair + "' in " + data);
                    }
                    // Any key and value is kept unchecked in this stub, whereas Bukkit rejects
                    // with IllegalArgumentException a property the block type does not have.
                    properties.put(pair.substring(0, equals).trim().toLowerCase(Locale.ROOT), pair.substring(equals + 1).trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        String name = id.toLowerCase(Locale.ROOT);
        if (name.startsWith("minecraft:")) {
            name = name.substring("minecraft:".length());
        } else if (name.contains(":")) {
            throw new IllegalArgumentException("Unknown block id: " + id);
        }
        if (!name.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("Unknown block id: " + id);
        }
        Material material = Material.getMaterial(name.toUpperCase(Locale.ROOT));
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Unknown block id: " + id);
        }
        return new BlockData(material, properties);
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        StringBuilder out = new StringBuilder(material.getKey().toString());
        if (!properties.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                out.append(entry.getKey()).append('=').append(entry.getValue());
                first = false;
            }
            out.append(']');
        }
        return out.toString();
    }

    @Override
    public BlockData clone() {
        return new BlockData(material, new LinkedHashMap<>(properties));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData data && data.material == material && data.properties.equals(properties);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + properties.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }
}
