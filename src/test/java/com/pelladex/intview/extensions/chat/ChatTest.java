package com.pelladex.intview.extensions.chat;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.HostSession;

/**
 * Chat (extension "Chat") with a peer on this machine speaking its protocol: the peer announces
 * itself (HELO user@port on the presence port), writes a message, which opens the chat window;
 * the user's answer reaches the peer's port.
 */
class ChatTest {

	@TempDir Path dir;

	@Test
	void messageFromAPeerOpensTheChatAndTheAnswerReachesIt() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.Chat", "true");
		// Port 0 lets the system pick a free port, which the peer announces in its HELO.
		try (ServerSocket peer = new ServerSocket(0)) {
			HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
				Text custno = s.field("123");
				byte[] helo = ("HELO PEER@" + peer.getLocalPort()).getBytes(StandardCharsets.US_ASCII);
				try (DatagramSocket udp = new DatagramSocket()) {
					// The presence announcement goes by UDP to the chat port on loopback.
					udp.send(new DatagramPacket(helo, helo.length, InetAddress.getLoopbackAddress(), ChatServer.CHAT_PORT));
				}
				// The pause lets the client register the peer before the message arrives, so the
				// window is titled after it.
				Thread.sleep(1000);
				try (Socket out = new Socket(InetAddress.getLoopbackAddress(), ChatServer.CHAT_PORT); OutputStream o = out.getOutputStream()) {
					// The message is framed by $TOR$ and $EOR$, sent over TCP to the same port
					// number.
					o.write("$TOR$ Ciao$EOR$ ".getBytes(StandardCharsets.US_ASCII));
				}
				Shell chat = s.waitFor(() -> {
					for (Shell c : s.ui.display.getShells())
						if (c.isVisible() && c.getText().startsWith("PEER@")
								&& HostSession.all(c, new ArrayList<>()).stream().anyMatch(w -> w instanceof StyledText && ((StyledText) w).getText().contains("Ciao"))) return c;
					return null;
				});
				assertNotNull(chat, "chat window with the message");
				s.ui.ui(() -> {
					// Fills every Text with the answer and presses the Send button.
					for (var w : HostSession.all(chat, new ArrayList<>())) {
						if (w instanceof Text) ((Text) w).setText("Salve");
						if (w instanceof Button && Messages.getString("default.send").equals(((Button) w).getText())) w.notifyListeners(SWT.Selection, new Event());
					}
					return null;
				});
				// accept waits at most 10 s for the client to connect to the port given in HELO.
				peer.setSoTimeout(10000);
				try (Socket in = peer.accept()) {
					// readAllBytes ends only when the client closes its side, so the answer
					// arrives as one message per connection.
					assertEquals("$TOR$ Salve$EOR$ ", new String(in.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
				}
				s.key(custno, SWT.F3);
				assertTrue(s.waitOutput("screen: sent D"), s.output());
			});
		}
	}
}
