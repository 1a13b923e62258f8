/*
 * STAND-IN for the IBM i (AS/400) host that the IntView client, the print job server and the other
 * programs of the suite reach through jt400 and through the IntView logon port. It is not the
 * product's code and not IBM's: a plain program that answers on this machine with
 *  - the port mapper (as-svrmap, 449) naming the ports below,
 *  - the sign-on server (as-signon): exchange attributes/seeds, retrieve sign-on information and
 *    change password, with password level 2 (SHA-1 password substitute, checked for real),
 *  - the data-queue server (as-dtaq) for keyed data queues: read (EQ/NE/LT/LE/GT/GE, wait), write,
 *    query attributes, after the host-server start (seed exchange and password check),
 *  - the remote command server (as-rmtcmd) for the program calls and commands of the suite's jobs
 *    (see RemoteCommandServer),
 *  - the database server (as-database) for jt400's JDBC driver, the SQL handed to an embedded
 *    HSQLDB (see DatabaseServer),
 *  - the IntView host screen program on the logon port (see ScreenProgram), which plays a script.
 *  - the network print server (as-netprt: spooled files, output queues, printers, writers; see
 *    NetworkPrintServer) and the FTP server of the library files (Apache FtpServer on port.ftp).
 * Settings come from a properties file named on the command line (see stubs/ibmi/standin.properties).
 * Entries are put on a data queue with the console command
 *     dtaq <LIB/QUEUE> <key> <data...>
 * typed on the stand-in's standard input (or a "Q" line of the screen script). "quit" ends it.
 * Other IBM i services are not rebuilt.
 */
package com.pelladex.stubs.ibmi;

