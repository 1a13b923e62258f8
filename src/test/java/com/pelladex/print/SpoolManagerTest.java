package com.pelladex.print;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.as400.access.AS400;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.stubs.ibmi.IbmiStandIn;

/**
 * What the print manager runs behind its licence check, on the IBM i stand-in (spooled files of
 * stubs/ibmi/spool): the user's spooled files in the table model, the output queues, hold and
 * release, the conversions (CRTLIB/DLTF/CRTPF/CPYSPLF *PRTCTL and the FTP download, then PDF and
 * Excel; the page images to TIFF and GIF, and on A4 PDF pages for a spooled file that is no *SCS).
 */
class SpoolManagerTest {

	@TempDir
	static Path dir;

	static IbmiStandIn standIn;
	static StringBuffer out = new StringBuffer();
	/**
	 * Captured at class load, before standIn replaces System.out, so stop() can put it back.
	 */
	static java.io.PrintStream oldOut = System.out;
	static AS400 system;
	static PropertyManager pm;
	static String oldHome = System.getProperty("user.home");

	@BeforeAll
	static void start() throws Exception {
		standIn = SpoolUITest.standIn(dir, out);
		SpoolUITest.settings(dir.resolve("home/.vela"));
		// Set after the settings are written, so PropertyManager reads
		// home/.vela/print.properties.
		System.setProperty("user.home", dir.resolve("home").toString());
		pm = new PropertyManager(null);
		pm.loadProperty(false, true, false);
		system = new AS400(pm.getSysname(), pm.getUser(), pm.getPassword());
		// No sign-on prompts: missing or wrong credentials fail instead of waiting for a dialog.
		system.setGuiAvailable(false);
	}

	@AfterAll
	static void stop() {
		system.disconnectAllServices();
		standIn.stop();
		System.setOut(oldOut);
		System.setProperty("user.home", oldHome);
	}

	/** The table's rows as SpoolUI shows them (file, job, number, user, date, held, queue, nr, user data, pages). */
	static List<String> rows(SpoolManager m) {
		List<String> rows = new ArrayList<>();
		for (int r = 0; r < m.getRowCount(); r++) {
			StringBuilder b = new StringBuilder();
			// Ten columns joined with "|", with no separator after the last.
			for (int c = 0; c < 10; c++) b.append(m.getValueAt(r, c)).append(c < 9 ? "|" : "");
			rows.add(b.toString());
		}
		return rows;
	}

	@Test
	void listsHoldsAndReleasesTheUsersSpooledFiles() throws Exception {
		SpoolManager m = new SpoolManager(pm.getUser());
		m.loadSpools(system);
		// Row 0 is the held label file on PRT01, row 1 the invoice on QPRINT.
		assertEquals(List.of("ETICHETTE|QPADEV0001|123456|IVUSER|16/03/24|si|PRT01|2|ETICH|1",
				"QSYSPRT|QPADEV0001|123456|IVUSER|15/03/24|no|QPRINT|1|FATTURE|2"), rows(m));
		assertArrayEquals(new String[] { "QPRINT", "PRT01" }, new QueueManager(system).getQueueList());

		// The same call holds a released file and releases a held one. The list is reloaded each
		// time to read the new state.
		m.hldSpoolFile(1);
		m.loadSpools(system);
		assertTrue(rows(m).get(1).contains("|si|QPRINT|"), rows(m).toString());
		m.hldSpoolFile(1);
		m.loadSpools(system);
		assertTrue(rows(m).get(1).contains("|no|QPRINT|"), rows(m).toString());
	}

	@Test
	void convertsASpooledFileToPdf() throws Exception {
		SpoolManager m = new SpoolManager(pm.getUser());
		m.loadSpools(system);
		File pdf = dir.resolve("fattura.pdf").toFile();
		m.getPcSpoolFile(1, system, pdf, PrintDocType.PDF, null, null, false, pm, null, false, null, false);
		// The copy must use CTLCHAR(*PRTCTL) into a file of SAGAPDF named F followed by digits.
		assertTrue(out.toString().matches("(?s).*rmtcmd: CPYSPLF FILE\\(QSYSPRT\\) TOFILE\\(SAGAPDF/F\\d+\\) JOB\\(123456/IVUSER/QPADEV0001\\) SPLNBR\\(1\\) CTLCHAR\\(\\*PRTCTL\\).*"), out.toString());
		PdfReader reader = new PdfReader(pdf.getPath());
		try {
			assertEquals(2, reader.getNumberOfPages());
			assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Bulloni M6"), PdfTextExtractor.getTextFromPage(reader, 1));
			assertTrue(PdfTextExtractor.getTextFromPage(reader, 2).contains("TOTALE FATTURA"));
		} finally {
			reader.close();
		}
		// the labels are no *SCS spooled file: their page images go on A4 pages
		File labels = dir.resolve("etichette.pdf").toFile();
		// Row 0 is the label file.
		m.getPcSpoolFile(0, system, labels, PrintDocType.PDF, null, null, false, pm, null, false, null, false);
		reader = new PdfReader(labels.getPath());
		try {
			assertEquals(1, reader.getNumberOfPages());
			// 595 points is the width of A4.
			assertEquals(595, reader.getPageSize(1).getWidth(), 1);
			assertTrue(reader.getPageResources(1).getAsDict(com.itextpdf.text.pdf.PdfName.XOBJECT) != null, "page image");
		} finally {
			reader.close();
		}
	}

	@Test
	void convertsASpooledFileToExcelTiffAndGif() throws Exception {
		SpoolManager m = new SpoolManager(pm.getUser());
		m.loadSpools(system);
		File xlsx = dir.resolve("fattura.xlsx").toFile();
		m.getPcSpoolFile(1, system, xlsx, PrintDocType.XLS, null, null, false, pm, null, false, null, false);
		try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(xlsx)) {
			StringBuilder text = new StringBuilder();
			for (org.apache.poi.ss.usermodel.Row r : wb.getSheetAt(0))
				for (org.apache.poi.ss.usermodel.Cell c : r) text.append(c).append('|');
			assertTrue(text.toString().contains("Bulloni M6"), text.toString());
		}

		File tif = dir.resolve("fattura.tif").toFile();
		m.getPcSpoolFile(1, system, tif, PrintDocType.TIF, null, null, false, pm, null, false, null, false);
		try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(tif)) {
			javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			// true makes the reader scan the whole file for the count.
			assertEquals(2, reader.getNumImages(true)); // a page image per page
			java.awt.image.BufferedImage page = reader.read(0);
			int black = 0;
			for (int y = 0; y < page.getHeight(); y++)
				for (int x = 0; x < page.getWidth(); x++) black += (page.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
			assertTrue(black > 1000, "text drawn: " + black);
		}

		// GIF: an image a page, through the page stream
		File[] gifs = m.getPcSpoolFile(1, system, dir.resolve("fattura.gif").toFile(), PrintDocType.GIF, null, null, false, pm, null, false, null, false);
		// One file per page of the spooled file.
		assertEquals(2, gifs.length);
		assertNotNull(javax.imageio.ImageIO.read(gifs[1]));
	}
}
