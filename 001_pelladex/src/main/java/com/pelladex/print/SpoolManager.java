/*
 * Lists the spooled files of one AS400 user as an 11-column Swing table model, and acts on the
 * selected row: delete, hold or release, answer its message, read or change print attributes, or
 * convert it to a PC file. TIF, GIF and image-based PDF are built straight from the SpooledFile
 * object. PDF, XLS and DOC are first copied on the AS400 into a physical file in library SAGAPDF,
 * fetched by FTP into a temporary file, and then handed to the matching generator or parser.
 * Progress messages go to a static listener list shared by every instance and by the static
 * conversion methods. loadSpools must run before any row-based call, since until then spoolList is
 * null.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.RequestNotSupportedException;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.pdf.PDFGenerator;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintImageType;
import com.pelladex.pdf.enumerations.PrintSortOrder;
import com.pelladex.pdf.printer.PrinterParameters;
import com.pelladex.print.events.PrintConversionEvent;
import com.pelladex.print.exceptions.PDFSpoolException;
import com.pelladex.print.exceptions.SpoolException;
import com.pelladex.print.exceptions.UserSpoolException;
import com.pelladex.print.exports.ExcelParser;
import com.pelladex.print.exports.IMGParser;
import com.pelladex.print.exports.WordParser;
import com.pelladex.print.interfaces.PrintConversionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;
import org.eclipse.swt.widgets.Shell;

/**
 * Gestisce un elenco di spool utilizzando la classe del JTOpen. Puo' anche
 * convertire uno spool nei formati PDF, XLS, DOC, TIF e GIF.
 */
public class SpoolManager extends AbstractTableModel {
	private static final long	serialVersionUID	= 1L;

	// FIELDS
	private String					user				= null;
	/**
	 * Created by loadSpools as a SortedSpoolList; sort() and loadSpools cast it back to that type.
	 */
	private SpooledFileList			spoolList			= null;
	/**
	 * Static, so one registration receives events from every SpoolManager and every static
	 * conversion. Listeners are called in the order they were added.
	 */
	private static Vector			conversionListeners	= new Vector();

	// CONSTRUCTORS
	public SpoolManager() {
		// With no user, loadSpools throws UserSpoolException until setUser supplies one.
		this(null);
	}

	public SpoolManager(String user) {
		setUser(user);
	}

	// METHODS

	/**
	 * Load the spooled files for the current user. An exception is thrown when
	 * the user is null. An exception is thrown when the spooled file list is
	 * not retrieved from AS400.
	 */
	public void loadSpools(AS400 sys) throws UserSpoolException, SpoolException {
		// Checked first, so no AS400 request is made without a user filter.
		if (user == null) {
			throw new UserSpoolException();
		}
		try {
			// Builds a new list on each call, replacing any earlier one, and filters it to the
			// current user. The list is read synchronously, so the table is notified only after
			// every entry has arrived.
			spoolList = new SortedSpoolList(sys);
			spoolList.setUserFilter(user);
			spoolList.openSynchronously();
			fireTableDataChanged();
			((SortedSpoolList) spoolList).setArr(spoolList.size());
		} catch (Exception e) {
			// Any failure, including connection or security errors, reaches the caller as a
			// SpoolException carrying the original exception's text.
			throw new SpoolException(e.toString());
		}
	}

	// GETTERS
	public String getUser() {
		return (user);
	}

	// SETTERS
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Apply the specified sort order to the spooled file list.
	 */
	public void sort(PrintSortOrder so) {
		((SortedSpoolList) spoolList).sort(so);
	}
	
	/**
	 * Retrieve the SpooledFile instance at the specified index.
	 */
	public SpooledFile getSpoolFile(int i) {
		// Row index i uses the same order as the table rows, which sort() may have changed.
		return (SpooledFile) spoolList.getObject(i);
	}

	public void delSpoolFile(int i) throws AS400Exception, AS400SecurityException,
			ErrorCompletingRequestException, IOException, InterruptedException,
			RequestNotSupportedException {
		SpooledFile s = (SpooledFile) spoolList.getObject(i);
		s.delete();
	}

