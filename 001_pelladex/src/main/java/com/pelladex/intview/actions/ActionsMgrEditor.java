/*
 * Modal SWT dialog in which the user lists, adds, modifies and removes the custom actions tied to
 * one user, field, record and file, and then stores or discards them. open() records those four
 * keys and loads their actions into a fresh ActionsManager. It then builds the list and the
 * buttons and runs an event loop until the shell is disposed. handleEvent routes the button clicks
 * to store, cancel or handleOperation. Adding or modifying opens an inline panel in the same
 * shell, and the main buttons stay disabled until that panel is closed. Changes stay in the
 * in-memory manager until the store button calls saveActions.
 */
package com.pelladex.intview.actions;

import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.customactions.GenericCustomActionEditor;

import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import lombok.SneakyThrows;

/**
 * Type : modal dialog
 */
public class ActionsMgrEditor extends Dialog implements Listener {


	// package scope SWT widgets
	Shell dialogShell = null;
	/**
	 * In-memory list for the current keys. Its order matches the items of actionList, so a list
	 * index can be passed straight to getAction; every add and removal keeps the two aligned.
	 */
	ActionsManager actionsManager = null;
	List actionList = null;
	Button addButton = null;
	Button modifyButton = null;
	Button removeButton = null;
	Button memoButton = null;
	Button cancelButton = null;
	
	// private fields. the keys are populated at open() execution
	private String user = null;
	private String field = null;
	private String record = null;
	private String file = null;
	/**
	 * Given once in the constructor and used both to load the actions in open() and to save them
	 * from the store button.
	 */
	private SqlAgent agent = null;
	
	// internal application stuff
	private boolean openResult = true;
	
	// editor widgets
	Combo classCombo = null;
	Text descrText = null;
	Button okButton = null;
	Button subCancelButton = null;
	
	// current editor
	GenericCustomActionEditor currentEditor = null;

	// custom action classes
	// array should be refreshed when a new class is created!
	final static String customActionClasses[] = {
		"ASql", "ADocu", "AImg", "ADate", "ATxt", "AEdit", "ChartSql"
	};
	
	// descriptions and editors are initialized by the constructor
	String[] descriptions = null;
	/**
	 * Parallel to customActionClasses and descriptions. Entry i is what class i's static getEditor
	 * returned, or null when that class could not be loaded or queried. With a null editor an
	 * action is edited without a parameter panel.
	 */
	GenericCustomActionEditor[] editors = null;

	// Constructors
	public ActionsMgrEditor(Shell parent, SqlAgent agent) {
		super(parent);
		this.agent = agent;
		// Runs before any open(), because populateClassCombo and the editor lookup by combo index
		// need descriptions and editors to be filled to full length.
		initEditors();
	}

	/**
	 * Form called by the attribute editors with the user profiles they list; the actions edited
	 * are still the ones of the user passed to open().
	 */
	public ActionsMgrEditor(Shell parent, SqlAgent agent, String[] users) {
		this(parent, agent);
	}

	// Methods
	public boolean open(String user, String field, String record, String file) {
		this.user = user;
		this.field = field;
		this.record = record;
		this.file = file;
		// Loading happens before any widget exists, so an exception from loadActions leaves open()
		// before the shell is created.
		reloadActions();
		// layout the dialog
		setText(Messages.getString("text.actions.modactfld"));
		Shell parent = getParent();
		dialogShell = new Shell(parent, SWT.DIALOG_TRIM
			| SWT.APPLICATION_MODAL);
		dialogShell.setText(getText());
		dialogShell.setImage(parent.getImage());
		buildControls();
		dialogShell.pack();
		dialogShell.open();
		// Wait until the dialogShell is closed 
		Display display = parent.getDisplay();
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return openResult;
	}

	// Event handler
	public void handleEvent(Event event) {
		try {
			if (event.widget == memoButton) {
				// If saving throws, the catch below shows the error and the shell is not disposed,
				// so the user can try again or cancel; openResult is left as it was.
				actionsManager.saveActions(agent, user, field, record, file);
				openResult = true;
				if (!dialogShell.isDisposed()) dialogShell.dispose();
			}
			if (event.widget == cancelButton) {
				openResult = false;
				if (!dialogShell.isDisposed()) dialogShell.dispose();
			}
			if (event.widget == addButton) {
				handleOperation(OpType.ADD);
			}
			if (event.widget == modifyButton) {
				handleOperation(OpType.EDIT);
			}
			if (event.widget == removeButton) {
				handleOperation(OpType.REMOVE);
			}
		} catch (Exception e) {
			IntViewErrorMessage intViewErrorMessage = 
				new IntViewErrorMessage(dialogShell);
			intViewErrorMessage.open(e);
			return;
		}
	}

