/*
 * Models one field of a display record: it is built from XML nodes, placed on screen, filled from
 * a record buffer before display and written back after input. loadFromXML reads the field's name,
 * position, length, decimals, edit code or word, indicator-bound attributes and error messages,
 * then builds an edit mask and computes coordinates from the owning record. setOutput copies the
 * value and the indicator-driven attribute states for this field's relative record number out of
 * an AS400RecordBuffer. setInput writes the possibly edited value back, converting numeric text.
 * cloneField makes an independent copy, with its own attribute objects, at another record number
 * and row or column offset.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.actions.Action;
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
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import lombok.SneakyThrows;

public class VideoField
{
    private String fieldName;
    /**
     * Character width of the field; for constants it is replaced by the length of the displayed
     * text, and it sizes the edit mask and the screen width.
     */
    private int length = 0;
    private int decimals = 0;
    private int row = 0;
    private int column = 0;
    /**
     * Added to row and column in computeCoordinates; only clone sets them, so fields loaded from
     * XML keep zero offsets.
     */
    private int rowOffset = 0;
    private int colOffset = 0;
    /**
     * Owning record, read for the record type during loading, for the initial row in
     * computeCoordinates and to reach the manager chain for messages and the user name.
     */
    private VideoRecord father = null;

    private boolean onlyOutput = false;
    /**
     * Sticky flag set by setFieldValue and cleared by setOutput; setInput checks it to flag the
     * record as changed.
     */
    private boolean modified = false;
    private boolean enabled = true;
    /**
     * Value shown to the user, possibly formatted by the edit mask; rawValue keeps the unformatted
     * form and translatedValue, when set, takes precedence in getFieldValue(true).
     */
    private String value = null;
    private String defaultValue = null;
    private String rawValue = null;
    private String translatedValue = null;
    private String customManager = null;
    private String[] fixedValues = null;
    private String indicator = null;
    /**
     * Relative record number passed to every buffer read and write; 0 unless cloneField assigns
     * one.
     */
    private int rrn = 0;
    private VideoFieldScope scope = null;
    private VideoCoordinate coordinates = null;
    private VideoFieldType type = null;
    /**
     * Keyed by attribute type, so each type appears at most once and a later entry of the same
     * type replaces an earlier one.
     */
    private LinkedHashMap attributes = null;
    /**
     * Error-message attributes are kept apart from the map so that several of them can coexist.
     */
    private Vector messageAttributes = null;
    private VideoFieldEditMask editMask = null;
    private GenericCustomWidget customWidget = null;
    /**
     * Slots fill from the front; unused trailing slots stay null, so readers must skip nulls.
     */
    private Action[] actions = null;
    private String constantDftValue = null;
    private String graphParm = null;
    private String tooltip = null;
    private String tooltipTranslatedValue = null;
    private int foreground = 0;
    private int background = 0;

    /**
     * reset installs fresh attribute containers and the defaults (IO scope, alphanumeric type)
     * before the owner is recorded.
     */
    protected VideoField(VideoRecord father)
    {
        reset();
        this.father = father;
    }

    /**
     * Leaves father, constantDftValue, graphParm, the tooltips and the colours untouched, so those
     * keep whatever they held before.
     */
    private void reset()
    {
        this.attributes = new LinkedHashMap();
        this.messageAttributes = new Vector();
        this.fieldName = null;
        this.value = null;
        this.rawValue = null;
        this.defaultValue = null;
        this.translatedValue = null;
        this.editMask = null;
        this.coordinates = null;
        this.enabled = true;
        this.onlyOutput = false;
        this.scope = VideoFieldScope.IO;
        this.type = VideoFieldType.ALFANUMERIC;
        this.length = 0;
        this.decimals = 0;
        this.row = 0;
        this.column = 0;
        this.indicator = null;
        this.customWidget = null;
        this.actions = null;
        this.fixedValues = null;
        this.rrn = 0;
        this.modified = false;
        this.customManager = null;
        this.rowOffset = 0;
        this.colOffset = 0;
    }

    /**
     * Child nodes are matched by name and unknown names are ignored; a repeated node overwrites
     * the earlier value, except error messages, which accumulate. Edit code and edit word are held
     * locally until every node is read, because the mask depends on the final length and decimals.
     */
    @SneakyThrows
    public static VideoField loadFromXML(NodeList nodesList, VideoRecord father)
    {
        VideoField newField = new VideoField(father);
        try
        {
            VideoAttribute attribute;
            String editCode = null;
            String editWord = null;
            String indAttribute;
            VideoAttributeType attrType;
            Vector auxList = new Vector();
            AS400TextConverter aste = new AS400TextConverter();
            // A malformed number or a node without text raises an exception here, which the catch
            // below wraps into a VideoException.
            for (int n = 0; n < nodesList.getLength(); n++)
            {
                Node auxNode = nodesList.item(n);
                if (auxNode.getNodeName().equals("NAME"))
                    newField.fieldName = auxNode.getFirstChild().getNodeValue();
                else if (auxNode.getNodeName().equals("INDI"))
                    newField.indicator = auxNode.getFirstChild().getNodeValue();
                else if (auxNode.getNodeName().equals("SCOPE"))
                    newField.scope = VideoFieldScope.getScopeByString(auxNode.getFirstChild().getNodeValue());
                else if (auxNode.getNodeName().equals("ROW"))
                    newField.row = Integer.parseInt(auxNode.getFirstChild().getNodeValue());
                else if (auxNode.getNodeName().equals("COLUMN"))
                    newField.column = Integer.parseInt(auxNode.getFirstChild().getNodeValue());
                else if (auxNode.getNodeName().equals("LEN"))
                    newField.length = Integer.parseInt(auxNode.getFirstChild().getNodeValue());
                else if (auxNode.getNodeName().equals("DEC"))
                {
                    // The presence of a DEC node alone makes the field numeric, even when it holds
                    // 0.
                    newField.decimals = Integer.parseInt(auxNode.getFirstChild().getNodeValue());
                    newField.type = VideoFieldType.NUMERIC;
                }
                else if (auxNode.getNodeName().equals("EDTCDE"))
                    editCode = findValueText(auxNode.getChildNodes());
                else if (auxNode.getNodeName().equals("DFT"))
                    newField.defaultValue = aste.removeApex(findValueText(auxNode.getChildNodes()));
                else if (auxNode.getNodeName().equals("TEXT"))
                    newField.customManager = aste.removeApex(findValueText(auxNode.getChildNodes()));
                else if (auxNode.getNodeName().equals("EDTWRD"))
                    editWord = findValueText(auxNode.getChildNodes());
                else if (auxNode.getNodeName().equals("VALUES"))
                    newField.fixedValues = aste.loadValuesFromList(findValueText(auxNode.getChildNodes()));
                else if (auxNode.getNodeName().equals("RANGE"))
                    newField.fixedValues = aste.loadValuesFromRange(findValueText(auxNode.getChildNodes()));
                else if (auxNode.getNodeName().equals("ERRMSGID") || auxNode.getNodeName().equals("ERRMSG"))
                {
                    // Each ERRMSG or ERRMSGID node becomes its own attribute, whose VALUE text is
                    // the message and whose INDI is the indicator that turns it on.
                    attribute = new VideoAttribute();
                    attribute.setAttrType(VideoAttributeType.FIELD_ERRMSG);
                    NodeList attrList = auxNode.getChildNodes();
                    for (int x = 0; x < attrList.getLength(); x++)
                    {
                        Node attrNode = attrList.item(x);
                        if (attrNode.getNodeName().equals("VALUE"))
                            attribute.setAttrText(attrNode.getFirstChild().getNodeValue());
                        else if (attrNode.getNodeName().equals("INDI"))
                            attribute.setAttrInd(attrNode.getFirstChild().getNodeValue());
                    }
                    newField.messageAttributes.add(attribute);
                }
                else if (auxNode.getNodeName().equals("DSPATR") || auxNode.getNodeName().equals("COLOR") || auxNode.getNodeName().equals("CHECK") || auxNode.getNodeName().equals("KEY"))
                {
                    // Reset for each node so that values do not leak between nodes; when VALUE
                    // does not map to a known type, attrType stays null and the node is dropped.
                    attrType = null;
                    indAttribute = null;
                    NodeList attrList = auxNode.getChildNodes();
                    for (int x = 0; x < attrList.getLength(); x++)
                    {
                        Node attrNode = attrList.item(x);
                        if (attrNode.getNodeName().equals("VALUE"))
                            attrType = VideoAttributeType.getAttributeByString(attrNode.getFirstChild().getNodeValue(), 0);
                        else if (attrNode.getNodeName().equals("INDI"))
                            indAttribute = attrNode.getFirstChild().getNodeValue();
                    }
                    if (attrType != null)
                    {
                        attribute = new VideoAttribute();
                        attribute.setAttrType(attrType);
                        attribute.setAttrInd(indAttribute);
                        auxList.add(attribute);
                    }
                }
            }
            // The default attribute has no indicator, so setOutput always marks it active; for
            // example, an OUTPUT field in a SUBFILE record gets FIELD_OUT_SFL_DEFAULT and an IO
            // field in a plain record gets FIELD_IO_DEFAULT.
            attribute = new VideoAttribute();
            attribute.setAttrInd(null);
            if (newField.father.getRecordType() == VideoRecordType.SUBFILE)
            {
                if (newField.scope == VideoFieldScope.CONSTANT || newField.scope == VideoFieldScope.OUTPUT)
                    attrType = VideoAttributeType.FIELD_OUT_SFL_DEFAULT;
                else
                    attrType = VideoAttributeType.FIELD_IO_SFL_DEFAULT;
            }
            else
            {
                if (newField.scope == VideoFieldScope.CONSTANT || newField.scope == VideoFieldScope.OUTPUT)
                    attrType = VideoAttributeType.FIELD_OUT_DEFAULT;
                else
                    attrType = VideoAttributeType.FIELD_IO_DEFAULT;
            }
            attribute.setAttrType(attrType);
            // Stored first so it leads the iteration order; a parsed attribute of the same type
            // replaces the value but keeps that first position in the LinkedHashMap.
            newField.attributes.put(attrType, attribute);
            for (int e = 0; e < auxList.size(); e++)
            {
                attribute = (VideoAttribute)auxList.elementAt(e);
                newField.attributes.put(attribute.getAttrType(), attribute);
            }
            // A constant's width is the length of its displayed text, for example 8 for the
            // constant Customer or the formatted date length for *DATE; this must precede the edit
            // mask and coordinate steps, which read length.
            if (newField.scope == VideoFieldScope.CONSTANT)
                if (newField.fieldName != null)
                    newField.length = newField.getFieldValue().length();
            // A numeric field with neither an edit code nor an edit word still goes through the
            // edit-code lookup as NONE, and that lookup decides whether a mask is created.
            if (editCode == null && editWord == null && newField.type == VideoFieldType.NUMERIC)
                editCode = "NONE";
            if (editCode != null)
            {
                VideoFieldEditMaskType editType = VideoFieldEditMaskType.getEditMaskTypeByString(editCode);
                if (editType != null)
                {
                    newField.editMask = new VideoFieldEditMask();
                    newField.editMask.setMaskType(editType, newField.length, newField.decimals);
                }
            }
            // Applied after the edit code, so an edit word replaces any mask built from a code.
            if (editWord != null)
            {
                newField.editMask = new VideoFieldEditMask();
                newField.editMask.setMaskType(editWord);
            }
        }
        catch (Exception e)
        {
            // IntViewException (thrown unchecked by the callees) passes unchanged
            if (e instanceof IntViewException)
                throw e;
            // Any other exception, such as a NumberFormatException, is wrapped with a localized
            // load-error message.
            throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.fldload"), e);
        }

        // Runs after the mask is built, so the width reflects the formatted length rather than the
        // raw length.
        newField.computeCoordinates();
        return newField;
    }

    /**
     * Hidden fields get an empty coordinate object rather than null. Example: row 5, rowOffset 3,
     * column 10, colOffset 0 and a record whose initial row is 4 give rowIni 8, colIni 10 and a
     * row offset of 3; the width is the mask's formatted length if a mask exists, otherwise
     * length.
     */
    private void computeCoordinates()
    {
        this.coordinates = new VideoCoordinate();
        if (this.scope == VideoFieldScope.HIDDEN)
            return;
        this.coordinates.setColIni(this.column + this.colOffset);
        this.coordinates.setRowIni(this.row + this.rowOffset);
        this.coordinates.setRowOffset(this.father.getInitialRow(false) - 1);
        this.coordinates.setNumOfRows(1);
        if (this.editMask == null)
            this.coordinates.setNumOfCols(this.length);
        else
            this.coordinates.setNumOfCols(this.editMask.getFormattedLen());
    }

    /**
     * Applies the same parsing as loadFromXML to this instance, but it adds to the existing
     * attributes without clearing them and does not recompute coordinates.
     */
    @SneakyThrows
    private void loadFromNodes(NodeList nodesList)
    {
        try
        {
            VideoAttribute attribute;
            String editCode = null;
            String editWord = null;
            String indAttribute;
            VideoAttributeType attrType;
            Vector auxList = new Vector();
            AS400TextConverter aste = new AS400TextConverter();
            for (int n = 0; n < nodesList.getLength(); n++)
            {
                Node auxNode = nodesList.item(n);
                if (auxNode.getNodeName().equals("NAME"))
                    this.fieldName = auxNode.getFirstChild().getNodeValue();
                else if (auxNode.getNodeName().equals("INDI"))
                    this.indicator = auxNode.getFirstChild().getNodeValue();
                else if (auxNode.getNodeName().equals("SCOPE"))
                    this.scope = VideoFieldScope.getScopeByString(auxNode.getFirstChild().getNodeValue());
                else if (auxNode.getNodeName().equals("ROW"))
                    this.row = Integer.parseInt(auxNode.getFirstChild().getNodeValue());
                else if (auxNode.getNodeName().equals("COLUMN"))
                    this.column = Integer.parseInt(auxNode.getFirstChild().getNodeValue());
                else if (auxNode.getNodeName().equals("LEN"))
                    this.length = Integer.parseInt(auxNode.getFirstChild().getNodeValue());
                else if (auxNode.getNodeName().equals("DEC"))
                {
                    this.decimals = Integer.parseInt(auxNode.getFirstChild().getNodeValue());
                    this.type = VideoFieldType.NUMERIC;
                }
                else if (auxNode.getNodeName().equals("EDTCDE"))
                    editCode = findValueText(auxNode.getChildNodes());
                else if (auxNode.getNodeName().equals("DFT"))
                    this.defaultValue = aste.removeApex(findValueText(auxNode.getChildNodes()));
                else if (auxNode.getNodeName().equals("TEXT"))
                    this.customManager = aste.removeApex(findValueText(auxNode.getChildNodes()));
                else if (auxNode.getNodeName().equals("EDTWRD"))
                    editWord = findValueText(auxNode.getChildNodes());
                else if (auxNode.getNodeName().equals("VALUES"))
                    this.fixedValues = aste.loadValuesFromList(findValueText(auxNode.getChildNodes()));
                else if (auxNode.getNodeName().equals("RANGE"))
                    this.fixedValues = aste.loadValuesFromRange(findValueText(auxNode.getChildNodes()));
                else if (auxNode.getNodeName().equals("ERRMSGID") || auxNode.getNodeName().equals("ERRMSG"))
                {
                    attribute = new VideoAttribute();
                    attribute.setAttrType(VideoAttributeType.FIELD_ERRMSG);
                    NodeList attrList = auxNode.getChildNodes();
                    for (int x = 0; x < attrList.getLength(); x++)
                    {
                        Node attrNode = attrList.item(x);
                        if (attrNode.getNodeName().equals("VALUE"))
                            attribute.setAttrText(attrNode.getFirstChild().getNodeValue());
                        else if (attrNode.getNodeName().equals("INDI"))
                            attribute.setAttrInd(attrNode.getFirstChild().getNodeValue());
                    }
                    this.messageAttributes.add(attribute);
                }
                else if (auxNode.getNodeName().equals("DSPATR") || auxNode.getNodeName().equals("COLOR") || auxNode.getNodeName().equals("CHECK") || auxNode.getNodeName().equals("KEY"))
                {
                    attrType = null;
                    indAttribute = null;
                    NodeList attrList = auxNode.getChildNodes();
                    for (int x = 0; x < attrList.getLength(); x++)
                    {
                        Node attrNode = attrList.item(x);
                        if (attrNode.getNodeName().equals("VALUE"))
                            attrType = VideoAttributeType.getAttributeByString(attrNode.getFirstChild().getNodeValue(), 0);
                        else if (attrNode.getNodeName().equals("INDI"))
                            indAttribute = attrNode.getFirstChild().getNodeValue();
                    }
                    if (attrType != null)
                    {
                        attribute = new VideoAttribute();
                        attribute.setAttrType(attrType);
                        attribute.setAttrInd(indAttribute);
                        auxList.add(attribute);
                    }
                }
            }
            attribute = new VideoAttribute();
            attribute.setAttrInd(null);
            if (this.father.getRecordType() == VideoRecordType.SUBFILE)
            {
                if (this.scope == VideoFieldScope.CONSTANT || this.scope == VideoFieldScope.OUTPUT)
                    attrType = VideoAttributeType.FIELD_OUT_SFL_DEFAULT;
                else
                    attrType = VideoAttributeType.FIELD_IO_SFL_DEFAULT;
            }
            else
            {
                if (this.scope == VideoFieldScope.CONSTANT || this.scope == VideoFieldScope.OUTPUT)
                    attrType = VideoAttributeType.FIELD_OUT_DEFAULT;
                else
                    attrType = VideoAttributeType.FIELD_IO_DEFAULT;
            }
            attribute.setAttrType(attrType);
            this.attributes.put(attrType, attribute);
            for (int e = 0; e < auxList.size(); e++)
            {
                attribute = (VideoAttribute)auxList.elementAt(e);
                this.attributes.put(attribute.getAttrType(), attribute);
            }
            if (this.scope == VideoFieldScope.CONSTANT)
                if (this.fieldName != null)
                    this.length = getFieldValue().length();
            if (editCode == null && editWord == null && this.type == VideoFieldType.NUMERIC)
                editCode = "NONE";
            if (editCode != null)
            {
                VideoFieldEditMaskType editType = VideoFieldEditMaskType.getEditMaskTypeByString(editCode);
                if (editType != null)
                {
                    this.editMask = new VideoFieldEditMask();
                    this.editMask.setMaskType(editType, this.length, this.decimals);
                }
            }
            if (editWord != null)
            {
                this.editMask = new VideoFieldEditMask();
                this.editMask.setMaskType(editWord);
            }
        }
        catch (Exception e)
        {
            // IntViewException (thrown unchecked by the callees) passes unchanged
            if (e instanceof IntViewException)
                throw e;
            throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.fldload"), e);
        }
    }

    /**
     * Clears the modified and onlyOutput flags, then evaluates the indicators for this field's rrn
     * to decide visibility, value and active attributes.
     */
    protected void setOutput(AS400RecordBuffer recordBuffer)
    {
        this.modified = false;
        this.onlyOutput = false;
        Ind indStatus = recordBuffer.getInd0199(this.rrn);
        // When the field's own indicator is off, the field is disabled and the method returns
        // early, so value and attribute states keep their previous contents.
        if (this.indicator != null)
        {
            if (!indStatus.evaluate(this.indicator))
            {
                this.enabled = false;
                return;
            }
        }
        this.enabled = true;
        // Input fields without a default and constants are never read from the buffer; their
        // current value stays as it is.
        if ((this.scope == VideoFieldScope.INPUT && this.defaultValue == null) || this.scope == VideoFieldScope.CONSTANT)
        {}
        else
        {
            Object fieldValue = recordBuffer.getFieldValue(this.fieldName, this.rrn);
            this.translatedValue = null;
            // A default value overrides the buffer and also becomes rawValue; otherwise a numeric
            // field with a mask shows the formatted text while rawValue keeps the number's plain
            // toString form.
            if (this.defaultValue != null)
                fieldValue = this.value = this.defaultValue;
            else if (this.type != VideoFieldType.ALFANUMERIC && this.editMask != null && fieldValue instanceof Number)
                this.value = this.editMask.getStringFromNumber((Number)fieldValue);
            else
                this.value = fieldValue.toString();
            this.rawValue = fieldValue.toString();
        }
        // An attribute is active when it has no indicator or its indicator evaluates true for this
        // rrn.
        Iterator attrIterator = this.attributes.values().iterator();
        while (attrIterator.hasNext())
        {
            VideoAttribute attribute = (VideoAttribute)attrIterator.next();
            attribute.setActive(attribute.getAttrInd() == null || indStatus.evaluate(attribute.getAttrInd()));
        }
        // Each active error message is passed, in list order, to the program-message setter
        // reached through the owner chain.
        for (int i = 0; i < this.messageAttributes.size(); i++)
        {
            VideoAttribute attribute = (VideoAttribute)this.messageAttributes.elementAt(i);
            attribute.setActive(attribute.getAttrInd() == null || indStatus.evaluate(attribute.getAttrInd()));
            if (attribute.getAttrType() == VideoAttributeType.FIELD_ERRMSG)
                if (attribute.isActive())
                    this.getFather().getFather().getManager().getManager().setPgmMessage(attribute.getAttrText());
        }
    }

    /**
     * Disabled fields write nothing, and output or constant fields are never copied back.
     */
    @SneakyThrows
    protected void setInput(AS400RecordBuffer recordBuffer)
    {
        if (!this.enabled)
            return;
        if (this.scope == VideoFieldScope.OUTPUT || this.scope == VideoFieldScope.CONSTANT)
        {}
        else
        {
            // With a mask, the displayed text is parsed back to a number through the mask; without
            // one, the text must be a plain decimal, so "12.50" is stored as 12.50 and "abc"
            // raises a DataException.
            if (this.type != VideoFieldType.ALFANUMERIC && this.editMask != null)
                recordBuffer.setFieldValue(this.fieldName,
                                           this.editMask.getNumberFromString(this.value), this.rrn);
            else if (this.type != VideoFieldType.ALFANUMERIC)
            {
                try
                {
                    recordBuffer.setFieldValue(this.fieldName,
                                               new BigDecimal(this.value), this.rrn);
                }
                catch (Exception e1)
                {
                    // IntViewException (thrown unchecked by the callees) passes unchanged
                    if (e1 instanceof IntViewException)
                        throw e1;
                    throw new DataException(ExceptionType.ERROR, Messages.getString("error.video.fldvalue"), e1);
                }
            }
            else
                recordBuffer.setFieldValue(this.fieldName, this.value, this.rrn);
            // Only raises the change marker field of this rrn to "1"; nothing here writes it back
            // to another value.
            if (this.isFieldModified())
            {
                recordBuffer.setFieldValue("IV$$RECMOD", "1", rrn);
            }
        }
    }

    protected void close()
    {}

    public int getLen()
    {
        return this.length;
    }

    public int getDec()
    {
        return this.decimals;
    }

    public VideoFieldType getType()
    {
        return this.type;
    }

    public VideoFieldScope getScope()
    {
        return scope;
    }

    public String getFieldName()
    {
        return this.fieldName;
    }

    public boolean isOnlyOutput()
    {
        return this.onlyOutput;
    }

    public void setOnlyOutput(boolean onlyOutput)
    {
        this.onlyOutput = onlyOutput;
    }

    public boolean isFieldEnabled()
    {
        return this.enabled;
    }

    public VideoCoordinate getFieldCoordinates()
    {
        return this.coordinates;
    }

    public LinkedHashMap getAttributes()
    {
        return this.attributes;
    }

    public String getFieldValue()
    {
        return getFieldValue(true);
    }

    /**
     * A translation wins only when requested and set. Otherwise constants show their name and
     * other fields show value. An untranslated constant starting with * is resolved as a special
     * value, and other constants use constantDftValue when set. A translated constant read with
     * showTranslation false returns its raw name unresolved. A null result becomes "0" for NUMERIC
     * and "" for every other type.
     */
    public String getFieldValue(boolean showTranslation)
    {
        String finalValue = null;
        if (showTranslation && this.translatedValue != null)
            finalValue = this.translatedValue;
        else
        {
            if (this.scope == VideoFieldScope.CONSTANT)
                finalValue = (String)fieldName;
            else
                finalValue = (String)value;
        }
        if (this.scope == VideoFieldScope.CONSTANT && this.translatedValue == null)
        {
            if (fieldName.startsWith("*"))
                finalValue = resolveSpecialValue(fieldName);
            else
                finalValue = this.constantDftValue != null ? this.constantDftValue : (String)fieldName;
        }
        else if (finalValue == null)
        {
            if (this.type == VideoFieldType.NUMERIC)
                finalValue = "0";
            else
                finalValue = "";
        }
        return finalValue;
    }

    /**
     * *DATE gives today's date in short style and *TIME the current time in medium style, both in
     * the client locale; *USER comes from the manager chain, and any other text such as *ABC is
     * returned unchanged.
     */
    private String resolveSpecialValue(String specialValue)
    {
        if (specialValue.equals("*DATE"))
        {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, IntViewEnviroment.getClientLocale());
            return dateFormat.format(new Date());
        }
        else if (specialValue.equals("*TIME"))
        {
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, IntViewEnviroment.getClientLocale());
            return dateFormat.format(new Date());
        }
        else if (specialValue.equals("*USER"))
            return this.father.getFather().getManager().getManager().getManager().getAsUser();
        else
            return specialValue;
    }

    public VideoRecord getFather()
    {
        return father;
    }

    /**
     * Returns the text of the first VALUE child; null when there is none, which callers treat as
     * the option being absent.
     */
    private static String findValueText(NodeList list)
    {
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            if (node.getNodeName().equals("VALUE"))
                return node.getFirstChild().getNodeValue();
        }
        return null;
    }

    public GenericCustomWidget getCustomWidgetAttached()
    {
        return customWidget;
    }

    public void setCustomWidgetAttached(
        GenericCustomWidget customWidget)
    {
        this.customWidget = customWidget;
    }

    public int getNumRrn()
    {
        return rrn;
    }

    public boolean isFieldModified()
    {
        return modified;
    }

    /**
     * The copy gets the new record number after cloning, because clone copies the source's rrn.
     */
    public VideoField cloneField(int newRrn, int newRowOffset, int newColOffset)
    {
        VideoField newField = (VideoField)this.clone(newRowOffset, newColOffset);
        newField.rrn = newRrn;
        return newField;
    }

    /**
     * Scalars are copied, while editMask, fixedValues and actions are shared with the source by
     * reference. The custom widget is not carried over. Attributes and messages are rebuilt as new
     * objects so each copy's active flags change independently. Coordinates are recomputed with
     * the new offsets, for example row 5 with newRowOffset 3 starting at row 8.
     */
    protected Object clone(int newRowOffset, int newColOffset)
    {
        VideoField newField = new VideoField(this.father);
        newField.column = column;
        newField.decimals = decimals;
        newField.editMask = editMask;
        newField.father = father;
        newField.enabled = enabled;
        newField.indicator = indicator;
        newField.modified = modified;
        newField.fieldName = fieldName;
        newField.value = value;
        newField.translatedValue = translatedValue;
        newField.defaultValue = defaultValue;
        newField.rawValue = rawValue;
        newField.length = length;
        newField.rrn = rrn;
        newField.onlyOutput = onlyOutput;
        newField.row = row;
        newField.scope = scope;
        newField.type = type;
        newField.fixedValues = fixedValues;
        newField.customWidget = null;
        newField.actions = actions;
        newField.constantDftValue = constantDftValue;
        newField.graphParm = graphParm;
        newField.tooltip = tooltip;
        newField.tooltipTranslatedValue = tooltipTranslatedValue;
        newField.foreground = foreground;
        newField.background = background;
        newField.customManager = customManager;
        newField.rowOffset = newRowOffset;
        newField.colOffset = newColOffset;
        newField.attributes = new LinkedHashMap();
        Iterator attrIterator = this.attributes.values().iterator();
        while (attrIterator.hasNext())
        {
            VideoAttribute attribute = (VideoAttribute)attrIterator.next();
            VideoAttribute newAttr = new VideoAttribute();
            newAttr.setActive(attribute.isActive());
            newAttr.setAttrInd(attribute.getAttrInd());
            newAttr.setAttrType(attribute.getAttrType());
            newAttr.setIndResp(attribute.getIndResp());
            newField.attributes.put(newAttr.getAttrType(), newAttr);
        }
        newField.messageAttributes = new Vector();
        for (int i = 0; i < this.messageAttributes.size(); i++)
        {
            VideoAttribute attribute = (VideoAttribute)this.messageAttributes.elementAt(i);
            VideoAttribute newAttr = new VideoAttribute();
            newAttr.setActive(attribute.isActive());
            newAttr.setAttrInd(attribute.getAttrInd());
            newAttr.setAttrType(attribute.getAttrType());
            newAttr.setIndResp(attribute.getIndResp());
            newAttr.setAttrText(attribute.getAttrText());
            newField.messageAttributes.add(newAttr);
        }
        newField.computeCoordinates();
        return newField;
    }

    /**
     * The raw value follows the new text and any translation is dropped, so getFieldValue shows
     * the new value. modified stays true once set: going from null to "A" sets it, and "A" to "A"
     * leaves it unchanged.
     */
    public void setFieldValue(String value)
    {
        String oldValue = this.value;
        this.value = value;
        this.rawValue = this.value;
        this.translatedValue = null;
        this.modified = this.modified ||
                        (oldValue == null || (!oldValue.equals(this.value)));
    }

    public VideoFieldEditMask getEdtMask()
    {
        return editMask;
    }

    public String[] getFixedValues()
    {
        return fixedValues;
    }

    public String getCustomManager()
    {
        return customManager;
    }

    public void setCustomManager(String customManager)
    {
        this.customManager = customManager;
    }

    /**
     * Numeric raw values are left-padded with zeros up to length and the padded form is stored, so
     * "42" with length 5 becomes "00042"; longer values are not trimmed, and a null raw value
     * gives "".
     */
    public String getFieldRawValue()
    {
        if (this.rawValue == null)
            return "";
        else if (this.type == VideoFieldType.NUMERIC)
        {
            if (this.rawValue.length() < this.length)
            {
                while (this.rawValue.length() < this.length)
                    this.rawValue = "0" + this.rawValue;
            }
        }
        return this.rawValue;
    }

    /**
     * Takes effect at the next setOutput, where it replaces the buffer value and causes even an
     * INPUT field to be filled.
     */
    public void setFieldDftValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public Action[] getActions()
    {
        return actions;
    }

    /**
     * The first call allocates 10 slots and fills the first free one; when all are taken the array
     * grows by 5, for example the 11th action lands at index 10 of a 15-slot array.
     */
    public void addAction(Action action)
    {
        if (this.actions == null)
            this.actions = new Action[10];
        for (int i = 0; i < this.actions.length; i++)
        {
            if (this.actions[i] == null)
            {
                this.actions[i] = action;
                return;
            }
        }
        int currentLen = this.actions.length;
        this.actions = (Action[])Arrays.copyOf(actions, currentLen + 5);
        this.actions[currentLen] = action;
    }

    /**
     * Shown by getFieldValue(true) until setFieldValue or a buffer read in setOutput clears it.
     */
    public void setFieldTranslatedValue(String translatedValue)
    {
        this.translatedValue = translatedValue;
    }

    /**
     * Used by getFieldValue only for constants whose name does not start with * and that have no
     * translation.
     */
    public void setConstantdDftValue(String constantDftValue)
    {
        this.constantDftValue = constantDftValue;
    }

    public String getGraphParm()
    {
        return this.graphParm;
    }

    public void setGraphParm(String graphParm)
    {
        this.graphParm = graphParm;
    }

    public int getForeground()
    {
        return this.foreground;
    }

    public void setForeground(int foreground)
    {
        this.foreground = foreground;
    }

    public int getBackground()
    {
        return this.background;
    }

    public void setBackground(int background)
    {
        this.background = background;
    }

    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    /**
     * The translation set by the translator wins only when requested and set.
     */
    public String getTooltip(boolean translated)
    {
        return translated && this.tooltipTranslatedValue != null ? this.tooltipTranslatedValue : this.tooltip;
    }

    public void setTooltipTranslatedValue(String tooltipTranslatedValue)
    {
        this.tooltipTranslatedValue = tooltipTranslatedValue;
    }

    public String getTextPosition()
    {
        return "@" + this.row + "@" + this.column;
    }
}
