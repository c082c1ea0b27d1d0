/*
 * Checks VarintReader on EBML variable-length integers, where the number of leading zero bits in
 * the first byte sets the length in bytes.
 */
package com.startapp.android.publish.streamrail.ebml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

public class VarintReaderTest {

    /** An input over the given bytes. */
    private static ExtractorInput input(int... bytes) {
        // Casting each int to a byte lets the tests write bytes above 0x7f as plain literals; the
        // reader is not told the input's length.
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new DefaultExtractorInput(new ByteArrayInputStream(data)::read, 0, C.LENGTH_UNSET);
    }

    @Test
    public void readsOneToEightByteVarintsWithAndWithoutTheLengthMask() throws Exception {
        VarintReader reader = new VarintReader();
        // 0x81 has its top bit set, so the length is 1. With the length mask removed the value is
        // 1; with the mask kept it is 0x81.
        assertEquals(1, reader.readVarint(input(0x81), false, true));
        assertEquals(1, reader.getLength());
        assertEquals(0x81, reader.readVarint(input(0x81), false, false));
        // 0x41 begins with one zero bit, so the varint is two bytes long: masked, 0x01 0x02 gives
        // 258; unmasked, the value is 0x4102.
        assertEquals(258, reader.readVarint(input(0x41, 0x02), false, true));
        assertEquals(2, reader.getLength());
        assertEquals(0x4102, reader.readVarint(input(0x41, 0x02), false, false));
        // A first byte of 0x01 means eight bytes; masking clears that byte, which leaves
        // 0x02030405060708.
        assertEquals(0x02030405060708L, reader.readVarint(input(0x01, 2, 3, 4, 5, 6, 7, 8), false, true));
        assertEquals(8, reader.getLength());
    }

    @Test
    public void aCleanEndGivesMinusOneAndAZeroFirstByteIsRejected() throws Exception {
        VarintReader reader = new VarintReader();
        // When an end is allowed, empty input gives -1; when it is not, the read throws
        // EOFException. A zero first byte has no length bit in its eight bits and is rejected.
        assertEquals(-1, reader.readVarint(input(), true, true));
        assertThrows(EOFException.class, () -> reader.readVarint(input(), false, true));
        assertThrows(IllegalStateException.class, () -> new VarintReader().readVarint(input(0x00, 1), false, true));
    }
}
