package com.pelladex.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

class PDFGeneratorTest {

	@TempDir
	Path dir;

	@Test
	void spoolTextBecomesAPagedPdf() throws Exception {
		Path in = dir.resolve("spool.txt");
		// The last line starts again at 001 after 005; the drop in row number opens page 2.
		Files.writeString(in, "001 ACME REPORT                                  PAGE 1\n"
				+ "   2second line, two rows down (row 3)\n"
				+ "005 row five\n"
				+ "001 page two starts because the row number drops\n");
		File out = dir.resolve("spool.pdf").toFile();

		// what main does for: in out 66 132 false false null 10
		new PDFGenerator(in.toString(), out.toString(), 66, 132, null, "10", null);

		PdfReader reader = new PdfReader(out.getPath());
		try {
			assertEquals(2, reader.getNumberOfPages());
			Rectangle box = reader.getPageSize(1);
			// Page 1 must be 720 × 538 points, with 1 point of tolerance.
			assertEquals(720, box.getWidth(), 1);
			assertEquals(538, box.getHeight(), 1);
			String first = PdfTextExtractor.getTextFromPage(reader, 1);
			assertTrue(first.contains("ACME REPORT"), first);
			assertTrue(first.contains("row five"), first);
			assertTrue(PdfTextExtractor.getTextFromPage(reader, 2).contains("page two starts"));
		} finally {
			reader.close();
		}
		// well formed for strict readers: each object closed, the font resource typed /Font
		String raw = Files.readString(out.toPath(), StandardCharsets.ISO_8859_1);
		// Counts lines that are exactly "N 0 obj" or "endobj". (?m) anchors each match to a line.
		long objs = Pattern.compile("(?m)^\\d+ 0 obj$").matcher(raw).results().count();
		long ends = Pattern.compile("(?m)^endobj$").matcher(raw).results().count();
		assertTrue(objs > 0);
		assertEquals(objs, ends, "objects without endobj");
		// The check expects CRLF right after /Type /Font.
		assertTrue(raw.contains("/Type /Font\r\n"), "font resource not /Type /Font");
	}

	@Test
	void contentAskedTwiceIsOneCopyOfItsLength() {
		// Asking twice must give the same bytes, and getLength must match their count.
		PDFFont font = PDFFactory.getFactory(new PDFParms()).buildPDFClass(PDFFont.class);
		byte[] first = font.getContent();
		byte[] second = font.getContent();
		assertArrayEquals(first, second);
		assertEquals(second.length, font.getLength());
	}
}