	/**
	 * Rilascia lo spool se congelato, altrimenti lo congela.
	 */
	public void hldSpoolFile(int i) throws AS400Exception, AS400SecurityException,
			ErrorCompletingRequestException, IOException, InterruptedException,
			RequestNotSupportedException {
		SpooledFile s = (SpooledFile) spoolList.getObject(i);
		// Toggles the state: a held spool ("*YES") is released, and any other is held at once with
		// the "*IMMED" option.
		if (s.getStringAttribute(PrintObject.ATTR_HOLD).equals("*YES")) {
			s.release();
		} else {
			s.hold("*IMMED");
		}
	}

	public void rplySpoolFileMsg(int i, String answer) throws AS400Exception, AS400SecurityException,
			ErrorCompletingRequestException, IOException, InterruptedException,
			RequestNotSupportedException {
		SpooledFile s = (SpooledFile) spoolList.getObject(i);
		// The reply is sent only when the spool has a pending message; otherwise the call does
		// nothing.
		if (s.getMessage() != null)
			s.answerMessage(answer);
	}

	public PrintProperties getPrintProperties(int i) throws AS400Exception, AS400SecurityException,
			ErrorCompletingRequestException, IOException, InterruptedException,
			RequestNotSupportedException {
		SpooledFile s = (SpooledFile) spoolList.getObject(i);
		PrintProperties p = new PrintProperties();
		// Reads five attributes into a PrintProperties. Of these, setPrintProperties writes back
		// copies, start page, end page and save, but not the page count.
		p.setCopies(s.getIntegerAttribute(PrintObject.ATTR_COPIES));
		p.setStartPage(s.getIntegerAttribute(PrintObject.ATTR_STARTPAGE));
		p.setEndPage(s.getIntegerAttribute(PrintObject.ATTR_ENDPAGE));
		p.setPages(s.getIntegerAttribute(PrintObject.ATTR_PAGES));
		p.setSave(s.getStringAttribute(PrintObject.ATTR_SAVE));
		return p;
	}

	public void setPrintProperties(int i, PrintProperties p) throws AS400Exception, AS400SecurityException,
			ErrorCompletingRequestException, IOException, InterruptedException,
			RequestNotSupportedException {
		SpooledFile s = (SpooledFile) spoolList.getObject(i);
		// All four values go into one parameter list, so a single setAttributes call changes them
		// together.
		PrintParameterList pl = new PrintParameterList();
		pl.setParameter(PrintObject.ATTR_COPIES, p.getCopies());
		pl.setParameter(PrintObject.ATTR_STARTPAGE, p.getStartPage());
		pl.setParameter(PrintObject.ATTR_ENDPAGE, p.getEndPage());
		pl.setParameter(PrintObject.ATTR_SAVE, p.getSave());
		s.setAttributes(pl);
	}

	/**
	 * Converte un singolo spool nel formato richiesto.
	 * 
	 * @param i the spool to transform
	 * @param sys
	 * @param outPutFile the output file
	 * @param conv the target format
	 * @param headerDescr
	 * @param footerDescr
	 * @param autoFitPage
	 * @param pm
	 * @param shell
	 * @param printSpool
	 * @param printer
	 * @param printerServer
	 */
	public File[] getPcSpoolFile(int i, AS400 sys, File outPutFile,
			PrintDocType conv, String headerDescr, String footerDescr,
			boolean autoFitPage, PropertyManager pm, Shell shell,
			boolean printSpool, String printer, boolean printerServer) throws Exception {
		PrintParameter pp = new PrintParameter();
		// A PDF request for a spool whose device type is not *SCS is switched to PDFE. That spool
		// then takes the image-based path and skips the FTP copy.
		SpooledFile s = (SpooledFile) spoolList.getObject(i);
		// Conversione spool per le tipologie meno recenti di spool
		if (conv == PrintDocType.PDF
				&& !s.getStringAttribute(PrintObject.ATTR_PRTDEVTYPE).equals(
						"*SCS"))
			conv = PrintDocType.PDFE;
		// Copies the spool's identity and page size into a PrintParameter, so the static overload
		// can run from that object alone.
		pp.setName(s.getName());
		pp.setJobName(s.getJobName());
		pp.setJobNumber(s.getJobNumber());
		pp.setNumber(s.getNumber());
		pp.setJobUser(s.getJobUser());
		pp.setSpoolFile(s);
		// The float page attributes are cut to int, dropping any fraction.
		pp.setPageLen(s.getFloatAttribute(PrintObject.ATTR_PAGELEN)
				.intValue());
		pp.setPageWidth(s.getFloatAttribute(PrintObject.ATTR_PAGEWIDTH)
				.intValue());
		// "magic numbers" a seguire...
		if (pp.getPageWidth() < 70
				&& sys.getVersion() == 4
				&& sys.getRelease() == 3)
			pp.setPageWidth(pp.getPageWidth() + 160);
		// The page width is changed only when it is below 70 and the system is at version 4,
		// release 3. For example, a width of 66 becomes 226; otherwise it passes through
		// unchanged.
		return getPcSpoolFile(pp, sys, outPutFile, conv, headerDescr,
				footerDescr, autoFitPage, pm, shell, printSpool, printer,
				printerServer);
	}

