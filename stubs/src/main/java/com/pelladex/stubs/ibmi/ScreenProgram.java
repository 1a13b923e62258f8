/*
 * STAND-IN part of IbmiStandIn: the IntView host screen program on the logon port (default 2200).
 * It reads the two logon lines (user, password), answers the data-queue path (screen.queue) or
 * "500 <message>", then plays the script file (screen.script), one message a line:
 *   S                                     startup
 *   I <file> <version[:folder]> [lib]     init display file
 *   O|W <file> <record> [rrn=n] [lib=x] [in=03,25] [FIELD=value ...]   output / output and wait
 *   K <file> <record> [in=..]             read (indicators only)
 *   H <file> <record> rrn=n               chain subfile record
 *   R <file> <record>                     read next changed subfile record
 *   C <file>                              close file
 *   D                                     shutdown
 *   Q <LIB/QUEUE> <key> <data...>         put an entry on a data queue (control message)
 *   P <command...>                        a command for the PC to run (operation 2)
 *   G <type> <title> <x title> <y title> <label,label...> <series>=<value,value...> ...
 *                                         a chart (operation 1: buffers I, H, S, X, V per series, O;
 *                                         type 1..7 = bar, pie, line, scatter, area, difference, bubble)
 *   :label    GOTO label    IF <name>=<value> GOTO label   (name: CF, INnn, EOF, RECMOD, ROW,
 *                                         COL, RRN, or a field; tested on the last reply)
 * Every message is the 45-byte header (op 1, file 10, record 21, RRN packed(4,0), library 10)
 * with record data (139-byte fixed part, then the fields of the record in the display file XML
 * (screen.xml folder) in their order: text, or packed decimal when DEC is given), framed by
 * x'FFFF'. Text is EBCDIC in the CCSID of the settings. After W/K/H/R the client's reply is read
 * and printed decoded.
 */
package com.pelladex.stubs.ibmi;

