/*
 * Loads a screen definition from an XML file into memory and holds the per-screen state that the
 * running program reads and writes. loadFromFile builds the object, resetState gives every field
 * its empty value, then loadFile parses the XML and parseNodes fills in the records, screen size,
 * version check and key attributes. After loading, callers look up records by name, track the
 * current record, and store cursor position, record numbers and a copy of saved fields. close
 * passes closing on to each loaded record.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Representación en memoria de un fichero xml que contiene la definición de un fichero de video
 * 
 */
public class VideoFile {
	
	/**
	 * Records keyed by record name, in file order, so getRecords iterates them in the order they
	 * were declared.
	 */
	private LinkedHashMap recordMap = null;
	private int videoRow = 0;
	private int videoCol = 0;
	private String videoName = null;
	private VideoRecord actualRecord = null;
	/**
	 * One flag per response indicator; indicator n is stored at index n-1, so the 99 slots cover
	 * indicators 1 to 99.
	 */
	private boolean[] indResp = null;
	private VideoField[][] savedFields = null;
	//Attributes that a video file can contain, CA03, CA04, CF..
	private LinkedHashMap attributes = null;
	//VideoRecord data structure accepted by the program the iniciates the video file
	private int dsNumrrn = 0;
	private int dsLastrrn = 0;
	private int dsRowCol = 0;
	private String fileLibName = null;
	
	//Decoration general properties (SFL record and files that has a SFL record
	private SubfileDecoration sflDecoration = null;
	private VideoManager manager = null;
	
	public static final String VIDEOFILE_EXTENSION = ".xml";

	/**
	 * Protected so that loadFromFile is the public way to get an instance; resetState must run
	 * before parsing because parseNodes writes into the map and array it creates.
	 */
	protected VideoFile(VideoManager manager){
		super();
		this.manager = manager;
		resetState();
	}
	
	/**
	 * Loads a video file from a file and video version
	 * @param manager Video manager that controls the file creation (important to the file construction)
	 * @param f File to load
	 * @param version Video Verion
	 * @return VideoFile
	 */
	public static VideoFile loadFromFile(VideoManager manager, File f, String version) throws IntViewException {
		VideoFile retval = new VideoFile(manager);
		retval.loadFile(f, version);
		return retval;
	}
	
	/**
	 * Parses the xml file and fills this video file with every FILE node found
	 */
	private void loadFile(File f, String version) throws IntViewException {
		DocumentBuilderFactory fact = null;
		DocumentBuilder built = null;
		Document doc = null;
		NodeList list = null;
		// Only top-level FILE nodes of the document are parsed; anything else at that level is
		// ignored.
		try{
			fact = DocumentBuilderFactory.newInstance();
			fact.setValidating(false);
			disableExternalEntities(fact);
			built = fact.newDocumentBuilder();
			doc = built.parse(f);
	
			list = doc.getChildNodes();
			for(int i = 0; i < list.getLength(); i++){
				Node node = list.item(i);
				if(node.getNodeName().equals("FILE")){
					parseNodes(node.getChildNodes(),version);
				}
			}
		}catch(VideoVersionException iex){
			throw iex;
		}catch(IntViewException iex){
			throw iex;
		}catch(Exception ex){
			// Any other failure, such as an I/O error, malformed XML or a non-numeric VERSION or
			// INDRESP, is wrapped with the file name in the message.
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.parserr")+" "+f.getName(),ex);
		}
	}
	
	/**
	 * Stops the parser from loading external entities or an external DTD. If the parser rejects a
	 * feature, the exception is swallowed and parsing goes on with its default settings.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory fact){
		try{
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(ParserConfigurationException e){
			//the parser does not support these features
		}
	}
	
	/**
	 * this method resets all the attributes of the class
	 */
	private void resetState(){
		recordMap = new LinkedHashMap();
		videoRow = 0;
		videoCol = 0;
		dsNumrrn = 0;
		setDsLastrrn(0);
		dsRowCol = 0;
		sflDecoration = null;
		videoName = null;
		fileLibName = null;
		actualRecord = null;
		attributes = new LinkedHashMap();
		indResp = new boolean[99];
	}
	
