package com.pelladex.intview.extensions.documents.actions;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.documents.enums.ActionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Modal dialog that lists the document actions held by the environment's action manager and lets
 * the user add, modify or delete them. The add, modify and delete buttons open an inline editor
 * panel beneath the list.
 */
public class DocsActionEditor extends Dialog implements Listener {

	// Widgets
	Button addButton = null;
	Button modifyButton = null;
	Button deleteButton = null;
	Button endButton = null;
	/**
	 * Row i of this list shows the description of the action whose name is at index i of
	 * actionNames. Both are rebuilt together in refreshActionList.
	 */
	List actionList = null;
	Shell actionShell = null;
	EnvironmentManager environment = null;

	// Constants for action buttons
	private static final int ACTION_ADD = 0;
	private static final int ACTION_MODIFY = 1;
	private static final int ACTION_DELETE = 2;

	// Widgets for editor panel
	Canvas editorPanel = null;
	Text nameText = null;
	Text descriptionText = null;

	// Object var
	private Vector actionNames = null;
	/**
	 * Set while the editor panel is open and cleared when it closes. When modifying, it starts as
	 * the action being edited; when the type changes, it is replaced by a fresh instance.
	 */
	AbstractDocAction currentAction = null;
	AbstractDocActionEditor currentEditor = null;

	/**
	 * Default constructor
	 * @param parent - Parent shell
	 */
	public DocsActionEditor(Shell parent, EnvironmentManager environment) {
		super(parent);

		// Asign environment object
		this.environment = environment;
	}

