/*
 * Position of one block inside a schematic, with its block state.
 */
package ro.nornenix.schematic;

import org.bukkit.block.data.BlockData;

public record SchematicBlock(int x, int y, int z, BlockData blockData) {
}
