/*
 * STAND-IN part of IbmiStandIn: the IBM i remote command server (as-rmtcmd) for the program calls
 * the suite's user checks make through jt400's ProgramCall, written from jt400's datastreams
 * (exchange attributes 0x1001, call program 0x1003 and their replies). It answers the user
 * information API (QSYRUSRI, format USRI0300: the *SECADM special authority of a user with
 * user.<NAME>.secadm=true in the settings), the open list of authorized users (QGYOLAUS, AUTU0150),
 * its entries (QGYGTLE) and close (QGYCLST), the retrieval of the server job (QWCRTVCA), the open
 * list of active jobs (QGYOLJOB, OLJB0200, no keyed fields) and the job information API (QUSRJOBI:
 * JOBI0200 status, JOBI0600 user and subsystem, JOBI1000 CPU). The jobs are the settings'
 * job.<n>=NUMBER/USER/NAME SUBSYSTEM lines; the commands HLDJOB, RLSJOB and ENDJOB hold, release and
 * end them. Any other program is "not found", any other command fails.
 * Messages: the open lists of a job's log (QGYOLJBL, OLJL0100) and of a message queue's messages
 * (QGYOLMSG, LSTM0100, selection *ALL, *MNR, *MNNR), their entries (QGYGTLE) with the fields 301,
 * 302, 501 and 1001, and the reply to an inquiry message (QMHSNDRM). A job's log holds the lines
 * joblog.<n>.<m>=MSGID TYPE text of the settings (job.<n>'s log, TYPE as the APIs number it: 01
 * completion, 02 diagnostic, 04 informational, 05 inquiry, 10 request, 15 escape) and what HLDJOB and
 * RLSJOB write there; a queue the lines msgq.<QUEUE>.<m>=MSGID TYPE text and what ENDJOB writes on
 * QSYSOPR. A reply is kept with its inquiry and listed after it as a reply message (type 21).
 * For the print suite: the system values (QWCRSVAL: QSRLNBR, the serial number system.serial of the
 * settings) and the print conversion's commands CRTLIB, CRTPF, DLTF and CPYSPLF (NetworkPrintServer).
 */
