package com.pelladex.intview.extensions.qrcode;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelladex.intview.manager.HostSession;

/**
 * The QR code registry ("Anagrafica QrCode"): a scanned e-invoice QR code lists the customers of
 * the screen's library (MYLIB on the stand-in's database) with its fiscal code; for a new one the
 * user picks a ledger and the customer is added under the ledger's next code, then found.
 */
class QrCodeTest {

	@TempDir Path dir;

	/**
	 * %s takes the fiscal code; the rest of the payload is fixed, so scans differ only in that
	 * code.
	 */
	static final String QR = "{\"anag\":{\"cf\":\"%s\",\"denom\":\"Nuova Ditta Srl\",\"piva\":\"01122334455\","
			+ "\"domFisc\":{\"ind\":\"Via Po 3\",\"com\":\"Asti\",\"prov\":\"AT\",\"cap\":\"14100\"}},\"SDI\":{\"cod\":\"ABC1234\"}}";

	/** The code is read into the dialog's text, ended by Enter. */
	static void scan(HostSession s, Text qr, String cf) {
		s.ui.ui(() -> { qr.setText(String.format(QR, cf)); return null; });
		// The Enter KeyDown is posted after the text is set, so the lookup reads the whole code.
		s.ui.display.asyncExec(() -> {
			Event e = new Event();
			e.keyCode = SWT.CR;
			qr.notifyListeners(SWT.KeyDown, e);
		});
	}

	static String rows(HostSession s, Table table) {
		return s.ui.ui(() -> {
			// An invisible or empty table yields null so that waitFor keeps trying.
			if (!table.isVisible()) return null;
			StringBuilder sb = new StringBuilder();
			// Column 1 is trimmed and runs of spaces in column 3 are collapsed, so the padding of
			// the cells does not matter.
			for (TableItem i : table.getItems()) sb.append(i.getText(0)).append('=').append(i.getText(1).trim()).append(',').append(i.getText(3).replaceAll(" +", " ")).append('|');
			return sb.length() == 0 ? null : sb.toString();
		});
	}

	@Test
	void customerListedByFiscalCodeAndAddedUnderALedger() throws Throwable {
		Properties exts = new Properties();
		exts.setProperty("extension.QrCode", "true");
		HostSession.run(dir, Files.readString(Path.of("stubs/ibmi/screen1.txt")), exts, s -> {
			Text custno = s.field("123");
			s.clickToolTip("Anagrafica QrCode");
			Shell dialog = s.waitFor(() -> java.util.Arrays.stream(s.main().getShells()).filter(sh -> sh.isVisible() && "Leggi QrCode".equals(sh.getText())).findFirst().orElse(null));
			assertNotNull(dialog, "QR code dialog");
			Text qr = s.ui.ui(() -> (Text) HostSession.all(dialog, new ArrayList<>()).stream().filter(c -> c instanceof Text).findFirst().get());
			Table table = s.ui.ui(() -> (Table) HostSession.all(dialog, new ArrayList<>()).stream().filter(c -> c instanceof Table).findFirst().get());
			scan(s, qr, "RSSMRA80A01F205X");
			// A fiscal code already in MYLIB lists its single customer.
			assertEquals("120100001=Rossi Mario Srl,Milano (MI)|", s.waitFor(() -> rows(s, table)));
			scan(s, qr, "NVDTTA90B02A479K");
			// An unknown fiscal code offers the ledger combo instead of a list.
			Combo ledgers = s.waitFor(() -> HostSession.all(dialog, new ArrayList<>()).stream().filter(c -> c instanceof Combo && c.isVisible()).map(c -> (Combo) c).findFirst().orElse(null));
			assertNotNull(ledgers, "ledgers offered");
			assertEquals("1201|1202", s.ui.ui(() -> String.join("|", ledgers.getItems())));
			// Index 1 is ledger 1202.
			s.ui.ui(() -> { ledgers.select(1); return null; });
			Button add = s.ui.ui(() -> (Button) HostSession.all(dialog, new ArrayList<>()).stream().filter(c -> c instanceof Button && "Aggiungi Cliente".equals(((Button) c).getText())).findFirst().get());
			s.ui.display.asyncExec(() -> add.notifyListeners(SWT.Selection, new Event()));
			assertNotNull(s.waitFor(() -> HostSession.all(dialog, new ArrayList<>()).stream()
					.anyMatch(c -> c instanceof Label && ((Label) c).getText().equals("E' stato creato il cliente con codice: 120200002")) ? true : null), "customer added");
			scan(s, qr, "NVDTTA90B02A479K");
			// Scanning the same code now finds the added customer, with the name cut to fit the
			// column.
			assertEquals("120200002=Nuova Ditta S..,Asti (AT)|", s.waitFor(() -> rows(s, table)));
			s.ui.ui(() -> { dialog.close(); return null; });
			s.key(custno, SWT.F3);
			assertTrue(s.waitOutput("screen: sent D"), s.output());
		});
	}
}
