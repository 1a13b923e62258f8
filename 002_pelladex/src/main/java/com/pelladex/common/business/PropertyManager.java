package com.pelladex.common.business;

import com.pelladex.common.SWTUI.PropertyChoiceSWTUI;
import com.pelladex.common.SWTUI.PropertySWTUI;
import com.pelladex.common.exceptions.PropertyException;
import com.pelladex.common.security.TextEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Properties;

import org.eclipse.swt.widgets.Shell;

public class PropertyManager 
{
	private String description = null;
	private String user = null;
	private String password = null;
	private String sysname = null;
	private String curlib = null;
	private boolean secured;
	private String key = null;
	private String keyPrint = null;
	private int port = 0;
	private int printPort = 0;
	private int mailTimeout = 0;
	private boolean isServer = false;
	private Shell shellParent = null;
	private String savePath = null;
	private int savePort = 0;
	private int saveDays = 0;
	private String saveStart = null;
	private String saveEnd = null;
	private String velaServer = null;
	private int velaServerPort = 0;
	private String JDBCConnectionString = null;
	private String propertyFile = null;
	private String signature = null;
	private String velaPSName = null;
	private boolean printAsImage = false;
	private boolean honorDsn = false;
	
	private int retryNbr = 0;
	private int retryTime = 0;
	private int RDBMSType = 0;
	/**
	 * Allowed values of RDBMS.type. The repair defaults use 0.
	 */
	public static final int HSQLDB = 0;
	public static final int H2DB = 1;
	public static final int DB2 = 2;
	/**
	 * Static, so every instance shares it. Once a file is chosen, later loads skip file discovery
	 * and the chooser dialog.
	 */
	private static String lastPropertyFile = null;
	
	public PropertyManager(Shell shellParent)
	{
		this.shellParent = shellParent;
	}

