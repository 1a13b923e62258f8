package com.pelladex.intviewupdater;

public class UpdaterCmdExecutor {
	
	public static synchronized boolean execute(String cmd) throws Exception {
		String system = System.getProperty("os.name");
		// Runtime.exec(String) non tratta le virgolette: su Linux la riga va passata intera a "sh -c"
		if (system.equals("Linux"))
			return waitFor(new ProcessBuilder("sh", "-c", cmd));
		else if ((system.equals("Windows 95"))||(system.equals("Windows 98"))||(system.equals("Windows Me")))
			cmd = "command /c \""+cmd+"\"";
		else if (system.startsWith("Windows"))
			cmd = "cmd /c \""+cmd+"\"";
		// divisa agli spazi, come fa Runtime.exec(String)
		return waitFor(new ProcessBuilder(cmd.trim().split("\\s+")));
	}

	// L'aggiornamento prosegue a comando finito; l'output va scartato, non lasciato in una pipe che si riempie
	private static boolean waitFor(ProcessBuilder command) throws Exception {
		command.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		return true;
	}
}
