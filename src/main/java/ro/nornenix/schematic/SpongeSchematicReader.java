/*
 * Decodes a compressed NBT Sponge schematic into the blocks to place and their offsets inside its
 * box. read first takes the size. It then turns the palette of block-state strings into BlockData
 * keyed by palette index, dropping air and any states the server can't parse. Finally it walks the
 * BlockData bytes as a run of VarInt palette indices, one per block. Blocks whose index has no
 * palette entry, air included, are left out of the result. Missing or non-numeric fields raise
 * IOException, while a count mismatch only logs a warning.
 */
package ro.nornenix.schematic;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;

import ro.nornenix.NorneNixPlugin;

public final class SpongeSchematicReader {
    private final NorneNixPlugin plugin;

    public SpongeSchematicReader(NorneNixPlugin plugin) {
        this.plugin = plugin;
    }

    public SpongeSchematic read(InputStream input) throws IOException {
        Map<String, Object> root = NbtReader.readCompressed(input);
        int width = number(root.get("Width"), "Width").intValue();
        int height = number(root.get("Height"), "Height").intValue();
        int length = number(root.get("Length"), "Length").intValue();
        // The product is taken in long, so toIntExact throws ArithmeticException instead of
        // wrapping when the volume doesn't fit an int.
        int volume = Math.toIntExact((long) width * height * length);

        Object paletteObject = root.get("Palette");
        if (!(paletteObject instanceof Map<?, ?> rawPalette)) {
            throw new IOException("Sponge schematic is missing Palette.");
        }

        Map<Integer, BlockData> palette = new HashMap<>();
        // If two states share an index, the one iterated later replaces the earlier.
        for (Map.Entry<?, ?> entry : rawPalette.entrySet()) {
            String state = String.valueOf(entry.getKey());
            // The index is read before the air check, so a non-numeric value fails even for air.
            int id = number(entry.getValue(), "Palette." + state).intValue();
            if (isAir(state)) {
                continue;
            }
            BlockData data = createBlockData(state);
            if (data != null) {
                palette.put(id, data);
            } else {
                plugin.getLogger().warning("Skipping unsupported schematic block state: " + state);
            }
        }

        Object blockDataObject = root.get("BlockData");
        if (!(blockDataObject instanceof byte[] blockDataBytes)) {
            throw new IOException("Sponge schematic is missing BlockData.");
        }

        ArrayList<SchematicBlock> blocks = new ArrayList<>();
        int byteIndex = 0;
        int blockIndex = 0;
        // Stops at whichever ends first, the bytes or the volume, so surplus trailing data is
        // ignored.
        while (byteIndex < blockDataBytes.length && blockIndex < volume) {
            VarIntResult result = readVarInt(blockDataBytes, byteIndex);
            byteIndex = result.nextIndex();
            BlockData data = palette.get(result.value());
            if (data != null) {
                // Index order is x fastest, then z, then y. With width 4 and length 3, index 17
                // gives x = 1, z = (17 / 4) % 3 = 1 and y = 17 / 12 = 1.
                int x = blockIndex % width;
                int z = (blockIndex / width) % length;
                int y = blockIndex / (width * length);
                blocks.add(new SchematicBlock(x, y, z, data));
            }
            // Counts every decoded entry, skipped ones too, so later positions stay aligned.
            blockIndex++;
        }
        // Short data only logs a warning, and the positions it didn't reach stay empty.
        if (blockIndex != volume) {
            plugin.getLogger().warning("Schematic block count mismatch. Expected " + volume + ", decoded " + blockIndex + ".");
        }
        return new SpongeSchematic(width, height, length, blocks);
    }

    /**
     * Returns the BlockData for the first candidate the server accepts, or null when none parse.
     */
    private static BlockData createBlockData(String state) {
        for (String candidate : blockDataCandidates(state)) {
            try {
                return Bukkit.createBlockData(candidate);
            } catch (IllegalArgumentException ignored) {
                // Try compatible fallbacks below.
            }
        }

        return null;
    }

    /**
     * Candidates come in this order: the full state; then, for minecraft:grass, the same state
     * renamed to minecraft:short_grass and bare minecraft:short_grass; then the name with its
     * [properties] cut off. For example, minecraft:oak_stairs[facing=north] adds
     * minecraft:oak_stairs.
     */
    private static ArrayList<String> blockDataCandidates(String state) {
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add(state);
        String base = state.contains("[") ? state.substring(0, state.indexOf('[')) : state;
        if (base.equals("minecraft:grass")) {
            candidates.add(state.replace("minecraft:grass", "minecraft:short_grass"));
            candidates.add("minecraft:short_grass");
        }

        if (!base.equals(state)) {
            candidates.add(base);
        }
        return candidates;
    }

    /**
     * Accepts any Number subtype, so every numeric tag width works; path only feeds the error
     * message.
     */
    private static Number number(Object value, String path) throws IOException {
        if (value instanceof Number number) {
            return number;
        }
        throw new IOException("Expected numeric NBT value at " + path + ".");
    }

    /**
     * Case-insensitive match on the three air states.
     */
    private static boolean isAir(String state) {
        String normalized = state.toLowerCase(Locale.ROOT);
        return normalized.equals("minecraft:air")
                || normalized.equals("minecraft:cave_air")
                || normalized.equals("minecraft:void_air");
    }

    /**
     * Little-endian base-128: each byte gives 7 bits, lowest group first, and a set high bit means
     * another byte follows. Bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
     */
    private static VarIntResult readVarInt(byte[] bytes, int startIndex) throws IOException {
        int value = 0;
        int position = 0;
        int index = startIndex;
        while (true) {
            if (index >= bytes.length) {
                throw new IOException("Unexpected end of BlockData while reading VarInt.");
            }
            int current = bytes[index++] & 0xFF;
            value |= (current & 0x7F) << (position * 7);
            if ((current & 0x80) == 0) {
                return new VarIntResult(value, index);
            }
            position++;
            // A fifth byte that still has its continuation bit set is rejected, so at most five
            // bytes are read.
            if (position > 4) {
                throw new IOException("Schematic VarInt is too large.");
            }
        }
    }

    /**
     * Decoded value plus the index just after its last byte.
     */
    private record VarIntResult(int value, int nextIndex) {
    }
}
