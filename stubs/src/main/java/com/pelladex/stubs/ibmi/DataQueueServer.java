/*
 * STAND-IN part of IbmiStandIn: the IBM i data-queue server (as-dtaq) for keyed data queues,
 * written from jt400's datastreams (DQExchangeAttributesDataStream, DQRequestAttributesDataStream,
 * DQReadDataStream, DQWriteDataStream and their replies). The queues are the ones named in the
 * settings (dtaq.queues=LIB/QUEUE:keylength:entrylength,...); they live in memory.
 */
package com.pelladex.stubs.ibmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

class DataQueueServer {

	/** A keyed data queue: entries in arrival order. */
	static class Queue {
		final String name;
		final int keyLength;
		final int entryLength;
		final LinkedList<byte[][]> entries = new LinkedList<>();

		Queue(String name, int keyLength, int entryLength) {
			this.name = name;
			this.keyLength = keyLength;
			this.entryLength = entryLength;
		}
	}

	private final IbmiStandIn host;
	private final Map<String, Queue> queues = new HashMap<>();

	DataQueueServer(IbmiStandIn host, String declared) {
		this.host = host;
		for (String q : declared.split(",")) {
			String[] p = q.trim().split(":");
			if (p[0].isEmpty()) {
				continue;
			}
			String name = p[0].toUpperCase();
			queues.put(name, new Queue(name, p.length > 1 ? Integer.parseInt(p[1]) : 10, p.length > 2 ? Integer.parseInt(p[2]) : 64512));
		}
	}

	/** LIB/QUEUE from "LIB/QUEUE" or an IFS path /QSYS.LIB/LIB.LIB/QUEUE.DTAQ. */
	Queue queue(String name) {
		String n = name.toUpperCase();
		if (n.startsWith("/QSYS.LIB/")) {
			String[] p = n.substring(10).split("/");
			n = p[0].replace(".LIB", "") + "/" + p[p.length - 1].replace(".DTAQ", "");
		}
		return queues.get(n);
	}

	/** Console: puts an entry; key blank padded to the key length, data to the entry length. */
	void put(String queueName, String key, String data) throws IOException {
		Queue q = queue(queueName);
		if (q == null) {
			throw new IOException("no data queue " + queueName + " in dtaq.queues");
		}
		// A queue declared with an entry length gets entries of that length, as a host program writes them.
		int len = q.entryLength < 64512 ? q.entryLength : Math.max(1, data.length());
		write(q, IbmiStandIn.text(key, q.keyLength, host.ccsid), IbmiStandIn.text(data, len, host.ccsid));
	}

	private void write(Queue q, byte[] key, byte[] data) {
		synchronized (q) {
			q.entries.add(new byte[][] { key, data });
			q.notifyAll();
		}
		System.out.println("dtaq: entry on " + q.name + " key '" + IbmiStandIn.text(key, 0, key.length, host.ccsid).trim() + "', "
				+ data.length + " bytes");
	}

	private static boolean matches(byte[] entryKey, byte[] key, String search) {
		int c = Arrays.compareUnsigned(entryKey, key);
		switch (search) {
		case "EQ":
			return c == 0;
		case "NE":
			return c != 0;
		case "LT":
			return c < 0;
		case "LE":
			return c <= 0;
		case "GT":
			return c > 0;
		case "GE":
			return c >= 0;
		default:
			return false;
		}
	}

