package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.views.CustImageViewer;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** 
 * Image file visualisation MO for VideoField.<br><br>
 * It permits to view images (standard formats and office documents) or files.<br><br>
 * 
 * {@link AImgEditor}<br>
 * 
 * Parameters saved are:<br>
 *
 *	path<br>
 *	file name<br>
 *	extension<br>
 *	begin character to cut of the field<br>
 *	end character to cut of the field<br>
 * 	if the name is a regex string<br>
 *	if the regex has to be scanned in subdir<br>
 *	if the images have to be saved<br>
 *	sql sentence for paths
 *
 */
public class AImg extends GenericCustomAction {
	/** Image path */
	private String path = null;
	/** SQL agent to make the query */
	private SqlAgent sqla = null;
	/** SQL sentence */
	private String sql = null;
	/** File extension */
	private String ext = null;
	/** File name */
	private String name = null;
	/** Name is a regex expression */
	private boolean regex = false;
	/**  Initializing character (0 -> whole string) */
	private int iniSubstring = 0;
	/**  Ending characters (0 -> whole string) */
	private int endSubstring = 0;
	/** Regex name is scanned in subdirectories */
	private boolean scanSubdir = false;
	/** Images can be saved */
	private boolean save = false;
	
	/** Supported images extensions */
	public static final String SUPPORTED_IMAGES[] = new String[] {Messages.getString("text.video.automatic"),
																	"jpg",
																	"bmp",
																	"ico",
																	"jpeg",
																	"gif",
																	"png",
																	"tiff",
																	"tif",
																	"pdf",
																	"doc",
																	"docx",
																	"xls",
																	"xlsx",
																	"xlsm",
																	};

	/** Characters not allowed in table fields */
	private static char[] INVALID_FIELD_CHARS = null;  
	
	/**
	 * @param videoField
	 */
	public AImg(VideoField videoField) {
		super(videoField);
		path = null;
		sql = null;
		ext = null;
		name = null;
		regex = false;
		scanSubdir = false;
		save = false;
		
		// The array is sorted because cleanText looks characters up with Arrays.binarySearch,
		// which needs sorted input.
		char[] c = new char[] {'\\','/',':','*','?' ,'"' ,'<' ,'>' ,'|' , '.'};
		Arrays.sort(c);
		// This static is rebuilt by every constructor, so all instances share the same sorted
		// array.
		INVALID_FIELD_CHARS = c;
	}

	@Override
	public void loadParameters(String parms) throws IntViewException {
		// The paramaters are:
		//
		//		image path
		//		image name
		//		image extension
		//		init substring
		//		end substring
		//		is the name a regex string?
		//		is the regex subdir scanned?
		//		save images to scan
		//		sql sentence for paths
		
		if (parms != null) {
			String[] s = parms.split(";");
			// Five fields (path, name, extension and both cut values) are required; the flags and
			// the SQL are optional.
			if (s.length < 5)
				throw new ActionException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), null);

