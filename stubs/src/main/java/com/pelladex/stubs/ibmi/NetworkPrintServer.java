/*
 * STAND-IN part of IbmiStandIn: the IBM i network print server (as-netprt) that jt400's SpooledFile,
 * SpooledFileList, OutputQueue(List), Printer(List) and WriterJob(List) talk to, written from jt400's
 * datastreams (NPDataStream: 12-byte template of action, flags, return code; code points whose data
 * are attribute lists of ID, type, length and offset). It answers the server's own attributes
 * (CCSID, level, job), the lists with the filters the suite sets (spooled files by user, output
 * queue, user data; output queues; printers; writers by name or queue), the attributes of each
 * object, hold/release/delete/move/change of a spooled file, its waiting message and the answer to
 * it, its data (open, read, close) and its page images (the lines drawn on TIFF or GIF pages, all
 * at once or a page at a time: no host print transform is had), hold/release of an output queue and
 * start/end of a writer.
 * Spooled files are text files with form feeds between pages in the folder spool.dir of the
 * settings, each NAME.txt with its attributes in NAME.properties beside it (name, job, user,
 * jobnumber, number, outq, pagelen, pagewidth, userdata, status, date, time, devtype, and an
 * optional message waiting for an answer). Output queues (outq.queues) and printers
 * (printer.NAME=LIB/OUTQ, with *STARTED when its writer runs) come from the settings.
 * Library files made by CRTPF and filled by CPYSPLF (RemoteCommandServer) live under qsysDir (qsys.dir
 * of the settings, else a temporary folder) as qsys.lib/LIB.lib/FILE.file, which the FTP server of the
 * stand-in (Apache FtpServer, the settings' users) serves.
 */
package com.pelladex.stubs.ibmi;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

class NetworkPrintServer {

	// object types (request/reply IDs), actions, code points
	static final int SPLF = 1, WRITER = 2, PRINTER = 3, OUTQ = 4, SERVER = 8;
	static final int OPEN = 2, READ = 3, CLOSE = 5, HOLD = 6, RELEASE = 7, START = 8, END = 9, DELETE = 0x0A,
			MOVE = 0x0B, CHANGE = 0x0E, RETRIEVE = 0x0F, RETRIEVE_MESSAGE = 0x11, ANSWER_MESSAGE = 0x12, LIST = 0x16, TELL = 0x18,
			SELECT_PAGE = 0x19,
			OPEN_MODIFIED = 0x1A;
	static final int CP_SPLF = 1, CP_WRITER = 2, CP_OUTQ = 3, CP_PRINTER = 5, CP_SELECTION = 6, CP_VALUES = 8,
			CP_DATA = 9, CP_HANDLE = 0x0C, CP_MESSAGE = 0x0D;
	// attribute IDs
	static final int COPIES = 0x1C, CPI = 0x17, DATE = 0x22, ENDPAGE = 0x2B, FORMTYPE = 0x30, HOLDATTR = 0x39,
			JOBNAME = 0x3B, JOBNUMBER = 0x3C, JOBUSER = 0x3E, LPI = 0x40, NUMFILES = 0x45, OUTQLIB = 0x49, OUTQUE = 0x4A,
			OUTQSTS = 0x4B, PAGELEN = 0x4E, PAGEWIDTH = 0x51, DUPLEX = 0x55, PRINTERNAME = 0x59, DEVTYPE = 0x5A,
			PRTFLIB = 0x5B, PRTFILE = 0x5C, SAVE = 0x64, SPOOLFILE = 0x68, SPLFNUM = 0x69, SPLFSTATUS = 0x6A,
			STARTPAGE = 0x6C, DESCRIPTION = 0x6D, TIME = 0x6E, PAGES = 0x6F, USERDATA = 0x74, WTRJOBNAME = 0x79,
			WTRJOBNUM = 0x7A, WTRJOBSTS = 0x7B, WTRJOBUSER = 0x7C, MSGTEXT = 0x80, MSGHELP = 0x81, MSGREPLY = 0x82,
			NPSCCSID = 0x8A, MSGTYPE = 0x8E, NPSLEVEL = 0x8D, NUMWRITERS = 0x91, MSGID = 0x93, MSGSEV = 0x9F,
			NLV = 0xB4, WTRSTRTD = 0xC1, DEVSTATUS = 0xC7, JOBSYSTEM = 0xFB, MFGTYPE = 0x41, NUMBYTES = 0x7D, PAGENUMBER = 0xD7,
			PAGES_EST = 0xDA, PAGE_AT_A_TIME = 0xD6, WSCUSTMOBJ = 0x95;

	private final IbmiStandIn host;
	final File spoolDir;
	final File qsysDir;
	/** Output queues: LIB/NAME to held flag. */
	private final Map<String, boolean[]> queues = new TreeMap<>();
	/** Printers: name to output queue LIB/NAME and writer started flag. */
	private final Map<String, Object[]> printers = new TreeMap<>();

