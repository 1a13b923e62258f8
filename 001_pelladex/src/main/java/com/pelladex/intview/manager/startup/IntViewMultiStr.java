/*
 * Launches one or more client sessions. With no argument it reads the session count from
 * intviewprops.xml in the intview folder under the user's home. It then starts intview.exe from
 * the working directory once per session, passing the numbers 1 to n. With an argument it runs
 * that session inside this process instead.
 */
package com.pelladex.intview.manager.startup;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class IntViewMultiStr {

	private static int sessionCount;

	private static Properties props = null;
	public static final String INTVIEW_PROPS_FILE = "intviewprops.xml";
	public static final String INTVIEW_DIR = "intview";

	public static void main(String[] args) {

		// Any failure to open or parse the file, or to convert the property, falls back to one
		// session; a count of 0 or less starts no processes.
		if (args.length <= 0) {

			try {
				URL attrprops = new URL(new File(System.getProperty("user.home") + File.separator + INTVIEW_DIR).toURI().toURL(),
						INTVIEW_PROPS_FILE);

				try {

					props = new Properties();
					props.loadFromXML(attrprops.openStream());

					String propNumero = null;

					propNumero = props.getProperty("Multisessione.numero");

					if (propNumero != null) {

						sessionCount = Integer.valueOf(propNumero);

					} else {

						sessionCount = 1;

					}

				} catch (Exception e) {

					System.out.println("Attenzione file proprietà non trovato");

					sessionCount = 1;

				}

			} catch (MalformedURLException e) {

				System.out.println("Attenzione file proprietà non trovato");

				sessionCount = 1;
			}

			System.out.println("numero sessioni:" + sessionCount);

			for (int j = 1; j <= sessionCount; j++) {

				try {

					File f = new File(".");

					String percorso = f.getAbsolutePath() + File.separator + "intview.exe";

					// Each child process is started and not waited on; a failed start is printed
					// and the loop moves on to the next number.
					new ProcessBuilder(percorso, j + "").start();

				} catch (IOException e) {

					e.printStackTrace();

				}
			}
		} else {
			localInit(args[0]);
		}
	}

	private static void localInit(String sessionNo) {
		try {

			new IntViewClnStrInt(sessionNo);

		} catch (Exception e) {

			e.printStackTrace();

			System.exit(1);
		}

	}

}
