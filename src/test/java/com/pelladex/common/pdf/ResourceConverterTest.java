package com.pelladex.common.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.pelladex.pdf.PDFGenerator;

/** ResourceConverterUI's "Converti": the resource file becomes the XML overlays that PDFGenerator reads. */
class ResourceConverterTest {

	@TempDir
	Path dir;

	@Test
	void convertedResourcesAreTheOverlaysOfTheGeneratedPdf() throws Exception {
		Path logo = dir.resolve("logo.jpg");
		// A real 20x10 JPEG, so that the IMG record names a file that can be read.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", logo.toFile());
		Path res = Files.writeString(dir.resolve("res.txt"),
				"TXT 0002 0010 12 A     F2;Hello\n"
				+ "SQR 0001 0001 0004 0040 01 0.00 0.00 0.00 1.00 1.00 1.00 false A    \n"
				+ "FNT F3\n"
				+ "IMG 0006 0001 000050 000100 RGB A     " + logo + "\n");
		// Two of the three spool lines start with 001, and two pages are expected.
		Path in = Files.writeString(dir.resolve("spool.txt"), "001 ACME REPORT\n005 row five\n001 page two\n");

		// what the button handler runs on the entered path
		new ResourceConverter().convFile(res.toString());
		// The XML is written beside the resource file, with ".xml" appended to its name.
		Path xml = dir.resolve("res.txt.xml");
		assertTrue(Files.readString(xml).contains("<file>" + logo + "</file>"));

		Path out = dir.resolve("spool.pdf");
		new PDFGenerator(in.toString(), out.toString(), 66, 132, xml.toString(), "10", null);

		PdfReader reader = new PdfReader(out.toString());
		try {
			assertEquals(2, reader.getNumberOfPages());
			for (int page = 1; page <= 2; page++) {
				// scope A: text and image on every page
				assertTrue(PdfTextExtractor.getTextFromPage(reader, page).contains("Hello"));
				PdfDictionary xObjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
				assertNotNull(xObjects, "image overlay on page " + page);
				// Exactly one XObject per page: the image and nothing else.
				assertEquals(1, xObjects.size());
			}
		} finally {
			// Closed in finally so a failed assertion does not leave the PDF open.
			reader.close();
		}
	}
}
