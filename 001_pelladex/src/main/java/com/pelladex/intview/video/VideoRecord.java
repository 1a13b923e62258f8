/*
 * Models one display format: it loads its fields, attributes and AS400 record buffer from XML,
 * fills them from host data in loadRecord, and turns the keys seen by handleEvent into posts. For
 * a post, postRecord writes field input back into the buffer and then notifies the PostListeners.
 * A subfile control and its subfile record point at each other. The control pages through the
 * subfile's buffer, using internalRrn for the current record and subfileCursor for the
 * changed-record scan in getSubfileRecord. getFields builds displayedFields, the control fields
 * plus one page of cloned subfile fields, which posting, validation and subfile name lookup then
 * use.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400RecordBuffer;
import com.pelladex.intview.enums.AS400PostType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.MoveCursorType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.events.PostEvent;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.listeners.PostListener;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;
import com.pelladex.intview.video.views.CustCComboCli;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Model a track format, contains all parameter that is associated to one
 * record. (I.E. the list of attribute and input fields). This class is used to
 * bind data to fields and the call back to the AS400 server
 * </p>
 *
 *
 */
public class VideoRecord implements Listener {
    
    private String recordName=null;						//Record name
    private int initialRow=1;							//Initial row for this format on track
    private int clearRows=0;							//Number of rows to clear
    private VideoFile father=null;						//Father of this format (track)
    private VideoRecordType recordType=null;			//Type of record
    private VideoRecord subfileCorrelated=null;			//Subfile correlated (only for subfile control format)
    /**
     * On a subfile record, the control record that pages it. The control sets it at the end of its
     * loadNodes, and getSubfileRecord reads it for the scan cursor and the current page.
     */
    private VideoRecord subfileControl=null;
    private int recordsPerPage=0;						//Number of record per page (only for subfile)
    private boolean inWindow=false;						//This flag indicate if the videofield are inside a window
    private boolean sflDropped=false;					//This flag indicate if this subfile is dropped
    /**
     * Window origin, stored zero-based, and window size, parsed from the WINDOW node; the sizes
     * are only read while inWindow is true.
     */
    private VideoCoordinate windowCoor=null;
    private AS400RecordBuffer recordBuffer=null;		//Buffer that maintains all data exchanged with the program on as400
    public static final int CLEAR_ALL_RECORD=-1;		//Clear security definition for this field ....*ALL
    public static final int CLEAR_TO_END=-2;			//Clear security definition for this field ....*END
    public static final int NO_CLEAR_SET=-3;			//No clear definition set
    public static final int SFL_MAX_RECORDS=9999;		//Maximum number of subfile records
    private boolean[] indResponses=null;				//Vector that indicate respons indicator for format
    private VideoField rrnField=null;					//This is the field that have to complains the correct rrn value
    private int internalRrn=0;							//This is the internal rrn (or row number) reference
    private int subfileCursor=0;						//This is the cursor pointer for subfile setoff operation
    private Vector fields=null;							//List of field contained on format 
    private LinkedHashMap attributes=null;				//List of attribute managed by format
    private Vector auxiliaryAttributes=null;			//List of attribute managed by format
    /**
     * Listeners that firePostEvent notifies, in the order they were added, both for local subfile
     * paging and for real posts.
     */
    private Vector postListeners=null;
    /**
     * Screen rows spanned by the non-hidden fields. A firstUsedRow of 0 means no visible field has
     * been loaded yet, and getInitialRow treats it that way.
     */
    private int firstUsedRow=0;
    private int lastUsedRow=0;
    /**
     * Null until getFields builds a control-plus-page list. While it is set, posting, input
     * binding, validation and subfile name lookup use it instead of fields.
     */
    private Vector displayedFields=null;
    
    
    
    
    
    /**
     * The constructor
     */
    protected VideoRecord(VideoFile newFather){
        super();
        this.father=newFather;
        fields=new Vector();
        postListeners=new Vector();
        recordBuffer=null;
        //By default this format ereditate attributes from father
        this.attributes=(LinkedHashMap)father.getAttributes().clone();
        // The response-indicator flags start from the father's copy, and KEY nodes with INDRESP
        // set more of them while loading.
        this.indResponses=(boolean[])father.getIndResp().clone();
        this.auxiliaryAttributes=new Vector();
        
        //Add default attribute
        VideoAttribute wtDef=new VideoAttribute();
        wtDef.setAttrInd(null);
        wtDef.setAttrType(VideoAttributeType.RECORD_DEFAULT);
        attributes.put(VideoAttributeType.RECORD_DEFAULT,wtDef);
        //Add enter attribute
        VideoAttribute wtEnt=new VideoAttribute();
        wtEnt.setAttrInd(null);
        wtEnt.setAttrType(VideoAttributeType.RECORD_ENTER);
        attributes.put(VideoAttributeType.RECORD_ENTER,wtEnt);
        //
        this.recordName=null;
        this.initialRow=1;
        // NO_CLEAR_SET marks that no CLRL node was read; getRowsToDelete returns it unchanged for
        // non-control records.
        this.clearRows=NO_CLEAR_SET;
        this.recordType=VideoRecordType.RECORD;
        this.subfileCorrelated=null;
        this.recordsPerPage=0;
        //
        this.rrnField=null;
        this.firstUsedRow=0;
        this.lastUsedRow=0;
        this.displayedFields=null;
        //
        this.internalRrn=0;
        this.inWindow=false;
        this.windowCoor=null;
        this.sflDropped=false;
        this.subfileCursor=0;
    }
    
    
    
