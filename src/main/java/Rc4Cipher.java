/**
 * RC4 keyed with the secret. The keystream starts afresh for every payload (key scheduling, then
 * one keystream byte per payload byte, XORed in), so each payload is encoded on its own and
 * encoding and decoding are the same operation.
 */
final class Rc4Cipher implements BufferCodec {
	private byte[] key;

	/**
	 * The key must hold 1 to 256 bytes.
	 */
	public final void setData(byte[] secret) {
		if (secret == null || secret.length == 0 || secret.length > 256) {
			throw new IllegalArgumentException("Wrong RC4 key length");
		}
		this.key = secret;
	}

	/**
	 * A stream cipher works on single bytes.
	 */
	public final int getBlockSize() {
		return 1;
	}

	public final byte[] encode(byte[] clean) {
		return apply(clean);
	}

	public final byte[] decode(byte[] dirt) {
		return apply(dirt);
	}

	private byte[] apply(byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (this.key[i % this.key.length] & 0xFF)) & 0xFF;
			int swap = s[i];
			s[i] = s[j];
			s[j] = swap;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int swap = s[i];
			s[i] = s[j];
			s[j] = swap;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
		}
		return out;
	}
}