	/** Takes (or with peek, looks at) the first entry whose key matches; waits up to wait seconds (-1: no limit), while the connection lasts. */
	private byte[][] read(Queue q, byte[] key, String search, int wait, boolean peek, Socket socket) throws InterruptedException {
		long end = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait * 1000L;
		synchronized (q) {
			while (!socket.isClosed()) {
				for (Iterator<byte[][]> it = q.entries.iterator(); it.hasNext();) {
					byte[][] e = it.next();
					if (key == null || matches(e[0], key, search)) {
						if (!peek) {
							it.remove();
						}
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				q.wait(Math.min(left, 60000));
			}
			return null;
		}
	}

	/** One client connection; its reads still waiting end with it, as on the real system. */
	void serve(Socket socket) throws Exception {
		try {
			requests(socket);
		} finally {
			socket.close();
			for (Queue q : queues.values()) {
				synchronized (q) {
					q.notifyAll();
				}
			}
		}
	}

	/** Host server start, then requests, each answered on its own thread. */
	private void requests(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		if (SignonServer.startServer(host, in, out) == null) {
			return;
		}
		byte[] ds;
		while ((ds = IbmiStandIn.readDS(in)) != null) {
			final byte[] request = ds;
			Thread t = new Thread(() -> {
				try {
					byte[] reply = answer(request, socket);
					synchronized (out) {
						out.write(reply);
						out.flush();
					}
				} catch (Exception e) {
					System.out.println("dtaq: " + e);
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	private byte[] common(byte[] request, int rc) {
		byte[] b = new byte[2];
		IbmiStandIn.putShort(b, 0, rc);
		return IbmiStandIn.reply(request, 0x8002, 0, b);
	}

	private byte[] answer(byte[] ds, Socket socket) throws Exception {
		int req = IbmiStandIn.getShort(ds, 18);
		if (req == 0x0000) { // exchange attributes
			byte[] b = new byte[2];
			IbmiStandIn.putShort(b, 0, 0xF000);
			return IbmiStandIn.reply(ds, 0x8000, 0, b);
		}
		String name = IbmiStandIn.text(ds, 30, 10, host.ccsid).trim() + "/" + IbmiStandIn.text(ds, 20, 10, host.ccsid).trim();
		Queue q = queue(name);
		if (q == null) {
			System.out.println("dtaq: no data queue " + name);
			return common(ds, 0xF004); // destroyed / not found
		}
		if (req == 0x0001) { // query attributes
			byte[] body = new byte[61];
			IbmiStandIn.putInt(body, 2, q.entryLength);
			// Every queue reports no sender information and no forcing to storage, whatever it was
			// declared with, while IBM i reports the attributes the queue was created with.
			body[6] = (byte) 0xF0; // no sender information
			body[7] = (byte) 0xF2; // keyed
			IbmiStandIn.putShort(body, 8, q.keyLength);
			body[10] = (byte) 0xF0; // no force
			// The description is the same fixed text for every queue, while IBM i returns the text
			// the queue was created with.
			System.arraycopy(IbmiStandIn.text("IBM i stand-in keyed data queue", 50, host.ccsid), 0, body, 11, 50);
			return IbmiStandIn.reply(ds, 0x8001, 0, body);
		}
		if (req == 0x0002) { // receive (read / peek)
			Map<Integer, byte[]> items = IbmiStandIn.items(ds, 48);
			byte[] key = ds[40] == (byte) 0xF1 ? items.get(0x5002) : null;
			String search = IbmiStandIn.text(ds, 41, 2, host.ccsid);
			int wait = IbmiStandIn.getInt(ds, 43);
			boolean peek = ds[47] == (byte) 0xF1;
			byte[][] e = read(q, key, search, wait, peek, socket);
			if (e == null) {
				return common(ds, 0xF006); // no entry
			}
			byte[] sender = new byte[38];
			Arrays.fill(sender, 2, 38, (byte) 0x40); // no sender information
			return IbmiStandIn.reply(ds, 0x8003, 0, sender, IbmiStandIn.item(0x5001, e[1]), IbmiStandIn.item(0x5002, e[0]));
		}
		if (req == 0x0005) { // add entry
			Map<Integer, byte[]> items = IbmiStandIn.items(ds, 42);
			byte[] key = items.get(0x5002);
			byte[] data = items.get(0x5001);
			if (key == null || data == null || data.length > q.entryLength) {
				return common(ds, 0xF005); // unsupported length
			}
			write(q, Arrays.copyOf(key, q.keyLength), data);
			return common(ds, 0xF000);
		}
		return common(ds, 0xF003); // not served here
	}
}
