/*
 * Builds an SWT panel that edits an array of VideoProperty entries one at a time and writes the
 * edits back into that same array. getUI must run first: it creates every control, all disabled
 * except the entry combo, and registers this object as the combo's listener. Choosing an entry in
 * the combo makes widgetSelected save the entry shown until then through saveData, record the new
 * index in shownPos, load the new entry's values into the controls and enable the controls that
 * suit its attribute type. The color and font fields hold what the dialogs last picked, and
 * saveData stores them only while their check box is ticked. disposeUI tears the panel down.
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
 * Graphical interface for setting video properties.
 * 
 */
public class VideoPropertyGUI implements VideoGUI, SelectionListener {

	/**
	 * list of properties
	 */
	private VideoProperty[] properties = null;

	/**
	 * combo for selection of property of video
	 */
	private Combo propertyCombo = null;

	/**
	 * index of the entry whose values the controls show
	 */
	private int shownPos = -1;

	/**
	 * button for selection of background color of video
	 */
	Button backgroundColorButton = null;

	/**
	 * field for background color of video
	 */
	Canvas backgroundColorCanvas = null;

	/**
	 * button for selection of background color of video
	 */
	Button backgroundChoiceButton = null;

	/**
	 * button for selection of gradient color of video
	 */
	Button gradientButton = null;

	/**
	 * field for gradient color of video
	 */
	Canvas gradientCanvas = null;

	/**
	 * button for selection of gradient color of video
	 */
	Button gradientChoiceButton = null;

	/**
	 * button for selection of foreground color of video
	 */
	Button foregroundColorButton = null;

	/**
	 * field for foreground color of video
	 */
	Canvas foregroundCanvas = null;

	/**
	 * container of GUI
	 */
	Canvas container = null;

	/**
	 * button for selection of foreground color of video
	 */
	Button foregroundChoiceButton = null;

	/**
	 * button for choice of font of video
	 */
	Button fontButton = null;

	/**
	 * label for text of video
	 */
	Label exampleLabel = null;

	/**
	 * button for choice of font of video
	 */
	Button fontChoiceButton = null;

	/**
	 * button for choice of visibility field
	 */
	private Button visibleButton = null;

	/**
	 * button for choice of enable field
	 */
	private Button enabledButton = null;

	/**
	 * button for choice of cursor position field
	 */
	private Button cursorPositionButton = null;

	/**
	 * button for selection of border of video
	 */
	private Button borderButton = null;

	/**
	 * background color of video
	 */
	Color backgroundColor = null;

	/**
	 * gradient color of video
	 */
	Color gradientColor = null;

	/**
	 * foreground color of video
	 */
	Color foregroundColor = null;

	/**
	 * textfield for background image
	 */
	Text backgroundImageText = null;

	/**
	 * button for image choice
	 */
	private Button imageChoiceButton = null;

	/**
	 * text font of video
	 */
	Font textFont = null;

	/**
	 * constructor for VideoPropertyGUI class
	 * 
	 * @param properties
	 *            list of properties
	 */
	public VideoPropertyGUI(VideoProperty[] properties) {
		// Keeps the caller's array itself rather than a copy, so the edits saveData makes show up
		// in the array the caller passed.
		this.properties = properties;
	}

