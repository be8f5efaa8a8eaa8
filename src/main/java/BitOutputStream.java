import java.io.ByteArrayOutputStream;

/**
 * Byte array output stream that can also write single bits.
 */
final class BitOutputStream extends ByteArrayOutputStream {

    /**
     * Number of bits already used in the last byte of buf; 0 means the stream is byte-aligned and
     * the next write starts a new byte.
     */
    private int bitPos = 0; // 0-7

    /**
     * Constructor
     */
    public BitOutputStream() {
        super(1024);
    }

    /** ByteArrayOutputStream method */
    public final void write(int b) {
        if (bitPos == 0) {
            super.write(b);
            return;
        }
        // Unaligned: the high bits of b fill the free low bits of the last byte and its low bits
        // start a new byte, so bitPos stays the same. Example: bitPos 3, b 0xFF gives last byte |=
        // 0x1F, then a new byte 0xE0.
        byte prev = (byte) (buf[count - 1] | (((b & 0xFF) >> bitPos)));
        buf[count - 1] = prev;
        prev = (byte) (b << (8 - bitPos));
        super.write(prev);
    }

    /** ByteArrayOutputStream method */
    public final void write(byte[] b, int off, int len) {
        // Without this return an unaligned stream would run no loop and still append a copy of the
        // last byte.
        if (len == 0) {
            return;
        }
        if (bitPos == 0) {
            super.write(b, off, len);
            return;
        }

        byte prev = buf[count - 1];
        for (int i = off; i < (off + len); i++) {
            // Maps the signed byte to 0..255 so the right shift brings in zeros, not sign bits.
            int ubb = b[i] < 0 ? (256 + b[i]) : b[i];
            byte add = (byte) (prev | (ubb >> bitPos));
            if (i == off) {
                buf[count - 1] = add;
            } else {
                super.write(add);
            }
            prev = (byte) (ubb << (8 - bitPos));
        }
        super.write(prev);
    }

    /**
     * Writes a single bit, filling each byte from its highest bit down.
     */
    public final void writeBit(boolean b) {
        // At a byte boundary the bit starts a new byte in its top position.
        if (bitPos >= 8 || bitPos <= 0) {
            byte bit = (byte) (b ? 128 : 0);
            super.write(bit);
        } else if (b) {
            // 128 >> bitPos is the next free bit, e.g. bitPos 2 sets 0x20; a false bit leaves it
            // 0.
            buf[count - 1] |= (byte) (128 >> bitPos);
        }
        bitPos = (bitPos + 1) % 8;
    }

    /** Writes the lowest bitCount bits of number, highest bit first. */
    public final void writeBits(long number, int bitCount) {
        // A bitCount of 0 or less writes nothing.
        for (int i = (bitCount - 1); i >= 0; i--) {
            writeBit(((number >> i) & 0x1) != 0);
        }
    }

    /** Bit position inside the last written byte. */
    public final int getBitPos() {
        return bitPos;
    }

}
