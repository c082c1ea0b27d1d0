/*
 * Reads an EBML-style variable-length integer from an ExtractorInput. The position of the first
 * set bit in the leading byte gives the total length, from 1 to 8 bytes. The remaining bytes are
 * read into a fixed 8-byte buffer and combined big-endian. getLength reports the byte count of the
 * value last started.
 */
package com.startapp.android.publish.streamrail.ebml;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

/**
 * Parses variable length integers.
 */
class VarintReader {

  private static final int[] masks = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

  private final byte[] buffer;

  private int length;
  private int state;

  public VarintReader() {
    buffer = new byte[8];
    state = 0;
  }

  public void reset() {
    state = 0;
    length = 0;
  }

  public long readVarint(ExtractorInput input, boolean isLastLevel, boolean removeLengthMask)
      throws IOException {
    if (state == 0) {
      // With isLastLevel true, a clean end of input before the first byte returns -1 instead of
      // throwing.
      if (!input.readFully(buffer, 0, 1, isLastLevel)) {
        return -1;
      }

      final int firstByte = buffer[0] & 0xff;
      length = -1;
      // Example: first byte 0x41 first matches mask index 1, so length is 2; a zero byte matches
      // nothing and throws.
      for (int i = 0; i < masks.length; i++) {
        if ((firstByte & masks[i]) != 0) {
          length = i + 1;
          break;
        }
      }

      if (length == -1) {
        throw new IllegalStateException("No valid varint length mask found");
      }

      state = 1;
    }

    input.readFully(buffer, 1, length - 1);

    if (removeLengthMask) {
      // Mask out the length descriptor bit
      buffer[0] = (byte) (buffer[0] & ~masks[length - 1]);
    }

    long value = 0;
    for (int i = 0; i < length; ++i) {
      value = (value << 8) | (buffer[i] & 0xFF);
    }

    state = 0;
    return value;
  }

  public int getLength() {
    return length;
  }
}
