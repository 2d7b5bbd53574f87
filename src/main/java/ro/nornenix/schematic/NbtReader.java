/*
 * Parses gzip-compressed NBT by recursive descent. readCompressed checks the root tag and drops
 * its name, readCompound reads tagged, named entries until an end tag, and readPayload decodes one
 * value by its tag id, recursing for lists and compounds. DataInputStream supplies big-endian
 * numbers and strings with a two-byte length, which match the format. Bad input surfaces as an
 * IOException, either from the explicit checks or as an EOFException when the data runs out.
 */
package ro.nornenix.schematic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Reads the named binary tag format of schematic files. Compounds become maps, lists become lists,
 * byte arrays byte[], int and long arrays int[] and long[], and numbers their boxed types.
 */
public final class NbtReader {

    private NbtReader() {
    }

    /** Reads a gzip-compressed NBT file and returns its root compound. */
    public static Map<String, Object> readCompressed(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(input));
        int type = data.readUnsignedByte();
        if (type != 10) {
            throw new IOException("NBT root is not a compound: tag type " + type);
        }
        // The root's name is read only to move past it.
        data.readUTF();
        return readCompound(data);
    }

    private static Map<String, Object> readCompound(DataInputStream data) throws IOException {
        // LinkedHashMap keeps the order of entries as they appear in the file; if a name repeats,
        // the later value replaces the earlier one.
        Map<String, Object> compound = new LinkedHashMap<>();
        while (true) {
            int type = data.readUnsignedByte();
            // Tag type 0 closes the compound and has no name or payload.
            if (type == 0) {
                return compound;
            }
            String name = data.readUTF();
            compound.put(name, readPayload(data, type));
        }
    }

    private static Object readPayload(DataInputStream data, int type) throws IOException {
        return switch (type) {
            case 1 -> data.readByte();
            case 2 -> data.readShort();
            case 3 -> data.readInt();
            case 4 -> data.readLong();
            case 5 -> data.readFloat();
            case 6 -> data.readDouble();
            case 7 -> {
                byte[] bytes = new byte[length(data)];
                data.readFully(bytes);
                yield bytes;
            }
            case 8 -> data.readUTF();
            case 9 -> {
                // A list header is one element type byte and a signed int count; every element is
                // then a bare payload with no tag or name.
                int elementType = data.readUnsignedByte();
                int size = data.readInt();
                // Math.max is needed because ArrayList rejects a negative capacity. A negative
                // size leaves the loop unrun, so the result is an empty list.
                List<Object> list = new ArrayList<>(Math.max(0, size));
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(data, elementType));
                }
                yield list;
            }
            case 10 -> readCompound(data);
            case 11 -> {
                int[] ints = new int[length(data)];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = data.readInt();
                }
                yield ints;
            }
            case 12 -> {
                long[] longs = new long[length(data)];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = data.readLong();
                }
                yield longs;
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }

    /**
     * Rejects negative lengths so array tags fail with an IOException instead of a
     * NegativeArraySizeException.
     */
    private static int length(DataInputStream data) throws IOException {
        int length = data.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT array length " + length);
        }
        return length;
    }
}
