/*
 * Builds a tab page in the query window's tabbed pane for editing a query's chart and join
 * options: a title, two axis titles, a left-join checkbox and five graph-type radio buttons, all
 * placed by absolute coordinates. The controls take their starting values from one IDBOptions
 * object fetched in the constructor. The listeners attached at the end write each user change
 * straight back into that same object through the page's package-private widget fields.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBOptions;
import com.pelladex.query.business.IDBQuery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OptionsSWTUI extends Composite
{
	Text			titleText			= null;
	Text			xAxisTitleText		= null;
	Text			yAxisTitleText		= null;
	Button			leftJoinButton		= null;
	Button			barButton			= null;
	Button			pieButton			= null;
	Button			areaButton			= null;
	Button			lineButton			= null;
	Button			pointButton			= null;
	/**
	 * Every listener of this page shares this object, so all edits land here rather than being
	 * held in the widgets.
	 */
	IDBOptions		options				= null;
	
	public OptionsSWTUI(IDBQuery idbQuery, QuerySWTUI querySwtUI)
	{
		super(querySwtUI.getTabbedPane(), SWT.NONE);
		// Must be set before buildControls, which reads the starting values from it and passes
		// this page to listeners that write into it.
		options = idbQuery.getQueryOptions();
		buildControls();
	}

	private void buildControls()
	{
		// With no layout manager each control appears only at the bounds set on it, and a control
		// left without setBounds has zero size.
		setLayout(null);
		
		Label label = null;
		
		label = new Label(this, SWT.NONE);
		label.setText("Titolo");
		label.setBounds(50, 10, 60, 20);
		
		label = new Label(this, SWT.NONE);
		label.setText("Inserire $DATE$ per indicare la data di esecuzione");
		label.setBounds(120, 30, 400, 20);
		
		label = new Label(this, SWT.NONE);
		label.setText("Tipo di grafico:");
		label.setBounds(50, 90,400, 20);
		
		label = new Label(this, SWT.NONE);
		label.setText("Tit. asse X");
		label.setBounds(50, 270, 60, 20);
		
		label = new Label(this, SWT.NONE);
		label.setText("Tit. asse Y");
		label.setBounds(50, 300, 60, 20);
		
		titleText = new Text(this, SWT.NONE);
		titleText.setText(options.getTitle());
		titleText.setBounds(120, 10, 300, 20);
		
		xAxisTitleText = new Text(this, SWT.NONE);
		xAxisTitleText.setText(options.getAsseXTit());
		
		yAxisTitleText = new Text(this, SWT.NONE);
		yAxisTitleText.setText(options.getAsseYTit());
		
		titleText.setBounds(120, 10, 300, 20);
		xAxisTitleText.setBounds(120, 270, 300, 20);
		yAxisTitleText.setBounds(120, 300, 300, 20);
		
		leftJoinButton = new Button(this, SWT.CHECK);
		leftJoinButton.setText("Includere tutti i record del file principale");
		leftJoinButton.setSelection(options.isLeftJoin());
		leftJoinButton.setBounds(50, 60, 500, 20);
		
		barButton = new Button(this, SWT.RADIO);
		barButton.setText("Grafico a barre");

		pieButton = new Button(this, SWT.RADIO);
		pieButton.setText("Grafico a torta");
		

		areaButton = new Button(this, SWT.RADIO);
		areaButton.setText("Grafico ad area");
		// Disabled, so the user cannot pick the area type, yet it still starts selected when the
		// stored type is 3.
		areaButton.setEnabled(false);
		
		lineButton = new Button(this, SWT.RADIO);
		lineButton.setText("Grafico a linee");
		
		pointButton = new Button(this, SWT.RADIO);
		pointButton.setText("Grafico a punti");
	
		// 1 = barre, 2 = torta, 3 = area, 4 = linee, 5 = punti
		switch (options.getGraphType()) {
			// A stored type outside 1 to 5 matches no case and leaves every radio unselected.
			case 1:
				barButton.setSelection(true);
				break;
			case 3:
				areaButton.setSelection(true);
				break;
			case 2:
				pieButton.setSelection(true);
				break;
			case 4:
				lineButton.setSelection(true);
				break;
			case 5:
				pointButton.setSelection(true);
				break;
		}	
		
		barButton.setBounds(50, 120, 500, 20);
		pieButton.setBounds(50, 150, 500, 20);
		areaButton.setBounds(50, 180, 500, 20);
		lineButton.setBounds(50, 210, 500, 20);
		pointButton.setBounds(50, 240, 500, 20);
		
		// One handler serves all five radios, with this page as the parent it scans. A click on
		// pieButton stores type 2, then every radio child of this page is cleared and the clicked
		// one is reselected.
		ActionHandler handler = new ActionHandler(this, this);
		barButton.addListener(SWT.Selection, handler);
		pieButton.addListener(SWT.Selection, handler);
		areaButton.addListener(SWT.Selection, handler);
		lineButton.addListener(SWT.Selection, handler);
		pointButton.addListener(SWT.Selection, handler);
		
		// Copies a field's text into the options on each key release, so the options follow the
		// typing one released key at a time.
		KeyHandler keyHandler = new KeyHandler(this);
		titleText.addKeyListener(keyHandler);
		xAxisTitleText.addKeyListener(keyHandler);
		yAxisTitleText.addKeyListener(keyHandler);
		
		leftJoinButton.addListener(SWT.Selection, new ChangeHandler(this));

	}
	
	/**
	 * Disposes the page at garbage collection if it was not disposed earlier.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (!isDisposed())
			dispose();
		super.finalize();
	}

};