    /**
     * Load record from an xml description
     * @param nodes
     * @param newFather
     * @return
     */
    public static VideoRecord loadFromXML(NodeList nodes,VideoFile newFather){
        // Loading fills a fresh record. For a subfile control, the father must already hold the
        // correlated subfile, because the RECORDTYPE branch looks it up by name.
        VideoRecord newRecord=new VideoRecord(newFather);
        newRecord.loadNodes(nodes);
        return newRecord;
    }
    
    
    /**
     * Load node data
     * @param nodes
     */
    @SneakyThrows
    private void loadNodes(NodeList nodes){
        // The StringBuffers and fieldInd are used only by the WINDOW branch, to split its value
        // into four parts.
        String values=null;
        Node actualNode=null;
        StringBuffer rowValue=null;
        StringBuffer colValue=null;
        StringBuffer numRowsVal=null;
        StringBuffer numColsVal=null;
        short fieldInd=0;
        
        //Format Specific values
        for (int i=0;i<nodes.getLength();i++){
            actualNode=nodes.item(i);
            if (actualNode.getNodeName().equals("NAME")){
                recordName=actualNode.getFirstChild().getNodeValue();
            }else if (actualNode.getNodeName().equals("RECORDTYPE")){
                //Set record type
                values=actualNode.getFirstChild().getNodeValue();
                recordType=VideoRecordType.getRecordTypeFromString(values);
                
                // A control's value names its subfile record in parentheses after the type text.
                // The text between the first "(" and the first ")" is looked up among the records
                // the father already holds.
                if (recordType==VideoRecordType.SUBFILE_CONTROL){
                    try {
                        subfileCorrelated=father.getRecordByString(values.substring(values.indexOf("(")+1,values.indexOf(")")));
                        // An unknown subfile name is reported as sfl0. A value without parentheses
                        // makes substring throw, which falls into the generic catch and is
                        // reported as sfl1.
                        if (subfileCorrelated==null){
                            throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.sfl0"),null);
                        }
                    }catch(IntViewException e){
                        // Rethrown unchanged so that the sfl0 message above is not rewrapped as
                        // sfl1.
                        throw e;
                    }catch(Exception e){
                        throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.sfl1"),e);
                    }
                }
                
            }else if (actualNode.getNodeName().equals("SFLPAG")){
                //set row number
                try {
                    // nodeValueOf returns null when there is no VALUE child, and parseInt then
                    // throws, leaving recordsPerPage at 0. With 0, pageStartRrn falls back to 1.
                    recordsPerPage=Integer.parseInt(nodeValueOf(actualNode.getChildNodes()));
                }catch(Exception e){
                    //The recordPerPage is initialized to 0
                }                
            }else if (actualNode.getNodeName().equals("SFLDROP")){
                // The flag is set as soon as the node is seen, even if the attribute below cannot
                // be built.
                sflDropped=true;
                try {
                    values=nodeValueOf(actualNode.getChildNodes());
                    // An existing drop attribute is marked rather than replaced, so it keeps its
                    // indicator and response settings. postRecord checks isSflDrop to toggle the
                    // dropped state.
                    VideoAttributeType dropAttr=VideoAttributeType.getAttributeByString(values,1);
                    VideoAttribute wDropA=(VideoAttribute)attributes.get(dropAttr);
                    if (wDropA==null){
                        wDropA=new VideoAttribute();
                        wDropA.setAttrType(dropAttr);
                        wDropA.setAttrInd(null);
                        wDropA.setIndResp(null);
                        wDropA.setSflDrop(true);
                        attributes.put(wDropA.getAttrType(),wDropA);
                    }else{
                        wDropA.setSflDrop(true);
                    }
                }catch(Exception e){
                    // IntViewException (thrown unchecked by the callees) passes unchanged
                    if (e instanceof IntViewException)
                        throw e;
                	throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.sfl2"),e);
                }
                
            }else if (actualNode.getNodeName().equals("FIELD")){
            	//Handle field data
                if (recordBuffer==null){
                    // The buffer is created on the first field so that addField has a target. Its
                    // kind depends on the recordType read so far.
                    if (recordType==VideoRecordType.SUBFILE){
                    	//Use an AS400RecordBuffer for subfile data as all its field are repeated
                        recordBuffer=new AS400RecordBuffer(VideoBufferType.SUBFILE);
                    }else{
                    	//Use an AS400RecordBuffer for generic record data
                        recordBuffer=new AS400RecordBuffer(VideoBufferType.RECORD);
                    }
                }
                
                VideoField newField=VideoField.loadFromXML(actualNode.getChildNodes(),this);  //Call Field creator
                fields.add(newField);
                // Each field goes both into the display list and into the record buffer, which
                // defines the data layout exchanged with the host.
                recordBuffer.addField(newField);
                
                //Assign field as rrn if it contains such an attribute
                if (rrnField==null && newField.getAttributes().containsKey(VideoAttributeType.FIELD_SFLRCDNBR)){
                    rrnField=newField;
                }
                
                // Hidden fields take no screen rows and are left out of the row range. Example: a
                // field at row 5 spanning 2 rows makes lastUsedRow at least 6 and firstUsedRow at
                // most 5.
                if (newField.getScope()!=VideoFieldScope.HIDDEN){
                    if (firstUsedRow==0){
                        firstUsedRow=newField.getFieldCoordinates().getRowIni();
                    }else{
                        firstUsedRow=Math.min(newField.getFieldCoordinates().getRowIni(),firstUsedRow);
                    }
                    lastUsedRow=Math.max(newField.getFieldCoordinates().getRowIni()+newField.getFieldCoordinates().getNumOfRows()-1,lastUsedRow);
                }
            }else if (actualNode.getNodeName().equals("SLNO")){
                //set row number
                try {
                    // A missing or non-numeric SLNO keeps initialRow at 1.
                    initialRow=Integer.parseInt(nodeValueOf(actualNode.getChildNodes()));
                }catch(Exception e){
                    //The rowNumber keeps its default value
                }
            }else if (actualNode.getNodeName().equals("WINDOW")){
                //set windows coordinates
                try {
                    rowValue=new StringBuffer();
                    colValue=new StringBuffer();
                    numRowsVal=new StringBuffer();
                    numColsVal=new StringBuffer();
                    fieldInd=0;
                    // The value holds four space-separated numbers: row, column, row count and
                    // column count. Each space moves to the next part, so two spaces in a row
                    // leave a part empty and make parseInt fail. Characters after the fourth part
                    // are dropped.
                    values=nodeValueOf(actualNode.getChildNodes());
                    char[] chrVal=values.toCharArray();
                    for (int k=0;k<chrVal.length;k++){
                        if (chrVal[k]==' '){
                            fieldInd++;
                        }else{
                            switch (fieldInd){
                                case 0:rowValue.append(chrVal[k]);break;
                                case 1:colValue.append(chrVal[k]);break;
                                case 2:numRowsVal.append(chrVal[k]);break;
                                case 3:numColsVal.append(chrVal[k]);break;
                            }
                        }
                    }
                    //Create the field coordinates
                    windowCoor=new VideoCoordinate();
                    // Row and column are stored zero-based and the sizes as given: "3 10 12 40"
                    // gives rowIni 2, colIni 9, 12 rows and 40 columns.
                    windowCoor.setRowIni(Integer.parseInt(rowValue.toString())-1);
                    windowCoor.setColIni(Integer.parseInt(colValue.toString())-1);
                    windowCoor.setNumOfRows(Integer.parseInt(numRowsVal.toString()));
                    windowCoor.setNumOfCols(Integer.parseInt(numColsVal.toString()));
                    // Set last, so a parse failure above leaves the record outside any window,
                    // even though windowCoor may already have been created.
                    inWindow=true;
                }catch(Exception e){
                    //Don't need do anything if a windowCoordinate cannot be created
                }
            }else if (actualNode.getNodeName().equals("CLRL")){
                //set clear
                try {
                    values=nodeValueOf(actualNode.getChildNodes());
                    // "*ALL" and "*END" map to the negative sentinels. Any other value must be
                    // numeric, or clearRows keeps its earlier value.
                    if (values.equals("*ALL")){
                        clearRows=CLEAR_ALL_RECORD;
                    }else if (values.equals("*END")){
                        clearRows=CLEAR_TO_END;
                    }else{
                        clearRows=Integer.parseInt(values);
                    }
                }catch(Exception e){
                    //The clearValue keeps its default value
                }                
            }else if (actualNode.getNodeName().equals("KEY")){
            	//key attributes creation
                VideoAttributeType attrType=null;
                String indVal=null;
                String indResp=null;
                VideoAttribute newAttribute=null;
                //Retrive attribute informations
                NodeList attrNodes=actualNode.getChildNodes();
                for (int j=0;j<attrNodes.getLength();j++){
                    // actualNode is reused for the children. The outer loop reloads it from
                    // nodes.item(i) on its next pass, so this does not disturb the iteration.
                    actualNode=attrNodes.item(j);
                    if (actualNode.getNodeName().equals("VALUE")){
                        attrType=VideoAttributeType.getAttributeByString(actualNode.getFirstChild().getNodeValue(),1);
                    }else if (actualNode.getNodeName().equals("INDI")){
                        indVal=actualNode.getFirstChild().getNodeValue();
                    }else if (actualNode.getNodeName().equals("INDRESP")){
                        indResp=actualNode.getFirstChild().getNodeValue();
                    }
                }
                //Create the attribute
                if (attrType!=null){
                    newAttribute=new VideoAttribute();
                    newAttribute.setAttrType(attrType);
                    newAttribute.setAttrInd(indVal);
                    newAttribute.setIndResp(indResp);
                    // Auxiliary attributes go into a list. All others go into the map, replacing
                    // an inherited or default entry of the same type.
                    if (attrType.isAusiliaryAttribute()){
                        auxiliaryAttributes.add(newAttribute);
                    }else{
                        attributes.put(newAttribute.getAttrType(),newAttribute);
                    }
                    // INDRESP is one-based: "05" marks indResponses[4], which postRecord clears
                    // before each real post. A non-numeric or out-of-range value throws out of
                    // loadNodes.
                    if (indResp!=null){
                        indResponses[Integer.parseInt(indResp)-1]=true;
                    }
                }
            }else if (actualNode.getNodeName().equals("SFLMSG")){
            	//Attribute represented by the message to write on the sfl message queue
                VideoAttribute newAttribute=null;
                // The SFLMSG attribute takes its message text from VALUE and an optional indicator
                // from INDI. It has no response indicator and always goes into the auxiliary list.
                newAttribute=new VideoAttribute();
                newAttribute.setAttrType(VideoAttributeType.RECORD_SFLMSG);
                NodeList attrNodes=actualNode.getChildNodes();
                for (int j=0;j<attrNodes.getLength();j++){
                    actualNode=attrNodes.item(j);
                    if (actualNode.getNodeName().equals("VALUE")){
                        newAttribute.setAttrText(actualNode.getFirstChild().getNodeValue());
                    }else if (actualNode.getNodeName().equals("INDI")){
                        newAttribute.setAttrInd(actualNode.getFirstChild().getNodeValue());
                    }
                }                
                auxiliaryAttributes.add(newAttribute);
            }
        }
        // A record with no FIELD nodes still needs a buffer, since loadRecord, setInds and
        // setDsFields all write to it.
        if (recordBuffer==null){
            if (recordType==VideoRecordType.SUBFILE){
            	//Use an AS400RecordBuffer for subfile data as all its field are repeated
                recordBuffer=new AS400RecordBuffer(VideoBufferType.SUBFILE);
            }else{
            	//Use an AS400RecordBuffer for generic record data
                recordBuffer=new AS400RecordBuffer(VideoBufferType.RECORD);
            }
        }
        // The control links its subfile back to itself and empties the subfile buffer, leaving the
        // control at record 0.
        if (recordType==VideoRecordType.SUBFILE_CONTROL){
            subfileCorrelated.setSubfileControlCorrelated(this);
            clearSubfile();
        }
    }
    
    
    
