package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.customactions.CustomActionVideo;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 * The abstract class for warpping SWT controls
 * 
 * 
 */
public abstract class GenericCustomWidget {
	/** The reference to the "father" video field */
	protected VideoField videoField = null;
	/** The reference to the swt internal widget */
	private Control internalWidget = null;

	/** A flag that can be set (default = false); */
	protected boolean defaultWidth = false;
	/** The widget visualization style (if it's necessary) */
	protected int widgetStyle = SWT.NONE;

	/**
	 * Constructor
	 * 
	 * @param videoField
	 *            The correlated video field
	 */
	public GenericCustomWidget(VideoField videoField) {
		// A widget built without an explicit style uses SWT.NONE.
		this(videoField, SWT.NONE);
	}

	/**
	 * Constructor
	 * 
	 * @param videoField
	 *            The correlated video field
	 * @param widgetStyle
	 *            The widget style
	 */
	public GenericCustomWidget(VideoField videoField, int widgetStyle) {
		super();
		// Initialize the reference to the "father"
		this.videoField = videoField;
		this.widgetStyle = widgetStyle;
		// Default declarations
		resetDefaultWidth();
	}

	/**
	 * Reset defaultWidth flag.
	 */
	private void resetDefaultWidth() {
		this.defaultWidth = false;
	}

	/**
	 * Load parameters for the widget
	 * 
	 * @param parms
	 *            The parms array
	 * @throws DataException
	 *             A standard exception (in a general way with some data (if necessary))
	 */
	public abstract void loadParameters(String[] parms) throws DataException;

	/**
	 * Get the widget name
	 * 
	 * @return The name
	 */
	public static String getSymbolicName() {
		return Messages.getString("text.video.genericobj"); //$NON-NLS-1$
	}

	/**
	 * Load the widget from the "videoField" properties, using the passed parameters
	 * 
	 * @param parentComposite
	 *            The correlated composite (where the widget will be painted)
	 * @return The obtained control
	 */
	public abstract Control loadWidgetCorrelated(Composite parentComposite);

	/**
	 * Get a collection of atributes to be serialized, in addition to the standard attributes
	 * 
	 * @return A collection of VideoAttribute objects to be serialized or null if no attributes were added
	 */
	public Collection getCustomVideoAttributes() {
		// By default, null
		return null;
	}

	/**
	 * Get the "father" or correlated video field
	 * 
	 * @return The video field
	 */
	public VideoField getVideoField() {
		return videoField;
	}

	/**
	 * Activate the internal widget returned from the corresponding method
	 * 
	 * @param internalWidget
	 *            The reference to the internal swt widget
	 */
	public void activateWidget(Control internalWidget) {
		this.internalWidget = internalWidget;
	}

	/**
	 * Set the "father" or correlated video field
	 * 
	 * @param videoField
	 *            The new video field
	 */
	public void setVideoField(VideoField videoField) {
		this.videoField = videoField;
	}

	/**
	 * Get the reference to the internal widget
	 * 
	 * @return The control
	 */
	public Control getInternalWidget() {
		return internalWidget;
	}

	/**
	 * The layout data of the widget on the video: the coordinates of its field. Widgets that take
	 * another size than their field override it.
	 * 
	 * @return the layout data
	 */
	public IntViewLayoutData getLayoutData() {
		return new IntViewLayoutData(videoField.getFieldCoordinates());
	}

	/** A flag that can be set */
	public boolean getDefaultWidth() {
		return defaultWidth;
	}

	/**
	 * Force "Automatic ENTER" behaviour
	 * 
	 * @param target
	 *            The target for the event
	 */
	protected void forceEnter(Widget target) {
		// Get the associated display
		Display display = target.getDisplay();
		// Create an event
		Event event = new Event();
		// The synthetic event carries only keyCode, display, type and widget; a handler that reads
		// character or stateMask sees their default values.
		event.keyCode = SWT.CR;
		event.display = display;
		event.type = SWT.KeyDown;
		event.widget = target;
		// And finally execute it
		this.videoField.getFather().getFather().getManager().getActiveRecord().handleEvent(event);
	}

	/**
	 * Operation to handle "customActions"
	 * 
	 * @param ca
	 *            The customAction
	 */
	public void connectActions(CustomActionVideo ca) {
		// Any exception while connecting is swallowed, so a failing action is not attached and
		// nobody is notified.
		try {
			if (this.internalWidget == null) {
				return;
			}
			// Mouse-down on the control triggers the action; a widget that is not yet activated is
			// skipped without error.
			this.internalWidget.addListener(SWT.MouseDown, ca);
		} catch (Exception e) {
			// Errors while connecting actions are ignored
		}
	}

	/**
	 * Inform and set last active field in "father" VideoRecord (rows & columns)
	 */
	protected void setRowColPosition() {
		// Inform the record of the current field position
		this.videoField.getFather().getFather().setDSRowCol(this.videoField);
	}

}
