package com.pelladex.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * ListPdf run as its README command does, in a folder holding c:/temp: a PDF per spool file, each
 * also printed on the default printer (CUPS with cups-pdf, started by .ci/run).
 */
class ListPdfTest {

	@TempDir
	Path dir;

	@Test
	void spoolFilesOfCTempBecomePdfsAndArePrinted() throws Exception {
		// "c:/temp" is resolved as a relative path, giving dir/c:/temp on a Unix file system.
		Path temp = Files.createDirectories(dir.resolve("c:/temp"));
		Files.writeString(temp.resolve("spool.txt"), "001 SAMPLE CO. LTD   INVOICE 12\n003 TOTAL 100\n");
		// The count before the run. The check at the end waits for it to grow.
		int jobsBefore = completedJobs();

		// A separate JVM whose working directory is dir, so ListPdf finds c:/temp relative to it.
		// The classpath is where ListPdf and SWT were loaded from.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				classPath(ListPdf.class, Display.class), ListPdf.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.log").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));

		PdfReader reader = new PdfReader(temp.resolve("spool.txt.pdf").toString());
		try {
			String text = PdfTextExtractor.getTextFromPage(reader, 1);
			assertTrue(text.contains("ALFA SPA") && !text.contains("SAMPLE"), text);
			assertTrue(text.contains("TOTAL 100"), text);
		} finally {
			reader.close();
		}
		// Printing ends after ListPdf exits, so this polls every 500 ms for up to 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (completedJobs() == jobsBefore && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertTrue(completedJobs() > jobsBefore, Files.readString(dir.resolve("out.log")));
	}

	/** Jobs the print system has completed (lpstat). */
	private static int completedJobs() throws Exception {
		// Each non-blank output line counts as one completed job.
		Process p = new ProcessBuilder("lpstat", "-W", "completed", "-o").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return (int) out.lines().filter(l -> !l.isBlank()).count();
	}

	/**
	 * The jar or folder each class was loaded from, joined with the platform path separator.
	 */
	private static String classPath(Class<?>... classes) throws Exception {
		List<String> cp = new ArrayList<>();
		for (Class<?> c : classes)
			cp.add(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		return String.join(File.pathSeparator, cp);
	}
}