    /**
     * Returns every field the constructor sets to its initial value, re-inheriting the father's
     * attributes and indicator flags. The father itself and subfileControl are kept.
     */
    private void reset(){
        fields=new Vector();
        postListeners=new Vector();
        recordBuffer=null;
        //By default this format ereditate attributes from father
        this.attributes=(LinkedHashMap)father.getAttributes().clone();
        this.indResponses=(boolean[])father.getIndResp().clone();
        this.auxiliaryAttributes=new Vector();
        
        //Add default attribute
        VideoAttribute wtDef=new VideoAttribute();
        wtDef.setAttrInd(null);
        wtDef.setAttrType(VideoAttributeType.RECORD_DEFAULT);
        attributes.put(VideoAttributeType.RECORD_DEFAULT,wtDef);
        //Add enter attribute
        VideoAttribute wtEnt=new VideoAttribute();
        wtEnt.setAttrInd(null);
        wtEnt.setAttrType(VideoAttributeType.RECORD_ENTER);
        attributes.put(VideoAttributeType.RECORD_ENTER,wtEnt);
        
        this.recordName=null;
        this.initialRow=1;
        this.clearRows=NO_CLEAR_SET;
        this.recordType=VideoRecordType.RECORD;
        this.subfileCorrelated=null;
        this.recordsPerPage=0;
        
        this.rrnField=null;
        this.firstUsedRow=0;
        this.lastUsedRow=0;
        this.displayedFields=null;
        
        this.internalRrn=0;
        this.inWindow=false;
        this.windowCoor=null;
        this.sflDropped=false;
        this.subfileCursor=0;
    }
    
    protected void close(){
        // A failure on one field stops the remaining fields from being closed, and the exception
        // is swallowed.
        try {
            for (Iterator fi=this.fields.iterator();fi.hasNext();){
                VideoField field=(VideoField)fi.next();
                field.close();
            }
        }catch(Exception e){
            //Don't need handle error if a window is not created before close
        }
    }
    
