/*
 * Models one field of a display record: its name, scope, type, size, position, display attributes,
 * edit mask and current value. A field is built from XML nodes by loadFromXML, or from a compact
 * "name:row,col[:attrs]" string for subfile title constants, and loadCoordinates always runs after
 * the data is loaded because it needs the scope and edit mask. At run time, setOutput reads the
 * value and indicator states for record number numRrn from an AS400RecordBuffer, and setInput
 * writes the edited value back to the same buffer slot. Every value shown or stored passes through
 * a custom widget that is created lazily on first use and converts between host and local text.
 * Subfile rows are per-row copies made by cloneField, with their own attributes, widget and
 * coordinates.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.actions.Action;
import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400RecordBuffer;
import com.pelladex.intview.commons.as400.AS400TextConverter;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldEditMaskType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.ClassException;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.customwidgets.CCombo;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;
import com.pelladex.intview.video.customwidgets.LabelCustomWidget;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VideoField {

	private String fieldName = null;

	private int len = 0;

	private int dec = 0;

	private int row = 0;

	private int col = 0;

	private int oRow = 0;

	private int oCol = 0;

	private int rowShuffle = 0;

	private int colShuffle = 0;

	private VideoRecord father = null;

	private boolean onlyOutput = false;

	private boolean fieldModified = false;

	private boolean fieldEnabled = true;

	private String fieldValue = null;

	private String fieldDftValue = null;

	private String constantDftValue = null;

	private String fieldRawValue = null;

	private String fieldTranslatedValue = null;

	private String customManager = null;

	private VideoField sflTitleField = null;

	private String graphParm = null;

	private String[] fixedValues = null;

	private String fieldInd = null;

	private int numRrn = 0;

	private VideoFieldScope scope = null;

	private VideoCoordinate fieldCoordinates = null;

	private VideoFieldType type = null;

	private LinkedHashMap<VideoAttributeType, VideoAttribute> attributes = null;

	private Vector<VideoAttribute> ausiliaryAttributes = null;

	private VideoFieldEditMask edtMask = null;

	private GenericCustomWidget customWidgetAttached = null;

	private Set<Action> actions = null;

	private boolean noVideo = false;

	private String tooltip = null;

	private int foreground = 0;

	private int background = 0;

	/**
	 * The parent record is assigned before localInit runs, so the reset in localInit never clears
	 * it.
	 */
	protected VideoField(VideoRecord father) {

		super();

		this.father = father;

		localInit();

	}

	/**
	 * Starts every field as an input/output alphanumeric field with empty maps; a DEC node later
	 * switches the type to NUMERIC.
	 */
	private void localInit() {

		attributes = new LinkedHashMap<VideoAttributeType, VideoAttribute>();

		ausiliaryAttributes = new Vector<VideoAttribute>();

		fieldName = null;

		fieldValue = null;

		fieldRawValue = null;

		fieldDftValue = null;

		constantDftValue = null;

		fieldTranslatedValue = null;

		edtMask = null;

		fieldCoordinates = null;

		fieldEnabled = true;

		onlyOutput = false;

		scope = VideoFieldScope.IO;

		type = VideoFieldType.ALFANUMERIC;

		len = 0;

		dec = 0;

		row = 0;

		col = 0;

		oRow = 0;

		oCol = 0;

		fieldInd = null;

		customWidgetAttached = null;

		actions = null;

		fixedValues = null;

		numRrn = 0;

		fieldModified = false;

		customManager = null;

		rowShuffle = 0;

		colShuffle = 0;

		sflTitleField = null;

		noVideo = false;

		tooltip = null;

		foreground = 0;

		background = 0;

	}

	public static VideoField loadFromXML(NodeList input, VideoRecord father) throws IntViewException {

		VideoField vf = new VideoField(father);

		vf.loadFieldData(input);

		// Data must be loaded first, because the coordinates depend on scope, row, column and the
		// edit-mask length.
		vf.loadCoordinates();

		return vf;

	}

	/**
	 * Builds the title constant of a subfile column from the SFLTITLE text.
	 */
	private static VideoField loadFromValue(VideoRecord father, String values) throws IntViewException {

		VideoField vf = new VideoField(father);

		vf.loadFieldData(values);

		vf.loadCoordinates();

		return vf;

	}

	/**
	 * Hidden fields still get a coordinate object, but it is left empty. For other fields the
	 * shuffle offsets of a clone are added, so row 5 with rowShuffle 2 gives an initial row of 7.
	 * A zero oRow or oCol means no output position was given.
	 */
	private void loadCoordinates() {

		fieldCoordinates = new VideoCoordinate();

		if (this.scope == VideoFieldScope.HIDDEN) {

			return;

		}

		fieldCoordinates.setColIni(col + colShuffle);

		fieldCoordinates.setRowIni(row + rowShuffle);

		if (oCol != 0) {

			fieldCoordinates.setOutColIni(oCol + colShuffle);

		}

		if (oRow != 0) {

			fieldCoordinates.setOutRowIni(oRow + rowShuffle);

		}

		fieldCoordinates.setRowOffset(father.getInitialRow(false) - 1);

		fieldCoordinates.setNumOfRows(1);

		fieldCoordinates.setNumOfCols(getFieldLen());

	}

	/**
	 * An edit mask takes precedence, so the screen width is the formatted length rather than the
	 * raw digit count.
	 */
	public int getFieldLen() {
		if (edtMask != null) {
			return edtMask.getFormattedLen();
		}
		return this.len;
	}

	/**
	 * Any failure other than an IntViewException, such as a node with no child or a non-numeric
	 * ROW, becomes a VideoException carrying the field-load message.
	 */
	private void loadFieldData(NodeList input) throws IntViewException {

		try {

			String edtcde = null;

			String edtwrd = null;

			Vector<VideoAttribute> tempAttr = new Vector<VideoAttribute>();

			AS400TextConverter asTxtC = new AS400TextConverter();

			for (int i = 0; i < input.getLength(); i++) {

				Node n = input.item(i);

				if (n.getNodeName().equals("NAME")) {

					fieldName = n.getFirstChild().getNodeValue();

				} else if (n.getNodeName().equals("INDI")) {

					fieldInd = n.getFirstChild().getNodeValue();

				} else if (n.getNodeName().equals("SCOPE")) {

					scope = VideoFieldScope.getScopeByString(n.getFirstChild().getNodeValue());

				} else if (n.getNodeName().equals("ROW")) {

					row = Integer.parseInt(n.getFirstChild().getNodeValue());

				} else if (n.getNodeName().equals("COLUMN")) {

					col = Integer.parseInt(n.getFirstChild().getNodeValue());

				} else if (n.getNodeName().equals("FLDCOOR")) {

					// FLDCOOR holds "row,col" after the quotes are stripped. Any other number of
					// parts leaves oRow and oCol at zero.
					String[] rc = asTxtC.removeApex(n.getFirstChild().getNodeValue()).split(",");

					if (rc.length == 2) {

						oRow = Integer.parseInt(rc[0]);

						oCol = Integer.parseInt(rc[1]);

					}

				} else if (n.getNodeName().equals("NOVIDEO")) {

					noVideo = Boolean.parseBoolean(asTxtC.removeApex(n.getFirstChild().getNodeValue()));

				} else if (n.getNodeName().equals("SFLTITLE")) {

					sflTitleField = loadFromValue(father, asTxtC.removeApex(n.getFirstChild().getNodeValue()));

				} else if (n.getNodeName().equals("TOOLTIP")) {

					tooltip = asTxtC.removeApex(n.getFirstChild().getNodeValue());

				} else if (n.getNodeName().equals("FGROUND")) {

					foreground = decodeColor(asTxtC.removeApex(n.getFirstChild().getNodeValue()));

				} else if (n.getNodeName().equals("BGROUND")) {

					background = decodeColor(asTxtC.removeApex(n.getFirstChild().getNodeValue()));

				} else if (n.getNodeName().equals("LEN")) {

					len = Integer.parseInt(n.getFirstChild().getNodeValue());

				} else if (n.getNodeName().equals("DEC")) {

					dec = Integer.parseInt(n.getFirstChild().getNodeValue());

					type = VideoFieldType.NUMERIC;

				} else if (n.getNodeName().equals("EDTCDE")) {

					edtcde = getNodeValue(n.getChildNodes());

				} else if (n.getNodeName().equals("DFT")) {

					fieldDftValue = asTxtC.removeApex(getNodeValue(n.getChildNodes()));

				} else if (n.getNodeName().equals("TEXT") && customManager == null) {

					customManager = asTxtC.removeApex(getNodeValue(n.getChildNodes()));

				} else if (n.getNodeName().equals("EDTWRD")) {

					edtwrd = getNodeValue(n.getChildNodes());

				} else if (n.getNodeName().equals("VALUES")) {

					// VALUES and RANGE both fill fixedValues, so whichever node comes later
					// replaces the earlier one.
					fixedValues = asTxtC.loadValuesFromList(getNodeValue(n.getChildNodes()));

				} else if (n.getNodeName().equals("RANGE")) {

					fixedValues = asTxtC.loadValuesFromRange(getNodeValue(n.getChildNodes()));

				} else if (n.getNodeName().equals("ERRMSGID") || n.getNodeName().equals("ERRMSG")) {

					VideoAttribute fat = new VideoAttribute();

					fat.setAttrType(VideoAttributeType.FIELD_ERRMSG);

					NodeList nl = n.getChildNodes();

					for (int j = 0; j < nl.getLength(); j++) {

						Node n1 = nl.item(j);

						if (n1.getNodeName().equals("VALUE")) {

							fat.setAttrText(n1.getFirstChild().getNodeValue());

						} else if (n1.getNodeName().equals("INDI")) {

							fat.setAttrInd(n1.getFirstChild().getNodeValue());

						}

					}

					ausiliaryAttributes.add(fat);

				} else if (n.getNodeName().equals("DSPATR") || n.getNodeName().equals("COLOR")
						|| n.getNodeName().equals("CHECK") || n.getNodeName().equals("KEY")) {

					NodeList nl = n.getChildNodes();

					VideoAttributeType fat = null;

					String ind = null;

					for (int j = 0; j < nl.getLength(); j++) {

						Node n1 = nl.item(j);

						if (n1.getNodeName().equals("VALUE")) {

							fat = VideoAttributeType.getAttributeByString(n1.getFirstChild().getNodeValue(), 0);

						} else if (n1.getNodeName().equals("INDI")) {

							ind = n1.getFirstChild().getNodeValue();

						}

					}

					// Attribute strings that getAttributeByString does not recognise are dropped
					// without error.
					if (fat != null) {

						VideoAttribute vfa = new VideoAttribute();

						vfa.setAttrType(fat);

						vfa.setAttrInd(ind);

						tempAttr.add(vfa);

					}

				}

			}

			// The default attribute, chosen by record kind and scope, is put into the map first so
			// it leads the iteration order. A parsed attribute of the same type then replaces it
			// in place.
			VideoAttribute vfa = new VideoAttribute();

			vfa.setAttrInd(null);

			VideoAttributeType vva = null;

			if (father.getRecordType() == VideoRecordType.SUBFILE) {

				if (scope == VideoFieldScope.CONSTANT || scope == VideoFieldScope.OUTPUT) {

					vva = VideoAttributeType.FIELD_OUT_SFL_DEFAULT;

				} else {

					vva = VideoAttributeType.FIELD_IO_SFL_DEFAULT;

				}

			} else {

				if (scope == VideoFieldScope.CONSTANT || scope == VideoFieldScope.OUTPUT) {

					vva = VideoAttributeType.FIELD_OUT_DEFAULT;

				} else {

					vva = VideoAttributeType.FIELD_IO_DEFAULT;

				}

			}

			vfa.setAttrType(vva);

			attributes.put(vva, vfa);

			for (VideoAttribute vat : tempAttr) {

				attributes.put(vat.getAttrType(), vat);

			}

			// A constant's length is the length of its displayed text. Reading that text creates
			// the custom widget, so customManager must already be set at this point.
			if (scope == VideoFieldScope.CONSTANT && fieldName != null) {

				len = this.getFieldValue().length();

			}

			// A numeric field with neither edit code nor edit word still gets a mask, built from
			// the "NONE" edit code.
			if (edtcde == null && edtwrd == null && type == VideoFieldType.NUMERIC) {

				edtcde = "NONE";

			}

			if (edtcde != null) {

				VideoFieldEditMaskType femt = VideoFieldEditMaskType.getEditMaskTypeByString(edtcde);

				if (femt != null) {

					edtMask = new VideoFieldEditMask();

					edtMask.setMaskType(femt, len, dec);

				}

			}

			// The edit word is applied last, so when both are present it replaces the edit-code
			// mask. An edit code that getEditMaskTypeByString does not map leaves no mask.
			if (edtwrd != null) {

				edtMask = new VideoFieldEditMask();

				edtMask.setMaskType(edtwrd);

			}

		} catch (IntViewException e) {

			throw e;

		} catch (Exception e) {

			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.fldload"), e);

		}

	}

	/**
	 * Maps a color name to its SWT color id, 0 if unknown.
	 */
	private int decodeColor(String color) {

		switch (color) {

		case "COLOR_BLACK":
			return 2;

		case "COLOR_BLUE":
			return 9;

		case "COLOR_CYAN":
			return 13;

		case "COLOR_DARK_RED":
			return 4;

		case "COLOR_DARK_BLUE":
			return 10;

		case "COLOR_DARK_CYAN":
			return 14;

		case "COLOR_DARK_GRAY":
			return 16;

		case "COLOR_DARK_GREEN":
			return 6;

		case "COLOR_DARK_MAGENTA":
			return 12;

		case "COLOR_DARK_YELLOW":
			return 8;

		case "COLOR_GRAY":
			return 15;

		case "COLOR_GREEN":
			return 5;

		case "COLOR_MAGENTA":
			return 11;

		case "COLOR_RED":
			return 3;

		case "COLOR_WHITE":
			return 1;

		case "COLOR_YELLOW":
			return 7;

		}

		return 0;

	}

	/**
	 * Parses "name:row,col" with an optional third part of comma-separated attribute names. For
	 * example, "Total:3,10" gives a constant named Total at row 3, column 10. A value missing the
	 * row/column part fails with an index error, which is rethrown as a VideoException.
	 */
	private void loadFieldData(String value) throws IntViewException {

		try {

			String[] splitValue = value.split(":");

			fieldName = splitValue[0];

			scope = VideoFieldScope.CONSTANT;

			String[] rowCol = splitValue[1].split(",");

			row = Integer.parseInt(rowCol[0]);

			col = Integer.parseInt(rowCol[1]);

			VideoAttribute vfa = new VideoAttribute();

			vfa.setAttrInd(null);

			VideoAttributeType vva = VideoAttributeType.FIELD_OUT_DEFAULT;

			vfa.setAttrType(vva);

			attributes.put(vva, vfa);

			// These attributes get no indicator, so setOutput always marks them active.
			if (splitValue.length > 2) {

				for (String attr : splitValue[2].split(",")) {

					vva = VideoAttributeType.getAttributeByString(attr, 0);

					if (vva != null) {

						vfa = new VideoAttribute();

						vfa.setAttrType(vva);

						vfa.setAttrInd(null);

						attributes.put(vva, vfa);

					}

				}

			}

			if (scope == VideoFieldScope.CONSTANT && fieldName != null) {

				len = this.getFieldValue().length();

			}

		} catch (Exception e) {

			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.fldload"), e);

		}

	}

	/**
	 * Refreshes the field from the buffer entry of this field's record number. The modified flag
	 * is reset here, so changes count from the last output onward.
	 */
	protected void setOutput(AS400RecordBuffer buffer) throws IntViewException {

		fieldModified = false;

		onlyOutput = false;

		Ind in = buffer.getInd0199(numRrn);

		// When the conditioning indicator is off, the field is disabled and the method returns
		// early. Its value and attribute states then keep whatever the previous output left.
		if (fieldInd != null && !in.evaluate(fieldInd)) {

			fieldEnabled = false;

			return;

		}

		fieldEnabled = true;

		// Input-only fields without a default, and constants, are never read from the buffer.
		if ((scope != VideoFieldScope.INPUT || fieldDftValue != null) && scope != VideoFieldScope.CONSTANT) {

			Object o = buffer.getFieldValue(fieldName, numRrn);

			fieldTranslatedValue = null;

			// A default value replaces whatever the buffer holds, and it also becomes the raw
			// value.
			if (fieldDftValue != null) {

				fieldValue = fieldDftValue;

				o = fieldDftValue;

			} else if (type != VideoFieldType.ALFANUMERIC && edtMask != null && o instanceof java.lang.Number) {

				fieldValue = edtMask.getStringFromNumber((Number) o);

			} else {

				fieldValue = o.toString();

			}

			// The raw value always keeps the unformatted buffer text, even when fieldValue was
			// formatted by the mask.
			fieldRawValue = o.toString();

		}

		// An attribute is active when it has no indicator or its indicator evaluates true for this
		// record number.
		for (VideoAttribute fa : attributes.values()) {

			fa.setActive(fa.getAttrInd() == null || in.evaluate(fa.getAttrInd()));

		}

		for (VideoAttribute fa : ausiliaryAttributes) {

			fa.setActive(fa.getAttrInd() == null || in.evaluate(fa.getAttrInd()));

			// An active error-message attribute pushes its text up the manager chain as the
			// program message.
			if (fa.getAttrType() == VideoAttributeType.FIELD_ERRMSG && fa.isActive()) {

				this.getFather().getFather().getManager().getManager().setPgmMessage(fa.getAttrText());

			}

		}

	}

	/**
	 * Skips disabled, output and constant fields. For all others, the value goes through the
	 * widget's localToAsValue before it is stored in the same record-number slot.
	 */
	protected void setInput(AS400RecordBuffer buffer) throws IntViewException {

		if (!fieldEnabled) {

			return;

		}

		if (scope == VideoFieldScope.OUTPUT || scope == VideoFieldScope.CONSTANT) {

			return;

		} else {

			// A numeric field with a mask is parsed through the mask. A numeric field without a
			// mask is parsed as a BigDecimal, and text such as "12a" becomes a DataException.
			if (type != VideoFieldType.ALFANUMERIC && edtMask != null) {

				buffer.setFieldValue(fieldName, getCustomWidgetAttached().localToAsValue(edtMask.getNumberFromString(fieldValue)), numRrn);

			} else if (type != VideoFieldType.ALFANUMERIC) {

				try {

					buffer.setFieldValue(fieldName, getCustomWidgetAttached().localToAsValue(new BigDecimal(fieldValue)), numRrn);

				} catch (IntViewException e) {

					throw e;

				} catch (Exception e) {

					throw new DataException(ExceptionType.ERROR, Messages.getString("error.video.fldvalue"), e);

				}

			} else {

				buffer.setFieldValue(fieldName, getCustomWidgetAttached().localToAsValue(fieldValue), numRrn);

			}

			if (this.isFieldModified()) {

				// flags the record as modified
				buffer.setFieldValue("IV$$RECMOD", "1", numRrn);

			}

		}

	}

	protected void close() {

	}

	/**
	 * @return the len
	 */
	public int getLen() {

		return len;

	}

	/**
	 * @return the dec
	 */
	public int getDec() {

		return dec;

	}

	/**
	 * @return the type
	 */
	public VideoFieldType getType() {

		return type;

	}

	/**
	 * @return the scope
	 */
	public VideoFieldScope getScope() {

		return scope;

	}

	/**
	 * @return the fieldName
	 */
	public String getFieldName() {

		return fieldName;

	}

	/**
	 * @return the onlyOutput
	 */
	public boolean isOnlyOutput() {

		return onlyOutput;

	}

	/**
	 * @param onlyOutput the onlyOutput to set
	 */
	public void setOnlyOutput(boolean onlyOutput) {

		this.onlyOutput = onlyOutput;

	}

	/**
	 * @return the fieldEnabled
	 */
	public boolean isFieldEnabled() {

		return fieldEnabled;

	}

	/**
	 * @return the fieldCoordinates
	 */
	public VideoCoordinate getFieldCoordinates() {

		return fieldCoordinates;

	}

	/**
	 * @return the attributes
	 */
	public LinkedHashMap<VideoAttributeType, VideoAttribute> getAttributes() {

		return attributes;

	}

	/**
	 * @return The field value.
	 * @throws IntViewException
	 */
	public String getFieldValue() throws IntViewException {
		return getFieldValue(true);
	}

	/**
	 * @return The field value.
	 * @throws IntViewException
	 */
	public String getFieldValue(boolean translated) throws IntViewException {

		String val = translated && fieldTranslatedValue != null ? fieldTranslatedValue : (scope == VideoFieldScope.CONSTANT ? fieldName : fieldValue);

		if (scope == VideoFieldScope.CONSTANT && fieldTranslatedValue == null) {

			if (fieldName.startsWith("*")) {

				return this.getCustomWidgetAttached().aSToLocalValue(spcValue(fieldName));

			} else {

				return this.getCustomWidgetAttached().aSToLocalValue(this.constantDftValue != null ? this.constantDftValue : fieldName);

			}

		} else if (val != null) {

			return this.getCustomWidgetAttached().aSToLocalValue(val);

		} else {

			if (type == VideoFieldType.NUMERIC) {

				return this.getCustomWidgetAttached().aSToLocalValue("0");

			}

		}

		return this.getCustomWidgetAttached().aSToLocalValue("");

	}

	/**
	 * Resolves the special constants *DATE, *TIME and *USER.
	 */
	private String spcValue(String spcValue) {

		if (spcValue.equals("*DATE")) {

			DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT, IntViewEnvironment.getClientLocale());

			return sdf.format(new Date());

		} else if (spcValue.equals("*TIME")) {

			DateFormat sdf = DateFormat.getTimeInstance(DateFormat.MEDIUM, IntViewEnvironment.getClientLocale());

			return sdf.format(new Date());

		} else if (spcValue.equals("*USER")) {

			return this.father.getFather().getManager().getManager().getManager().getAsUser();

		}

		// Other names starting with "*" are returned unchanged. Date and time use the client
		// locale and are computed fresh on each call.
		return spcValue;

	}

	/**
	 * @return the father
	 */
	public VideoRecord getFather() {

		return father;

	}

	/**
	 * Returns the text of the first VALUE child, or null when there is none.
	 */
	private String getNodeValue(NodeList nl) throws Exception {

		for (int x = 0; x < nl.getLength(); x++) {

			Node n1 = nl.item(x);

			if (n1.getNodeName().equals("VALUE")) {

				return n1.getFirstChild().getNodeValue();

			}

		}

		return null;

	}

	/**
	 * @return the customWidgetAttached
	 * @throws IntViewException
	 */
	public GenericCustomWidget getCustomWidgetAttached() throws IntViewException {

		// The widget is created on first access from the current customManager. setCustomManager
		// clears it, so the next call rebuilds it.
		if (customWidgetAttached == null) {

			synchronized (this) {

				initCustomVideoAttached(getCustomManager());

			}

		}

		return customWidgetAttached;

	}

	private void initCustomVideoAttached(String custMgr) throws IntViewException {

		GenericCustomWidget custWid = null;

		if (custMgr != null) {

			try {

				// A ClassException from the loader is swallowed, so the default widget choice
				// below is used instead.
				custWid = CustomLoader.loadCustomWidget(this, custMgr);

			} catch (ClassException e) {

			}

		}

		// Defaults: a label for constant and output fields, a combo filled with fixedValues when
		// they exist, and otherwise an input/output widget.
		if (custWid == null && (this.getScope() == VideoFieldScope.CONSTANT || this.getScope() == VideoFieldScope.OUTPUT)) {

			custWid = new LabelCustomWidget(this);

		} else if (custWid == null && this.getFixedValues() != null) {

			custWid = new CCombo(this);
			
			custWid.loadParameters(this.getFixedValues());

		} else if (custWid == null) {

			custWid = new IOCustomWidget(this);

		}

		this.customWidgetAttached = custWid;

	}

	/**
	 * @param customWidgetAttached the customWidgetAttached to set
	 */
	public void setCustomWidgetAttached(GenericCustomWidget customWidgetAttached) {

		this.customWidgetAttached = customWidgetAttached;

	}

	public int getNumRrn() {

		return numRrn;

	}

	/**
	 * @return the fieldModified
	 */
	public boolean isFieldModified() {

		return fieldModified;

	}

	/**
	 * Makes a subfile row copy shifted by rows and cols, then binds it to record number rrn.
	 */
	public VideoField cloneField(int rrn, int rows, int cols) throws IntViewException {

		VideoField vf = (VideoField) this.clone(rows, cols);

		vf.numRrn = rrn;

		return vf;

	}

	/**
	 * The edit mask, fixedValues, actions and sflTitleField are shared with the source by
	 * reference. The attributes are rebuilt so that each copy tracks its own active state. The
	 * widget is reset to null so each copy builds its own. rows and cols replace any earlier
	 * shuffle rather than adding to it.
	 */
	protected Object clone(int rows, int cols) throws IntViewException {

		VideoField vf = new VideoField(father);

		vf.col = col;

		vf.dec = dec;

		vf.edtMask = edtMask;

		vf.father = father;

		vf.fieldEnabled = fieldEnabled;

		vf.noVideo = noVideo;

		vf.tooltip = tooltip;

		vf.foreground = foreground;

		vf.background = background;

		vf.fieldInd = fieldInd;

		vf.fieldModified = fieldModified;

		vf.fieldName = fieldName;

		vf.fieldValue = fieldValue;

		vf.fieldTranslatedValue = fieldTranslatedValue;

		vf.fieldDftValue = fieldDftValue;

		vf.constantDftValue = this.constantDftValue;

		vf.fieldRawValue = fieldRawValue;

		vf.len = len;

		vf.numRrn = numRrn;

		vf.onlyOutput = onlyOutput;

		vf.row = row;

		vf.oRow = oRow;

		vf.oCol = oCol;

		vf.scope = scope;

		vf.type = type;

		vf.fixedValues = fixedValues;

		vf.customWidgetAttached = null;

		vf.actions = actions;

		vf.customManager = customManager;

		vf.rowShuffle = rows;

		vf.colShuffle = cols;

		vf.sflTitleField = sflTitleField;

		vf.attributes = new LinkedHashMap<VideoAttributeType, VideoAttribute>();

		for (VideoAttribute va : attributes.values()) {

			VideoAttribute va1 = new VideoAttribute();

			va1.setActive(va.isActive());

			va1.setAttrInd(va.getAttrInd());

			va1.setAttrType(va.getAttrType());

			va1.setIndResp(va.getIndResp());

			vf.attributes.put(va1.getAttrType(), va1);

		}

		vf.ausiliaryAttributes = new Vector<VideoAttribute>();

		for (VideoAttribute va : this.ausiliaryAttributes) {

			VideoAttribute va1 = new VideoAttribute();

			va1.setActive(va.isActive());

			va1.setAttrInd(va.getAttrInd());

			va1.setAttrType(va.getAttrType());

			va1.setIndResp(va.getIndResp());

			va1.setAttrText(va.getAttrText());

			vf.ausiliaryAttributes.add(va1);

		}

		vf.loadCoordinates();

		return vf;

	}

	/**
	 * Raw text follows the new value and any translation is dropped. The modified flag is sticky:
	 * changing "A" to "B" sets it, a later "B" to "B" keeps it true, and a change from a null old
	 * value always sets it.
	 */
	public void setFieldValue(String value) {

		String oldValue = fieldValue;

		fieldValue = value;

		fieldRawValue = fieldValue;

		fieldTranslatedValue = null;

		fieldModified = fieldModified || oldValue == null || !oldValue.equals(fieldValue);

	}

	/**
	 * @return the edtMask
	 */
	public VideoFieldEditMask getEdtMask() {

		return edtMask;

	}

	/**
	 * @return the fixedValues
	 */
	public String[] getFixedValues() {

		return fixedValues;

	}

	/**
	 * @return the customManager
	 */
	public String getCustomManager() {

		return customManager;

	}

	/**
	 * @param customManager the customManager to set
	 */
	public void setCustomManager(String customManager) {

		// Setting a non-null manager disposes the current widget's control and drops the widget,
		// so the next access rebuilds it. A null manager leaves the existing widget in place.
		if (customManager != null && this.customWidgetAttached != null) {

			if (this.customWidgetAttached.getInternalWidget() != null) {

				this.customWidgetAttached.getInternalWidget().dispose();

			}

			this.customWidgetAttached = null;

		}

		this.customManager = customManager;

	}

	/**
	 * @return the fieldRawValue
	 */
	public String getFieldRawValue() {

		if (this.fieldRawValue == null) {

			return "";

		}

		// Numeric raw values are left-padded with zeros to len, and the padded text is stored
		// back. For example, "42" with len 5 becomes "00042".
		if (type == VideoFieldType.NUMERIC && fieldRawValue.length() < len) {

			while (fieldRawValue.length() < len) {

				fieldRawValue = new StringBuilder("0").append(fieldRawValue).toString();

			}

		}

		return fieldRawValue;

	}

	/**
	 * @param fieldDftValue the fieldDftValue to set
	 */
	public void setFieldDftValue(String fieldDftValue) {

		this.fieldDftValue = fieldDftValue;

	}

	/**
	 * @param constantDftValue the constantDftValue to set
	 */
	public void setConstantdDftValue(String constantDftValue) {

		this.constantDftValue = constantDftValue;

	}

	/**
	 * @return the actions
	 */
	public Action[] getActions() {

		// Returns null when no action was ever added; otherwise the actions come back in insertion
		// order, without duplicates.
		if (actions == null) {

			return null;

		}

		return actions.toArray(new Action[0]);

	}

	public void addAction(Action action) {

		if (actions == null) {

			actions = new LinkedHashSet<Action>();

		}

		actions.add(action);

	}

	/**
	 * @param fieldTranslatedValue the fieldTranslatedValue to set
	 */
	public void setFieldTranslatedValue(String fieldTranslatedValue) {

		this.fieldTranslatedValue = fieldTranslatedValue;

	}

	public String getTextPosition() {

		return new StringBuilder("@").append(row).append('@').append(col).toString();

	}

	/**
	 * @return the graphParm
	 */
	public String getGraphParm() {

		return graphParm;

	}

	/**
	 * @param graphParm the graphParm to set
	 */
	public void setGraphParm(String graphParm) {

		this.graphParm = graphParm;

	}

	/**
	 * @return the sflTitleField
	 */
	public VideoField getSflTitleField() {

		return sflTitleField;

	}

	/**
	 * @return the noVideo
	 */
	public boolean isNoVideo() {

		return noVideo;

	}

	/**
	 * Rebuilds the widget from the given manager name without storing that name in customManager
	 * and without disposing the previous widget.
	 */
	public void setCustomWidgetAttached(String custManager) throws IntViewException {

		synchronized (this) {

			initCustomVideoAttached(custManager);

		}

	}

	/**
	 * For subfile rows, the result is the position within the current page. If the page's first
	 * record is 11 and numRrn is 13, the result is 13 - 10 = 3. Other records return numRrn
	 * unchanged.
	 */
	public int getRelativeNumRrn() {

		if (this.getFather().getRecordType() == VideoRecordType.SUBFILE) {

			return (this.getNumRrn() - (this.getFather().getSubfileControlCorrelated().calcFirstRrnPerPage(this.getFather().getSubfileControlCorrelated().getInternalRrn()) - 1));

		}

		return this.getNumRrn();

	}

	/**
	 * @return the tooltip
	 */
	public String getTooltip() {
		return tooltip;
	}

	/**
	 * @return the foreground
	 */
	public int getForeground() {
		return foreground;
	}

	/**
	 * @return the background
	 */
	public int getBackground() {
		return background;
	}

	/**
	 * @param foreground the foreground to set
	 */
	public void setForeground(int foreground) {
		this.foreground = foreground;
	}

	/**
	 * @param background the background to set
	 */
	public void setBackground(int background) {
		this.background = background;
	}

}