	NetworkPrintServer(IbmiStandIn host) throws IOException {
		this.host = host;
		spoolDir = host.file("spool.dir", "spool");
		qsysDir = host.settings.getProperty("qsys.dir") != null ? host.file("qsys.dir", null) : Files.createTempDirectory("qsys").toFile();
		for (String q : host.settings.getProperty("outq.queues", "QGPL/QPRINT").split(",")) {
			queues.put(q.trim().toUpperCase(), new boolean[1]);
		}
		for (String key : host.settings.stringPropertyNames()) {
			if (key.startsWith("printer.")) {
				String[] p = host.settings.getProperty(key).trim().split("\\s+");
				printers.put(key.substring(8).toUpperCase(), new Object[] { p[0].toUpperCase(), p.length > 1 && p[1].equals("*STARTED") });
				queues.putIfAbsent(p[0].toUpperCase(), new boolean[1]);
			}
		}
	}

	/** One client connection: host server start, then each request answered by one or more replies. */
	void serve(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		String user = SignonServer.startServer(host, in, out);
		if (user == null) {
			return;
		}
		Map<Integer, Open> open = new java.util.HashMap<>(); // open spooled files by handle
		byte[] ds;
		while ((ds = IbmiStandIn.readDS(in)) != null) {
			for (byte[] r : answer(ds, user, open)) {
				out.write(r);
			}
			out.flush();
		}
	}

	// ---- spooled files

	/** A spooled file: its index (attributes) and its text. */
	class Spool {
		final File index;
		final Properties p = new Properties();

		Spool(File index) throws IOException {
			this.index = index;
			try (InputStream in = new FileInputStream(index)) {
				p.load(in);
			}
		}

		File text() {
			return new File(index.getPath().replaceAll("\\.properties$", ".txt"));
		}

		String get(String key, String dft) {
			return p.getProperty(key, dft).trim();
		}

		String[] pages() throws IOException {
			String t = new String(Files.readAllBytes(text().toPath()), StandardCharsets.UTF_8);
			return t.replaceAll("\f\\s*$", "").split("\f", -1);
		}

		boolean held() {
			return get("status", "*READY").equals("*HELD");
		}

		void save() throws IOException {
			try (OutputStream o = new FileOutputStream(index)) {
				p.store(o, "spooled file " + get("name", "") + " of job " + get("jobnumber", "") + "/" + get("user", "") + "/" + get("job", ""));
			}
		}

		/** The spooled file ID: name, number, job, system, creation date and time. */
		Map<Integer, Object> id() {
			Map<Integer, Object> a = new LinkedHashMap<>();
			a.put(SPOOLFILE, get("name", "QSYSPRT"));
			a.put(SPLFNUM, Integer.valueOf(get("number", "1")));
			a.put(JOBNAME, get("job", "QPADEV0001"));
			a.put(JOBUSER, get("user", ""));
			a.put(JOBNUMBER, get("jobnumber", "000001"));
			// Every spooled file names this one fixed system, where a real host names the system
			// the job ran on.
			a.put(JOBSYSTEM, "STANDIN");
			a.put(DATE, get("date", "1240101"));
			a.put(TIME, get("time", "080000"));
			return a;
		}

		Map<Integer, Object> attributes() throws IOException {
			Map<Integer, Object> a = id();
			String[] q = get("outq", "QGPL/QPRINT").split("/");
			String status = p.getProperty("message") != null ? "*MESSAGE" : get("status", "*READY");
			a.put(OUTQLIB, q[0]);
			a.put(OUTQUE, q[1]);
			a.put(HOLDATTR, held() ? "*YES" : "*NO");
			a.put(SPLFSTATUS, status);
			a.put(USERDATA, get("userdata", ""));
			a.put(PAGES, pages().length);
			a.put(COPIES, Integer.valueOf(get("copies", "1")));
			a.put(STARTPAGE, Integer.valueOf(get("startpage", "1")));
			a.put(ENDPAGE, Integer.valueOf(get("endpage", "0")));
			a.put(SAVE, get("save", "*NO"));
			a.put(PAGELEN, Float.valueOf(get("pagelen", "66")));
			a.put(PAGEWIDTH, Float.valueOf(get("pagewidth", "132")));
			// CPI and LPI are fixed at 10 and 6, and the printer file is always
			// QSYS/name-of-the-spooled-file. A real spooled file carries the values of the printer
			// file that made it.
			a.put(CPI, 10f);
			a.put(LPI, 6f);
			a.put(DEVTYPE, get("devtype", "*SCS"));
			a.put(FORMTYPE, get("formtype", "*STD"));
			a.put(DUPLEX, get("duplex", "*NO"));
			a.put(PRTFILE, get("name", "QSYSPRT"));
			a.put(PRTFLIB, "QSYS");
			return a;
		}
	}

