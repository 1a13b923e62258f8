/*
 * Fills a combo box from an SQL query given as widget parameters. loadParameters stores the query
 * and an optional column count, and collects any placeholder field names. With no placeholders the
 * rows are read at once. Otherwise reading waits until loadWidgetCorrelated, when loadDynData
 * gathers the current values of the named fields from the record. loadSqlData puts those values
 * and the library name into the query, runs it through the system SQL agent, and fills the
 * inherited value arrays.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.video.VideoCoordinate;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import lombok.SneakyThrows;

public class CComboSql extends CCombo {

	private SqlAgent sqla;
	private String sql;
	private int cols;
	/**
	 * Matches placeholders such as $sCUSTe$, capturing one to ten word characters (here CUST); the
	 * captured names are stored uppercased.
	 */
	private Pattern fieldsPattern = Pattern.compile("\\$s([\\w]{1,10})e\\$");
	private List<String> subFields = new ArrayList<String>();

	public CComboSql(VideoField videoField) {
		super(videoField);
	}

	@Override
	@SneakyThrows
	public void loadParameters(String[] cmbVals) {
		try {
			sql = cmbVals[0];
			if (cmbVals.length > 1)
				cols = Integer.parseInt(cmbVals[1]);
			else
				cols = 0;

			subFields.clear();
			Matcher matcher = fieldsPattern.matcher(sql);
			while (matcher.find())
				subFields.add(matcher.group(1).toUpperCase());
			// With placeholders the query cannot run yet, since it needs the current values of the
			// referenced fields; loadDynData runs it later.
			if (!subFields.isEmpty())
				return;

			loadSqlData(null);

		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, String.format(
					Messages.getString("error.video.loaderr"),
					getSymbolicName()), e);
		}
	}

	private void loadSqlData(Map<String, String> values)
			throws IntViewException, SQLException {
		ResultSet rs = null;
		try {
			// The agent is looked up once through the owner chain and then kept for later loads.
			if (sqla == null) {
				sqla = getVideoField().getFather().getFather().getManager()
						.getManager().getManager().getSqlSystemAgent();
			}
			String _sql = sql;
			VideoFile vf = getVideoField().getFather().getFather();
			_sql = _sql.replace("$LIBFILE$", vf.getFileLibName());

			if (values != null) {
				for (Map.Entry<String, String> sf : values.entrySet()) {
					// Each $sNAMEe$ token is replaced by the field value with single quotes
					// doubled, so O'HARA is inserted as O''HARA.
					_sql = _sql.replace(MessageFormat.format("$s{0}e$",
							sf.getKey()), sf.getValue().replace("'", "''"));
				}
			}
			_sql = SqlUtilities.fixNewLine(_sql);

			rs = sqla.executeSelect(_sql, false);

			List<String> privateValues = new ArrayList<String>();
			List<String> displayValues = new ArrayList<String>();

			// Two or more result columns mean column 1 is the stored value and column 2 the shown
			// text, e.g. SELECT CODE, DESCR. With one column the value itself is shown.
			fixedCombo = (rs.getMetaData().getColumnCount() > 1) ? true : false;

			while (rs.next()) {
				// Trailing blanks from padded character columns are dropped; a null column becomes
				// the text "null".
				privateValues.add(String.valueOf(rs.getObject(1)).stripTrailing());
				if (fixedCombo)
					displayValues.add(String.valueOf(rs.getObject(2)).stripTrailing());
			}

			// use default lenght only if use text description, otherwise no
			defaultWidth = fixedCombo && (cols == 0);

			if (fixedCombo) {
				comboValues = displayValues.toArray(new String[0]);
				comboPrivatesValues = privateValues.toArray(new String[0]);
			} else
				comboValues = privateValues.toArray(new String[0]);

		} finally {
			// The result set is released through the same agent even when reading fails.
			if (rs != null)
				sqla.closeSelect(rs);
		}

	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.ComboSql");
	}

	@Override
	public IntViewLayoutData getLayoutData() {
		IntViewLayoutData data = super.getLayoutData();
		// A cloned coordinate carries the configured column count, so the inherited coordinate
		// object is left unchanged. If cloning fails, the inherited layout is returned.
		if (cols == 0)
			return data;

		try {
			VideoCoordinate coor = data.getCoor().clone();
			coor.setNumOfCols(cols);
			return new IntViewLayoutData(coor);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return data;
	}

	protected void loadDynData() throws IntViewException {
		if (subFields.isEmpty())
			return;
		Map<String, String> dynData = new HashMap<String, String>();
		for (String f : subFields) {
			VideoField fld = null;
			// In a subfile row the field comes from the correlated subfile control at this row's
			// position. numRrn is 1-based, so row 3 reads element 2. Other records use the first
			// field with that name.
			if (videoField.getFather().getRecordType() == VideoRecordType.SUBFILE)
				fld = videoField.getFather().getSubfileControlCorrelated()
						.getFieldByName(f, true)[videoField.getNumRrn() - 1];
			else
				fld = videoField.getFather().getFieldByName(f, false)[0];
			dynData.put(f, fld.getFieldRawValue());
		}

		try {
			loadSqlData(dynData);
		} catch (IntViewException | SQLException e) {
			// Checked failures from the query are rethrown unchecked.
			throw new RuntimeException(e);
		}

	}

	@Override
	@SneakyThrows
	public Control loadWidgetCorrelated(Composite parent) {
		// Placeholder queries run here, before the inherited widget creation.
		loadDynData();
		return super.loadWidgetCorrelated(parent);
		
	}
}
