package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class StylePropertyCacheTest {
    @BeforeClass
    public static void boot() {
        Host.boot();
    }

    private static PropertySource source(int[] puts) {
        PropertySource source = new PropertySource();
        for (int i = 0; i < puts.length; i += 3) {
            source.put(puts[i], puts[i + 1], (byte) puts[i + 2]);
        }
        return source;
    }

    @Test
    public void internsPropertiesAndReadsPixels() {
        StylePropertyCache cache = new StylePropertyCache();
        PropertySource source = source(new int[]{12, 40000, 9, 18, 50000, 1});
        int entry = cache.internProperty(source, 0);
        assertEquals(40, cache.toPixels(entry, 12, 300));
        assertEquals(150, cache.toPixels(entry, 18, 300));
        assertEquals(entry, cache.internProperty(source, 0));
    }

    @Test
    public void storesEachValueTypeWithItsPrefix() {
        StylePropertyCache cache = new StylePropertyCache();
        int entry = cache.internProperty(source(new int[]{5, 3, 9, 13, 2, 19, 22, -7000, 9, 23, 1500, 3,
                24, 9000000, 9, 25, 72000, 8, 26, -2, 17, 30, -5, 16, 31, 2000, 4, 32, -5000, 1}), 0);
        int[] expected = {5, -1, 16, 13, 2, 19, 22, -7, 9, 23, 150, 3, 24, 8191, 9, 25, 96, 9, 26, -2, 17,
                30, -5, 16, 31, 200, 4, 32, 0, 1, 40, -1, 16, 51, -1, 19};
        for (int i = 0; i < expected.length; i += 3) {
            assertEquals("value " + expected[i], expected[i + 1], cache.readPropertyValue(entry, expected[i]));
            assertEquals("type " + expected[i], expected[i + 2], cache.getValueType(entry, expected[i]));
        }
        assertEquals(-7, cache.toPixels(entry, 22, 300));
        assertEquals(0, cache.toPixels(entry, 26, 300));
        try {
            cache.readPropertyValue(entry, 1);
            fail();
        } catch (IllegalArgumentException expectedError) {
        }
        int scaled = cache.internProperty(source(new int[]{12, 40000, 9, 22, -7000, 9}), 384);
        assertEquals(60, cache.readPropertyValue(scaled, 12));
        assertEquals(-7, cache.readPropertyValue(scaled, 22));
    }

    @Test
    public void fontRelativeLengthsUseTheSizeClass() {
        StylePropertyCache cache = new StylePropertyCache();
        int entry = cache.internProperty(source(new int[]{7, 2, 19, 23, 1500, 0, 31, 2000, 4}), 0);
        int medium = StylePropertyCache.getFontSize(2);
        assertEquals(medium * 150 / 100, cache.toPixels(entry, 23, 0));
        assertEquals((medium >> 1) * 200 / 100, cache.toPixels(entry, 31, 0));
        int large = StylePropertyCache.getFontSize(4);
        int largeScaled = StylePropertyCache.getFontSize(5);
        entry = cache.internProperty(source(new int[]{10, 71, 16, 11, largeScaled * 1000, 9}), 0);
        assertEquals(5, cache.readPropertyValue(entry, 7));
        entry = cache.internProperty(source(new int[]{11, large * 1000, 3}), 0);
        assertEquals(0, cache.readPropertyValue(entry, 7));
        assertEquals(-1, cache.readPropertyValue(cache.internProperty(null, 0), 7));
        assertEquals(0, StylePropertyCache.getSizeClass(medium - 1, 0));
        assertEquals(2, StylePropertyCache.getSizeClass(medium, 0));
        assertEquals(4, StylePropertyCache.getSizeClass(large, 0));
        assertEquals(3, StylePropertyCache.getSizeClass(StylePropertyCache.getFontSize(3), 700000));
    }

    @Test
    public void poolRoundTripsAndBadMagicIsRefused() throws Exception {
        StylePropertyCache cache = new StylePropertyCache();
        int entry = cache.internProperty(source(new int[]{12, 40000, 9, 26, 0x123456, 17}), 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        cache.writeTo(new DataOutputStream(bytes));
        StylePropertyCache copy = new StylePropertyCache();
        copy.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(40, copy.readPropertyValue(entry, 12));
        assertEquals(0x123456, copy.readPropertyValue(entry, 26));
        byte[] data = bytes.toByteArray();
        data[0]++;
        try {
            copy.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
