/*
 * Loads phone-book entries from two joined tables through the SQL agent and streams them to
 * listeners as an INIT event, one DATA event per entry, then an END event. initApp must run before
 * loadView or loadData, because it creates the event manager that both of them use. The view is
 * created lazily, only once, and is registered as a listener. Joined rows that share a code,
 * description and company are merged into one entry, and each secondary row becomes one of its
 * internals.
 */
package com.pelladex.intview.extensions.cust.phonebook;

import com.pelladex.intview.extensions.cust.phonebook.data.DataEvent;
import com.pelladex.intview.extensions.cust.phonebook.data.DataEventManager;
import com.pelladex.intview.extensions.cust.phonebook.data.DataEventManager.EventType;
import com.pelladex.intview.extensions.cust.phonebook.data.PhoneBookRow;
import com.pelladex.intview.extensions.cust.phonebook.exceptions.PhoneBookException;
import com.pelladex.intview.extensions.cust.phonebook.view.PhoneBookV;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Vector;

/**
 * Classe principale per la gestione dei dati
 * 
 *
 */
public class PhoneBook {

	/**
	 * Set by initApp and used by loadData to run and close the select.
	 */
	private SqlAgent agent = null;
	private PhoneBookV view = null;
	/**
	 * Null until initApp runs, so buildView and loadData would fail before that call.
	 */
	private DataEventManager<PhoneBookRow> evtManager = null;
	
	/**
	 * Costruttore
	 */
	public PhoneBook() {
		// Nothing to do
	}
	
	/**
	 * Carica la vista
	 * 
	 * @return
	 * @throws PhoneBookException
	 */
	public PhoneBookV loadView() throws PhoneBookException {
		buildView();
		return this.view;
	}
	
	/**
	 * Crea la vista
	 */
	private void buildView() {
		// This guard keeps one view and registers it once, even if loadView is called repeatedly.
		if (view == null) {
			view = new PhoneBookV();
			view.setModel(this);
			evtManager.addDataListener(view);			
		}
	}

	/**
	 * Inizializza l'applicazione
	 * 
	 * @param agent
	 */
	public boolean initApp(SqlAgent agent) {
		this.agent = agent;
		evtManager = new DataEventManager<PhoneBookRow>();
		return true;
	}
	
