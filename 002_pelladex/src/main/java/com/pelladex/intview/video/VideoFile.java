/*
 * Holds one display file loaded from its XML description: its records by name, the screen size,
 * file-level keyword attributes and response indicators, and the cursor position and highlighted
 * label of the field last selected. VideoManager builds it through loadFromFile, which parses the
 * document and fills the maps before the object is returned. Later the manager sets the actual
 * record, hands in a snapshot of its per-row field grid when the file opens and takes that
 * snapshot back when the file closes. Parse failures that are not already IntView exceptions come
 * out as VideoException naming the file.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.exceptions.VideoVersionException;
import com.pelladex.intview.video.customwidgets.SubfileDecoration;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VideoFile {

	/**
	 * Records keyed by record name in document order; a later record with the same name replaces
	 * the value but keeps the first one's position.
	 */
	private LinkedHashMap<String,VideoRecord> records = null;
	private int videoRow = 0;
	private int videoCol = 0;
	private String videoName = null;
	private VideoRecord actualRecord = null;
	/**
	 * Response indicators 1 to 99, stored at index n-1 and set to true by any KEY element carrying
	 * that INDRESP number.
	 */
	private boolean [] indResp = null;
	/**
	 * Snapshot of the manager's per-row field grid taken when the file was opened, handed back
	 * through getSavedFields when it closes.
	 */
	private Map<Integer,VideoField> [] savedFields = null;
	
	
	private LinkedHashMap<VideoAttributeType,VideoAttribute> attributes = null;
	
	private int dsNumrrn = 0; 
	private int dsLastrrn = 0; 
	/**
	 * Cursor position of the last selected field, packed by setDSRowCol.
	 */
	private int dsRowCol = 0; 
	private String fileLibName = null;
	
	private SubfileDecoration sflDecoration = null;
	
	private VideoManager manager = null;
	
	public static final String VIDEOFILE_EXTENSION = ".xml";
		
	/**
	 * Label currently highlighted by setDSRowCol, with the background to put back when the
	 * highlight moves.
	 */
	private Control selectedField = null;
	private Color selectedFieldBackground = null; 
	

	protected VideoFile(VideoManager manager) {				
		this.manager=manager;
		localInit();
	}
	
	public static VideoFile loadFromFile(VideoManager mgr,File fInp,String version) throws VideoException,VideoVersionException,IntViewException {
		VideoFile vf = new VideoFile(mgr);
		vf.parseXML(fInp,version);
		return vf;
	}
	
	private void localInit(){
		
		this.records = new LinkedHashMap<String,VideoRecord>();
		this.videoRow=0;
		this.videoCol=0;
		this.dsNumrrn=0;
		setDsLastrrn(0);
		this.dsRowCol=0;
		this.selectedField=null;
		this.selectedFieldBackground=null;
		this.sflDecoration=null;
		this.videoName=null;
		this.fileLibName = null;
		this.actualRecord=null;
		
		this.attributes = new LinkedHashMap<VideoAttributeType,VideoAttribute>();
		this.indResp = new boolean[99];
	}
	
	/**
	 * Only top-level FILE elements are read. Version mismatches and IntView errors pass through
	 * unchanged; anything else (I/O, XML syntax, bad numbers in loadFileData) becomes a
	 * VideoException with the file name.
	 */
	private void parseXML(File f,String version) throws VideoException,VideoVersionException,IntViewException{
				
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();		
			dbf.setValidating(false);		
			DocumentBuilder db = dbf.newDocumentBuilder();	
			Document doc = db.parse(f);
			NodeList nl = doc.getChildNodes();
			
			for (int i=0;i<nl.getLength();i++){
				Node n = nl.item(i);
				if (n.getNodeName().equals("FILE")) {
					loadFileData(n.getChildNodes(),version);
				}
			}
		} catch (VideoVersionException e){
			throw e;
		} catch (IntViewException e){
			throw e;
		} catch (Exception e){
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.parserr")+" "+f.getName(),e);		
		}
	}
	
	private void loadFileData(NodeList child,String version) throws IntViewException{
		
		for (int i=0;i<child.getLength();i++){	
			Node n = child.item(i);
			
			if (n.getNodeName().equals("RECORD")){	
				VideoRecord vr = VideoRecord.loadFromXML(n.getChildNodes(),this);
				records.put(vr.getRecordName(), vr);
			} else if (n.getNodeName().equals("VERSION")){
				String nv = n.getFirstChild().getNodeValue();				
				// Both values are compared as integers, so "012" matches "12"; a non-numeric value
				// throws NumberFormatException, which parseXML wraps.
				if (Integer.parseInt(nv)!=Integer.parseInt(version)) throw new VideoVersionException(ExceptionType.ERROR,Messages.getString("error.video.vererr")+videoName,null);
			} else if (n.getNodeName().equals("NAME")){
				videoName = n.getFirstChild().getNodeValue();				
			} else if (n.getNodeName().equals("DSPSIZ")){				
				NodeList nl = n.getChildNodes();
				for (int x=0;x<nl.getLength();x++){
					Node n1 = nl.item(x);					
					if (n1.getNodeName().equals("VALUE")) {
						loadVideoDimension(n1.getFirstChild().getNodeValue());
						break;
					}
				}						
			} else if (n.getNodeName().equals("KEY")){
				NodeList nl = n.getChildNodes();
				VideoAttributeType fat = null;
		    	String ind = null;
		    	String indR = null;
				for (int j=0;j<nl.getLength();j++){
					Node n1 = nl.item(j);													
		    		if (n1.getNodeName().equals("VALUE")) {
		    			fat = VideoAttributeType.getAttributeByString(n1.getFirstChild().getNodeValue(),2);    		
		    		} else if (n1.getNodeName().equals("INDI")) {
		    			ind = n1.getFirstChild().getNodeValue();
		    		} else if (n1.getNodeName().equals("INDRESP")) {
		    			indR = n1.getFirstChild().getNodeValue();
		    		}	
				}
				// A KEY whose VALUE maps to no attribute type is dropped together with its INDI
				// and INDRESP, and a repeated type replaces the earlier entry.
				if (fat!=null){
					VideoAttribute vfa = new VideoAttribute();
		    		vfa.setAttrType(fat);
		    		vfa.setAttrInd(ind);
		    		vfa.setIndResp(indR);
		    		attributes.put(vfa.getAttrType(),vfa);
		    		// INDRESP "03" sets indResp[2]; a number outside 1..99 throws and aborts the
		    		// whole load through parseXML.
		    		if (indR!=null) indResp[Integer.parseInt(indR)-1] = true;					
				}
			}
		}
	}	
	
	/**
	 * Reads "<rows> <cols>" split at the first space, so "24 80" gives 24 and 80. A second space
	 * ends the column, so "24  80" leaves col empty: videoRow is set to 24 before the column parse
	 * fails, videoCol keeps its old value and the error is swallowed.
	 */
	private void loadVideoDimension(String nodeValue) {
		
		try{
			StringBuffer row = new StringBuffer();
			StringBuffer col = new StringBuffer();				
			boolean sirow = false;
	 		
			// value is "<rows> <cols>"
			char [] s = nodeValue.trim().toCharArray();
			
			for (char element : s) {
				if (element == 32 && sirow) break;
				if (element == 32 && !sirow){
					sirow = true;					
				} else {
					if (!sirow) row.append(element);	 else col.append(element);
				}
			}
			videoRow = Integer.parseInt(row.toString());
			videoCol = Integer.parseInt(col.toString());
	 		
		} catch (Exception e){} 
		 
	}	

	/**
	 * Closes each record in order; the first exception stops the loop and is ignored.
	 */
	protected void close(){
		
		try{
			
			Iterator<VideoRecord> it = records.values().iterator();
					
			while (it.hasNext()){
				VideoRecord r = it.next();
				r.close();
			}
			
		} catch (Exception e){
			
		}
		
	}
	
	public int getVideoRow() {		
		return videoRow;
	}

	public int getVideoCol() {
		return videoCol;
	}

	/**
	 * Returns null for an unknown name.
	 */
	public VideoRecord getRecordByString(String recordName) throws Exception{
		return records.get(recordName);
	}

	public void setDsNumrrn(int dsNumrrn) {		
		this.dsNumrrn = dsNumrrn;
	}

	protected int getDsNumrrn() {		
		return dsNumrrn;
	}
	 
	protected int getDsRowCol() {		
		return dsRowCol;
	}

	public VideoManager getManager() {		
		return manager;
	}

	/**
	 * Packs the field's screen position into dsRowCol and moves the label highlight to the field's
	 * widget. Records shown in a window add the window's start row plus 1 and start column plus 2.
	 * The row sum is narrowed to a byte before the shift: a field at row 5, column 10, with no row
	 * offset and outside a window, gives (5<<8)+10 = 1290.
	 */
	public void setDSRowCol(VideoField vf) {
	
		VideoCoordinate coor = vf.getFieldCoordinates();
		int wRowOff = 0;
		int wColOff = 0;
		
		if (vf.getFather().isInWindow()){
			VideoCoordinate vc = vf.getFather().getWindowCoor(); 			
			wRowOff = vc.getRowIni()+1;
			wColOff = vc.getColIni()+2;
		}
		
		// row in the high byte, column in the low byte
		dsRowCol = ((byte)(coor.getRowIni()+coor.getRowOffset()+wRowOff)<<8)+(coor.getColIni()+wColOff);
		
		// A label disposed along with its screen is forgotten instead of having its colour
		// restored.
		if (this.selectedField!=null && this.selectedField.isDisposed()){
			this.selectedField=null; 
			this.selectedFieldBackground=null;
		}	
		
		if (this.selectedField!=null && this.selectedFieldBackground!=null){
			this.selectedField.setBackground(this.selectedFieldBackground);
		}
		
		// Only Label widgets are highlighted, using a platform system colour; otherwise the
		// previous label, already restored above, stays referenced. An IntViewException from the
		// widget lookup leaves no new highlight.
		try {
			if (vf.getCustomWidgetAttached().getInternalWidget() instanceof Label){											
				this.selectedField = vf.getCustomWidgetAttached().getInternalWidget();
				if (this.selectedField!=null){
					this.selectedFieldBackground = this.selectedField.getBackground();
					this.selectedField.setBackground(this.selectedField.getDisplay().getSystemColor(7)); 
				} 
			}			
		} catch (IntViewException e){}	
	}

	public SubfileDecoration getSflDecoration() {
		return sflDecoration;
	}

	public void setSflDecoration(SubfileDecoration sflDecoration) {
		this.sflDecoration = sflDecoration;
	}

	public String getVideoName() {
		return this.videoName;
	}
	
	public Collection<VideoRecord> getRecords() {		
		return records.values();
	}

	public String getFileLibName() {
		return fileLibName;
	}

	public void setFileLibName(String fileLibName) {
		this.fileLibName = fileLibName;
	}

	public VideoRecord getActualRecord() {
		return actualRecord;
	}

	/**
	 * Subfile records never become the actual record: the call returns and the selection is kept.
	 * Other records drop the highlighted-label reference without restoring its background. A null
	 * argument throws NullPointerException.
	 */
	public void setActualRecord(VideoRecord actualRecord) {
		if (actualRecord.getRecordType()==VideoRecordType.SUBFILE) return;
		selectedField=null;
		selectedFieldBackground=null;
		
		this.actualRecord = actualRecord;
	}

	public void setDsLastrrn(int dsLastrrn) {
		this.dsLastrrn = dsLastrrn;
	}

	public int getDsLastrrn() {
		return dsLastrrn;
	}

	public boolean[] getIndResp() {
		return indResp;
	}

	public LinkedHashMap<VideoAttributeType, VideoAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Copies the array and wraps each non-null row map in a new TreeMap, so the manager's later
	 * edits to its own grid do not change this snapshot; the VideoField objects themselves are
	 * shared.
	 */
	public void setSavedFields(Map<Integer, VideoField>[] savedFields) {
		
		if (savedFields==null){
			this.savedFields = null;
		} else {
		
			this.savedFields = savedFields.clone();
			
			for (int i=0;i<this.savedFields.length;i++){
				if (savedFields[i]!=null) this.savedFields[i] = new TreeMap<Integer,VideoField>(savedFields[i]);
			}
		}
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public Map<Integer, VideoField>[] getSavedFields() {
		return savedFields;
	}
	 	

}
