/**
 * Codec that leaves data untouched: encode and decode return the same array, and the block size is
 * 0.
 */
final class PassthroughCipher implements BufferCodec {
    public final int getBlockSize() {
        return 0;
    }

    public final void setData(byte[] data) {
    }

    public final byte[] encode(byte[] plaintext) {
        return plaintext;
    }

    public final byte[] decode(byte[] encrypted) {
        return encrypted;
    }
}
