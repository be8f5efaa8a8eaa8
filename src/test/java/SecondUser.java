import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A second user's logged-in session, on the wire as the client speaks it; pushes are kept. */
final class SecondUser implements AutoCloseable {
	private final Socket socket;
	private final DataInputStream in;
	private final CipherHolder cipher = new CipherHolder();
	private final ValueSerializer serializer = new ValueSerializer();
	private final List<Object[]> pushes = new ArrayList<>();
	private long seq;

	/** Connects and logs in with the phone and password; fails if the stand-in refuses. */
	SecondUser(final int port, final String phone, final String password) throws IOException {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		final byte[] hello = new byte[15];
		for (int i = 0; i < 4; i++) {
			ByteUtils.writeField(hello, i * 2, new int[] { 1, 2, 4, 6 }[i], 2);
		}
		StandInServer.writeFrame(socket.getOutputStream(), hello);
		final Object[] handshake = serializer.deserialize(StandInServer.readFrame(in));
		cipher.setSubKey((int) ((Long) handshake[2]).longValue(), (byte[]) handshake[3]);
		final Object[] login = request(2, (Object) new String[] { phone, password, "", "", "" });
		if (!((Boolean) login[0]).booleanValue()) {
			throw new IOException("login refused");
		}
	}

	/** Sends request cmd and returns the reply's arguments; pushes met meanwhile are kept. */
	synchronized Object[] request(final long cmd, final Object... args) throws IOException {
		final long mine = seq++;
		final Object[] message = new Object[args.length + 2];
		message[0] = Long.valueOf(cmd);
		message[1] = Long.valueOf(mine);
		System.arraycopy(args, 0, message, 2, args.length);
		StandInServer.writeFrame(socket.getOutputStream(), cipher.encrypt(serializer.serialize(message)));
		while (true) {
			final Object[] in = next();
			if (in[1] != null && ((Long) in[1]).longValue() == mine) {
				final Object[] reply = new Object[in.length - 2];
				System.arraycopy(in, 2, reply, 0, reply.length);
				return reply;
			}
		}
	}

	/** Waits for a push of the command and returns its arguments. */
	synchronized Object[] awaitPush(final long cmd) throws IOException {
		while (true) {
			for (int i = 0; i < pushes.size(); i++) {
				final Object[] p = pushes.get(i);
				if (((Long) p[0]).longValue() == cmd) {
					pushes.remove(i);
					final Object[] args = new Object[p.length - 2];
					System.arraycopy(p, 2, args, 0, args.length);
					return args;
				}
			}
			next();
		}
	}

	private Object[] next() throws IOException {
		final Object[] message = serializer.deserialize(cipher.decrypt(StandInServer.readFrame(in)));
		if (message[1] == null && ((Long) message[0]).longValue() != 0) {
			pushes.add(message);
		}
		return message;
	}

	/** Sends a command that has no reply (15, 46, 105, 112 ...). */
	synchronized void send(final long cmd, final Object... args) throws IOException {
		final Object[] message = new Object[args.length + 2];
		message[0] = Long.valueOf(cmd);
		message[1] = Long.valueOf(seq++);
		System.arraycopy(args, 0, message, 2, args.length);
		StandInServer.writeFrame(socket.getOutputStream(), cipher.encrypt(serializer.serialize(message)));
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