import com.ibm.as400.access.AS400PackedDecimal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ScreenProgram {

	/** A data field of a record format: name, length, decimals (-1 for text). */
	static class Field {
		String name;
		int len;
		int dec = -1;
	}

	private final IbmiStandIn host;

	ScreenProgram(IbmiStandIn host) {
		this.host = host;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return c == -1 && sb.length() == 0 ? null : sb.toString();
	}

	void serve(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		String user = readLine(in);
		String password = readLine(in);
		if (user == null || password == null) {
			return;
		}
		if (!host.checkPlain(user, password)) {
			System.out.println("logon: " + user + " refused");
			out.write("500 User or password not valid\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return;
		}
		String queue = host.settings.getProperty("screen.queue", "/QSYS.LIB/IVLIB.LIB/SESS01.DTAQ");
		System.out.println("logon: " + user + " -> " + queue);
		out.write((queue + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		play(Files.readAllLines(host.file("screen.script", "screen1.txt").toPath(), StandardCharsets.UTF_8), in, out);
	}

	/** Splits a script line on blanks; '...' or "..." keep blanks inside a value. */
	static List<String> tokens(String line) {
		List<String> list = new ArrayList<>();
		StringBuilder sb = null;
		char quote = 0;
		for (char c : line.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					sb.append(c);
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
				if (sb == null) {
					sb = new StringBuilder();
				}
			} else if (Character.isWhitespace(c)) {
				if (sb != null) {
					list.add(sb.toString());
					sb = null;
				}
			} else {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(c);
			}
		}
		if (sb != null) {
			list.add(sb.toString());
		}
		return list;
	}

	void play(List<String> script, InputStream in, OutputStream out) throws Exception {
		Map<String, Integer> labels = new HashMap<>();
		for (int i = 0; i < script.size(); i++) {
			String l = script.get(i).trim();
			if (l.startsWith(":")) {
				labels.put(l.substring(1).trim(), i);
			}
		}
		Map<String, String> last = new HashMap<>();
		int pc = 0;
		while (pc < script.size()) {
			List<String> t = tokens(script.get(pc++));
			if (t.isEmpty() || t.get(0).startsWith("#") || t.get(0).startsWith(":")) {
				continue;
			}
			String op = t.get(0).toUpperCase();
			Map<String, String> opts = new LinkedHashMap<>();
			for (int i = 1; i < t.size(); i++) {
				int eq = t.get(i).indexOf('=');
				if (eq > 0) {
					opts.put(t.get(i).substring(0, eq), t.get(i).substring(eq + 1));
				}
			}
			String file = t.size() > 1 ? t.get(1) : "";
			String record = t.size() > 2 && !t.get(2).contains("=") ? t.get(2) : "";
			switch (op) {
			case "GOTO":
				pc = label(labels, t.get(1));
				break;
			case "IF": {
				// IF name=value GOTO label
				String[] cond = t.get(1).split("=", 2);
				if (equal(last.get(cond[0].toUpperCase()), cond.length > 1 ? cond[1] : "")) {
					pc = label(labels, t.get(3));
				}
				break;
			}
			case "Q":
				host.dataQueues.put(t.get(1), t.get(2), t.size() > 3 ? String.join(" ", t.subList(3, t.size())) : "");
				break;
			case "P": {
				String command = script.get(pc - 1).trim().substring(1).trim();
				send(out, concat(header("2", "", "", 0, ""), IbmiStandIn.text(command, 256, host.ccsid)));
				System.out.println("screen: sent P " + command);
				break;
			}
			case "G": {
				// the chart buffers the client's ChartManager reads: each the operation letter, then its fields
				String[] xLabels = t.get(5).split(",");
				List<String[]> series = new ArrayList<>();
				for (String sv : t.subList(6, t.size())) {
					series.add(sv.split("=", 2));
				}
				ByteArrayOutputStream h = new ByteArrayOutputStream();
				h.write(IbmiStandIn.text("H" + t.get(1), 2, host.ccsid));
				for (int i = 2; i <= 4; i++) {
					h.write(IbmiStandIn.text(t.get(i), 50, host.ccsid));
				}
				h.write(new AS400PackedDecimal(5, 0).toBytes(BigDecimal.valueOf(series.size())));
				h.write(new AS400PackedDecimal(5, 0).toBytes(BigDecimal.valueOf(xLabels.length)));
				ByteArrayOutputStream names = new ByteArrayOutputStream();
				names.write(IbmiStandIn.text("S", 1, host.ccsid));
				for (String[] sv : series) {
					names.write(IbmiStandIn.text(sv[0], 50, host.ccsid));
				}
				ByteArrayOutputStream x = new ByteArrayOutputStream();
				x.write(IbmiStandIn.text("X", 1, host.ccsid));
				for (String l : xLabels) {
					x.write(IbmiStandIn.text(l, 50, host.ccsid));
				}
				List<byte[]> buffers = new ArrayList<>(List.of(IbmiStandIn.text("I", 1, host.ccsid), h.toByteArray(), names.toByteArray(), x.toByteArray()));
				for (int n = 0; n < series.size(); n++) {
					ByteArrayOutputStream v = new ByteArrayOutputStream();
					v.write(IbmiStandIn.text("V", 1, host.ccsid));
					v.write(new AS400PackedDecimal(5, 0).toBytes(BigDecimal.valueOf(n + 1)));
					String[] values = series.get(n)[1].split(",");
					for (int i = 0; i < xLabels.length; i++) {
						BigDecimal d = i < values.length ? new BigDecimal(values[i].trim()) : BigDecimal.ZERO;
						v.write(new AS400PackedDecimal(16, 5).toBytes(d.setScale(5)));
					}
					buffers.add(v.toByteArray());
				}
				buffers.add(IbmiStandIn.text("O", 1, host.ccsid));
				for (byte[] b : buffers) {
					send(out, concat(header("1", "", "", 0, ""), b));
				}
				System.out.println("screen: sent G " + t.get(2) + ", " + series.size() + " series of " + xLabels.length);
				break;
			}
			case "S":
			case "D":
				send(out, header(op, "", "", 0, ""));
				System.out.println("screen: sent " + op);
				if (op.equals("D")) {
					return;
				}
				break;
			case "I":
				send(out, header(op, file, record, 0, t.size() > 3 ? t.get(3) : ""));
				System.out.println("screen: sent I " + file + " " + record);
				break;
			case "C":
				send(out, header(op, file, "", 0, ""));
				System.out.println("screen: sent C " + file);
				break;
			case "O":
			case "W":
			case "K": {
				int rrn = Integer.parseInt(opts.getOrDefault("rrn", "0"));
				byte[] data = fixed(file, record, opts.getOrDefault("in", ""));
				if (!op.equals("K")) {
					data = concat(data, fields(file, record, opts));
				}
				send(out, concat(header(op, file, record, rrn, opts.getOrDefault("lib", "")), data));
				System.out.println("screen: sent " + op + " " + file + "/" + record);
				if (!op.equals("O")) {
					last = decode(op, file, record, receive(in));
				}
				break;
			}
			case "H":
			case "R": {
				int rrn = Integer.parseInt(opts.getOrDefault("rrn", "0"));
				send(out, header(op, file, record, rrn, opts.getOrDefault("lib", "")));
				System.out.println("screen: sent " + op + " " + file + "/" + record + (op.equals("H") ? " rrn " + rrn : ""));
				last = decode(op, file, record, receive(in));
				break;
			}
			default:
				throw new IOException("script: unknown line " + script.get(pc - 1));
			}
		}
	}

	private static int label(Map<String, Integer> labels, String name) throws IOException {
		Integer i = labels.get(name);
		if (i == null) {
			throw new IOException("script: no label " + name);
		}
		return i;
	}

	private static boolean equal(String actual, String wanted) {
		if (actual == null) {
			return false;
		}
		try {
			return new BigDecimal(actual.trim()).compareTo(new BigDecimal(wanted.trim())) == 0;
		} catch (NumberFormatException e) {
			return actual.trim().equalsIgnoreCase(wanted.trim());
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static void send(OutputStream out, byte[] message) throws IOException {
		out.write(message);
		out.write(0xFF);
		out.write(0xFF);
		out.flush();
	}

	/** Reads one message up to x'FFFF' (a single x'FF' stays data). */
	private static byte[] receive(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		boolean ff = false;
		int c;
		while ((c = in.read()) != -1) {
			if (c == 0xFF && ff) {
				byte[] b = buf.toByteArray();
				byte[] msg = new byte[b.length - 1];
				System.arraycopy(b, 0, msg, 0, msg.length);
				return msg;
			}
			ff = c == 0xFF;
			buf.write(c);
		}
		throw new IOException("client closed the session");
	}

	private byte[] header(String op, String file, String record, int rrn, String lib) {
		int ccsid = host.ccsid;
		return concat(concat(concat(IbmiStandIn.text(op, 1, ccsid), IbmiStandIn.text(file, 10, ccsid)),
				concat(IbmiStandIn.text(record, 21, ccsid), new AS400PackedDecimal(4, 0).toBytes(BigDecimal.valueOf(rrn)))),
				IbmiStandIn.text(lib, 10, ccsid));
	}

	/** The 139-byte fixed part: IV$$IN, RTYPE 'E', CF, DSRRNL, DSNOMF, DSNOMR, EOF, RECMOD, RECNAME, DSROWCOL, DSRRN. */
	private byte[] fixed(String file, String record, String indicators) {
		char[] in = new char[99];
		java.util.Arrays.fill(in, '0');
		for (String n : indicators.split(",")) {
			if (!n.trim().isEmpty()) {
				in[Integer.parseInt(n.trim()) - 1] = '1';
			}
		}
		String text = new String(in) + "E ";
		int ccsid = host.ccsid;
		byte[] b = concat(IbmiStandIn.text(text, 101, ccsid), new byte[2]);
		b = concat(b, IbmiStandIn.text(String.format("%-10.10s%-10.10s00%-10.10s", file, record, record), 32, ccsid));
		return concat(b, new byte[4]);
	}

	/** The record's fields from the display file XML, with the script's values. */
	private byte[] fields(String file, String record, Map<String, String> values) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Field f : layout(file, record)) {
			String v = values.getOrDefault(f.name, "");
			if (f.dec >= 0) {
				BigDecimal n = v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
				b.write(new AS400PackedDecimal(f.len, f.dec).toBytes(n.setScale(f.dec)));
			} else {
				b.write(IbmiStandIn.text(v, f.len, host.ccsid));
			}
		}
		return b.toByteArray();
	}

	private final Map<String, Map<String, List<Field>>> layouts = new HashMap<>();

	/** Non-constant FIELDs of a RECORD of <screen.xml>/<FILE>.xml (or <screen.xml>/<lib>/<FILE>.xml), in order. */
	synchronized List<Field> layout(String file, String record) throws Exception {
		Map<String, List<Field>> records = layouts.get(file);
		if (records == null) {
			records = new HashMap<>();
			File dir = host.file("screen.xml", ".");
			File xml = new File(dir, file + ".xml");
			File[] subs = dir.listFiles(File::isDirectory);
			for (int i = 0; !xml.exists() && subs != null && i < subs.length; i++) {
				xml = new File(subs[i], file + ".xml");
			}
			if (xml.exists()) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				NodeList recs = dbf.newDocumentBuilder().parse(xml).getElementsByTagName("RECORD");
				for (int r = 0; r < recs.getLength(); r++) {
					List<Field> list = new ArrayList<>();
					String name = "";
					for (Node n = recs.item(r).getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n.getNodeName().equals("NAME")) {
							name = n.getTextContent().trim();
						} else if (n.getNodeName().equals("FIELD")) {
							Element e = (Element) n;
							if (child(e, "SCOPE").equals("C")) {
								continue;
							}
							Field f = new Field();
							f.name = child(e, "NAME");
							f.len = Integer.parseInt(child(e, "LEN"));
							if (!child(e, "DEC").isEmpty()) {
								f.dec = Integer.parseInt(child(e, "DEC"));
							}
							list.add(f);
						}
					}
					records.put(name, list);
				}
			} else {
				System.out.println("screen: no " + file + ".xml under " + dir + ", record data without fields");
			}
			layouts.put(file, records);
		}
		return records.getOrDefault(record, new ArrayList<>());
	}

	private static String child(Element e, String tag) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(tag)) {
				return n.getTextContent().trim();
			}
		}
		return "";
	}

	/** Prints the client's reply: indicators on, function key, DS fields and field values. */
	private Map<String, String> decode(String op, String file, String record, byte[] r) throws Exception {
		Map<String, String> v = new LinkedHashMap<>();
		int ccsid = host.ccsid;
		if (r.length < 139) {
			System.out.println("screen: reply to " + op + " too short (" + r.length + " bytes)");
			return v;
		}
		String in = IbmiStandIn.text(r, 0, 99, ccsid);
		StringBuilder on = new StringBuilder();
		for (int i = 0; i < 99; i++) {
			v.put(String.format("IN%02d", i + 1), String.valueOf(in.charAt(i)));
			if (in.charAt(i) == '1') {
				on.append(String.format(" %02d", i + 1));
			}
		}
		String cf = IbmiStandIn.text(r, 100, 1, ccsid);
		int k = "ABCDEFGHIJKLMNPQRSTUVWXY".indexOf(cf);
		v.put("CF", k < 0 ? "ENTER" : String.format("CF%02d", k + 1));
		v.put("RRNL", String.valueOf(IbmiStandIn.getShort(r, 101)));
		v.put("EOF", IbmiStandIn.text(r, 123, 1, ccsid));
		v.put("RECMOD", IbmiStandIn.text(r, 124, 1, ccsid));
		String recName = IbmiStandIn.text(r, 125, 10, ccsid).trim();
		v.put("RECNAME", recName);
		v.put("ROW", String.valueOf(r[135] & 0xFF));
		v.put("COL", String.valueOf(r[136] & 0xFF));
		v.put("RRN", String.valueOf(IbmiStandIn.getShort(r, 137)));
		StringBuilder fields = new StringBuilder();
		int off = 139;
		for (Field f : layout(file, recName.isEmpty() ? record : recName)) {
			String value;
			if (f.dec >= 0) {
				AS400PackedDecimal p = new AS400PackedDecimal(f.len, f.dec);
				value = off + p.getByteLength() <= r.length ? ((BigDecimal) p.toObject(r, off)).toPlainString() : "";
				off += p.getByteLength();
			} else {
				value = off + f.len <= r.length ? IbmiStandIn.text(r, off, f.len, ccsid).replaceAll(" +$", "") : "";
				off += f.len;
			}
			v.put(f.name.toUpperCase(), value);
			fields.append(' ').append(f.name).append("='").append(value).append('\'');
		}
		System.out.println("screen: reply to " + op + " " + file + "/" + record + ": key " + v.get("CF") + ", indicators on:"
				+ (on.length() == 0 ? " none" : on) + ", record " + recName + ", eof " + v.get("EOF") + ", recmod " + v.get("RECMOD")
				+ ", cursor " + v.get("ROW") + "/" + v.get("COL") + ", rrn " + v.get("RRN") + ", rrnl " + v.get("RRNL")
				+ ", file " + IbmiStandIn.text(r, 103, 10, ccsid).trim() + ", fields:" + fields);
		return v;
	}
}