	/**
	 * A loaded value is refused only when the default parses as an integer and the loaded value
	 * does not. For example, default "21000" with loaded "abc" gives false, while default ""
	 * accepts anything.
	 */
	private static boolean isValidValue(String defaultValue, String value)
	{
		if(defaultValue == null || value == null)
			return true;
		try { Integer.parseInt(defaultValue); } catch(NumberFormatException e) { return true; }
		try { Integer.parseInt(value); return true; } catch(NumberFormatException e) { return false; }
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
	

	public void loadProperty(boolean forza) throws Exception
	{
		loadProperty(forza, false, false);
	}

	public synchronized void loadProperty(boolean forza, boolean batch, boolean service) throws Exception
	{
		String homeDir = System.getProperty("user.home") + File.separator + ".vela";		
		if(service){
			// In service mode the .vela folder is resolved against the current working directory
			// instead of the user's home.
			File f = new File("");
			homeDir = f.getCanonicalPath() + File.separator + ".vela";
		}
		File[] fProp = getFilesProperties(homeDir);
		if(lastPropertyFile != null)
		{
			propertyFile = lastPropertyFile;
		}
		else if(fProp == null || fProp.length == 0) // solo per non ancora utilizzato in questa macchina da nessun utente
		{
			if(batch)
			{
				throw new PropertyException("Archivio proprietà non trovato in: " + homeDir);
			}
			
			propertyFile = "WebfacingTool.properties"; // propertyFile è il nome di default
			lastPropertyFile = propertyFile; // per le successive
		}
		else if(fProp.length == 1 || batch)
		{
			// In batch mode with several candidates, the first entry from listFiles is taken.
			// listFiles gives no ordering guarantee.
			propertyFile = fProp[0].getName(); // in batch si usa il primo file trovato
			lastPropertyFile = propertyFile; // per le successive
		}
		else if(fProp.length > 1)
		{
			PropertyChoiceSWTUI pc = new PropertyChoiceSWTUI(fProp, shellParent);
			File f = pc.open();
			// If the chooser is cancelled, a new file named after the current epoch milliseconds
			// is used. It is not recorded in lastPropertyFile until propertyChanger stores it.
			if(f == null)
				propertyFile = Long.toString(new Date().getTime()) + ".properties";
			else
			{
				propertyFile = f.getName();
				lastPropertyFile = propertyFile;
			}
		}
		
		Properties pr = new Properties();
		if(new File(homeDir + File.separator + propertyFile).exists())
		{
			pr.load(new FileInputStream(homeDir + File.separator + propertyFile));
		
			try 
			{
				sysname = pr.getProperty("Iseries.name");
				user = pr.getProperty("Iseries.user");
				password = TextEncoder.decode(pr.getProperty("Iseries.password"));
				curlib = pr.getProperty("Iseries.curlib");
				secured = Boolean.valueOf(pr.getProperty("Iseries.secured")).booleanValue();
				key = pr.getProperty("serial.number");
				keyPrint = pr.getProperty("serialPrint.number");
				// A missing or non-numeric value throws NumberFormatException, which sends the
				// file to the repair branch.
				port = new Integer(pr.getProperty("port.number")).intValue();
				printPort = new Integer(pr.getProperty("printPort.number")).intValue();
				String tmp = pr.getProperty("print.retryNbr");
				// Absent retry settings default to 3 attempts and 30, matching the defaults
				// written when repairing.
				retryNbr = tmp == null ? 3 : new Integer(tmp).intValue();
				tmp = pr.getProperty("print.retryTime");
				retryTime = tmp == null ? 30 : new Integer(tmp).intValue();
				
				tmp = pr.getProperty("print.signature");
				signature = tmp == null ? new String() : tmp;
				  
				mailTimeout = new Integer(pr.getProperty("mail.timeout")).intValue();
				isServer = Boolean.valueOf(pr.getProperty("server.share")).booleanValue();
				savePort = new Integer(pr.getProperty("savePort.number")).intValue();
				savePath = pr.getProperty("savePath.path");
				saveStart = pr.getProperty("saveStart.command");
				saveEnd = pr.getProperty("saveEnd.command");
				velaServer = pr.getProperty("vela.server");
				if(velaServer == null)
				{
					velaServer = "127.0.0.1";
					
					// This value is written back into pr, but it reaches disk only if
					// propertyChanger runs.
					pr.setProperty("vela.server", velaServer);
				}
				velaPSName = pr.getProperty("print.psname");
				if(velaPSName == null)
					velaPSName = "";
				velaServerPort  = new Integer(pr.getProperty("vela.serverPort")).intValue();
				JDBCConnectionString = pr.getProperty("JDBC.connectionString");
				RDBMSType = new Integer(pr.getProperty("RDBMS.type")).intValue();
				saveDays = new Integer(pr.getProperty("saveDays.number")).intValue();
				tmp = pr.getProperty("print.printAsImage");
				if(tmp != null)
				{
					printAsImage = Boolean.parseBoolean(tmp);
				}
				else
				{
					printAsImage = false;
				}
				tmp = pr.getProperty("print.honorDsn");
				if(tmp != null)
				{
					honorDsn = Boolean.parseBoolean(tmp);
				}
				else
				{
					honorDsn = false;
				}
				description = pr.getProperty("file.description");
				
				// An incomplete file is thrown into the catch below, the same path as an
				// unparsable number. There it is either rejected (batch) or repaired with defaults
				// and shown in the dialog.
				if(sysname == null || user == null || password == null ||
					curlib == null || key == null ||
					keyPrint == null||savePath == null ||
					saveStart == null ||  saveEnd == null ||
					JDBCConnectionString == null || description == null ) throw new Exception("");
					
				// With forza false, a complete file returns here without the dialog. With forza
				// true, the code falls through to propertyChanger.
				if(forza == false) return;
			}
			catch(Exception e){ // se è una nuova proprietà col file parziale
				if(batch)
				{
					throw new PropertyException("Archivio proprietà non valido: " + homeDir + File.separator + propertyFile);
				}
				// The clone must be taken before the defaults overwrite pr. Loaded keys are then
				// copied back over the defaults, except numeric ones that fail isValidValue.
				Properties loaded = (Properties) pr.clone(); // i valori letti validi restano
				pr.setProperty("file.description", "");
				pr.setProperty("Iseries.name", "");
				pr.setProperty("Iseries.user", "");
				pr.setProperty("Iseries.password", "");
				pr.setProperty("Iseries.curlib", "");
				pr.setProperty("Iseries.secured", "false");
				pr.setProperty("serial.number", "");
				pr.setProperty("mail.timeout","0");
				pr.setProperty("serialPrint.number", "null");
				pr.setProperty("port.number", "21000");
				pr.setProperty("printPort.number", "21001");
				pr.setProperty("savePort.number", "21003");
				pr.setProperty("saveDays.number", "7");
				pr.setProperty("savePath.path", "");
				pr.setProperty("saveStart.command", "");
				pr.setProperty("saveEnd.command", "");
				pr.setProperty("server.share", "false");
				pr.setProperty("JDBC.connectionString", "");
				pr.setProperty("RDBMS.type", "0");
				pr.setProperty("vela.server", "127.0.0.1");
				pr.setProperty("vela.serverPort", "9080");
				pr.setProperty("print.retryNbr", "3");
				pr.setProperty("print.retryTime", "30");
				pr.setProperty("print.signature", "");
				pr.setProperty("print.psname", "");
				pr.setProperty("print.printAsImage", "false");
				pr.setProperty("print.honorDsn", "false");
				for(String k : loaded.stringPropertyNames())
				{
					if(isValidValue(pr.getProperty(k), loaded.getProperty(k)))
						pr.setProperty(k, loaded.getProperty(k));
				}
				// una password non decodificabile torna vuota
				try { TextEncoder.decode(pr.getProperty("Iseries.password")); }
				catch(IllegalArgumentException iae) { pr.setProperty("Iseries.password", ""); }
			}
		}
		else
		{
			pr.setProperty("file.description", "");
			pr.setProperty("Iseries.name", "");
			pr.setProperty("Iseries.user", "");
			pr.setProperty("Iseries.password", "");
			pr.setProperty("Iseries.curlib", "");
			pr.setProperty("Iseries.secured", "false");
			pr.setProperty("serial.number", "");
			pr.setProperty("mail.timeout","0");
			pr.setProperty("serialPrint.number", "null"); 
			pr.setProperty("printPort.number", "21001"); 
			pr.setProperty("port.number", "21000"); 
			pr.setProperty("server.share", "false");
			pr.setProperty("savePort.number", "21003"); 
			pr.setProperty("saveDays.number", "7"); 
			pr.setProperty("savePath.path", ""); 
			pr.setProperty("saveStart.command", ""); 
			pr.setProperty("saveEnd.command", ""); 
			pr.setProperty("JDBC.connectionString", "");
			pr.setProperty("RDBMS.type", "0");
			pr.setProperty("vela.server", "127.0.0.1");
			pr.setProperty("vela.serverPort", "9080");
			pr.setProperty("print.retryNbr", "3");
			pr.setProperty("print.retryTime", "30");
			pr.setProperty("print.signature", "");
			pr.setProperty("print.psname", "");
			pr.setProperty("print.printAsImage", "false");
			pr.setProperty("print.honorDsn", "false");
		}
		
		// Batch callers never see a dialog. Incomplete or missing files have already thrown
		// PropertyException above.
		if(batch) return;
		// entro qui se la proprietà è parziale, se forza=true o se il file non esiste ancora.
		propertyChanger(homeDir,pr);
	}

	private File[] getFilesProperties(String path) 
	{
		File f = new File(path);
		
		// Returns null when the folder does not exist. The caller treats that like an empty
		// folder.
		if(! f.isDirectory())
			return null;
		
		FilenameFilter fi = new FilenameFilter()
		{
			public boolean accept(File f, String fName) 
			{
				if(! fName.endsWith(".properties"))
					return false;
				
				try 
				{
					Properties p = new Properties();
					p.load(new FileInputStream(f.getPath() + File.separator + fName));
					// Only .properties files that contain file.description are offered. Unreadable
					// files are left out without error.
					return p.containsKey("file.description");
				} 
				catch (Exception e) 
				{
					return false;
				}
			}
		};
		
		return f.listFiles(fi);
	}

	private void propertyChanger(String homeDir, Properties pr) throws Exception
	{
		File f;
		f = new File(homeDir);
		// The folder must exist before pr.store writes the file into it.
		if (!f.exists())
			f.mkdirs();

		PropertySWTUI pu = new PropertySWTUI(pr, shellParent);
		String pf = pu.open();
		// A null result from the dialog keeps the current file name.
		if(pf != null)
			propertyFile = pf;
		// memorizzo property e carico dati
		pr.store(new FileOutputStream(homeDir + File.separator + propertyFile), null);
		// Remembered only after a successful store, so later loads reuse the saved file.
		lastPropertyFile = propertyFile;
		description = pr.getProperty("file.description");
		sysname = pr.getProperty("Iseries.name");
		user = pr.getProperty("Iseries.user");
		// The password is stored encoded and decoded here. A value TextEncoder cannot decode
		// throws out of this method.
		password = TextEncoder.decode(pr.getProperty("Iseries.password"));
		curlib = pr.getProperty("Iseries.curlib");
		secured = Boolean.valueOf(pr.getProperty("Iseries.secured")).booleanValue();
		key = pr.getProperty("serial.number");
		keyPrint = pr.getProperty("serialPrint.number");
		port = new Integer(pr.getProperty("port.number")).intValue();
		printPort = new Integer(pr.getProperty("printPort.number")).intValue();
		mailTimeout = new Integer(pr.getProperty("mail.timeout")).intValue();
		isServer = Boolean.valueOf(pr.getProperty("server.share")).booleanValue();
		savePort = new Integer(pr.getProperty("savePort.number")).intValue();
		savePath = pr.getProperty("savePath.path");
		saveStart = pr.getProperty("saveStart.command");
		saveEnd = pr.getProperty("saveEnd.command");
		saveDays = new Integer(pr.getProperty("saveDays.number")).intValue();
		JDBCConnectionString = pr.getProperty("JDBC.connectionString");
		RDBMSType = new Integer(pr.getProperty("RDBMS.type")).intValue();
		velaServer = pr.getProperty("vela.server");
		velaServerPort  = new Integer(pr.getProperty("vela.serverPort")).intValue();
		// No fallback here: pr always carries these keys by this point, from the file or from the
		// defaults.
		retryNbr = new Integer(pr.getProperty("print.retryNbr")).intValue();
		retryTime = new Integer(pr.getProperty("print.retryTime")).intValue();
		signature = pr.getProperty("print.signature");
		velaPSName = pr.getProperty("print.psname");
		String tmp = pr.getProperty("print.printAsImage");
		if(tmp != null)
		{
			printAsImage = Boolean.parseBoolean(tmp);
		}
		else
		{
			printAsImage = false;
		}
		tmp = pr.getProperty("print.honorDsn");
		if(tmp != null)
		{
			honorDsn = Boolean.parseBoolean(tmp);
		}
		else
		{
			honorDsn = false;
		}
	}

	public String getCurlib() 
	{
		return curlib;
	}

	public boolean isServer() 
	{
		return isServer;
	}

	public String getKey() 
	{
		return key;
	}

	public String getKeyPrint() 
	{
		return keyPrint;
	}

	public String getPassword() 
	{
		return password;
	}

	public int getPort() 
	{
		return port;
	}

	public String getDescription() 
	{
		return description;
	}

	public int getPrintPort() 
	{
		return printPort;
	}

	public String getSysname() {
		return sysname;
	}

	public String getUser() 
	{
		return user;
	}

	public String getSaveEnd() 
	{
		return saveEnd;
	}

	public String getSaveStart() 
	{
		return saveStart;
	}

	public String getJDBCConnectionString() 
	{
		return JDBCConnectionString;
	}

	public int getRDBMSType()
	{
		return RDBMSType;
	}

	public int getMailTimeout() 
	{
		return mailTimeout;
	}

	public String getVelaServer() 
	{
		return velaServer;
	}

	public int getVelaServerPort() 
	{
		return velaServerPort;
	}

	public String getSignature() 
	{
		return signature;
	}

	public int getRetryNbr() 
	{
		return retryNbr;
	}

	public int getRetryTime() 
	{
		return retryTime;
	}

	public String getVelaPSName() 
	{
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

	public boolean isSecured() 
	{
		return secured;
	}
	
	

}
