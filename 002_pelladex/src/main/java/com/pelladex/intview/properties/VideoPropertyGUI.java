/*
 * An SWT editor panel for an array of VideoProperty entries, one entry shown at a time. getUI
 * builds a four-column grid: a read-only combo listing each entry's description, then rows of
 * checkboxes, colour swatches, chooser buttons, an image path field and a font sample. Picking a
 * combo item first writes the widgets back into the entry that was on screen, tracked by
 * loadedIndex, through saveData. loadData then copies the newly picked entry into the widgets and
 * enables only the rows that apply to its attribute type. The working colours and font are fields
 * shared by the chooser listeners, loadData and saveData, and an entry keeps a colour or font only
 * while its checkbox is ticked.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.VideoAttributeType;

import java.io.File;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Listens only to the combo itself; every other widget gets its own anonymous listener inside
 * getUI.
 */
public class VideoPropertyGUI implements SelectionListener, VideoGUI {
	// modules and/or services
	private VideoProperty[] props = null;

	// UI elements
	private Combo combo = null;
	private Button bBckEnabled = null;
	private Canvas bBckExample = null;
	private Button bBckChoice = null;

	private Button bGrtEnabled = null;
	private Canvas bGrtExample = null;
	private Button bGrtChoice = null;

	private Button bFrgEnabled = null;
	private Button bFixedLayout = null;
	private Button bStatsPan = null;
	private Canvas bFrgExample = null;
	private Canvas cVideoProps = null;
	private Button bFrgChoice = null;

	private Button bFontEnabled = null;
	private Label bFontExample = null;
	private Button bFontChoice = null;

	private Button bVisible = null;
	private Button bEnabled = null;
	private Button bPosition = null;
	private Button bBorder = null;

	// colors and fonts
	private Color bckCol = null;
	/**
	 * Like bckCol, these hold the working colour: loadData fills them from the entry and the
	 * colour dialogs replace them, but saveData passes them on only when the matching checkbox is
	 * ticked.
	 */
	private Color grtCol = null;
	private Color frgCol = null;

	/**
	 * Holds either a class path resource name or a file path; the image itself is loaded only in
	 * saveData.
	 */
	private Text tBkgImg = null;
	private Button bImgChoice = null;

	/**
	 * Working font, also used to preselect the font dialog so it opens on the current choice.
	 */
	private Font txtFont = null;

	// index of the entry whose values are currently shown in the widgets
	private int loadedIndex = -1;

	/**
	 * Constructor
	 * 
	 * @param pros video properties to edit
	 */
	public VideoPropertyGUI(VideoProperty[] pros) {
		// The array reference is kept rather than copied, so changes made by saveData show up in
		// the caller's array.
		props = pros;
	}

