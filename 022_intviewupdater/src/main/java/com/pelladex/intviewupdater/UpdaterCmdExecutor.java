package com.pelladex.intviewupdater;

public class UpdaterCmdExecutor {
	
	/**
	 * Starts the command and returns without waiting for it or checking its exit status.
	 */
	public static synchronized boolean execute(String cmd) throws Exception {
		String system = System.getProperty("os.name");
		// Runtime.exec(String) non tratta le virgolette: su Linux la riga va passata intera a "sh -c"
		if (system.equals("Linux"))
			return Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd}) != null;
		else if ((system.equals("Windows 95"))||(system.equals("Windows 98"))||(system.equals("Windows Me")))
			cmd = "command /c \""+cmd+"\"";
		else if (system.startsWith("Windows"))
			cmd = "cmd /c \""+cmd+"\"";
		Runtime rt = Runtime.getRuntime();
        rt.exec(cmd);
        return true;
	}
}
