/*
 * Loads connection, license, port, save and print settings from a .properties file in a ".vela"
 * folder, under the user's home or the working directory. loadProperty picks the file, parses it
 * into fields, and fills in defaults when values are missing or bad. When an edit is needed it
 * hands the map to saveProperties, which shows the SWT editor, writes the file and re-reads every
 * field. The chosen file name is kept in a static field shared by all instances, so later loads
 * skip the choice. Getters return the values last read.
 */
package com.pelladex.common.business;

import com.pelladex.common.SWTUI.PropertyChoiceSWTUI;
import com.pelladex.common.SWTUI.PropertySWTUI;
import com.pelladex.common.exceptions.PropertyException;
import com.pelladex.common.security.TextEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.eclipse.swt.widgets.Shell;

public class PropertyManager {

	
	private String description=null;
	private String user=null;
	private String password=null;
	private String sysname=null;
	private String curlib=null;
	private boolean secured=false;
	private String key=null;
	private String keyPrint=null;
	private int port=0;
	private int printPort=0;
	private int mailTimeout=0;
	
	private boolean serverShare=false;
	/**
	 * Parent shell for the choice and edit dialogs. A headLess load never opens either dialog.
	 */
	private Shell shell=null;

	private String savePath=null;
	private int savePort=0;
	private int saveDays=0;	
	private String saveStart=null;
	private String saveEnd=null;
	private String velaServer=null;
	private int velaServerPort=0;
	private String jdbcConnectionString=null;
	private String fileName=null;
	private String signature = null;

	
	private String velaPSName=null;
	private boolean printAsImage = false;
	private boolean honorDsn = false;
	private int retryNbr=0;
	private int retryTime=0;
	
	private int rdbmsType=0;
	/**
	 * Codes stored under RDBMS.type and returned by getRDBMSType. The default written is 0,
	 * HSQLDB.
	 */
	public final static int HSQLDB=0;
	public final static int H2DB=1;
	public final static int DB2=2;

	/**
	 * Because this is static, once any instance picks or saves a file, every later loadProperty in
	 * the process reuses that name without listing or asking.
	 */
	private static String lastFileName = null; // if save a property file, save file name
	
	
	public PropertyManager(Shell shell){
		super();
		this.shell=shell;
	}
	public int getSaveDays() {
		return saveDays;
	}
	public String getSavePath() {
		return savePath;
	}
	public int getSavePort() {
		return savePort;
	}
	public void loadProperty(boolean forceEdit){
		loadProperty(forceEdit, false, false);
	}
	/**
	 * forceEdit opens the editor even when the file is valid. headLess never shows a dialog: it
	 * throws when no usable file exists or the file is invalid, and it returns without saving.
	 * localVela uses the working directory instead of the home folder.
	 */
	public synchronized void loadProperty(boolean forceEdit, boolean headLess, boolean localVela){
		try{
			String propertyPath = System.getProperty("user.home") + File.separator + ".vela";
			if(localVela) {
				// The canonical path of new File("") is the process's working directory.
				File curDirectory = new File ("");  
				propertyPath = curDirectory.getCanonicalPath() + File.separator + ".vela";			
			}
			File propertyDir = new File(propertyPath);
			
			// Only .properties files that load and contain file.description count, and unreadable
			// ones are skipped silently. A missing folder gives null, which is handled like an
			// empty list.
			File[] fileList = propertyDir.isDirectory() ? propertyDir.listFiles (new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
			    	if (!name.endsWith(".properties"))
			    		return false;
			    	try {
			    		Properties prop = new Properties();
			    		prop.load(new FileInputStream(dir.getPath() + File.separator +name));
			    		if (prop.containsKey("file.description"))
			    			return true;
			    	}
			    	catch (Exception e) {}
					return false;
				}
			}) : null;		
			
			// update fileName
			if (lastFileName != null) {
				// Using lastSaved file name
				fileName = lastFileName;
			}
			else {
				// With several files, headLess takes whichever one listFiles returns first, and
				// that order is unspecified. Interactive use opens the chooser instead.
				if (fileList!=null && fileList.length!=0 && (fileList.length==1 || headLess)) {
					fileName = fileList[0].getName();
					lastFileName = fileName;
				}
				else if (fileList!=null && fileList.length>1) {
					PropertyChoiceSWTUI choice= new PropertyChoiceSWTUI(fileList, shell);
					File f = choice.open();
					// A cancelled choice creates a new timestamp-named file such as
					// "1000.properties". It is not remembered here, only later when saveProperties
					// writes it.
					if(f == null)
						fileName = Long.toString(new Date().getTime()) + ".properties";
					else {
						fileName = f.getName();
						lastFileName = fileName;
					}
				}
				else if (headLess)
					throw new PropertyException("Archivio proprietà non trovato in: " + propertyPath);
				else {
					// With no file at all, interactive use starts a default-named file, and the
					// missing-file branch below fills it with defaults.
					fileName = "WebfacingTool.properties";
					lastFileName = fileName;
				}
			}
				
