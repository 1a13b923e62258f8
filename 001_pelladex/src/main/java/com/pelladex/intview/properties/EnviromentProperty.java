package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnviromentPropertyType;
import com.pelladex.intview.enums.EnviromentVideoScope;
import com.pelladex.intview.enums.VideoCoordinateType;
import com.pelladex.intview.video.VideoCoordinate;

import java.util.Properties;

/**
 * <p>Title: EnviromentProperty </p>
 * <p>Description: Model que representa las propiedades avanzadas del entorno.</p>
 */
public abstract class EnviromentProperty 
{

	public static final String ROW_INI = ".rowini";
	public static final String COL_INI = ".colini";
	public static final String ROW_INI_TYPE = ".rowini type";
	public static final String COL_INI_TYPE = ".colini type";
	public static final String NUM_OF_ROWS = ".num of rows";
	public static final String NUM_OF_COLS = ".num of cols";
	public static final String SCOPE = ".scope";
	
	/** Localizacion del Objeto en pantalla. */
	private VideoCoordinate coordinate = null;
	
	/** Localizacion del objeto en los buffers del host (utilizado internamente). */
	private int rowStart = 0;
	private int rowEnd = 0;
	private int colStart = 0;
	private int colEnd = 0;
	
	/** define if the property will be shown on all the screens, the basic screen or local window. */
	private EnviromentVideoScope videoScope = null;
	
	/** Constructor */
	public EnviromentProperty()
	{
		localInit();
	}//Ends the constructor.

	/** Metodo de inicializacion interna */
	protected void localInit()
	{
		this.coordinate = null;
		this.rowStart = 0;
		this.rowEnd = 0;
		this.colStart = 0;
		this.colEnd = 0;
		
		this.videoScope = EnviromentVideoScope.BOTH;
	}//Ends the method localInit().
	
	/**
	 * This method retrieve the type of the enviroment property.
	 * 
	 * @return
	 */
	public abstract EnviromentPropertyType getEnviromentPropertyType();

	/**
	 * This method allow the property to perform actions while close.
	 * 
	 * @return
	 */
	public boolean close()
	{
		//Default action: 
		return true;
	}//Ends the method close().
	
	/**
	 * This method loads the values for the EnviromentProperty object from the Properties parameter.
	 * 
	 * @param prop
	 */
	public void loadProperties(Properties prop)
	{
		String propPrefix = getEnviromentPropertyType().getPropertyDescription();
		if (propPrefix == null)
			return;
		
		String temp = null;
		
		this.coordinate = new VideoCoordinate();
		
		temp = prop.getProperty(propPrefix + ROW_INI);
		String temp2 = prop.getProperty(propPrefix + ROW_INI_TYPE);
		String temp3 = prop.getProperty(propPrefix + NUM_OF_ROWS);
		String temp4 = prop.getProperty(propPrefix + COL_INI);
		String temp5 = prop.getProperty(propPrefix + COL_INI_TYPE);
		String temp6 = prop.getProperty(propPrefix + NUM_OF_COLS);
		String temp7 = prop.getProperty(propPrefix + SCOPE);
		
		if (temp != null)
			this.coordinate.setRowIni(Integer.parseInt(temp));
		
		if (temp2 != null)
			this.coordinate.setRowIniType( VideoCoordinateType.getCoordinateTypeByName(temp2) );
		
		if (temp3 != null)
			this.coordinate.setNumOfRows(Integer.parseInt(temp3));
		
		if (temp4 != null)
			this.coordinate.setColIni(Integer.parseInt(temp4));
		
		if (temp5 != null)
			this.coordinate.setColIniType(VideoCoordinateType.getCoordinateTypeByName(temp5));
		
		if (temp6 != null)
			this.coordinate.setNumOfCols(Integer.parseInt(temp6));
		
		if (temp7 != null)
			this.videoScope = EnviromentVideoScope.getVideoScopeByName(temp7);
		
	}//Ends the method loadProperties(Properties prop).
	
