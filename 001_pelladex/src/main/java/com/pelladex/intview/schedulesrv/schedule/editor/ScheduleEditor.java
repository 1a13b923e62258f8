/*
 * Runs a modal SWT dialog that lets the user list, add, edit and delete Schedule objects held in a
 * Vector that the caller passes in. open builds the main window (a name list plus Add, Edit,
 * Delete and End buttons) and runs the event loop until the shell is disposed. Add and Edit
 * disable the main buttons and append an inline form. Its Confirm button asks the selected
 * TaskEditor to check its data, then saveSchedule writes the form into the shared Vector, removes
 * the form and refreshes the list. Delete removes the selected element straight from the Vector.
 */
package com.pelladex.intview.schedulesrv.schedule.editor;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ScheduleException;
import com.pelladex.intview.schedulesrv.schedule.SchDate;
import com.pelladex.intview.schedulesrv.schedule.SchDate.TypeOfOccurrences;
import com.pelladex.intview.schedulesrv.schedule.Schedule;
import com.pelladex.intview.schedulesrv.schedule.Task;
import com.pelladex.intview.schedulesrv.schedule.TaskEditor;
import com.pelladex.intview.schedulesrv.schedule.customtasks.ASDbExportEditor;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ScheduleEditor extends Dialog implements Listener
{
	/**
	 * The four main buttons all use this dialog as their listener, and handleEvent tells them
	 * apart by comparing event.widget with these fields.
	 */
	Button addButton=null;
	Button editButton=null;
	Button deleteButton=null;
	Button endButton=null;
	/**
	 * Row i of the list shows schedules[i], because refreshList adds names in Vector order.
	 * performAction relies on this to map a selected row to its Schedule.
	 */
	List scheduleList=null;
	Shell shell=null;

	/**
	 * The caller's Vector is changed in place: saveSchedule appends new schedules, performAction
	 * removes deleted ones, so the caller sees every change.
	 */
	private Vector schedules=null;

	private static final int ACTION_ADD=0;
	private static final int ACTION_EDIT=1;
	private static final int ACTION_DELETE=2;

	/**
	 * These form widgets are created again on each openScheduleForm call and are only usable while
	 * that form's canvas exists.
	 */
	private Text nameText=null;
	private Button sundayButton=null;
	private Button mondayButton=null;
	private Button tuesdayButton=null;
	private Button wednesdayButton=null;
	private Button thursdayButton=null;
	private Button fridayButton=null;
	private Button saturdayButton=null;
	/**
	 * Holds the toString values of TypeOfOccurrences in enum order; saveSchedule turns the chosen
	 * text back into a constant with getByString.
	 */
	Combo typeCombo=null;
	Combo taskCombo=null;
	Spinner offsetSpinner=null;
	/**
	 * The panel of the task editor now on show, replaced by showTaskEditor.
	 */
	private Composite taskComposite=null;
	DateTime nextTimeDateTime=null;

	private Group taskGroup=null;

	/**
	 * The order of this array sets the combo index of each editor; openScheduleForm matches a
	 * task's editor class against it to pick the combo entry.
	 */
	private static final Class[] taskEditorClasses={ASDbExportEditor.class};
	/**
	 * One instance per class, reused every time the form is opened.
	 */
	TaskEditor[] taskEditors=null;

	/**
	 * schedule Editor
	 * @param parent
	 * @param schedules vector with the available schedule
	 */
	public ScheduleEditor(Shell parent,Vector schedules)
	{
		super(parent);

		this.schedules=schedules;

		// The editors are built once here, before any form can be opened.
		initTaskEditors();
	}

	/**
	 * Load in memory the available TaskEditor
	 */
	private void initTaskEditors()
	{
		//build the TaskEditors
		taskEditors=new TaskEditor[taskEditorClasses.length];

		// Each class is built with its no-argument constructor; if that throws, the exception is
		// ignored and the slot stays null.
		for (int i=0;i<taskEditorClasses.length;i++)
			try
			{
				Object obj=(Object)taskEditorClasses[i].newInstance();

				taskEditors[i]=(TaskEditor)obj;
			}
			catch (Exception e) {}
	}

	/**
	 * Open the given Dialog
	 */
	public boolean open()
	{
		// The title is stored on the Dialog and copied to the shell below.
		setText("Gestione operazioni schedulate");

		//get parent windows
		Shell parent=getParent();
		//create the new dialog
		shell=new Shell(parent,SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		//set text of the window
		shell.setText(getText());
		//set image for the dialog
		shell.setImage(parent.getImage());

		//Initial Screen build
		buildWidgets();

		//pack the new shell
		shell.pack();
		//open the form
		shell.open();

		//get the display of the form
		Display display=parent.getDisplay();

		//Cycle the form
		while (!shell.isDisposed())
		{
			// open blocks here until the shell is disposed, by the End button or by closing the
			// window; it returns true either way.
			if (!display.readAndDispatch()) display.sleep();
		}

		return true;
	}

	//Build all widgets
	private void buildWidgets()
	{
		Label label;
		GridData labelGD;
		Canvas canvas;
		GridLayout cglayout;
		GridData listGD;
		// Two columns: the list on the left, the button canvas on the right; the title label and
		// any open form span both.
		GridLayout layout=new GridLayout(2,false);

		shell.setLayout(layout);

		//Some informations about datas
		label=new Label(shell,SWT.NONE);
		label.setText("Lista operazioni schedulate");

		labelGD=new GridData();
		labelGD.horizontalSpan=2;

		label.setLayoutData(labelGD);

		//schedule list
		scheduleList=new List(shell,SWT.BORDER|SWT.SINGLE);
		listGD=new GridData();
		listGD.grabExcessHorizontalSpace=true;
		listGD.widthHint=300;
		listGD.heightHint=150;

		scheduleList.setLayoutData(listGD);

		//add all element to the listbox
		refreshList();

		//canvas with all buttons
		canvas=new Canvas(shell,SWT.NONE);
		cglayout=new GridLayout(1,true);

		canvas.setLayout(cglayout);

		addButton=new Button(canvas,SWT.PUSH);
		addButton.setText("Aggiungi");
		addButton.setToolTipText("Aggiunta di una nuova operazione");
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		editButton=new Button(canvas,SWT.PUSH);
		editButton.setText("Modifica");
		editButton.setToolTipText("Modifica di una operazione");
		editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		deleteButton=new Button(canvas,SWT.PUSH);
		deleteButton.setText("Elimina");
		deleteButton.setToolTipText("Elimina una operazione esistente");
		deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		endButton=new Button(canvas,SWT.PUSH);
		endButton.setText("Fine");
		endButton.setToolTipText("Fine lavoro");
		endButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Every main button sends its selection event to handleEvent.
		addButton.addListener(SWT.Selection,this);
		editButton.addListener(SWT.Selection,this);
		deleteButton.addListener(SWT.Selection,this);
		endButton.addListener(SWT.Selection,this);
	}

	//refresh all informations on the list
	final void refreshList()
	{
		// The list is cleared and refilled in Vector order so that row indices keep matching
		// Vector positions.
		scheduleList.removeAll();

		for (Schedule sch : (Vector<Schedule>)schedules) scheduleList.add(sch.getScheduleName());
	}

	/**
	 * Close the window
	 */
	protected void finalize() throws Throwable
	{
		if (!shell.isDisposed()) shell.dispose();

		super.finalize();
	}

	/**
	 * Visualize an error
	 * @param e
	 */
	private void showError(Exception e)
	{
		IntViewErrorMessage err=new IntViewErrorMessage(shell);
		err.open(e);
	}

	/**
	 * handle events for this form and the child form
	 */
	public void handleEvent(Event event)
	{
		//Bottone esci premuto
		if ((event.widget==endButton)&&(!shell.isDisposed())) shell.dispose();

		// The End check comes first; once End is seen, the widget matches none of these other
		// buttons, so nothing more runs.
		if (event.widget==addButton) performAction(ACTION_ADD);
		if (event.widget==editButton) performAction(ACTION_EDIT);
		if (event.widget==deleteButton) performAction(ACTION_DELETE);
	}

	/**
	 * Perform an action
	 * @param action
	 */
	private void performAction(int action)
	{
		try
		{
			Schedule schedule=null;

			//Edit and delete operations require at least one element selected
			if ((action==ACTION_EDIT)||(action==ACTION_DELETE))
			{
				// With no row selected, a warning is shown and the Vector is left unchanged.
				if (scheduleList.getSelectionCount()==0)
				{
					showError(new ScheduleException(ExceptionType.WARNING,"Selezionare un elemento prima di continuare",null));
					return;
				}

				// The selected row index is used directly as the Vector index.
				schedule=(Schedule)schedules.get(scheduleList.getSelectionIndex());
			}

			//Add and edit action
			if ((action==ACTION_EDIT)||(action==ACTION_ADD))
			{
				// schedule is null for Add and the selected element for Edit; the form later saves
				// into it.
				openScheduleForm(schedule);
			}

			//Delete operation
			else if (action==ACTION_DELETE)
			{
				// remove(Object) takes out the first element equal to the selected Schedule.
				schedules.remove(schedule);

				refreshList();
			}
		}
		catch (Exception ex)
		{
			// Errors are shown in a dialog rather than passed on to the SWT event loop.
			showError(ex);
		}
	}

	/**
	 * Open the Schedule form
	 * @param schedule
	 */
	private void openScheduleForm(Schedule schedule)
	{
		// A final copy is needed so the Confirm listener can capture it.
		final Schedule editedSchedule=schedule;
		Button button=null;

		// The main buttons stay disabled while the form is open, so a second form cannot be opened
		// and End cannot be pressed. Confirm or Cancel enables them again.
		addButton.setEnabled(false);
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);
		endButton.setEnabled(false);

		// The whole form lives in this canvas, which spans both columns under the list; disposing
		// it removes the form.
		final Canvas canvas=new Canvas(shell,SWT.BORDER|SWT.NONE);
		GridData gridData=new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan=2;
		gridData.grabExcessHorizontalSpace=true;
		gridData.grabExcessVerticalSpace=true;
		canvas.setLayoutData(gridData);
		canvas.setLayout(new GridLayout(2,false));

		Label label=new Label(canvas,SWT.NONE);
		label.setText("Nome della schedulazione");

		nameText=new Text(canvas,SWT.BORDER);
		gridData=new GridData(GridData.FILL_HORIZONTAL);
		nameText.setLayoutData(gridData);

		Group dateGroup=new Group(canvas,SWT.NONE);
		dateGroup.setText("Giorni in cui elaborare");
		gridData=new GridData(GridData.FILL_HORIZONTAL);
		gridData.verticalSpan=4;
		gridData.horizontalSpan=2;
		dateGroup.setLayoutData(gridData);
		dateGroup.setLayout(new GridLayout(2,true));

		// The checkboxes run Sunday to Saturday, matching indices 0 to 6 of SchDate days, both in
		// the fill code below and in saveSchedule.
		sundayButton=new Button(dateGroup,SWT.CHECK);
		sundayButton.setText("Domenica");

		mondayButton=new Button(dateGroup,SWT.CHECK);
		mondayButton.setText("Lunedì");

		tuesdayButton=new Button(dateGroup,SWT.CHECK);
		tuesdayButton.setText("Martedì");

		wednesdayButton=new Button(dateGroup,SWT.CHECK);
		wednesdayButton.setText("Mercoledì");

		thursdayButton=new Button(dateGroup,SWT.CHECK);
		thursdayButton.setText("Giovedì");

		fridayButton=new Button(dateGroup,SWT.CHECK);
		fridayButton.setText("Venerdì");

		saturdayButton=new Button(dateGroup,SWT.CHECK);
		saturdayButton.setText("Sabato");

		label=new Label(canvas,SWT.NONE);
		label.setText("Tipo di schedulazione");

		typeCombo=new Combo(canvas,SWT.DROP_DOWN|SWT.READ_ONLY);

		for (SchDate.TypeOfOccurrences typeString:SchDate.TypeOfOccurrences.values())
			typeCombo.add(typeString.toString());

		typeCombo.select(0);

		typeCombo.addListener(SWT.Selection, new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				// NEXT_DATE enables the time picker and disables the offset; any other type does
				// the reverse.
				if (typeCombo.getText().equals(SchDate.TypeOfOccurrences.NEXT_DATE.toString()))
				{
					offsetSpinner.setEnabled(false);
					nextTimeDateTime.setEnabled(true);
				}
				else
				{
					offsetSpinner.setEnabled(true);
					nextTimeDateTime.setEnabled(false);
				}
			}
		});

		label=new Label(canvas,SWT.NONE);
		label.setText("Attesa per la prossima elaborazione");

		offsetSpinner=new Spinner(canvas,SWT.BORDER);
		offsetSpinner.setMinimum(0);
		// The range is 0 to 604800 (7*24*3600).
		offsetSpinner.setMaximum(7*24*3600);

		label=new Label(canvas,SWT.NONE);
		label.setText("Ora prossima elaborazione");

		nextTimeDateTime=new DateTime(canvas,SWT.BORDER|SWT.TIME|SWT.MEDIUM);
		// Starts disabled to match the default the type listener gives to types other than
		// NEXT_DATE.
		nextTimeDateTime.setEnabled(false);

		taskGroup=new Group(canvas,SWT.NONE);
		taskGroup.setText("Dati Task");
		gridData=new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan=2;
		taskGroup.setLayoutData(gridData);
		taskGroup.setLayout(new GridLayout(2,false));

		label=new Label(taskGroup,SWT.NONE);
		label.setText("Tipo di elaborazione");

		taskCombo=new Combo(taskGroup,SWT.DROP_DOWN|SWT.READ_ONLY);

		// Descriptions are added in taskEditors order, so a combo index is also an index into
		// taskEditors.
		for (TaskEditor type:taskEditors) taskCombo.add(type.getDescription());

		taskCombo.select(0);

		// Shows a blank panel for the first editor.
		showTaskEditor(null);

		button=new Button(canvas,SWT.PUSH);
		button.setText("Conferma");

		gridData=new GridData();
		gridData.widthHint=100;
		button.setLayoutData(gridData);

		button.addListener(SWT.Selection,new Listener()
		{
			public void handleEvent(Event event)
			{
				try
				{
					// If the editor's check fails, the form stays open and nothing is saved.
					if (!taskEditors[taskCombo.getSelectionIndex()].checkTask()) return;

					// A failed save also leaves the form open.
					if (!saveSchedule(editedSchedule)) return;

					if (!canvas.isDisposed()) canvas.dispose();

					addButton.setEnabled(true);
					editButton.setEnabled(true);
					deleteButton.setEnabled(true);
					endButton.setEnabled(true);
					// pack(true) shrinks the shell again once the form canvas is gone.
					shell.pack(true);

					refreshList();
				}
				catch (Exception ex)
				{
					showError(ex);
				}
			}
		});


		button=new Button(canvas,SWT.PUSH);
		button.setText("Annulla");

		gridData=new GridData();
		gridData.widthHint=100;
		button.setLayoutData(gridData);

		button.addListener(SWT.Selection,new Listener()
		{
			public void handleEvent(Event event)
			{
				// Clears the selection so that Cancel leaves no row selected.
				scheduleList.deselectAll();

				if (!canvas.isDisposed()) canvas.dispose();

				addButton.setEnabled(true);
				editButton.setEnabled(true);
				deleteButton.setEnabled(true);
				endButton.setEnabled(true);
				shell.pack(true);
			}
		});

		//Set data for fill the form if it exists
		if (schedule!=null)
		{
			nameText.setText(schedule.getScheduleName());
			sundayButton.setSelection(schedule.getDate().getDays()[0]);
			mondayButton.setSelection(schedule.getDate().getDays()[1]);
			tuesdayButton.setSelection(schedule.getDate().getDays()[2]);
			wednesdayButton.setSelection(schedule.getDate().getDays()[3]);
			thursdayButton.setSelection(schedule.getDate().getDays()[4]);
			fridayButton.setSelection(schedule.getDate().getDays()[5]);
			saturdayButton.setSelection(schedule.getDate().getDays()[6]);
			// The offset is restored whatever the type, and so is the time below.
			offsetSpinner.setSelection(schedule.getDate().getNextOffset());

			Calendar calTime=schedule.getDate().getNextTime();

			// With no stored time, the picker keeps its default value.
			if (calTime!=null)
			{
				nextTimeDateTime.setHours(calTime.get(Calendar.HOUR_OF_DAY));
				nextTimeDateTime.setMinutes(calTime.get(Calendar.MINUTE));
				nextTimeDateTime.setSeconds(calTime.get(Calendar.SECOND));
			}

			// Setting the text of a read-only combo selects the matching item, but the type
			// listener is not run, so the enable state is set by hand below.
			typeCombo.setText(schedule.getDate().getType().toString());
			if (schedule.getDate().getType()==TypeOfOccurrences.NEXT_DATE)
			{
				offsetSpinner.setEnabled(false);
				nextTimeDateTime.setEnabled(true);
			}

			// The combo is switched to the editor whose class matches the task. If none matches,
			// index 0 and its blank panel stay on show.
			Class taskClass=schedule.getTask().getTaskEditor();

			for (int i=0;i<taskEditorClasses.length;i++)
				if (taskClass.equals(taskEditorClasses[i]))
				{
					taskCombo.select(i);

					// Rebuilds the panel with the stored task so that its fields are filled in.
					showTaskEditor(schedule.getTask());

					break;
				}
		}

		//Event for change task
		taskCombo.addListener(SWT.Selection,new Listener() {
			// When the user changes the task type, a blank panel for the new editor replaces the
			// old one, and its data is dropped.
			public void handleEvent(Event event)
			{
				try
				{
					showTaskEditor(null);
				}
				catch (Exception e)
				{
					showError(e);
				}
			}
		});

		shell.pack(true);
	}

	/**
	 * Show the selected task editor
	 * @param task
	 */
	private void showTaskEditor(Task task)
	{
		// The previous panel is disposed first, so taskGroup holds only one editor panel at a
		// time.
		if ((taskComposite!=null)&&(!taskComposite.isDisposed())) taskComposite.dispose();

		// getVideo builds the editor's composite inside taskGroup, showing the given task or a
		// blank one when task is null.
		taskComposite=taskEditors[taskCombo.getSelectionIndex()].getVideo(taskGroup,task);

		GridData taskGD=new GridData(GridData.FILL_VERTICAL|GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL|GridData.FILL_HORIZONTAL);
		taskGD.horizontalSpan=2;

		taskComposite.setLayoutData(taskGD);

		taskGroup.pack(true);
		shell.pack(true);
	}

	/**
	 * Save a new or an existing schedule
	 * @param schedule
	 * @return true if the schedule has been saved
	 */
	final boolean saveSchedule(Schedule schedule)
	{
		// An empty name shows an error box, moves focus to the name field and returns false
		// without touching the Vector. A name made only of spaces passes.
		if (nameText.getText().isEmpty())
		{
			MessageBox box=new MessageBox(shell,SWT.OK|SWT.ICON_ERROR);
			box.setMessage("Indicare il nome della schedulazione");
			box.setText("Attenzione!");
			box.open();

			nameText.setFocus();

			return false;
		}

		try
		{
			Schedule sch=schedule;

			// A new Schedule is appended to the Vector before its fields are set; an edited one is
			// changed in place, so the list order stays the same.
			if (sch==null)
			{
				sch=new Schedule();
				schedules.add(sch);
			}

			sch.setScheduleName(nameText.getText());

			// A fresh SchDate replaces the old one on every save.
			SchDate date=new SchDate();

			date.getDays()[0]=sundayButton.getSelection();
			date.getDays()[1]=mondayButton.getSelection();
			date.getDays()[2]=tuesdayButton.getSelection();
			date.getDays()[3]=wednesdayButton.getSelection();
			date.getDays()[4]=thursdayButton.getSelection();
			date.getDays()[5]=fridayButton.getSelection();
			date.getDays()[6]=saturdayButton.getSelection();

			date.setNextOffset(offsetSpinner.getSelection());

			// The calendar starts at the current moment and only hour, minute and second are
			// overwritten. Saved at 10:15 with the picker at 08:30:00, it holds today's date at
			// 08:30:00, keeping the current milliseconds.
			Calendar calTime=new GregorianCalendar();
			calTime.set(Calendar.HOUR_OF_DAY, nextTimeDateTime.getHours());
			calTime.set(Calendar.MINUTE, nextTimeDateTime.getMinutes());
			calTime.set(Calendar.SECOND, nextTimeDateTime.getSeconds());

			date.setNextTime(calTime);

			// getByString turns the combo text back into the enum constant.
			date.setType(TypeOfOccurrences.getByString(typeCombo.getText()));

			sch.setDate(date);

			// The task is rebuilt by the selected editor's getNewTask and replaces the schedule's
			// old task.
			sch.setTask(taskEditors[taskCombo.getSelectionIndex()].getNewTask());

			return true;
		}
		catch (Exception ex)
		{
			// Errors are shown and false is returned, so the form stays open.
			showError(ex);
			return false;
		}
	}
}
