/*
 * Builds a small gzip-compressed Sponge schematic in memory in NBT form and checks that
 * SpongeSchematicReader turns it into dimensions and block entries. The same schematic without its
 * BlockData tag must be refused with an IOException.
 */
package ro.nornenix.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import ro.nornenix.PluginTest;

class SpongeSchematicReaderTest extends PluginTest {

    /** A 2x1x2 schematic: stone, air, a diamond ore (with properties dropped on retry) and stone. */
    private static byte[] schematic(boolean withBlockData) throws IOException {
        // Each NBT entry is a type byte, a UTF name and a payload; a 0 byte closes the palette and
        // then the root compound.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10);
            out.writeUTF("Schematic");
            out.writeByte(3);
            out.writeUTF("Version");
            out.writeInt(2);
            for (String axis : new String[] {"Width", "Height", "Length"}) {
                out.writeByte(2);
                out.writeUTF(axis);
                // Height is 1, so the 2 by 2 footprint has four positions.
                out.writeShort(axis.equals("Height") ? 1 : 2);
            }
            out.writeByte(9);
            out.writeUTF("Offset");
            out.writeByte(3);
            out.writeInt(3);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(10);
            out.writeUTF("Palette");
            String[] states = {"minecraft:stone", "minecraft:air", "minecraft:diamond_ore[lit=false]"};
            for (int i = 0; i < states.length; i++) {
                out.writeByte(3);
                out.writeUTF(states[i]);
                // Palette indices need not be contiguous: the ore is listed at 300 rather than 2.
                out.writeInt(i == 2 ? 300 : i);
            }
            out.writeByte(0);
            if (withBlockData) {
                out.writeByte(7);
                out.writeUTF("BlockData");
                byte[] data = {0, 1, (byte) 0xAC, 0x02, 0};
                out.writeInt(data.length);
                out.write(data);
            }
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    @Test
    void readsBlocksThroughNbtReader() throws IOException {
        SpongeSchematic read = new SpongeSchematicReader(plugin).read(new ByteArrayInputStream(schematic(true)));
        assertEquals(2, read.width());
        assertEquals(2, read.length());
        // Three entries for four positions, consistent with the air position being left out.
        assertEquals(3, read.blocks().size());
        // The ore is the second entry and sits at x 0, z 1 within the width of 2.
        SchematicBlock ore = read.blocks().get(1);
        assertEquals(0, ore.x());
        assertEquals(1, ore.z());
        assertEquals(Material.DIAMOND_ORE, ore.blockData().getMaterial());
    }

    @Test
    void refusesSchematicWithoutBlockData() {
        assertThrows(IOException.class,
                () -> new SpongeSchematicReader(plugin).read(new ByteArrayInputStream(schematic(false))));
    }
}
