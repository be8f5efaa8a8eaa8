/**
 * Transform that passes block size, encryption and decryption to whichever codec setSubKey
 * installed last, starting with a passthrough codec.
 */
final class CipherHolder implements Transform {

	private BufferCodec sec = new PassthroughCipher();

	public final void setSubKey(int id, byte[] key) {
		BufferCodec implem;
		switch (id) {
		case 0:
			implem = new PassthroughCipher();
			break;

		case 1:
			implem = new XorCipher();
			break;

		case 2:
			implem = new Rc4Cipher();
			break;

		default:
			throw new IllegalArgumentException(
					"Unsupported cipher type : " + id);
		}
		// An unknown id throws before this point and the key is applied before the swap, so a
		// failed call keeps the previous codec.
		implem.setData(key);
		sec = implem;
	}

	public final int getBlockSize() {
		return sec.getBlockSize();
	}

	public final byte[] encrypt(byte[] b) {
		return sec.encode(b);
	}

	public final byte[] decrypt(byte[] b) {
		return sec.decode(b);
	}
}
