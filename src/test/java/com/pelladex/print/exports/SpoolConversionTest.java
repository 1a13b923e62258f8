package com.pelladex.print.exports;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Conversion of a downloaded spool (CPYSPLF *PRTCTL text: 3 characters skip-to row, 1 character
 * lines to space, then the text) into Excel and Word, as SpoolManager.getPcSpoolFile hands it on.
 */
class SpoolConversionTest {

	@TempDir
	Path dir;

	/** Two pages of an invoice list: title, column heads, detail rows. */
	private File spool() throws Exception {
		String text = String.join("\n",
				"001         FATTURE",
				"   2NUMERO  CLIENTE         IMPORTO    DATA",
				"   2    12  ROSSI SPA       1.234,56   01/02/2024",
				"   1    13  BIANCHI SRL        99,00   15/02/2024",
				"001         FATTURE",
				"   2NUMERO  CLIENTE         IMPORTO    DATA",
				"   2    14  VERDI SNC        250,00-   28/02/2024", "");
		return Files.write(dir.resolve("F10072.txt"), text.getBytes(StandardCharsets.US_ASCII)).toFile();
	}

	@Test
	void onlyDetailRowsGoToExcelWithNumbers() throws Exception {
		File xlsx = dir.resolve("FATTURE.xlsx").toFile();
		new ExcelParser().parse(spool(), xlsx, true, 66, 132, null);

		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals(2, sheet.getLastRowNum());
			assertEquals(12, sheet.getRow(0).getCell(0).getNumericCellValue());
			assertEquals("ROSSI SPA", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals(1234.56, sheet.getRow(0).getCell(2).getNumericCellValue(), 0.001);
			assertEquals("01/02/2024", sheet.getRow(0).getCell(3).getStringCellValue());
			assertEquals("BIANCHI SRL", sheet.getRow(1).getCell(1).getStringCellValue());
			assertEquals(-250.0, sheet.getRow(2).getCell(2).getNumericCellValue(), 0.001);
		}
	}

	@Test
	void withoutDetailsOnlyEveryRowOfBothPages() throws Exception {
		File xlsx = dir.resolve("FATTURE.xlsx").toFile();
		new ExcelParser().parse(spool(), xlsx, false, 66, 132, null);

		try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx))) {
			Sheet sheet = wb.getSheetAt(0);
			// no header rows asked (no dialog): every non-blank row of both pages
			assertEquals(6, sheet.getLastRowNum());
			assertEquals("FATTURE", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals(CellType.STRING, sheet.getRow(1).getCell(2).getCellType());
			assertEquals("IMPORTO", sheet.getRow(1).getCell(2).getStringCellValue());
			assertEquals("VERDI SNC", sheet.getRow(6).getCell(1).getStringCellValue());
		}
	}

	@Test
	void wordHasOnePageParagraphPerSpoolPage() throws Exception {
		File docx = dir.resolve("FATTURE.docx").toFile();
		new WordParser().parse(spool(), docx, false, 66, 132);

		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(docx))) {
			assertEquals(2, doc.getParagraphs().size());
			assertTrue(doc.getParagraphs().get(0).getText().contains("ROSSI SPA       1.234,56"));
			assertTrue(doc.getParagraphs().get(1).getText().contains("VERDI SNC"));
			// one line per row of the 66-row page, so row 5 stays on a line of its own
			String[] lines = doc.getParagraphs().get(0).getText().split("\n");
			assertEquals(66, lines.length);
			assertEquals("    12  ROSSI SPA       1.234,56   01/02/2024", lines[4].stripTrailing());
		}
	}

	@Test
	void italianNumbersAndDates() {
		assertEquals(1234567.5, ExcelParser.toNumber("1.234.567,5"), 0.001);
		assertEquals(-3.0, ExcelParser.toNumber("3-"), 0.001);
		assertNull(ExcelParser.toNumber("12.34"));
		assertNull(ExcelParser.toNumber("ROSSI"));
		assertNotNull(ExcelParser.toDate("31/12/24"));
		assertNull(ExcelParser.toDate("31/02/2024"));
	}
}