	/**
	 * Builds UI
	 */
	public Composite getUI(Composite parent) {
		// This canvas is the parent of every widget here; its shell also parents all dialogs and
		// supplies the default background and font used for unset values.
		cVideoProps = new Canvas(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		cVideoProps.setLayoutData(gd);
		GridLayout layout = new GridLayout(4, false);
		cVideoProps.setLayout(layout);

		Label l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.props"));
		// Descriptions are built in props order, which is what lets loadData and saveData use
		// combo indexes directly as props indexes.
		String[] des = new String[props.length];
		for (int i = 0; i < props.length; i++) {
			des[i] = VideoAttributeType
					.getPropertyDescription(props[i].getAttributeType());
		}
		combo = new Combo(cVideoProps, SWT.READ_ONLY);
		combo.setItems(des);
		combo.addSelectionListener(this);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		gd.grabExcessHorizontalSpace = true;
		combo.setLayoutData(gd);

		// background color
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.bkcolor"));
		bBckEnabled = new Button(cVideoProps, SWT.CHECK);
		// Toggles only the swatch and chooser button; bckCol is left as it is, so unticking and
		// reticking keeps the last colour, and saveData alone decides whether it is stored.
		bBckEnabled.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean b = bBckEnabled.getSelection();
				bBckExample.setEnabled(b);
				bBckChoice.setEnabled(b);
			}
		});
		bBckExample = new Canvas(cVideoProps, SWT.NONE);
		gd = new GridData();
		gd.widthHint = 30;
		gd.heightHint = 30;
		bBckExample.setLayoutData(gd);
		bBckChoice = new Button(cVideoProps, SWT.PUSH);
		bBckChoice.setText(Messages.getString("text.properties.colorchoice"));
		bBckChoice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bBckChoice.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// open returns null on cancel, in which case the current colour and swatch stay
				// unchanged.
				ColorDialog cd = new ColorDialog(cVideoProps.getShell());
				RGB col = cd.open();
				if (col != null) {
					bckCol = new Color(cVideoProps.getShell().getDisplay(), col);
					bBckExample.setBackground(bckCol);
				}
			}
		});

		// gradient color
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.colgradient"));
		bGrtEnabled = new Button(cVideoProps, SWT.CHECK);
		// Same pattern as the background row, for the gradient colour.
		bGrtEnabled.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean b = bGrtEnabled.getSelection();
				bGrtExample.setEnabled(b);
				bGrtChoice.setEnabled(b);
			}
		});
		bGrtExample = new Canvas(cVideoProps, SWT.NONE);
		gd = new GridData();
		gd.widthHint = 30;
		gd.heightHint = 30;
		bGrtExample.setLayoutData(gd);
		bGrtChoice = new Button(cVideoProps, SWT.PUSH);
		bGrtChoice.setText(Messages.getString("text.properties.colorchoice"));
		bGrtChoice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bGrtChoice.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cd = new ColorDialog(cVideoProps.getShell());
				RGB col = cd.open();
				if (col != null) {
					grtCol = new Color(cVideoProps.getShell().getDisplay(), col);
					bGrtExample.setBackground(grtCol);
				}
			}
		});

		// foreground color
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.txtcolor"));
		bFrgEnabled = new Button(cVideoProps, SWT.CHECK);
		// Same pattern as the background row, for the text colour.
		bFrgEnabled.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean b = bFrgEnabled.getSelection();
				bFrgExample.setEnabled(b);
				bFrgChoice.setEnabled(b);
			}
		});
		bFrgExample = new Canvas(cVideoProps, SWT.NONE);
		gd = new GridData();
		gd.widthHint = 30;
		gd.heightHint = 30;
		bFrgExample.setLayoutData(gd);
		bFrgChoice = new Button(cVideoProps, SWT.PUSH);
		bFrgChoice.setText(Messages.getString("text.properties.colorchoice"));
		bFrgChoice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bFrgChoice.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cd = new ColorDialog(cVideoProps.getShell());
				RGB col = cd.open();
				if (col != null) {
					frgCol = new Color(cVideoProps.getShell().getDisplay(), col);
					bFrgExample.setBackground(frgCol);
				}
			}
		});

		// background image
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.bkimage"));
		tBkgImg = new Text(cVideoProps, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		tBkgImg.setLayoutData(gd);

		bImgChoice = new Button(cVideoProps, SWT.PUSH);
		bImgChoice.setText(Messages.getString("text.properties.imgchoice"));
		bImgChoice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bImgChoice.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the path text is updated here; no image is read until saveData resolves the
				// path.
				FileDialog cd = new FileDialog(cVideoProps.getShell(), SWT.OPEN);				
				String img = cd.open();
				if (img != null) {
					tBkgImg.setText(img);
				}
			}
		});

		// font
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.txtfont"));
		bFontEnabled = new Button(cVideoProps, SWT.CHECK);
		bFontEnabled.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean b = bFontEnabled.getSelection();
				bFontExample.setEnabled(b);
				bFontChoice.setEnabled(b);
			}
		});
		bFontExample = new Label(cVideoProps, SWT.NONE);
		bFontExample.setText(Messages.getString("text.properties.exampletxt"));
		gd = new GridData();
		gd.widthHint = 100;
		gd.heightHint = 30;
		gd.verticalAlignment = SWT.END;
		bFontExample.setLayoutData(gd);
		bFontChoice = new Button(cVideoProps, SWT.PUSH);
		bFontChoice.setText(Messages.getString("text.properties.txtchoice"));
		bFontChoice.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bFontChoice.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// On confirm, txtFont and the sample label each receive the result of their own
				// VideoBuilder.getFont call on the chosen FontData.
				FontDialog fd = new FontDialog(cVideoProps.getShell());
				if (txtFont != null) {
					fd.setFontList(txtFont.getFontData());
				}
				FontData fontD = fd.open();
				if (fontD != null) {
					txtFont = VideoBuilder.getFont(cVideoProps.getShell()
							.getDisplay(), fontD);
					bFontExample.setFont(VideoBuilder
							.getFont(cVideoProps.getShell().getDisplay(), fontD));
				}
			}
		});

		// visibility
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.visiblefld"));
		bVisible = new Button(cVideoProps, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		bVisible.setLayoutData(gd);

		// enability
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.enabledfld"));
		bEnabled = new Button(cVideoProps, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		bEnabled.setLayoutData(gd);

		// position
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.cursorpos"));
		bPosition = new Button(cVideoProps, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		bPosition.setLayoutData(gd);

		// border
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.borderfld"));
		bBorder = new Button(cVideoProps, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		bBorder.setLayoutData(gd);

		// fixed layout
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.txtrsz"));
		bFixedLayout = new Button(cVideoProps, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		bFixedLayout.setLayoutData(gd);

		// stats panel
		l = new Label(cVideoProps, SWT.NONE);
		l.setText(Messages.getString("text.properties.txtstatpan"));
		bStatsPan = new Button(cVideoProps, SWT.CHECK);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		bStatsPan.setLayoutData(gd);

		// Every editing row starts disabled because no entry is loaded yet; loadData enables rows
		// according to the selected entry's type.
		bBckEnabled.setEnabled(false);
		bBckExample.setEnabled(false);
		bBckChoice.setEnabled(false);

		bGrtEnabled.setEnabled(false);
		bGrtExample.setEnabled(false);
		bGrtChoice.setEnabled(false);

		bFrgEnabled.setEnabled(false);
		bFrgExample.setEnabled(false);
		bFrgChoice.setEnabled(false);

		bFontEnabled.setEnabled(false);
		bFontExample.setEnabled(false);
		bFontChoice.setEnabled(false);

		bVisible.setEnabled(false);
		bEnabled.setEnabled(false);
		bPosition.setEnabled(false);
		bBorder.setEnabled(false);

		tBkgImg.setEnabled(false);
		bImgChoice.setEnabled(false);

		bFixedLayout.setEnabled(false);

		bStatsPan.setEnabled(false);
		return cVideoProps;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Save and load sit in separate try blocks, so a failed save, such as an unreadable image
		// path, still lets the new selection load; each failure opens its own error dialog.
		try {
			saveData();
		} catch (Exception ex) {
			showErrMsgBox(ex);
		}
		try {
			loadData();
		} catch (Exception ex) {
			showErrMsgBox(ex);
		}
	}

	private void loadData() {
		// -1 means nothing is selected; the widgets and loadedIndex are then left as they were.
		int index = combo.getSelectionIndex();
		if (index < 0) {
			return;
		}
		// Recorded before the widgets are filled, so the next saveData writes back into this entry
		// and not into whatever the combo shows by then.
		loadedIndex = index;
		bckCol = props[index].getBackgroundColor();
		frgCol = props[index].getForegroundColor();
		grtCol = props[index].getGradientColor();
		txtFont = props[index].getTextFont();

		bVisible.setSelection(props[index].isVisible());
		bEnabled.setSelection(props[index].isEnabled());
		bPosition.setSelection(props[index].isPosition());
		bBorder.setSelection(props[index].isBorder());

		bFixedLayout.setSelection(props[index].isFixedLayout());
		bStatsPan.setSelection(props[index].isStatsPanel());

		// A null value from the entry means unset, so each checkbox is ticked exactly when the
		// entry has a value.
		bBckEnabled.setSelection(bckCol != null);
		bGrtEnabled.setSelection(grtCol != null);
		bFrgEnabled.setSelection(frgCol != null);
		bFontEnabled.setSelection(txtFont != null);

		String s = props[index].getBackgroundImageUrl();
		tBkgImg.setText((s != null) ? s : "");

		// The gradient checkbox is left out here; whether it is enabled depends on the attribute
		// type below.
		bBckEnabled.setEnabled(true);
		bFrgEnabled.setEnabled(true);
		bFontEnabled.setEnabled(true);

		// When the colour is unset, the swatch falls back to the shell background so no stale
		// colour from the previous entry remains.
		if (bckCol != null) {
			bBckExample.setEnabled(true);
			bBckExample.setBackground(bckCol);
			bBckChoice.setEnabled(true);
		} else {
			bBckExample.setEnabled(false);
			bBckExample.setBackground(cVideoProps.getShell().getBackground());
			bBckChoice.setEnabled(false);
		}
		if (grtCol != null) {
			bGrtExample.setEnabled(true);
			bGrtExample.setBackground(grtCol);
			bGrtChoice.setEnabled(true);
		} else {
			bGrtExample.setEnabled(false);
			bGrtExample.setBackground(cVideoProps.getShell().getBackground());
			bGrtChoice.setEnabled(false);
		}
		if (frgCol != null) {
			bFrgExample.setEnabled(true);
			bFrgExample.setBackground(frgCol);
			bFrgChoice.setEnabled(true);
		} else {
			bFrgExample.setEnabled(false);
			bFrgExample.setBackground(cVideoProps.getShell().getBackground());
			bFrgChoice.setEnabled(false);
		}
		if (txtFont != null) {
			bFontExample.setEnabled(true);
			bFontExample.setFont(txtFont);
			bFontChoice.setEnabled(true);
		} else {
			bFontExample.setEnabled(false);
			bFontExample.setFont(cVideoProps.getShell().getFont());
			bFontChoice.setEnabled(false);
		}

		// Three cases by type: ordinary types get the visible, enabled, position and border boxes;
		// RECORD_DEFAULT gets gradient, background image, fixed layout and stats panel;
		// BUTTON_DEFAULT gets only the border box.
		if ((props[index].getAttributeType() != VideoAttributeType.RECORD_DEFAULT)
				&& (props[index].getAttributeType() != VideoAttributeType.BUTTON_DEFAULT)) {
			bEnabled.setEnabled(true);
			bVisible.setEnabled(true);
			bPosition.setEnabled(true);
			bBorder.setEnabled(true);

			bGrtEnabled.setEnabled(false);

			tBkgImg.setEnabled(false);
			bImgChoice.setEnabled(false);

			bFixedLayout.setEnabled(false);
			bStatsPan.setEnabled(false);
		} else if (props[index].getAttributeType() == VideoAttributeType.RECORD_DEFAULT) {
			bEnabled.setEnabled(false);
			bVisible.setEnabled(false);
			bPosition.setEnabled(false);
			bBorder.setEnabled(false);

			bGrtEnabled.setEnabled(true);

			tBkgImg.setEnabled(true);
			bImgChoice.setEnabled(true);

			bFixedLayout.setEnabled(true);
			bStatsPan.setEnabled(true);
		} else {
			bEnabled.setEnabled(false);
			bVisible.setEnabled(false);
			bPosition.setEnabled(false);
			// Only BUTTON_DEFAULT reaches this branch, so the comparison is true and the border
			// box is enabled.
			bBorder.setEnabled((props[index].getAttributeType() == VideoAttributeType.BUTTON_DEFAULT));

			bGrtEnabled.setEnabled(false);

			tBkgImg.setEnabled(false);
			bImgChoice.setEnabled(false);

			bFixedLayout.setEnabled(false);

			bStatsPan.setEnabled(false);
		}
	}

	/**
	 * Saves video property data
	 * 
	 * @throws Exception
	 */
	public void saveData() throws Exception {
		// loadedIndex is used instead of the combo selection because widgetSelected calls this
		// after the combo has already changed. Example: with entry 0 shown and item 2 picked, the
		// combo index is 2 but loadedIndex is still 0, so the on-screen values go back into entry
		// 0. Returns at once if no entry has been loaded yet.
		int index = loadedIndex;
		if (index < 0) {
			return;
		}
		Color c = null;
		// An unticked checkbox stores null, whatever colour the swatch last showed.
		if (bBckEnabled.getSelection()) {
			c = bckCol;
		}
		props[index].setBackgroundColor(c);

		c = null;
		if (bGrtEnabled.getSelection()) {
			c = grtCol;
		}
		props[index].setGradientColor(c);

		c = null;
		if (bFrgEnabled.getSelection()) {
			c = frgCol;
		}
		props[index].setForegroundColor(c);

		Font t = null;
		if (bFontEnabled.getSelection()) {
			t = txtFont;
		}
		props[index].setTextFont(t);

		// Disabled checkboxes are saved too; they still hold the values loadData read from the
		// entry, so those values go back unchanged.
		props[index].setEnabled(bEnabled.getSelection());
		props[index].setVisible(bVisible.getSelection());
		props[index].setPosition(bPosition.getSelection());
		props[index].setBorder(bBorder.getSelection());

		props[index].setFixedLayout(bFixedLayout.getSelection());
		props[index].setStatsPanel(bStatsPan.getSelection());

		// The text is stored even when empty; the image is then derived from it again on every
		// save.
		props[index].setBackgroundImageUrl(tBkgImg.getText());
		Image img = null;
		// An empty path gives a null image. Otherwise the path is first looked up as a system
		// class path resource, for example "bg.png" at the class path root, and only when that
		// fails is it treated as a file path and turned into a file URL. A malformed URL throws
		// out of this method and reaches the error dialog in widgetSelected.
		if (!props[index].getBackgroundImageUrl().isEmpty()) {
			URL url = ClassLoader.getSystemResource(props[index]
					.getBackgroundImageUrl());
			if (url == null) {
				url = new File(props[index].getBackgroundImageUrl()).toURI().toURL();
			}
			if (url != null) {
				img = VideoBuilder.loadImage(cVideoProps.getShell()
						.getDisplay(), url, props[index].getBackgroundImageUrl());
			}
		}
		// The entry's image is always replaced, with null when no path is set.
		props[index].setBackgroundImage(img);
	}

	/**
	 * Shows an error message
	 * 
	 * @param exc
	 */
	private void showErrMsgBox(Exception exc) {
		// The dialog is parented to the panel's shell, so getUI must have run before any error can
		// be shown.
		IntViewErrorMessage iwem = new IntViewErrorMessage(
				cVideoProps.getShell());
		iwem.open(exc);
	}

	@Override
	public void disposeUI() {
		// Disposing the canvas also disposes every widget built on it; the isDisposed check makes
		// a second call do nothing, and any exception during disposal is ignored.
		try {
			if ((cVideoProps != null) && !cVideoProps.isDisposed()) {
				cVideoProps.dispose();
			}
		} catch (Exception e) {
		}
	}
}
