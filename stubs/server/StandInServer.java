import java.io.DataInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A stand-in for the messenger's server, for running and testing the client on this machine. It
 * speaks the client's own protocol (the client's ValueSerializer, ByteUtils and CipherHolder do
 * the encoding) on 127.0.0.1 only, and keeps everything in memory (StandInState); the commands
 * are StandInCommands.
 * <p>
 * Two listening ports: the main one (pipe 0: hello, handshake, requests, replies, pushes,
 * keep-alive) and a second one for pipe 1 (chunked resource downloads), which the handshake names
 * as the client's resource route. Pipe 0 is RC4-encrypted with a key made per connection.
 * <p>
 * Start: {@code java StandInServer [port]} (default 9080), or in-process:
 * {@code StandInServer s = new StandInServer(0); s.start(); s.getPort(); ... s.stop();}.
 * Nothing is ever paid: {@link #isPaid} answers false; only a test may override it.
 */
public class StandInServer {

	/** Sessions, one per pipe-0 connection. */
	final class Session {
		final int number;
		final Socket socket;
		final OutputStream out;
		final CipherHolder cipher = new CipherHolder();
		/** The logged-in user, null before login and after exit. */
		volatile Long user;
		volatile Socket resource;
		volatile OutputStream resourceOut;
		/** Regions whose broadcast board the client loaded (command 27). */
		final Set<String> regions = new HashSet<String>();
		/** Photo upload in progress (command 62). */
		ByteArrayOutputStream upload;
		int uploadNext;
		int uploadCount;

		Session(int number, Socket socket) throws IOException {
			this.number = number;
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		/** Sends one message on pipe 0, encrypted. */
		void send(Object[] message) throws IOException {
			synchronized (out) {
				writeFrame(out, cipher.encrypt(serializer.serialize(message)));
			}
		}

		void sendQuietly(Object[] message) {
			try {
				send(message);
			} catch (IOException e) {
				close();
			}
		}

		/** Sends one message on pipe 1 (never encrypted). */
		void sendResource(Object[] message) throws IOException {
			final OutputStream o = resourceOut;
			if (o == null) {
				throw new IOException("no resource pipe");
			}
			synchronized (o) {
				writeFrame(o, serializer.serialize(message));
			}
		}

		void close() {
			closeQuietly(socket);
			closeQuietly(resource);
		}
	}

	static final String HOST = "127.0.0.1";

	private final int requestedPort;
	private final StandInState state = new StandInState();
	private final StandInCommands commands = new StandInCommands(this, state);
	/** The client's ValueSerializer (message encoding). */
	final ValueSerializer serializer = new ValueSerializer();
	private final List<Session> sessions = new ArrayList<Session>();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private final Random random = new Random();
	private ServerSocket main;
	private ServerSocket resources;
	private volatile boolean running;
	private int nextSession = 1;
	private long settingsVersion = 1;
	private String version;
	private volatile int keepAlives;
	private volatile boolean silent;
	private final List<Object> reports = new java.util.concurrent.CopyOnWriteArrayList<Object>();

	/**
	 * A server for the given port (0 = any free port, see getPort after start).
	 */
	public StandInServer(int port) {
		this.requestedPort = port;
		this.version = readJadVersion();
		final String[] groups = { "stat.connection", "stat.serialization", "stat.encryption", "stat.command.latency.primary",
				"stat.command.latency.resource", "stat.page.visit", "stat.user.action", "stat.payment", "stat.registration",
				"stat.system.action", "stat.server.reaction", "stat.session.info" };
		for (int i = 0; i < groups.length; i++) {
			settings.put(groups[i], groups[i].substring("stat.".length()));
		}
	}

	public static void main(String[] args) throws IOException {
		final StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0].trim()) : 9080);
		server.start();
		System.out.println("Server stand-in listening on " + HOST + ":" + server.getPort() + " (resources on port "
				+ server.getResourcePort() + ")");
		// The server's threads are daemons: main stays until the process is stopped.
		synchronized (server) {
			while (server.running) {
				try {
					server.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	// ---- lifecycle ----------------------------------------------------------------------------

	public synchronized void start() throws IOException {
		if (running) {
			return;
		}
		final InetAddress local = InetAddress.getByName(HOST);
		main = new ServerSocket(requestedPort, 50, local);
		resources = new ServerSocket(0, 50, local);
		running = true;
		accept(main, true);
		accept(resources, false);
	}

	public synchronized void stop() {
		running = false;
		notifyAll();
		closeQuietly(main);
		closeQuietly(resources);
		final List<Session> all;
		synchronized (sessions) {
			all = new ArrayList<Session>(sessions);
			sessions.clear();
		}
		for (Session s : all) {
			s.close();
		}
	}

	public int getPort() {
		return main.getLocalPort();
	}

	public int getResourcePort() {
		return resources.getLocalPort();
	}

	/**
	 * Whether the app store took the money for an SMS payment (the client sends the SMS text
	 * shortCode + sku + userId + " " + smsTime and the same time with the request). The stand-in
	 * has no app store: nothing is ever paid. Only a test may override this.
	 */
	protected boolean isPaid(long userId, String sku, long smsTime) {
		return false;
	}

	/** Called with the command of every request on pipe 0 (not the command channel); a test may override it. */
	protected void received(int cmd) {
	}

	// ---- settings for the client -------------------------------------------------------------

	/** The version pushed on the command channel (5); by default the MIDlet-Version of the JAD. */
	public synchronized void setVersion(String version) {
		this.version = version;
	}

	/**
	 * One more session setting (a null value takes it out), pushed (command channel 2) to the
	 * connected clients and the next ones.
	 */
	public synchronized void putSetting(String key, String value) {
		if (value == null) {
			settings.remove(key);
		} else {
			settings.put(key, value);
		}
		settingsVersion++;
		if (running) {
			final Object[] push = settingsPush();
			for (Session s : allSessions()) {
				s.sendQuietly(push);
			}
		}
	}

	private synchronized Object[] settingsPush() {
		final String[] pairs = new String[settings.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> e : settings.entrySet()) {
			pairs[i++] = e.getKey();
			pairs[i++] = e.getValue();
		}
		return new Object[] { Long.valueOf(0), null, Long.valueOf(2), Long.valueOf(settingsVersion), pairs };
	}

	/** Sends every connected client to the other server (command channel 1, its IPv4 and port). */
	public void redirectTo(StandInServer other) throws IOException {
		final byte[] route = new byte[6];
		System.arraycopy(InetAddress.getByName(HOST).getAddress(), 0, route, 0, 4);
		ByteUtils.writeField(route, 4, other.getPort(), 2);
		for (Session s : allSessions()) {
			s.sendQuietly(new Object[] { Long.valueOf(0), null, Long.valueOf(1), route });
		}
	}

	/** Turns every connected client away (command channel 23): the client shuts down. */
	public void kickAll() {
		for (Session s : allSessions()) {
			s.sendQuietly(new Object[] { Long.valueOf(0), null, Long.valueOf(23) });
		}
	}

	/** While silent the server reads requests on pipe 0 but answers none (a hung server). */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** Pipe-0 connections accepted so far (each client connect or reconnect is one). */
	public synchronized int getConnections() {
		return nextSession - 1;
	}

	/** Keep-alives answered so far. */
	public int getKeepAlives() {
		return keepAlives;
	}

	/**
	 * Reports received on the command channel, oldest first: statistics (4, an Object[] of
	 * {String name, long[] {count, totalMillis, failures}}) and error dumps (6, a String).
	 */
	public List<Object> getReports() {
		return new ArrayList<Object>(reports);
	}

	// ---- accessors (copies, taken under the state lock) ---------------------------------------

	public StandInState.User getAccount(String phone) {
		synchronized (state) {
			return state.userByPhone(StandInCommands.digits(phone));
		}
	}

	public StandInState.User getAccount(long id) {
		synchronized (state) {
			return state.user(id);
		}
	}

	public List<StandInState.User> getAccounts() {
		synchronized (state) {
			return new ArrayList<StandInState.User>(state.users.values());
		}
	}

	/** Registers an account directly (as command 6 would, with a known password); its id. */
	public long addAccount(String phone, String password, String nick, boolean male, int age) {
		synchronized (state) {
			return commands.register(StandInCommands.digits(phone), password, nick, "", "", age, male).id;
		}
	}

	public List<StandInState.Invite> getInvites() {
		synchronized (state) {
			return new ArrayList<StandInState.Invite>(state.invites);
		}
	}

	public List<StandInState.Msg> getMessages() {
		synchronized (state) {
			return new ArrayList<StandInState.Msg>(state.messages);
		}
	}

	public List<StandInState.Link> getLinks() {
		synchronized (state) {
			return new ArrayList<StandInState.Link>(state.links.values());
		}
	}

	public List<StandInState.Notice> getNotices() {
		synchronized (state) {
			return new ArrayList<StandInState.Notice>(state.notices);
		}
	}

	public List<StandInState.Present> getPresents() {
		synchronized (state) {
			return new ArrayList<StandInState.Present>(state.presents);
		}
	}

	public List<StandInState.Event> getEvents() {
		synchronized (state) {
			return new ArrayList<StandInState.Event>(state.events);
		}
	}

	public List<StandInState.Sighting> getSightings() {
		synchronized (state) {
			return new ArrayList<StandInState.Sighting>(state.sightings);
		}
	}

	public List<StandInState.Complaint> getComplaints() {
		synchronized (state) {
			return new ArrayList<StandInState.Complaint>(state.complaints);
		}
	}

	public List<StandInState.Post> getPosts() {
		synchronized (state) {
			return new ArrayList<StandInState.Post>(state.posts);
		}
	}

	public byte[] getPhoto(long userId) {
		synchronized (state) {
			final StandInState.User u = state.user(userId);
			return u == null ? null : u.photo;
		}
	}

	/** A newer text bundle (l10nbase_ru, l10ngifts_ru, l10nregions_ru) for pipe 1. */
	public void putBundle(String name, long bundleVersion, byte[] data) {
		synchronized (state) {
			state.bundles.put(name, new StandInState.Bundle(bundleVersion, data));
		}
	}

	/**
	 * A post on a region's broadcast board (the client has no command for it; the real service
	 * takes posts by SMS): pushed (29) to the clients showing that region. Its key.
	 */
	public long postBroadcast(long authorId, String region, String text) {
		synchronized (state) {
			return commands.post(authorId, region, text);
		}
	}

	/** Takes a post off its board, pushing 43 to the clients showing the region. */
	public boolean removeBroadcast(long key) {
		synchronized (state) {
			return commands.unpost(key);
		}
	}

	public boolean isOnline(long userId) {
		return !sessionsOf(userId).isEmpty();
	}

	// ---- sessions and pushes ------------------------------------------------------------------

	List<Session> sessionsOf(long userId) {
		final List<Session> out = new ArrayList<Session>();
		synchronized (sessions) {
			for (Session s : sessions) {
				final Long u = s.user;
				if (u != null && u.longValue() == userId) {
					out.add(s);
				}
			}
		}
		return out;
	}

	List<Session> allSessions() {
		synchronized (sessions) {
			return new ArrayList<Session>(sessions);
		}
	}

	/** A push [cid, null, args...] to every session of the user. */
	void push(long userId, int cid, Object[] args) {
		final Object[] message = message(cid, null, args);
		for (Session s : sessionsOf(userId)) {
			s.sendQuietly(message);
		}
	}

	static Object[] message(int cid, Long rid, Object[] args) {
		final Object[] m = new Object[args.length + 2];
		m[0] = Long.valueOf(cid);
		m[1] = rid;
		System.arraycopy(args, 0, m, 2, args.length);
		return m;
	}

	// ---- connections --------------------------------------------------------------------------

	private void accept(final ServerSocket listener, final boolean primary) {
		final Thread t = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket socket = listener.accept();
						final Thread c = new Thread(new Runnable() {
							public void run() {
								if (primary) {
									servePrimary(socket);
								} else {
									serveResources(socket);
								}
							}
						}, "stand-in " + (primary ? "pipe 0" : "pipe 1"));
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						if (!running) {
							return;
						}
					}
				}
			}
		}, "stand-in accept " + listener.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	private void servePrimary(Socket socket) {
		Session session = null;
		try {
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			readHello(in);
			synchronized (this) {
				session = new Session(nextSession++, socket);
			}
			// Handshake: [sessionNo, routes, cipherType, key], sent before the cipher applies.
			final byte[] key = new byte[16];
			random.nextBytes(key);
			final byte[] route = new byte[6];
			final byte[] ip = InetAddress.getByName(HOST).getAddress();
			System.arraycopy(ip, 0, route, 0, 4);
			ByteUtils.writeField(route, 4, getResourcePort(), 2);
			// The client opens pipe 1 as soon as it reads this, so the session is findable first.
			synchronized (sessions) {
				sessions.add(session);
			}
			synchronized (session.out) {
				writeFrame(session.out, serializer.serialize(new Object[] { Long.valueOf(session.number), route, Long.valueOf(2), key }));
				session.cipher.setSubKey(2, key);
			}
			final Object[] settingsPush;
			final String pushedVersion;
			synchronized (this) {
				settingsPush = settingsPush();
				pushedVersion = version;
			}
			session.send(settingsPush);
			if (pushedVersion != null) {
				session.send(new Object[] { Long.valueOf(0), null, Long.valueOf(5), pushedVersion });
			}
			session.send(new Object[] { Long.valueOf(0), null, Long.valueOf(8), Long.valueOf(StandInState.SERVICE_ID) });
			while (running) {
				final Object[] message = serializer.deserialize(session.cipher.decrypt(readFrame(in)));
				handle(session, message);
			}
		} catch (IOException e) {
			// connection closed or broken
		} finally {
			if (session != null) {
				synchronized (sessions) {
					sessions.remove(session);
				}
				commands.disconnected(session);
				session.close();
			} else {
				closeQuietly(socket);
			}
		}
	}

	private void serveResources(Socket socket) {
		Session session = null;
		try {
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			final byte[] hello = readHello(in);
			final long number = ByteUtils.readUnsigned(hello, 11, 4);
			synchronized (sessions) {
				for (Session s : sessions) {
					if (s.number == number) {
						session = s;
					}
				}
			}
			if (session == null) {
				closeQuietly(socket);
				return;
			}
			closeQuietly(session.resource);
			session.resource = socket;
			session.resourceOut = socket.getOutputStream();
			session.sendResource(new Object[0]);
			while (running) {
				final Object[] message = serializer.deserialize(readFrame(in));
				final Long seq = (Long) message[1];
				try {
					commands.resource(session, seq, (String) message[2], (String) message[3]);
				} catch (RuntimeException e) {
					session.sendResource(new Object[] { Long.valueOf(0), seq, Long.valueOf(238), Long.valueOf(1), Long.valueOf(1) });
				}
			}
		} catch (IOException e) {
			// closed
		} finally {
			closeQuietly(socket);
		}
	}

	/**
	 * One request from pipe 0: the keep-alive is answered here, the rest goes to StandInCommands.
	 * A reply carries the request's command and sequence number; a refused request gets the
	 * error reply [0, seq, 238, cmd, code].
	 */
	private void handle(Session session, Object[] message) throws IOException {
		final int cmd = (int) ((Long) message[0]).longValue();
		final Long seq = (Long) message[1];
		final Object[] args = new Object[message.length - 2];
		System.arraycopy(message, 2, args, 0, args.length);
		if (silent) {
			return;
		}
		if (cmd == 0) {
			final int sub = args.length > 0 && args[0] instanceof Long ? (int) ((Long) args[0]).longValue() : -1;
			if (sub == 0) {
				keepAlives++;
				session.send(new Object[] { Long.valueOf(0), seq, Long.valueOf(0) });
			} else if (sub == 4 || sub == 6) {
				// stats and error dumps need no answer; they are kept for getReports
				reports.add(args[1]);
			}
			return;
		}
		received(cmd);
		Object[] reply;
		try {
			synchronized (state) {
				reply = commands.handle(session, cmd, args);
			}
		} catch (StandInCommands.Refused e) {
			session.send(new Object[] { Long.valueOf(0), seq, Long.valueOf(238), Long.valueOf(cmd), Long.valueOf(e.code) });
			return;
		} catch (RuntimeException e) {
			// arguments not of the shape the command takes
			session.send(new Object[] { Long.valueOf(0), seq, Long.valueOf(238), Long.valueOf(cmd), Long.valueOf(1) });
			return;
		}
		if (reply != null) {
			session.send(message(cmd, seq, reply));
		}
	}

	// ---- framing (u16 length, then the payload) -----------------------------------------------

	/** The 15-byte hello of either pipe; the connection is dropped if it is anything else. */
	private static byte[] readHello(DataInputStream in) throws IOException {
		final byte[] hello = readFrame(in);
		if (hello.length != 15 || ByteUtils.readUnsigned(hello, 0, 2) != 1 || ByteUtils.readUnsigned(hello, 2, 2) != 2
				|| ByteUtils.readUnsigned(hello, 4, 2) != 4 || ByteUtils.readUnsigned(hello, 6, 2) != 6) {
			throw new IOException("not a client hello");
		}
		return hello;
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		final byte[] prefix = new byte[2];
		in.readFully(prefix);
		final byte[] payload = new byte[(int) ByteUtils.readUnsigned(prefix, 0, 2)];
		in.readFully(payload);
		return payload;
	}

	static void writeFrame(OutputStream out, byte[] payload) throws IOException {
		if (payload.length < 3 || payload.length > 65534) {
			throw new IOException("frame size " + payload.length);
		}
		final byte[] frame = new byte[payload.length + 2];
		ByteUtils.writeField(frame, 0, payload.length, 2);
		System.arraycopy(payload, 0, frame, 2, payload.length);
		out.write(frame);
		out.flush();
	}

	static void closeQuietly(Object closeable) {
		try {
			if (closeable instanceof Socket) {
				((Socket) closeable).close();
			} else if (closeable instanceof ServerSocket) {
				((ServerSocket) closeable).close();
			}
		} catch (IOException e) {
		}
	}

	/** MIDlet-Version of the client's JAD (src/main/resources/AppStart.jad, on the class path). */
	private static String readJadVersion() {
		final InputStream in = StandInServer.class.getResourceAsStream("/AppStart.jad");
		if (in == null) {
			return null;
		}
		try {
			final StringBuilder text = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				text.append((char) c);
			}
			final String[] lines = text.toString().split("\r?\n");
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].startsWith("MIDlet-Version:")) {
					return lines[i].substring("MIDlet-Version:".length()).trim();
				}
			}
		} catch (IOException e) {
			// no version
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return null;
	}
}
