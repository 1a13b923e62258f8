package com.pelladex.query.SWTexports;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.query.QueryFixture;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBVideoQueryResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A query saved with an output file exports its rows to Excel and PDF without asking. */
class ExportTest {

	@TempDir Path dir;

	@Test
	void excelAndPdfOfTheResult() throws Exception {
		// The query tool may write under the user's home, so it points at the temp folder for this
		// test and gets the old value back in the finally below.
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.toString());
		try {
			// The lambda runs on a thread of its own, and the Display is made inside it so every
			// widget belongs to that thread. A dialog left waiting for input fails the test after
			// 60 s instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
				Display d = new Display();
				try {
					Shell shell = new Shell(d);
					IDBQuery q = QueryFixture.salesQuery(QueryFixture.localDb("export"));
					q.getFieldSelection().setLaunchParms(new String[] { "10" });
					File xlsx = dir.resolve("vendite.xlsx").toFile();
					q.getQueryOutput().setOutName(xlsx.getPath());
					IDBVideoQueryResult r = q.executeQuery();
					r.loadMore();
					new ExcelGeneratorSWT(new String[] { "*.xlsx", "*.xls" }, "Cartella di excel", q, r, shell, false);
					// The workbook is opened right after the constructor returns, so the export
					// must already have written the file.
					try (Workbook wb = WorkbookFactory.create(xlsx)) {
						Sheet sh = wb.getSheet("Dati");
						assertNotNull(sh);
						StringBuilder all = new StringBuilder();
						sh.forEach(row -> row.forEach(c -> all.append(c.toString()).append('|')));
						assertTrue(all.indexOf("Bianchi") >= 0 && all.indexOf("Rossi") >= 0, all.toString());
					}

					File pdf = dir.resolve("vendite.pdf").toFile();
					q.getQueryOutput().setOutName(pdf.getPath());
					r = q.executeQuery();
					r.loadMore();
					new PDFGeneratorSWT(new String[] { "pdf" }, "File acrobat", q, r, shell, false);
					byte[] b = Files.readAllBytes(pdf.toPath());
					// A PDF file starts with the bytes "%PDF"; ISO-8859-1 turns each byte into one
					// char.
					assertEquals("%PDF", new String(b, 0, 4, "ISO-8859-1"));
				} finally {
					d.dispose();
				}
			});
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}
}
