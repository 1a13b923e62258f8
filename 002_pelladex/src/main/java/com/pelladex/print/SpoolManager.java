/*
 * Lists one user's spooled files on an IBM i host as an eleven-column Swing table model and
 * converts a chosen spooled file into a PC document. The user must be set before loadSpools fills
 * the list, and every row method reads that same list by index. Image and PDFE output is read
 * directly from the spooled file, while PDF, XLS, DOC and Markdown output goes through a host work
 * file. That work file is created and filled by host commands, downloaded by FTP into a temporary
 * file, and then handed to a format parser. Progress messages go to the listeners registered in a
 * static list shared by all instances.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.ibm.as400.access.SystemValue;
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
import com.pelladex.print.exports.ExcelConversionParms;
import com.pelladex.print.exports.ExcelParser;
import com.pelladex.print.exports.IMGParser;
import com.pelladex.print.exports.MarkdownParser;
import com.pelladex.print.exports.WordParser;
import com.pelladex.print.interfaces.PrintConversionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamException;
import org.eclipse.swt.widgets.Shell;

public class SpoolManager extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	public static final String BASE_DIR = ".vela";
	public static final String PATTERNS_DIR = "patterns";

	/**
	 * Owner used as the list filter; loadSpools refuses to run while it is null.
	 */
	private String user = null;
	/**
	 * Static, so a listener registered once receives progress events from every conversion in the
	 * process.
	 */
	private static Vector<PrintConversionListener> eventListeners = new Vector<>();
	/**
	 * Stays null until loadSpools succeeds, and the row and count methods treat null as an empty
	 * table.
	 */
	private SpooledFileList spoolList = null;

	public SpoolManager() {
		this(null);
	}

	public SpoolManager(String user) {
		setUser(user);
	}

	/**
	 * Builds a fresh sorted list filtered on the current user, opens it synchronously so every
	 * entry is loaded before use, notifies table listeners, and then sizes the list's internal
	 * array to the loaded count. Any failure is rethrown as a SpoolException carrying the original
	 * exception's text.
	 */
	public void loadSpools(AS400 as400) throws SpoolException {
		if (user == null)
			throw new UserSpoolException();
		try {
			spoolList = new SortedSpoolList(as400);
			spoolList.setUserFilter(user);
			spoolList.openSynchronously();
			fireTableDataChanged();
			((SortedSpoolList) spoolList).setArr(spoolList.size());
		} catch (Exception e) {
			throw new SpoolException(e.toString());
		}
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Only works after loadSpools, because the cast needs the list it created.
	 */
	public void sort(PrintSortOrder pso) {
		((SortedSpoolList)spoolList).sort(pso);
	}

	public SpooledFile getSpoolFile(int row) throws Exception {
		return (SpooledFile)spoolList.getObject(row);
	}

	public void delSpoolFile(int row) throws Exception {
		((SpooledFile)spoolList.getObject(row)).delete();
	}

	/**
	 * Toggles the hold state: a spooled file whose hold attribute is *YES is released, and any
	 * other is held at once.
	 */
	public void hldSpoolFile(int row) throws Exception {
		SpooledFile trans = (SpooledFile)spoolList.getObject(row);
		if (trans.getStringAttribute(PrintObject.ATTR_HOLD).equals("*YES"))
			trans.release();
		else
			trans.hold("*IMMED");
	}

	/**
	 * Does nothing when the spooled file has no pending message, so a reply cannot go to a file
	 * that is not waiting.
	 */
	public void rplySpoolFileMsg(int row, String reply) throws Exception {
		SpooledFile trans = (SpooledFile)spoolList.getObject(row);
		if (trans.getMessage()!=null) trans.answerMessage(reply);
	}

	public PrintProperties getPrintProperties(int row) throws Exception  {
		SpooledFile trans = (SpooledFile)spoolList.getObject(row);
		PrintProperties pp = new PrintProperties();
		pp.setCopies(trans.getIntegerAttribute(PrintObject.ATTR_COPIES));
		pp.setStartPage(trans.getIntegerAttribute(PrintObject.ATTR_STARTPAGE));
		pp.setEndPage(trans.getIntegerAttribute(PrintObject.ATTR_ENDPAGE));
		pp.setPages(trans.getIntegerAttribute(PrintObject.ATTR_PAGES));
		pp.setSave(trans.getStringAttribute(PrintObject.ATTR_SAVE));
		pp.setUserData(trans.getStringAttribute(PrintObject.ATTR_USERDATA));
		return pp;
	}

	/**
	 * Writes back copies, page range, save and user data in a single attribute update; the page
	 * count is read by getPrintProperties but not written here.
	 */
	public void setPrintProperties(int row, PrintProperties pp) throws Exception {
		SpooledFile trans = (SpooledFile)spoolList.getObject(row);
		PrintParameterList ppl = new PrintParameterList();
		ppl.setParameter(PrintObject.ATTR_COPIES, pp.getCopies());
		ppl.setParameter(PrintObject.ATTR_STARTPAGE, pp.getStartPage());
		ppl.setParameter(PrintObject.ATTR_ENDPAGE, pp.getEndPage());
		ppl.setParameter(PrintObject.ATTR_SAVE, pp.getSave());
		ppl.setParameter(PrintObject.ATTR_USERDATA, pp.getUserData());
		trans.setAttributes(ppl);
	}

	/**
	 * Collects the row's identity and page geometry into a PrintParameter, then delegates to the
	 * static conversion. A PDF request for a device type other than *SCS is switched to the PDFE
	 * path, so it never goes through the work-file copy.
	 */
	public File[] getPcSpoolFile(int row, AS400 as400, File filePC, PrintDocType fileType, String resource, String cpi,
			PropertyManager propConn, Shell localShell, boolean print, String printer, boolean printAsImage)
																						throws Exception {
		PrintParameter prPar = new PrintParameter();
		SpooledFile sf = (SpooledFile)spoolList.getObject(row);
		if (fileType==PrintDocType.PDF && !sf.getStringAttribute(PrintObject.ATTR_PRTDEVTYPE).equals("*SCS"))
			fileType=PrintDocType.PDFE;
		prPar.setName(sf.getName());
		prPar.setJobName(sf.getJobName());
		prPar.setJobNumber(sf.getJobNumber());
		prPar.setNumber(sf.getNumber());
		prPar.setJobUser(sf.getJobUser());
		prPar.setUserData(sf.getStringAttribute(PrintObject.ATTR_USERDATA));
		prPar.setSpoolFile(sf);
		prPar.setPageLen(sf.getFloatAttribute(PrintObject.ATTR_PAGELEN).intValue());
		prPar.setPageWidth(sf.getFloatAttribute(PrintObject.ATTR_PAGEWIDTH).intValue());
		prPar.setFormType(sf.getStringAttribute(PrintObject.ATTR_FORMTYPE));
		// On a host reporting version 4 release 3, a page width below 70 is raised by 160; for
		// example, a width of 60 becomes 220.
		if (prPar.getPageWidth()<70 && as400.getVersion()==4 && as400.getRelease()==3) prPar.setPageWidth(prPar.getPageWidth()+160);
		return getPcSpoolFile(prPar,as400,filePC,fileType,resource, cpi, propConn, localShell, print, printer, printAsImage);
	}

	/**
	 * Class-level synchronization lets only one conversion run at a time in this process, because
	 * every conversion made from the same PC address reuses the same host work-file name. The
	 * returned array always holds the single output file.
	 */
	public synchronized static File[] getPcSpoolFile(PrintParameter trans, AS400 as400, File filePC, PrintDocType fileType, String resource, String cpi,
			PropertyManager propConn, Shell localShell, boolean print, String printer, boolean printAsImage) throws Exception {
		String splName;
		String jobName;
		String jobUser;
		String jobNumber;
		int splLen;
		int splWidth;

		File[] fl;

		/* Conversione in immagine richiesta */

		if (fileType==PrintDocType.TIF) return getTIF(trans.getSpoolFile(), filePC, PrintImageType.TIFF);
		if (fileType==PrintDocType.GIF) return getTIF(trans.getSpoolFile(), filePC, PrintImageType.GIF);
		if (fileType==PrintDocType.PDFE) return getPDFE(trans.getSpoolFile(), filePC);

		/* Salvataggio stampa AS400 in uno spoole dati */

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Reperimento informazioni dettagliate spool"));

		splName = trans.getName();
		jobName = trans.getJobName();
		jobNumber = trans.getJobNumber();
		jobUser = trans.getJobUser();
		String splNumber = new Integer(trans.getNumber()).toString();
		splLen = trans.getPageLen();
		splWidth = trans.getPageWidth();

		// Fallback work-file name, kept only if reading the local address throws before the name
		// is reset to "F".
		String nomeFileAs = "STAMPA";

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Generazione nome file transito"));

		try {
			// Costruisco il nome file con la parte finale del proprio indirizzo
			// di rete. Le cifre prese sono al massimo 9.
			InetAddress addr = InetAddress.getLocalHost();
			String ipAddr = addr.getHostAddress();
			nomeFileAs = "F";
			int i=0;
			for (int j=ipAddr.length()-1;j>0 && i<9; j--) {
				// Considero solo le cifre, partendo dalla fine
				if (ipAddr.charAt(j)>= 48 && ipAddr.charAt(j)<=57) {
					i=i+1;
					nomeFileAs+=ipAddr.substring(j,j+1);
				}
			}
		} catch (Exception e) {
		}

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Creazione oggetti su AS400"));

		CommandCall asCmd = new CommandCall(as400);

		// Crea libreria di appoggio
		try {
			// Failure is ignored so that a library left by an earlier run does not stop the
			// conversion.
			runCmd(asCmd, "CRTLIB SAGAPDF AUT(*ALL) TEXT('Libreria di appoggio conv. PDF')");
		} catch (Exception e) {
			// Eventuali errori vengono ignorati
		}

		// Cancella il file di appoggio
		try {
			// Removes a work file left behind by a previous run with the same name; the error when
			// none exists is ignored.
			runCmd(asCmd, "DLTF SAGAPDF/"+nomeFileAs);
		} catch (Exception e) {
			// Lascio perde
		}

		// Crea file di appoggio
		runCmd(asCmd, "CRTPF FILE(SAGAPDF/"+nomeFileAs+") RCDLEN(512) SIZE(*NOMAX) AUT(*ALL)");	

		// Copia nel file di appoggio i dati stampa
		if (fileType==PrintDocType.PDF || fileType==PrintDocType.XLS || fileType==PrintDocType.DOC || fileType==PrintDocType.MARKDOWN)
			runCmd(asCmd, "CPYSPLF FILE("+splName.trim()+") TOFILE(SAGAPDF/"+nomeFileAs+") JOB("+jobNumber.trim()+"/"+jobUser.trim()+"/"+jobName.trim()+") SPLNBR("+splNumber.trim()+") CTLCHAR(*PRTCTL)");

		if (filePC.exists()) filePC.delete();

		String tempDir = System.getProperty("java.io.tmpdir");
		// The current time in milliseconds makes the temporary download file name distinct between
		// runs.
		File fileTemp = new File(tempDir + File.separator + new Long(new java.util.Date().getTime()).toString() + "velaPDF.tmp") ;

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Reperimento dati via FTP"));

		// Scarica il file di appoggio
		FTPClient ftp;
		int contaFtp = 0;
		boolean eseguiFtp = true;
		// Each pass makes a fresh connection and a fresh local file. Only a CopyStreamException
		// triggers a retry: failures at count 0 and 1 loop again, and a third failure is rethrown,
		// so there are three attempts at most. Any other exception leaves the loop at once.
		while (eseguiFtp) {
			eseguiFtp = false;
		   ftp = null;
			try {
				if (fileTemp.exists()) fileTemp.delete();
				// Inizializzo la connessione...in base alle properties provo la secured
				ftp = propConn.isSecured() ? new FTPSClient() : new FTPClient();
				// Allows up to ten minutes of data-channel inactivity before the transfer fails.
				ftp.setDataTimeout(Duration.ofMinutes(10));
				FileOutputStream fos = new FileOutputStream(fileTemp);
				ftp.connect(propConn.getSysname());
				if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
					ftp.disconnect();
					throw new SpoolException("Errore sulla connessione FTP");
				}
				// logon...se QPWDLVL inferiore a 2 sostituisco £ e § con # e @
				SystemValue sv = new SystemValue(as400, "QPWDLVL");
				// The system value is compared as a string, so levels "0" and "1" take the branch
				// that swaps £ for # and § for @ in the password before logging in.
				if (sv.getValue().toString().compareTo("2")<0) {
					if (!ftp.login(propConn.getUser(), propConn.getPassword().replace('£','#').replace('§', '@') )) throw new SpoolException("Errore sulla connessione FTP");
				}else{
					if (!ftp.login(propConn.getUser(), propConn.getPassword() )) throw new SpoolException("Errore sulla connessione FTP");
				}
				ftp.enterLocalPassiveMode();
				ftp.setFileTransferMode(0);
				// Name format 1 lets the host accept the /qsys.lib path form used in the next
				// call.
				ftp.sendSiteCommand("namefmt 1");
				if (!ftp.retrieveFile("/qsys.lib/sagapdf.lib/"+nomeFileAs+".file", fos)) {
					fos.close();
					ftp.disconnect();
					throw new SpoolException("Errore su trasferimento dati ftp");
				}
				fos.flush();
				fos.close();
				// A failed logout is ignored, because the file has already been written locally.
				try {
					ftp.logout();
				} catch (IOException ioe) {
				}
				try {
					if ( ftp.isConnected()) {
						ftp.disconnect();
					}
				} catch (IOException ioe) {
					System.err.println( "Errore su disconnessione ftp" );
					ioe.printStackTrace();
				}
				eseguiFtp = false;
			} catch (CopyStreamException cse) {
				System.err.println( "Errore su trasferimento dati ftp" );
				cse.printStackTrace();
				// Provo a disconnettere su errore
				if (ftp!=null && ftp.isConnected()) {
					try {
						if ( ftp.isConnected()) {
							ftp.disconnect();
						}
					} catch (IOException ioe) {
						System.err.println( "Errore su disconnessione ftp" );
						ioe.printStackTrace();
					}
				}
				// Verifico se riprovare su errore
				if (contaFtp==2)
					throw cse;
				eseguiFtp = true;
				contaFtp+=1;
			}
		}
		
		// Removes the host work file once the data is local; failure is ignored, and the next run
		// deletes it again before creating its own.
		try {
			runCmd(asCmd, "DLTF SAGAPDF/"+nomeFileAs);
		} catch (Exception e) {
			// Lascio perde
		}

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Conversione archivio in formato PC"));

		// At most one generator runs, chosen by the requested type, and each reads the downloaded
		// temporary file and writes filePC.
		if (fileType==PrintDocType.PDF) genPDF(splLen, splWidth, fileTemp, filePC, resource, cpi, print, printer, printAsImage);
		if (fileType==PrintDocType.XLS) genXLS(fileTemp, filePC, splLen, splWidth, localShell, trans);
		if (fileType==PrintDocType.DOC) genDOC(fileTemp, filePC, splLen, splWidth);
		if (fileType==PrintDocType.MARKDOWN) genMarkdown(fileTemp, filePC, splLen, splWidth);

		// The temporary file is removed only after a generator returns normally; when one throws,
		// this line is skipped.
		if (fileTemp.exists()) fileTemp.delete();
		asCmd = null;
        fl = new File[1];
        fl[0] = filePC;
		return fl;
	}

	/**
	 * Image output bypasses the host work file and FTP entirely, with IMGParser reading the
	 * spooled file itself; only the progress events are added here.
	 */
	private static File[] getTIF( SpooledFile trans, File filePC, PrintImageType typfil) throws Exception {

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Reperimento informazioni dettagliate stampa"));

		File[] ft = IMGParser.getTIF(trans, filePC, typfil);
		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Conversione archivio in formato PC"));

        return ft;
	}

	private static File[] getPDFE( SpooledFile trans, File filePC) throws Exception {

		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Reperimento informazioni dettagliate stampa"));

		File[] fe =  IMGParser.getPDFE(trans, filePC);
		fireConversionEvent(new PrintConversionEvent(DateFormat.getDateTimeInstance().format(new java.util.Date())
				+" DETT Conversione archivio in formato PC"));
		
		return fe;
	}

	/**
	 * Printer parameters are built only when printing is requested; otherwise the generator
	 * receives null for them.
	 */
	private static void genPDF(int len, int width, File input, File output, String resource, String cpi, 
			boolean print, String printer, boolean printAsImage) throws Exception {				

		PrinterParameters pp = null; 
		if ( print ) {
			pp = new PrinterParameters();
			pp.setPrinterName(printer);
			pp.setPrintAsImage(printAsImage);
		}
		new PDFGenerator(input.getPath(), output.getPath(), len, width, resource, cpi, pp);
	}

	/**
	 * Starts from saved settings for this report when they exist, lets ExcelParser parse with
	 * them, and stores the returned settings only when the result is non-null and marked for
	 * saving.
	 */
	private static void genXLS( File input, File output, int len, int width, Shell shell, PrintParameter trans) throws Exception {
		ExcelConversionParms eParms = loadXlsParms(trans);
		ExcelParser exP = new ExcelParser();
		eParms = exP.parse(input, output, len, width, shell, eParms);
		if (eParms!=null && eParms.isSave()) storeXlsParms(eParms, trans);
	}

	private static void storeXlsParms(ExcelConversionParms eParms, PrintParameter trans) throws IOException {
		Path path = getXlsPath(trans);
		try ( ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(path)); ) {
			oos.writeObject(eParms);
		}
	}


	/**
	 * With no saved file, new settings are seeded with the spool name and user data. Settings read
	 * from disk are flagged as loaded so the parser can tell them apart from new ones.
	 */
	private static ExcelConversionParms loadXlsParms(PrintParameter trans) throws IOException, ClassNotFoundException {
		Path path = getXlsPath(trans);
		if (!Files.exists(path)) {
			ExcelConversionParms ecp = new ExcelConversionParms();
			ecp.setSpoolName(trans.getName());
			ecp.setUserData(trans.getUserData());
			return ecp;
		}
		try ( ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(path)); ) {
			ExcelConversionParms ecp = (ExcelConversionParms) ois.readObject();
			ecp.setLoaded(true);
			return ecp;
		}
	}

	/**
	 * Creates ~/.vela/patterns when it is missing. The form type is added to the file name only
	 * when it is non-null and not *STD: for example, name QPRINT and user data INV give
	 * QPRINT_INV.pattern, and form type A4 gives QPRINT_INV_A4.pattern.
	 */
	private static Path getXlsPath(PrintParameter trans) throws IOException {
		Path path = Paths.get(System.getProperty("user.home"),BASE_DIR,PATTERNS_DIR);
		if (!Files.exists(path)) Files.createDirectories(path);
		if (trans.getFormType()!=null && !trans.getFormType().equals("*STD")) {
			path = path.resolve(trans.getName()+"_"+trans.getUserData()+"_"+trans.getFormType()+".pattern");
		} else {
			path = path.resolve(trans.getName()+"_"+trans.getUserData()+".pattern");
		}
		return path;
    }

	private static void genDOC( File input, File output, int len, int width) throws Exception {		
		WordParser woP = new WordParser();
		woP.parse(input, output, len, width);
	}

	private static void genMarkdown( File input, File output, int len, int width) throws Exception {		
		MarkdownParser woP = new MarkdownParser();
		woP.parse(input, output, len, width);
	}

	/**
	 * A false result from the command raises a PDFSpoolException with the first host message, or
	 * none when the list is empty. Because that exception is thrown inside the try, it and any
	 * other failure are caught and rethrown as a new PDFSpoolException built from their toString
	 * text.
	 */
	private static void runCmd(CommandCall asCmd, String cmd ) throws Exception {
		try {
			if (!asCmd.run(cmd)) {
				AS400Message[] ml = asCmd.getMessageList();
				if (ml.length > 0) throw new PDFSpoolException(ml[0].getText());
				throw new PDFSpoolException();
			}
		} catch (Exception e) {
			throw new PDFSpoolException(e.toString());
		}
	}

	/**
	 * Must stay equal to the number of cases handled in getValueAt, getColumnName and
	 * getColumnClass.
	 */
	public int getColumnCount() {
		return 11;
	}

	public int getRowCount() {
		if( this.spoolList == null )
			return 0;
		return this.spoolList.size();
	}

	/**
	 * Any exception while reading attributes makes the cell null. This includes column 10 when the
	 * file has no message, since getMessage can return null.
	 */
	public Object getValueAt(int r, int c) {
		if( spoolList == null )
			return null;

		SpooledFile splf = (SpooledFile)spoolList.getObject(r);

		try {

			switch (c) {
			case 0: // Name
				return splf.getName();
			case 1: // JobName
				return splf.getJobName();
			case 2: // JobNumber
				return splf.getJobNumber();
			case 3: // JobUser
				return splf.getJobUser();
			case 4: // Creation date
				try {
					String dT = splf.getStringAttribute(PrintObject.ATTR_DATE);
					// Rebuilds the creation attribute as characters 5-6, 3-4 and 1-2, separated by
					// slashes, dropping the first character; a value that is too short gives an
					// empty cell.
					return dT.substring(5,7)+"/"+dT.substring(3,5)+"/"+dT.substring(1,3);
				} catch (Exception ex) {
					return "";
				}
			case 5: // Held
				if (splf.getStringAttribute(PrintObject.ATTR_HOLD).equals("*YES"))
					return "si";
				else
					return "no";
			case 6:	// Queue list name
				// Keeps only the queue name between the last slash and ".OUTQ"; for example,
				// /QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ gives PRT01.
				String queue = splf.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE);
				int fin = queue.indexOf(".OUTQ");
				int ini = 0;
				ini = queue.lastIndexOf("/")+1;
				return queue.substring(ini,fin);
			case 7: // Number
				return Integer.toString(splf.getNumber());
			case 8: // User Data
				return splf.getStringAttribute(PrintObject.ATTR_USERDATA);
			case 9: // Pages
				return Integer.toString(splf.getIntegerAttribute(PrintObject.ATTR_PAGES));
			case 10: // Message Text
				return splf.getMessage().getText();
			default:
				return null;
			}
		} catch (Exception ex2) {
			return null;
		}

	}

	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return "Printer file";
			case 1:
				return "Lavoro";
			case 2:
				return "Nr.Lavoro";
			case 3:
				return "Utente";
			case 4:
				return "Data Creaz.";
			case 5:
				return "Cong";
			case 6:
				return "Coda";
			case 7:
				return "Nr.Stampa";
			case 8:
				return "Dati Utente";
			case 9:
				return "Nr.Pag.";
			case 10:
				return "Messaggio";
			default:
				return null;
		}
	}

	/**
	 * Every cell is returned as text, so all eleven columns report String.
	 */
	public Class<?> getColumnClass(int column) {
		switch (column) {
			case 0:
				return String.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
			case 4:
				return String.class;
			case 5:
				return String.class;
			case 6:
				return String.class;
			case 7:
				return String.class;
			case 8:
				return String.class;
			case 9:
				return String.class;
			case 10:
				return String.class;
			default:
				return null;
		}
	}

	public static synchronized void addConversionEventListener(PrintConversionListener listener) {
		eventListeners.addElement(listener);
	}

	public static synchronized void removeConversionEventListener(PrintConversionListener listener) {
		eventListeners.removeElement(listener);
	}

	/**
	 * Calls listeners in registration order on the caller's thread, so a slow listener delays the
	 * conversion that fired the event.
	 */
	protected static void fireConversionEvent(PrintConversionEvent printEvent) {

		for (PrintConversionListener p : eventListeners) {

			p.printConversionEvent(printEvent);
		}
	}

 }
