/**
 * Cipher of one pipe. setSubKey selects the algorithm (0 none, 1 XOR, 2 RC4) and its key; encrypt
 * is applied to every outgoing payload and decrypt to every incoming one.
 */
public interface Transform {
	void setSubKey(int type, byte[] key);

	byte[] encrypt(byte[] data);

	byte[] decrypt(byte[] data);

	int getBlockSize();
}
