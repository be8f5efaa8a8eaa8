/**
 * XOR with the repeated key: byte i of a payload is XORed with key[i % key.length], starting
 * again at key[0] for every payload. Encoding and decoding are the same operation. A null or
 * empty key leaves the bytes unchanged.
 */
final class XorCipher implements BufferCodec {
	private byte[] key = new byte[0];

	public final void setData(byte[] secret) {
		this.key = secret != null ? secret : new byte[0];
	}

	/**
	 * The length of the repeated key.
	 */
	public final int getBlockSize() {
		return this.key.length;
	}

	public final byte[] encode(byte[] clean) {
		return apply(clean);
	}

	public final byte[] decode(byte[] dirt) {
		return apply(dirt);
	}

	private byte[] apply(byte[] data) {
		byte[] out = new byte[data.length];
		int keyLength = this.key.length;
		for (int i = 0; i < data.length; i++) {
			out[i] = keyLength == 0 ? data[i] : (byte) (data[i] ^ this.key[i % keyLength]);
		}
		return out;
	}
}
