/*
 * STAND-IN part of IbmiStandIn: the IBM i sign-on server (as-signon) and the start of a host
 * server job (seed exchange and start server request) that every other host server begins with.
 * Written from the datastreams jt400 sends and reads (SignonExchangeAttributeReq/Rep,
 * SignonInfoReq/Rep, ChangePasswordReq/Rep, AS400XChgRandSeedDS, AS400StrSvrDS and their replies).
 * Password level 2: the password substitute is SHA-1 based and is checked against the settings.
 */
package com.pelladex.stubs.ibmi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Map;

class SignonServer {

	static final int SIGNON_SERVER_ID = 0xE009;
	static final int VRM = 0x00070300; // V7R3M0
	static final int SERVER_LEVEL = 4; // below 5: no message list requested on sign-on
	static final int PASSWORD_LEVEL = 2;

	private static final SecureRandom random = new SecureRandom();

	private final IbmiStandIn host;
	private byte[] clientSeed;
	private byte[] serverSeed;

	SignonServer(IbmiStandIn host) {
		this.host = host;
	}

	static byte[] seed() {
		byte[] seed = new byte[8];
		random.nextBytes(seed);
		seed[0] &= 0x7F; // below x'DFFF...'
		return seed;
	}

	void serve(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		byte[] ds;
		while ((ds = IbmiStandIn.readDS(in)) != null) {
			int req = IbmiStandIn.getShort(ds, 18);
			int templateLen = IbmiStandIn.getShort(ds, 16);
			Map<Integer, byte[]> items = IbmiStandIn.items(ds, 20 + templateLen);
			byte[] reply;
			if (req == 0x7003) {
				reply = exchangeAttributes(ds, items);
			} else if (req == 0x7004) {
				reply = signonInfo(ds, items);
			} else if (req == 0x7005) {
				reply = changePassword(ds, items);
			} else {
				return; // end server request (or anything else): the job ends
			}
			out.write(reply);
			out.flush();
		}
	}

	private byte[] exchangeAttributes(byte[] ds, Map<Integer, byte[]> items) {
		clientSeed = items.get(0x1103);
		serverSeed = seed();
		// The job number is always 000001 here, where IBM i gives every job its own number.
		byte[] job = IbmiStandIn.text("QZSOSIGN  QUSER     000001", 26, host.ccsid);
		byte[] jobItem = new byte[4 + job.length];
		IbmiStandIn.putInt(jobItem, 0, host.ccsid);
		System.arraycopy(job, 0, jobItem, 4, job.length);
		byte[] level = new byte[2];
		IbmiStandIn.putShort(level, 0, SERVER_LEVEL);
		return IbmiStandIn.reply(ds, 0xF003, 0, IbmiStandIn.int4(0),
				IbmiStandIn.item(0x1101, IbmiStandIn.int4(VRM)),
				IbmiStandIn.item(0x1102, level),
				IbmiStandIn.item(0x1103, serverSeed),
				IbmiStandIn.item(0x1119, new byte[] { PASSWORD_LEVEL }),
				IbmiStandIn.item(0x111F, jobItem));
	}

	private String userOf(Map<Integer, byte[]> items) {
		byte[] user = items.get(0x1104);
		return user == null ? "" : IbmiStandIn.text(user, 0, 10, 37);
	}

	private byte[] signonInfo(byte[] ds, Map<Integer, byte[]> items) {
		String user = userOf(items);
		int rc = clientSeed == null ? 0x00010005 : host.check(user, items.get(0x1105), serverSeed, clientSeed, false);
		System.out.println("sign-on: " + user.trim() + (rc == 0 ? " signed on" : String.format(" refused, rc %08X", rc)));
		if (rc != 0) {
			return IbmiStandIn.reply(ds, 0xF004, 0, IbmiStandIn.int4(rc));
		}
		byte[] now = date(Calendar.getInstance());
		return IbmiStandIn.reply(ds, 0xF004, 0, IbmiStandIn.int4(0),
				IbmiStandIn.item(0x1106, now),
				IbmiStandIn.item(0x1107, now),
				IbmiStandIn.item(0x1114, IbmiStandIn.int4(host.ccsid)));
	}