	/**
	 * Converte un singolo spool nel formato richiesto, scaricandone i dati da
	 * AS400 via FTP.
	 * 
	 * @param pp
	 * @param sys
	 * @param outPutFile the output file
	 * @param conv the target format
	 * @param headerDescr
	 * @param footerDescr
	 * @param autoFitPage
	 * @param pm
	 * @param shell
	 * @param printSpool
	 * @param printer
	 * @param printerServer
	 */
	public synchronized static File[] getPcSpoolFile(PrintParameter pp,
			AS400 sys, File outPutFile, PrintDocType conv, String headerDescr,
			String footerDescr, boolean autoFitPage, PropertyManager pm,
			Shell shell, boolean printSpool, String printer,
			boolean printerServer) throws Exception {
		SpooledFile s = null;
		// Synchronized and static, so conversions in this JVM run one at a time. This matters
		// because the transfer file name below depends only on the local host, so two runs from
		// this machine would share the same AS400 file.
		if (conv == PrintDocType.TIF
				|| conv == PrintDocType.GIF) {
			s = pp.getSpoolFile();
			if (conv == PrintDocType.TIF) {
				return convertSpoolToTif(s, outPutFile, PrintImageType.TIFF);
			} else {
				return convertSpoolToTif(s, outPutFile, PrintImageType.GIF);
			}
		} else if (conv == PrintDocType.PDFE) {
			s = pp.getSpoolFile();
			return convertSpoolToPdfe(s, outPutFile);
		} else {
			String spoolName = null;
			String jobName = null;
			String jobNumber = null;
			String jobUser = null;
			String spoolNumber = null;
			int pageLen = 0;
			int pageWidth = 0;
			// Stays "STAMPA" if the local address cannot be resolved.
			String ftpFileName = "STAMPA";
			fireConversionEvent(new PrintConversionEvent(DateFormat
					.getDateTimeInstance().format(new Date()) + " DETT Reperimento informazioni dettagliate spool"));

			spoolName = pp.getName();
			jobName = pp.getJobName();
			jobNumber = pp.getJobNumber();
			jobUser = pp.getJobUser();
			spoolNumber = new Integer(pp.getNumber()).toString();
			pageLen = pp.getPageLen();
			pageWidth = pp.getPageWidth();

			// Genera nome file da utilizzzare per il transito
			fireConversionEvent(new PrintConversionEvent(DateFormat
					.getDateTimeInstance().format(new Date()) + " DETT Generazione nome file transito"));

			try {
				// Builds the name from "F" plus the address's digits read backwards, keeping at
				// most 9. Index 0 is never read, so the first character is always skipped. For
				// example, text ending in "1.25" contributes 5, 2, 1 first.
				InetAddress ia = InetAddress.getLocalHost();
				String ipAddress = ia.getHostAddress();
				int e = 0;
				ftpFileName = "F";
				for (int i = ipAddress.length() - 1; i > 0 && e < 9; i--) {
					if (ipAddress.charAt(i) >= 0x30 && ipAddress.charAt(i) <= 0x39) {
						e++;
						ftpFileName += ipAddress.substring(i, i + 1);
					}
				}
			} catch (Exception e) {
				// Problema risoluzione indirizzo locale
			}

			// Creazione libreria SAGAPDF su AS400
			fireConversionEvent(new PrintConversionEvent(DateFormat
					.getDateTimeInstance().format(new Date()) + " DETT Creazione oggetti su AS400"));
			CommandCall command = new CommandCall(sys);
			try {
				// Errors are ignored so that an existing library does not stop the run. A real
				// failure then shows up at CRTPF, which is not wrapped.
				runCommand(command, "CRTLIB SAGAPDF AUT(*ALL) TEXT('Libreria di appoggio conv. PDF')");
			} catch (Exception e) {
				// Non fare niente, se la libreria esiste salto comunque al passo
				// successivo
			}

			// Se esiste, cancella file
			try {
				// Removes any file left by an earlier run, so CRTPF below can create it fresh.
				runCommand(command, "DLTF SAGAPDF/" + ftpFileName);
			} catch (Exception e) {
				// Se il file non esiste ignora errori dal server
			}

			// Crea file
			runCommand(command, "CRTPF FILE(SAGAPDF/" + ftpFileName + ") RCDLEN(512) SIZE(*NOMAX) AUT(*ALL)");

			// PDF, XLS and DOC use the same CPYSPLF with *PRTCTL control characters. Any other
			// type gets no copy, and the transfer then reads an empty file.
			if (conv == PrintDocType.PDF) {
				runCommand(
						command,
						"CPYSPLF FILE(" + spoolName.trim() + ") TOFILE(SAGAPDF/" + ftpFileName + ") JOB(" + jobNumber.trim() + "/"
								+ jobUser.trim() + "/" + jobName.trim() + ") SPLNBR(" + spoolNumber.trim() + ") CTLCHAR(*PRTCTL)");
			} else if (conv == PrintDocType.XLS) {
				runCommand(
						command,
						"CPYSPLF FILE(" + spoolName.trim() + ") TOFILE(SAGAPDF/" + ftpFileName + ") JOB(" + jobNumber.trim() + "/"
								+ jobUser.trim() + "/" + jobName.trim() + ") SPLNBR(" + spoolNumber.trim() + ") CTLCHAR(*PRTCTL)");
			} else if (conv == PrintDocType.DOC) {
				runCommand(
						command,
						"CPYSPLF FILE(" + spoolName.trim() + ") TOFILE(SAGAPDF/" + ftpFileName + ") JOB(" + jobNumber.trim() + "/"
								+ jobUser.trim() + "/" + jobName.trim() + ") SPLNBR(" + spoolNumber.trim() + ") CTLCHAR(*PRTCTL)");
			}

			// Il file di output va cancellato se esiste
			if (outPutFile.exists()) {
				// Removed before conversion, so the output holds only this run's data.
				outPutFile.delete();
			}

			// Creazione file temporaneo di transito
			String tmpDirectory = System.getProperty("java.io.tmpdir");
			// The current time in milliseconds keeps the temporary name apart from earlier runs in
			// the temp directory.
			File temporaryFile = new File(
					tmpDirectory + File.separator + new Long(new Date().getTime()) + "velaPDF.tmp");

			fireConversionEvent(new PrintConversionEvent(DateFormat
					.getDateTimeInstance().format(new Date()) + " DETT Reperimento dati via FTP"));
			FTPClient ftp = null;
			FileOutputStream out = null;
			int attemptNumber = 0;
			// Ammette fino a 3 tentivi di trasferimento nel caso di blocco
			// durante il transfer
			while (attemptNumber < 3) {
				try {
					// Clears any partial data from a failed attempt before the stream is reopened.
					if (temporaryFile.exists()) {
						temporaryFile.delete();
					}
					ftp = new FTPClient();
					// Imposta come timeout 10 minuti
					ftp.setDataTimeout(600000);
					out = new FileOutputStream(temporaryFile);
					// Connects to the host and logs in with the user and password from the
					// PropertyManager, not with the AS400 object's credentials.
					ftp.connect(pm.getSysname());
					int reply = ftp.getReplyCode();
					if (!FTPReply.isPositiveCompletion(reply)) {
						ftp.disconnect();
						throw new SpoolException("Errore sulla connessione FTP");
					}
					if (!ftp.login(pm.getUser(), pm.getPassword())) {
						throw new SpoolException("Errore sulla connessione FTP");
					}
					ftp.enterLocalPassiveMode();
					ftp.setFileTransferMode(0);
					// NAMEFMT 1 makes the server accept integrated file system paths such as the
					// /qsys.lib/... path used below.
					ftp.sendSiteCommand("namefmt 1");
					boolean retrieved = ftp.retrieveFile("/qsys.lib/sagapdf.lib/" + ftpFileName + ".file", out);
					out.flush();
					// The stream is closed before logout, so the temporary file is complete even
					// if logout or disconnect fails; their IOExceptions are ignored.
					out.close();
					try {
						ftp.logout();
					} catch (IOException e) {
					}
					try {
						if (ftp.isConnected()) {
							ftp.disconnect();
						}
					} catch (IOException ex) {
					}
					// Checked only after the connection is closed, so a failed retrieve throws
					// without leaving the session open.
					if (!retrieved) {
						throw new SpoolException("Errore sul trasferimento FTP");
					}
					break;
				} catch (CopyStreamException e) {
					if (attemptNumber == 2) {
						throw e;
					} else {
						attemptNumber++;
						continue;
					}
				}
			}

			try {
				// Deletes the transfer file on the AS400 once its data is local, ignoring errors.
				runCommand(command, "DLTF SAGAPDF/" + ftpFileName);
			} catch (Exception e) {
				// Se il file non esiste ignora errori dal server
			}

			fireConversionEvent(new PrintConversionEvent(DateFormat
					.getDateTimeInstance().format(new Date()) + " DETT Conversione archivio in formato PC"));
			// Exactly one branch runs, picked by conv, which is PDF, XLS or DOC here.
			if (conv == PrintDocType.PDF) {
				generatePdf(pageLen, pageWidth, temporaryFile, outPutFile, headerDescr, footerDescr, printSpool, printer, printerServer);
			}
			if (conv == PrintDocType.XLS) {
				parseExcel(temporaryFile, outPutFile, autoFitPage, pageLen, pageWidth, shell);
			}
			if (conv == PrintDocType.DOC) {
				parseWord(temporaryFile, outPutFile, autoFitPage, pageLen, pageWidth);
			}
			// The temporary file is removed only when conversion succeeds; an exception from a
			// parser leaves it in the temp directory.
			if (temporaryFile.exists()) {
				temporaryFile.delete();
			}
			// Returns a single-element array to match the image paths, which may return more than
			// one file.
			return new File[] { outPutFile };
		}
	}

