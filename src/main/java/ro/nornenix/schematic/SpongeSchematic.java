/*
 * Size of a decoded schematic plus the blocks it places.
 */
package ro.nornenix.schematic;

import java.util.List;

public record SpongeSchematic(int width, int height, int length, List<SchematicBlock> blocks) {
}
