package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * A customWidget for the simple label for an input/output field
 * 
 * 
 */
public class LabelCustomWidget extends GenericCustomWidget implements Listener {

	/**
	 * Constructor
	 * 
	 * @param videoField
	 *            The correlated video field
	 */
	public LabelCustomWidget(VideoField videoField) {
		super(videoField);
	}

	/**
	 * Constructor
	 * 
	 * @param videoField
	 *            The correlated video field
	 * @param widgetStyle
	 *            The widget style
	 */
	public LabelCustomWidget(VideoField videoField, int widgetStyle) {
		super(videoField, widgetStyle);
	}

	/**
	 * Load the widget from the "videoField" properties, using the passed parameters
	 * 
	 * @param parentComposite
	 *            The correlated composite (where the widget will be painted)
	 * @return The obtained control
	 */
	@Override
	public Control loadWidgetCorrelated(Composite parentComposite) {
		// Real goal
		try {
			// An explicit constructor style is used as given; right alignment is only the default
			// for non-constant numeric fields.
			int localStyle = this.widgetStyle;
			// Finally check if it's a numeric
			if ((localStyle == SWT.NONE) && 
				(this.getVideoField().getScope() != VideoFieldScope.CONSTANT && this.getVideoField().getType() == VideoFieldType.NUMERIC)) {
				// Change style to right aligned
				localStyle = SWT.RIGHT;
			}
			// Create the control
			Label labelObj = new Label(parentComposite, localStyle);
			// Set default value
			labelObj.setText(getVideoField().getFieldValue().replaceAll("\\&", "\\&\\&"));
			// Add listeners
			labelObj.addListener(SWT.MouseDown, this);
			// Both a click and focus entry record the current row/column position on the record.
			labelObj.addListener(SWT.FocusIn, this);
			// Return the control
			return labelObj;
		} catch (Exception e) {
			// The label creation error is rethrown unwrapped with this class's symbolic name in
			// the message.
			throw throwUnchecked(new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"), getSymbolicName()), e));
		}
	}

	/**
	 * Every registered event type is treated alike: mouse-down and focus-in only update the
	 * position.
	 */
	public void handleEvent(Event e) {
		// Inform the record of the current field position
		this.setRowColPosition();
	}

	/**
	 * Load parameters for the widget
	 * 
	 * @param parms
	 *            The parms array
	 */
	@Override
	public void loadParameters(String[] parms) {
		// No parameters for this one
	}

	/**
	 * Get the widget name
	 * 
	 * @return The name
	 */
	public static String getSymbolicName() {
		return Messages.getString("text.video.dftlabel");
	}

	/**
	 * Rethrows the given exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