import com.ibm.as400.access.AS400Text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IbmiStandIn {

	/** A user profile of the stand-in: password (case kept, level 2) and expired flag. */
	static class User {
		String password;
		boolean expired;
	}

	final Properties settings;
	final File baseDir;
	final int ccsid;
	final Map<String, User> users = new HashMap<>();
	final DataQueueServer dataQueues;
	final ScreenProgram screen;
	final NetworkPrintServer prints;
	private final int netprtPort;
	private final int ftpPort;
	private org.apache.ftpserver.FtpServer ftp;

	private final List<ServerSocket> listeners = new ArrayList<>();
	private final java.util.Set<Socket> connections = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private final int mapperPort;
	final int signonPort;
	final int dtaqPort;
	private final int rmtcmdPort;
	private final int databasePort;
	private String database;
	final int logonPort;

	public IbmiStandIn(File settingsFile) throws IOException {
		settings = new Properties();
		try (InputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		}
		baseDir = settingsFile.getAbsoluteFile().getParentFile();
		// The CCSID of the host jobs: what the sign-on server reports, what data-queue text and the
		// screen program's text are in. Default: the one jt400 picks for this JVM's locale, which
		// is what the client's AS400Text(n) uses.
		ccsid = Integer.parseInt(settings.getProperty("ccsid", String.valueOf(new AS400Text(1).getCcsid())));
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("user.") && name.indexOf('.', 5) < 0) {
				User u = new User();
				u.password = settings.getProperty(name);
				u.expired = Boolean.parseBoolean(settings.getProperty(name + ".expired", "false"));
				users.put(name.substring(5).toUpperCase(), u);
			}
		}
		mapperPort = Integer.parseInt(settings.getProperty("port.mapper", "449"));
		signonPort = Integer.parseInt(settings.getProperty("port.signon", "8476"));
		dtaqPort = Integer.parseInt(settings.getProperty("port.dtaq", "8472"));
		rmtcmdPort = Integer.parseInt(settings.getProperty("port.rmtcmd", "8475"));
		databasePort = Integer.parseInt(settings.getProperty("port.database", "8471"));
		logonPort = Integer.parseInt(settings.getProperty("port.logon", "2200"));
		dataQueues = new DataQueueServer(this, settings.getProperty("dtaq.queues", ""));
		screen = new ScreenProgram(this);
		netprtPort = Integer.parseInt(settings.getProperty("port.netprt", "8474"));
		ftpPort = Integer.parseInt(settings.getProperty("port.ftp", "21"));
		prints = new NetworkPrintServer(this);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: IbmiStandIn <settings.properties>");
			System.exit(2);
		}
		IbmiStandIn standIn = new IbmiStandIn(new File(args[0]));
		standIn.start();
		System.out.println("IBM i stand-in ready: port mapper " + standIn.mapperPort + ", sign-on " + standIn.signonPort
				+ ", data queues " + standIn.dtaqPort + ", logon " + standIn.logonPort + " (CCSID " + standIn.ccsid + ")");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			if (line.trim().equals("quit")) {
				standIn.stop();
				System.exit(0);
			}
			try {
				System.out.println(standIn.command(line));
			} catch (Exception e) {
				System.out.println("error: " + e.getMessage());
			}
		}
		// No console (started in the background): serve until the process is ended.
		Thread.currentThread().join();
	}

	/** Opens every port and serves each connection on its own thread. */
	public void start() throws IOException {
		listen(mapperPort, this::portMapper);
		listen(signonPort, s -> new SignonServer(this).serve(s));
		listen(dtaqPort, dataQueues::serve);
		listen(rmtcmdPort, new RemoteCommandServer(this)::serve);
		database = DatabaseServer.open(this);
		listen(databasePort, s -> new DatabaseServer(this, database).serve(s));
		listen(logonPort, screen::serve);
		listen(netprtPort, prints::serve);
		ftp = prints.ftpServer(ftpPort);
	}

	/** The file of a setting: an absolute path as it is, a relative one in the settings' folder. */
	File file(String key, String dft) {
		File f = new File(settings.getProperty(key, dft));
		return f.isAbsolute() ? f : new File(baseDir, f.getPath());
	}

	/** Closes every port and the connections still open. */
	public void stop() {
		if (ftp != null) {
			ftp.stop();
		}
		List<java.io.Closeable> all = new ArrayList<>(listeners);
		all.addAll(connections);
		for (java.io.Closeable c : all) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		DatabaseServer.shutdown(database);
	}

	/**
	 * Console command: "dtaq LIB/QUEUE key data..." puts an entry (key and data as text in the
	 * host CCSID) on a keyed data queue of the settings.
	 */
	public String command(String line) throws IOException {
		String[] parts = line.trim().split(" ", 4);
		if (parts.length >= 3 && parts[0].equals("dtaq")) {
			dataQueues.put(parts[1], parts[2], parts.length > 3 ? parts[3] : "");
			return "entry put on " + parts[1];
		}
		throw new IOException("unknown command (dtaq <LIB/QUEUE> <key> <data>, quit): " + line);
	}

	interface Handler {
		void handle(Socket socket) throws Exception;
	}

	private void listen(int port, Handler handler) throws IOException {
		// Binds the loopback address only, so nothing off this machine can connect, unlike a real
		// IBM i host server, which is reached over the network.
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		listeners.add(ss);
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					connections.add(s);
					Thread worker = new Thread(() -> {
						try (Socket c = s) {
							handler.handle(c);
						} catch (Exception e) {
							System.out.println("port " + port + ": " + e);
						} finally {
							connections.remove(s);
						}
					});
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "ibmi-" + port);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Port mapper: the client sends a service name in ASCII without terminator, the answer is '+'
	 * and the port as a 4-byte integer ('-' for an unknown service).
	 */
	private void portMapper(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		byte[] buf = new byte[64];
		int n = in.read(buf);
		s.setSoTimeout(200);
		try {
			int r;
			while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
				n += r;
			}
		} catch (SocketTimeoutException e) {
			// the whole name has come
		}
		String service = n > 0 ? new String(buf, 0, n, StandardCharsets.US_ASCII) : "";
		// Only these five services get a port. Others that a real port mapper names, such as
		// as-central and as-file, get '-' here.
		int port = service.equals("as-signon") ? signonPort : service.equals("as-dtaq") ? dtaqPort : service.equals("as-rmtcmd") ? rmtcmdPort
				: service.equals("as-database") ? databasePort : service.equals("as-netprt") ? netprtPort : -1;
		byte[] reply = new byte[5];
		reply[0] = (byte) (port > 0 ? '+' : '-');
		putInt(reply, 1, Math.max(port, 0));
		OutputStream out = s.getOutputStream();
		out.write(reply);
		out.flush();
	}

	// ---- password checks (password level 2: SHA-1 token and substitute, as jt400 computes them)

	/** The 10-character user ID (blank padded) in UTF-16BE, as folded into the SHA-1 hashes. */
	static byte[] userIdUnicode(String user10) {
		return String.format("%-10s", user10).getBytes(StandardCharsets.UTF_16BE);
	}

	static byte[] sha(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (byte[] p : parts) {
				md.update(p);
			}
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] token(String user10, String password) {
		return sha(userIdUnicode(user10), password.replaceAll("[ \u3000]+$", "").getBytes(StandardCharsets.UTF_16BE));
	}

	static byte[] sequence(long n) {
		byte[] seq = new byte[8];
		for (int i = 7; i >= 0; i--, n >>= 8) {
			seq[i] = (byte) n;
		}
		return seq;
	}

	/**
	 * Sign-on return code for a user ID and password substitute: 0, 0x00020001 unknown user,
	 * 0x0003000B password incorrect, 0x0003000D password correct but expired.
	 */
	int check(String user10, byte[] substitute, byte[] serverSeed, byte[] clientSeed, boolean allowExpired) {
		User u;
		synchronized (users) {
			u = users.get(user10.trim().toUpperCase());
		}
		if (u == null) {
			return 0x00020001;
		}
		byte[] expected = sha(token(user10, u.password), serverSeed, clientSeed, userIdUnicode(user10), sequence(1));
		if (substitute == null || !MessageDigest.isEqual(expected, substitute)) {
			return 0x0003000B;
		}
		return u.expired && !allowExpired ? 0x0003000D : 0;
	}

	/** Logon port check: the client sends user and password upper-cased. */
	boolean checkPlain(String user, String password) {
		synchronized (users) {
			User u = users.get(user.trim().toUpperCase());
			return u != null && !u.expired && u.password.equalsIgnoreCase(password.trim());
		}
	}

	void setPassword(String user10, String password) {
		synchronized (users) {
			User u = users.get(user10.trim().toUpperCase());
			// No password rules are checked on a change, unlike a real host, which applies its
			// QPWD system values. The new password is stored as given.
			u.password = password;
			u.expired = false;
		}
		System.out.println("sign-on: password of " + user10.trim() + " changed");
	}

	String password(String user10) {
		synchronized (users) {
			User u = users.get(user10.trim().toUpperCase());
			return u == null ? null : u.password;
		}
	}

	// ---- host datastreams: 20-byte header (length, header ID, server ID, CS instance,
	// correlation, template length, request/reply ID), template, then LL/CP items.

	static byte[] readDS(InputStream in) throws IOException {
		byte[] header = in.readNBytes(20);
		if (header.length < 20) {
			return null;
		}
		int len = getInt(header, 0);
		byte[] ds = new byte[Math.max(len, 20)];
		System.arraycopy(header, 0, ds, 0, 20);
		if (in.readNBytes(ds, 20, ds.length - 20) < ds.length - 20) {
			return null;
		}
		return ds;
	}

	static int getInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	static int getShort(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	/** LL/CP items of a datastream from an offset: code point to data. */
	static Map<Integer, byte[]> items(byte[] ds, int off) {
		Map<Integer, byte[]> map = new HashMap<>();
		while (off + 6 <= ds.length) {
			int ll = getInt(ds, off);
			if (ll < 6 || off + ll > ds.length) {
				break;
			}
			byte[] data = new byte[ll - 6];
			System.arraycopy(ds, off + 6, data, 0, data.length);
			map.put(getShort(ds, off + 4), data);
			off += ll;
		}
		return map;
	}

	static byte[] item(int cp, byte[] data) {
		byte[] b = new byte[6 + data.length];
		putInt(b, 0, b.length);
		putShort(b, 4, cp);
		System.arraycopy(data, 0, b, 6, data.length);
		return b;
	}

	/** A reply datastream to a request: same server ID and correlation; body follows the header. */
	static byte[] reply(byte[] request, int replyId, int templateLen, byte[]... body) {
		int len = 20;
		for (byte[] p : body) {
			len += p.length;
		}
		byte[] ds = new byte[len];
		putInt(ds, 0, len);
		System.arraycopy(request, 6, ds, 6, 2);
		System.arraycopy(request, 12, ds, 12, 4);
		putShort(ds, 16, templateLen);
		putShort(ds, 18, replyId);
		int off = 20;
		for (byte[] p : body) {
			System.arraycopy(p, 0, ds, off, p.length);
			off += p.length;
		}
		return ds;
	}

	static byte[] int4(int v) {
		byte[] b = new byte[4];
		putInt(b, 0, v);
		return b;
	}

	/** Text in a CCSID, blank padded to a length. */
	static byte[] text(String s, int len, int ccsid) {
		return new AS400Text(len, ccsid).toBytes(s.length() > len ? s.substring(0, len) : s);
	}

	static String text(byte[] b, int off, int len, int ccsid) {
		return (String) new AS400Text(len, ccsid).toObject(b, off);
	}
}
