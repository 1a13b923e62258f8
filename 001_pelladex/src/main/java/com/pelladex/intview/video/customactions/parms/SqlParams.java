/*
 * Parses a text definition of SQL parameters, one per line, into SqlParam objects. fill lets the
 * user enter their values through ParamsEditor, and the values are then available from
 * getParmsValues in parameter order.
 */
package com.pelladex.intview.video.customactions.parms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class SqlParams {

	/* parms fields */
	private final List<SqlParam> parms = new ArrayList<>();
	/**
	 * Stays null until the dialog is confirmed with OK.
	 */
	private List<?> parmsValues;

	public SqlParams(String string) {
		this.populate(string);
	}

	private void populate(String string) {
		parms.clear();
		if (string.isEmpty()) {
			return;
		}
		// Runs of CR and LF act as one separator, so blank lines are skipped.
		String[] lines = string.split("[\\r\\n]+");
		for (String line : lines) {
			String[] fields = line.split("%");
			parms.add(this.parseParm(fields));
		}
	}

	/**
	 * The fields are type code, caption and default, then per type: length for S, precision and
	 * scale for N, pattern for D. For example, N%Amount%0%10%2 is a number with scale 2.
	 */
	private SqlParam parseParm(String[] parm) {
		SqlParam param = new SqlParam();
		param.setType(ParmType.fromRaw(parm[0]));
		param.setCaption(parm[1]);
		param.setDft(parm[2]);
		switch (param.getType()) {
		case STRING:
			param.setLength(Integer.parseInt(parm[3]));
			break;
		case NUMBER:
			param.setPrecision(Integer.parseInt(parm[3]));
			param.setScale(Integer.parseInt(parm[4]));
			break;
		case DATE:
			param.setDatePattern(parm[3]);
			break;
		default:
			break;
		}
		return param;
	}

	protected List<SqlParam> getParms() {
		return parms;
	}

	public List<?> getParmsValues() {
		return parmsValues;
	}

	protected void setParmsValues(List<?> parmsValues) {
		this.parmsValues = parmsValues;
	}

	public boolean fill(Shell shell) {
		ParamsEditor pe = new ParamsEditor(shell);
		return pe.open(this);
	}

	public enum ParmType {

		STRING("S"), NUMBER("N"), DATE("D"), COMBOSTRING("C");

		private final String raw;

		private ParmType(String raw) {
			this.raw = raw;
		}

		/**
		 * The code must match exactly; an unknown code returns null.
		 */
		public static ParmType fromRaw(String input) {
			for (ParmType type : values()) {
				if (type.raw.equals(input)) {
					return type;
				}
			}
			return null;
		}
	}
}