	private static File[] convertSpoolToTif(SpooledFile s, File f, PrintImageType p) throws Exception {
		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date())
				+ " DETT Reperimento informazioni dettagliate stampa"));
		// IMGParser reads the spool directly, so no AS400 library or FTP transfer is used. The two
		// events bracket that call.
		File[] ret = IMGParser.getTIF(s, f, p);
		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date())
				+ " DETT Conversione archivio in formato PC"));
		return ret;
	}

	private static File[] convertSpoolToPdfe(SpooledFile sf, File f) throws Exception {
		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date())
				+ " DETT Reperimento informazioni dettagliate stampa"));
		File[] ret = IMGParser.getPDFE(sf, f);
		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new Date())
				+ " DETT Conversione archivio in formato PC"));
		return ret;
	}

	private static void generatePdf(int pageLen, int pageWidth, File inFile, File outFile, String headerDescr, String footerDescr,
			boolean printSpool, String printer, boolean server) throws Exception {
		// Stays null unless printSpool is set. In that case the printer name and the server flag,
		// passed as print-as-image, go to the generator.
		PrinterParameters ps = null;
		if (printSpool) {
			ps = new PrinterParameters();
			ps.setPrinterName(printer);
			ps.setPrintAsImage(server);
		}
		// The constructor call alone produces the output file; the instance is not kept.
		new PDFGenerator(inFile.getPath(), outFile.getPath(), pageLen, pageWidth, headerDescr, footerDescr, ps);
	}

	private static void parseExcel(File inFile, File outFile, boolean autoFitPage, int pageLen, int pageWidth, Shell shell) throws Exception {
		ExcelParser sa = new ExcelParser();
		sa.parse(inFile, outFile, autoFitPage, pageLen, pageWidth, shell);
	}

	private static void parseWord(File inFile, File outFile, boolean autoFitPage, int pageLen, int pageWidth) throws Exception {
		WordParser sa = new WordParser();
		sa.parse(inFile, outFile, autoFitPage, pageLen, pageWidth);
	}

	/**
	 * Every failure comes out as a PDFSpoolException. When run returns false, the first AS400
	 * message's text is used. That exception is itself caught below and rewrapped with its
	 * toString().
	 */
	private static void runCommand(CommandCall command, String cmd) throws PDFSpoolException {
		try {
			if (!command.run(cmd)) {
				// An error occurred, retrieve the appropriate messages.
				AS400Message[] aS400MessageList = command.getMessageList();
				if (aS400MessageList.length > 0) {
					throw new PDFSpoolException(aS400MessageList[0].getText());
				}
				throw new PDFSpoolException();
			}
		} catch (Exception e) {
			throw new PDFSpoolException(e.toString());
		}
	}

	// TABLE MODEL
	public int getColumnCount() {
		// Must match the cases handled in getValueAt, getColumnName and getColumnClass (0 to 10).
		return (11);
	}

	public int getRowCount() {
		// Zero rows before loadSpools, so an empty table can be shown safely.
		if (spoolList == null) {
			return (0);
		} else {
			return (spoolList.size());
		}
	}

	public Object getValueAt(int r, int c) {
		String jobName;

		if (spoolList == null) {
			return (null);
		}
		// Any exception while reading the spool, including a missing message in column 10, makes
		// the cell null.
		SpooledFile s = (SpooledFile) spoolList.getObject(r);
		try {
			switch (c) {
				case 0:
					return (s.getName());
				case 1:
					jobName = s.getJobName();
					return jobName;
				case 2:
					return (s.getJobNumber());
				case 3:
					return (s.getJobUser());
				case 4:
					try {
						// The date is in CYYMMDD form. Characters 5–6 (day), 3–4 (month) and 1–2
						// (year) are joined with slashes, and the century digit is dropped. A
						// short or missing value gives an empty string.
						String x = s.getStringAttribute(PrintObject.ATTR_DATE);
						// Data nel formato CYYMMDD, restituita come GG/MM/AA
						return (new StringBuilder(x.substring(5, 7)).append("/").append(x.substring(3, 5)).append("/").append(x.substring(1, 3)).toString());
					} catch (Exception e) {
						return ("");
					}
				case 5:
					return (s.getStringAttribute(PrintObject.ATTR_HOLD).equals("*YES") ? "si" : "no");
				case 6:
					// Keeps the text between the last "/" and ".OUTQ". For example,
					// ".../QGPL.LIB/PRT01.OUTQ" gives "PRT01".
					String queue = s.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE);
					int last = queue.indexOf(".OUTQ");
					return (queue.substring(queue.lastIndexOf("/") + 1, last));
				case 7:
					return (Integer.toString(s.getNumber()));
				case 8:
					return (s.getStringAttribute(PrintObject.ATTR_USERDATA));
				case 9:
					return (Integer.toString(s.getIntegerAttribute(PrintObject.ATTR_PAGES)));
				case 10:
					return (s.getMessage().getText());
				default:
					return (null);
			}
		} catch (Exception e) {
			return (null);
		}
	}

	public String getColumnName(int c) {
		switch (c) {
			case 0:
				return ("Printer file");
			case 1:
				return ("Lavoro");
			case 2:
				return ("Nr.Lavoro");
			case 3:
				return ("Utente");
			case 4:
				return ("Data Creaz.");
			case 5:
				return ("Cong");
			case 6:
				return ("Coda");
			case 7:
				return ("Nr.Stampa");
			case 8:
				return ("Dati Utente");
			case 9:
				return ("Nr.Pag.");
			case 10:
				return ("Messaggio");
			default:
				return (null);
		}
	}

	/**
	 * Every column is reported as String, because getValueAt turns numbers and dates into text.
	 */
	public Class getColumnClass(int c) {
		switch (c) {
			case 0:
				return (String.class);
			case 1:
				return (String.class);
			case 2:
				return (String.class);
			case 3:
				return (String.class);
			case 4:
				return (String.class);
			case 5:
				return (String.class);
			case 6:
				return (String.class);
			case 7:
				return (String.class);
			case 8:
				return (String.class);
			case 9:
				return (String.class);
			case 10:
				return (String.class);
			default:
				return (null);
		}
	}

	// EVENTI DI CONVERSIONE
	public static synchronized void addConversionEventListener(
			PrintConversionListener cel) {
		conversionListeners.add(cel);
	}

	public static synchronized void removeConversionEventListener(
			PrintConversionListener cel) {
		conversionListeners.remove(cel);
	}

	protected static void fireConversionEvent(PrintConversionEvent ce) {
		// Listeners run on the caller's thread, so a slow or throwing listener delays or aborts
		// the conversion step that fired it.
		for (Object listener : conversionListeners) {
			((PrintConversionListener) listener)
					.printConversionEvent(ce);
		}
	}
}