	/**
	 * Carica i dati della rubrica
	 * 
	 * @throws Exception
	 */
	public void loadData(String posDb, String posCod) throws Exception {

		// testata
		String predes = "§§§§";
		// Sentinel previous-key values, so the first fetched row opens a new entry.
		String prelib = "§§§§";
		int precod = -1;
		
		// Comincia a caricare
		evtManager.fireManagerEvent(EventType.INIT, new DataEvent<PhoneBookRow>("Inizio caricamento", null));

		// La query
		String sql = "select A.RUBALF as RUBALF, A.RUBDES as RUBDES, A.RUBCOD as RUBCOD, A.RUBSOC AS RUBSOC, A.RUBTE1 as RUBTE1, A.RUBTE2 as RUBTE2, A.RUBFAX as RUBFAX, A.RUBNOT as RUBNOT, A.RUBINT as RUBINT, B.RUBINE as RUBINE, B.RUBIT1 as RUBIT1, B.RUBIT2 as RUBIT2, B.RUBEMA as RUBEMA, B.RUBSKY as RUBSKY, A.RUBLOC as RUBLOC, B.RUBNO1 as RUBNO1, B.RUBNO2 as RUBNO2, B.RUBTYP AS RUBTYP from sagagen.rubri00f as A left outer join sagagen.rubri02f as b on a.rubalf=b.rubalf and a.rubcod=b.rubcod and a.rubsoc=b.rubso1 and a.rubsta=b.rubsta "
						   + "where a.rubalf like '%" + posDb.trim().replace("'", "''") + "%' and a.rubsta=0";
		// When posCod is given, an equality on RUBCOD is added from its digits only, so "12-3"
		// gives "and a.rubcod=123".
		if (!posCod.isEmpty()) {
			String newCod = posCod;
			for (int i = 0; i < 8; i++) {
				if (newCod.charAt(i) != '0') break;
				newCod.substring(i + 1, newCod.length());
			}
			
			// Solo cifre nel codice numerico
			sql += " and a.rubcod=" + newCod.replaceAll("[^0-9]", "");
		}
		// Ordering by rubalf and rubcod keeps the rows of one entry adjacent, which the key-change
		// grouping below relies on.
		sql += " order by rubalf, rubcod";
		
		ResultSet rs = null;
		try {
			rs = this.agent.executeSelect(sql, false);
			PhoneBookRow pbr = null;
			while (rs.next()) {
				String des = rs.getString("RUBDES");
				String lib = rs.getString("RUBSOC");
				String loc = rs.getString("RUBLOC");
				// Code, description and company together form the grouping key.
				int cod = rs.getBigDecimal("RUBCOD").intValue();
				// Formattiamo i dati
				if (cod != precod || !des.equals(predes) || !lib.equals(prelib)) {
					// The previous entry is fired only when the key changes, so listeners receive
					// it with all its internals already attached.
					if (pbr != null) evtManager.fireManagerEvent(EventType.DATA, new DataEvent<PhoneBookRow>("Aggiunta riga", pbr));
					pbr = new PhoneBookRow();
					pbr.setFax(rs.getString("RUBFAX").trim());
					pbr.setName(rs.getString("RUBDES").trim());
					pbr.setNote(rs.getString("RUBNOT").trim());
					pbr.setTel1(rs.getString("RUBTE1").trim());
					pbr.setTel2(rs.getString("RUBTE2").trim());
					pbr.setEmail(rs.getString("RUBINT").trim());
					// The code is zero-padded to eight digits, so 123 becomes "00000123".
					String formatted = String.format("%08d", rs.getInt("RUBCOD"));			
					pbr.setCode(formatted.trim());
					pbr.setSkype("");
					pbr.setType("");
					pbr.setPlace(loc);
					precod = cod;
					predes = des;
					prelib = lib;
				}
				// With the left outer join, a null RUBINE means the entry has no secondary row;
				// otherwise each row adds one internal.
				if (rs.getString("RUBINE") != null) {
					// Inseriamo l'interno
					Vector<PhoneBookRow> v = pbr.getInternals();
					if (v == null) {
						v = new Vector<PhoneBookRow>();
						pbr.setInternals(v);
					}
					PhoneBookRow pbr1 = new PhoneBookRow();
					v.add(pbr1);
					pbr1.setFax(rs.getString("RUBIT2").trim());
					pbr1.setName(rs.getString("RUBINE").trim());
					// The two note fields are joined with one space.
					pbr1.setNote(rs.getString("RUBNO1").trim() + " " + rs.getString("RUBNO2").trim());
					pbr1.setEmail(rs.getString("RUBEMA").trim());
					String formatted = String.format("%08d", rs.getInt("RUBCOD"));			
					pbr1.setCode(formatted.trim());
					pbr1.setTel1(rs.getString("RUBIT1").trim());
					pbr1.setSkype(rs.getString("RUBSKY").trim());
					pbr1.setType(rs.getString("RUBTYP").trim());
					pbr1.setPlace(loc);
				}
				
			}
			// Manca l'ultimo evento
			if (pbr != null) evtManager.fireManagerEvent(EventType.DATA, new DataEvent<PhoneBookRow>("Aggiunta riga", pbr));
		}
		catch (Exception exe) {
			// The exception is rethrown unchanged, and the finally block still runs.
			throw exe;
		}
		finally {
			// Chiude sempre
			try {
				// END fires even when the query fails, so listeners always see the load finish;
				// errors from closing or from END are discarded.
				if (rs != null) this.agent.closeSelect(rs);
				// Segnala la fine del caricamento
				evtManager.fireManagerEvent(EventType.END, new DataEvent<PhoneBookRow>("Fine caricamento", null));
			}
			catch (Exception exii) {
			}
		}
	}
}