	/**
	 * This method stores the values of the EnviromentProperty object inside the Properties parameter.
	 * 
	 * @param prop
	 */
	public void storeProperties(Properties prop)
	{
		if (this.coordinate == null)
			return;
		
		String propPrefix = getEnviromentPropertyType().getPropertyDescription();	
		if (propPrefix == null)
			return;
	
		prop.setProperty(propPrefix + ROW_INI,			Integer.toString(this.coordinate.getRowIni()) );
		prop.setProperty(propPrefix + ROW_INI_TYPE,	this.coordinate.getRowIniType().getCoordinateName() );
		prop.setProperty(propPrefix + NUM_OF_ROWS,		Integer.toString(this.coordinate.getNumOfRows()) );
		prop.setProperty(propPrefix + COL_INI,			Integer.toString(this.coordinate.getColIni()) );
		prop.setProperty(propPrefix + COL_INI_TYPE,	this.coordinate.getColIniType().getCoordinateName() );
		prop.setProperty(propPrefix + NUM_OF_COLS,		Integer.toString(this.coordinate.getNumOfCols()) );
		prop.setProperty(propPrefix + SCOPE,			this.videoScope.getVideoScopeName() );
	}//Ends the method storeProperties(Properties prop).

	
	/**
	 * @return the coordinate
	 */
	public VideoCoordinate getCoordinate() 
	{
		return coordinate;
	}//Ends the method getCoordinate().

	/**
	 * @param coordinate the coordinate to set
	 */
	public void setCoordinate(VideoCoordinate coordinate) 
	{
		this.coordinate = coordinate;
	}//Ends the method setCoordinate( VideoCoordinate coordinate).

	/**
	 * This method initialize the boundaries for the coordinated-related data.
	 * 
	 * The start and end rows and columns are calculated from the coordinate, taking
	 * relative positions from the bottom or right edge into account.<br>
	 * 
	 * @param totalRows the total number of rows in the host surface.
	 * @param totalCols the total number of columns in the host surface.
	 */
	public void initVideo(int totalRows, int totalCols)
	{
		if (this.coordinate == null)
			return;
		
		//Calculates the row where the key will be place:
		if (this.coordinate.getRowIniType() == VideoCoordinateType.BOTTOM_RELATIVE)
			this.rowStart = totalRows - this.coordinate.getRowIni();
		else
			this.rowStart = this.coordinate.getRowIni();
		this.rowEnd = this.rowStart + this.coordinate.getNumOfRows() -1;
		
		//Calculates the start column where the key will be place:
		if (this.coordinate.getColIniType() == VideoCoordinateType.RIGHT_RELATIVE)
			this.colStart = totalCols - this.coordinate.getColIni();
		else
			this.colStart = this.coordinate.getColIni();
		this.colEnd = this.colStart + this.coordinate.getNumOfCols() -1;
		
	}//Ends the method initVideo(int totalRows, int totalCols).
	
	/**
	 * <p>This method checks whether the given coordinate lies within the boundaries
	 * calculated by initVideo.</p>
	 * 
	 * @param videoC the coordinate to check.
	 * @return true if the coordinate fits inside the boundaries.
	 */
	public boolean contains(VideoCoordinate videoC)
	{
		boolean bln = false;
		
		//Checks if the object was initialized:
		if (this.rowStart <= 0 || this.colStart < 0)
			return bln;
		
		//Checks if the key will be place inside the necessaries rows and columns or not:
		int rowIniTemp = videoC.getRowIni() + videoC.getRowOffset();
		int rowFinTemp = rowIniTemp + videoC.getNumOfRows() - 1;
		int colIniTemp = videoC.getColIni();
		int colFinTemp = colIniTemp + videoC.getNumOfCols() - 1;

		if (colIniTemp < this.colStart || colFinTemp > this.colEnd
				|| rowIniTemp < this.rowStart || rowFinTemp > this.rowEnd )
			bln = false;
		else
			bln = true;
			
		return bln;
	}//Ends the method contains(VideoCoordinate videoC).
	
	/**
	 * This method retrieve the string use to store the additional data in the database.
	 * Ex:  CAppName
	 * @return
	 */
	public abstract String getCustomManager();

	/**
	 * @return the videoScope
	 */
	public EnviromentVideoScope getVideoScope() {
		return videoScope;
	}//Ends the method getVideoScope().

	/**
	 * @param videoScope the videoScope to set
	 */
	public void setVideoScope(EnviromentVideoScope videoScope) {
		this.videoScope = videoScope;
	}//Ends the method setVideoScope( EnviromentVideoScope videoScope).
	
}//Ends the class EnviromentProperty.
