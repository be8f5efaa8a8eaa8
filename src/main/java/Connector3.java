import java.io.IOException;

/**
 * State of one pipe: 1 while the handshake runs (PacketRequest), 2 during the session
 * (ClientMessageHandler). It receives the pipe's packets and keeps the time the last one arrived.
 */
abstract class Connector3 {
	final byte type;
	final SessionTask session;
	final Connector2 codec;
	/**
	 * Time of the last received packet; the keep-alive is sent once the pipe has been idle longer
	 * than the connection timeout.
	 */
	volatile long lastActive;

	Connector3(byte type, SessionTask session, Connector2 codec) {
		this.type = type;
		this.session = session;
		this.codec = codec;
		this.lastActive = System.currentTimeMillis();
	}

	/**
	 * Called once when the state is entered.
	 */
	abstract void tick();

	/**
	 * A whole packet payload arrived on the pipe.
	 */
	final void onData(byte[] data) throws IOException {
		receive(data);
	}

	/**
	 * Handles a received packet; this base marks the pipe as active.
	 */
	void receive(byte[] data) throws IOException {
		this.lastActive = System.currentTimeMillis();
	}

	/**
	 * Decrypts a received payload with the pipe's cipher and deserializes it.
	 */
	final Object[] decodeMessage(byte[] data) throws IOException {
		return this.codec.serializer.deserialize(this.codec.cipher.decrypt(data));
	}

	/**
	 * Selects the pipe's cipher (0 none, 1 XOR, 2 RC4) and its key for both directions.
	 */
	final void setCipher(Long cipherType, byte[] key) {
		this.codec.cipher.setSubKey((int) cipherType.longValue(), key);
	}

	/**
	 * Command-channel notice 3: a message sent as its id and serialized bytes. The bytes are
	 * deserialized like a received payload (they are not encrypted again) and the message is
	 * handled as a push of the given id.
	 */
	final void handlePayload(Long id, byte[] data) throws IOException {
		this.session.dispatch(id, this.codec.serializer.deserialize(data));
	}

	/**
	 * Parses a 6-byte address: 4 bytes IPv4 address, then the port as 2 bytes, big-endian.
	 */
	static DataWriter parseAddress(byte[] data) {
		StringBuffer host = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				host.append('.');
			}
			host.append(data[i] & 0xFF);
		}
		return new HostAddress(host.toString(), (int) ByteUtils.readUnsigned(data, 4, 2));
	}
}
