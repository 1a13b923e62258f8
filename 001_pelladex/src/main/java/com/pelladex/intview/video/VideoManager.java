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
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * This class manage the IntView video as an entity. It connect with the
 * VideoNetworkClient class for download files to one specified library.
 * This class manages method for video navigation and  methods to work with the IntView Manager
 *
 */
public class VideoManager {

	/** Files declared on the interface */
	private LinkedHashMap videoFiles = null;
	
	/** This is the active record is receiving information, can be equal a chained record */
	private VideoRecord activeRecord = null; 
	
	/** This is the network client which will be used to download files to the local
	 * storage */ 
	private VideoNetworkClient networkClient= null;
	
	/** Reference to the intview manager attached to this */
	private IntViewVideo manager = null;
	
	/** Stored field in the array at position savedFields[x][y] where x are rows and y are columns*/
	private VideoField[][] savedFields = new VideoField[27][132];
	  
	/** Classe VideoManager constructor
	 *  @param parent The Intview Manager attached to the VideoManager
	 *  @param icnvImageViewer composite of the image viewer, not used here */
	public VideoManager(IntViewVideo parent, Composite icnvImageViewer)
	{
		  manager = parent;
		  activeRecord = null;
		  networkClient = new VideoNetworkClient();
		  videoFiles = new LinkedHashMap();
		  
	  }
	  
	  /**
	   * This method reset the all the state of the video manager.
	   * 	1. Active Record
	   *    2. Network Client
	   *    3. Video Files
	   */
	  private void reset()
	  {
		  // A new network client and an empty file list are created. The saved-field grid is kept.
		  this.activeRecord = null;
		  this.networkClient = new VideoNetworkClient();
		  this.videoFiles = new LinkedHashMap();
	  }
	