			Properties prop = new Properties();
			File fileProperty=new File(propertyPath + File.separator + fileName);
			if (fileProperty.exists()) {
				prop.load(new FileInputStream(propertyPath + File.separator + fileName));
				try{
					//assegno a variabili java tutti i valori letti
					sysname=prop.getProperty("Iseries.name");
					user=prop.getProperty("Iseries.user");
					// Anything decode throws lands in the catch below, just as a missing required
					// key does.
					password=TextEncoder.decode(prop.getProperty("Iseries.password"));
					curlib=prop.getProperty("Iseries.curlib");
					// Iseries.secured is neither required nor given a default, and Boolean.valueOf
					// of a missing value is false.
					secured=Boolean.valueOf(prop.getProperty("Iseries.secured")).booleanValue();
					key=prop.getProperty("serial.number");
					keyPrint=prop.getProperty("serialPrint.number");
					
					// new Integer on a missing or non-numeric value throws NumberFormatException,
					// which also routes to the defaults branch.
					port=(new Integer(prop.getProperty("port.number"))).intValue();            	
					printPort=(new Integer(prop.getProperty("printPort.number"))).intValue();
					//print retry
					String pNbr = prop.getProperty("print.retryNbr");					
					// The retry settings are optional and fall back to 3 and 30 when absent.
					retryNbr= pNbr!=null ? (new Integer(pNbr)).intValue() : 3;
					String pTime= prop.getProperty("print.retryTime");
					retryTime= pTime!=null ? (new Integer(pTime)).intValue() : 30;
					
					// signature
					String sign=prop.getProperty("print.signature");
					signature = sign!= null ? sign :new String();					
					mailTimeout=(new Integer(prop.getProperty("mail.timeout"))).intValue();
					serverShare=Boolean.valueOf(prop.getProperty("server.share")).booleanValue();

					//save property
					savePort=(new Integer(prop.getProperty("savePort.number"))).intValue();
					savePath=prop.getProperty("savePath.path");			
					saveStart=prop.getProperty("saveStart.command");
					saveEnd=prop.getProperty("saveEnd.command");
					// Property ambiente arricchimento
					velaServer = prop.getProperty("vela.server");
					if (velaServer == null) {
						// nessuna proprietà vela.server trovata, mette default 127.0.0.1
						velaServer = "127.0.0.1";
						// Written back into prop so that the editor and the saved file show the
						// default.
						prop.setProperty("vela.server", velaServer);
					}
					velaPSName = prop.getProperty("print.psname");
					if (velaPSName == null)
						velaPSName = "";
					velaServerPort=(new Integer(prop.getProperty("vela.serverPort"))).intValue();
					// Connessione DB		
					jdbcConnectionString=prop.getProperty("JDBC.connectionString");
					rdbmsType=(new Integer(prop.getProperty("RDBMS.type"))).intValue();				
					//cancellazione autom dei files see
					saveDays=(new Integer(prop.getProperty("saveDays.number"))).intValue();
					// Printing as image
					String printAsImageAttr = prop.getProperty("print.printAsImage");
					if (printAsImageAttr != null)
						printAsImage=Boolean.parseBoolean(printAsImageAttr);
					else
						printAsImage = false;
					// Honor DSNAME if found
					String honorDsnAttr = prop.getProperty("print.honorDsn");
					if (honorDsnAttr != null)
						honorDsn=Boolean.parseBoolean(honorDsnAttr);
					else
						honorDsn = false;				
					
					// Validation
					description = prop.getProperty("file.description");
					// These are the required string keys. The flags and optional print values are
					// not checked, and a bad numeric key has already thrown above.
					if (sysname==null || user==null || password == null || curlib==null ||
							key==null || keyPrint==null || savePath==null || saveStart==null || saveEnd==null || jdbcConnectionString==null
							|| description==null)
						throw new Exception("");
					
					// do not continue if just checking conf.
					if (!forceEdit) {
						// With a valid file and no forced edit, the fields are set and no dialog
						// or save happens.
						return;
					}
					
				}		
				catch(Exception e){
					// Headless callers get the parse or validation error itself instead of the
					// editor.
					if (headLess)
						throw e;
					// Snapshot of what the file held, taken before the defaults overwrite it, so
					// keepLoadedValues can restore the usable entries.
					Properties loaded = (Properties) prop.clone();
					//valori predefiniti
					prop.setProperty("file.description","");
					prop.setProperty("Iseries.name","");
					prop.setProperty("Iseries.user","");
					prop.setProperty("Iseries.password","");
					prop.setProperty("Iseries.curlib","");
					prop.setProperty("serial.number","");
					prop.setProperty("mail.timeout","0");
					
					prop.setProperty("serialPrint.number","null");
					prop.setProperty("port.number","21000");
					prop.setProperty("printPort.number","21001");
					prop.setProperty("savePort.number","21003");
					prop.setProperty("saveDays.number","7");
					prop.setProperty("savePath.path","");
					prop.setProperty("saveStart.command","");
					prop.setProperty("saveEnd.command","");
					prop.setProperty("server.share","false");
					prop.setProperty("JDBC.connectionString","");
					prop.setProperty("RDBMS.type","0");
					prop.setProperty("vela.server","127.0.0.1");
					prop.setProperty("vela.serverPort","9080");
					prop.setProperty("print.retryNbr","3");
					prop.setProperty("print.retryTime","30");
					prop.setProperty("print.signature","");
					prop.setProperty("print.psname","");
					prop.setProperty("print.printAsImage","false");
					prop.setProperty("print.honorDsn","false");
					// Defaults survive only where the file's value was missing or unusable, and a
					// stored password that no longer decodes is blanked.
					keepLoadedValues(loaded, prop);
					// una password non decodificabile torna vuota
					try { TextEncoder.decode(prop.getProperty("Iseries.password")); }
					catch (IllegalArgumentException iae) { prop.setProperty("Iseries.password", ""); }
				}
			}
			else{
				//valori predefiniti
				prop.setProperty("file.description","");
				// Reached when the chosen or remembered file does not exist, for example a new
				// timestamp or default name. Only defaults are used, and the fields stay unset
				// until saveProperties reads them back.
				prop.setProperty("Iseries.name","");
				prop.setProperty("Iseries.user","");
				prop.setProperty("Iseries.password","");
				prop.setProperty("Iseries.curlib","");
				prop.setProperty("serial.number","");
				prop.setProperty("mail.timeout","0");
				prop.setProperty("serialPrint.number","null");
				prop.setProperty("printPort.number","21001");
				prop.setProperty("port.number","21000");
				prop.setProperty("server.share","false");
				prop.setProperty("savePort.number","21003");
				prop.setProperty("saveDays.number","7");
				prop.setProperty("savePath.path","");
				prop.setProperty("saveStart.command","");
				prop.setProperty("saveEnd.command","");
				prop.setProperty("JDBC.connectionString","");
				prop.setProperty("RDBMS.type","0");
				prop.setProperty("vela.server","127.0.0.1");
				prop.setProperty("vela.serverPort","9080");
				prop.setProperty("print.retryNbr","3");
				prop.setProperty("print.retryTime","30");
				prop.setProperty("print.signature","");
				prop.setProperty("print.psname","");
				prop.setProperty("print.printAsImage","false");
				prop.setProperty("print.honorDsn","false");
			}
			