	/** Date item: year (2 bytes), month, day, hour, minute, second, hundredths. */
	private static byte[] date(Calendar c) {
		byte[] d = new byte[8];
		IbmiStandIn.putShort(d, 0, c.get(Calendar.YEAR));
		d[2] = (byte) (c.get(Calendar.MONTH) + 1);
		d[3] = (byte) c.get(Calendar.DAY_OF_MONTH);
		d[4] = (byte) c.get(Calendar.HOUR_OF_DAY);
		d[5] = (byte) c.get(Calendar.MINUTE);
		d[6] = (byte) c.get(Calendar.SECOND);
		return d;
	}

	/**
	 * Change password: the substitute is made with the old password; the new password comes
	 * XORed with SHA-1(old token, seeds, user, sequence 2, 3, ...) in 20-byte sections.
	 */
	private byte[] changePassword(byte[] ds, Map<Integer, byte[]> items) {
		String user = userOf(items);
		int rc = clientSeed == null ? 0x00010005 : host.check(user, items.get(0x1105), serverSeed, clientSeed, true);
		byte[] newProtected = items.get(0x110D);
		byte[] newLen = items.get(0x111D);
		if (rc == 0 && (newProtected == null || newLen == null)) {
			rc = 0x0001000C;
		}
		if (rc == 0) {
			byte[] token = IbmiStandIn.token(user, host.password(user));
			byte[] userId = IbmiStandIn.userIdUnicode(user);
			int len = IbmiStandIn.getInt(newLen, 0);
			byte[] clear = new byte[len];
			for (int i = 0; i < len; i += 20) {
				byte[] section = IbmiStandIn.sha(token, serverSeed, clientSeed, userId, IbmiStandIn.sequence(2 + i / 20));
				for (int j = 0; j < 20 && i + j < len; j++) {
					clear[i + j] = (byte) (newProtected[i + j] ^ section[j]);
				}
			}
			// Any new password is stored as it comes, where IBM i can refuse one that breaks its
			// password rules.
			host.setPassword(user, new String(clear, StandardCharsets.UTF_16BE));
		} else {
			System.out.println("sign-on: change password of " + user.trim() + String.format(" refused, rc %08X", rc));
		}
		return IbmiStandIn.reply(ds, 0xF005, 0, IbmiStandIn.int4(rc));
	}

	/**
	 * Start of a host server job (data queues): seed exchange, then the start server request with
	 * user ID and password substitute. Returns the signed-on user, or null when refused.
	 */
	static String startServer(IbmiStandIn host, InputStream in, OutputStream out) throws Exception {
		byte[] ds = IbmiStandIn.readDS(in);
		if (ds == null || IbmiStandIn.getShort(ds, 18) != 0x7001) {
			return null;
		}
		byte[] clientSeed = new byte[8];
		System.arraycopy(ds, 20, clientSeed, 0, 8);
		byte[] serverSeed = seed();
		out.write(IbmiStandIn.reply(ds, 0xF001, 0, IbmiStandIn.int4(0), serverSeed));
		out.flush();
		ds = IbmiStandIn.readDS(in);
		if (ds == null || IbmiStandIn.getShort(ds, 18) != 0x7002) {
			return null;
		}
		Map<Integer, byte[]> items = IbmiStandIn.items(ds, 20 + IbmiStandIn.getShort(ds, 16));
		byte[] userBytes = items.get(0x1104);
		String user = userBytes == null ? "" : IbmiStandIn.text(userBytes, 0, 10, 37);
		int rc = host.check(user, items.get(0x1105), serverSeed, clientSeed, false);
		// The same fixed job number, 000002, is given for every host server job.
		byte[] job = IbmiStandIn.text("QZHQSSRV  QUSER     000002", 26, host.ccsid);
		byte[] jobItem = new byte[4 + job.length];
		IbmiStandIn.putInt(jobItem, 0, host.ccsid);
		System.arraycopy(job, 0, jobItem, 4, job.length);
		out.write(IbmiStandIn.reply(ds, 0xF002, 0, IbmiStandIn.int4(rc),
				IbmiStandIn.item(0x1104, IbmiStandIn.text(user, 10, 37)),
				IbmiStandIn.item(0x111F, jobItem)));
		out.flush();
		if (rc != 0) {
			System.out.println("host server: " + user.trim() + String.format(" refused, rc %08X", rc));
			return null;
		}
		return user.trim();
	}
}