	private void parseNodes(NodeList list, String version) throws VideoVersionException {
		for(int i = 0; i < list.getLength(); i++){
			Node node = list.item(i);
			if(node.getNodeName().equals("RECORD")){
				VideoRecord rec = VideoRecord.loadFromXML(node.getChildNodes(),this);
				// A second RECORD with the same name replaces the first, but the map keeps the
				// key's original position.
				recordMap.put(rec.getRecordName(),rec);
			}else if(node.getNodeName().equals("VERSION")){
				String vstr = node.getFirstChild().getNodeValue();
				// Versions are compared as integers, so "02" matches "2". The message uses
				// whatever NAME has been read so far.
				if(Integer.parseInt(vstr) != Integer.parseInt(version)){
					//incorrect version..
					throw new VideoVersionException(ExceptionType.ERROR,Messages.getString("error.video.vererr")+videoName,null);
				}
			}else if(node.getNodeName().equals("NAME")){
				videoName = node.getFirstChild().getNodeValue();
			}else if(node.getNodeName().equals("DSPSIZ")){
				NodeList childs = node.getChildNodes();
				for(int j = 0; j < childs.getLength(); j++){
					Node sub = childs.item(j);
					if(sub.getNodeName().equals("VALUE")){
						// Only the first VALUE under DSPSIZ is used.
						parseDimensions(sub.getFirstChild().getNodeValue());
						break;
					}
				}
			}else if(node.getNodeName().equals("KEY")){
				NodeList childs = node.getChildNodes();
				VideoAttributeType aux = null;
				String ind = null;
				// This local shadows the field, so the flag array below is reached through
				// this.indResp.
				String indResp = null;
				for(int j = 0; j < childs.getLength(); j++){
					Node sub = childs.item(j);
					if(sub.getNodeName().equals("VALUE")){
						aux = VideoAttributeType.getAttributeByString(sub.getFirstChild().getNodeValue(), 2);
					}else if (sub.getNodeName().equals("INDI")){
						ind = sub.getFirstChild().getNodeValue(); 						
					}else if(sub.getNodeName().equals("INDRESP")){
						indResp = sub.getFirstChild().getNodeValue();						
					}
				}
				if(aux != null){
					VideoAttribute va = new VideoAttribute();
					va.setAttrType(aux);
					va.setAttrInd(ind);
					va.setIndResp(indResp);
					// One attribute per type: a later KEY of the same type overwrites the earlier
					// one.
					attributes.put(va.getAttrType(),va);
					if(indResp != null){
						// INDRESP is 1-based: "01" sets slot 0 and "99" sets slot 98.
						int actInd = Integer.parseInt(indResp) -1;
						this.indResp[actInd] = true;
					}
				}
			}	
		}	
	}
	
	private void parseDimensions(String dim){
		try{
			StringBuffer sf1 = new StringBuffer();
			StringBuffer sf2 = new StringBuffer();
			int steep = 0;
			char[] data = dim.trim().toCharArray();
			//reads "rows cols", stopping at the second blank
			for(int i = 0; i < data.length && (data[i] != ' ' || steep == 0);i++){
				if(data[i] == ' ' && steep == 0){
					steep = 1;
				}else if(steep == 0){
					sf1.append(data[i]);
				}else{
					sf2.append(data[i]);
				}
			}
			videoRow = Integer.parseInt(sf1.toString());
			videoCol = Integer.parseInt(sf2.toString());
		}catch(Exception e){
			
		}
	}
	
	protected void close(){
		try{
			Collection col = recordMap.values();
			Iterator it = col.iterator();
			while(it.hasNext()){
				VideoRecord act = (VideoRecord)it.next();
				act.close();
			}
		}catch(Exception e){
			
		}
	}
	
	public int getVideoRow(){
		return videoRow;
	}
	
	public int getVideoCol(){
		return videoCol;
	}

	public VideoRecord getRecordByString(String envName){
		return (VideoRecord)recordMap.get(envName);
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

	public void setDSRowCol(VideoField fld) {
		VideoCoordinate fldC = fld.getFieldCoordinates();
		int offr = 0;
		int offc = 0;
		// Inside a window, the window origin plus a border of one row and two columns is added to
		// the field position.
		if(fld.getFather().isInWindow()){
			VideoCoordinate wcoord = fld.getFather().getWindowCoor(); 
			offr = wcoord.getRowIni() + 1;
			offc = wcoord.getColIni() + 2;  
		}
		// Row goes in the high byte and column in the low bits. Example: row 5, offset 0, col 10,
		// no window gives (5<<8)+10 = 1290; in a window at row 3, col 4 it gives (9<<8)+16 = 2320.
		// The byte cast makes a row sum above 127 wrap to a negative value.
		dsRowCol = ((byte)(fldC.getRowIni() + fldC.getRowOffset() + offr) << 8) + fldC.getColIni() + offc;
	}

	public SubfileDecoration getSflDecoration() {
		return sflDecoration;
	}

	public void setSflDecoration(SubfileDecoration sflDecoration) {
		this.sflDecoration = sflDecoration;
	}

	public String getVideoName() {
		return videoName;
	}
	
	public Collection getRecords(){
		return recordMap.values();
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

	public void setActualRecord(VideoRecord actualRecord) {
		// Subfile records never become the current record; the previous one is kept.
		if(actualRecord.getRecordType() == VideoRecordType.SUBFILE) return;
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

	public LinkedHashMap getAttributes() {
		return attributes;
	}
	
	public void setSavedFields(VideoField[][] flds){
		if(flds == null){
			savedFields = null;
		}else{
			// Copies the outer array and each row, so changes to the caller's arrays do not affect
			// the saved layout, though the VideoField objects themselves are shared.
			savedFields = (VideoField[][])flds.clone();
			for(int i = 0; i < savedFields.length; i++){
				savedFields[i] = (VideoField[])flds[i].clone();
			}
		}
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public VideoField[][] getSavedFields(){
		return savedFields;
	}
}
