package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GifDataReaderTest {
    private static GifDataReader reader(int[] bytes, int pos) {
        GifDataReader reader = new GifDataReader();
        reader.data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reader.data[i] = (byte) bytes[i];
        }
        reader.pos = pos;
        reader.end = bytes.length;
        return reader;
    }

    @Test
    public void readsScreenDescriptorAndColourTable() {
        GifDataReader reader = reader(new int[]{'G', 'I', 'F', '8', '9', 'a', 0x10, 0x02, 3, 0, 0x80,
                255, 0, 0, 0, 0xC8, 1}, 6);
        assertEquals(528, reader.readShort());
        assertEquals(3, reader.readShort());
        assertEquals(0x80, reader.readByte());
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF00C801}, reader.readColorTable(2));
        assertEquals(17, reader.pos);
    }

    @Test
    public void readsAndSkipsBlocks() {
        GifDataReader reader = reader(new int[]{2, 7, 0xF8, 1, 9, 0, 42, 43}, 0);
        assertEquals(2, reader.readBlock(0));
        assertEquals(7, reader.blockBuffer[0]);
        assertEquals((byte) 0xF8, reader.blockBuffer[1]);
        assertEquals(3, reader.pos);
        assertEquals(1, reader.readBlock(1));
        assertEquals(5, reader.pos);
        reader.pos = 0;
        reader.skipBlocks();
        assertEquals(6, reader.pos);
        assertEquals(42, reader.readByte());
    }

    @Test
    public void skipThatWouldReachEndIsIgnored() {
        GifDataReader reader = reader(new int[]{3, 1, 2, 3}, 0);
        assertEquals(3, reader.readBlock(1));
        assertEquals(1, reader.pos);
        reader.skipBytes(2);
        assertEquals(3, reader.pos);
        reader.skipBytes(1);
        assertEquals(3, reader.pos);
    }
}