	/**
	 * creates GUI for setting video properties
	 * 
	 * @param parent
	 *            parent composite for GUI
	 * @return container composite for GUI
	 */
	@Override
	public Composite getUI(Composite parent) {
		// create the canvas
		container = new Canvas(parent, SWT.NONE);

		// create grid data for layout purposes
		GridData gridData = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(gridData);

		// create new grid layout for a 4-columns layout
		GridLayout gridLayout = new GridLayout(4, false);
		// Every row fills exactly four cells: a label plus controls whose spans add up to three,
		// so rows never run into each other.
		container.setLayout(gridLayout);

		Label propertyLabel = new Label(container, SWT.NONE);
		propertyLabel.setText(Messages.getString("text.properties.props"));

		// Combo item i describes properties[i]; widgetSelected and saveData rely on this to use
		// the combo index directly as the array index. An empty array leaves the combo empty, so
		// no entry can be picked and nothing is ever saved.
		String[] items = new String[properties.length];
		for (int i = 0; i < properties.length; i++) {
			items[i] = VideoAttributeType.getPropertyDescription(properties[i].getAttributeType());
		}

		// create the combo list for properties
		propertyCombo = new Combo(container, SWT.READ_ONLY);
		propertyCombo.setItems(items);
		// This object handles the combo's selection, see widgetSelected.
		propertyCombo.addSelectionListener(this);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		// The combo takes the other three columns of the first row.
		gridData.horizontalSpan = 3;
		gridData.grabExcessHorizontalSpace = true;
		propertyCombo.setLayoutData(gridData);

		Label backgroundColorLabel = new Label(container, SWT.NONE);
		backgroundColorLabel.setText(Messages.getString("text.properties.bkcolor"));
		// The check box decides whether the entry has a background color at all. Ticking it only
		// unlocks the swatch and chooser, and saveData stores backgroundColor only while it is
		// ticked.
		backgroundColorButton = new Button(container, SWT.CHECK);
		backgroundColorButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unticking keeps backgroundColor in the field, so ticking again restores the last
				// picked color without reopening the dialog.
				boolean selected = backgroundColorButton.getSelection();
				backgroundColorCanvas.setEnabled(selected);
				backgroundChoiceButton.setEnabled(selected);
			}
		});
		backgroundColorCanvas = new Canvas(container, SWT.NONE);
		gridData = new GridData();
		// A fixed 30 by 30 swatch that shows the chosen color as its background.
		gridData.widthHint = 30;
		gridData.heightHint = 30;
		backgroundColorCanvas.setLayoutData(gridData);
		backgroundChoiceButton = new Button(container, SWT.PUSH);
		backgroundChoiceButton.setText(Messages.getString("text.properties.colorchoice"));
		backgroundChoiceButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		backgroundChoiceButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cs = new ColorDialog(container.getShell());
				// open returns null when the dialog is cancelled, which leaves the field and
				// swatch as they were.
				RGB rgb = cs.open();
				if (rgb != null) {
					// A pick only updates the field and swatch; the entry itself changes when
					// saveData runs.
					backgroundColor = new Color(container.getShell().getDisplay(), rgb);
					backgroundColorCanvas.setBackground(backgroundColor);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label gradientColorLabel = new Label(container, SWT.NONE);
		gradientColorLabel.setText(Messages.getString("text.properties.colgradient"));
		// The gradient row works like the background row; widgetSelected unlocks its check box
		// only for RECORD_DEFAULT entries.
		gradientButton = new Button(container, SWT.CHECK);
		gradientButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = gradientButton.getSelection();
				gradientCanvas.setEnabled(selected);
				gradientChoiceButton.setEnabled(selected);
			}
		});
		gradientCanvas = new Canvas(container, SWT.NONE);
		gridData = new GridData();
		gridData.widthHint = 30;
		gridData.heightHint = 30;
		gradientCanvas.setLayoutData(gridData);
		gradientChoiceButton = new Button(container, SWT.PUSH);
		gradientChoiceButton.setText(Messages.getString("text.properties.colorchoice"));
		gradientChoiceButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		gradientChoiceButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cs = new ColorDialog(container.getShell());
				RGB rgb = cs.open();
				if (rgb != null) {
					gradientColor = new Color(container.getShell().getDisplay(), rgb);
					gradientCanvas.setBackground(gradientColor);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label foregroundColorLabel = new Label(container, SWT.NONE);
		foregroundColorLabel.setText(Messages.getString("text.properties.txtcolor"));
		// The text color row follows the same pattern as the background row and is stored through
		// setForegroundColor.
		foregroundColorButton = new Button(container, SWT.CHECK);
		foregroundColorButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = foregroundColorButton.getSelection();
				foregroundCanvas.setEnabled(selected);
				foregroundChoiceButton.setEnabled(selected);
			}
		});
		foregroundCanvas = new Canvas(container, SWT.NONE);
		gridData = new GridData();
		gridData.widthHint = 30;
		gridData.heightHint = 30;
		foregroundCanvas.setLayoutData(gridData);
		foregroundChoiceButton = new Button(container, SWT.PUSH);
		foregroundChoiceButton.setText(Messages.getString("text.properties.colorchoice"));
		foregroundChoiceButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		foregroundChoiceButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cs = new ColorDialog(container.getShell());
				RGB rgb = cs.open();
				if (rgb != null) {
					foregroundColor = new Color(container.getShell().getDisplay(), rgb);
					foregroundCanvas.setBackground(foregroundColor);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label backgroundImageLabel = new Label(container, SWT.NONE);
		backgroundImageLabel.setText(Messages.getString("text.properties.bkimage"));
		// The image path is free text; the chooser only fills it in. Whatever the field holds is
		// looked up and loaded by saveData.
		backgroundImageText = new Text(container, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		// The text spans two columns so that label, text and button fill the four.
		gridData.horizontalSpan = 2;
		backgroundImageText.setLayoutData(gridData);
		imageChoiceButton = new Button(container, SWT.PUSH);
		imageChoiceButton.setText(Messages.getString("text.properties.imgchoice"));
		imageChoiceButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		imageChoiceButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(container.getShell(), SWT.OPEN);
				// A cancelled dialog returns null and keeps the current path.
				String path = dialog.open();
				if (path != null) {
					backgroundImageText.setText(path);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label fontLabel = new Label(container, SWT.NONE);
		fontLabel.setText(Messages.getString("text.properties.txtfont"));
		// The font check box gates exampleLabel and the chooser the same way the color check boxes
		// gate their swatch.
		fontButton = new Button(container, SWT.CHECK);
		fontButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = fontButton.getSelection();
				exampleLabel.setEnabled(selected);
				fontChoiceButton.setEnabled(selected);
			}
		});
		// Sample text that previews the chosen font; its disabled look marks that no font is set.
		exampleLabel = new Label(container, SWT.NONE);
		exampleLabel.setText(Messages.getString("text.properties.exampletxt"));
		gridData = new GridData();
		gridData.widthHint = 100;
		gridData.heightHint = 30;
		gridData.verticalAlignment = SWT.END;
		exampleLabel.setLayoutData(gridData);
		fontChoiceButton = new Button(container, SWT.PUSH);
		fontChoiceButton.setText(Messages.getString("text.properties.txtchoice"));
		fontChoiceButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fontChoiceButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FontDialog fd = new FontDialog(container.getShell());
				FontData fontData = fd.open();
				if (fontData != null) {
					// textFont is what saveData stores; the sample label gets its own getFont call
					// built from the same FontData.
					textFont = VideoBuilder.getFont(container.getShell().getDisplay(), fontData);
					exampleLabel.setFont(VideoBuilder.getFont(container.getShell().getDisplay(), fontData));
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label visibleLabel = new Label(container, SWT.NONE);
		visibleLabel.setText(Messages.getString("text.properties.visiblefld"));
		// The four flag rows have no gating. Their ticks are read straight by saveData for every
		// entry, including types where widgetSelected leaves them disabled, so those keep the
		// values loaded from the entry.
		visibleButton = new Button(container, SWT.CHECK);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		visibleButton.setLayoutData(gridData);

		Label enabledLabel = new Label(container, SWT.NONE);
		enabledLabel.setText(Messages.getString("text.properties.enabledfld"));
		enabledButton = new Button(container, SWT.CHECK);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		enabledButton.setLayoutData(gridData);

		Label cursorPositionLabel = new Label(container, SWT.NONE);
		cursorPositionLabel.setText(Messages.getString("text.properties.cursorpos"));
		cursorPositionButton = new Button(container, SWT.CHECK);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		cursorPositionButton.setLayoutData(gridData);

		Label borderLabel = new Label(container, SWT.NONE);
		borderLabel.setText(Messages.getString("text.properties.borderfld"));
		borderButton = new Button(container, SWT.CHECK);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		borderButton.setLayoutData(gridData);

		// Nothing is editable until an entry is picked, because shownPos is still -1 and saveData
		// would write nothing; widgetSelected then enables the controls that fit the chosen entry.
		backgroundColorButton.setEnabled(false);
		backgroundColorCanvas.setEnabled(false);
		backgroundChoiceButton.setEnabled(false);
		gradientButton.setEnabled(false);
		gradientCanvas.setEnabled(false);
		gradientChoiceButton.setEnabled(false);
		foregroundColorButton.setEnabled(false);
		foregroundCanvas.setEnabled(false);
		foregroundChoiceButton.setEnabled(false);
		fontButton.setEnabled(false);
		exampleLabel.setEnabled(false);
		fontChoiceButton.setEnabled(false);
		visibleButton.setEnabled(false);
		enabledButton.setEnabled(false);
		cursorPositionButton.setEnabled(false);
		borderButton.setEnabled(false);
		backgroundImageText.setEnabled(false);
		imageChoiceButton.setEnabled(false);

		return container;
	}

	/**
	 * method for applying the selection event
	 * 
	 * @param e
	 *            selection event to be handled
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// unused
	}

	/**
	 * handles selection event for a combo field
	 * 
	 * @param e
	 *            selection event for combo field
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		try {

			// getSelectionIndex gives -1 when nothing is selected; returning before saveData keeps
			// shownPos as it is.
			int pos = propertyCombo.getSelectionIndex();
			if (pos < 0) {
				return;
			}
			// The entry shown until now keeps its edits before the chosen one is loaded.
			saveData();
			// shownPos moves only after saveData succeeds. If saveData throws, the catch below
			// shows the error and shownPos still names the old entry, while the combo already
			// shows the new one.
			shownPos = pos;

			// These fields are overwritten with the stored values of the newly chosen entry.
			backgroundColor = properties[pos].getBackgroundColor();
			foregroundColor = properties[pos].getForegroundColor();
			gradientColor = properties[pos].getGradientColor();
			textFont = properties[pos].getTextFont();

			// Flags are copied for every entry type, even ones whose check boxes get disabled
			// below, so a later saveData writes them back unchanged.
			visibleButton.setSelection(properties[pos].isVisible());
			enabledButton.setSelection(properties[pos].isEnabled());
			cursorPositionButton.setSelection(properties[pos].isPosition());
			borderButton.setSelection(properties[pos].isBorder());

			// A null value in the entry means not set and shows as an unticked box. Example: an
			// entry with a background color but no font ticks backgroundColorButton and leaves
			// fontButton clear.
			backgroundColorButton.setSelection(backgroundColor != null);
			gradientButton.setSelection(gradientColor != null);
			foregroundColorButton.setSelection(foregroundColor != null);
			fontButton.setSelection(textFont != null);
			String backgroundImage = properties[pos].getBackgroundImageUrl();
			// A null image path shows as an empty field, which saveData later stores as an empty
			// path with a null image.
			backgroundImageText.setText(backgroundImage != null ? backgroundImage : "");

			// These three rows apply to every entry type, so their check boxes are enabled
			// whenever an entry is shown.
			backgroundColorButton.setEnabled(true);
			foregroundColorButton.setEnabled(true);
			fontButton.setEnabled(true);

			// The swatch and chooser follow the loaded value. An entry without a color gets the
			// shell background, so the previous entry's color does not linger.
			if (backgroundColor != null) {
				backgroundColorCanvas.setEnabled(true);
				backgroundColorCanvas.setBackground(backgroundColor);
				backgroundChoiceButton.setEnabled(true);
			} else {
				backgroundColorCanvas.setEnabled(false);
				backgroundColorCanvas.setBackground(container.getShell().getBackground());
				backgroundChoiceButton.setEnabled(false);
			}
			if (gradientColor != null) {
				gradientCanvas.setEnabled(true);
				gradientCanvas.setBackground(gradientColor);
				gradientChoiceButton.setEnabled(true);
			} else {
				gradientCanvas.setEnabled(false);
				gradientCanvas.setBackground(container.getShell().getBackground());
				gradientChoiceButton.setEnabled(false);
			}
			if (foregroundColor != null) {
				foregroundCanvas.setEnabled(true);
				foregroundCanvas.setBackground(foregroundColor);
				foregroundChoiceButton.setEnabled(true);
			} else {
				foregroundCanvas.setEnabled(false);
				foregroundCanvas.setBackground(container.getShell().getBackground());
				foregroundChoiceButton.setEnabled(false);
			}
			// Without a font the sample falls back to the shell font, which clears the previous
			// entry's preview.
			if (textFont != null) {
				exampleLabel.setEnabled(true);
				exampleLabel.setFont(textFont);
				fontChoiceButton.setEnabled(true);
			} else {
				exampleLabel.setEnabled(false);
				exampleLabel.setFont(container.getShell().getFont());
				fontChoiceButton.setEnabled(false);
			}
			// The attribute type picks which rows are editable. RECORD_DEFAULT locks the four
			// flags but unlocks gradient and background image. BUTTON_DEFAULT locks the flags,
			// gradient and image. Every other type unlocks the flags and locks gradient and image.
			if (properties[pos].getAttributeType() == VideoAttributeType.RECORD_DEFAULT
					|| properties[pos].getAttributeType() == VideoAttributeType.BUTTON_DEFAULT) {
				if (properties[pos].getAttributeType() == VideoAttributeType.RECORD_DEFAULT) {
					enabledButton.setEnabled(false);
					visibleButton.setEnabled(false);
					cursorPositionButton.setEnabled(false);
					borderButton.setEnabled(false);
					gradientButton.setEnabled(true);
					backgroundImageText.setEnabled(true);
					imageChoiceButton.setEnabled(true);
				} else {
					enabledButton.setEnabled(false);
					visibleButton.setEnabled(false);
					cursorPositionButton.setEnabled(false);
					borderButton.setEnabled(false);
					gradientButton.setEnabled(false);
					backgroundImageText.setEnabled(false);
					imageChoiceButton.setEnabled(false);
				}
			} else {
				enabledButton.setEnabled(true);
				visibleButton.setEnabled(true);
				cursorPositionButton.setEnabled(true);
				borderButton.setEnabled(true);
				gradientButton.setEnabled(false);
				backgroundImageText.setEnabled(false);
				imageChoiceButton.setEnabled(false);
			}

		} catch (Exception ex) {
			// Exceptions from loading or from saveData end up in an error dialog instead of
			// reaching the SWT event loop; an Error still propagates.
			showError(ex);
		}
	}

	/**
	 * updates UI according to properties
	 */
	private void updateControls() {

		// Loads the entry selected in the combo into the controls with the same steps as
		// widgetSelected. It neither saves the shown entry nor moves shownPos, so saveData keeps
		// writing to whichever entry shownPos names.
		int pos = propertyCombo.getSelectionIndex();
		if (pos < 0) {
			return;
		}

		backgroundColor = properties[pos].getBackgroundColor();
		foregroundColor = properties[pos].getForegroundColor();
		gradientColor = properties[pos].getGradientColor();
		textFont = properties[pos].getTextFont();

		visibleButton.setSelection(properties[pos].isVisible());
		enabledButton.setSelection(properties[pos].isEnabled());
		cursorPositionButton.setSelection(properties[pos].isPosition());
		borderButton.setSelection(properties[pos].isBorder());

		backgroundColorButton.setSelection(backgroundColor != null);
		gradientButton.setSelection(gradientColor != null);
		foregroundColorButton.setSelection(foregroundColor != null);
		fontButton.setSelection(textFont != null);
		String backgroundImage = properties[pos].getBackgroundImageUrl();
		backgroundImageText.setText(backgroundImage != null ? backgroundImage : "");

		backgroundColorButton.setEnabled(true);
		foregroundColorButton.setEnabled(true);
		fontButton.setEnabled(true);

		if (backgroundColor != null) {
			backgroundColorCanvas.setEnabled(true);
			backgroundColorCanvas.setBackground(backgroundColor);
			backgroundChoiceButton.setEnabled(true);
		} else {
			backgroundColorCanvas.setEnabled(false);
			backgroundColorCanvas.setBackground(container.getShell().getBackground());
			backgroundChoiceButton.setEnabled(false);
		}
		if (gradientColor != null) {
			gradientCanvas.setEnabled(true);
			gradientCanvas.setBackground(gradientColor);
			gradientChoiceButton.setEnabled(true);
		} else {
			gradientCanvas.setEnabled(false);
			gradientCanvas.setBackground(container.getShell().getBackground());
			gradientChoiceButton.setEnabled(false);
		}
		if (foregroundColor != null) {
			foregroundCanvas.setEnabled(true);
			foregroundCanvas.setBackground(foregroundColor);
			foregroundChoiceButton.setEnabled(true);
		} else {
			foregroundCanvas.setEnabled(false);
			foregroundCanvas.setBackground(container.getShell().getBackground());
			foregroundChoiceButton.setEnabled(false);
		}
		if (textFont != null) {
			exampleLabel.setEnabled(true);
			exampleLabel.setFont(textFont);
			fontChoiceButton.setEnabled(true);
		} else {
			exampleLabel.setEnabled(false);
			exampleLabel.setFont(container.getShell().getFont());
			fontChoiceButton.setEnabled(false);
		}
		// Mirrors the enablement table in widgetSelected; the two copies must match for an entry
		// to look the same whichever way it is loaded.
		if (properties[pos].getAttributeType() == VideoAttributeType.RECORD_DEFAULT
				|| properties[pos].getAttributeType() == VideoAttributeType.BUTTON_DEFAULT) {
			if (properties[pos].getAttributeType() == VideoAttributeType.RECORD_DEFAULT) {
				enabledButton.setEnabled(false);
				visibleButton.setEnabled(false);
				cursorPositionButton.setEnabled(false);
				borderButton.setEnabled(false);
				gradientButton.setEnabled(true);
				backgroundImageText.setEnabled(true);
				imageChoiceButton.setEnabled(true);
			} else {
				enabledButton.setEnabled(false);
				visibleButton.setEnabled(false);
				cursorPositionButton.setEnabled(false);
				borderButton.setEnabled(false);
				gradientButton.setEnabled(false);
				backgroundImageText.setEnabled(false);
				imageChoiceButton.setEnabled(false);
			}
		} else {
			enabledButton.setEnabled(true);
			visibleButton.setEnabled(true);
			cursorPositionButton.setEnabled(true);
			borderButton.setEnabled(true);
			gradientButton.setEnabled(false);
			backgroundImageText.setEnabled(false);
			imageChoiceButton.setEnabled(false);
		}
	}

	/**
	 * saves data into property array
	 */
	@Override
	public void saveData() {
		try {
			// Only the entry whose values the controls show is written.
			int pos = shownPos;
			// -1 means no entry has been shown yet, so there is nothing to write back.
			if (pos < 0) {
				return;
			}
			// The local shadows the field and stays null unless the box is ticked. Example: pick a
			// color and then untick, and the entry gets null while the field keeps the color; tick
			// with no color ever set, and the entry still gets null.
			Color backgroundColor = null;
			if (backgroundColorButton.getSelection()) {
				backgroundColor = this.backgroundColor;
			}
			properties[pos].setBackgroundColor(backgroundColor);

			Color gradientColor = null;
			if (gradientButton.getSelection()) {
				gradientColor = this.gradientColor;
			}
			properties[pos].setGradientColor(gradientColor);

			Color foregroundColor = null;
			if (foregroundColorButton.getSelection()) {
				foregroundColor = this.foregroundColor;
			}
			properties[pos].setForegroundColor(foregroundColor);

			// The font follows the same rule as the colors.
			Font font = null;
			if (fontButton.getSelection()) {
				font = this.textFont;
			}
			properties[pos].setTextFont(font);

			// Flags are written from the check boxes whether or not those are enabled.
			properties[pos].setEnabled(enabledButton.getSelection());
			properties[pos].setVisible(visibleButton.getSelection());
			properties[pos].setPosition(cursorPositionButton.getSelection());
			properties[pos].setBorder(borderButton.getSelection());
			// SWT's getText gives an empty string, not null, for an empty field, so the isEmpty
			// check below always sees a string.
			properties[pos].setBackgroundImageUrl(backgroundImageText.getText());
			Image image = null;
			if (!properties[pos].getBackgroundImageUrl().isEmpty()) {
				// The path is first looked up as a resource on the system class path and, only if
				// that fails, as a file path, where a relative path resolves against the working
				// directory. Example: "img/bg.png" loads from the class path when it is there,
				// otherwise from img/bg.png under the working directory.
				URL url = ClassLoader.getSystemResource(properties[pos].getBackgroundImageUrl());
				if (url == null) {
					url = new File(properties[pos].getBackgroundImageUrl()).toURI().toURL();
				}
				if (url != null) {
					image = VideoBuilder.loadImage(container.getShell().getDisplay(), url, properties[pos]
							.getBackgroundImageUrl());
				}
			}
			// The image is replaced on every save; an empty path clears it to null.
			properties[pos].setBackgroundImage(image);
		} catch (Throwable t) {
			// Any failure, checked ones such as a malformed URL included, leaves as it was thrown.
			// Setters that already ran stay applied, since the entry is updated step by step.
			throw sneakyThrow(t);
		}
	}

	/**
	 * shows an error message
	 * 
	 * @param e
	 *            exception which caused the error
	 */
	private void showError(Exception e) {
		// The dialog is parented to the panel's shell, so getUI must have run.
		IntViewErrorMessage errorMessage = new IntViewErrorMessage(container.getShell());
		errorMessage.open(e);
	}

	/**
	 * disposes GUI figure
	 */
	@Override
	public void disposeUI() {
		try {
			// Calling this before getUI, or a second time, does nothing; any exception during
			// dispose is swallowed.
			if (container == null) {
				return;
			}
			if (container.isDisposed()) {
				return;
			}
			// Disposing the container also disposes every control created in getUI, since all of
			// them are its children.
			container.dispose();
		} catch (Exception e) {

		}
	}

	/**
	 * rethrows any throwable, checked ones included, without wrapping it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// original throwable goes out unchanged. The return type only lets callers write throw
		// sneakyThrow(t), so the compiler sees that path end.
		throw (T) thrown;
	}
}