			// do not continue if just checking conf.
			if (headLess) return;
			
			// Every interactive load that did not return early ends here, so the editor is shown
			// and its result is written.
			saveProperties(propertyPath, prop);			
		}
		catch(Throwable t){
			// IOException and PropertyException leave through sneakyThrow without a throws clause.
			throw sneakyThrow(t);
		}
	}
	/**
	 * For each loaded key: if the default is not an integer or there is none (parseInt(null) also
	 * throws NumberFormatException), the loaded text wins. If the default is an integer, the
	 * loaded text wins only when it parses. For example, a loaded port.number of "abc" stays
	 * 21000, "22000" replaces it, and savePath.path "/x" is kept. Keys found only in the file are
	 * carried over as well.
	 */
	private static void keepLoadedValues(Properties loaded, Properties prop) {
		for (String name : loaded.stringPropertyNames()) {
			String value = loaded.getProperty(name);
			try {
				Integer.parseInt(prop.getProperty(name));
			} catch (NumberFormatException e) {
				// non-numeric or no default: keep loaded value
				prop.setProperty(name, value);
				continue;
			}
			try {
				Integer.parseInt(value);
				prop.setProperty(name, value);
			} catch (NumberFormatException e) {
				// keep numeric default
			}
		}
	}
	/**
	 * Uses the same filter as loadProperty and returns null when pathName is not a directory.
	 */
	private File[] listPropertyFiles(String pathName) {
		File propertyDir = new File(pathName);
		File[] fileList = propertyDir.isDirectory() ? propertyDir.listFiles (new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
		    	if (!name.endsWith(".properties"))
		    		return false;
		    	try {
		    		Properties prop = new Properties();
		    		prop.load(new FileInputStream(dir.getPath() + File.separator +name));
		    		if (prop.containsKey("file.description"))
		    			return true;
		    	}
		    	catch (Exception e) {}
				return false;
			}
		}) : null;		
		return fileList;
	}
	private void saveProperties(String propertyPath, Properties prop)
			throws IOException {
		File propertyDir = new File (propertyPath);
		if (!propertyDir.exists()) //Create the Dir Property
			propertyDir.mkdirs();

		// The editor works on prop directly. A non-null return is a new file name chosen in it;
		// otherwise the current fileName is kept.
		PropertySWTUI ui=new PropertySWTUI(prop, shell);
		String newFile = ui.open();
		if (newFile != null)
			fileName = newFile;
		prop.store(new FileOutputStream(propertyPath + File.separator + fileName), null);
		// Recording the name makes later loads in this process reuse the file just written.
		lastFileName = fileName;
		description = prop.getProperty("file.description");
		// Fields are re-read from the edited map so that the getters match the stored file. The
		// numeric parses expect each of those keys to hold an integer.
		sysname=prop.getProperty("Iseries.name");
		user=prop.getProperty("Iseries.user");
		password=TextEncoder.decode(prop.getProperty("Iseries.password"));
		curlib=prop.getProperty("Iseries.curlib");
		secured=Boolean.valueOf(prop.getProperty("Iseries.secured")).booleanValue();
		key=prop.getProperty("serial.number");
		keyPrint=prop.getProperty("serialPrint.number");
		port=(new Integer(prop.getProperty("port.number"))).intValue();
		
		printPort=(new Integer(prop.getProperty("printPort.number"))).intValue();
		mailTimeout=(new Integer(prop.getProperty("mail.timeout"))).intValue();
		serverShare=Boolean.valueOf(prop.getProperty("server.share")).booleanValue();
		//save property
		savePort=(new Integer(prop.getProperty("savePort.number"))).intValue();
		savePath=prop.getProperty("savePath.path");			
		saveStart=prop.getProperty("saveStart.command");
		saveEnd=prop.getProperty("saveEnd.command");
		saveDays=(new Integer(prop.getProperty("saveDays.number"))).intValue();
		jdbcConnectionString=prop.getProperty("JDBC.connectionString");
		rdbmsType=(new Integer(prop.getProperty("RDBMS.type"))).intValue();
		velaServer=prop.getProperty("vela.server");
		velaServerPort=(new Integer(prop.getProperty("vela.serverPort"))).intValue();
		retryNbr = (new Integer(prop.getProperty("print.retryNbr"))).intValue();
		retryTime =(new Integer(prop.getProperty("print.retryTime"))).intValue();
		signature = prop.getProperty("print.signature");
		velaPSName = prop.getProperty("print.psname");
		// Printing as image
		String printAsImageAttr = prop.getProperty("print.printAsImage");
		if (printAsImageAttr != null)
			printAsImage=Boolean.parseBoolean(printAsImageAttr);
		else
			printAsImage = false;
		// Honor DSNAME if found
		String honorDsnAttr = prop.getProperty("print.honorDsn");
		if (honorDsnAttr != null)
			honorDsn=Boolean.parseBoolean(honorDsnAttr);
		else
			honorDsn = false;
	}
	public String getCurlib(){
		return curlib;
	}
	public boolean isSecured(){
		return secured;
	}
	public boolean isServer(){
		return serverShare;
	}
	public String getKey(){
		return key;
	}
	public String getKeyPrint(){
		return keyPrint;
	}
	public String getPassword(){
		return password;
	}
	public int getPort(){
		return port;
	}
	public String getDescription(){
		return description;
	}
	public int getPrintPort(){
		return printPort;
	}
	public String getSysname(){
		return sysname;
	}
	public String getUser(){
		return user;
	}
	public String getSaveEnd() {
		return saveEnd;
	}
	public String getSaveStart() {
		return saveStart;
	}
	
	public String getJDBCConnectionString(){
		return jdbcConnectionString;
	}
	public int getRDBMSType(){
		return rdbmsType;
	}
	public int getMailTimeout(){
		return mailTimeout;
	}
	public String getVelaServer(){
		return velaServer;
	}
	public int getVelaServerPort(){
		return velaServerPort;
	}
	public String getSignature() {
		return signature;
	}
	public int getRetryNbr() {
		return retryNbr;
	}
	public int getRetryTime() {
		return retryTime;
	}
	public String getVelaPSName() {
		return velaPSName;
	}
	public boolean isPrintAsImage() {
		return printAsImage;
	}
	public void setPrintAsImage(boolean printAsImage) {
		this.printAsImage = printAsImage;
	}
	public boolean isHonorDsn() {
		return honorDsn;
	}
	public void setHonorDsn(boolean honorDsn) {
		this.honorDsn = honorDsn;
	}

	/**
	 * Same unchecked rethrow as in KManager: the cast lets a checked Throwable leave without a
	 * throws clause.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