	/** The spooled files of the folder, in the order of their index files' names. */
	List<Spool> spools() throws IOException {
		List<Spool> l = new ArrayList<>();
		File[] files = spoolDir.listFiles((d, n) -> n.endsWith(".properties"));
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				l.add(new Spool(f));
			}
		}
		return l;
	}

	/** The spooled file of an ID (name, number, job number), or null. */
	Spool spool(Map<Integer, Object> id) throws IOException {
		for (Spool s : spools()) {
			if (s.get("name", "").equalsIgnoreCase(String.valueOf(id.get(SPOOLFILE)).trim())
					&& s.get("jobnumber", "").equals(String.valueOf(id.get(JOBNUMBER)).trim())
					&& (id.get(SPLFNUM) == null || Integer.parseInt(s.get("number", "1")) == (Integer) id.get(SPLFNUM))) {
				return s;
			}
		}
		return null;
	}

	/** CPYSPLF: the spooled file's lines with the print control characters of CTLCHAR(*PRTCTL). */
	List<String> prtctl(String name, String jobNumber, int number) throws IOException {
		Map<Integer, Object> id = new java.util.HashMap<>();
		id.put(SPOOLFILE, name);
		id.put(JOBNUMBER, jobNumber);
		id.put(SPLFNUM, number);
		Spool s = spool(id);
		if (s == null) {
			return null;
		}
		// per record: skip to line (3 digits, first line of a page and gaps over 3 lines) or
		// space before (4th character, 1 to 3 lines), then the text
		List<String> records = new ArrayList<>();
		for (String page : s.pages()) {
			String[] lines = page.split("\r?\n", -1);
			int last = 0;
			for (int row = 1; row <= lines.length; row++) {
				String line = lines[row - 1];
				if (line.isBlank()) {
					continue;
				}
				String ctl = last == 0 || row - last > 3 ? String.format("%03d ", row) : "   " + (row - last);
				records.add(ctl + line.replaceAll("\\s+$", ""));
				last = row;
			}
		}
		return records;
	}

	// ---- commands of the print conversion (remote command server) and the FTP of the library files

	/**
	 * CRTLIB, CRTPF, DLTF, CPYSPLF ... CTLCHAR(*PRTCTL) on the library files under qsysDir: null when
	 * the command is none of these, an empty array when it ran, else the message ID and text.
	 */
	String[] command(String command) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:QSYS/)?(CRTLIB|CRTPF|DLTF|CPYSPLF) (.*)").matcher(command.trim());
		if (!m.matches()) {
			return null;
		}
		String args = m.group(2);
		java.util.function.Function<String, String> param = k -> {
			java.util.regex.Matcher p = java.util.regex.Pattern.compile("\\b" + k + "\\(([^)]*)\\)").matcher(args);
			return p.find() ? p.group(1).trim() : null;
		};
		String[] result = new String[0];
		switch (m.group(1)) {
		case "CRTLIB": {
			String lib = param.apply("LIB") != null ? param.apply("LIB") : args.split("\\s+")[0];
			File dir = libraryFile(lib, null);
			result = dir.isDirectory() ? new String[] { "CPF2111", "Library " + lib + " already exists." } : new String[0];
			dir.mkdirs();
			break;
		}
		// CRTPF takes no record length or other parameter here: it makes an empty file. A real
		// CRTPF builds a described file with members.
		case "CRTPF":
		case "DLTF": {
			String file = param.apply("FILE") != null ? param.apply("FILE") : args.split("\\s+")[0];
			File f = libraryFile(file.split("/")[0], file.split("/")[1]);
			if (m.group(1).equals("DLTF")) {
				result = f.delete() ? result : new String[] { "CPF2105", "Object " + file + " type *FILE not found." };
			} else if (!f.getParentFile().isDirectory()) {
				result = new String[] { "CPF2110", "Library " + file.split("/")[0] + " not found." };
			} else if (f.exists()) {
				result = new String[] { "CPF5813", "File " + file + " already exists." };
			} else {
				Files.write(f.toPath(), new byte[0]);
			}
			break;
		}
		default: { // CPYSPLF FILE() TOFILE(LIB/FILE) JOB(number/user/name) SPLNBR(n) CTLCHAR(*PRTCTL)
			String to = param.apply("TOFILE");
			File f = libraryFile(to.split("/")[0], to.split("/")[1]);
			List<String> records = prtctl(param.apply("FILE"), param.apply("JOB").split("/")[0],
					Integer.parseInt(param.apply("SPLNBR") == null ? "1" : param.apply("SPLNBR")));
			if (records == null) {
				result = new String[] { "CPF3303", "File " + param.apply("FILE") + " not found in job " + param.apply("JOB") + "." };
			} else if (!f.exists()) {
				result = new String[] { "CPF2817", "Copy command ended because of error: file " + to + " not found." };
			} else {
				// The records go out as ISO-8859-1 text lines of varying length. A real CPYSPLF
				// writes fixed-length records in the target file's CCSID.
				Files.write(f.toPath(), records, StandardCharsets.ISO_8859_1);
			}
			break;
		}
		}
		if (result.length == 0) { // a failure is told by the remote command server
			System.out.println("rmtcmd: " + command);
		}
		return result;
	}

	/** A library (file null) or a physical file under qsysDir: qsys.lib/LIB.lib/FILE.file, lower case. */
	File libraryFile(String lib, String file) {
		File dir = new File(qsysDir, "qsys.lib/" + lib.trim().toLowerCase() + ".lib");
		return file == null ? dir : new File(dir, file.trim().toLowerCase() + ".file");
	}

	/** The FTP server: /qsys.lib/LIB.lib/FILE.file of qsysDir to the users of the settings. */
	org.apache.ftpserver.FtpServer ftpServer(int port) throws IOException {
		org.apache.ftpserver.FtpServerFactory factory = new org.apache.ftpserver.FtpServerFactory();
		org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
		listener.setPort(port);
		// Loopback only, as for the other ports, while a real host's FTP server takes connections
		// from the network.
		listener.setServerAddress("127.0.0.1");
		factory.addListener("default", listener.createListener());
		org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory files = new org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory();
		files.setCaseInsensitive(true);
		factory.setFileSystem(files);
		factory.setUserManager(new org.apache.ftpserver.usermanager.impl.AbstractUserManager("QSECOFR", null) {
			@Override
			public org.apache.ftpserver.ftplet.User authenticate(org.apache.ftpserver.ftplet.Authentication auth)
					throws org.apache.ftpserver.ftplet.AuthenticationFailedException {
				if (auth instanceof org.apache.ftpserver.usermanager.UsernamePasswordAuthentication) {
					org.apache.ftpserver.usermanager.UsernamePasswordAuthentication up = (org.apache.ftpserver.usermanager.UsernamePasswordAuthentication) auth;
					String password = host.password(up.getUsername());
					if (password != null && password.equals(up.getPassword())) {
						return getUserByName(up.getUsername());
					}
				}
				throw new org.apache.ftpserver.ftplet.AuthenticationFailedException("CPF2234 Password not correct");
			}

			@Override
			public org.apache.ftpserver.ftplet.User getUserByName(String name) {
				org.apache.ftpserver.usermanager.impl.BaseUser u = new org.apache.ftpserver.usermanager.impl.BaseUser();
				u.setName(name.toUpperCase());
				u.setHomeDirectory(qsysDir.getAbsolutePath());
				u.setAuthorities(List.of(new org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission(0, 0),
						new org.apache.ftpserver.usermanager.impl.WritePermission()));
				return u;
			}

			@Override
			public String[] getAllUserNames() {
				return new String[0];
			}

			@Override
			public void delete(String name) {
			}

			@Override
			public void save(org.apache.ftpserver.ftplet.User user) {
			}

			@Override
			public boolean doesExist(String name) {
				return host.password(name) != null;
			}
		});
		org.apache.ftpserver.FtpServer server = factory.createServer();
		try {
			server.start();
		} catch (org.apache.ftpserver.ftplet.FtpException | RuntimeException e) {
			// the port still held (by an earlier stand-in) is told as such, as for the other ports
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof java.net.BindException) {
					throw (java.net.BindException) t;
				}
			}
			throw new IOException(e);
		}
		return server;
	}

	// ---- requests

	private List<byte[]> answer(byte[] ds, String user, Map<Integer, Open> open) throws Exception {
		int type = IbmiStandIn.getShort(ds, 18);
		int action = IbmiStandIn.getShort(ds, 20);
		Map<Integer, byte[]> cps = IbmiStandIn.items(ds, 32);
		Map<Integer, Object> values = cps.containsKey(CP_VALUES) ? decode(cps.get(CP_VALUES)) : new java.util.HashMap<>();
		List<byte[]> replies = new ArrayList<>();
		if (type == SERVER) { // the server's attributes: CCSID, NLV, level and job
			Map<Integer, Object> a = new LinkedHashMap<>();
			a.put(NPSCCSID, host.ccsid);
			// These values are fixed whatever the client is. A real server reports its own CCSID,
			// language, release and QNPSERVS job.
			a.put(NLV, "2924");
			a.put(NPSLEVEL, "V7R4M0");
			a.put(JOBNAME, "QNPSERVS");
			a.put(JOBUSER, "QUSER");
			a.put(JOBNUMBER, "000004");
			// only the ones asked: the first request asks the CCSID alone, before the client can read text
			byte[] asked = cps.get(7);
			Map<Integer, Object> r = new LinkedHashMap<>();
			for (int i = 0; asked != null && i < IbmiStandIn.getShort(asked, 0); i++) {
				int attr = IbmiStandIn.getShort(asked, 4 + i * 2);
				if (a.containsKey(attr)) {
					r.put(attr, a.get(attr));
				}
			}
			replies.add(reply(ds, 0, false, CP_VALUES, r));
			return replies;
		}
		if (type == SPLF) {
			return spoolRequest(ds, action, cps, values, user, open);
		}
		if (action == LIST) {
			Map<Integer, Object> sel = cps.containsKey(CP_SELECTION) ? decode(cps.get(CP_SELECTION)) : new java.util.HashMap<>();
			List<Map<Integer, Object>[]> items = new ArrayList<>();
			if (type == OUTQ) {
				for (String q : queues.keySet()) {
					if (matches(sel.get(OUTQUE), q.split("/")[1]) && matches(sel.get(OUTQLIB), q.split("/")[0])) {
						items.add(outq(q));
					}
				}
			} else if (type == PRINTER) {
				for (String name : printers.keySet()) {
					if (matches(sel.get(PRINTERNAME), name)) {
						items.add(printer(name));
					}
				}
			} else if (type == WRITER) {
				synchronized (printers) {
					for (Map.Entry<String, Object[]> e : printers.entrySet()) {
						if ((Boolean) e.getValue()[1] && matches(sel.get(WTRJOBNAME), e.getKey())
								&& (sel.get(OUTQUE) == null || e.getValue()[0].equals(sel.get(OUTQLIB) + "/" + sel.get(OUTQUE)))) {
							items.add(writer(e.getKey()));
						}
					}
				}
			}
			return list(ds, type == OUTQ ? CP_OUTQ : type == PRINTER ? CP_PRINTER : CP_WRITER, items);
		}
		if (type == OUTQ) {
			Map<Integer, Object> id = decode(cps.get(CP_OUTQ));
			String q = id.get(OUTQLIB) + "/" + id.get(OUTQUE);
			if (!queues.containsKey(q)) {
				return List.of(cpf(ds, "CPF3357", "Output queue " + q + " not found."));
			}
			if (action == HOLD || action == RELEASE) {
				queues.get(q)[0] = action == HOLD;
				System.out.println("netprt: output queue " + q + (action == HOLD ? " held" : " released"));
			}
			replies.add(reply(ds, 0, false, CP_VALUES, outq(q)[1]));
			return replies;
		}
		if (type == PRINTER) {
			String name = String.valueOf(decode(cps.get(CP_PRINTER)).get(PRINTERNAME));
			if (!printers.containsKey(name)) {
				return List.of(cpf(ds, "CPF3302", "Printer " + name + " not found."));
			}
			replies.add(reply(ds, 0, false, CP_VALUES, printer(name)[1]));
			return replies;
		}
		if (type == WRITER) {
			// start: the printer (and its queue) named; end and attributes: the writer's ID
			String name = String.valueOf(action == START ? decode(cps.get(CP_PRINTER)).get(PRINTERNAME)
					: decode(cps.get(CP_WRITER)).get(WTRJOBNAME));
			synchronized (printers) {
				Object[] p = printers.get(name);
				if (p == null || (action == START) == (Boolean) p[1]) {
					return List.of(cpf(ds, action == START ? "CPF3310" : "CPF3313", "Writer " + name + (action == START ? " already started." : " not active.")));
				}
				if (action == START || action == END) {
					p[1] = action == START;
					System.out.println("netprt: writer " + name + (action == START ? " started" : " ended"));
				}
			}
			Map<Integer, Object>[] w = writer(name);
			replies.add(reply(ds, 0, false, CP_WRITER, w[0], CP_VALUES, w[1]));
			return replies;
		}
		replies.add(reply(ds, 4, false));
		return replies;
	}

	private List<byte[]> spoolRequest(byte[] ds, int action, Map<Integer, byte[]> cps, Map<Integer, Object> values, String user,
			Map<Integer, Open> open) throws Exception {
		List<byte[]> replies = new ArrayList<>();
		if (action == LIST) {
			Map<Integer, Object> sel = cps.containsKey(CP_SELECTION) ? decode(cps.get(CP_SELECTION)) : new java.util.HashMap<>();
			Object u = sel.get(JOBUSER);
			if ("*CURRENT".equals(u)) {
				u = user;
			}
			List<Map<Integer, Object>[]> items = new ArrayList<>();
			for (Spool s : spools()) {
				if (matches(u, s.get("user", "")) && matches(sel.get(OUTQUE), s.get("outq", "QGPL/QPRINT").split("/")[1])
						&& matches(sel.get(OUTQLIB), s.get("outq", "QGPL/QPRINT").split("/")[0])
						&& matches(sel.get(USERDATA), s.get("userdata", "")) && matches(sel.get(FORMTYPE), s.get("formtype", "*STD"))) {
					@SuppressWarnings("unchecked")
					Map<Integer, Object>[] item = new Map[] { s.id(), s.attributes() };
					items.add(item);
				}
			}
			System.out.println("netprt: " + items.size() + " spooled files listed (user " + u + ", queue " + sel.get(OUTQLIB) + "/" + sel.get(OUTQUE) + ")");
			return list(ds, CP_SPLF, items);
		}
		if (action == READ || action == CLOSE || action == TELL || action == SELECT_PAGE) { // an open spooled file, by handle
			byte[] h = cps.get(CP_HANDLE);
			Open o = open.get(h == null ? 0 : IbmiStandIn.getInt(h, 0));
			if (action == CLOSE || o == null) {
				open.remove(h == null ? 0 : IbmiStandIn.getInt(h, 0));
				replies.add(reply(ds, 0, false));
				return replies;
			}
			if (action == SELECT_PAGE) {
				int page = values.get(PAGENUMBER) instanceof Integer ? (Integer) values.get(PAGENUMBER) : 1;
				if (page < 1 || page > o.pages.length) {
					replies.add(reply(ds, 0x21, false));
					return replies;
				}
				o.page = page - 1;
				o.pos = 0;
				replies.add(reply(ds, 0, false));
				return replies;
			}
			byte[] data = o.pages[o.page];
			if (action == TELL) { // pages, and the bytes left of the page
				Map<Integer, Object> a = new LinkedHashMap<>();
				a.put(NUMBYTES, data.length - o.pos);
				a.put(PAGES, o.pages.length);
				a.put(PAGES_EST, "*NO");
				replies.add(reply(ds, 0, false, CP_VALUES, a));
				return replies;
			}
			int max = values.get(NUMBYTES) instanceof Integer ? (Integer) values.get(NUMBYTES) : data.length;
			int n = Math.min(max, data.length - o.pos);
			replies.add(reply(ds, n == 0 ? 0x13 : 0, false, CP_DATA, Arrays.copyOfRange(data, o.pos, o.pos + n)));
			o.pos += n;
			return replies;
		}
		Map<Integer, Object> id;
		Spool s;
		if (action == ANSWER_MESSAGE) { // the message handle names the spooled file
			String key = new String(cps.get(CP_MESSAGE), StandardCharsets.UTF_8);
			s = new File(key).exists() ? new Spool(new File(key)) : null;
		} else {
			id = cps.containsKey(CP_SPLF) ? decode(cps.get(CP_SPLF)) : new java.util.HashMap<>();
			s = spool(id);
		}
		if (s == null) {
			return List.of(cpf(ds, "CPF3303", "File not found in job."));
		}
		String what = s.get("name", "") + " " + s.get("number", "") + " of job " + s.get("jobnumber", "") + "/" + s.get("user", "") + "/" + s.get("job", "");
		switch (action) {
		case HOLD:
		case RELEASE:
			s.p.setProperty("status", action == HOLD ? "*HELD" : "*READY");
			s.save();
			System.out.println("netprt: spooled file " + what + (action == HOLD ? " held" : " released"));
			break;
		case DELETE:
			s.index.delete();
			s.text().delete();
			System.out.println("netprt: spooled file " + what + " deleted");
			replies.add(reply(ds, 0, false));
			return replies;
		case MOVE: {
			Map<Integer, Object> q = decode(cps.get(CP_OUTQ));
			s.p.setProperty("outq", q.get(OUTQLIB) + "/" + q.get(OUTQUE));
			s.save();
			System.out.println("netprt: spooled file " + what + " moved to " + q.get(OUTQLIB) + "/" + q.get(OUTQUE));
			break;
		}
		case CHANGE:
			for (Object[] k : new Object[][] { { COPIES, "copies" }, { STARTPAGE, "startpage" }, { ENDPAGE, "endpage" }, { SAVE, "save" },
					{ USERDATA, "userdata" }, { DUPLEX, "duplex" }, { FORMTYPE, "formtype" } }) {
				if (values.containsKey(k[0])) {
					s.p.setProperty((String) k[1], String.valueOf(values.get(k[0])));
				}
			}
			s.save();
			System.out.println("netprt: spooled file " + what + " changed: " + values.values());
			break;
		case RETRIEVE_MESSAGE: {
			if (s.p.getProperty("message") == null) {
				replies.add(reply(ds, 0x0E, false));
				return replies;
			}
			Map<Integer, Object> m = new LinkedHashMap<>();
			m.put(MSGID, s.get("message.id", "CPA3394"));
			m.put(MSGTEXT, s.get("message", ""));
			m.put(MSGHELP, s.get("message.help", ""));
			m.put(MSGREPLY, s.get("message.reply", "C"));
			m.put(MSGTYPE, "05");
			m.put(MSGSEV, 99);
			m.put(DATE, s.get("date", "1240101"));
			m.put(TIME, s.get("time", "080000"));
			replies.add(reply(ds, 0, false, CP_VALUES, m, CP_MESSAGE, s.index.getPath().getBytes(StandardCharsets.UTF_8)));
			return replies;
		}
		case ANSWER_MESSAGE:
			if (s.p.getProperty("message") == null) {
				replies.add(reply(ds, 0x0E, false));
				return replies;
			}
			s.p.remove("message");
			s.save();
			System.out.println("netprt: reply " + values.get(MSGREPLY) + " to the message of spooled file " + what);
			replies.add(reply(ds, 0, false));
			return replies;
		case OPEN:
		// A plain open hands over the stored .txt bytes as they are, even when devtype says *SCS.
		// A real host gives the spooled file's own SCS or AFP data stream.
		case OPEN_MODIFIED: { // the data: the text, or its pages drawn as images (all in one TIFF, or a page at a time)
			Map<Integer, Object> sel = cps.containsKey(CP_SELECTION) ? decode(cps.get(CP_SELECTION)) : new java.util.HashMap<>();
			Open o = new Open();
			boolean pageAtATime = "*YES".equals(sel.get(PAGE_AT_A_TIME));
			String format = String.valueOf(sel.get(WSCUSTMOBJ)).contains("GIF") ? "gif" : "tiff";
			if (action == OPEN) {
				o.pages = new byte[][] { Files.readAllBytes(s.text().toPath()) };
			} else if (pageAtATime) {
				String[] pages = s.pages();
				o.pages = new byte[pages.length][];
				for (int i = 0; i < pages.length; i++) {
					o.pages[i] = images(s, new String[] { pages[i] }, format);
				}
			} else {
				o.pages = new byte[][] { images(s, s.pages(), "tiff") };
			}
			int handle = 1;
			while (open.containsKey(handle)) {
				handle++;
			}
			open.put(handle, o);
			System.out.println("netprt: spooled file " + what + " opened" + (action == OPEN ? "" : " as " + format + " page images"));
			Map<Integer, Object> a = new LinkedHashMap<>();
			a.put(NUMBYTES, o.pages[0].length);
			replies.add(reply(ds, 0, false, CP_HANDLE, IbmiStandIn.int4(handle), CP_VALUES, a));
			return replies;
		}
		default: // RETRIEVE
			break;
		}
		replies.add(reply(ds, 0, false, CP_VALUES, s.attributes()));
		return replies;
	}

	/** An open spooled file: its data as pages (one for the text or a whole TIFF), the page and place read. */
	static class Open {
		byte[][] pages;
		int page;
		int pos;
	}

	/** Pages drawn as text lines on page images: TIFF (several pages in one, Group 4) or GIF. */
	byte[] images(Spool s, String[] pages, String format) throws IOException {
		int width = Math.round(Float.parseFloat(s.get("pagewidth", "132")) * 6 + 20);
		int height = Math.round(Float.parseFloat(s.get("pagelen", "66")) * 12 + 20);
		javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName(format).next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			javax.imageio.ImageWriteParam g4 = writer.getDefaultWriteParam(); // Group 4, as QWPTIFFG4 gives
			if (format.equals("tiff")) {
				g4.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
				g4.setCompressionType("CCITT T.6");
			}
			for (String page : pages) {
				BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, width, height);
				g.setColor(Color.BLACK);
				g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
				String[] lines = page.split("\r?\n");
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], 10, 20 + i * 12);
				}
				g.dispose();
				writer.writeToSequence(new javax.imageio.IIOImage(img, null, null), g4);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
		return out.toByteArray();
	}

	private Map<Integer, Object>[] outq(String q) throws IOException {
		Map<Integer, Object> id = new LinkedHashMap<>();
		id.put(OUTQLIB, q.split("/")[0]);
		id.put(OUTQUE, q.split("/")[1]);
		Map<Integer, Object> a = new LinkedHashMap<>(id);
		int files = 0;
		for (Spool s : spools()) {
			files += s.get("outq", "QGPL/QPRINT").equals(q) ? 1 : 0;
		}
		String writer = "";
		synchronized (printers) {
			for (Map.Entry<String, Object[]> e : printers.entrySet()) {
				if (e.getValue()[0].equals(q) && (Boolean) e.getValue()[1]) {
					writer = e.getKey();
				}
			}
		}
		a.put(NUMFILES, files);
		a.put(NUMWRITERS, writer.isEmpty() ? 0 : 1);
		a.put(OUTQSTS, queues.get(q)[0] ? "HELD" : "RELEASED");
		a.put(WTRJOBNAME, writer);
		a.put(WTRJOBUSER, writer.isEmpty() ? "" : "QSPLJOB");
		a.put(WTRJOBNUM, writer.isEmpty() ? "" : writerNumber(writer));
		a.put(WTRJOBSTS, writer.isEmpty() ? "" : "STR");
		a.put(DESCRIPTION, "Output queue " + q);
		@SuppressWarnings("unchecked")
		Map<Integer, Object>[] r = new Map[] { id, a };
		return r;
	}

	private Map<Integer, Object>[] printer(String name) {
		Map<Integer, Object> id = new LinkedHashMap<>();
		id.put(PRINTERNAME, name);
		Map<Integer, Object> a = new LinkedHashMap<>(id);
		String q = (String) printers.get(name)[0];
		a.put(OUTQLIB, q.split("/")[0]);
		a.put(OUTQUE, q.split("/")[1]);
		a.put(DESCRIPTION, "Printer " + name);
		a.put(DEVTYPE, "*SCS");
		a.put(DEVSTATUS, 20);
		a.put(WTRSTRTD, (Boolean) printers.get(name)[1] ? "1" : "0");
		a.put(WTRJOBNAME, (Boolean) printers.get(name)[1] ? name : "");
		@SuppressWarnings("unchecked")
		Map<Integer, Object>[] r = new Map[] { id, a };
		return r;
	}

	private Map<Integer, Object>[] writer(String name) {
		Map<Integer, Object> id = new LinkedHashMap<>();
		id.put(WTRJOBNAME, name);
		id.put(WTRJOBUSER, "QSPLJOB");
		id.put(WTRJOBNUM, writerNumber(name));
		Map<Integer, Object> a = new LinkedHashMap<>(id);
		String q = (String) printers.get(name)[0];
		a.put(OUTQLIB, q.split("/")[0]);
		a.put(OUTQUE, q.split("/")[1]);
		a.put(WTRJOBSTS, "STR");
		a.put(PRINTERNAME, name);
		@SuppressWarnings("unchecked")
		Map<Integer, Object>[] r = new Map[] { id, a };
		return r;
	}

	/** A writer's job number: of the settings' job line NUMBER/QSPLJOB/NAME, else from its place among the printers. */
	private String writerNumber(String name) {
		for (String key : host.settings.stringPropertyNames()) {
			String[] j = host.settings.getProperty(key).trim().split("[/ ]+");
			if (key.startsWith("job.") && j.length > 2 && j[1].equals("QSPLJOB") && j[2].equals(name)) {
				return j[0];
			}
		}
		return String.format("%06d", 200001 + new ArrayList<>(printers.keySet()).indexOf(name));
	}

	/** A filter value matches when it is absent, *ALL, or the value itself (names, case ignored). */
	private static boolean matches(Object filter, String value) {
		return filter == null || filter.toString().isEmpty() || filter.equals("*ALL") || filter.toString().equalsIgnoreCase(value.trim());
	}

	/** A list: one reply per object (ID and attributes), the last one flagged; empty: return code 0x14. */
	private List<byte[]> list(byte[] ds, int idCp, List<Map<Integer, Object>[]> items) {
		List<byte[]> replies = new ArrayList<>();
		if (items.isEmpty()) {
			replies.add(reply(ds, 0x14, false));
		}
		for (int i = 0; i < items.size(); i++) {
			replies.add(reply(ds, 0, i < items.size() - 1, idCp, items.get(i)[0], CP_VALUES, items.get(i)[1]));
		}
		return replies;
	}

	/** A failure with a CPF message (return code 9, the message as attributes). */
	private byte[] cpf(byte[] ds, String id, String text) {
		Map<Integer, Object> m = new LinkedHashMap<>();
		m.put(MSGID, id);
		m.put(MSGTEXT, text);
		m.put(MSGHELP, "");
		m.put(MSGTYPE, "15");
		m.put(MSGSEV, 40);
		System.out.println("netprt: " + id + " " + text);
		return reply(ds, 9, false, CP_VALUES, m);
	}

	/**
	 * A reply: the request's object type with the high bit, the template (action, flags: 0x80000000
	 * when more replies follow, return code), then the code points given as ID and value (an
	 * attribute map, or bytes).
	 */
	private byte[] reply(byte[] ds, int rc, boolean more, Object... cps) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] template = new byte[12];
		System.arraycopy(ds, 20, template, 0, 2);
		IbmiStandIn.putInt(template, 2, more ? 0x80000000 : 0);
		IbmiStandIn.putShort(template, 6, rc);
		body.writeBytes(template);
		for (int i = 0; i < cps.length; i += 2) {
			@SuppressWarnings("unchecked")
			byte[] data = cps[i + 1] instanceof Map ? encode((Map<Integer, Object>) cps[i + 1]) : (byte[]) cps[i + 1];
			body.writeBytes(IbmiStandIn.item((Integer) cps[i], data));
		}
		return IbmiStandIn.reply(ds, IbmiStandIn.getShort(ds, 18) | 0x8000, 12, body.toByteArray());
	}

	// ---- attribute lists: count, entry length 12, entries (ID, type, length, offset of the value
	// from the start of the code point), values. Strings in the host CCSID and ending in a null,
	// integers of 4 bytes, floats packed (15,5).

	byte[] encode(Map<Integer, Object> attrs) {
		List<byte[]> values = new ArrayList<>();
		int[] types = new int[attrs.size()];
		int i = 0;
		for (Object v : attrs.values()) {
			if (v instanceof Integer) {
				types[i] = 3;
				values.add(IbmiStandIn.int4((Integer) v));
			} else if (v instanceof Float) {
				types[i] = 7;
				values.add(packed((Float) v));
			} else {
				types[i] = 5;
				String s = String.valueOf(v);
				values.add(Arrays.copyOf(IbmiStandIn.text(s, s.length(), host.ccsid), s.length() + 1));
			}
			i++;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[4 + 12 * attrs.size()];
		IbmiStandIn.putShort(head, 0, attrs.size());
		IbmiStandIn.putShort(head, 2, 12);
		int offset = 6 + head.length;
		i = 0;
		for (Integer id : attrs.keySet()) {
			IbmiStandIn.putShort(head, 4 + i * 12, id);
			IbmiStandIn.putShort(head, 6 + i * 12, types[i]);
			IbmiStandIn.putInt(head, 8 + i * 12, values.get(i).length);
			IbmiStandIn.putInt(head, 12 + i * 12, offset);
			offset += values.get(i).length;
			i++;
		}
		out.writeBytes(head);
		values.forEach(out::writeBytes);
		return out.toByteArray();
	}

	Map<Integer, Object> decode(byte[] data) {
		Map<Integer, Object> attrs = new LinkedHashMap<>();
		if (data == null || data.length < 4) {
			return attrs;
		}
		int count = IbmiStandIn.getShort(data, 0), size = IbmiStandIn.getShort(data, 2);
		for (int i = 0, off = 4; i < count; i++, off += size) {
			int id = IbmiStandIn.getShort(data, off), type = IbmiStandIn.getShort(data, off + 2);
			int len = IbmiStandIn.getInt(data, off + 4), at = IbmiStandIn.getInt(data, off + 8) - 6;
			if (type == 3 || type == 4) {
				attrs.put(id, IbmiStandIn.getInt(data, at));
			} else if (type == 7) {
				attrs.put(id, unpacked(data, at));
			} else {
				attrs.put(id, len <= 1 ? "" : IbmiStandIn.text(data, at, len - 1, host.ccsid).trim());
			}
		}
		return attrs;
	}

	static byte[] packed(float f) {
		String digits = String.format("%015d", Math.round(Math.abs(f) * 100000d)) + (f < 0 ? "D" : "F");
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static float unpacked(byte[] b, int off) {
		long v = 0;
		for (int i = 0; i < 15; i++) {
			int nibble = (b[off + i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
			v = v * 10 + nibble;
		}
		return ((b[off + 7] & 0x0F) == 0x0D ? -v : v) / 100000f;
	}
}
