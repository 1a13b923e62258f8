/*
 * Keeps the display files currently open, the record being shown and a grid of the fields on
 * screen, with one column-keyed map per row. addVideo finds or downloads a file's XML, loads it
 * and saves the current grid into it. removeVideo puts that grid back and makes the last remaining
 * file's record active. loadRecord is the drawing step: it activates the record named in a buffer,
 * fills it, clears the rows it covers and enters its fields into the grid. The field lookups
 * search that grid by widget or by name, while chainRecord and readcRecord only activate a record
 * and return a subfile record.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.exceptions.VideoVersionException;
import com.pelladex.intview.manager.IntViewVideo;
import com.pelladex.intview.network.VideoNetworkClient;
import com.pelladex.intview.video.customwidgets.SubfileDecoration;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class VideoManager {

	/**
	 * Open files by name, in the order they were opened; removeVideo relies on that order to pick
	 * the next active record.
	 */
	private LinkedHashMap<String,VideoFile> videos = null;
	private VideoRecord activeRecord = null;
	private VideoNetworkClient networkClient = null;
	private IntViewVideo manager = null;
	
	/**
	 * Twenty-seven row slots, each either null or a map from 0-based column to the field starting
	 * there; every slot starts as null.
	 */
	private Map<Integer,VideoField> [] videoFields = new TreeMap[27];
		
	
	public VideoManager(IntViewVideo manager,Composite videoBox) {
		
		this.manager=manager;
		localInit();		
		
	}
	
	private void localInit(){
		
		this.activeRecord=null;	
		networkClient = new VideoNetworkClient();		
		this.videos = new LinkedHashMap<String,VideoFile>();		
	}
		
	
	
	/**
	 * A version of the form "12:LIBX" is split into version "12" and library "LIBX". When the
	 * requested language differs from the client locale, the client locale's string is appended to
	 * the name. Any exception there, including a failed load of that localised file, is swallowed
	 * and the plain name is loaded instead.
	 */
	public VideoFile addVideo(Locale language,String srv,int srvPort,URL repository,String videoName,String version,String fileLib) throws Exception{
		
		
		String [] s = version.split(":");
		String lib = null;
		if (s.length > 1){
			version = s[0];
			lib = s[1];
		}
		
		try{
			if (!LocaleUtils.compareLocales(language,IntViewEnvironment.getClientLocale())){
				String vidLin = videoName+LocaleUtils.localeToString(IntViewEnvironment.getClientLocale());
				return addVideo(srv,srvPort,repository,vidLin,version,lib,fileLib);				 
			}				
		} catch (Exception e){
			
		}
		
		return addVideo(srv,srvPort,repository,videoName,version,lib,fileLib);
		
		
		
	}

	
	/**
	 * Loops until the file loads or fails. Only CLIENT and WEB clients download, at most twice:
	 * first with a null version, then with the version stripped of leading zeros. A missing file
	 * or a version mismatch triggers the next download; once both are used, a missing file fails
	 * in the parser and a mismatch is rethrown. Example: the file is missing, so it is downloaded
	 * without a version; the version is wrong, so "007" is requested as "7"; a further mismatch
	 * throws.
	 */
	protected VideoFile addVideo(String srv,int srvPort,URL repository,String videoName,String version,String lib,String fileLib) throws Exception{
		
		boolean firstRound = IntViewEnvironment.CLIENT_TYPE==IntViewClientType.CLIENT || IntViewEnvironment.CLIENT_TYPE==IntViewClientType.WEB;
		boolean firstSearch = firstRound;
		
		// Resolves the name plus .xml against the repository URL; new File accepts only a file
		// URI.
		URI fName = new URL(repository,videoName+VideoFile.VIDEOFILE_EXTENSION).toURI();
		
		while (true){		
			
			File f = new File(fName);		
			if (!f.exists() && firstRound){	
				networkClient.getVideo(videoName+VideoFile.VIDEOFILE_EXTENSION,lib,(firstSearch) ? null : fixZeros(version),srv,srvPort,repository);
				if (firstSearch) firstSearch=false; else firstRound=false;
			} else {	
				
				VideoFile vf = null;
				
				try{						
					vf = VideoFile.loadFromFile(this,f,version);
					vf.setFileLibName(fileLib);
					firstRound=false;							
				} catch (VideoVersionException e){
					if (!firstRound) throw e;
					networkClient.getVideo(videoName+VideoFile.VIDEOFILE_EXTENSION,lib,(firstSearch) ? null : fixZeros(version),srv,srvPort,repository);
					if (firstSearch) firstSearch=false; else firstRound=false;
					continue;
				} catch (Exception e){										
					throw e;						
				}
				// Registered under the possibly localised name, then given a copy of the current
				// grid so that closing the file can restore the screen as it was.
				videos.put(videoName,vf);
				vf.setSavedFields(videoFields);
				return vf;
			}
			
		}
		
	}

	/**
	 * Restores the grid saved when the file opened, closes and removes the file, then activates
	 * the actual record of the most recently opened remaining file with all its CF indicators
	 * reset to '0'. Any exception, such as one from an unknown name, yields null; a failure after
	 * the removal still leaves the file removed.
	 */
	public VideoFile removeVideo(String videoName){		
		try{
			VideoFile vf = videos.get(videoName);
			closeFile(vf);
			vf.close();
			videos.remove(videoName);
			
			Object [] obj = videos.values().toArray();
						
			activeRecord=null;
			if (obj!=null && obj.length > 0){
				activeRecord = ((VideoFile)obj[obj.length-1]).getActualRecord();
				activeRecord.setCFInds(new char[]{'0','0','0','0','0','0','0',
						'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'});
			}
			
			return vf;
			
		} catch (Exception e){
			
			return null;			
		}		
	}
	
	public void close(){		
		try{			
			for (VideoFile f : videos.values()){
				f.close();
			}
			
		} catch (Exception e){
			
		}		
	}
	
	/**
	 * An unknown record name makes setActualRecord throw, reported as DataException. activeRecord
	 * is set even for subfile records, which the file does not take as its actual record.
	 */
	private void loadActiveRecord(VideoFile vf,String recordName) throws IntViewException{
		
		try{
			this.activeRecord = vf.getRecordByString(recordName);			
			vf.setActualRecord(activeRecord);
			
		} catch (IntViewException e){
			throw e;			
		} catch (Exception e){
			throw new  DataException(ExceptionType.ERROR,Messages.getString("error.video.parsderr"),e);
		}
				
	}
	
	/**
	 * Redraws the active record without new data.
	 */
	public void reloadRecord() throws IntViewException{
		if (this.activeRecord!=null) {
			loadRecord(null);
		}
	} 
	
	/**
	 * Returns true only when the drawn record has an active FRCDTA attribute. Subfile records, and
	 * subfile control records without an active SFLDSPCTL, are loaded but not drawn, and return
	 * false. With a null buffer the current active record is used; if there is none, the
	 * NullPointerException comes out as VideoException.
	 */
	public boolean loadRecord(AS400GenericBuffer genBuffer) throws IntViewException{
		
		try {
			
			if (genBuffer!=null){
				VideoFile vf = videos.get(genBuffer.getFileVideoName());
				loadActiveRecord(vf,genBuffer.getRecordVideoName());
								
				activeRecord.loadRecord(genBuffer);
			}
			
			if (activeRecord.getRecordType()==VideoRecordType.SUBFILE){
				return false;
			} 			
			
			if (activeRecord.getRecordType()==VideoRecordType.SUBFILE_CONTROL){
				VideoAttribute va = activeRecord.getAttributes().get(VideoAttributeType.RECORD_SFLDSPCTL);
				if (va==null || !va.isActive()) return false;
			}
			
			for (VideoAttribute va : activeRecord.getAusiliaryAttributes()){
				if (!va.isActive()) continue;
				if (va.getAttrType()==VideoAttributeType.RECORD_SFLMSG){
					if (va.getAttrText()!=null) getManager().setPgmMessage(va.getAttrText());					
				}
			}
			
			// Control records get a fresh subfile decoration on their file; other records remove
			// it.
			if (activeRecord.getRecordType()==VideoRecordType.SUBFILE_CONTROL){
				activeRecord.getFather().setSflDecoration(new SubfileDecoration(activeRecord));
			} else {
				activeRecord.getFather().setSflDecoration(null);
			}
							
			Map<Integer,VideoField> [] vfl = getVideoFields();
			int width = activeRecord.getFather().getVideoCol();
			int height = activeRecord.getFather().getVideoRow();
			
			VideoAttribute va = activeRecord.getAttributes().get(VideoAttributeType.RECORD_OVERLAY); 
			boolean overlay = (va!=null && va.isActive());
			
			// ir is the record's 1-based first row and rtd the rows to clear. -1 clears every row,
			// -2 clears from ir down, -3 does the same only without OVERLAY, and a positive count
			// clears that many rows from ir. For example, ir 5 with rtd 3 clears slots 4 to 6, and
			// rtd 0 clears nothing.
			int ir = activeRecord.getInitialRow(true);
			int rtd = activeRecord.getRowsToDelete();			
			
			// clear the rows covered by the new record
			for (int i =0;i<vfl.length;i++){				
				if (rtd==-1 || (rtd==-2 && i>=ir-1) || (!overlay && rtd==-3 && i>=ir-1) || (i>=ir-1 && i<ir+rtd-1)) vfl[i] = null;
			}

			// fields of the other records left on screen become output only
			for (int i =0;i<vfl.length;i++){
				if (vfl[i]!=null){
					for (Iterator<Map.Entry<Integer, VideoField>> iterator = vfl[i].entrySet().iterator();iterator.hasNext();){
						Map.Entry<Integer, VideoField> entry = iterator.next();
						if (entry.getValue()!=null && entry.getValue().getFather()!=activeRecord){
							entry.getValue().setOnlyOutput(true);
						}
					}
				}				
			}
			
		
			Vector<VideoField> vlds = activeRecord.getFields();
			
			for (VideoField f : vlds){
				
				// Disabled and no-display fields, and fields at row or column 0, are left out of
				// the grid.
				if (!f.isFieldEnabled() || f.isNoVideo()) continue;
				
				VideoCoordinate vc = f.getFieldCoordinates();
				if (vc.getColIni(true)==0 || vc.getRowIni(true)==0) continue;				
				
				// Field and record rows are 1-based, so subtracting 2 gives a 0-based slot: row 3
				// in a record starting at row 5 goes to slot 6 (screen row 7), and column 10 goes
				// to key 9.
				int r = vc.getRowIni(true)+activeRecord.getInitialRow(false)-2;
				int c = vc.getColIni(true)-1;								
				
				// j is the field's last column, capped at the screen width: 5 columns at key 9 on
				// an 80-column screen give 13.
				int j = Math.min(vc.getNumOfCols()+c-1, width);
								
 				if (vfl[r]==null) vfl[r] = new TreeMap<Integer,VideoField>();
				vfl[r].put(c, f);
				
				// With OVERLAY, fields starting left of c whose start plus width reaches c are
				// dropped, as are fields starting from c+1 up to j-1.
				if (overlay){
					
					for (int i=0;i<c;i++){
						if (vfl[r].get(i)!=null && (((VideoField)vfl[r].get(i)).getFieldCoordinates().getNumOfCols()+i)>=c) vfl[r].remove(i);
					}
					
					for (int i=c+1;i<j;i++){
						if (vfl[r].get(i)!=null) vfl[r].remove(i);
					}
					
				}				
				
			}
		
				va = activeRecord.getAttributes().get(VideoAttributeType.RECORD_FRCDTA);
				if (va!=null && va.isActive()) return true;
				
		} catch (IntViewException e){
			throw e;			
		} catch (Exception e){
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.outerr"),e);
		}
		
		return false;		
	}

	/**
	 * Replaces the grid with the snapshot the file took when it was opened; the array is used as
	 * stored, not copied.
	 */
	private boolean closeFile(VideoFile file) throws IntViewException{
		
		try{
			
			videoFields=file.getSavedFields();
			return true;
				
		} catch (Exception e){
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.closeerr"),e);
		}
	}
	
	public VideoRecord getActiveRecord(){		
		return activeRecord;		
	}
	
	/**
	 * Activates the named record and returns its subfile record for the buffer's relative record
	 * number.
	 */
	public byte [] chainRecord(AS400GenericBuffer genBuffer) throws IntViewException{
		
		try {
		
			loadActiveRecord(videos.get(genBuffer.getFileVideoName()),genBuffer.getRecordVideoName());
			return activeRecord.getSubfileRecord(genBuffer.getRrn());
			
		} catch (IntViewException e){
			throw e;		
		} catch (Exception e){
			throw new  IntViewException(ExceptionType.ERROR,Messages.getString("error.video.outerr"),e);
		}
		
		
	}	

	
	/**
	 * Same as chainRecord, but passes -1 instead of a record number.
	 */
	public byte [] readcRecord(AS400GenericBuffer genBuffer) throws IntViewException{
		
		try {
		
			loadActiveRecord(videos.get(genBuffer.getFileVideoName()),genBuffer.getRecordVideoName());
			return activeRecord.getSubfileRecord(-1);
			
		} catch (IntViewException e){
			throw e;		
		} catch (Exception e){
			throw new  IntViewException(ExceptionType.ERROR,Messages.getString("error.video.outerr"),e);
		}

	}	
	
	
	public void setActiveRecordInd(char inds []) throws IntViewException{
		
		if (activeRecord==null) return;
		activeRecord.setInds(inds);
	}

	public IntViewVideo getManager() {
		return manager;
	}

	
	/**
	 * Null while no record is active, which makes getFieldByControl return null.
	 */
	public Map<Integer,VideoField> [] getVideoFields() {
		
		if (activeRecord==null) return null;		
		return videoFields;
	}
		
	/**
	 * Matches by identity of the attached widget's internal control; the first hit in row order,
	 * then column order, wins.
	 */
	public VideoField getFieldByControl(Control c) throws IntViewException{
		
		try {
			Map<Integer,VideoField> [] vf = getVideoFields();		
			if (vf==null) return null;
			
			for (Map<Integer, VideoField> element : vf) {
				if (element==null) continue;
				for (Iterator<Map.Entry<Integer, VideoField>> iterator = element.entrySet().iterator();iterator.hasNext();){
					Map.Entry<Integer, VideoField> entry = iterator.next();
					VideoField element2 = entry.getValue();
					if (element2!=null && element2.getCustomWidgetAttached()!=null && element2.getCustomWidgetAttached().getInternalWidget() == c) return element2;				
					
				}
			}
		} catch (Exception e){
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.video.cntrlerr"),e);
		}
		
		return null;		
	}

	/**
	 * Strips leading zeros: "007" gives "7", "000" gives "", and null stays null.
	 */
	private String fixZeros(String inp){		
		
		if (inp==null) return null;
		
		char [] c = inp.toCharArray();
		
		for (int i=0;i<c.length;i++){
			if (c[i]!='0') return inp.substring(i);			
		}
		return "";		
	}
	
	/**
	 * Returns the first field with exactly that name, scanning rows top to bottom and columns in
	 * key order.
	 */
	public VideoField getVideoFieldByName(String name){		

		Map<Integer,VideoField> m;
		VideoField vf;
		
		for (Map<Integer, VideoField> element : getVideoFields()) {
			
			m = element;
			if (m!=null){
				for (Iterator<VideoField> iterator2 = m.values().iterator(); iterator2.hasNext();) {
					vf =  iterator2.next();
					if (vf.getFieldName().equals(name)) return vf;
				}
			}
		}
		return null;
		
	}		
	
}
