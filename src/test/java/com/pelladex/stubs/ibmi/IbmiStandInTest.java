package com.pelladex.stubs.ibmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400SecurityException;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400GenericRecordBuffer;
import com.pelladex.intview.control.ControlManager;
import com.pelladex.intview.enums.ControlBufferType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.events.CtrlMessagelEvent;
import com.pelladex.intview.manager.LogonManager;

/** The IBM i stand-in answering jt400 and the IntView logon port on localhost (port mapper on 449: run as root). */
class IbmiStandInTest {

	static IbmiStandIn standIn;

	@BeforeAll
	static void start() throws Exception {
		// A relative path, so the tests must run from the project root.
		File dir = new File("stubs/ibmi");
		Path settings = Files.createTempFile("standin", ".properties");
		// the example settings, with its script and display file folder
		Files.writeString(settings, Files.readString(new File(dir, "standin.properties").toPath())
				+ "\nscreen.script=" + new File(dir, "screen1.txt").getAbsolutePath()
				+ "\nscreen.xml=" + new File(dir, "repository").getAbsolutePath() + "\n");
		standIn = new IbmiStandIn(settings.toFile());
		standIn.start();
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	@Test
	void signsOnAndChangesAnExpiredPassword() throws Exception {
		// The user ID in lower case signs on as well.
		assertTrue(new AS400("localhost").authenticate("ivuser", "secret1"));

		AS400SecurityException wrong = assertThrows(AS400SecurityException.class,
				() -> new AS400("localhost").authenticate("IVUSER", "secret2"));
		assertEquals(AS400SecurityException.PASSWORD_INCORRECT, wrong.getReturnCode());

		AS400 as400 = new AS400("localhost");
		// The same AS400 object is kept so changePassword can follow the refused sign-on.
		AS400SecurityException expired = assertThrows(AS400SecurityException.class, () -> as400.authenticate("OLDUSER", "oldpwd1"));
		assertEquals(AS400SecurityException.PASSWORD_EXPIRED, expired.getReturnCode());
		// what IntView.changePassword does from ChangePasswordDialog
		as400.setUserId("OLDUSER");
		as400.changePassword("oldpwd1", "newpwd22");
		assertTrue(new AS400("localhost").authenticate("OLDUSER", "newpwd22"));
	}

	@Test
	void controlManagerReadsAControlMessage() throws Exception {
		// The queue holds one event, and add throws once it is full, so a second event fails in
		// the listener.
		BlockingQueue<CtrlMessagelEvent> events = new ArrayBlockingQueue<>(1);
		ControlManager control = new ControlManager("localhost", "IVUSER", "secret1", "/QSYS.LIB/IVLIB.LIB/SESS01.DTAQ");
		control.addCtrlMessageListener(events::add);
		control.setDaemon(true);
		control.start();
		// The text goes to data queue IVLIB/SESS01, the one the ControlManager reads. The
		// assertions expect a warning whose text starts after "C W".
		standIn.command("dtaq IVLIB/SESS01 C WWarehouse closed at 18:00");
		CtrlMessagelEvent event = events.poll(20, TimeUnit.SECONDS);
		// The daemon is closed before the asserts, so it stops even when no event came within 20
		// s.
		control.closeDaemon();
		assertNotNull(event);
		assertEquals(ControlBufferType.MSG_WARNING, event.getBType());
		assertEquals("Warehouse closed at 18:00", event.getMessag());
	}

	@Test
	void screenProgramPlaysTheExampleScript() throws Exception {
		try (Socket socket = LogonManager.getSocket("localhost", 2200)) {
			assertEquals("/QSYS.LIB/IVLIB.LIB/SESS01.DTAQ", LogonManager.getQueue(socket, "ivuser", "secret1"));
			AS400ByteReader in = new AS400ByteReader(socket.getInputStream());
			AS400ByteWriter out = new AS400ByteWriter(socket.getOutputStream());
			AS400GenericBuffer message = new AS400GenericBuffer();
			List<String> ops = new ArrayList<>();
			byte[] line;
			while ((line = in.readLine()) != null) {
				message.loadData(line);
				ops.add(message.getBType().name());
				if (ops.get(ops.size() - 1).equals("INPUTWAIT")) {
					byte[] data = message.getRecordData();
					assertEquals("FMT1", message.getRecordVideoName());
					// The record from the script holds 123 as a packed decimal of 6 digits at byte
					// 139.
					assertEquals(new BigDecimal(123), new AS400PackedDecimal(6, 0).toObject(data, 139));
					// the user presses F3
					AS400GenericRecordBuffer reply = new AS400GenericRecordBuffer(VideoBufferType.RECORD);
					reply.loadData(data, 0);
					reply.getIndCF(0).setInd('1', (byte) 2);
					out.writeLine(reply.getData(0));
				}
			}
			// INPUTWAIT must come once, and the F3 reply leads to CLOSE and SHUTDOWN.
			assertEquals(List.of("STARTUP", "INIT", "INPUTWAIT", "CLOSE", "SHUTDOWN"), ops);
		}
	}
}