    /**
     * Load the data received from the AS400 into this record
     *
     */
    public void loadRecord(AS400GenericBuffer inputBuffer){
        //bind fields to changed data
        recordBuffer.loadData(inputBuffer.getRecordData(),inputBuffer.getRrn());
        
        // Data and indicators are loaded first, so this check sees this transmission's indicators.
        // An attribute is active when it has no indicator, or when its indicator expression is
        // true against the getInd0199 indicators of the received rrn. The map and the auxiliary
        // list are evaluated the same way.
        for (Iterator ati=attributes.values().iterator();ati.hasNext();){
        	VideoAttribute att=(VideoAttribute)ati.next();
        	att.setActive((att.getAttrInd()==null || recordBuffer.getInd0199(inputBuffer.getRrn()).evaluate(att.getAttrInd()))?true:false);
        }
        for (Iterator ati=auxiliaryAttributes.iterator();ati.hasNext();){
        	VideoAttribute att=(VideoAttribute)ati.next();
        	att.setActive((att.getAttrInd()==null || recordBuffer.getInd0199(inputBuffer.getRrn()).evaluate(att.getAttrInd()))?true:false);
        }
        // A subfile write only fills its buffer row and returns before any field is refreshed; its
        // rows reach the screen through the control's getFields. With SFLNXTCHG active, the row is
        // flagged in IV$$RECMOD so that getSubfileRecord(-1) returns it as changed.
        if (recordType==VideoRecordType.SUBFILE){
        	VideoAttribute att=(VideoAttribute)attributes.get(VideoAttributeType.RECORD_SFLNXTCHG);
        	if (att!=null && att.isActive()==true){
        		recordBuffer.setFieldValue("IV$$RECMOD","1",inputBuffer.getRrn());
        	}
            return;
        }else if (recordType==VideoRecordType.SUBFILE_CONTROL){
        	// An active SFLCLR empties the subfile before the control's own fields are refreshed.
        	// The changed-record scan then restarts from record 1.
        	VideoAttribute att=(VideoAttribute)attributes.get(VideoAttributeType.RECORD_SFLCLR);
        	if (att!=null && att.isActive()==true){
        		clearSubfile();
        	}
            this.subfileCursor=0;
        }
        //Unbind field and copy their data to input buffers
        VideoField actualField=null;
        for (Iterator fi=fields.iterator();fi.hasNext();){
            actualField=(VideoField)fi.next();
            // setOutput hands the buffer to each field for display. The rrn field's value is then
            // parsed so that paging starts from the record the host asked for; a non-numeric value
            // leaves internalRrn as it was.
            actualField.setOutput(recordBuffer);
            try {
                if (actualField==rrnField){
                    this.setInternalRrn(Integer.parseInt(actualField.getFieldValue()));
                }
            }catch(Exception e){
                //Main field is not in the correct control format
            }
        }
    }
    
    
    
    
    /**
     * Get subfile record; if the rrn is ok it return line data otherwise a EOF is returned
     * @param rrn the record number, -1 for the next changed record
     * @return
     */
    @SneakyThrows
    public byte[] getSubfileRecord(int rrn){
        try {
            // A -1 request scans from the control's cursor for the first row whose IV$$RECMOD is
            // "1", stopping at a row with no value. Example: with cursor 0 and row 3 flagged, i=0
            // and i=1 read "0", i=2 reads "1", and rrn becomes 3.
            if (rrn==-1){
            	// This local father is the control record and shadows the field this.father, which
            	// is the VideoFile.
            	VideoRecord father=subfileControl;
            	for (int i=father.getSubfileCursor();i<SFL_MAX_RECORDS;i++){
                    Object o=recordBuffer.getFieldValue("IV$$RECMOD",(i+1));
                    if (o==null){
                        break;
                    }else{
                        if (o.equals("1")){
                            rrn=i+1;
                            break;
                        }
                    }
                }
            }
            // When no changed row is found, or the requested rrn is not loaded, the buffer's EOF
            // is returned. The control's cursor is reset so the next scan starts again at record
            // 1.
            if (rrn==-1 || !recordBuffer.chkRecordExist(rrn)){
            	VideoRecord father=subfileControl;
            	father.setSubfileCursor(0);
                return recordBuffer.getEOF();
            }
            VideoRecord father=subfileControl;
            // moveTo sets the control's cursor to rrn, so the next -1 read scans from index rrn,
            // that is, from record rrn+1. In the example above, the next scan starts at record 4.
            father.moveTo(rrn);
            // Overrides the page-start value that setInternalRrn just stored, so the DS fields
            // carry the exact record number read.
            this.father.setDsNumrrn(rrn);
            setDsFields(rrn);
            // The change flag is cleared after reading, so each flagged row is returned once.
            recordBuffer.setFieldValue("IV$$RECMOD","0",rrn);
            return recordBuffer.getData(rrn);
        }catch(Exception e){
            // IntViewException (thrown unchecked by the record buffer) passes unchanged
            if (e instanceof IntViewException)
                throw e;
            // Other failures, such as a record with no linked control, are wrapped as sfl3.
            throw new DataException(ExceptionType.ERROR,Messages.getString("error.video.sfl3"),e);
        }
    }
    
    private int getSubfileCursor(){
    	return this.subfileCursor;
    }
    
    /**
     * Positions the control on rrn: the internal rrn and the page start in dsNumrrn follow it, the
     * rrn field shows it, and the changed-record scan resumes after it.
     */
    private void moveTo(int rrn){
        setInternalRrn(rrn);
        //If rrn field is active show data
        if (rrnField!=null){
            rrnField.setFieldValue(Integer.toString(rrn));
        }
        this.subfileCursor=rrn;
    }
    
    private void setSubfileCursor(int rrn){
    	this.subfileCursor=rrn;
    }
    
    
    /**
     * Empties the subfile buffer and puts the control at record 0. setInternalRrn(0) leaves
     * dsNumrrn at 0 because pageStartRrn(0) is 0, and getInternalRrn then reports 1.
     */
    private void clearSubfile(){
        subfileCorrelated.recordBuffer.initRecords();
        setInternalRrn(0);
        moveTo(0);
        this.subfileCursor=0;
    }
    
    
    