	/**
	 * This method open de dialog and assign listeners
	 * @return boolean - Open result
	 */
	public boolean open() throws IntViewException {
		// Shell set up
		setText(Messages.getString("text.extensions.documents.actionsmgr"));
		// The dialog title is set on the Dialog and then copied to the new shell.
		Shell parent = getParent();
		actionShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		actionShell.setText(getText());
		actionShell.setImage(parent.getImage());

		// Widget setup
		createControls();

		// Set the dialog size & position
		actionShell.pack();
		actionShell.open();

		// Wait until is finished or the users cancel it
		Display display = parent.getDisplay();
		// Blocks the caller until the shell is disposed, either by the end button or by closing
		// the window. The result is always true.
		while (!actionShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Operation result
		return true;
	}

	/**
	 * Create all widgets and assign listeners
	 */
	private void createControls() throws IntViewException {
		// General view data
		Label viewData;
		GridData gridData;
		// Two columns: the list on the left and the button column on the right. The editor panel
		// added later spans both columns.
		GridLayout gridLayout = new GridLayout(2, false);
		actionShell.setLayout(gridLayout);

		// Data
		viewData = new Label(actionShell, SWT.NONE);
		viewData.setText(Messages.getString("text.extensions.documents.actiolslist"));
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		viewData.setLayoutData(gridData);

		// Actions list
		actionList = new List(actionShell, SWT.BORDER | SWT.SINGLE);
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.widthHint = 300;
		gridData.heightHint = 200;
		actionList.setLayoutData(gridData);
		// This must run after actionList is created, because it clears and refills that list.
		refreshActionList();

		// Buttons
		Canvas buttonsPanel = new Canvas(actionShell, SWT.None);
		buttonsPanel.setLayout(new GridLayout(1, true));

		// Add action
		addButton = new Button(buttonsPanel, SWT.PUSH);
		addButton.setText(Messages.getString("default.add"));
		addButton.setToolTipText(Messages.getString("tooltip.extensions.actadd"));
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Modify action
		modifyButton = new Button(buttonsPanel, SWT.PUSH);
		modifyButton.setText(Messages.getString("default.modify"));
		modifyButton.setToolTipText(Messages.getString("tooltip.extensions.actmod"));
		modifyButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Delete action
		deleteButton = new Button(buttonsPanel, SWT.PUSH);
		deleteButton.setText(Messages.getString("default.delete"));
		deleteButton.setToolTipText(Messages.getString("tooltip.extensions.actdel"));
		deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// End process
		endButton = new Button(buttonsPanel, SWT.PUSH);
		endButton.setText(Messages.getString("default.end"));
		endButton.setToolTipText(Messages.getString("tooltip.extensions.endjob"));
		endButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Assign listeners
		addButton.addListener(SWT.Selection, this);
		modifyButton.addListener(SWT.Selection, this);
		deleteButton.addListener(SWT.Selection, this);
		endButton.addListener(SWT.Selection, this);
	}

	/**
	 * This method add items to the list box
	 */
	final void refreshActionList() throws IntViewException {
		// Remove items
		actionList.removeAll();

		// List items
		actionNames = new Vector();
		// The actions are shown in the order the manager's collection iterates. No sorting is done
		// here.
		Collection allActions = environment.getActionsMgr().getActions();
		Iterator actions = allActions.iterator();
		while (actions.hasNext()) {
			AbstractDocAction action = (AbstractDocAction) actions.next();
			actionList.add(action.getActionDescr());
			// Names are kept in a parallel vector so that a selection index can be turned back
			// into a manager key.
			actionNames.add(action.getActionName());
		}
	}

	/**
	 * This method release all back-end resources
	 * (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() {
		// Disposes the shell if the dialog is collected while still open. Any throwable from this
		// or from super.finalize is rethrown unwrapped.
		try {
			// Close shell
			if (!actionShell.isDisposed()) {
				actionShell.dispose();
			}

			super.finalize();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * This method show an error message in a IntView window
	 * @param exceprtion - Exception for this error
	 */
	private void showError(Exception exceprtion) {
		IntViewErrorMessage errorMsg;
		errorMsg = new IntViewErrorMessage(actionShell);
		errorMsg.open(exceprtion);
	}

	/**
	 * This method control all widget activity
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event event) {
		// Widgets actions
		Widget widget = event.widget;

		// Exit without doing anything
		if (widget == endButton && !actionShell.isDisposed()) {
			// Only the end button closes the dialog. The checks below never match it, because each
			// branch compares against a different widget.
			actionShell.dispose();
		}
		if (widget == addButton) {
			handleAction(ACTION_ADD);
		}
		if (widget == modifyButton) {
			handleAction(ACTION_MODIFY);
		}
		if (widget == deleteButton) {
			handleAction(ACTION_DELETE);
		}
	}

	/**
	 * This method handle action for add/modify/delete buttons
	 * @param action - Action selected
	 */
	private void handleAction(int action) {
		// Processing action selected
		try {
			// Get action data
			AbstractDocAction currentAction = null;

			// Is of modify or delete type?
			if (action == ACTION_MODIFY || action == ACTION_DELETE) {
				// Is selected any item?
				if (actionList.getSelectionCount() == 0) {
					// Error: Raise exception
					showError(new DocumentException(ExceptionType.WARNING, Messages.getString("default.message.select"), null));
					// Modify and delete need a selected row. Without one, a warning is shown and
					// nothing else happens.
					return; // Exit without doing anything
				} else {
					// Select action
					currentAction = environment.getActionsMgr()
							.getAction((String) actionNames.elementAt(actionList.getSelectionIndex()));
				}
			}

			// Switch action
			switch (action) {
			case ACTION_ADD:
			// For add, currentAction stays null here, so showEditPanel opens in new-action mode.
			case ACTION_MODIFY:
				// Show editor panel
				showEditPanel(currentAction);
				break;
			case ACTION_DELETE:
				// Confirm action
				MessageBox confirm = new MessageBox(actionShell, SWT.OK | SWT.CANCEL
						| SWT.ICON_QUESTION);
				confirm.setMessage(Messages.getString("message.extensions.deleteconfirm"));
				confirm.setText(Messages.getString("default.attention"));
				// Anything other than cancel goes on to delete the action from the database and
				// from the manager.
				if (confirm.open() == SWT.CANCEL)
					break;

				// Delete document
				environment.getActionsMgr().deleteAction(currentAction);

				// Refresh items
				refreshActionList();
				break;
			}
		} catch (Exception exceprtion) {
			// Error: Show exception message
			showError(exceprtion);
		}
	}

	/**
	 * This method save operation data and shows editor panel
	 * @param editedAction - Action to edit
	 */
	private void showEditPanel(AbstractDocAction editedAction) {
		// General panel objects
		Label label;
		Button button;
		Combo actTypeCombo;

		// Keep the original action for the update
		final AbstractDocAction action = editedAction;
		// action keeps the original so that saveAction can tell an update (non-null) from an
		// insert (null). The field may later be replaced by a new instance of another type.
		currentAction = editedAction;

		// Disable controls
		addButton.setEnabled(false);
		modifyButton.setEnabled(false);
		deleteButton.setEnabled(false);
		endButton.setEnabled(false);

		// Data panel
		editorPanel = new Canvas(actionShell, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		editorPanel.setLayoutData(gridData);
		editorPanel.setLayout(new GridLayout(2, false));

		// Buttons
		button = new Button(editorPanel, SWT.PUSH);
		button.setText(Messages.getString("default.confirm"));
		gridData = new GridData();
		gridData.widthHint = 100;
		button.setLayoutData(gridData);
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// Check values
					if (nameText.getText().isEmpty()) {
						MessageBox messageBox = new MessageBox(actionShell, SWT.ICON_WARNING | SWT.OK);
						messageBox.setMessage(Messages.getString("message.extensions.actname"));
						messageBox.setText(Messages.getString("default.warning"));
						messageBox.open();
						nameText.setFocus();
						return;
					}
					if (descriptionText.getText().isEmpty()) {
						MessageBox messageBox = new MessageBox(actionShell, SWT.ICON_WARNING | SWT.OK);
						messageBox.setMessage(Messages.getString("message.extensions.actdescr"));
						messageBox.setText(Messages.getString("default.warning"));
						messageBox.open();
						descriptionText.setFocus();
						return;
					}
					// The editor can veto the save. The panel then stays open with no changes
					// applied.
					if (!currentEditor.check() || !currentEditor.save(currentAction)) {
						return; // Editor error: Exit without returning value
					}

					// Assign data and save
					currentAction.setActionName(nameText.getText());
					currentAction.setActionDescr(descriptionText.getText());
					// The order matters: name and description are copied in before saving, and the
					// list is refreshed after the manager has the new entry.
					saveAction(action, currentAction);
					refreshActionList();
				} catch (Exception exceprtion) {
					// Error: Show exception message
					showError(exceprtion);
				}

				// Close operation
				if (!editorPanel.isDisposed()) {
					editorPanel.dispose();
				}

				// Re-enable controls
				addButton.setEnabled(true);
				modifyButton.setEnabled(true);
				deleteButton.setEnabled(true);
				endButton.setEnabled(true);
				actionShell.pack(true);
				currentAction = null;
				currentEditor = null;
			}
		});

		// Close button
		button = new Button(editorPanel, SWT.PUSH);
		button.setText(Messages.getString("default.cancel"));
		gridData = new GridData();
		gridData.widthHint = 100;
		button.setLayoutData(gridData);
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Close operation
				if (!editorPanel.isDisposed()) {
					editorPanel.dispose();
				}
				actionList.deselectAll();

				// Close operation
				if (!editorPanel.isDisposed()) {
					editorPanel.dispose();
				}

				// Re-enable controls
				addButton.setEnabled(true);
				modifyButton.setEnabled(true);
				deleteButton.setEnabled(true);
				endButton.setEnabled(true);
				actionShell.pack(true);
				currentAction = null;
				currentEditor = null;
			}
		});

		// Action type
		label = new Label(editorPanel, SWT.NULL);
		label.setText(Messages.getString("text.extensions.documents.actiontype"));
		actTypeCombo = new Combo(editorPanel, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		addActionTypes(actTypeCombo);

		// Action name
		label = new Label(editorPanel, SWT.NULL);
		label.setText(Messages.getString("text.extensions.documents.actionname"));
		nameText = new Text(editorPanel, SWT.BORDER);
		// Names are limited to 10 characters.
		nameText.setTextLimit(10);

		// Action description
		label = new Label(editorPanel, SWT.NULL);
		label.setText(Messages.getString("text.extensions.documents.actiondescription"));
		descriptionText = new Text(editorPanel, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		descriptionText.setLayoutData(gridData);

		// Adjust information
		if (action == null) {
			// A new action starts with the first type. Since currentAction is null,
			// switchActionType always builds a fresh instance and its editor.
			actTypeCombo.select(0);
			switchActionType(actTypeCombo.getText());
		} else {
			actTypeCombo.setText(action.getActionType().getName());
			nameText.setText(action.getActionName());
			descriptionText.setText(action.getActionDescr());
			// When modifying, the editor is built for the existing action, which is already in
			// currentAction.
			createEditor(action.getEditor());
		}

		// Change action
		actTypeCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					switchActionType(((Combo) event.widget).getText());
					actionShell.pack(true);
				} catch (Exception exceprtion) {
					// Error: Show exception message
					showError(exceprtion);
				}
			}
		});

		// Pack
		actionShell.pack(true);
	}

	/**
	 * This method create and initialice the required editor
	 * @param editor - Editor for the selected action
	 */
	@SuppressWarnings("rawtypes")
	private void createEditor(Class editor) {
		// Exception cache
		try {
			// Initialize previous editor
			if (currentEditor != null) {
				// The previous editor's controls are disposed before it is replaced.
				currentEditor.closeVideo();
			}

			// Create and editor instance and build it
			currentEditor = (AbstractDocActionEditor) editor.newInstance();
			// buildEditor receives currentAction, so callers must set currentAction before calling
			// this method.
			currentEditor.buildVideo(currentAction, editorPanel);
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}

	/**
	 * This method switch actions
	 * @param actionType - New value of action
	 */
	private void switchActionType(String actionType) {
		// Exception catch
		try {
			// Action changed: reset data
			ActionType action;
			// An unknown type name aborts the switch with an error, which handlers such as the
			// combo's listener catch and report.
			if ((action = ActionType.getActionByName(actionType)) == null) {
				throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.buildvideo"), null);
			}

			// Same action of current: avoid recall
			if (currentAction != null && action.equals(currentAction.getActionType())) {
				// Reselecting the current type keeps the existing action and editor, so entered
				// values are not lost.
				return;
			}

			// Create and object for the action selected
			currentAction = (AbstractDocAction) action.getAction().newInstance();

			// Create current editor
			createEditor(currentAction.getEditor());
		} catch (Throwable excp) {
			throw rethrow(excp);
		}
	}

	/**
	 * This method fill the combo box with actions
	 * @param combo - Combo box to fill
	 */
	private static void addActionTypes(Combo combo) {
		ActionType[] actions;
		actions = ActionType.values();
		for (ActionType type: actions) {
			combo.add(type.getName());
		}
	}

	/**
	 * This method save the action to DB
	 * @param originalAction - Original action (to modify)
	 * @param newAction - Action with new values
	 */
	private void saveAction(AbstractDocAction originalAction, AbstractDocAction newAction) throws Exception {
		// Update action
		environment.getActionsMgr().updateAction(originalAction, newAction);	
	}

	/**
	 * Rethrows any throwable without wrapping it
	 * @param thrown - Throwable to rethrow
	 * @return RuntimeException - Never returns
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is unchecked, and T is inferred as RuntimeException at each call site.
		// Checked throwables therefore escape unwrapped. Callers write "throw rethrow(...)" so the
		// compiler treats the call as terminating.
		throw (T) thrown;
	}
}
