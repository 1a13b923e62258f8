/*
 * Runs one software update on its own thread. It downloads an XML manifest from a fixed site into
 * a temp directory and parses it into UpdatableObject entries. It keeps the entries whose OS is
 * active and reads local jar versions for entries flagged check. Then it downloads the entries
 * that need it and installs each one with an optional command before and after. Listeners get a
 * START event first and always a STOP event last. stopUpdate sets a volatile flag that is checked
 * between steps and closes the shared NetUpdater stream.
 */
package com.pelladex.intviewupdater;

import com.pelladex.intviewupdater.UpdatableObject.OSType;
import com.pelladex.intviewupdater.events.UpdaterEvent;
import com.pelladex.intviewupdater.events.UpdaterEvent.EventType;
import com.pelladex.intviewupdater.interfaces.UpdaterListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateManager extends Thread {
	public static final String UPDATE_PROTOCOL = "http://";
	public static final String UPDATE_SITE = "www.software-updates.example";
	public static final String UPDATE_DIR = "updates";
	public static final String UPDATE_FILE = "iw_upgrade.xml";
	public static final String TMP_DIR = "iwupdate";
	
	/**
	 * Built from java.io.tmpdir plus TMP_DIR, e.g. "/tmp" gives "/tmp/iwupdate".
	 */
	private String tmpDir = null;
	/**
	 * Local paths from the manifest are appended to this without a separator, so a pcdir of "/lib"
	 * under "/opt/app" gives "/opt/app/lib".
	 */
	private String locDir = null;
	private Vector<UpdaterListener> listeners = null;
	/**
	 * volatile because stopUpdate and close read these from a thread other than the updater
	 * thread.
	 */
	private volatile NetUpdater updater = null;
	private volatile boolean stopThread = false;
	
	public UpdateManager() {
		localInit();
	}
	
	private void localInit() {
		listeners = new Vector<UpdaterListener>();
		tmpDir = System.getProperty("java.io.tmpdir")+File.separator+TMP_DIR;
		// Clears any existing temp directory so old downloads are never installed.
		removeDir();
		try {
			// An empty relative path resolves to the process working directory, which is the
			// install target.
			locDir = new File("").getAbsolutePath();
		} catch (Exception e) {
			fireUpdaterEvent(new UpdaterEvent("Impssibile reperire la directory del programma", EventType.ERROR));
		}
	}
	
	/**
	 * Ends the download in progress and deletes the temp directory; always returns true.
	 */
	public boolean close() {
		try { if (updater != null) updater.close(); 
		} catch (Exception e) {}
		if (tmpDir != null)
			removeDir();
		return true;
	}
	
	/**
	 * Walks the tree breadth-first: files holds a queue of directory listings, plain files are
	 * deleted as they are met, and subdirectories are queued and recorded in dirs in discovery
	 * order. The directories are then deleted from last to first, so children go before parents.
	 * For iwupdate/a/b, dirs is [iwupdate, a, b] and is deleted b, a, iwupdate. Every error is
	 * swallowed.
	 */
	private void removeDir() {
		try {
			File dir = new File(tmpDir);
			if ( (dir.exists()) && (dir.isDirectory()) ) {
				Vector<File[]> files = new Vector<File[]>();
				Vector<File> dirs = new Vector<File>();
				dirs.add(dir);
				files.add(dir.listFiles());
				while (!files.isEmpty()) {
					for (File f : files.get(0)) {
						if (f.isFile()) {
							f.delete();
						} else if (f.isDirectory()) {
							files.add(f.listFiles());
							dirs.add(f);
						}
					}
					files.remove(0);
				}
				while (!dirs.isEmpty()) {
					File f = dirs.lastElement();
					f.delete();
					dirs.remove(f);
				}
			}
		} catch (Exception e) {}
	}
	
	private void update() {
		try {
			fireUpdaterEvent(new UpdaterEvent("Avvio aggiornamento", EventType.START));
			if (stopThread) return;
			NetUpdater netU = getNetUpdater();
			File f;
			URL url;
			fireUpdaterEvent(new UpdaterEvent("Creazione cartella temporanea", EventType.INFO));
			f = new File(tmpDir);
			f.mkdirs();
			fireUpdaterEvent(new UpdaterEvent("Reperimento versione da remoto", EventType.INFO));
			f = new File(tmpDir+File.separator+UPDATE_FILE);
			url = new URL(UPDATE_PROTOCOL+UPDATE_SITE+"/"+UPDATE_DIR+"/"+UPDATE_FILE);
			netU.retrieveFile(url, f);
			Vector<UpdatableObject> objs = loadUpdateFile(f);
			fireUpdaterEvent(new UpdaterEvent("Ricerca files da aggiornare", EventType.INFO));
			objs = loadLocalVersion(objs);
			for (UpdatableObject o: objs) {
				// Entries with check set are downloaded only when checkUpd() is true; entries
				// without check are always downloaded.
				if (o.isCheck())
					if (!o.checkUpd()) continue;
				fireUpdaterEvent(new UpdaterEvent("Scaricamento archivio: "+o.getName(), EventType.INFO));
				if (stopThread) return;
				//Carico nella cartella temporanea
				url = new URL(UPDATE_PROTOCOL+UPDATE_SITE+"/"+UPDATE_DIR+"/"+(o.getRemotePath() != null ? o.getRemotePath():"")+o.getName());
				if (o.getLocalPath() != null) {
					f = new File(tmpDir+o.getLocalPath());
					f.mkdirs();
				}
				f = new File(tmpDir+(o.getLocalPath() != null?o.getLocalPath():File.separator)+o.getName());
				netU.retrieveFile(url, f);
				// Marks the entry as downloaded; the install loop skips entries that have no temp
				// file.
				o.setTmpFile(f);
			}
			// Installation starts only after every download has succeeded, so a failed download
			// leaves the local files unchanged.
			for (UpdatableObject o: objs) {
				if (o.getTmpFile() == null) continue;
				if (stopThread) return;
				fireUpdaterEvent(new UpdaterEvent("Aggiornamento archivio: "+o.getName(), EventType.INFO));
				// Eseguo il pre comando se presente
				if (o.getPreCmd() != null) {
					fireUpdaterEvent(new UpdaterEvent("Esecuzione comando: "+o.getPreCmd(), EventType.INFO));
					// Runs and waits for the command to finish before the file is overwritten.
					UpdaterCmdExecutor.execute(o.getPreCmd());
				}
				// Copio il file
				if (o.getLocalPath() != null) {
					f = new File(locDir+o.getLocalPath());
					f.mkdirs();
				}
				f = new File(locDir+(o.getLocalPath() != null?o.getLocalPath():"")+File.separator+o.getName());
				cpyF(o.getTmpFile(), f);
				// Eseguo il post comando se presente
				if (o.getPostCmd() != null) {
					fireUpdaterEvent(new UpdaterEvent("Esecuzione comando: "+o.getPostCmd(), EventType.INFO));
					UpdaterCmdExecutor.execute(o.getPostCmd());
				}
			}
		} catch (Exception e) {
			fireUpdaterEvent(new UpdaterEvent("Errore: "+e.toString(), EventType.ERROR));
		} finally {
			// Runs after an early return from a stop check, after an error and on normal
			// completion, so listeners always get a STOP event, worded by stopThread.
			fireUpdaterEvent(new UpdaterEvent(stopThread ?"Aggiornamento interrotto":"Fine aggiornamento", EventType.STOP));
		}
	}
	
	/**
	 * Copies in 1024-byte chunks and overwrites out; the streams are closed only when no exception
	 * occurs.
	 */
	private void cpyF(File inp, File out) throws Exception {
		BufferedInputStream bif = new BufferedInputStream(new FileInputStream(inp));
		BufferedOutputStream bof = new BufferedOutputStream(new FileOutputStream(out));
		int i = 0;
		byte[] b = new byte[1024];

		while( (i = bif.read(b)) > 0) {
			bof.write(b,0,i);
		}
		bof.flush();
	    bif.close();
	    bof.close();
	}
	
	/**
	 * Returns a new vector in manifest order that holds only the entries whose OS is active, and
	 * fills in local versions just for the entries flagged check.
	 */
	private Vector<UpdatableObject> loadLocalVersion(Vector<UpdatableObject> objs) throws Exception {
		Vector<UpdatableObject> v = new Vector<UpdatableObject>();
		for (int i=0; i<objs.size(); i++)
			if (objs.get(i).getOS().isOsActive()) {
				v.add(objs.get(i));
				if (objs.get(i).isCheck())
					retrieveLocalVersion(objs.get(i));
			}
		return v;
	}
	
	/**
	 * Reads Implementation-Version from the manifest section named "common". If the file is
	 * missing, or it has no manifest or no such section, the local version stays unset.
	 */
	private void retrieveLocalVersion(UpdatableObject u) throws Exception {
		File f = new File(locDir+(u.getLocalPath()!=null?u.getLocalPath():"")+File.separator+u.getName());
		if ((f.exists()) && (f.isFile())) {
			JarFile jarF = new JarFile(f);
			Manifest mf;
			try {
				mf = jarF.getManifest();
			} finally {
				// Il jar va rilasciato prima di poterlo sovrascrivere
				jarF.close();
			}
			if (mf == null) return;
			Attributes a = mf.getAttributes("common");
			if (a != null) u.setLocalVersion(a.getValue("Implementation-Version"));
		}
	}
	
	/**
	 * Looks for the intview element at the top level. Inside it, version sets the default act/min
	 * values, and each file under files becomes an object. The defaults are passed when each file
	 * is parsed, so they reach only files that come after the version element.
	 */
	private Vector<UpdatableObject> loadUpdateFile(File f) throws Exception {
		Vector<UpdatableObject> uo = new Vector<UpdatableObject>();
		String minVer = null;
		String actVer = null;
		//Lettura del file xml
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		// Nessuna risoluzione di entita' o DTD esterne
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(f);
		NodeList nl = doc.getChildNodes();
	
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if ((n.getNodeName().equals("intview"))) {
				NodeList nl1 = n.getChildNodes();
				for (int k=0; k<nl1.getLength(); k++) {
					n = nl1.item(k);
					if (n.getNodeName().equals("version")) {
						NodeList nl2 = n.getChildNodes();
						for (int z=0; z<nl2.getLength(); z++) {
							n = nl2.item(z);
							if (n.getNodeName().equals("act")) {
								actVer = n.getTextContent();
							} else if (n.getNodeName().equals("min")) {
								minVer = n.getTextContent();
							}
						}
					} else if (n.getNodeName().equals("files")) {
						NodeList nl2 = n.getChildNodes();
						for (int z=0; z<nl2.getLength(); z++) {
							n = nl2.item(z);
							if (n.getNodeName().equals("file")) {
								uo.add(loadObject(n.getChildNodes(), minVer, actVer));
							}
						}
					}
				}
			}
		}
		return uo;
	}
	
	/**
	 * Child elements of a file override the inherited versions. Any other node, such as whitespace
	 * text, matches no name and is ignored. check is false unless the element is present.
	 */
	private UpdatableObject loadObject(NodeList cn, String minimumVer, String actualVer) throws Exception {
		String fName = null;
		String localPath = null;
		String remotePath = null;
		String preCmd = null;
		String postCmd = null;
		OSType OS = null;
		boolean check = false;
		String minVer = minimumVer;
		String actVer = actualVer;
		for (int i=0; i<cn.getLength(); i++) {
			Node n = cn.item(i);
			String name = n.getNodeName();
			String val = n.getTextContent();
			if (val != null) {
				if (name.equals("OS")) { OS = OSType.getOsByString(val);
				} else if (name.equals("name")) { fName = val;
				} else if (name.equals("pcdir")) { localPath = val;
				} else if (name.equals("sitedir")) { remotePath = val;
				} else if (name.equals("check")) { check = Boolean.parseBoolean(val);
				} else if (name.equals("act")) { actVer = val;
				} else if (name.equals("min")) { minVer = val;
				} else if (name.equals("precmd")) { preCmd = val;
				} else if (name.equals("postcmd")) { postCmd = val;}
			}
		}
		// The local version is passed as null; retrieveLocalVersion fills it in later for entries
		// flagged check.
		return new UpdatableObject(fName, localPath, remotePath, OS, actVer, minVer, null, preCmd, postCmd, check);
	}
	
	/**
	 * Creates one NetUpdater on first use and reuses it for every download, so close and
	 * stopUpdate act on the stream currently in use.
	 */
	public NetUpdater getNetUpdater() {
		if (updater == null)
			updater = new NetUpdater();
		return updater;
	}

	/**
	 * Besides setting the flag, closes the current remote stream so that the running download is
	 * not left to finish.
	 */
	public synchronized void stopUpdate() {
		stopThread = true;
		try {if (updater != null) updater.close();
		} catch (Exception e) {}
	}
	
	public synchronized void addUpdaterListener(UpdaterListener listener) {
		listeners.add(listener);
	}
	
	public synchronized void removeUpdaterListener(UpdaterListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Listeners are called synchronously on the calling thread, which is the update thread during
	 * run.
	 */
	protected void fireUpdaterEvent(UpdaterEvent updEvent) {
		for (UpdaterListener i: listeners)
			i.manageEvt(updEvent);
	}

	/**
	 * Entry point of the thread; call start() so that update runs off the caller's thread.
	 */
	public void run() {
		update();
	}	
}