    /**
     * Send a post data to the iSeries
     *
     */
    protected void postRecord(VideoAttributeType attType,int pgIn){
        //Handle this record if its attribute is active
        VideoAttribute actualAttr=(VideoAttribute)attributes.get(attType);
        // A key is ignored when the record does not define it or its indicator is off. The
        // exception is Page Up or Page Down on a control, which can page through loaded subfile
        // rows even without a matching attribute.
        if ((actualAttr==null || !actualAttr.isActive())){
        	if (recordType==VideoRecordType.SUBFILE_CONTROL && (attType==VideoAttributeType.RECORD_ROLLDOWN || attType==VideoAttributeType.RECORD_ROLLUP)){
                    //It is a rollup or roll down key
        	}else{
        		//The record/key specified is not active
        		return;
        	}
        }
        //For all fields , check if they have data to send
        VideoField actualField=null;
        // Input from every shown field goes back into a buffer first. Subfile rows, those with a
        // non-zero getNumRrn, go to the subfile's buffer, and control fields go to this buffer.
        Vector sflDspList = ((displayedFields!=null)?displayedFields:fields); 
        for (Iterator fi=sflDspList.iterator();fi.hasNext();){
            actualField=(VideoField)fi.next();
            //Fields belongs to a subfile to save are different ....
            if (actualField.getNumRrn()!=0 && subfileCorrelated!=null){
                actualField.setInput(subfileCorrelated.recordBuffer);
            }else{
                actualField.setInput(this.recordBuffer);
            }
        }
        // Roll down moves back pgIn pages, counting 0 as 1, and never goes below record 1.
        // Example: internalRrn 21 with 10 per page and pgIn 1 gives 11; starting from 5 it gives
        // -5, clamped to 1. Only a SUBFILE_POST is fired.
        if (recordType==VideoRecordType.SUBFILE_CONTROL && attType==VideoAttributeType.RECORD_ROLLDOWN){
            int subfileRecs=this.getSubfileRecordPerPage();
            if (pgIn==0){
                pgIn=1;
            }
            this.setInternalRrn(this.getInternalRrn()-(subfileRecs*pgIn));
            if (this.getInternalRrn()<=0){
                this.setInternalRrn(1);
            }
            firePostEvent(new PostEvent("Post del subfile Pg.in.",this,AS400PostType.SUBFILE_POST));
            return;
        }
        // Roll up moves to the page start pgIn pages further on. Example: internalRrn 11 with 10
        // per page gives pageStartRrn(21)=21, which is kept only if record 21 is loaded; otherwise
        // processing continues to the checks below.
        if (recordType==VideoRecordType.SUBFILE_CONTROL && attType==VideoAttributeType.RECORD_ROLLUP){
        	int subfileRecs=this.getSubfileRecordPerPage();
            if (pgIn==0){
                pgIn=1;
            }
            int tmpRowNum=pageStartRrn((this.getInternalRrn()+(subfileRecs*pgIn)));
            if (tmpRowNum<=SFL_MAX_RECORDS && subfileCorrelated.recordBuffer.chkRecordExist(tmpRowNum)){
                this.setInternalRrn(tmpRowNum);
                firePostEvent(new PostEvent("Post del subfile Pg.in.",this,AS400PostType.SUBFILE_POST));
                return;
            }
            //No more loaded records: the roll up goes on to the program, if the record defines it
        }
        // A key the record does not define is not posted to the program.
        if (actualAttr==null){
            return;
        }
        // A key marked SFLDROP toggles the dropped state instead of posting. When leaving the
        // dropped state, the rrn is first aligned to a page start computed with the dropped page
        // size.
        if (recordType==VideoRecordType.SUBFILE_CONTROL && ((VideoAttribute)attributes.get(attType)).isSflDrop()){
        	//Handle sfldrop attribute
            if (sflDropped){
            	//When the records are optimized ...ensure that we post the correct records....so be sure that the data will be written at correct page
            	this.setInternalRrn(this.pageStartRrn(this.getInternalRrn()));
            }
        	//Invert the sfl droppable flag
        	sflDropped=(sflDropped?false:true);
            firePostEvent(new PostEvent("Post del subfile sfldrop",this,AS400PostType.SUBFILE_POST));
        }else{

            // Every response indicator this record may set is reset to '0' in row 0, so only the
            // current key's indicators are raised.
            for (byte i=0;i<indResponses.length;i++){
                if (indResponses[i]){
                    //Clear all responses indicators
                    recordBuffer.getInd0199(0).setInd('0',i);
                }
            }
            // Command keys whose attribute text starts with "CF" also set the matching CF
            // indicator.
            String dataValue=attType.getStringValue();
            if (dataValue!=null && dataValue.startsWith("CF")){
                recordBuffer.getIndCF(0).setInd('1',dataValue);
            }
            //Set attribute indicator
            if (actualAttr.getIndResp()!=null){
                recordBuffer.getInd0199(0).setInd('1',actualAttr.getIndResp());
            }
            //If not enter we must post a vldcmdkey indicator if it is necessary
            if (attType!=VideoAttributeType.RECORD_ENTER){
                actualAttr=(VideoAttribute)attributes.get(VideoAttributeType.RECORD_VLDCMDKEY);
                if (actualAttr!=null && actualAttr.isActive() && actualAttr.getIndResp()!=null){
                    recordBuffer.getInd0199(0).setInd('1',actualAttr.getIndResp());
                }
            }
            // Fired as REAL_POST, as distinct from the SUBFILE_POST events used above for paging
            // and drop toggling.
            firePostEvent(new PostEvent(Messages.getString("text.video.recordpost"),this,AS400PostType.REAL_POST));
        }
    }
    
    /**
     * Bind field to correct input fields
     * @param subfileBuffer not used
     */
    private void bindFieldInputs(boolean subfileBuffer){
        // Uses the same routing as postRecord: subfile row fields write to the subfile buffer and
        // the rest to this one.
        Vector sflDspList = ((displayedFields!=null)?displayedFields:fields); 
        for (Iterator fi=sflDspList.iterator();fi.hasNext();){
        	VideoField actualField=(VideoField)fi.next();
            if (actualField.getNumRrn()!=0 && subfileCorrelated!=null){
                actualField.setInput(subfileCorrelated.recordBuffer);
            }else{
                actualField.setInput(this.recordBuffer);
            }
        }
    }
    
    
    public String getRecordName() {
        return recordName;
    }
    /**
     * For a control asked with subfile true, the result is the earlier of the subfile's and the
     * control's first used rows. A 0 (no visible field) counts as 9999 so it never wins; for
     * example, subfile 0 and control 3 give 3. In every other case the SLNO value is returned.
     */
    public int getInitialRow(boolean subfile) {
        if (recordType==VideoRecordType.SUBFILE_CONTROL && subfile){
            //We have to return the correct initialRow : minimum(subfileRowInit,subfileControlRowInit)
        	int subfileRowInit=subfileCorrelated.getFirstUsedRow();
        	int sflCntRowInit=this.getFirstUsedRow();
        	if (subfileRowInit==0){
        		subfileRowInit=SFL_MAX_RECORDS;
        	}
        	if (sflCntRowInit==0){
        		sflCntRowInit=SFL_MAX_RECORDS;
        	}
        	return Math.min(subfileRowInit,sflCntRowInit);
        }else{
        	return initialRow;
        }
    }
    
