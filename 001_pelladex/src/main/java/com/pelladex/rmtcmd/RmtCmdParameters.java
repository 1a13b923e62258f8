/*
 * Keeps the user, password and port for incoming remote commands and saves them as an XML
 * properties file in .velarmtcmd/rmtcmd.xml under a base directory. The base is ALLUSERSPROFILE
 * when that variable is set and the user's home otherwise. loadParameters and storeParameters
 * build the same path. The password goes through TextEncoder.encode when stored and through
 * TextEncoder.decode when loaded. Loading returns false for a missing file and wraps any other
 * failure in RmtCmdException.
 */
package com.pelladex.rmtcmd;

import com.pelladex.common.security.TextEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class RmtCmdParameters {
	public static final String CONFIG_FILE = "rmtcmd.xml";
	public static final String CONFIG_DIR = ".velarmtcmd";
    private String user = null;
    private String password = null;
    /**
     * Default 512; loadParameters keeps the current value when the file has no port entry.
     */
    private int port = 512;

    public RmtCmdParameters() {
        user = null;
        password = null;
        port = 512;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns false and changes nothing when the file is missing. A missing user entry sets user
     * to null. A non-numeric port makes parseInt throw, and that is wrapped in RmtCmdException
     * like any other failure.
     */
    public boolean loadParameters()  {
        try {
            File file = new File(getBaseDirectory() + File.separator + CONFIG_DIR + File.separator + CONFIG_FILE);
            if (!file.exists())
                return false;
            Properties properties = new Properties();
            properties.loadFromXML(new FileInputStream(file));
            setUser(properties.getProperty("user"));
            setPassword(TextEncoder.decode(properties.getProperty("password")));
            String portStr = properties.getProperty("port");
            if (portStr != null)
                setPort(Integer.parseInt(portStr));
            return true;
        } catch (Exception e) {
            // sneakyThrow lets the wrapped exception leave this method without a throws clause,
            // whether or not RmtCmdException is a checked type.
            throw sneakyThrow(new RmtCmdException("Errore in fase di caricamento dei parametri", e));
        }
    }

    private static String getBaseDirectory() {
        try {
        	// getenv can throw SecurityException; that case and an unset variable both fall
        	// through to user.home.
        	String dir = System.getenv("ALLUSERSPROFILE");
        	if (dir != null)
        		return dir;
        } catch (Exception ex) {
        }
        return System.getProperty("user.home");
    }

    /**
     * Rewrites the whole file: null user or password are left out, so a later load reads them back
     * as null. The password is stored encoded, as in the other settings files.
     */
    public boolean storeParameters() throws RmtCmdException {
        try {
            File configDir = new File(getBaseDirectory() + File.separator + CONFIG_DIR);
            if (!configDir.exists())
            	configDir.mkdirs();
            File file = new File(getBaseDirectory() + File.separator + CONFIG_DIR + File.separator + CONFIG_FILE);
            if (file.exists()) 
                file.delete();
            Properties properties = new Properties();
            if (getUser() != null)
            	properties.setProperty("user", getUser());
            if (getPassword() != null)
            	properties.setProperty("password", TextEncoder.encode(getPassword()));
        	// The port is always written, so a later load always overwrites the in-memory port.
        	properties.setProperty("port", Integer.toString(getPort()));
        	properties.storeToXML(new FileOutputStream(file),
            		"Parametri conmando remoto in ingresso");
        	return true;
        } catch (Exception e) {
            throw new RmtCmdException("Errore in fase di salvataggio dei parametri", e);
        }
    }

    // rethrows the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
