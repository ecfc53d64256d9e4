/*
 * Unit tests of HistoryItem decoding. item builds a plain or AFR item from a bit number, a switch
 * flag, min, max, resolution and the byte indexes to read, and read loads the bytes and returns
 * the formatted value. The cases cover frames too short for the index, resolution zero, positive
 * and negative resolution clamped at max, single-bit switches and the AFR curve.
 */
package com.minonex.liao.module;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class HistoryItemTest {
    static HistoryItem item(boolean afr, int bit, boolean isSwitch, float min, float max, float resolution, Integer... index) {
        return afr ? new AFRHistoryItem(false, 1, 2, Arrays.asList(index), bit, isSwitch, min, max, resolution)
                : new HistoryItem(false, 1, 2, Arrays.asList(index), bit, isSwitch, min, max, resolution);
    }

    static String read(HistoryItem item, int... bytes) {
        byte[] b = new byte[bytes.length];
        // The ints are cast to bytes so that values above 0x7F, such as 0xBF, can be written
        // plainly.
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        item.setBytes(b);
        return item.getValue();
    }

    @Test
    public void aFrameTooShortForTheIndexReadsZero() {
        // Index 2 lies past a two-byte frame, so the plain item reads "0", while the AFR item
        // still gives 17.69.
        assertEquals("0", read(item(false, 0, false, 0, 255, 1, 1, 2), 0x12, 0x34));
        assertEquals("17.69", read(item(true, 0, false, 0, 655.35f, 0.01f, 2), 0x12));
    }

    @Test
    public void resolutionZeroJoinsTheRawBytesInDecimal() {
        // Bytes 5 and 12 come out as "P0512".
        assertEquals("P0512", read(item(false, 0, false, 0, 255, 0, 0, 1), 5, 12));
    }

    @Test
    public void valuesScaleFromMinAndStopAtMax() {
        // 30 × 1 + (−40) = −10, shown as "-10.00".
        assertEquals("-10.00", read(item(false, 0, false, -40, 215, 1, 0), 30));
        // 0x0100 = 256, and 256 × 0.1 = 25.6, which is capped at the max of 25.5.
        assertEquals("25.5", read(item(false, 0, false, 0, 25.5f, 0.1f, 0, 1), 0x01, 0x00));
    }

    @Test
    public void negativeResolutionCountsDownFromMinAndStopsAtMax() {
        // 100 − 30 × 1 = 70; in the next case 100 − 150 = −50, which stops at the max of 0 and
        // shows as "0.0".
        assertEquals("70.00", read(item(false, 0, false, 100, 0, -1, 0), 30));
        assertEquals("0.0", read(item(false, 0, false, 100, 0, -1, 0), 150));
    }

    @Test
    public void aSwitchReadsItsOwnBit() {
        assertEquals("1", read(item(false, 6, true, 0, 255, 1, 0), 0x40));
        // 0xBF has bit 6 clear, and 0x16 below has bit 0 clear, so both read "0".
        assertEquals("0", read(item(false, 6, true, 0, 255, 1, 0), 0xBF));
        assertEquals("1", read(item(false, 1, true, 0, 255, 1, 0), 0x02));
        assertEquals("1", read(item(false, 7, true, 0, 255, 1, 0), 0x80));
        assertEquals("1", read(item(false, 0, true, 0, 255, 1, 0), 0x01));
        assertEquals("0", read(item(false, 0, true, 0, 255, 1, 0), 0x16));
    }

    @Test
    public void afrFollowsTheO2CurveAndAbovePoint98IsMinusOne() {
        // A raw 50 maps to 14.85 on the curve; a raw 99 lies above the point-98 limit and gives
        // -1.
        assertEquals("14.85", read(item(true, 0, false, 0, 655.35f, 0.01f, 0, 1), 0, 50));
        assertEquals("-1", read(item(true, 0, false, 0, 655.35f, 0.01f, 0, 1), 0, 99));
    }
}