    public int getRowsToDelete() {
        // A control covers from the subfile's first row through one page of records, or through
        // its own last row if that is later. Example: subfile rows 5-6 with 8 per page give
        // 5+2*8-1=20, so 20 unless the control ends lower.
        if (recordType==VideoRecordType.SUBFILE_CONTROL){
            //return the number of rows to clear
        	return Math.max(subfileCorrelated.getFirstUsedRow()+(subfileCorrelated.getLastUsedRow()-subfileCorrelated.getFirstUsedRow()+1)*recordsPerPage-1,this.getLastUsedRow());
        }else{
        	return clearRows;
        }
    }
    
    
    
    
    /**
     * Returns the live map, so callers see and change this record's attributes directly.
     */
    public LinkedHashMap getAttributes() {
        return attributes;
    }
    public int getVideoRow() {
        // Inside a window the size comes from the WINDOW node; otherwise it comes from the track.
        if (!inWindow){
            return father.getVideoRow();
        }else{
            return windowCoor.getNumOfRows();
        }
    }
    public int getVideoCol() {
        if (!inWindow){
            return father.getVideoCol();
        }else{
            return windowCoor.getNumOfCols();
        }
    }
    /**
     * Get the track file of this record
     * @return
     */
    public VideoFile getFather() {
        return father;
    }
    
    
    public Vector getFields(){
        // Only a control with SFLDSPCTL active gets a combined list. It is rebuilt on every call
        // and kept in displayedFields for the other methods; in any other case displayedFields is
        // cleared.
        if (recordType==VideoRecordType.SUBFILE_CONTROL && attributes.get(VideoAttributeType.RECORD_SFLDSPCTL)!=null && ((VideoAttribute)attributes.get(VideoAttributeType.RECORD_SFLDSPCTL)).isActive()){
        	//Create the displayed filds
        	displayedFields=new Vector();
        	//Add main fields
        	for (Iterator fi=fields.iterator();fi.hasNext();){
        		displayedFields.add(fi.next());
        	}
            // Rows are shown from the first record of the current page, for at most one page,
            // stopping at the first record that is not loaded. Example: internalRrn 14 with 10 per
            // page shows records 11 to 20.
            int actualRow=0;
            VideoField mainField=null;
            VideoField sflField=null;
        	int startRrn=this.pageStartRrn(this.getInternalRrn());
        	int finalRrn=subfileCorrelated.getLastUsedRow();
        	// Number of screen rows one subfile record takes.
        	int rowPorzHeight=finalRrn-subfileCorrelated.getFirstUsedRow()+1;
        	int safeRrn=startRrn+this.getSubfileRecordPerPage();
        	for (int actualRrn=startRrn;actualRrn<=SFL_MAX_RECORDS && actualRrn<safeRrn && subfileCorrelated.recordBuffer.chkRecordExist(actualRrn);actualRrn++){
        		//Add a copy of the subfile fields for this record; when the subfile
        		//is dropped only the fields of its first row are shown
        		for (Iterator fi=subfileCorrelated.fields.iterator();fi.hasNext();){
        			mainField=(VideoField)fi.next();
        			// Each record's fields are cloned with its record number and a running row
        			// offset, and bound to the subfile buffer for output. A dropped subfile keeps
        			// only first-row fields and advances one row per record; otherwise the offset
        			// grows by the record height, e.g. 0, 2, 4 for 2-row records.
        			if (!sflDropped || mainField.getFieldCoordinates().getRowIni()==subfileCorrelated.getFirstUsedRow()){
            			
                		//Add field
            			sflField=mainField.cloneField(actualRrn,actualRow,0);
            			sflField.setOutput(subfileCorrelated.recordBuffer);
            			displayedFields.add(sflField);
        			}
        		}
        		//Move to the rows of the next record
        		if (sflDropped){
        			actualRow++;
        		}else{
            		actualRow=actualRow+rowPorzHeight;
        		}
        	}
            return displayedFields;
        }else{
        	displayedFields=null;
            return fields;
        }
    }
    
    /**
     * Returns the first record number of the page that holds rrn, pages being 1-based runs of
     * getSubfileRecordPerPage records. With 10 per page, 15 gives 11, 20 gives 11, 5 gives 1, 10
     * gives 1, and 0 gives 0. With 0 per page the division throws and the result is 1.
     */
    private int pageStartRrn(int rrn){
    	if (rrn==0){
    		return 0;
    	}
    	int recordPerPage=this.getSubfileRecordPerPage();
    	try {
        	//Add page record
        	int i2=rrn/recordPerPage;
        	int i3=rrn%recordPerPage;
        	if (i3>0){
        		return ((i2+1-1)*getSubfileRecordPerPage())+1;
        	}else{
        		return ((i2-1)*getSubfileRecordPerPage())+1;
        	}
    	}catch(Exception e){
    		return 1;
    	}
    }
    
    
    
    
    /**
     * Return the specified value from xml node
     * @param nodes
     * @return
     */
    private static String nodeValueOf(NodeList nodes) {
        // Returns the text of the first VALUE child, or null when there is none; a VALUE element
        // with no child throws.
        String value = null;
        for (int i=0;i<nodes.getLength();i++){
            Node actualNode = nodes.item(i);
            if (actualNode.getNodeName().equals("VALUE")){
                value = actualNode.getFirstChild().getNodeValue();
                break;
            }
        }
        return value;
    }    
    