	// Private methods
	private void reloadActions() {
		// A new manager on every reload, because loadActions appends to the existing list and
		// would otherwise duplicate actions from an earlier open().
		actionsManager = new ActionsManager();
		actionsManager.loadActions(agent, user, field, record, file);
	}

	@SneakyThrows
	private void buildControls() {
		GridData gridData;
		try {
			// Two columns: the list fills column one and spans five rows (verticalSpan 5), and
			// each of the five buttons takes one row of column two.
			GridLayout gridLayout = new GridLayout(2, false);
			dialogShell.setLayout(gridLayout);
			
			// actionList fill in with contents
			actionList = new List(dialogShell, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
			refreshList();
			gridData = new GridData(GridData.FILL_VERTICAL);
			gridData.verticalSpan = 5;
			gridData.widthHint = 300;
			actionList.setLayoutData(gridData);
		} catch (Exception e) {
			// IntViewException (thrown unchecked by the callees) passes unchanged
			if (e instanceof IntViewException)
				throw e;
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.show"), e);
		}
		
		// All five buttons share this object as their Selection listener; handleEvent tells them
		// apart by comparing event.widget.
		addButton = new Button(dialogShell, SWT.PUSH);
		addButton.setText(Messages.getString("default.add"));
		addButton.setToolTipText(Messages.getString("tooltip.action.add"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		addButton.setLayoutData(gridData);
		addButton.addListener(SWT.Selection, this);
		
		modifyButton = new Button(dialogShell, SWT.PUSH);
		modifyButton.setText(Messages.getString("default.modify"));
		modifyButton.setToolTipText(Messages.getString("tooltip.action.mod"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		modifyButton.setLayoutData(gridData);
		modifyButton.addListener(SWT.Selection, this);
		
		removeButton = new Button(dialogShell, SWT.PUSH);
		removeButton.setText(Messages.getString("default.remove"));
		removeButton.setToolTipText(Messages.getString("tooltip.action.del"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		removeButton.setLayoutData(gridData);
		removeButton.addListener(SWT.Selection, this);
		
		memoButton = new Button(dialogShell, SWT.PUSH);
		memoButton.setText(Messages.getString("default.memo"));
		memoButton.setToolTipText(Messages.getString("tooltip.action.memo"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		memoButton.setLayoutData(gridData);
		memoButton.addListener(SWT.Selection, this);
		
		cancelButton = new Button(dialogShell, SWT.PUSH);
		cancelButton.setText(Messages.getString("default.cancel"));
		cancelButton.setToolTipText(Messages.getString("tooltip.action.canc"));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		cancelButton.setLayoutData(gridData);
		cancelButton.addListener(SWT.Selection, this);
	}
	
	private void refreshList() {
		// Rebuilds every item from the manager so that item i shows the description of
		// getAction(i). A removal needs this because the later indexes shift.
		actionList.removeAll();
		for (Action action : actionsManager.getActions()) {
			actionList.add(action.getActionDescr());
		}
	}
	
	private void showError(Exception exception) {
		IntViewErrorMessage intViewErrorMessage = 
			new IntViewErrorMessage(dialogShell);
		intViewErrorMessage.open(exception);
	}
	
	enum OpType {
		ADD, EDIT, REMOVE
	};
	
	private void handleOperation(OpType operationType) {
		int selectionIndex = -1;
		// under the hood we need a selection index
		// except during ADD operation.
		if (operationType == OpType.EDIT || operationType == OpType.REMOVE) {
			// getSelectionIndex returns -1 when nothing is selected; modify and remove need an
			// item, add does not.
			selectionIndex = actionList.getSelectionIndex();
			// if selectionIndex still -1 we can't go on
			if (selectionIndex == -1) {
				MessageBox messageBox = new MessageBox(dialogShell, SWT.ICON_WARNING | SWT.OK);
				messageBox.setMessage(Messages.getString("default.message.select"));
				messageBox.setText(Messages.getString("default.warning"));
				messageBox.open();
				return;
			}
		}
		// now actually do something
		Action action = selectionIndex != -1 ? 
			actionsManager.getAction(selectionIndex) : null;
		switch (operationType) {
			case ADD : {
				showEditor(null);
				break;
			}
			case EDIT : {
				showEditor(action);
				break;
			}
			case REMOVE : {
				removeAction(action);
				break;
			}
			default : {
				break;
			}
		}
	}

	/**
	 * Builds the inline panel below the list, spanning both columns; a null action means add. The
	 * five main buttons are disabled so that only one panel exists at a time. The panel's
	 * OK/cancel listener enables them again and disposes every widget created here.
	 */
	private void showEditor(final Action action) {
		// disable the main buttons
		addButton.setEnabled(false);
		modifyButton.setEnabled(false);
		removeButton.setEnabled(false);
		memoButton.setEnabled(false);
		cancelButton.setEnabled(false);
		// composite all the controls will be packed into
		final Canvas canvas = new Canvas(dialogShell, SWT.BORDER);
		GridData gridData = new GridData(
			GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL |
			GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
		gridData.horizontalSpan = 2;
		canvas.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(2, false);
		canvas.setLayout(gridLayout);
		// controls  (a label and a combo for the class)
		final Label label = new Label(canvas, SWT.NONE);
		label.setText(Messages.getString("text.actions.correlatedact"));
		classCombo = new Combo(canvas, SWT.DROP_DOWN | SWT.BORDER | SWT.READ_ONLY);
		populateClassCombo();
		// (a label and a text for the description)
		final Label label1 = new Label(canvas, SWT.NONE);
		label1.setText(Messages.getString("text.actions.actiondescr"));
		descrText = new Text(canvas, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		descrText.setLayoutData(gridData);
		// show the values of the edited action
		if (action != null) {
			// The combo shows descriptions while actions store class keys, so the stored key is
			// mapped back to its description; getDescription returns "" for a key that is not in
			// customActionClasses.
			classCombo.setText(getDescription(action.getActionClass()));
			descrText.setText(action.getActionDescr());
		}
		// the group for the specific editor
		final Group group = new Group(canvas, SWT.NONE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		gridData.horizontalSpan = 2;
		group.setLayoutData(gridData);
		group.setText(Messages.getString("text.actions.specificparms"));
		group.setLayout(new FillLayout());

		// The combo items were added in the order of descriptions, so the selection index is also
		// the index into editors. An edited action's stored parameters are loaded, while a new
		// action starts with null.
		currentEditor = 
			editors[classCombo.getSelectionIndex()];
		if (currentEditor != null) currentEditor.load(group, action == null ? null : action.getActionParms());
		classCombo.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// if selected the same do nothing
				if (currentEditor != null) {
					// Selecting the class that is already chosen keeps the current editor and
					// anything typed in it.
					if (currentEditor == editors[classCombo.getSelectionIndex()]) return;
				}
				// user selected a different editor
				if (currentEditor != null) {
					currentEditor.close();
				}
				currentEditor = editors[classCombo.getSelectionIndex()];
				// A newly chosen class starts from empty parameters, even when an existing action
				// is being modified; pack resizes the shell to fit the new editor.
				if (currentEditor != null) currentEditor.load(group, null);
				dialogShell.pack(true);
			}
		});
		// the ok and cancel buttons to destroy this stuff
		okButton = new Button(canvas, SWT.PUSH);
		okButton.setText(Messages.getString("default.ok"));
		gridData = new GridData();
		gridData.widthHint = 100;
		okButton.setLayoutData(gridData);
		subCancelButton = new Button(canvas, SWT.PUSH);
		subCancelButton.setText(Messages.getString("default.cancel"));
		gridData = new GridData();
		gridData.widthHint = 100;
		subCancelButton.setLayoutData(gridData);
		
		// Shared by the OK and cancel buttons of the panel. Cancel skips validation and applies
		// nothing, while OK must pass both checks before anything changes.
		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				// An empty description is rejected because the description is the only text shown
				// in the list.
				if (event.widget == okButton && descrText.getText().isEmpty()) {
						// give the focus to the description text
						MessageBox messageBox = new MessageBox(dialogShell, SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage(Messages.getString("message.actions.descr"));
						messageBox.setText(Messages.getString("default.warning"));
						messageBox.open();
						descrText.setFocus();
						return;
				}
				// When the editor's check() fails the panel stays open and the main buttons stay
				// disabled.
				if (event.widget == okButton && currentEditor != null && !currentEditor.check()) return;
				addButton.setEnabled(true);
				modifyButton.setEnabled(true);
				removeButton.setEnabled(true);
				memoButton.setEnabled(true);
				cancelButton.setEnabled(true);
				if (event.widget == subCancelButton) {
					actionList.deselectAll();
				}
				if (event.widget == okButton) {
					// A new action is appended to the manager here and to the end of the list
					// below, so both stay in the same order. An edited action is changed in place.
					Action toUpdate = action;
					if (action == null) {
						toUpdate = new Action();
						actionsManager.addAction(toUpdate);
					}
					// getClassKey reverses getDescription. For example, if "ADocu" failed to load,
					// descriptions[1] is "ADocu" itself, and getClassKey("ADocu") still returns
					// "ADocu".
					toUpdate.setActionClass(getClassKey(classCombo.getText()));
					toUpdate.setActionDescr(descrText.getText());
					// Without an editor (its class failed to load) the stored parameters stay.
					if (currentEditor != null) toUpdate.setActionParms(currentEditor.save());
					else if (toUpdate.getActionParms() == null) toUpdate.setActionParms("");
					if (action == null) {
						actionList.add(toUpdate.getActionDescr());
					} else{
						int index;
						// The Action object was already changed in place; only the selected list
						// item needs its label replaced.
						if ((index = actionList.getSelectionIndex()) != -1) {
							actionList.setItem(index, toUpdate.getActionDescr());
						}
						actionList.deselectAll();
					}
				}
				// The editor is closed before the canvas is disposed, because disposing the canvas
				// also disposes the group the editor was loaded into. currentEditor is then
				// cleared so the class combo's listener can no longer reach it.
				label.dispose();
				label1.dispose();
				classCombo.dispose();
				if (currentEditor != null) currentEditor.close();
				currentEditor = null;
				descrText.dispose();
				okButton.dispose();
				subCancelButton.dispose();
				canvas.dispose();
				// pack(true) shrinks the shell back once the panel is gone.
				dialogShell.pack(true);
			}
		};
		okButton.addListener(SWT.Selection, listener);
		subCancelButton.addListener(SWT.Selection, listener);
		dialogShell.pack(true);
	}

	private void populateClassCombo() {
		// populate the combo
		for (String description : descriptions) {
			classCombo.add(description);
		}
		// Selecting the first item up front means the editor lookup in showEditor always gets a
		// valid index, because descriptions holds one entry per class.
		classCombo.select(0);
	}

	private void removeAction(Action action) {
		// Action does not override equals, so Vector.remove drops this exact instance.
		actionsManager.delAction(action);
		// refresh the list
		refreshList();
	}
	
	/**
	 * Returns "" for a null or unknown class name, since equals on a non-null array entry is false
	 * for both.
	 */
	private String getDescription(String className) {
		for (int i = 0; i < customActionClasses.length; i++) {
			if (customActionClasses[i].equals(className)) return descriptions[i];
		}
		return "";
	}

	private String getClassKey(String description) {
		for (int i = 0; i < descriptions.length; i++) {
			if (descriptions[i].equals(description)) return customActionClasses[i];
		}
		return "";
	}
	
	/**
	 * The class named at index i is looked up, and its static methods getSymbolicName and
	 * getEditor are called by reflection with a null receiver. Any failure on the way (class not
	 * found, missing or non-static method, wrong return type) leaves editors[i] null and sets
	 * descriptions[i] to the class name.
	 */
	private void initEditors() {
		// get the descriptions
		descriptions = new String[customActionClasses.length];
		editors = new GenericCustomActionEditor[customActionClasses.length];
		// load only existent classes I don't wanna exceptions/message boxes now!
		for (int i = 0; i < customActionClasses.length; i++) {
			try {
				Class classClazz =
					CustomLoader.getCustomActionClass(customActionClasses[i]);
				// get the description
				Method getDescrMethod = classClazz.getMethod("getSymbolicName");
				descriptions[i] = (String) getDescrMethod.invoke(null);
				// get the editor
				Method getEditorMethod = classClazz.getMethod("getEditor");
				editors[i] = (GenericCustomActionEditor) getEditorMethod.invoke(null);

			} catch (Exception e) {
				// insert the class name instead of the description
				descriptions[i] = customActionClasses[i];
			}
		}
	}
	
}
