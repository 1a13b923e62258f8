/*
 * Runs a one-shot update check on a background thread: after a ten-second pause it downloads an
 * XML file, reads the act and min values under its version elements, and compares them with the
 * built-in version 5.0.2. A message box appears on the SWT UI thread only when act is newer than
 * 5.0.2 and 5.0.2 is at least min. Any failure is printed and the check simply ends.
 */
package com.pelladex.intview.manager;

import com.ibm.icu.text.MessageFormat;
import com.pelladex.intview.commons.Messages;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateChecker extends Thread {
	private final Shell shell;
	
	public UpdateChecker(Shell p_shell) { 
		shell = p_shell;		
	}

	@Override
	public void run() {
		startCheck();
	}

	private void startCheck() {
		try {
			Thread.sleep(10000);

			URL url = new URI("https://updates.software.example/updates/iw_upgrade.xml").toURL();

			String latestVersion = null;
			String minVersion = null;
			
			try (BufferedInputStream input = new BufferedInputStream(url.openStream())) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// The update file is fetched from the network: do not resolve external entities
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document document = dBuilder.parse(input);
				NodeList listOfIPs = document.getElementsByTagName("version");
				// If several version elements or children match, the last act and min read win.
				for (int i = 0; i < listOfIPs.getLength(); i++) {
					Element next = (Element) listOfIPs.item(i);
					for (int ns = 0; ns < next.getChildNodes().getLength(); ns++) {
						Node item = next.getChildNodes().item(ns);
						if (item.getNodeName().equals("act")) {
							latestVersion = item.getFirstChild().getTextContent();
						}
						if (item.getNodeName().equals("min")) {
							minVersion = item.getFirstChild().getTextContent();
						}
					}
				}
			}
			// Both values are needed for the two comparisons below, so a file missing either ends
			// the check silently apart from this message.
			if (latestVersion == null || minVersion == null) {
				System.out.println("Errore nella lettura del file di aggiornamento");
				return;
			}
			if (compareVersions("5.0.2", latestVersion) >= 0) {
				return;
			}
			/*
			 * Check minVersion
			 */
			if (compareVersions("5.0.2", minVersion) >= 0) {
				// latestVersion is reassigned above, so the lambda needs this effectively final
				// copy.
				String latest = latestVersion;
				// SWT widgets must be created on the display thread, not this worker thread.
				shell.getDisplay().asyncExec(() -> {
					MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					mb.setText(Messages.getString("text.update.title"));
					mb.setMessage(MessageFormat.format(Messages.getString("text.update.alert"), latest));
					mb.open();
				});
			}
		} catch (ParserConfigurationException | IOException | URISyntaxException | SAXException
				| InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits on dots, pads the shorter version with "0" parts and compares part by part, returning
	 * the first nonzero result; for example, "5.0.2" against "5.1" gives 0 for the first part,
	 * then a negative result from 0 < 1.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i] : "0";
			String sb = i < pb.length ? pb[i] : "0";
			int c;
			try {
				c = Integer.compare(Integer.parseInt(sa), Integer.parseInt(sb));
			} catch (NumberFormatException e) {
				// Non-numeric parts fall back to plain string order.
				c = sa.compareTo(sb);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
