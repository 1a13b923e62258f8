package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.exceptions.FieldValueException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoAttribute;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustCComboCli;

import java.math.BigInteger;
import java.text.DecimalFormatSymbols;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Input/output text field widget. Manages "automatic ENTER" and upper/lower case behaviour
 * 
 * 
 */
public class IOCustomWidget extends GenericCustomWidget implements FocusListener, ModifyListener, TraverseListener, VerifyListener {
	/** The flag "automatic ENTER" */
	protected boolean autoEnter = false;
	/** The upper case flag */
	protected boolean uppercase = false;
	/** The numeric flag */
	protected boolean numeric = false;
	/** Locking variable to avoid to enter recursive calculations */
	private boolean checking = false;
	/** To allow localized insert for numeric fields */
	private DecimalFormatSymbols decimalSymbols = null;

	/**
	 * Constructor
	 * 
	 * @param videoField
	 *            The correlated video field
	 */
	public IOCustomWidget(VideoField videoField) {
		super(videoField);
		// Properties init
		locInit();
	}

	/**
	 * Initializer can be called by derived class if there's necessity
	 */
	protected void locInit() {
		// Self and property initialisation
		this.autoEnter = false;
		// Uppercase defaults to true here and is set again by checkProperties, which keeps it true
		// unless FIELD_LOWERCASE is active.
		this.uppercase = true;
		this.numeric = false;
		// To avoid recursive calculation (from ENTER to focus loss)
		this.checking = false;
		// Let's do it!
		checkProperties();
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
			// Default style (of course)
			int localStyle = SWT.NONE;
			// Check for read-only
			if (this.getVideoField().getScope() == VideoFieldScope.CONSTANT || this.getVideoField().getScope() == VideoFieldScope.OUTPUT)
				localStyle = SWT.READ_ONLY;
			// Check for numeric
			if (this.getVideoField().getType() == VideoFieldType.NUMERIC)
				localStyle |= SWT.RIGHT;
			// Create the control
			Text textObj = new Text(parentComposite, localStyle);
			// Set default value
			textObj.setText(getVideoField().getFieldValue());
			// Add listeners
			if (IntViewEnviroment.ONLINE_VIDEO_EVENT)
				textObj.addTraverseListener(this);
			// The focus listener is always attached because it records the row/column position
			// even when online video events are off.
			textObj.addFocusListener(this);
			// The modify listener is needed both for online events and for automatic ENTER when
			// the field is full.
			if (IntViewEnviroment.ONLINE_VIDEO_EVENT || this.autoEnter)
				textObj.addModifyListener(this);
			if (IntViewEnviroment.ONLINE_VIDEO_EVENT)
				textObj.addVerifyListener(this);
			// Check for only output
			if (this.getVideoField().isOnlyOutput())
				textObj.setEditable(false);
			// Set other properties (even length)
			textObj.setTextLimit(this.getVideoField().getFieldCoordinates().getNumOfCols());
			// Return the control
			return textObj;
		} catch (Exception e) {
			// The VideoException is rethrown without being declared, so callers get it unwrapped
			// even though the method signature declares no checked exception.
			throw throwUnchecked(new VideoException(ExceptionType.ERROR, String.format(Messages.getString("error.video.generr"), getSymbolicName()), e));
		}
	}

	/**
	 * Check the field properties
	 */
	protected void checkProperties() {
		// Retrieve the list for field properties
		VideoAttribute autoEnterAtt = (VideoAttribute) this.getVideoField().getAttributes().get(VideoAttributeType.FIELD_AUTO_ENTER);
		if (autoEnterAtt != null)
			this.autoEnter = autoEnterAtt.isActive();
		else
			this.autoEnter = false;
		// Retrieve the list for field properties
		VideoAttribute uppercaseAtt = (VideoAttribute) this.getVideoField().getAttributes().get(VideoAttributeType.FIELD_LOWERCASE);
		// A missing FIELD_LOWERCASE attribute, or an inactive one, means uppercase input.
		if (uppercaseAtt == null || !uppercaseAtt.isActive())
			this.uppercase = true;
		else
			this.uppercase = false;
		// Get the numeric flag
		if (this.getVideoField().getType() == VideoFieldType.NUMERIC)
			this.numeric = true;
		else
			this.numeric = false;
	}

	/**
	 * Handle the key traversal (for soft checks)
	 * 
	 * @param e
	 *            The event
	 */
	public void keyTraversed(TraverseEvent e) {
		// Try to avoid recursive calculation
		if (!this.checking) {
			// Manage recursive protection variable
			this.checking = true;
			// And launch the check
			this.checkWidgetValue(e.widget);
			// Unlock recursive
			this.checking = false;
		}
	}

	/**
	 * Handle the focus gained event
	 * 
	 * @param e
	 *            The event
	 */
	public void focusGained(FocusEvent e) {
		// Inform the record of the current field position
		this.setRowColPosition();

		// Client only case
		if (!(IntViewEnviroment.ONLINE_VIDEO_EVENT))
			return;

		// Check event source
		if (e.widget instanceof Text) {
			// Get the origina widget
			Text curr = (Text) e.widget;
			// Select the whole text
			curr.setSelection(0, curr.getText().length());

		} else if (e.widget instanceof CustCComboCli) {
			// Get the origina widget
			CustCComboCli curr = (CustCComboCli) e.widget;
			// Change select action
			curr.setSelection(new Point(0, curr.getClientArea().width));

		}
	}

	/**
	 * Handle the focus lost event
	 * 
	 * @param e
	 *            The event
	 */
	public void focusLost(FocusEvent e) {
		// Client only case
		if (!(IntViewEnviroment.ONLINE_VIDEO_EVENT))
			return;

		// Try to avoid recursive calculation
		if (!this.checking) {
			// Manage recursive protection variable
			this.checking = true;
			// And launch the check
			this.checkWidgetValue(e.widget);
			// Unlock recursive
			this.checking = false;
		}
		// Check event source
		if (e.widget instanceof Text) {
			// Reset cursor position to first character
			Text curr = (Text) e.widget;
			// Change select action
			curr.setSelection(0);

		} else if (e.widget instanceof CustCComboCli) {
			// Get the origina widget
			CustCComboCli curr = (CustCComboCli) e.widget;
			// Change select action
			curr.setSelection(new Point(0, 0));

		}

	}

	/**
	 * Check value and propagates changes in the screen widget
	 * 
	 * @param target
	 *            The target
	 * @return true if everything goes right
	 */
	public boolean checkWidgetValue(Widget target) {
		// Catch value errors
		try {
			// Only for the input case if scope is CONSTANT or OUTPUT there's no check to do
			if (this.getVideoField().getScope() == VideoFieldScope.CONSTANT || this.getVideoField().getScope() == VideoFieldScope.OUTPUT)
				return true;
			// contents stays null for any other widget type, and the isEmpty call below then
			// throws a NullPointerException that the FieldValueException handler does not catch.
			String contents = null;
			// Get the current value
			if (target instanceof CustCComboCli) {
				contents = ((CustCComboCli) target).getText();
			} else if (target instanceof Text)
				contents = ((Text) target).getText();
			else if (target instanceof Combo)
				contents = ((Combo) target).getText();
			// Check for simple empty
			if (contents.isEmpty()) {
				// An empty value is stored as is, before the numeric check that would turn blank
				// into 0.
				this.getVideoField().setFieldValue(contents);
				return true;
			}
			// Check for the upper case
			if (this.isUppercase())
				contents = contents.toUpperCase();
			// Check for the transformations too
			if (this.getVideoField().getEdtMask() == null && this.getVideoField().getType() == VideoFieldType.ALFANUMERIC) {
				this.getVideoField().setFieldValue(contents);
				return true;
			} else if (this.getVideoField().getEdtMask() == null && this.getVideoField().getType() != VideoFieldType.ALFANUMERIC) {
				// Easy and nice check if it's numeric
				if (contents.trim().isEmpty())
					contents = "0";
				// A plain integer check with no mask; signs are accepted, but decimals or
				// separators are rejected, e.g. "12.5" gives the number warning.
				try {
					new BigInteger(contents);
				} catch (NumberFormatException nfe) {
					throw new FieldValueException(ExceptionType.WARNING, Messages.getString("error.video.number"), null);
				}
				this.getVideoField().setFieldValue(contents);
				return true;
			} else {
				// Convert the value through the edit mask
				Number numeric = this.getVideoField().getEdtMask().getNumberFromString(contents);
				// The value is parsed and reformatted through the mask, so the stored and shown
				// text is always the canonical masked form.
				this.getVideoField().setFieldValue(this.getVideoField().getEdtMask().getStringFromNumber(numeric));
				// Show the formatted value in the widget
				if (target instanceof CustCComboCli)
					((CustCComboCli) target).setText(this.getVideoField().getFieldValue());
				else if (target instanceof Text)
					((Text) target).setText(this.getVideoField().getFieldValue());
				else if (target instanceof Combo)
					((Combo) target).setText(this.getVideoField().getFieldValue());
				// Finished
				return true;
			}
		} catch (FieldValueException e) {
			// Clear the widget and give it the focus back
			if (target instanceof CustCComboCli) {
				((CustCComboCli) target).setText("");
				((CustCComboCli) target).setFocus();
			} else if (target instanceof Text) {
				((Text) target).setText("");
				((Text) target).setFocus();
			} else if (target instanceof Combo) {
				((Combo) target).setText("");
				((Combo) target).setFocus();
			}
			// On failure the field is cleared and refocused before the message box opens, so the
			// user re-enters the value.
			MessageBox msgBox = new MessageBox(target.getDisplay().getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			msgBox.setText(Messages.getString("default.error"));
			// Compose the information error
			String exceptString = null;
			if (e.getMessage() != null)
				exceptString = e.getMessage();
			else
				exceptString = e.toString();
			// Place the error message in the message box
			msgBox.setMessage(exceptString);
			msgBox.open();
			// Finished
			return false;
		}
	}

	/**
	 * Handle the modify event (only for automatic enter)
	 * 
	 * @param e
	 *            The event
	 */
	public void modifyText(ModifyEvent e) {
		// Check the event source
		if (e.widget instanceof Text) {
			// Get the current text
			Text tmpText = (Text) e.widget;
			// The limit is reached when the length equals the text limit, which is the field
			// column count set at creation.
			if (tmpText.getText().length() >= tmpText.getTextLimit()) {
				// Enter is automatic or standard behaviour is to change field
				if (this.autoEnter) {
					// Try to avoid recursive calculation
					if (!this.checking) {
						// Manage recursive protection variable
						this.checking = true;
						// Launch the check if it's not correct it won't shift forward
						boolean valid = this.checkWidgetValue(e.widget);
						// Unlock recursive
						this.checking = false;
						if (!valid)
							return;
					}
					// Execute a simulated ENTER key event
					this.forceEnter(e.widget);
				} else {
					// Let's change the field
					VideoBuilder.traverseNext(tmpText);
				}
			}
		}
		// See if is a combo (for an automatic ENTER)
		if (this.autoEnter && (e.widget instanceof Combo)) {
			// Get the current text
			Combo tmpCombo = (Combo) e.widget;
			// Check the text length against text len
			if (tmpCombo.getText().length() >= this.getVideoField().getFieldCoordinates().getNumOfCols()) {
				// Try to avoid recursive calculation
				if (!this.checking) {
					// Manage recursive protection variable
					this.checking = true;
					// Launch the check
					boolean valid = this.checkWidgetValue(e.widget);
					// Unlock recursive
					this.checking = false;
					if (!valid)
						return;
				}
				// Execute a simulated ENTER key event
				this.forceEnter(e.widget);
			}
		}
		// Finally check if it's a customCombo and the lenght has reached it's maximum
		if (e.widget instanceof CustCComboCli) {
			// Get the reference to combo
			CustCComboCli myCombo = (CustCComboCli) e.widget;
			// Check the limit
			if (myCombo.getText().length() >= myCombo.getTextLimit()) {
				// Enter is automatic or standard behaviour is to change field
				if (this.autoEnter) {
					// Try to avoid recursive calculation
					if (!this.checking) {
						// Manage recursive protection variable
						this.checking = true;
						// Launch the check if it's not correct it won't shift forward
						boolean valid = this.checkWidgetValue(e.widget);
						// Unlock recursive
						this.checking = false;
						if (!valid)
							return;
					}
					// Execute a simulated ENTER key event
					this.forceEnter(e.widget);
				} else {
					// Let's change the field
					VideoBuilder.traverseNext(myCombo);
				}
				// Finished
				return;
			}
		}
	}

	/**
	 * Handle the verify event (transating to upper case if necessary)
	 * 
	 * @param e
	 *            The event
	 */
	public void verifyText(VerifyEvent e) {
		// Check for the upper case
		if (this.uppercase)
			e.text = e.text.toUpperCase();
		// Check if it's keypad decimal (because in some locations may be different)
		if (VideoBuilder.checkKeypadDecimal(e)) {
			// Check the finished object reference
			if (this.decimalSymbols == null)
				this.decimalSymbols = new DecimalFormatSymbols(IntViewEnviroment.getClientLocale());
			// Replace the last character with the localized decimal separator
			e.text = e.text.substring(0, e.text.length() - 1) + this.decimalSymbols.getDecimalSeparator();
		}
	}

	/**
	 * Load parameters for the widget
	 * 
	 * @param parms
	 *            The parms array
	 */
	@Override
	public void loadParameters(String[] parms) {
		// Nothing to load
	}

	/**
	 * Get the widget name
	 * 
	 * @return The name
	 */
	public static String getSymbolicName() {
		// Each subclass hides this static method; the static call in loadWidgetCorrelated binds to
		// this class's name.
		return Messages.getString("text.video.dftfldio");
	}

	/**
	 * The uppercase property flag
	 */
	public boolean isUppercase() {
		return this.uppercase;
	}

	/**
	 * The numeric property flag
	 */
	public boolean isNumeric() {
		return this.numeric;
	}

	/**
	 * Rethrows the given exception without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// The generic cast is unchecked at runtime, so any Throwable is thrown as is; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
