package com.pelladex.print.exports;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.widgets.Shell;

import com.pelladex.print.exceptions.ExcelSpoolException;

/**
 * Conversione di uno spool *PRTCTL (3 caratteri riga assoluta o spazi, 1 carattere salto righe, testo)
 * in un foglio excel (.xlsx).
 * Le colonne sono definite dall'utente (ExcelManualParserUI) oppure in automatico: ogni gruppo di
 * posizioni carattere occupate in almeno una riga diventa una colonna. Il tipo di ogni colonna si
 * sceglie nell'anteprima (ExcelParserUI): G generica (numero se interpretabile), T testo, D data, S salta.
 * Righe di dettaglio: le righe con lo schema più frequente nello spool (per ogni colonna: vuota,
 * numero/data o testo).
 */
public class ExcelParser {

	/** Numero massimo di righe mostrate nell'anteprima */
	private static final int PREVIEW_ROWS = 50;

	/**
	 * Tried in this order; toDate only uses patterns whose length equals the value's length.
	 */
	private static final String[] DATE_FORMATS = { "dd/MM/yyyy", "dd/MM/yy", "dd.MM.yyyy", "dd-MM-yyyy", "yyyy-MM-dd" };

	/**
	 * @param pSpoolFile spool in formato *PRTCTL
	 * @param pExcelFile file xlsx da generare
	 * @param pOnlyDetails true per convertire solo le righe di dettaglio
	 * @param pDocumentLines righe per pagina
	 * @param pDocumentColumns colonne per riga
	 * @param shell se null nessuna finestra: colonne automatiche, tipo generico
	 */
	public void parse(File pSpoolFile, File pExcelFile, boolean pOnlyDetails, int pDocumentLines, int pDocumentColumns,
			Shell shell) throws Exception {

		// Pages are read before the dialog opens so that automatic columns and row schemas can see
		// every line of the spool.
		List<List<String>> pages = readPages(pSpoolFile, pDocumentColumns);

		ExcelConversionParms eParms = new ExcelConversionParms();
		eParms.setSpoolName(pSpoolFile.getName());
		// -1 means no header rows were chosen; it is clamped to 0 further down.
		eParms.setHeaderRows(-1);

		boolean[] separators = null;
		if (shell != null) {
			ExcelParms manual = new ExcelManualParserUI(shell).open(pSpoolFile);
			eParms.setHeaderRows(manual.getHeaderRows());
			separators = manual.getSeparators();
		}

		// colonne: inizio e fine (esclusa) in caratteri
		List<int[]> columns;
		// Manual separators win. Without a shell there are none, so columns come from the used
		// character positions.
		if (separators != null) {
			columns = manualColumns(separators, pDocumentColumns);
			eParms.setPattern(false);
		} else {
			eParms.setColumns(usedPositions(pages));
			columns = autoColumns(eParms.getColumns());
			eParms.setPattern(true);
		}

		// schema di ogni riga (0 vuota, 9 numero o data, A testo) e frequenza
		LinkedHashMap<String, Integer> lPattern = new LinkedHashMap<String, Integer>();
		for (List<String> page : pages) {
			for (String line : page) {
				String key = rowPattern(line, columns);
				// All-empty rows ("000") never count, so blank lines cannot become the detail
				// schema.
				if (!key.matches("0*")) {
					Integer n = lPattern.get(key);
					lPattern.put(key, n == null ? 1 : n + 1);
				}
			}
		}
		String detailPattern = null;
		int max = 0;
		// The comparison is strict and the map keeps insertion order, so on a tie the schema met
		// first wins. If no row has any content, detailPattern stays null and pOnlyDetails exports
		// nothing.
		for (String key : lPattern.keySet()) {
			if (lPattern.get(key) > max) {
				max = lPattern.get(key);
				detailPattern = key;
			}
		}
		eParms.setlPattern(lPattern);
		eParms.setlMaxPattern(max);

		// righe da esportare
		int headerRows = Math.max(eParms.getHeaderRows(), 0);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int p = 0; p < pages.size(); p++) {
			List<String> page = pages.get(p);
			for (int r = 0; r < page.size(); r++) {
				String line = page.get(r);
				// Header rows are kept only on the first page and only when all rows are exported.
				// With pOnlyDetails they are dropped on every page.
				if (r < headerRows && (pOnlyDetails || p > 0)) {
					// intestazione: solo quella della prima pagina
					continue;
				}
				String key = rowPattern(line, columns);
				if (key.matches("0*")) {
					continue;
				}
				if (pOnlyDetails && !key.equals(detailPattern)) {
					continue;
				}
				rows.add(split(line, columns));
			}
		}