	  /** This method add a video to the actual video list. It connects to the 
	   * specified iSeries to download the member xml to the local storage if a possible
	   * version error occurs the file is automatically downloaded again (and traslated to xml)
	   * 
	   * This method manages the clientId associated to the current video and checks
	   * if it has others identifiers. If it has a colon-separated second value, this 
	   * second value is used as the folder for the download. e.g. "PGMINS:040". */
	  public VideoFile addVideo(Locale loc, String library, int source, URL localdirectory, 
			  String filename, String clientVidName, String fileLibName)
	  {
		  String clientVideoName = clientVidName;
		  
		  // Only the first two colon-separated parts are used. For example, "PGMINS:040" gives the
		  // name "PGMINS" and the folder "040".
		  String[] videoNames = clientVideoName.split(":");
		  String folder = null;			
		  if (videoNames.length > 1) {
			  clientVideoName = videoNames[0];
			  folder = videoNames[1];
		  }
		  
		  /* testing for retrieve last locale compiled */
		  try {
			// If the requested locale differs from the client locale, the file name is suffixed
			// with the client locale. Any exception, including one from loading that variant,
			// falls back to the plain file name below.
			if (loc != null && !loc.equals(IntViewEnviroment.getClientLocale())) {
				return addVideo(library, source, localdirectory, 
						filename+ LocaleUtils.localeToString(IntViewEnviroment.getClientLocale()), 
						clientVideoName, folder, fileLibName);
			}
		} catch (Exception e) {
			/* On failure the video without the locale suffix is loaded */
		}
		return addVideo(library, source, localdirectory, 
				filename, clientVideoName, folder, fileLibName);
	  }
	  
	  
	  /** This method add a video to the actual video list. It connects to the 
	   * specified iSeries to download the member xml to the local storage if a possible
	   * version error occurs the file is automatically downloaded again */
	  protected VideoFile addVideo(String library, int source, URL localdirectory, 
			  String filename, String clientVideoName, String folder, String fileLibName)
	  {
		try {
		  File actualFile ;
		  VideoFile retFile;
		  
		  /** Declare variables for retry */
		  boolean retry1time;
		  boolean downloagainOnVersionError;
		  
		  /* Only the desktop and web clients download the video from the server */
		  if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT
				  || IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB)
				  retry1time = true;
		  else
			  retry1time = false;
		  
		  
		  /** The first download is done without the client video name, the second
		   *  one with it; after the second one no more downloads are done */
		  downloagainOnVersionError = retry1time;
		  
		  // URL resolution is relative, so localdirectory should end with '/'; otherwise its last
		  // path segment is replaced by the file name.
		  URI actualPath = new URL(localdirectory, filename +".xml").toURI();
		  
		  /** Infinite loop for downloading video */
		  while(true)
		  {
			actualFile = new File(actualPath);
		    
			/** Check if the retry is done and download 
			 * automatically the file from the server*/
			if ( (!actualFile.exists()) && downloagainOnVersionError)
			{					
				// The first download passes no client video name and the second passes the trimmed
				// name. After the second, downloagainOnVersionError is false and a file that is
				// still missing reaches loadFromFile, which then fails.
				this.networkClient.getVideo(filename +".xml", folder, 
						(retry1time ? null : trimLeadingZeros(clientVideoName)) , library, source, localdirectory);
				if (retry1time)
					retry1time = false;
				else
					downloagainOnVersionError = false;
			}
			else
			{
				try {
					/* Continue the video manipulations */
					retFile = VideoFile.loadFromFile(this, actualFile, clientVideoName);
					retFile.setFileLibName(fileLibName);
				} catch (Exception e2) {
					/* A VideoVersionException normally means that the file is an older version */
					if ((e2 instanceof VideoVersionException) && downloagainOnVersionError)
					{
						// A version error costs one download, just as a missing file does. The
						// continue reloads the newly written file.
						this.networkClient.getVideo(filename +".xml", folder, 
								(retry1time ? null : trimLeadingZeros(clientVideoName)) , library, source, localdirectory);
						if (retry1time)
							retry1time = false;
						else
							downloagainOnVersionError = false;
						continue;
					}
					else
						throw e2;
				}
				
				/** Add to the file list for do not redownload again if used */
				this.videoFiles.put(filename, retFile);
				
				/** If reach this place, the video is correctly loaded, 
				 * so now is the opportunity to restore the field saved*/
				retFile.setSavedFields(this.savedFields);
				
				return retFile;
			}
		  }	 	  
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
	  }
	  
		  
	  /** This method remove a video from the actual video list. If the video is 
	   * not found, nothing is done */
	  public VideoFile removeVideo(String FileName)
	  {
		  try
		  {
			  /* Reference to the old file */
			  VideoFile actualFileName = (VideoFile) this.videoFiles.get(FileName);
			  
			  /** Restore savedFileds from the VideoFile with only the unprotected fields */
			  restoreSavedFields(actualFileName);
			   
			  actualFileName.close();
			  this.videoFiles.remove(FileName);
			  
			  /** Check is there are others files and are no NULL */
			  Object[] files = this.videoFiles.values().toArray();
			  // Files are kept in insertion order, so the last value is the most recently added
			  // file still open. With no file left, the active record stays null.
			  this.activeRecord = null;
			  
			  if (files!=null && files.length > 0)
			  {
				  /* Normally it should be the last NON closed file... */
				  this.activeRecord = ((VideoFile) files[files.length-1]).getActualRecord();
				  
				  /* Reset the attributes */
				  activeRecord.setCFInds( new char[] { '0', '0', '0', '0', '0', '0', '0', '0', '0', 
                          '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' });
  
			  }
			  
			  return actualFileName;
		  }
		  catch(Exception e)
		  {
			  // Any failure, including a name that is not in the list, gives null and leaves the
			  // state as far as it got.
			  return null;
		  }
			  
	  }
	  