    /**
     * F1-F12 become CF01-CF12, and with Shift CF13-CF24. Enter becomes RECORD_ENTER and
     * Shift+Enter a move to the next row; Page Up rolls down and Page Down rolls up. Other keys,
     * and function keys with other modifiers, are ignored. Errors are shown in a message box
     * rather than thrown.
     */
    public void handleEvent(Event event) {
        try {
            int keyCode=event.keyCode;
        	// A key event with neither a code nor modifiers is translated by
        	// VideoBuilder.cnvNullKeyCode before matching.
        	if ((keyCode==0) && (event.stateMask==0)){
        		keyCode=VideoBuilder.cnvNullKeyCode(keyCode);
        	}
            VideoAttributeType fakeKeyValue = null;
            MoveCursorType moveCursorValue=null;
            boolean isFakeKey=false;
            // event.count becomes the page count for the roll keys; postRecord treats 0 as 1.
            int scr=event.count;
            switch (keyCode){
                case SWT.KEYPAD_CR							:{
                    fakeKeyValue=VideoAttributeType.RECORD_ENTER;
                    break;
                }
                case SWT.CR									:{
                	// The state mask is compared exactly with the value the comments mark as
                	// Shift, so Shift together with another modifier is treated here as plain
                	// Enter.
                	if (event.stateMask==131072){
                		//Shift
                    	moveCursorValue=MoveCursorType.ROW_DOWN;
                    	isFakeKey=true;
                	}else{
                		fakeKeyValue=VideoAttributeType.RECORD_ENTER;
                	}
                    break;
                }
                case SWT.F1									:{
                	// A function key with a modifier other than Shift alone leaves fakeKeyValue
                	// null, and the key is then dropped below.
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF13;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF01;
                	}
                    break;
                }
                case SWT.F2									:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF14;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF02;
                	}
                    break;
                }
                case SWT.F3									:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF15;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF03;
                	}
                    break;
                }
                case SWT.F4									:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF16;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF04;
                	}
                    break;
                }
                case SWT.F5									:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF17;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF05;
                	}
                    break;
                }
                case SWT.F6									:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF18;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF06;
                	}
                    break;
                }
                case SWT.F7									:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF19;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF07;
                	}
                    break;
                }
                case SWT.F8									:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF20;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF08;
                	}
                    break;
                }
                case SWT.F9									:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF21;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF09;
                	}
                    break;
                }
                case SWT.F10								:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF22;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF10;
                	}
                    break;
                }
                case SWT.F11								:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF23;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF11;
                	}
                    break;
                }
                case SWT.F12								:{
                	if (event.stateMask==131072){
                		//Shift
                		fakeKeyValue=VideoAttributeType.RECORD_CF24;
                	}else if (event.stateMask==0){
                		fakeKeyValue=VideoAttributeType.RECORD_CF12;
                	}
                    break;
                }
                
                case SWT.PAGE_UP							:{
                    //Roll down
                    fakeKeyValue=VideoAttributeType.RECORD_ROLLDOWN;
                    break;
                }
                case SWT.PAGE_DOWN							:{
                    //Roll up
                    fakeKeyValue=VideoAttributeType.RECORD_ROLLUP;
                    break;
                }

                default:{
                	return;
                }
            }
            
            //Exit if there is no operation to execute
            if (fakeKeyValue==null && moveCursorValue==null){
            	return;
            }
            
            //return if this screen is inactive
            if (!getFather().getManager().getManager().isActive()){
            	return;
            }
            
            //return if the video is suspended
            if (getFather().getManager().getManager().getManager().isVideoSuspended()){
            	return;
            }
            
            //Prevent the default F10 handling
            if (keyCode==SWT.F10){
            	event.doit=false;
            }
            
            //Be sure that all data are correct
            if (!synchronizeVideoFields((Control)event.widget)){
            	return;
            }
            
    		// Cursor moves go to VideoCursorManager over the manager's fields; every other key is
    		// posted.
    		if (isFakeKey){
                VideoCursorManager.moveCursor(moveCursorValue,event.widget,getFather().getManager().getVideoFields());
                return;
            }else{
        		postRecord(fakeKeyValue,scr);
            }
        }catch(Exception e){
            // Errors from validation or posting become a modal error box on the active shell,
            // using the exception's message or, if that is null, its text.
            MessageBox mb=new MessageBox(event.widget.getDisplay().getActiveShell(),SWT.ICON_ERROR|SWT.OK);
            mb.setText(Messages.getString("default.error"));
            String errorMessage=e.getMessage();
            if (errorMessage==null){
                errorMessage=e.toString();
            }
            mb.setMessage(errorMessage);
            mb.open();
        }
    }

    
    /**
     * @param invoker
     */
    public boolean synchronizeVideoFields(Control invoker) {
        // Checks the subfile page list when getFields has built one. A CustCComboCli invoker is
        // replaced by its parent so that it matches the widget attached to the field.
        Vector flds=(displayedFields!=null)?displayedFields:fields;
        if (invoker!=null){
            if (invoker.getParent() instanceof CustCComboCli){
                invoker=(Control)invoker.getParent();
            }
        }
        for (Iterator fi=flds.iterator();fi.hasNext();){
            VideoField actualField=(VideoField)fi.next();
            GenericCustomWidget cWidget=actualField.getCustomWidgetAttached();
            // Fields without an attached widget are skipped. With ONLINE_VIDEO_EVENT on, fields
            // whose widget is not the invoker are skipped and the loop stops after the first field
            // checked; otherwise every attached widget is checked.
            if (cWidget==null || cWidget.getInternalWidget()==null || ((invoker!=null) && (cWidget.getInternalWidget()!=invoker) && (IntViewEnviroment.ONLINE_VIDEO_EVENT))){
            	continue;
            }
            //CHECK COMBO FIELD
            if (cWidget instanceof IOCustomWidget){
                if (!((IOCustomWidget)cWidget).checkWidgetValue(cWidget.getInternalWidget())){
                    //Nothing to do : a blocking message box have been view
                	return false;
                }
            }
            //With online video events only the invoking field is checked
            if (IntViewEnviroment.ONLINE_VIDEO_EVENT){
                break;
            }
        }
        return true;
    }
    
    /**
     * Add post listener to this component
     * @param pl
     */
    public synchronized void addPostListener(PostListener pl){
        this.postListeners.add(pl);
    }
    
    /**
     * Remove post listener from this component
     * @param pl
     */
    public synchronized void removePostListener(PostListener pl){
        this.postListeners.remove(pl);
    }
    /**
     * Fire a post event
     * @param e
     */
    protected void firePostEvent(PostEvent e){
        // Listeners run on the calling thread in the order they were added; an exception from one
        // stops the rest and reaches the caller.
        for (Iterator li=postListeners.iterator();li.hasNext();){
            PostListener pl=(PostListener)li.next();
            pl.videoPost(e);            
        }
    }
    
    
    /**
     * Get the asrecord buffer
     * @return
     */
    public AS400RecordBuffer getAsRecBuf(boolean bindDSData){
        // With bindDSData, the IV$$ DS fields of row 0 are refreshed from the track before the
        // buffer is handed out.
        if (bindDSData){
            setDsFields(0);
        }
        return this.recordBuffer;
    }
    
    private void setDsFields(int rowIdx){
        // Writes the DS information into buffer row rowIdx: the cursor row/col and rrn from the
        // track, the loaded subfile record count for a control (0 otherwise), and the names of the
        // video and of the track's current record. Numbers are narrowed to short.
        recordBuffer.setFieldValue("IV$$DSROWCOL",new Short((short)father.getDsRowCol()),rowIdx);
        recordBuffer.setFieldValue("IV$$DSRRN",new Short((short)father.getDsNumrrn()),rowIdx);
        recordBuffer.setFieldValue("IV$$DSRRNL",new Short((recordType==VideoRecordType.SUBFILE_CONTROL?(short)subfileCorrelated.recordBuffer.getUsedRecords():(short)0)),rowIdx);
        recordBuffer.setFieldValue("IV$$DSNOMF",father.getVideoName(),rowIdx);
        recordBuffer.setFieldValue("IV$$DSNOMR",father.getActualRecord().getRecordName(),rowIdx);
    }

    public VideoRecordType getRecordType() {
        return recordType;
    }

    public VideoRecord getSubfileCorrelated() {
        return subfileCorrelated;
    }
    public int getSubfileRecordPerPage(){
        // A dropped subfile shows one row per record, so a page holds more records: rows per
        // record times recordsPerPage. Example: 2-row records with 8 per page give 16.
        if (sflDropped){
            //Obtain a new recordPerPage
        	int i1=(subfileCorrelated.getLastUsedRow()-subfileCorrelated.getFirstUsedRow()+1);
            return i1*recordsPerPage;
        }
    	return recordsPerPage;
    }

	public VideoRecord getSubfileControlCorrelated() {
		return subfileControl;
	}

	/**
	 * Called on a subfile record by its control at the end of loading; getSubfileRecord relies on
	 * it.
	 */
	public void setSubfileControlCorrelated(VideoRecord subfileControl) {
		this.subfileControl = subfileControl;
	}

    protected int getFirstUsedRow(){
        return firstUsedRow;
    }
    protected int getLastUsedRow(){
        return lastUsedRow;
    }



	public boolean isInWindow() {
		return inWindow;
	}



	public VideoCoordinate getWindowCoor() {
		return windowCoor;
	}
	
	
	protected int getInternalRrn(){
		// 0 means no record is set. It is reported as 1 so that paging arithmetic starts at the
		// first record.
		if (internalRrn==0){
			return 1;
		}
		return internalRrn;
	}
	protected void setInternalRrn(int rrn){
		this.internalRrn=rrn;
		// Every change also updates the track's dsNumrrn to the page start of the new rrn.
		father.setDsNumrrn(this.pageStartRrn(rrn));
	}
    
    /**
     * @param inds The inds to set.
     */
    public void setInds(char[] inds) {
        
        // Indicators are loaded into row 0, the same row in which postRecord sets response
        // indicators.
        this.recordBuffer.loadInds(inds,0);
    }
    
    public void setCFInds(char[] cfinds){
        this.recordBuffer.loadCFInds(cfinds,0);
    }

	public boolean[] getIndResp() {
		// Returns the array itself, so changes made by callers affect which indicators postRecord
		// clears.
		return indResponses;
	}
    
    public SflDecorationVideoCoordinate getSflDecorationCoordinates(){
        // Non-control records get null. For a control, the decoration sits two columns right of
        // the window or screen width, is one column wide and starts at the subfile's first row.
        // Its height is the subfile's rows through its last used row times recordsPerPage; it also
        // carries the page size, the page start and the loaded record count.
        if (recordType!=VideoRecordType.SUBFILE_CONTROL){
            return null;
        }
        SflDecorationVideoCoordinate newCoor=new SflDecorationVideoCoordinate();
        newCoor.setRowIni(subfileCorrelated.getFirstUsedRow());
        if (this.isInWindow()){
            newCoor.setColIni(windowCoor.getNumOfCols()+2);
        }else{
            newCoor.setColIni(father.getVideoCol()+2);
        }
        newCoor.setNumOfCols(1);
        newCoor.setRowOffset(0);
        newCoor.setNumOfRows((subfileCorrelated.getLastUsedRow()-newCoor.getRowIni()+1)*this.recordsPerPage);
        //Get the RRN value...
        newCoor.setSflRowsPerPage(getSubfileRecordPerPage());
        newCoor.setSflIniRow(pageStartRrn(this.getInternalRrn()));
        newCoor.setSflTotRows(subfileCorrelated.recordBuffer.getUsedRecords());
        return newCoor;
    }
    
    /**
     * Returns the first non-constant field named fieldName among this record's own fields as a
     * one-element array, or null when none matches. Failures during the search, such as a field
     * without a name, are wrapped in VideoException.
     */
    @SneakyThrows
    public VideoField[] getFieldByName(String fieldName){
    	try {
    		for (Iterator ai=fields.iterator();ai.hasNext();){
    			VideoField newField=(VideoField)ai.next();
    			if (newField.getScope()!=VideoFieldScope.CONSTANT && newField.getFieldName().equals(fieldName)){
    				VideoField[] returnValue={newField};
    				return returnValue;
    			}
    		}
        }catch(Exception x){
        	throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.fieldnotfound"),x);
        }
        return null;
    }
    
    
    
    
    /**
     * Returns every non-constant field with this name, or null when none matches. With
     * withSubfile the rows of the subfile shown with this control (one field per row) are
     * searched too.
     */
    public VideoField[] getFieldByName(String fieldName, boolean withSubfile) throws IntViewException{
    	ArrayList vFields=new ArrayList();
    	try {
    		// Subfile rows are searched only once getFields has built displayedFields; until then
    		// both forms search the record's own fields.
    		Vector searched=(withSubfile && displayedFields!=null)?displayedFields:fields;
    		for (Iterator ai=searched.iterator();ai.hasNext();){
    			VideoField newField=(VideoField)ai.next();
    			if (newField.getScope()!=VideoFieldScope.CONSTANT && newField.getFieldName().equals(fieldName)){
    				vFields.add(newField);
    			}
    		}
        }catch(Exception x){
        	throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.fieldnotfound"),x);
        }
        if (vFields.isEmpty()){
        	return null;
        }
        return (VideoField[])vFields.toArray(new VideoField[vFields.size()]);
    }
    
    /**
     * Collects, in field order, the constants whose text position equals varAddress; returns null
     * when none matches, and wraps failures in VideoException.
     */
    @SneakyThrows
    public VideoField[] getConstantByPosition(String varAddress){
        ArrayList vFields=null;
        boolean getElement=false;
        try {
    		for (Iterator ai=fields.iterator();ai.hasNext();){
    			VideoField newField=(VideoField)ai.next();
    			if (newField.getScope()==VideoFieldScope.CONSTANT && newField.getTextPosition().equals(varAddress)){
    				if (!getElement){
    					getElement=true;
    					vFields=new ArrayList();
    				}
    				vFields.add(newField);
    			}
    		}
        }catch(Exception x){
            throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.fieldnotfound"),x);
        }
        if (getElement){
    		return (VideoField[])vFields.toArray(new VideoField[vFields.size()]);
        }
        return null;
    }




	/**
	 * @return the auxiliaryAttributes
	 */
	public Vector getAusiliaryAttributes() {
		// Returns the live list that loadRecord activates along with the attribute map.
		return auxiliaryAttributes;
	}
	

}