package com.pelladex.stubs.ibmi;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RemoteCommandServer {

	private final IbmiStandIn host;
	/** The active jobs by number: name, user, number, subsystem, status (RUN, HLD). */
	private final java.util.Map<String, String[]> jobs = new java.util.TreeMap<>();

	RemoteCommandServer(IbmiStandIn host) {
		this.host = host;
		for (String key : host.settings.stringPropertyNames()) {
			if (key.startsWith("job.")) {
				String[] j = host.settings.getProperty(key).trim().split("[/ ]+");
				jobs.put(j[0], new String[] { j[2], j[1], j[0], j.length > 3 ? j[3] : "QBATCH", "RUN" });
			}
		}
		loadMessages();
	}

	/** A message of a job log or of a message queue. */
	static class Message {
		String id;
		int type;
		String text;
		int key;
		String sent;
		/** The reply of an inquiry, once given. */
		String reply;
	}

	/** Messages by job number (job logs) or by queue name, in arrival order. */
	private final java.util.Map<String, List<Message>> messages = new java.util.HashMap<>();
	/** Open message lists by handle (3 on): the messages and the field identifiers asked, queue (LSTM0100) or job log (OLJL0100). */
	private final java.util.Map<Integer, Object[]> messageLists = new java.util.HashMap<>();
	private int lastKey = 0;
	private int lastHandle = 2;
	/** The length of one message entry: its fields hold 256 characters of text at most. */
	private static final int MESSAGE_ENTRY = 1024;

	/** joblog.<n>.<m> (the log of job.<n>) and msgq.<QUEUE>.<m> lines, in the order of m. */
	private void loadMessages() {
		List<String> keys = new ArrayList<>();
		for (String key : host.settings.stringPropertyNames()) {
			if (key.matches("(joblog\\.\\d+|msgq\\.\\w+)\\.\\d+")) {
				keys.add(key);
			}
		}
		keys.sort(java.util.Comparator.comparing((String k) -> k.substring(0, k.lastIndexOf('.'))).thenComparingInt(k -> Integer.parseInt(k.substring(k.lastIndexOf('.') + 1))));
		for (String key : keys) {
			String[] k = key.split("\\.");
			String owner = k[1];
			if (k[0].equals("joblog")) {
				String job = host.settings.getProperty("job." + k[1], "").trim().split("[/ ]+")[0];
				owner = job;
			}
			String[] m = host.settings.getProperty(key).trim().split(" +", 3);
			addMessage(owner.toUpperCase(), m[0], Integer.parseInt(m[1]), m.length > 2 ? m[2] : "");
		}
	}

	/** Adds a message to a job's log (by number) or to a queue. */
	private Message addMessage(String owner, String id, int type, String text) {
		Message m = new Message();
		m.id = id;
		m.type = type;
		m.text = text;
		m.sent = new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date());
		synchronized (messages) {
			m.key = ++lastKey;
			messages.computeIfAbsent(owner, o -> new ArrayList<>()).add(m);
		}
		return m;
	}

	/** One client connection: host server start, then requests answered in turn. */
	void serve(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		if (SignonServer.startServer(host, in, out) == null) {
			return;
		}
		byte[] ds;
		while ((ds = IbmiStandIn.readDS(in)) != null) {
			out.write(answer(ds));
			out.flush();
		}
	}

	private byte[] answer(byte[] ds) throws Exception {
		int req = IbmiStandIn.getShort(ds, 18);
		if (req == 0x1001) { // exchange attributes: rc, server CCSID, NLV, version, datastream level 0
			byte[] b = new byte[16];
			IbmiStandIn.putInt(b, 2, host.ccsid);
			System.arraycopy(new byte[] { (byte) 0xF2, (byte) 0xF9, (byte) 0xF2, (byte) 0xF4 }, 0, b, 6, 4);
			IbmiStandIn.putInt(b, 10, 1);
			return IbmiStandIn.reply(ds, 0x8001, 16, b);
		}
		if (req == 0x1002) { // run command: the print conversion's, or one on the jobs
			String command = IbmiStandIn.text(ds, 27, IbmiStandIn.getInt(ds, 21) - 6, host.ccsid).trim();
			String[] print = host.prints.command(command);
			if (print != null) {
				return print.length == 0 ? IbmiStandIn.reply(ds, 0x8002, 0, new byte[4]) : failure(ds, 0x8002, 0x0400, print[0], print[1]);
			}
			return command(ds, command);
		}
		if (req != 0x1003) {
			return IbmiStandIn.reply(ds, 0x8002, 0, new byte[] { 4, 1, 0, 0 }); // not served
		}
		String program = IbmiStandIn.text(ds, 20, 10, host.ccsid).trim();
		int count = IbmiStandIn.getShort(ds, 41);
		// parameters: max length, usage and the input data, zero padded (jt400 strips trailing zeros)
		List<byte[]> data = new ArrayList<>();
		List<Integer> usage = new ArrayList<>();
		for (int i = 0, off = 43; i < count; i++) {
			int ll = IbmiStandIn.getInt(ds, off);
			byte[] d = new byte[IbmiStandIn.getInt(ds, off + 6)];
			System.arraycopy(ds, off + 12, d, 0, Math.min(d.length, ll - 12));
			usage.add(IbmiStandIn.getShort(ds, off + 10));
			data.add(d);
			off += ll;
		}
		switch (program) {
		case "QWCRTVCA": // RTVC0100: the server job's qualified name
			IbmiStandIn.putInt(data.get(0), 0, 1);
			IbmiStandIn.putInt(data.get(0), 4, 46);
			IbmiStandIn.putInt(data.get(0), 8, 1009);
			data.get(0)[12] = (byte) 0xC3;
			IbmiStandIn.putInt(data.get(0), 16, 26);
			// The same qualified job name is always returned, whichever connection asks. IBM i
			// names the actual server job.
			System.arraycopy(IbmiStandIn.text("QZRCSRVS  QUSER     000003", 26, host.ccsid), 0, data.get(0), 20, 26);
			break;
		case "QSYRUSRI": {
			String user = IbmiStandIn.text(data.get(3), 0, 10, host.ccsid).trim();
			if (!host.users.containsKey(user)) {
				return failure(ds, "CPF2204", "User profile " + user + " not found.");
			}
			userInformation(data.get(0), user);
			System.out.println("rmtcmd: user information of " + user);
			break;
		}
		case "QGYOLAUS":
			listInformation(data.get(2), users().length, 0, 1, 62, 1);
			break;
		case "QGYOLJOB": // no keyed fields asked, none returned
			listInformation(data.get(5), jobs().length, 0, 2, 60, 1);
			break;
		case "QUSRJOBI": {
			String[] job = job(data.get(3), data.get(4));
			if (job == null) {
				return failure(ds, "CPF3C53", "Job not found.");
			}
			jobInformation(data.get(0), IbmiStandIn.text(data.get(2), 0, 8, host.ccsid), job);
			break;
		}
		case "QGYGTLE": // entries of the job list (handle 2), of a message list or of the user list
			if (messageListed(IbmiStandIn.getInt(data.get(2), 0))) {
				messageEntries(data);
			} else if (IbmiStandIn.getInt(data.get(2), 0) == 2) {
				jobEntries(data);
			} else {
				userEntries(data);
			}
			break;
		case "QGYCLST":
			synchronized (messages) {
				messageLists.remove(IbmiStandIn.getInt(data.get(0), 0));
			}
			break;
		case "QGYOLJBL": { // the job of the message selection information: name 10, user 20, number 30
			String number = IbmiStandIn.text(data.get(4), 30, 6, host.ccsid).trim();
			List<Message> log;
			synchronized (messages) {
				log = messages.containsKey(number) || jobs.containsKey(number) ? new ArrayList<>(messages.getOrDefault(number, new ArrayList<>())) : null;
			}
			if (log == null) {
				return failure(ds, "CPF3C53", "Job not found.");
			}
			if (IbmiStandIn.text(data.get(4), 0, 4, host.ccsid).equals("*PRV")) {
				java.util.Collections.reverse(log);
			}
			openMessageList(data.get(2), log, data.get(4), IbmiStandIn.getInt(data.get(4), 64), IbmiStandIn.getInt(data.get(4), 68), false);
			System.out.println("rmtcmd: job log of " + number + ", " + log.size() + " messages");
			break;
		}
		case "QGYOLMSG": { // the queue of the user or queue information, the selection criteria
			String queue = IbmiStandIn.text(data.get(7), 1, 10, host.ccsid).trim();
			byte[] sel = data.get(5);
			List<String> criteria = new ArrayList<>();
			for (int i = 0; i < IbmiStandIn.getInt(sel, 28); i++) {
				criteria.add(IbmiStandIn.text(sel, IbmiStandIn.getInt(sel, 24) + i * 10, 10, host.ccsid).trim());
			}
			List<Message> list = new ArrayList<>();
			synchronized (messages) {
				for (Message m : messages.getOrDefault(queue, new ArrayList<>())) {
					boolean needsReply = m.type == 5 && m.reply == null;
					if (criteria.contains("*ALL") || criteria.contains(needsReply ? "*MNR" : "*MNNR")) {
						list.add(m);
					}
				}
			}
			if (IbmiStandIn.text(sel, 0, 4, host.ccsid).equals("*PRV")) {
				java.util.Collections.reverse(list);
			}
			openMessageList(data.get(2), list, sel, IbmiStandIn.getInt(sel, 36), IbmiStandIn.getInt(sel, 40), true);
			System.out.println("rmtcmd: " + list.size() + " messages of " + queue + " " + criteria);
			break;
		}
		case "QMHSNDRM": { // reply: message key, queue (name, library), reply text and its length
			int key = IbmiStandIn.getInt(data.get(0), 0);
			String queue = IbmiStandIn.text(data.get(1), 0, 10, host.ccsid).trim();
			String reply = IbmiStandIn.text(data.get(2), 0, IbmiStandIn.getInt(data.get(3), 0), host.ccsid).trim();
			Message inquiry = null;
			synchronized (messages) {
				for (Message m : messages.getOrDefault(queue, new ArrayList<>())) {
					if (m.key == key) {
						inquiry = m;
					}
				}
				if (inquiry == null || inquiry.type != 5 || inquiry.reply != null) {
					return failure(ds, "CPF2410", "Message key not found in message queue " + queue + ".");
				}
				inquiry.reply = reply;
			}
			addMessage(queue, "", 21, reply);
			System.out.println("rmtcmd: reply '" + reply + "' to " + inquiry.id + " on " + queue);
			break;
		}
		case "QWCRSVAL": // system values: QSRLNBR
			if (!systemValues(data)) {
				return failure(ds, "CPF1028", "System value not found.");
			}
			break;
		default:
			// Only the programs above are answered here. IBM i would call any program the user is
			// authorized to.
			return failure(ds, "CPF9811", "Program " + program + " not found.");
		}
		// the output and input-output parameters go back in their order
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[4]);
		for (int i = 0; i < count; i++) {
			int u = usage.get(i);
			if (u == 22 || u == 13 || u == 33) {
				byte[] p = new byte[12 + data.get(i).length];
				IbmiStandIn.putInt(p, 0, p.length);
				IbmiStandIn.putShort(p, 4, 0x1103);
				IbmiStandIn.putInt(p, 6, data.get(i).length);
				IbmiStandIn.putShort(p, 10, u == 22 ? 12 : 13);
				System.arraycopy(data.get(i), 0, p, 12, data.get(i).length);
				body.write(p);
			}
		}
		return IbmiStandIn.reply(ds, 0x8003, 0, body.toByteArray());
	}

	private String[] users() {
		synchronized (host.users) {
			String[] names = host.users.keySet().toArray(new String[0]);
			Arrays.sort(names);
			return names;
		}
	}

	/** QGYGTLE on the user list: AUTU0150 entries. */
	private void userEntries(List<byte[]> data) {
		String[] names = users();
		int number = IbmiStandIn.getInt(data.get(4), 0), first = IbmiStandIn.getInt(data.get(5), 0);
		int returned = Math.max(0, Math.min(number, names.length - first + 1));
		for (int i = 0; i < returned; i++) { // AUTU0150: name, user (not group), no members, text
			byte[] entry = IbmiStandIn.text(names[first - 1 + i], 62, host.ccsid);
			entry[10] = (byte) 0xF0;
			entry[11] = (byte) 0xF0;
			System.arraycopy(entry, 0, data.get(0), i * 62, 62);
		}
		listInformation(data.get(3), names.length, returned, 1, 62, first);
		System.out.println("rmtcmd: " + returned + " users listed");
	}

	/** QGYGTLE on the job list: OLJB0200 entries (name, user, number, internal id, status, type). */
	private void jobEntries(List<byte[]> data) {
		String[][] list = jobs();
		int number = IbmiStandIn.getInt(data.get(4), 0), first = IbmiStandIn.getInt(data.get(5), 0);
		int returned = Math.max(0, Math.min(number, list.length - first + 1));
		for (int i = 0; i < returned; i++) {
			String[] j = list[first - 1 + i];
			// Every job is listed as *ACTIVE with the type B, whatever the settings give. IBM i
			// reports each job's own type.
			byte[] entry = IbmiStandIn.text(String.format("%-10s%-10s%-6s%-16s%-10sB", j[0], j[1], j[2], j[2], "*ACTIVE"), 53, host.ccsid);
			System.arraycopy(entry, 0, data.get(0), i * 60, 53);
		}
		listInformation(data.get(3), list.length, returned, 2, 60, first);
	}

	/** Opens a message list: its list information, with the length of all its entries. */
	private void openMessageList(byte[] info, List<Message> list, byte[] selection, int fieldsOffset, int fieldCount, boolean queue) {
		int[] fields = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			fields[i] = IbmiStandIn.getInt(selection, fieldsOffset + i * 4);
		}
		int handle;
		synchronized (messages) {
			handle = ++lastHandle;
			messageLists.put(handle, new Object[] { list, fields, queue });
		}
		listInformation(info, list.size(), 0, handle, MESSAGE_ENTRY, 0);
		IbmiStandIn.putInt(info, 32, list.size() * MESSAGE_ENTRY);
	}

	private boolean messageListed(int handle) {
		synchronized (messages) {
			return messageLists.containsKey(handle);
		}
	}

	/** QGYGTLE on a message list: entries of MESSAGE_ENTRY bytes, offsets from the receiver's start. */
	@SuppressWarnings("unchecked")
	private void messageEntries(List<byte[]> data) {
		Object[] l;
		synchronized (messages) {
			l = messageLists.get(IbmiStandIn.getInt(data.get(2), 0));
		}
		List<Message> list = (List<Message>) l[0];
		int[] fields = (int[]) l[1];
		boolean queue = (Boolean) l[2];
		byte[] r = data.get(0);
		int number = IbmiStandIn.getInt(data.get(4), 0), first = IbmiStandIn.getInt(data.get(5), 0);
		int returned = Math.max(0, Math.min(Math.min(number, r.length / MESSAGE_ENTRY), list.size() - first + 1));
		for (int i = 0; i < returned; i++) {
			Message m = list.get(first - 1 + i);
			int e = i * MESSAGE_ENTRY;
			IbmiStandIn.putInt(r, e, e + MESSAGE_ENTRY);
			IbmiStandIn.putInt(r, e + 12, m.type == 15 ? 40 : m.type == 5 ? 99 : 0);
			String head = String.format("%-7s%02d", m.id, m.type);
			System.arraycopy(IbmiStandIn.text(head, 9, host.ccsid), 0, r, e + 16, 9);
			IbmiStandIn.putInt(r, e + 25, m.key);
			// message file and library, (LSTM0100: queue and library, blank for the listed queue), date CYYMMDD and time
			String rest = String.format(queue ? "%-40s" : "%-20s", m.id.isEmpty() ? "" : "QCPFMSG   QSYS") + "1" + m.sent;
			System.arraycopy(IbmiStandIn.text(rest, rest.length(), host.ccsid), 0, r, e + 29, rest.length());
			int f = e + (queue ? 88 : 64), count = 0;
			for (int id : fields) {
				// Only the fields 301, 302, 501 and 1001 are written here, and 501 is always
				// empty. On IBM i, every field asked for is returned with its real data.
				String value = id == 301 || id == 302 ? m.text : id == 1001 ? (m.type != 5 ? "N" : m.reply == null ? "W" : "A") : id == 501 ? "" : null;
				if (value == null) {
					continue;
				}
				byte[] v = IbmiStandIn.text(value, Math.min(value.length(), 256), host.ccsid);
				int len = 32 + (v.length + 3) / 4 * 4;
				IbmiStandIn.putInt(r, f, f + len);
				IbmiStandIn.putInt(r, f + 4, len);
				IbmiStandIn.putInt(r, f + 8, id);
				r[f + 12] = (byte) 0xC3; // character data
				r[f + 13] = (byte) 0x40;
				IbmiStandIn.putInt(r, f + 28, v.length);
				System.arraycopy(v, 0, r, f + 32, v.length);
				f += len;
				count++;
			}
			IbmiStandIn.putInt(r, e + 4, e + (queue ? 88 : 64));
			IbmiStandIn.putInt(r, e + 8, count);
		}
		listInformation(data.get(3), list.size(), returned, IbmiStandIn.getInt(data.get(2), 0), MESSAGE_ENTRY, first);
		IbmiStandIn.putInt(data.get(3), 32, returned * MESSAGE_ENTRY);
	}

	private String[][] jobs() {
		synchronized (jobs) {
			return jobs.values().toArray(new String[0][]);
		}
	}

	/** The job of a qualified job name, or of the internal id (the job number) after "*INT". */
	private String[] job(byte[] qualified, byte[] internal) {
		String q = IbmiStandIn.text(qualified, 0, 26, host.ccsid);
		String number = q.startsWith("*INT") ? IbmiStandIn.text(internal, 0, 16, host.ccsid).trim() : q.substring(20).trim();
		synchronized (jobs) {
			return jobs.get(number);
		}
	}

	/** QUSRJOBI: the common part (name, user, number, internal id, status, type) and the format's fields. */
	private void jobInformation(byte[] r, String format, String[] j) {
		IbmiStandIn.putInt(r, 0, r.length);
		IbmiStandIn.putInt(r, 4, r.length);
		System.arraycopy(IbmiStandIn.text(String.format("%-10s%-10s%-6s%-16s%-10sB ", j[0], j[1], j[2], j[2], "*ACTIVE"), 54, host.ccsid), 0, r, 8, 54);
		switch (format) {
		case "JOBI0200": // active job status
			System.arraycopy(IbmiStandIn.text(j[4], 4, host.ccsid), 0, r, 107, 4);
			break;
		case "JOBI0600": // subsystem (name, library) and current user
			System.arraycopy(IbmiStandIn.text(String.format("%-10sQSYS", j[3]), 20, host.ccsid), 0, r, 71, 20);
			System.arraycopy(IbmiStandIn.text(j[1], 10, host.ccsid), 0, r, 91, 10);
			break;
		// The CPU fields of JOBI1000 stay zero here, while IBM i reports the job's actual use.
		default: // JOBI1000: CPU used, none
			break;
		}
	}

	/** Run command: HLDJOB, RLSJOB, ENDJOB JOB(number/user/name) on the jobs; others fail. */
	private byte[] command(byte[] ds, String command) {
		// Only HLDJOB, RLSJOB and ENDJOB on a job given by number are run here. Every other
		// command fails with CPF0001, unlike IBM i, which runs any CL command the user may use.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:QSYS/)?(HLDJOB|RLSJOB|ENDJOB) JOB\\((\\d+)/").matcher(command);
		String[] job;
		synchronized (jobs) {
			if (!m.lookingAt() || !jobs.containsKey(m.group(2))) {
				return failure(ds, 0x8002, 0x0400, "CPF0001", "Command not run: " + command);
			}
			job = jobs.get(m.group(2));
			if (m.group(1).equals("ENDJOB")) {
				// The job is gone as soon as ENDJOB returns. On IBM i, the default controlled end
				// lets the job go on running for its delay first.
				jobs.remove(m.group(2));
			} else {
				jobs.get(m.group(2))[4] = m.group(1).equals("HLDJOB") ? "HLD" : "RUN";
			}
		}
		// the stand-in's own messages: held or released in the job's log, ended on QSYSOPR
		String qualified = job[2] + "/" + job[1] + "/" + job[0];
		if (m.group(1).equals("ENDJOB")) {
			addMessage("QSYSOPR", "CPF1164", 4, "Job " + qualified + " ended by ENDJOB.");
		} else {
			addMessage(job[2], m.group(1).equals("HLDJOB") ? "CPC1128" : "CPC1129", 1, "Job " + qualified + (m.group(1).equals("HLDJOB") ? " held." : " released."));
		}
		System.out.println("rmtcmd: " + command);
		return IbmiStandIn.reply(ds, 0x8002, 0, new byte[4]);
	}

	/**
	 * List information: total, returned, handle (1 the user list, 2 the job list), record length,
	 * complete, built, first record.
	 */
	private static void listInformation(byte[] info, int total, int returned, int handle, int recordLength, int first) {
		IbmiStandIn.putInt(info, 0, total);
		IbmiStandIn.putInt(info, 4, returned);
		IbmiStandIn.putInt(info, 8, handle);
		IbmiStandIn.putInt(info, 12, recordLength);
		info[16] = (byte) 0xC3;
		info[30] = (byte) 0xF2;
		IbmiStandIn.putInt(info, 36, first);
	}

	/** USRI0300 of a user: enabled, no group, *SECADM when the settings give it, plain defaults. */
	private void userInformation(byte[] r, String user) {
		IbmiStandIn.putInt(r, 0, r.length);
		IbmiStandIn.putInt(r, 4, r.length);
		// Apart from the name and *SECADM, every user gets these same fixed values. IBM i returns
		// each profile's own settings.
		Object[][] texts = { { 8, user }, { 36, "*ENABLED" }, { 73, "*USER" }, { 98, "*NONE" }, { 148, "*SIGNOFF" },
				{ 168, "*NONE" }, { 289, "QDFTJOBD" }, { 299, "QGPL" }, { 324, user }, { 334, "QUSRSYS" }, { 360, "*WRKSTN" },
				{ 400, "*SYSVAL" } };
		for (Object[] t : texts) {
			System.arraycopy(IbmiStandIn.text((String) t[1], 10, host.ccsid), 0, r, (Integer) t[0], 10);
		}
		Arrays.fill(r, 83, 91, (byte) 0xD5);
		if (Boolean.parseBoolean(host.settings.getProperty("user." + user + ".secadm"))) {
			r[84] = (byte) 0xE8;
		}
		IbmiStandIn.putInt(r, 600, 900); // home directory and locale path: empty
		IbmiStandIn.putInt(r, 624, 900);
	}

	/** QWCRSVAL: count, offsets, then each value's name, type C, status, length and data. */
	private boolean systemValues(List<byte[]> data) {
		byte[] r = data.get(0);
		int count = IbmiStandIn.getInt(data.get(2), 0);
		IbmiStandIn.putInt(r, 0, count);
		for (int i = 0, off = 4 + 4 * count; i < count; i++) {
			String name = IbmiStandIn.text(data.get(3), i * 10, 10, host.ccsid).trim();
			// Any name other than QSRLNBR fails the whole call, unlike IBM i, which returns each
			// system value asked for.
			if (!name.equals("QSRLNBR")) {
				return false;
			}
			IbmiStandIn.putInt(r, 4 + 4 * i, off);
			System.arraycopy(IbmiStandIn.text(name, 10, host.ccsid), 0, r, off, 10);
			r[off + 10] = (byte) 0xC3;
			r[off + 11] = 0x40;
			IbmiStandIn.putInt(r, off + 12, 8);
			System.arraycopy(IbmiStandIn.text(host.settings.getProperty("system.serial", "10ABCDE"), 8, host.ccsid), 0, r, off + 16, 8);
			off += 24;
		}
		System.out.println("rmtcmd: system values retrieved");
		return true;
	}

	/** A failed call: return code 0x0501 and one escape message. */
	private byte[] failure(byte[] ds, String id, String text) {
		return failure(ds, 0x8003, 0x0501, id, text);
	}

	private byte[] failure(byte[] ds, int replyId, int rc, String id, String text) {
		byte[] t = IbmiStandIn.text(text, text.length(), host.ccsid);
		byte[] m = new byte[41 + t.length];
		IbmiStandIn.putInt(m, 0, m.length);
		IbmiStandIn.putShort(m, 4, 0x1102);
		System.arraycopy(IbmiStandIn.text(id, 7, host.ccsid), 0, m, 6, 7);
		System.arraycopy(IbmiStandIn.text("15", 2, host.ccsid), 0, m, 13, 2);
		IbmiStandIn.putShort(m, 15, 40);
		System.arraycopy(IbmiStandIn.text("QCPFMSG", 10, host.ccsid), 0, m, 17, 10);
		System.arraycopy(IbmiStandIn.text("QSYS", 10, host.ccsid), 0, m, 27, 10);
		IbmiStandIn.putShort(m, 39, t.length);
		System.arraycopy(t, 0, m, 41, t.length);
		System.out.println("rmtcmd: " + id + " " + text);
		byte[] head = new byte[4];
		IbmiStandIn.putShort(head, 0, rc);
		IbmiStandIn.putShort(head, 2, 1);
		return IbmiStandIn.reply(ds, replyId, 0, head, m);
	}
}