		char[] columnType = new char[columns.size()];
		for (int i = 0; i < columnType.length; i++) {
			columnType[i] = 'G';
		}
		eParms.setColumnType(columnType);
		if (shell != null) {
			Vector<Vector<String>> preview = new Vector<Vector<String>>();
			for (int i = 0; i < rows.size() && i < PREVIEW_ROWS; i++) {
				preview.add(new Vector<String>(rows.get(i)));
			}
			// false means the user cancelled; no file is written.
			if (!new ExcelParserUI(preview, shell, eParms).open()) {
				throw new ExcelSpoolException("Conversione in formato excel annullata");
			}
			columnType = eParms.getColumnType();
		}

		writeWorkbook(rows, columnType, pExcelFile);
	}

	/**
	 * Pagine dello spool come righe di testo (le sovrastampe sono unite come in WordParser).
	 */
	private static List<List<String>> readPages(File pSpoolFile, int pDocumentColumns) throws Exception {
		List<List<String>> pages = new ArrayList<List<String>>();
		List<StringBuilder> page = null;
		int iLastRow = 0;
		// Starts higher than any 3-digit row, so the first line always opens a page.
		int iLastPrintedRow = 9999;
		RandomAccessFile myfile = new RandomAccessFile(pSpoolFile, "r");
		try {
			String s;
			while ((s = myfile.readLine()) != null) {
				// A line needs 4 control characters and at least one character of text.
				if (s.length() < 5) continue;
				// A line starting with '0' carries the absolute row in its first 3 characters. Any
				// other line adds its skip digit (character 4) to the previous row.
				if (s.startsWith("0")) {
					iLastRow = Integer.parseInt(s.substring(0, 3));
				} else {
					iLastRow += Integer.parseInt(s.substring(3, 4));
				}
				// A row lower than the last printed one starts a new page. The same row again is
				// an overprint on the current page.
				if (iLastRow < iLastPrintedRow) {
					if (page != null) pages.add(toStrings(page));
					page = new ArrayList<StringBuilder>();
				}
				while (page.size() < iLastRow) {
					page.add(new StringBuilder());
				}
				// Row 0 (no skip) writes onto the first row, not at index -1.
				StringBuilder row = page.get(Math.max(iLastRow, 1) - 1);
				char[] text = s.substring(4).toCharArray();
				// pDocumentColumns <= 0 means the text is not cut at any width.
				for (int j = 0; j < text.length && (pDocumentColumns <= 0 || j < pDocumentColumns); j++) {
					while (row.length() <= j) row.append(' ');
					// Spaces never overwrite, so overprinted lines merge: "AB  " over "  CD" gives
					// "ABCD".
					if (text[j] != ' ') row.setCharAt(j, text[j]);
				}
				iLastPrintedRow = iLastRow;
			}
		} finally {
			myfile.close();
		}
		if (page != null) pages.add(toStrings(page));
		return pages;
	}

	private static List<String> toStrings(List<StringBuilder> page) {
		List<String> ret = new ArrayList<String>();
		for (StringBuilder sb : page) ret.add(sb.toString());
		return ret;
	}

	/** true per ogni posizione carattere occupata in almeno una riga */
	private static boolean[] usedPositions(List<List<String>> pages) {
		int width = 0;
		for (List<String> page : pages)
			for (String line : page) width = Math.max(width, line.length());
		boolean[] used = new boolean[width];
		for (List<String> page : pages)
			for (String line : page)
				for (int i = 0; i < line.length(); i++)
					if (line.charAt(i) != ' ') used[i] = true;
		return used;
	}

	/**
	 * Each run of used positions becomes [start, end). For example T,T,F,T gives [0,2] and [3,4].
	 * The loop runs one step past the end so that a trailing run is closed.
	 */
	private static List<int[]> autoColumns(boolean[] used) {
		List<int[]> columns = new ArrayList<int[]>();
		int start = -1;
		for (int i = 0; i <= used.length; i++) {
			boolean u = i < used.length && used[i];
			if (u && start < 0) start = i;
			if (!u && start >= 0) {
				columns.add(new int[] { start, i });
				start = -1;
			}
		}
		return columns;
	}

	/** un separatore nella posizione i chiude la colonna prima del carattere i */
	private static List<int[]> manualColumns(boolean[] separators, int pDocumentColumns) {
		List<int[]> columns = new ArrayList<int[]>();
		int end = Math.max(separators.length, pDocumentColumns);
		int start = 0;
		for (int i = 1; i < separators.length; i++) {
			if (separators[i]) {
				columns.add(new int[] { start, i });
				start = i;
			}
		}
		columns.add(new int[] { start, end });
		return columns;
	}

	/**
	 * A line that ends before the column starts gives ""; the end is clamped to the line length.
	 */
	private static String cell(String line, int[] column) {
		if (line.length() <= column[0]) return "";
		return line.substring(column[0], Math.min(column[1], line.length())).trim();
	}

	private static List<String> split(String line, List<int[]> columns) {
		List<String> ret = new ArrayList<String>();
		for (int[] c : columns) ret.add(cell(line, c));
		return ret;
	}

	private static String rowPattern(String line, List<int[]> columns) {
		StringBuilder sb = new StringBuilder();
		for (int[] c : columns) {
			String v = cell(line, c);
			// One character per column: 0 empty, 9 number or date, A text. For example, "0A9".
			sb.append(v.isEmpty() ? '0' : (toNumber(v) != null || toDate(v) != null) ? '9' : 'A');
		}
		return sb.toString();
	}

	private static void writeWorkbook(List<List<String>> rows, char[] columnType, File pExcelFile) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		try {
			Sheet sheet = wb.createSheet("Spool");
			CellStyle dateStyle = wb.createCellStyle();
			dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/mm/yyyy"));
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				int c = 0;
				for (int i = 0; i < rows.get(r).size(); i++) {
					// Columns beyond the type array are treated as G.
					char type = i < columnType.length ? columnType[i] : 'G';
					// Skipped columns do not use an output index, so the columns after them shift
					// left.
					if (type == 'S') continue;
					String value = rows.get(r).get(i);
					// The cell is created before the empty check, so empty values still take their
					// column position.
					Cell cell = row.createCell(c++);
					if (value.isEmpty()) continue;
					// A D value that does not parse as a date, and a G value that is not a number,
					// fall through and are written as text.
					if (type == 'D') {
						Date d = toDate(value);
						if (d != null) {
							cell.setCellValue(d);
							cell.setCellStyle(dateStyle);
							continue;
						}
					} else if (type == 'G') {
						Double d = toNumber(value);
						if (d != null) {
							cell.setCellValue(d.doubleValue());
							continue;
						}
					}
					cell.setCellValue(value);
				}
			}
			FileOutputStream out = new FileOutputStream(pExcelFile);
			try {
				wb.write(out);
			} finally {
				out.close();
			}
		} finally {
			wb.close();
		}
	}

	/** numeri in formato italiano (1.234,56), segno davanti o dietro; null se non è un numero */
	static Double toNumber(String value) {
		// Spaces are removed first, so "1 234" reads as 1234. A trailing minus is checked before a
		// leading one: "1.234,56-" gives -1234.56.
		String v = value.replace(" ", "");
		boolean negative = false;
		if (v.endsWith("-")) {
			negative = true;
			v = v.substring(0, v.length() - 1);
		} else if (v.startsWith("-")) {
			negative = true;
			v = v.substring(1);
		}
		// Dots must group exactly 3 digits, so "1.23" is not a number. A lone "-" becomes "" and
		// gives null.
		if (!v.matches("[0-9]{1,3}(\\.[0-9]{3})*(,[0-9]+)?|[0-9]+(,[0-9]+)?")) return null;
		double d = Double.parseDouble(v.replace(".", "").replace(',', '.'));
		return negative ? -d : d;
	}

	static Date toDate(String value) {
		for (String f : DATE_FORMATS) {
			// A new instance for each pattern, because SimpleDateFormat is not thread-safe.
			// Non-lenient parsing rejects dates such as 31/02/2024.
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			try {
				if (value.length() == f.length()) return sdf.parse(value);
			} catch (ParseException e) {
			}
		}
		return null;
	}
}