	  public void close()
	  {
		  try
		  {
			  // The first close that throws stops the loop, and the remaining files stay open.
			  for (Iterator iter = this.videoFiles.values().iterator(); iter.hasNext();) {
				  VideoFile element = (VideoFile) iter.next();
				  element.close();
			   }
		  }
		  catch(Exception e)
		  {
			  return ;
		  }
		  
	  }
	  
	  
	  /** This method is use by the loadRecord for change the active record.
	   *  On success the active record is genrated for the two cases pass and return */
	  private void loadActiveRecord(VideoFile actualCachedFile, String clientId)
	  {
		  try {
		  
			  // The record also becomes the file's current record, so removeVideo can return to it
			  // later.
			  this.activeRecord = actualCachedFile.getRecordByString(clientId);
			  actualCachedFile.setActualRecord(this.activeRecord);
			  return;
		  } catch (Exception e) {
			  if (e instanceof IntViewException)
				  throw sneakyThrow(e);
			  throw sneakyThrow(new DataException(ExceptionType.ERROR,
					  Messages.getString("error.video.parsderr"), e));
			}
		  
	  }
	  
	  /** Loads again the active record without a new buffer */
	  public void reloadRecord()
	  {
		  if (this.activeRecord == null)
			  return ;
		  
		  // A null buffer skips reading new data and redraws the current record.
		  loadRecord(null);
	  }
	  
