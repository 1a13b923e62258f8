package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.EnviromentVideoScope;
import com.pelladex.intview.enums.VideoCoordinateType;
import com.pelladex.intview.video.VideoCoordinate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * <p>Title: EnviromentPropertyGUI</p>
 * <p>Description: Interface gráfico que representa las propiedades del entorno. </p>
 */
public class EnviromentPropertyGUI implements VideoGUI
{
	/** Entorno al que se le modificaran las propiedades. */
	private EnviromentProperty property = null;
	
	/** Elementos graficos */
	private Canvas canvas = null;
	private Spinner rowIniSpinner = null;
	private Spinner nbrRowsSpinner = null;
	private Spinner colIniSpinner = null;
	private Spinner nbrColsSpinner = null;
	private Button rowAbsoluteButton = null;
	private Button rowFinRelativeButton = null;
	private Button colAbsoluteButton = null;
	private Button colFinRelativeButton = null;
	
	private Button normalButton = null;
	private Button windowButton = null;
	private Button allButton = null;
	
	/**
	 * <p>Method Description: Constructor. </p>
	 */
	public EnviromentPropertyGUI(EnviromentProperty property)
	{
		this.property = property;
	}//Ends the constructor.

	/**
	 * @see com.pelladex.intview.properties.VideoGUI#getUI(org.eclipse.swt.widgets.Composite)
	 */
	public Composite getUI(Composite parent) 
	{
		//Getting the SWT controls:
		this.canvas = new Canvas(parent,SWT.NONE);
		GridData g1 = new GridData(GridData.FILL_BOTH);
		this.canvas.setLayoutData(g1);
		
		//Setting the layout of the canvas:
		GridLayout layout = new GridLayout(2,false);
		this.canvas.setLayout(layout);
		
		Label lb = null;
	
	//Rows initial properties:
		//Adds the legend of the row initial spinner:
		lb = new Label(canvas,SWT.NONE);
		lb.setText(Messages.getString("text.properties.rowini"));
		//Adds the row initial spinner:
		this.rowIniSpinner = new Spinner(canvas,SWT.NONE);
		this.rowIniSpinner.setMinimum(0);
		this.rowIniSpinner.setMaximum(27);

		//Adds the absolute/relative to row initial property:
		Group gpRow = new Group(canvas,SWT.NONE );
		gpRow.setText(Messages.getString("text.properties.postype"));
		GridData gRow = new GridData(GridData.FILL_HORIZONTAL);
		gRow.verticalSpan = 2;
		gRow.horizontalSpan = 2;
		gpRow.setLayoutData(gRow);
		gpRow.setLayout(new RowLayout(SWT.VERTICAL));

		this.rowAbsoluteButton = new Button(gpRow,SWT.RADIO);
		this.rowAbsoluteButton.setText(Messages.getString("text.properties.absolute"));
		this.rowFinRelativeButton = new Button(gpRow,SWT.RADIO);
		this.rowFinRelativeButton.setText(Messages.getString("text.properties.rowfinrelative"));
	
	//Number of rows properties:
		//Adds the legend of the number of rows spinner:
		lb = new Label(canvas,SWT.NONE);
		lb.setText(Messages.getString("text.properties.nbrsrows"));
		//Adds the number of row spinner:
		this.nbrRowsSpinner = new Spinner(canvas,SWT.NONE);
		this.nbrRowsSpinner.setMinimum(0);
		this.nbrRowsSpinner.setMaximum(27);
		
	//Column initial properties:
		//Adds a legend of the column initial spinner:
		lb = new Label(canvas,SWT.NONE);
		lb.setText(Messages.getString("text.properties.inicol"));
		//Adds the column initial spinner:
		this.colIniSpinner = new Spinner(canvas,SWT.NONE);
		this.colIniSpinner.setMinimum(0);
		this.colIniSpinner.setMaximum(132);
		//Adds the absolute/relative to col initial property:
		Group gpCol = new Group(canvas,SWT.NONE );
		gpCol.setText(Messages.getString("text.properties.postype"));
		GridData gCol = new GridData(GridData.FILL_HORIZONTAL);
		gCol.verticalSpan = 2;
		gCol.horizontalSpan = 2;
		gpCol.setLayoutData(gCol);
		gpCol.setLayout(new RowLayout(SWT.VERTICAL));		
		
		this.colAbsoluteButton = new Button(gpCol,SWT.RADIO);
		this.colAbsoluteButton.setText(Messages.getString("text.properties.absolute"));
		this.colFinRelativeButton = new Button(gpCol,SWT.RADIO);
		this.colFinRelativeButton.setText(Messages.getString("text.properties.colfinrelative"));

	//Number of columns properties:
		//Adds the legend of the number of columns spinner:
		lb = new Label(canvas,SWT.NONE);
		lb.setText(Messages.getString("text.properties.nbrscols"));
		//Adds the number of columns spinner:
		this.nbrColsSpinner = new Spinner(canvas,SWT.NONE);
		this.nbrColsSpinner.setMinimum(0);
		this.nbrColsSpinner.setMaximum(132);
		
		//Adds the video type property:
		Group gpVideoType = new Group(canvas,SWT.NONE );
		gpVideoType.setText(Messages.getString("text.properties.videotype"));
		GridData gVideoType = new GridData(GridData.FILL_HORIZONTAL);
		gVideoType.verticalSpan = 2;
		gVideoType.horizontalSpan = 2;
		gpVideoType.setLayoutData(gVideoType);
		gpVideoType.setLayout(new RowLayout(SWT.VERTICAL));		
		
		this.allButton = new Button(gpVideoType,SWT.RADIO);
		this.allButton.setText(Messages.getString("text.properties.all"));
		this.normalButton = new Button(gpVideoType,SWT.RADIO);
		this.normalButton.setText(Messages.getString("text.properties.normal"));
		this.windowButton = new Button(gpVideoType,SWT.RADIO);
		this.windowButton.setText(Messages.getString("text.properties.window"));
		
		//Load the appropriate values:
		VideoCoordinate coord = this.property.getCoordinate();
		EnviromentVideoScope videoScope = this.property.getVideoScope();
		
		this.rowIniSpinner.setSelection(coord.getRowIni());
		this.nbrRowsSpinner.setSelection(coord.getNumOfRows());
		this.colIniSpinner.setSelection(coord.getColIni());
		this.nbrColsSpinner.setSelection(coord.getNumOfCols());

		if (coord.getRowIniType() == VideoCoordinateType.ABSOLUTE)
		{
			this.rowAbsoluteButton.setSelection(true);
			this.rowFinRelativeButton.setSelection(false);
		}
		else
		{
			this.rowAbsoluteButton.setSelection(false);
			this.rowFinRelativeButton.setSelection(true);
		}
			
		if (coord.getColIniType() == VideoCoordinateType.ABSOLUTE)
		{
			this.colAbsoluteButton.setSelection(true);
			this.colFinRelativeButton.setSelection(false);
		}
		else
		{
			this.colAbsoluteButton.setSelection(false);
			this.colFinRelativeButton.setSelection(true);
		}

		if (videoScope == EnviromentVideoScope.BOTH)
		{
			this.allButton.setSelection(true);
			this.normalButton.setSelection(false);
			this.windowButton.setSelection(false);
		}
		else if (videoScope == EnviromentVideoScope.NORMAL)
		{
			this.allButton.setSelection(false);
			this.normalButton.setSelection(true);
			this.windowButton.setSelection(false);
		}
		else
		{
			this.allButton.setSelection(false);
			this.normalButton.setSelection(false);
			this.windowButton.setSelection(true);
		}
		
		return this.canvas;
	}//Ends the method getUI(Composite parent).

	
	/** Refresca los controles con los datos correctos. */
	private void refreshControls()
	{
		VideoCoordinate coord = this.property.getCoordinate();
		EnviromentVideoScope videoScope = this.property.getVideoScope();
		
		this.rowIniSpinner.setSelection(coord.getRowIni());
		this.nbrRowsSpinner.setSelection(coord.getNumOfRows());
		this.colIniSpinner.setSelection(coord.getColIni());
		this.nbrColsSpinner.setSelection(coord.getNumOfCols());

		if (coord.getRowIniType() == VideoCoordinateType.ABSOLUTE)
		{
			this.rowAbsoluteButton.setSelection(true);
			this.rowFinRelativeButton.setSelection(false);
		}
		else
		{
			this.rowAbsoluteButton.setSelection(false);
			this.rowFinRelativeButton.setSelection(true);
		}
			
		if (coord.getColIniType() == VideoCoordinateType.ABSOLUTE)
		{
			this.colAbsoluteButton.setSelection(true);
			this.colFinRelativeButton.setSelection(false);
		}
		else
		{
			this.colAbsoluteButton.setSelection(false);
			this.colFinRelativeButton.setSelection(true);
		}

		if (videoScope == EnviromentVideoScope.BOTH)
		{
			this.allButton.setSelection(true);
			this.normalButton.setSelection(false);
			this.windowButton.setSelection(false);
		}
		else if (videoScope == EnviromentVideoScope.NORMAL)
		{
			this.allButton.setSelection(false);
			this.normalButton.setSelection(true);
			this.windowButton.setSelection(false);
		}
		else
		{
			this.allButton.setSelection(false);
			this.normalButton.setSelection(false);
			this.windowButton.setSelection(true);
		}
		
	}//Ends the method refreshControls().
	
	
	/**
	 * @see com.pelladex.intview.properties.VideoGUI#saveData()
	 */
	public void saveData() 
	{
		VideoCoordinate coord = this.property.getCoordinate();
		
		coord.setRowIni(this.rowIniSpinner.getSelection());
		coord.setNumOfRows(this.nbrRowsSpinner.getSelection());
		coord.setColIni(this.colIniSpinner.getSelection());
		coord.setNumOfCols(this.nbrColsSpinner.getSelection());
		
		if (this.rowAbsoluteButton.getSelection())
			coord.setRowIniType(VideoCoordinateType.ABSOLUTE);
		else
			coord.setRowIniType(VideoCoordinateType.BOTTOM_RELATIVE);
		
		if ( this.colAbsoluteButton.getSelection())
			coord.setColIniType(VideoCoordinateType.ABSOLUTE);
		else
			coord.setColIniType(VideoCoordinateType.RIGHT_RELATIVE);

		//Get the video scope:
		if ( this.allButton.getSelection() )
			this.property.setVideoScope(EnviromentVideoScope.BOTH);
		else if ( this.normalButton.getSelection() )
			this.property.setVideoScope(EnviromentVideoScope.NORMAL);
		else
			this.property.setVideoScope(EnviromentVideoScope.WINDOW);
		
	}//Ends the method saveData().

	/**
	 * @see com.pelladex.intview.properties.VideoGUI#disposeUI()
	 */
	public void disposeUI() 
	{
		try
		{
			if (this.canvas != null && !this.canvas.isDisposed())
				this.canvas.dispose();
		}
		catch(Exception e){}
	}//Ends the method disposeUI().

	/**
	 * @return the props
	 */
	protected EnviromentProperty getProps() {
		return property;
	}//Ends the method getProps().

}//Ends the class EnviromentPropertyGUI.