			path = s[0];
			name = s[1];
			ext = s[2];
			try {
				// A non-numeric cut value is reported as malformed parameters rather than a number
				// format error.
				iniSubstring = new Integer(s[3]);
				endSubstring = new Integer(s[4]);
			}
			catch(Exception e) {
				
				throw new ActionException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), getSymbolicName()), e);
			}
			// Older strings with fewer fields keep the defaults false, false, false and no SQL.
			if (s.length>5)
				regex = Boolean.parseBoolean(s[5]);
			if (s.length>6)
				scanSubdir = Boolean.parseBoolean(s[6]);
			if (s.length>7)
				save = Boolean.parseBoolean(s[7]);
			if (s.length>8)
				sql = parms.split(";", 9)[8];
		}
	}

	/**
	 * Search the image by parameters values.
	 */
	@Override
	public boolean startAction() throws IntViewException {
		Control cntrl;
		try {
			cntrl = videoField.getCustomWidgetAttached().getInternalWidget();
			String imagePath = null;
			String rg = null;
			// With regex off, rg is empty, so field replacement applies only to the path.
			if (regex)
				rg = name;
			else
				rg = "";

			// Without SQL there is one base path; a non-empty SQL replaces it with one path per
			// row of the first column.
			List<String> paths = Arrays.asList(path);
			// Check for sql sentence
			if (sql != null && !sql.isEmpty()) {
				paths = new ArrayList<String>();
				// Field values placed in the query have single quotes doubled so they stay inside
				// SQL string literals.
				String query = replaceValues(sql, rg, cntrl, true);
				query = SqlUtilities.fixNewLine(query);
				ResultSet rs = null;
				try {
					if (sqla == null) {
						sqla = getVideoField().getFather().getFather().getManager().getManager().getManager().getSqlSystemAgent();
					}
					query = SqlUtilities.fixNewLine(query);
					rs = sqla.executeSelect(query, false);
					while (rs.next()) {
						paths.add(String.valueOf(rs.getObject(1)).stripTrailing());
					}
					
				}
				finally {
					// The result set is closed through the agent even when reading a row fails.
					if (rs != null)
						sqla.closeSelect(rs);
				}
			}
			
			List<File> files = new ArrayList<File>();
			for (String pathItem : paths) {
				// In regex mode the path is only a directory and the name is matched later;
				// otherwise the name is joined to the path.
				if (regex)
					imagePath = pathItem + File.separator;
				else 
					imagePath = pathItem + File.separator + name;

				imagePath = replaceValues(imagePath, rg, cntrl);

				File[] iFiles = null;
				if (!regex)
					iFiles = loadExtension(imagePath, ext);
				else
					iFiles = loadFiles(imagePath, ext, replaceValues(rg, "", cntrl), scanSubdir);
				if (iFiles != null)
					files.addAll(Arrays.asList(iFiles));
			}
			CustImageViewer civ = new CustImageViewer(cntrl.getShell());
			// imagePath holds the value from the last path processed, or null when the SQL
			// returned no rows.
			return civ.open(files.toArray(new File[0]), save, imagePath);
		}
		catch(IntViewException e) {
			throw e;
		}
		catch(Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), e);
		}
	}

	/**
	 * Replacing of string values
	 * 
	 * @param imagePath
	 * @param rg
	 * @param cntrl
	 * @return the string with replaced values
	 * @throws Exception
	 */
	private String replaceValues(String imagePath, String rg, Control cntrl) throws Exception {
		return replaceValues(imagePath, rg, cntrl, false);
	}

	/**
	 * Replacing of string values
	 * 
	 * @param imagePath
	 * @param rg
	 * @param cntrl
	 * @param sqlLiteral field values are written as SQL string literal content
	 * @return the string with replaced values
	 * @throws Exception
	 */
	private String replaceValues(String imagePath, String rg, Control cntrl, boolean sqlLiteral) throws Exception {
		VideoFile vf = getVideoField().getFather().getFather();
		imagePath = imagePath.replace("$LIBFILE$", vf.getFileLibName());
		// The field text is read only when a $FIELD$ marker is present, in either the path or the
		// pattern.
		if (imagePath.contains("$FIELD$") || rg.contains("$FIELD$")) {
			String txt="";
			if (cntrl instanceof Text) {
				txt = ((Text) cntrl).getText();
			}
			else if (cntrl instanceof StyledText) {
				txt = ((StyledText) cntrl).getText();
			}
			else if (cntrl instanceof Label) {
				txt = getVideoField().getFieldRawValue();
			}
			// Both cut values at 0 mean the whole text is kept; characters invalid in file names
			// are removed either way.
			if (iniSubstring == 0 && endSubstring == 0)
				txt = cleanText(txt);
			else
				txt = cleanText(substringName(txt));		 
			if (sqlLiteral)
				txt = txt.replace("'", "''");
			imagePath = imagePath.replace("$FIELD$", txt);
			rg = rg.replace("$FIELD$", txt);
		}
		int idx = 0;
		// Each $?name$ marker is replaced by the raw value of the named field in the same record.
		while ((idx = imagePath.indexOf("$?")) >= 0) {
			StringBuilder sb = new StringBuilder();
			for (int idx1=idx+2; idx1<imagePath.length() && !imagePath.substring(idx1, idx1+1).equals("$"); idx1++)
				sb.append(imagePath.substring(idx1, idx1+1));
			VideoField vfs = null;
			if (videoField.getFather().getRecordType() == VideoRecordType.SUBFILE) {
				VideoField[] fields = videoField.getFather().getSubfileControlCorrelated().getFieldByName(sb.toString(), true);
				// In a subfile the field on the same relative row is used when it exists,
				// otherwise the first one.
				if (fields.length >= videoField.getRelativeNumRrn())
					vfs = fields[videoField.getRelativeNumRrn()-1];
				else
					vfs = fields[0];
			}
			else
				vfs = videoField.getFather().getFieldByName(sb.toString(), false)[0];
			if (vfs != null) {
				String value = vfs.getFieldRawValue();
				if (sqlLiteral && value != null)
					value = value.replace("'", "''");
				
				imagePath = imagePath.replace("$?" + sb.toString() + "$", value);
			}
		}
		if (imagePath.contains("$ENV_IMAGES_PATH$")) {
			String txt = vf.getManager().getManager().getManager().getExtensionMgr().getEnvImagesPath();
			if (txt != null)
				imagePath = imagePath.replace("$ENV_IMAGES_PATH$", txt);
		}
		return imagePath;
	}	
	
	/**
	 * Load the list for files that exists into this path.
	 * @param imagePath
	 * @param extension
	 * @param rg
	 * @param subdirs
	 * @return the list of files
	 * @throws ActionException
	 */
	private File[] loadFiles(String imagePath, String extension, String rg, boolean subdirs) throws ActionException {

		try {
			return Files
					.walk(Paths.get(imagePath), subdirs ? Integer.MAX_VALUE : 1, FileVisitOption.FOLLOW_LINKS)
					.filter(p -> {
						return Files.isRegularFile(p);
					})
					.filter(p -> {
						String n = p.getFileName().toString();
						if (n.matches(rg)) {
							// The automatic extension accepts any supported image ending; a fixed
							// one needs a non-empty suffix match.
							if ((extension.equals(SUPPORTED_IMAGES[0]) && isValidFile(n)) || (n.endsWith(extension) && extension != null && !extension.isEmpty()))
								return true;
							else
								return false;
						}
						else
							return false;
					})
					.map(p -> {
						return p.toFile();
					})
					.collect(Collectors.toList()).toArray(new File[0]);
		}
		catch(NoSuchFileException nsfe) {
			// When saving is allowed a missing directory gives an empty list, so the viewer can
			// still open to add images.
			if (save)
				return new File[]{};
			else
				throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), nsfe);
		}
		catch(Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), e);
		}
	}
	
	/**
	 * @param n file name
	 * @return if the file is an image
	 */
	private boolean isValidFile(String n) {
		for(String s:AImg.SUPPORTED_IMAGES) {
			// Matching is case-insensitive and has no dot, so "xjpg" also matches "jpg".
			if (n.toLowerCase().endsWith(s))
				return true;
		}
		return false;
	}
	
	/**
	 * Removes the characters not allowed
	 * 
	 * @param text
	 * @return the text without the special characters
	 * @throws Exception
	 */
	private String cleanText(String text) throws Exception {
		StringBuffer sb = new StringBuffer();
		for(char c:text.toCharArray()) {
			if (Arrays.binarySearch(INVALID_FIELD_CHARS, c) < 0)
				sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Cuts the string with the initial and final parameters
	 * 
	 * @param txt
	 * @return the substring
	 */
	private String substringName(String txt) {
		if (txt == null)
			return null;
		int l = txt.length();
		if (l == 0)
			return txt;
		int i = 0;
		if (iniSubstring != 0)
			i = iniSubstring;
		if (endSubstring != 0)
			l -= endSubstring;
		// Cut values that overlap give an empty name; for example "ABCDEF" with start 2 and end 1
		// gives "CDE".
		if (i >= l)
			return "";
		else
			return txt.substring(i, l);
	}

	/**
	 * Load the list for files that exists with given extension.
	 * 
	 * @param imagePath
	 * @param extension
	 * @return the list of files
	 * @throws Exception
	 */
	private File[] loadExtension(String imagePath, String extension) throws Exception {
		
		// Fixed extension check
		if (!extension.equals(SUPPORTED_IMAGES[0])) {
			
			// A fixed extension gives one file built from the name, without checking that it
			// exists.
			return new File[] {new File(imagePath + "." + extension)};
		}
		else {
			File[] files = null;
			// Extension of all supported images
			File f1 = new File(imagePath);
			// When the path is a directory, every supported image inside it is listed.
			if(f1.exists() && f1.isDirectory()) { 
			    files = f1.listFiles(new FileFilter() {   
			        @Override
			        public boolean accept(File pathname) {  
			            if(!pathname.isFile()) 
			            	return false;  
			            String name = pathname.getName().toLowerCase();
			            for (int i=1; i<SUPPORTED_IMAGES.length; i++)
			            	if (name.endsWith("." + SUPPORTED_IMAGES[i])) {
			            		return true;
				        	}
			            return false;   
			        }   
			    });
			}
			else {
				// Otherwise the last part is a base name, matched against each supported extension
				// ignoring case, for example "x" finds "X.PNG".
				int i = imagePath.lastIndexOf(File.separatorChar);
				String p = imagePath.substring(0, i); 
				final String fn = imagePath.substring(i + 1);
				File f = new File(p);
			    files = f.listFiles(new FilenameFilter() {   
			        @Override
			        public boolean accept(File dir, String fileName) {
			        	for (int i=1; i<SUPPORTED_IMAGES.length; i++)
			            	if (fileName.equalsIgnoreCase(fn + "." + SUPPORTED_IMAGES[i])) {
			            		return true;
				        	}
				        return false;   
			        }
			    });
			}
			
			if (files == null)
				files = new File[0];
			// An empty result counts as an error only when saving is off, and then it is raised as
			// a warning.
			if (files.length == 0 && save)
				return files;
			else if (files.length == 0)
				throw new ActionException(ExceptionType.WARNING, String.format(Messages.getString("default.error.filenotfound"), imagePath), null);
			return files;
		}
	}
	
	/**
	 * @return image show viewer name.
	 */
	public static String getSymbolicName() {
		return Messages.getString("text.video.imgshow");
	}

	
	/**
	 * @return the created action editor for this custom action.
	 */
	public static synchronized GenericCustomActionEditor getEditor() {
		return new AImgEditor();
	}

}
