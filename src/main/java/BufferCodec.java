/**
 * Declares paired encode and decode byte transforms, a block size and a byte-array setter.
 */
interface BufferCodec {
	byte[] encode(byte[] clean);
	byte[] decode(byte[] dirt);
	int getBlockSize();
	void setData(byte[] secret);
}