	  public boolean loadRecord(AS400GenericBuffer as400buffer)
	  {
		try {
		  if (as400buffer != null )
		  {
			  /** Retrieve the actual file prepared for the write name pass */
			  VideoFile actualCachedFile = (VideoFile) this.videoFiles.get(as400buffer.getFileVideoName());
			  
			  /** Load the active record from the videofile if possible */
			  this.loadActiveRecord(actualCachedFile, as400buffer.getRecordVideoName());
			  
			  /** Load data output buffer for showing in the actual object */
			  this.activeRecord.loadRecord(as400buffer);
		  }
		  
		  /** first check if the record is a subfile, then return automatically */
		  if (this.activeRecord.getRecordType() == VideoRecordType.SUBFILE)
			  return false;
		  else
			  /** So this is a subfile control record, then check if it have to be displayed */
			  if (this.activeRecord.getRecordType() == VideoRecordType.SUBFILE_CONTROL)
			  {
				  VideoAttribute sfldctl = (VideoAttribute) this.activeRecord.getAttributes().get(VideoAttributeType.RECORD_SFLDSPCTL);
				  /* In sfldctl == null is impossible, but I check it for more safety */
				  if ( ( sfldctl == null) || !sfldctl.isActive())
					  return false;
			  }
		  
		  /* check for any message for subfile */
		  Vector ausiliaryAtributes = activeRecord.getAusiliaryAttributes();
		  
		  for (Iterator iterator = ausiliaryAtributes.iterator(); iterator
					.hasNext();) {
				VideoAttribute currAttr = (VideoAttribute) iterator.next();
				
				if (!currAttr.isActive())
					continue;
				
				if (currAttr.getAttrType() != VideoAttributeType.RECORD_SFLMSG)
					continue;
				
				/** Check that the text attribute is not null */
				if (currAttr.getAttrText() != null)
				{
					// Every active SFLMSG with text is sent, so the last one wins.
					this.getManager().setPgmMessage(currAttr.getAttrText());
				}
			    
			}
		  
		  /* Check for any decoration to the record */
		  if (activeRecord.getRecordType() ==  VideoRecordType.SUBFILE_CONTROL)
			  activeRecord.getFather().setSflDecoration(new SubfileDecoration(activeRecord));
		  else
			  activeRecord.getFather().setSflDecoration(null);
		  
		  
		  
		  // This is never null here, because the active record was set above.
		  VideoField output[][] = this.getVideoFields();
		  int maxPosX = activeRecord.getFather().getVideoCol();
		  int maxPosY = activeRecord.getFather().getVideoRow();
		  
		  /* Check if the record is an overlay */
		  boolean isOverlay;
		  VideoAttribute overlay = (VideoAttribute) activeRecord.getAttributes().get(VideoAttributeType.RECORD_OVERLAY) ;
		  if ( overlay == null || !overlay.isActive())
			  isOverlay = false;
		  else
			  isOverlay = true;
		  
		  /* Check the clear type for clear the initial record */
		  int likeA = activeRecord.getInitialRow(true);
		  int toDel = activeRecord.getRowsToDelete();
		
		  for (int i = 0; i < maxPosY; i++)
		  {
			  for (int j = 0; j < maxPosX; j++)
			  {
				  
				  /** Check Delete condition: -1 clears every row, -2 clears from the initial row,
				   *  -3 does the same unless the record is an overlay, otherwise toDel rows
				   *  from the initial row are cleared */
				  if (toDel != -1
						  && (toDel != -2 || i < (likeA - 1))
						  && (isOverlay || toDel != -3 || i < (likeA - 1))
						  && (i < (likeA - 1) || i >= (likeA + toDel - 1))){
				  
					  // Kept cells that belong to other records become output-only, so only the
					  // active record's fields stay editable.
					  if (output[i][j] != null && output[i][j].getFather() != activeRecord)
						  output[i][j].setOnlyOutput(true);

				  } 
				  else
				  {
					  
					  output[i][j] = null; 
				  }
			  }
		  }
		  
		  /** Obtain all fields belonging to the current record and attach the fields information
		   * with the actual physical video field*/
		  Vector fields = activeRecord.getFields();		  
		  for (Iterator iter = fields.iterator(); iter.hasNext();)
		  {
			  VideoField currentField = (VideoField) iter.next();
			  
			  if (!currentField.isFieldEnabled())
				  continue; /* this bad field */
			  else
			  {
				  VideoCoordinate fieldCoordinate = currentField.getFieldCoordinates();  
				  // Coordinates are 1-based. A 0 means no position on screen, and such a field
				  // would give a negative index.
				  if ( fieldCoordinate.getColIni() == 0 || fieldCoordinate.getRowIni() == 0)
					  continue;

				  
				  int posCol =   fieldCoordinate.getColIni() - 1;
				  // Both values are 1-based, so 2 is subtracted. For example, rowIni 3 in a record
				  // starting at row 5 gives index 6, which is screen row 7.
				  int posRow =	 fieldCoordinate.getRowIni() + activeRecord.getInitialRow(false) - 2;
				  // This is the 0-based last column of the field, capped at the screen width. For
				  // example, colIni 10 and 5 columns give 13, so the overlay clears indices 10 to
				  // 12.
				  int wantLimit = fieldCoordinate.getColIni() + fieldCoordinate.getNumOfCols() - 2;
				  /* If is greated than maxPosX i use this value */
				  wantLimit = Math.min(wantLimit , maxPosX); 
				  /** Normal set it if is not an overlay */
				  output[posRow][posCol] = currentField;
				  
				  if (isOverlay)
				  {
					  /* In case of overlay check if the start it is inside the edit area */
					  for (int j = 0; j < posCol; j++)
					  {
						  if ( output[posRow][j] != null)
						  {
							  /* The start coordinate it is up the frontale part, so delete him
							   * or reset its iRow */
							  
							  if ( output[posRow][j].getFieldCoordinates().getNumOfCols() + j >= posCol )
								  output[posRow][j] = null;
						  }
					  }
					  
					  /* Set To Null in case of overlay */
					  for(int k = posCol + 1; k < wantLimit; k++)
					  {
						  /* This is the middle of */
						  if (output[posRow][k] != null)
							  output[posRow][k] = null;
					  }
				  }
			  }
		  }
		  
		  /** Check if the record had a valid FRCDTA def */
		  VideoAttribute FRCDTA = (VideoAttribute) this.activeRecord.getAttributes().get(VideoAttributeType.RECORD_FRCDTA) ;
		  
		  // True only when FRCDTA is present and active.
		  return ( FRCDTA == null || !FRCDTA.isActive()) ? false : true; 
		} catch (Exception e) {
			if (e instanceof IntViewException)
				throw sneakyThrow(e);
			throw sneakyThrow(new VideoException(ExceptionType.ERROR,
					Messages.getString("error.video.outerr"), e));
		}
	  }
	  
	  
	  /**
	   * Method for restoring the saveFields array from the file
	   * @param file the file holding the saved fields
	   */
	  private boolean restoreSavedFields(VideoFile file)
		throws VideoException
	  {
		try {
			this.savedFields = file.getSavedFields();
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR,
					Messages.getString("error.video.closeerr"), e);
		}
		return true;
		
	  }
	  
	  
	  /** Return the active of the actual record */
	  public VideoRecord getActiveRecord()
	  {
		  return this.activeRecord;
	  }
	  
	  /** This method is usually called for return the subfile line specified */
	  public byte[] chainRecord(AS400GenericBuffer as400buffer)
	  {
		  try {
			
			  VideoFile actualCachedFile = (VideoFile) this.videoFiles.get(as400buffer.getFileVideoName());		
			  
			  this.loadActiveRecord(actualCachedFile, 
					  as400buffer.getRecordVideoName());
			  
			  /** Return a subfile numbers if the record is a subfile */
			  byte[] subfileRecord = this.activeRecord.getSubfileRecord(as400buffer.getRrn());
			  
			  return subfileRecord;
		  } catch (Exception e) {
			  if (e instanceof IntViewException)
				  throw sneakyThrow(e);
			  throw sneakyThrow(new IntViewException(ExceptionType.ERROR,
					  Messages.getString("error.video.outerr"), e));
			}
		  
	  }
	  
	  /** This method is usually called for return the subfile control */
	  public byte[] readcRecord(AS400GenericBuffer as400buffer)
	  {
		  try {

			  VideoFile actualCachedFile = (VideoFile) this.videoFiles.get(as400buffer.getFileVideoName());		
			  
			  this.loadActiveRecord(actualCachedFile, 
					  as400buffer.getRecordVideoName());
			  
			  /** Return a subfile numbers if the record is a subfile */
			  byte[] subfileControl = this.activeRecord.getSubfileRecord(-1);
			  
			  return subfileControl;
		  } catch (Exception e) {
			  if (e instanceof IntViewException)
				  throw sneakyThrow(e);
			  throw sneakyThrow(new IntViewException(ExceptionType.ERROR,
					  Messages.getString("error.video.outerr"), e));
			}		  
		  
	  }
	  
	  
	  public void setActiveRecordInd(char[] indicators)
	  {
		  if (this.activeRecord == null)
			  return ;
		  else
			  activeRecord.setInds(indicators);
	  }
	  
	  /* Retrive the manager */
	 public IntViewVideo getManager()
	 {
		 return this.manager;
	 }
    
	public VideoField[][] getVideoFields()
	{
		// While no record is active, callers get null, even though the grid exists.
		if (this.activeRecord ==  null)
			return null;
		else
			return savedFields;
	} 
	
	  /** This methods returns the VideoField associated with the control passed. For example
	   * knowing a textWidget control it returns the corresponding field. 
	   * @param control the controls for search the VideoField 
	   * @return the VideoField associated or null if not exists */
	public VideoField getFieldByControl(Control control) throws VideoException
	{
		try {

			VideoField[][] vField = this.getVideoFields();
			if (vField == null)
				return null;

			for (int i = 0; i < vField.length; i++) {
				for (int j = 0; j < vField[i].length; j++) {
					VideoField actualField = vField[i][j];
					if (actualField == null)
						continue;

					if (actualField.getCustomWidgetAttached() == null)
						continue;

					// Widgets are matched by identity, not equality.
					if (actualField.getCustomWidgetAttached().getInternalWidget() == control)
						return actualField;
				}
			}

			return null;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR,
					Messages.getString("error.video.cntrlerr"), e);
		}
	}
	
	/** This method remove all '0' occurrences before the first char different
	 * from zero */
	private static String trimLeadingZeros(String clientVideoName) {
		if (clientVideoName == null)
			return null;
		
		// For example, "040" gives "40". A name made only of zeros gives "".
		char array[] = clientVideoName.toCharArray();
		for (int i = 0; i < array.length; i++) {
			if (array[i] != '0')
				return clientVideoName.substring(i);
		}
		
		return "";
	}
	
	/** Rethrows any throwable, checked ones too, without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased at runtime, so checked exceptions pass through
		// undeclared. The method never returns; the RuntimeException return type only lets callers
		// write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
	
}
