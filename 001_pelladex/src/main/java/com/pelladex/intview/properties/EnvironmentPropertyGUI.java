/*
 * Builds an SWT property panel for an EnvironmentProperty and moves values between the panel and
 * that object. getUI creates the widgets on one canvas and then fills them from the model through
 * loadData. saveData reads the widgets back into the VideoCoordinate returned by getCoordinate and
 * into the scope setter of the model. getUI must therefore run before saveData, and disposeUI
 * tears down the canvas that owns every widget.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.EnvironmentVideoScope;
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

public class EnvironmentPropertyGUI implements VideoGUI {

	/**
	 * Model read by loadData and written by saveData; it is also exposed to subclasses through
	 * getProps.
	 */
	private EnvironmentProperty props = null;
	private Canvas cEnvProps = null;
	/**
	 * Row spinners take values 0 to 27 and column spinners 0 to 132, set in getUI.
	 */
	private Spinner sRowIni = null;
	private Spinner sNumOfRows = null;
	private Spinner sColIni = null;
	private Spinner sNumOfCols = null;
	/**
	 * Each Abs/Rel pair sits in its own radio group, so only one of the two is selected at a time.
	 */
	private Button bRowAbs = null;
	private Button bRowRel = null;
	private Button bColAbs = null;
	private Button bColRel = null;
	private Button bVideoNormal = null;
	private Button bVideoWindow = null;
	private Button bVideoBoth = null;

	public EnvironmentPropertyGUI(EnvironmentProperty props) {
		super();
		this.props = props;
	}

	public Composite getUI(Composite parent) {
		Label label = null;
		GridData gridData = null;
		// Root of every widget below, so disposing it in disposeUI also disposes the children.
		cEnvProps = new Canvas(parent, SWT.NONE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
		        | GridData.GRAB_VERTICAL);
		cEnvProps.setLayoutData(gridData);
		// Two columns: each label and spinner share a row, while each radio group spans both
		// columns.
		GridLayout layout = new GridLayout(2, false);
		cEnvProps.setLayout(layout);
		// Linha inicial
		label = new Label(cEnvProps, SWT.NONE);
		label.setText(Messages.getString("text.properties.rowini")); //$NON-NLS-N$
		sRowIni = new Spinner(cEnvProps, SWT.NONE);
		sRowIni.setMinimum(0);
		// SWT Spinner clamps setSelection to this range, so a stored row start of 30 shows as 27
		// and is written back as 27 by saveData.
		sRowIni.setMaximum(27);
		Group group = new Group(cEnvProps, SWT.NONE);
		group.setText(Messages.getString("text.properties.postype")); //$NON-NLS-N$
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		// The group also spans two grid rows, so the next label and spinner flow below it in the
		// grid.
		gridData.verticalSpan = 2;
		gridData.horizontalSpan = 2;
		group.setLayoutData(gridData);
		group.setLayout(new RowLayout(SWT.VERTICAL));
		bRowAbs = new Button(group, SWT.RADIO);
		bRowAbs.setText(Messages.getString("text.properties.absolute")); //$NON-NLS-N$
		bRowRel = new Button(group, SWT.RADIO);
		bRowRel.setText(Messages.getString("text.properties.rowfinrelative")); //$NON-NLS-N$
		// Número de linhas
		label = new Label(cEnvProps, SWT.NONE);
		label.setText(Messages.getString("text.properties.nbrsrows")); //$NON-NLS-N$
		sNumOfRows = new Spinner(cEnvProps, SWT.NONE);
		sNumOfRows.setMinimum(0);
		sNumOfRows.setMaximum(27);
		// Coordenada de coluna
		label = new Label(cEnvProps, SWT.NONE);
		label.setText(Messages.getString("text.properties.inicol")); //$NON-NLS-N$
		sColIni = new Spinner(cEnvProps, SWT.NONE);
		sColIni.setMinimum(0);
		// Columns allow up to 132, which is wider than the 27 allowed for rows.
		sColIni.setMaximum(132);
		group = new Group(cEnvProps, SWT.NONE);
		group.setText(Messages.getString("text.properties.postype")); //$NON-NLS-N$
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.verticalSpan = 2;
		gridData.horizontalSpan = 2;
		group.setLayoutData(gridData);
		group.setLayout(new RowLayout(SWT.VERTICAL));
		bColAbs = new Button(group, SWT.RADIO);
		bColAbs.setText(Messages.getString("text.properties.absolute")); //$NON-NLS-N$
		bColRel = new Button(group, SWT.RADIO);
		bColRel.setText(Messages.getString("text.properties.colfinrelative")); //$NON-NLS-N$
		// Número de colunas
		label = new Label(cEnvProps, SWT.NONE);
		label.setText(Messages.getString("text.properties.nbrscols")); //$NON-NLS-N$
		sNumOfCols = new Spinner(cEnvProps, SWT.NONE);
		sNumOfCols.setMinimum(0);
		sNumOfCols.setMaximum(132);
		// Scope
		group = new Group(cEnvProps, SWT.NONE);
		group.setText(Messages.getString("text.properties.videotype")); //$NON-NLS-N$
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.verticalSpan = 2;
		gridData.horizontalSpan = 2;
		group.setLayoutData(gridData);
		group.setLayout(new RowLayout(SWT.VERTICAL));
		bVideoBoth = new Button(group, SWT.RADIO);
		bVideoBoth.setText(Messages.getString("text.properties.all")); //$NON-NLS-N$
		bVideoNormal = new Button(group, SWT.RADIO);
		bVideoNormal.setText(Messages.getString("text.properties.normal")); //$NON-NLS-N$
		bVideoWindow = new Button(group, SWT.RADIO);
		bVideoWindow.setText(Messages.getString("text.properties.window")); //$NON-NLS-N$
		// Runs only after every widget exists, because loadData dereferences each spinner and
		// radio field.
		loadData();
		return cEnvProps;
	}

	private void loadData() {
		VideoCoordinate c = props.getCoordinate();
		EnvironmentVideoScope s = props.getVideoScope();
		sRowIni.setSelection(c.getRowIni());
		sNumOfRows.setSelection(c.getNumOfRows());
		sColIni.setSelection(c.getColIni());
		sNumOfCols.setSelection(c.getNumOfCols());
		// Any type other than ABSOLUTE, null included, selects the relative radio.
		if (c.getRowIniType() == VideoCoordinateType.ABSOLUTE) {
			bRowAbs.setSelection(true);
			bRowRel.setSelection(false);
		} else {
			bRowAbs.setSelection(false);
			bRowRel.setSelection(true);
		}
		if (c.getColIniType() == VideoCoordinateType.ABSOLUTE) {
			bColAbs.setSelection(true);
			bColRel.setSelection(false);
		} else {
			bColAbs.setSelection(false);
			bColRel.setSelection(true);
		}
		// Any scope other than BOTH or NORMAL, null included, shows as Window.
		if (s == EnvironmentVideoScope.BOTH) {
			bVideoBoth.setSelection(true);
			bVideoNormal.setSelection(false);
			bVideoWindow.setSelection(false);
		} else if (s == EnvironmentVideoScope.NORMAL) {
			bVideoBoth.setSelection(false);
			bVideoNormal.setSelection(true);
			bVideoWindow.setSelection(false);
		} else {
			bVideoBoth.setSelection(false);
			bVideoNormal.setSelection(false);
			bVideoWindow.setSelection(true);
		}
	}

	public void saveData() throws Exception {
		VideoCoordinate c = props.getCoordinate();
		c.setRowIni(sRowIni.getSelection());
		c.setNumOfRows(sNumOfRows.getSelection());
		c.setColIni(sColIni.getSelection());
		c.setNumOfCols(sNumOfCols.getSelection());
		// A relative row choice is always saved as BOTTOM_RELATIVE, so any non-ABSOLUTE type
		// loaded earlier comes back as BOTTOM_RELATIVE.
		if (bRowAbs.getSelection()) {
			c.setRowIniType(VideoCoordinateType.ABSOLUTE);
		} else {
			c.setRowIniType(VideoCoordinateType.BOTTOM_RELATIVE);
		}
		// A relative column choice is always saved as RIGHT_RELATIVE.
		if (bColAbs.getSelection()) {
			c.setColIniType(VideoCoordinateType.ABSOLUTE);
		} else {
			c.setColIniType(VideoCoordinateType.RIGHT_RELATIVE);
		}
		// If neither Both nor Normal is selected, the scope falls through to WINDOW.
		if (bVideoBoth.getSelection()) {
			props.setVideoScope(EnvironmentVideoScope.BOTH);
		} else if (bVideoNormal.getSelection()) {
			props.setVideoScope(EnvironmentVideoScope.NORMAL);
		} else {
			props.setVideoScope(EnvironmentVideoScope.WINDOW);
		}
	}

	/**
	 * Can be called before getUI or more than once: the null and isDisposed checks skip the
	 * dispose, and any exception is swallowed.
	 */
	public void disposeUI() {
		try {
			if ((cEnvProps != null) && !cEnvProps.isDisposed()) {
				cEnvProps.dispose();
			}
		} catch (Exception e) {
		}
	}

	protected EnvironmentProperty getProps() {
		return props;
	}

}
