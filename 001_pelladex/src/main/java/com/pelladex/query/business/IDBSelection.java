/*
 * Holds the conditions of a query's selection as twelve parallel vectors, one entry per row, and
 * exposes them to Swing as a 13-column table model for editing. Edits arrive through setValueAt,
 * which resolves typed field names through the shared files map and pads the other vectors with
 * ensureRow when column 1 creates a row. getWhere walks the rows in order and builds the condition
 * text, taking each value from a replacement property, then a launch value, then the row's own
 * operand; addParam publishes row values as output parameters. getXML and propertyFromXML save and
 * restore the rows, and events from the owning query drop formula rows that no longer resolve.
 * getWhere and addParam read every vector at the index of fields, so the vectors must stay
 * aligned.
 */
package com.pelladex.query.business;

import com.pelladex.query.interfaces.IDBSaveRestore;
import com.pelladex.query.utils.DateManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Description: The Database Selection model
 **/
public class IDBSelection extends AbstractTableModel implements IDBSaveRestore, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Left-hand side of each row: the object files returns for the typed name, or "" in a row
	 * padded by ensureRow; getWhere and getXML skip null and empty entries.
	 */
	private Vector fields = null;

	/**
	 * Right-hand side of each row: an IDBField when set through column 3, a String literal when
	 * set through column 4; getValueAt, getWhere and getXML tell the two apart by type.
	 */
	private Vector operands = null;

	/**
	 * Operator names as entered, turned into SQL text by getOpConversion.
	 */
	private Vector operators = null;

	/**
	 * Text placed between a row and the next one; getWhere uses "and" when it is empty.
	 */
	private Vector connectors = null;

	private Vector openParens = null;

	private Vector closeParens = null;

	/**
	 * Booleans; a true entry sends the row's value through DateManager.getInternalDateFormat
	 * instead of quoting it.
	 */
	private Vector isDate = null;

	/**
	 * Booleans marking rows whose value is asked for at launch and then taken, in row order, from
	 * launchParams.
	 */
	private Vector requestVideo = null;

	/**
	 * Prompt description and default choices for each prompted row, returned by getLaunchRequest.
	 */
	private Vector videoTexts = null;

	private Vector videoChoices = null;

	/**
	 * Name under which a forced value for the row is looked up, with the "qif" prefix in addParam
	 * and through the query's getParNumMap in getWhere; empty means none.
	 */
	private Vector inputParamNames = null;

	/**
	 * Name under which addParam publishes the row's value, with the "qif" prefix; empty means the
	 * row publishes nothing.
	 */
	private Vector outputParamNames = null;

	/**
	 * Map from complex name to field object, supplied by the caller; names typed in columns 1 and
	 * 3 are resolved through it.
	 */
	private Map files = null;

	/**
	 * Owning query; supplies the join option, the parameter map and properties, and the change
	 * events this model listens to.
	 */
	private IDBQuery query = null;

	/**
	 * Values supplied at launch, used one per prompted row by addParam and getWhere.
	 */
	private String[] launchParams = null;

	/**
	 * Row being restored; the NodeList overload of propertyFromXML sets it before each node so the
	 * Node overload writes into that row.
	 */
	private int xmlIndex = 0;

	/**
	 * Registers this model as a listener on the query so its property changes reach
	 * propertyChange; finalize removes the registration.
	 */
	public IDBSelection(IDBQuery pQry, Map pFiles) {

		super();

		fields = new Vector();

		operands = new Vector();

		operators = new Vector();

		connectors = new Vector();

		openParens = new Vector();

		closeParens = new Vector();

		isDate = new Vector();

		requestVideo = new Vector();

		videoTexts = new Vector();

		videoChoices = new Vector();

		inputParamNames = new Vector();

		outputParamNames = new Vector();

		files = pFiles;

		query = pQry;

		query.addPropertyChangeListener(this);

	}

	/**
	 * Swaps in a new files map and drops every row that cannot survive it: rows with a formula
	 * field on either side, and rows whose IDBFileField on either side has a complex name missing
	 * from the new map. Each removal takes the entry out of all twelve vectors together.
	 */
	public void updateFilesRef(Map pFiles) {

		files = pFiles;

		for (int i = 0; i < fields.size(); i++) {

			if (fields.elementAt(i) instanceof IDBFormulaField || operands.elementAt(i) instanceof IDBFormulaField) {

				fields.remove(i);

				operands.remove(i);

				operators.remove(i);

				connectors.remove(i);

				openParens.remove(i);

				closeParens.remove(i);

				isDate.remove(i);

				requestVideo.remove(i);

				videoTexts.remove(i);

				videoChoices.remove(i);

				inputParamNames.remove(i);

				outputParamNames.remove(i);

				// Steps back so the loop's increment revisits index i, which now holds the row
				// that followed the removed one.
				i--;

			} else if (fields.elementAt(i) instanceof IDBFileField
					&& !files.containsKey(((IDBFileField) fields.elementAt(i)).getComplexName())) {

				fields.remove(i);

				operands.remove(i);

				operators.remove(i);

				connectors.remove(i);

				openParens.remove(i);

				closeParens.remove(i);

				isDate.remove(i);

				requestVideo.remove(i);

				videoTexts.remove(i);

				videoChoices.remove(i);

				inputParamNames.remove(i);

				outputParamNames.remove(i);

				i--;

			} else if (operands.elementAt(i) instanceof IDBFileField
					&& !files.containsKey(((IDBFileField) operands.elementAt(i)).getComplexName())) {

				fields.remove(i);

				operands.remove(i);

				operators.remove(i);

				connectors.remove(i);

				openParens.remove(i);

				closeParens.remove(i);

				isDate.remove(i);

				requestVideo.remove(i);

				videoTexts.remove(i);

				videoChoices.remove(i);

				inputParamNames.remove(i);

				outputParamNames.remove(i);

				i--;

			}

		}

	}

	/**
	 * Trims the operator name and maps it to SQL text; null or any unknown name gives "". For
	 * example " range " becomes "between ". The range and like forms carry a trailing space, and
	 * getWhere's added trailing space is removed by the trim.
	 */
	public String getOpConversion(String pOp) {

		String output = null;

		if (pOp == null) output = "";

		else if (pOp.trim().equals("uguale")) output = "=";

		else if (pOp.trim().equals("minore")) output = "<";

		else if (pOp.trim().equals("min/uguale")) output = "<=";

		else if (pOp.trim().equals("maggiore")) output = ">";

		else if (pOp.trim().equals("magg/uguale")) output = ">=";

		else if (pOp.trim().equals("diverso")) output = "<>";

		else if (pOp.trim().equals("incluso")) output = "in";

		else if (pOp.trim().equals("non incluso")) output = "not in";

		else if (pOp.trim().equals("range")) output = "between ";

		else if (pOp.trim().equals("no range")) output = "not between ";

		else if (pOp.trim().equals("simile")) output = "like ";

		else if (pOp.trim().equals("non simile")) output = "not like ";

		else output = "";

		return output;

	}

	/**
	 * True for the comparison and like operators, false for incluso, non incluso, range and no
	 * range; null and unknown names count as unary. getWhere quotes CHAR values only for unary
	 * operators, so list and range values stay as typed.
	 */
	public boolean isUnary(String pOp) {

		boolean isUnary = true;

		if (pOp == null) isUnary = true;

		else if (pOp.trim().equals("uguale")) isUnary = true;

		else if (pOp.trim().equals("minore")) isUnary = true;

		else if (pOp.trim().equals("min/uguale")) isUnary = true;

		else if (pOp.trim().equals("maggiore")) isUnary = true;

		else if (pOp.trim().equals("magg/uguale")) isUnary = true;

		else if (pOp.trim().equals("diverso")) isUnary = true;

		else if (pOp.trim().equals("incluso")) isUnary = false;

		else if (pOp.trim().equals("non incluso")) isUnary = false;

		else if (pOp.trim().equals("range")) isUnary = false;

		else if (pOp.trim().equals("no range")) isUnary = false;

		else if (pOp.trim().equals("simile")) isUnary = true;

		else if (pOp.trim().equals("non simile")) isUnary = true;

		return isUnary;

	}

	/**
	 * Writes each row's value into aReplacementProperties under "qif" plus its output name, for
	 * use by another query. The value is the forced property "qif" plus the input name if present,
	 * otherwise the next launch value for a prompted row, otherwise the row's operand text. Rows
	 * with a null field or a field operand are skipped.
	 */
	public void addParam(Properties aReplacementProperties, Properties aForeceSubstitutionProperties) {

		String param = null;

		boolean isForcedSubstituted = false;

		// Counts the launch values taken so far; only prompted rows without a forced value advance
		// it.
		int launchIndex = 0;

		for (int i = 0; i < fields.size(); i++) {

			if (fields.elementAt(i) == null || operands.elementAt(i) instanceof IDBField) continue; // if is a field should not be subsituted

			param = getOperandName(operands.elementAt(i));

			isForcedSubstituted = false;

			// When the forced property is absent param stays null, so such a row can publish only
			// a launch value, never its operand.
			if (aForeceSubstitutionProperties != null && !((String)inputParamNames.elementAt(i)).isEmpty()) {

				try {
					param = aForeceSubstitutionProperties.getProperty("qif" + ((String)inputParamNames.elementAt(i)).toString());
					if (param != null) {
						isForcedSubstituted = true;
					}
				} catch (Exception e) {
					param = null;
				}

			}

			if (((Boolean) requestVideo.elementAt(i)).booleanValue() == true && launchParams != null && launchParams.length >= (launchIndex + 1) && isForcedSubstituted == false) {
				param = launchParams[launchIndex];
				launchIndex++;
			}

			// Nothing is written for a row without a value or without an output name.
			if (param != null && outputParamNames != null && !((String)outputParamNames.elementAt(i)).isEmpty()) {

				aReplacementProperties.setProperty(new String("qif" + (String)outputParamNames.elementAt(i)).toString(), param);
				
			}

		}

	}

	/**
	 * Appends, for each non-empty row, its open paren, field name, SQL operator, value, close
	 * paren and connector. For example, a CHAR field whose complex name is A.CODE, operator
	 * "uguale", literal "X1" and an empty connector, followed by another row, gives "A.CODE ='X1'
	 * and ".
	 */
	public String getWhere(Properties aReplacementProperties) {

		String retStr = null;

		StringBuffer retBuffer = new StringBuffer();

		boolean isAutoGeneratedAnd = false;

		int launchIndex = 0;

		String param = null;

		for (int i = 0; i < fields.size(); i++) {

			if (fields.elementAt(i) == null || fields.elementAt(i).toString().equals("")) continue;

			param = null;

			if (openParens.elementAt(i) != null) retBuffer.append((String) openParens.elementAt(i));

			// With left join enabled and a literal operand, a file field whose marker is not 'A'
			// is wrapped as "(name is null or name op value)", so a null from a row with no joined
			// match also satisfies the condition.
			if (fields.elementAt(i) instanceof IDBFileField && ((IDBFileField) fields.elementAt(i)).getFileMarker() != 'A' && query.getQueryOptions().isLeftJoin() && operands.elementAt(i) instanceof String) {// Only for not FileMarker 'A' on IDBFileField
				isAutoGeneratedAnd = true;
				retBuffer.append(" (" + getOperandName(fields.elementAt(i)) + " is null or ");
			}

			retBuffer.append(getOperandName(fields.elementAt(i)));

			retBuffer.append(" " + getOpConversion((String) operators.elementAt(i) + " "));

			param = getOperandName(operands.elementAt(i));

			boolean isForcedSubstituted = false;
			// A named input parameter is read through the query's parameter map; if it is named
			// but absent, the value becomes "" rather than the operand.
			if (aReplacementProperties != null && !((String)inputParamNames.elementAt(i)).isEmpty()) {

				try {
					param = query.getParNumMap().getProperty(aReplacementProperties, ((String)inputParamNames.elementAt(i)).toString());
				} catch (Exception e) {
					param = null;
				}

				if (param == null) {
					param = "";
				} else {
					isForcedSubstituted = true;
				}
			}

			// a value typed at launch or passed by another query, not the operand of the query itself
			boolean isValue = isForcedSubstituted;

			// Prompted rows without a forced value take launch values in order. With launchParams
			// {"5","7"} and three prompted rows, the first gets "5", the second "7" and the third
			// keeps its operand.
			if (((Boolean) requestVideo.elementAt(i)).booleanValue() == true && launchParams != null && launchParams.length >= (launchIndex + 1) && isForcedSubstituted == false) {
				param = launchParams[launchIndex];
				launchIndex++;
				isValue = true;
			}

			// Date rows are converted whatever the field type and are not quoted here.
			if (((Boolean) isDate.elementAt(i)).booleanValue() == true) {

				param = DateManager.getInternalDateFormat(param);

			} else if (operands.elementAt(i) instanceof IDBField == false && ((IDBField) fields.elementAt(i)).getFType().equals("CHAR") && isUnary((String) operators.elementAt(i)) == true) {

				if (param == null || param.trim().length() == 0) param = "''";
				else if (isValue) {
					// one literal: the quotes that may enclose it are dropped, the ones inside doubled
					String trimmed = param.trim();
					// Example: "it's" becomes "'it''s'", "'abc'" becomes "'abc'", and a lone "'"
					// (length 1, so not stripped) becomes "''''".
					String value = trimmed.length() > 1 && trimmed.startsWith("'") && trimmed.endsWith("'") ? trimmed.substring(1, trimmed.length() - 1) : param;
					param = "'" + value.replace("'", "''") + "'";
				} else {
					// An operand written in the query itself is kept as SQL text and only gets the
					// enclosing quotes it lacks: abc and 'abc both give 'abc', and inner quotes
					// are left alone.
					if (param.trim().startsWith("'") == false) {
						param = "'" + param;
					}
					if (param.trim().endsWith("'") == false) {
						param = param + "'";
					}
				}

			}

			retBuffer.append(param);

			// Closes the "( ... is null or" group opened above for this row.
			if (isAutoGeneratedAnd == true) {
				isAutoGeneratedAnd = false;
				retBuffer.append(") ");
			}

			if (closeParens.elementAt(i) != null) retBuffer.append((String) closeParens.elementAt(i));

			// No connector is written after the last vector index.
			if (connectors.elementAt(i) != null && i < fields.size() - 1) {

				String current = (String) connectors.elementAt(i);

				if (current.equals("")) current = "and";

				retBuffer.append(" " + current + " ");

			}

		}

		retStr = retBuffer.toString();

		return retStr;

	}

	/**
	 * Gives an IDBField's complex name, a String unchanged, and "" for anything else, including
	 * null.
	 */
	private static String getOperandName(Object pFieldOrString) {

		String operandName = "";

		if (pFieldOrString instanceof IDBField) {

			IDBField field = (IDBField) pFieldOrString;

			operandName = field.getComplexName();

		} else if (pFieldOrString instanceof String) {

			operandName = (String) pFieldOrString;

		}

		return operandName;

	}

	/**
	 * The extra row is the empty one the user fills in to add a condition; setValueAt appends when
	 * it is written.
	 */
	public int getRowCount() {

		return fields.size() + 1;

	}

	public int getColumnCount() {

		// Thirteen columns, matched by getColumnName, getValueAt and setValueAt.
		return 13;

	}

	/**
	 * Each column reads one vector; an index past its end, such as the trailing empty row, gives
	 * "" or false. Columns 3 and 4 both read operands, showing it in column 3 only when it is a
	 * field and in column 4 only when it is a String.
	 */
	public Object getValueAt(int pRow, int pCol) {

		Object ret = "";

		switch (pCol) {

			case 0:
				if (pRow <= openParens.size() - 1) ret = ((String) openParens.elementAt(pRow)).toString();
				else ret = "";
				break;

			case 1:
				if (pRow <= fields.size() - 1) ret = getOperandName(fields.elementAt(pRow));
				else ret = "";
				break;

			case 2:
				if (pRow <= operators.size() - 1) ret = ((String) operators.elementAt(pRow)).toString();
				else ret = "";
				break;

			case 3:
				if (pRow <= operands.size() - 1 && operands.elementAt(pRow) instanceof IDBField) ret = getOperandName(operands.elementAt(pRow));
				else ret = "";
				break;

			case 4:
				if (pRow <= operands.size() - 1 && operands.elementAt(pRow) instanceof String) ret = getOperandName(operands.elementAt(pRow));
				else ret = "";
				break;

			case 5:
				if (pRow <= closeParens.size() - 1) ret = ((String) closeParens.elementAt(pRow)).toString();
				else ret = "";
				break;

			case 6:
				if (pRow <= connectors.size() - 1) ret = ((String) connectors.elementAt(pRow)).toString();
				else ret = "";
				break;

			case 7:
				if (pRow <= isDate.size() - 1) ret = isDate.elementAt(pRow);
				else ret = new Boolean(false);
				break;

			case 8:
				if (pRow <= requestVideo.size() - 1) ret = requestVideo.elementAt(pRow);
				else ret = new Boolean(false);
				break;

			case 9:
				if (pRow <= videoTexts.size() - 1) ret = ((String) videoTexts.elementAt(pRow)).toString();
				else ret = "";
				break;

			case 10:
				if (pRow <= videoChoices.size() - 1) ret = ((String) videoChoices.elementAt(pRow)).toString();
				else ret = "";
				break;

			case 11:
				if (pRow <= inputParamNames.size() - 1) ret = inputParamNames.elementAt(pRow);
				else ret = "";
				break;

			case 12:
				if (pRow <= outputParamNames.size() - 1) ret = outputParamNames.elementAt(pRow);
				else ret = "";
				break;

			default:
				ret = "";

		}

		return ret;

	}

	public String getColumnName(int pCol) {

		String ret = "";

		switch (pCol) {

			case 0:
				ret = "(";
				break;

			case 1:
				ret = "Campo";
				break;

			case 2:
				ret = "Test";
				break;

			case 3:
				ret = "Campo";
				break;

			case 4:
				ret = "Valore";
				break;

			case 5:
				ret = ")";
				break;

			case 6:
				ret = "And/Or";
				break;

			case 7:
				ret = "Data?";
				break;

			case 8:
				ret = "da Rich. a Video?";
				break;

			case 9:
				ret = "Con descrizione:";
				break;

			case 10:
				ret = "Valori default (sep. da ;)";
				break;

			case 11:
				ret = "Num. Param. Ingr.";
				break;

			case 12:
				ret = "Num. Param. Usc.";
				break;

			default:
				ret = "";
		}

		return ret;

	}

	/**
	 * Overwrites an existing row or appends for a row past the end. Column 1 creates rows: on the
	 * trailing row it appends the looked-up field, pads every other vector with ensureRow and
	 * fires a data change so the table grows; clearing column 1 of an existing row deletes the
	 * row. Other columns past the end append to their own vector only.
	 */
	public void setValueAt(Object pValue, int pRow, int pCol) {

		switch (pCol) {

			case 0:
				if (pRow <= openParens.size() - 1) openParens.setElementAt(pValue.toString(), pRow);
				else openParens.add(pValue.toString());
				break;

			case 1:
				if (pRow <= fields.size() - 1) {
					if (pValue != null && pValue.toString().equals("") == false) {
						pValue = files.get(pValue.toString());
						fields.setElementAt(pValue, pRow);
					} else { // remove that row
						removeRow(pRow);
						this.fireTableDataChanged();
					}
				} else {
					pValue = files.get(pValue.toString());
					fields.add(pValue);
					ensureRow(pRow);
					this.fireTableDataChanged();
				}
				break;

			case 2:
				if (pRow <= operators.size() - 1) operators.setElementAt(pValue.toString(), pRow);
				else operators.add(pValue.toString());
				break;

			case 3:
				// Only names present in files are accepted; an unknown name leaves the operand as
				// it was.
				if (pRow <= operands.size() - 1) {
					if (files.containsKey(pValue.toString())) {
						pValue = files.get(pValue.toString());
						operands.setElementAt(pValue, pRow);
					}
				} else {
					if (files.containsKey(pValue.toString())) {
						pValue = files.get(pValue.toString());
						operands.add(pValue);
					}
				}
				break;

			case 4:
				// An empty string is ignored, so the previous operand stays.
				if (pRow <= operands.size() - 1) {
					if (pValue.toString() != null && pValue.toString().equals("") == false) operands.setElementAt(pValue.toString(), pRow);
				} else {
					if (pValue.toString() != null && pValue.toString().equals("") == false) operands.add(pValue.toString());
				}
				break;

			case 5:
				if (pRow <= closeParens.size() - 1) closeParens.setElementAt(pValue.toString(), pRow);
				else closeParens.add(pValue.toString());
				break;

			case 6:
				if (pRow <= connectors.size() - 1) connectors.setElementAt(pValue.toString(), pRow);
				else connectors.add(pValue.toString());
				break;

			case 7:
				if (pRow <= isDate.size() - 1) isDate.setElementAt(((Boolean) pValue).booleanValue(), pRow);
				else isDate.add(((Boolean) pValue).booleanValue());
				break;

			case 8:
				if (pRow <= requestVideo.size() - 1) requestVideo.setElementAt(((Boolean) pValue).booleanValue(), pRow);
				else requestVideo.add(((Boolean) pValue).booleanValue());
				break;

			case 9:
				if (pRow <= videoTexts.size() - 1) videoTexts.setElementAt(pValue.toString(), pRow);
				else videoTexts.add(pValue.toString());
				break;

			case 10:
				if (pRow <= videoChoices.size() - 1) videoChoices.setElementAt(pValue.toString(), pRow);
				else videoChoices.add(pValue.toString());
				break;

			case 11:
				if (pRow <= inputParamNames.size() - 1) inputParamNames.setElementAt(pValue.toString(), pRow);
				else inputParamNames.add(pValue.toString());
				break;

			case 12:
				if (pRow <= outputParamNames.size() - 1) outputParamNames.setElementAt(pValue.toString(), pRow);
				else outputParamNames.add(pValue.toString());
				break;

		}

	}

	/**
	 * On any event from the query, drops rows whose formula field, on either side, has an FName
	 * that is no longer a key in files.
	 */
	public void propertyChange(PropertyChangeEvent pPCE) {

		if (fields != null) {

			for (int j = 0; j < fields.size(); j++) {

				if (fields.elementAt(j) instanceof IDBFormulaField) {

					IDBFormulaField formula = (IDBFormulaField) fields.elementAt(j);

					if (files.containsKey(formula.getFName()) == false) { // remove that row
						removeRow(j);
					}

				}

			}

		}

		if (operands != null) {

			for (int j = 0; j < operands.size(); j++) {

				if (operands.elementAt(j) instanceof IDBFormulaField) {

					IDBFormulaField formula = (IDBFormulaField) operands.elementAt(j);

					if (files.containsKey(formula.getFName()) == false) { // remove that row
						removeRow(j);
					}

				}

			}

		}

		return;

	}

	/**
	 * Removes the index from each vector separately; each exception is swallowed, so a vector
	 * shorter than pRow does not stop the removal from the others.
	 */
	private void removeRow(int pRow) {

		try {
			fields.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			operands.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			operators.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			connectors.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			openParens.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			closeParens.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			isDate.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			requestVideo.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			videoTexts.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			videoChoices.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			inputParamNames.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

		try {
			outputParamNames.removeElementAt(pRow);
		} catch (Exception ex) {
		}
		;

	}

	/**
	 * Appends one default entry to each vector that has no index pRow. It adds at most one, so it
	 * fills only the case where pRow is the next index: after column 1 appends, fields has 3
	 * entries and operands 2 with pRow 2, so operands gets "".
	 */
	private void ensureRow(int pRow) {

		if (pRow > fields.size() - 1) fields.addElement("");

		if (pRow > operands.size() - 1) operands.addElement("");

		if (pRow > operators.size() - 1) operators.addElement("");

		if (pRow > connectors.size() - 1) connectors.addElement("");

		if (pRow > openParens.size() - 1) openParens.addElement("");

		if (pRow > closeParens.size() - 1) closeParens.addElement("");

		if (pRow > isDate.size() - 1) isDate.addElement(new Boolean(false));

		if (pRow > requestVideo.size() - 1) requestVideo.addElement(new Boolean(false));

		if (pRow > videoTexts.size() - 1) videoTexts.addElement("");

		if (pRow > videoChoices.size() - 1) videoChoices.addElement("");

		if (pRow > inputParamNames.size() - 1) inputParamNames.addElement("");

		if (pRow > outputParamNames.size() - 1) outputParamNames.addElement("");

	}

	/**
	 * Detaches the listener added in the constructor.
	 */
	protected void finalize() throws Throwable {

		query.removePropertyChangeListener(this);

		super.finalize();

		return;

	}

	public boolean isCellEditable(int row, int col) {

		return true;

	}

	/**
	 * Columns 7 and 8 report Boolean so JTable shows them as check boxes; any other unlisted
	 * column falls through to the superclass, which returns Object.
	 */
	public Class getColumnClass(int col) {

		switch (col) {

			case 0:
				return String.class;

			case 1:
				return String.class;

			case 2:
				return String.class;

			case 3:
				return String.class;

			case 4:
				return String.class;

			case 5:
				return String.class;

			case 6:
				return String.class;

			case 7:
				return Boolean.class;

			case 8:
				return Boolean.class;

			case 9:
				return String.class;

			case 10:
				return String.class;

			case 11:
				return String.class;

			default:
				return super.getColumnClass(col);

		}

	}

	/**
	 * Values must follow the order of the prompted rows, one per row, since addParam and getWhere
	 * take them by position.
	 */
	public void setLaunchParms(String[] params) {

		launchParams = params;

	}

	/**
	 * Lists the rows to ask for at launch: prompted rows with no value for their input name in the
	 * query's properties. Each result row holds the description, the operand text, the field's
	 * preferred length and the default choices; the field is cast to IDBField.
	 */
	public String[][] getLaunchRequest() {

		Vector descriptions = new Vector();

		Vector operandsName = new Vector();

		Vector fieldsName = new Vector();

		Vector choices = new Vector();

		for (int i = 0; i < fields.size(); i++) {

			String currentPropertyName = (String)inputParamNames.elementAt(i);

			if (((Boolean) requestVideo.elementAt(i)).booleanValue() == true &&

			(query.getPropQry() == null || currentPropertyName == null || currentPropertyName.isEmpty() ||

			query.getParNumMap().getProperty(query.getPropQry(), currentPropertyName) == null)

			) {
				descriptions.add((String) videoTexts.elementAt(i));
				choices.add((String) videoChoices.elementAt(i));
				operandsName.add(operands.elementAt(i));
				fieldsName.add(fields.elementAt(i));
			}

		}

		String[][] initMatrix = new String[descriptions.size()][4];

		for (int i = 0; i < descriptions.size(); i++) {

			initMatrix[i][0] = ((String) descriptions.elementAt(i)).toString();

			initMatrix[i][1] = operandsName.elementAt(i).toString();

			initMatrix[i][2] = String.valueOf(((IDBField) fieldsName.elementAt(i)).getPreferredLen());

			initMatrix[i][3] = ((String) choices.elementAt(i)).toString();

		}

		return initMatrix;

	}

	/**
	 * Writes one IDBSelection element per non-empty row, its index attribute the vector index,
	 * with lines ending in "\r\n". sel2 is typed "selection" for a field operand and "string" for
	 * a literal. Names, operand, prompt texts and parameter names go through IDBQuery.escapeXml;
	 * parentheses, operator and connector are written as they are.
	 */
	public String getXML() {

		StringBuffer retStr = new StringBuffer();

		for (int i = 0; i < fields.size(); i++) {

			if (fields.elementAt(i) == null || fields.elementAt(i).toString().equals("")) continue;

			retStr.append("<IDBSelection index=\"" + i + "\">\r\n");

			retStr.append("      <par1>");

			retStr.append(getValueAt(i, 0).toString());

			retStr.append("</par1>\r\n");

			retStr.append("      <sel1>");

			retStr.append(IDBQuery.escapeXml(getValueAt(i, 1).toString()));

			retStr.append("</sel1>\r\n");

			retStr.append("      <codop>");

			retStr.append(getValueAt(i, 2).toString());

			retStr.append("</codop>\r\n");

			retStr.append("      <sel2 type=\"");

			if (i <= operands.size() - 1 && operands.elementAt(i) instanceof IDBField) {
				retStr.append("selection\">");
				retStr.append(IDBQuery.escapeXml(getValueAt(i, 3).toString()));
			}

			if (i <= operands.size() - 1 && operands.elementAt(i) instanceof String) {
				retStr.append("string\">");
				retStr.append(IDBQuery.escapeXml(getValueAt(i, 4).toString()));
			}

			retStr.append("</sel2>\r\n");

			retStr.append("      <par2>");

			retStr.append(getValueAt(i, 5).toString());

			retStr.append("</par2>\r\n");

			retStr.append("      <bool>");

			retStr.append(getValueAt(i, 6).toString());

			retStr.append("</bool>\r\n");

			retStr.append("      <isData>");

			retStr.append(getValueAt(i, 7).toString());

			retStr.append("</isData>\r\n");

			retStr.append("      <videoRequest>");

			retStr.append(getValueAt(i, 8).toString());

			retStr.append("</videoRequest>\r\n");

			retStr.append("      <videoText>");

			retStr.append(IDBQuery.escapeXml(getValueAt(i, 9).toString()));

			retStr.append("</videoText>\r\n");

			retStr.append("      <videoChoice>");

			retStr.append(IDBQuery.escapeXml(getValueAt(i, 10).toString()));

			retStr.append("</videoChoice>\r\n");

			retStr.append("      <numInput>");

			retStr.append(IDBQuery.escapeXml(getValueAt(i, 11).toString()));

			retStr.append("</numInput>\r\n");

			retStr.append("      <numOutput>");

			retStr.append(IDBQuery.escapeXml(getValueAt(i, 12).toString()));

			retStr.append("</numOutput>\r\n");

			retStr.append("</IDBSelection>\r\n");

		}

		return retStr.toString();

	}

	/**
	 * Node i restores row i, whatever index attribute the element carries.
	 */
	public void propertyFromXML(NodeList pList) {

		if (pList == null || pList.getLength() == 0) return;

		for (int i = 0; i < pList.getLength(); i++) {

			Node tmp = pList.item(i);

			// Must be set before delegating, since the Node overload reads it for the target row.
			xmlIndex = i;

			propertyFromXML(tmp);

		}

		return;

	}

	/**
	 * Dispatches each child element by name to the matching setValueAt column, using "" when it
	 * has no text. In getXML's order a new row is built safely: par1 appends to openParens alone,
	 * sel1 appends the field and ensureRow pads the other vectors, and the later elements then
	 * overwrite existing slots.
	 */
	public void propertyFromXML(Node pNode) {

		NodeList tmpList = pNode.getChildNodes();

		for (int i = 0; i < tmpList.getLength(); i++) {

			Node tmp = tmpList.item(i);

			if (tmp.getNodeName().equals("par1")) {

				String toEnter = "";

				if (tmp.hasChildNodes()) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 0);

			} else if (tmp.getNodeName().equals("sel1")) {

				String toEnter = "";

				if (tmp.getFirstChild() != null) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 1);

			} else if (tmp.getNodeName().equals("codop")) {

				String toEnter = "";

				if (tmp.getFirstChild() != null) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 2);

			} else if (tmp.getNodeName().equals("sel2")) {

				String toEnter = "";

				if (tmp.hasChildNodes()) toEnter = tmp.getFirstChild().getNodeValue();

				NamedNodeMap attrs = tmp.getAttributes();

				Node typeAttr = attrs.getNamedItem("type");

				String currType = "string";

				if (typeAttr != null) currType = typeAttr.getNodeValue();

				// Without a type attribute the value is taken as a literal and goes to column 4.
				if (currType.equals("selection")) this.setValueAt(toEnter, xmlIndex, 3);
				else this.setValueAt(toEnter, xmlIndex, 4);

			} else if (tmp.getNodeName().equals("par2")) {

				String toEnter = "";

				if (tmp.hasChildNodes()) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 5);

			} else if (tmp.getNodeName().equals("bool")) {

				String toEnter = "";

				if (tmp.hasChildNodes()) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 6);

			} else if (tmp.getNodeName().equals("isData")) {

				// Boolean.valueOf is true only for "true", ignoring case; this element must have a
				// text child.
				this.setValueAt(Boolean.valueOf(tmp.getFirstChild().getNodeValue()), xmlIndex, 7);

			} else if (tmp.getNodeName().equals("videoRequest")) {

				this.setValueAt(Boolean.valueOf(tmp.getFirstChild().getNodeValue()), xmlIndex, 8);

			} else if (tmp.getNodeName().equals("videoText")) {

				String toEnter = "";

				if (tmp.hasChildNodes()) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 9);

			} else if (tmp.getNodeName().equals("videoChoice")) {

				String toEnter = "";

				if (tmp.hasChildNodes()) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 10);

			} else if (tmp.getNodeName().equals("numInput")) {

				String toEnter = "";

				if (tmp.getFirstChild() != null) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 11);

			} else if (tmp.getNodeName().equals("numOutput")) {

				String toEnter = "";

				if (tmp.getFirstChild() != null) toEnter = tmp.getFirstChild().getNodeValue();

				this.setValueAt(toEnter, xmlIndex, 12);

			}

		}

		return;

	}

}
