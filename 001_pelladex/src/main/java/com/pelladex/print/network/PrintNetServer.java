package com.pelladex.print.network;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.KeyedDataQueueEntry;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.pelladex.pdf.utilities.StringUtilities;
import com.pelladex.print.interfaces.PrintServerManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Each round picks a mode. With a VelaPS name configured it serves the keyed data queue; otherwise
 * it listens on the print port.
 */
public class PrintNetServer extends Thread {

	private PrintServerManager serverManager = null;

	public static final String INZ_QUEUE = "/QSYS.LIB/SAGAGEN.LIB/UT298INZ.DTAQ";
	public static final String WRK_QUEUE = "/QSYS.LIB/SAGAGEN.LIB/UT298DTA.DTAQ";
	public static final String ANS_QUEUE = "/QSYS.LIB/SAGAGEN.LIB/UT298ANS.DTAQ";

	public PrintNetServer(PrintServerManager inServerManager) {
		serverManager = inServerManager;
	}

	public void run() {
		super.run();

		while (true) {
			try {
				// recupero i parametri di stampa
				boolean printAsImage = false;
				// The parameters are read again every round, so changed properties apply after a
				// failure and the one-minute pause.
				if (serverManager.getPropMgr().isPrintAsImage())
					printAsImage = true;
				
				String ip = serverManager.getPropMgr().getVelaPSName();
				if (ip != null && !ip.isEmpty()) {
					serveQueue(ip, printAsImage);
				} else {
					// Mi metto in ascolto sulla porta e quando ricevo
					// una connessione lancio un thread opportuno
					// la porta si chiude all'errore, così il nuovo tentativo può riaprirla
					try (ServerSocket listeningSocket = new ServerSocket(
							serverManager.getServerPort())) {
					// in ascolto
					while (true) {
						// Each connection gets its own PrintNetMajordomo thread. Only an exception
						// leaves this loop, and the try-with-resources then closes the port.
						Socket printSocket = listeningSocket.accept();
						// creo il thread che si occuperà della stampa
						PrintNetMajordomo pm = new PrintNetMajordomo(
								serverManager,
								printSocket, printAsImage );
						pm.start();
					}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// ogni minuto
				this.sleep(60 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static RecordFormat createRecordFormat(AS400 as400Con) {
		// Create the record format.
		RecordFormat format = new RecordFormat();
		// The record holds a single 18-character text field named "key", converted with the
		// system's CCSID.
		format.addFieldDescription(new CharacterFieldDescription(new AS400Text(
				18, as400Con), "key"));
		return format;
	}

	private void listenForConnections(boolean printAsImage) throws IOException {
		// Mi metto in ascolto sulla porta e quando ricevo
		// una connessione lancio un thread opportuno
		ServerSocket listeningSocket = new ServerSocket(serverManager
				.getServerPort());
		// in ascolto
		while (true) {
			Socket printSocket = listeningSocket.accept();
			// creo il thread che si occuperà della stampa
			PrintNetMajordomo pm = new PrintNetMajordomo(serverManager,
					printSocket, printAsImage);
			pm.start();
		}
	}

	// INVIO STAMPA IN RETE UTILIZZANDO APPLICATIVO DTAQ
	private void serveQueue(String ip, boolean printAsImage) throws Exception {
		while (true) {
			try {
				AS400 as400Con = serverManager.getAs400();
				RecordFormat format = createRecordFormat(as400Con);
				KeyedDataQueue inzQueue = new KeyedDataQueue(as400Con, INZ_QUEUE);
				// The key is brought to 60 characters before reading.
				ip = StringUtilities.fixLenght(ip, 60);
				int read_failed = 0; 
				while (true) {
					// Waits up to 60 seconds for an entry whose key equals ip. It returns null
					// when none arrives.
					KeyedDataQueueEntry oneEntry = inzQueue.read(ip, 60, "EQ");
					// se errore di lettura o mi sono connesso male riprovo
					if (oneEntry == null) {
						// dopo 5 tentativi riconnetto l'AS400
						if (++read_failed > 5) {
							// After six empty reads in a row (about 360 s) the connection is
							// rebuilt and the queue reopened.
							serverManager.reloadAS();
							break;
						}
					} else {
						read_failed = 0;
						Record record = format.getNewRecord(oneEntry.getData());
						PrintNetMajordomo pmd = new PrintNetMajordomo(serverManager, as400Con,record.getField("key").toString(), printAsImage);
						pmd.start();
					}
				}
			} catch (IOException e) {
				// se connessione all'AS400 interrotta aspetto e riprovo
				Thread.sleep(1000 * 10);
			} catch (Exception ex) {
				// Other exceptions reach run, which logs them and retries after a minute.
				throw ex;
			}
		}
	}
}
