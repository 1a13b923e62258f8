/*
 * Shows and edits the chart actions that an ActionsChartManager loads for one user, field, record
 * and file, as a modal SWT dialog whose open call blocks in its own event loop until the shell is
 * disposed. A row of radio buttons sets a chart-type key in sceltaPassa, and loadTable rebuilds
 * the table from the manager's actions, keeping those whose chart time equals that key, or every
 * one for "all". Add and Edit swap the table contents for an inline ChartSqlEditor panel and
 * disable the main buttons and radios until its OK or Cancel is pressed, while Remove deletes from
 * the manager directly. Only Save writes the manager's actions back through the SqlAgent, and open
 * returns true after Save and false after Cancel.
 */
package com.pelladex.intview.extensions.chart;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.customactions.ChartSqlEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Acts as the Selection listener for its own five main buttons, so handleEvent dispatches by
 * comparing event.widget with each button field.
 */
public class ActionsChartMgrEditor extends Dialog implements Listener {
	private Shell shell = null;
	private String user = null;
	private String field = null;
	private String record = null;
	private String file = null;
	private SqlAgent agent = null;
	private ActionsChartManager manager = null;
	private IntView managerInt = null;
	/**
	 * Result handed back by open; Save sets it to true and Cancel to false before disposing the
	 * shell. It starts as true.
	 */
	private boolean returnValue = true;
	private Button bAdd = null;
	private Button bEdit = null;
	private Button bRemove = null;
	private Button bAssign = null;
	private Button bOk = null;
	private Button bCancel = null;
	private Table table1 = null;
	private Canvas cPuls = null;
	/**
	 * Header texts; their count also sizes each row's cell array, and index 0 is the ID column,
	 * drawn 40 pixels wide while the others get 240.
	 */
	private static final String[] colName = new String[] { "ID", "Titolo", "SQL" };
	private Button bOkAct = null;
	private Button bCancelAct = null;
	/**
	 * One editor instance serves every add and edit; editElement rebinds its agent and IntView
	 * each time, and the panel listener calls close on it when the panel is torn down.
	 */
	private final ChartSqlEditor actEditor = new ChartSqlEditor();

	/**
	 * Operations dispatched by manageAction; EDIT and REMOVE require a selected table row, ADD and
	 * ASSIGN do not.
	 */
	private enum OpType {
		ADD, EDIT, REMOVE, ASSIGN
	};

	public ActionsChartMgrEditor(Shell shlParent, SqlAgent agent, IntView manager) {
		super(shlParent);
		this.agent = agent;
		this.managerInt = manager;
	}

	/**
	 * The four keys are stored before loadManager because it passes them to loadActions, and a
	 * failure there propagates before any shell exists. The loop pumps events until Save, Cancel
	 * or the window frame disposes the shell, then returns returnValue.
	 */
	public boolean open(String user, String field, String record, String file) throws IntViewException {
		
		this.user = user;
		this.field = field;
		this.record = record;
		this.file = file;
		loadManager();
		
		this.setText(Messages.getString("text.chart.actions.modactfld")); //$NON-NLS-1$
		Shell parent = this.getParent();
		this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.shell.setText(this.getText());
		this.shell.setImage(parent.getImage());
		loadUI();
		this.shell.pack();
		this.shell.open();
		Display display = parent.getDisplay();
		while (!this.shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();

		return returnValue;
	}

	/**
	 * Creates a fresh manager on each call, so any actions loaded earlier are replaced by those
	 * read now.
	 */
	private void loadManager() throws IntViewException {
		manager = new ActionsChartManager();
		manager.loadActions(agent, user, field, record, file);
	}

	/**
	 * Exceptions from building the filter radios and the table, including the first loadTable, are
	 * rethrown as ActionException; the button column built after the try block is not wrapped.
	 */
	private void loadUI() throws IntViewException {
		try {
			GridLayout layout = new GridLayout(1, false);
			this.shell.setLayout(layout);
			
			// radiogroup per la scelta del tipo di chart
			Composite blocco1 = new Composite(this.shell, SWT.NONE);
			GridData gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			blocco1.setLayoutData(gridData);
			RowLayout radiogroup = new RowLayout();
			radiogroup.justify = true;
			blocco1.setLayout(radiogroup);
			// Buttons are created in screen order Tutti, Gauge, Torta, Barre, Linea, Giacenza,
			// Tempo, so the field numbers do not follow that order: getSelected maps p1 to "pie"
			// and p2 to "gauge".
			p0 = new Button(blocco1, SWT.RADIO);
			p0.setText("Tutti");
			p2 = new Button(blocco1, SWT.RADIO);
			p2.setText("Gauge");
			p1 = new Button(blocco1, SWT.RADIO);
			p1.setText("Torta");
			p3 = new Button(blocco1, SWT.RADIO);
			p3.setText("Barre");
			p4 = new Button(blocco1, SWT.RADIO);
			p4.setText("Linea");
			p5 = new Button(blocco1, SWT.RADIO);
			p5.setText("Giacenza");
			p6 = new Button(blocco1, SWT.RADIO);
			p6.setText("Tempo");

			// This block has two grid columns: the table on the left and the cPuls button column
			// on the right.
			this.blocco2 = new Composite(this.shell, SWT.NONE);
			GridLayout gridDatal = new GridLayout(2, false);
			this.blocco2.setLayout(gridDatal);
			this.table1 = new Table(blocco2, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
			this.table1.setLayoutData(new GridData(GridData.FILL_BOTH));
			this.table1.setLinesVisible(true);
			this.table1.setHeaderVisible(true);
			// crea tabella
			int i = 0;
			for (String st : ActionsChartMgrEditor.colName) {
				TableColumn column = new TableColumn(this.table1, SWT.NONE);
				column.setText(st);
				if (i == 0)
					column.setWidth(40);
				else
					column.setWidth(240);
				i++;
			}
			
			// Torta is checked first, so the initial filter key is "pie" and the table first lists
			// only pie actions.
			p1.setSelection(true);
			// filtro iniziale in base al tipo selezionato
			getSelected();
			// SWT fires a selection event both on the radio being unchecked and on the one being
			// checked; testing getSelection lets only the newly checked button recompute the
			// filter and reload, so the table is rebuilt once per click.
			SelectionListener selectionListener = new SelectionAdapter() {
		        public void widgetSelected(SelectionEvent e) {
		          Button source = ( Button)e.getSource();
		          if (source.getSelection()) {
		            getSelected();
		             try {
						// Load errors are only printed here, since this listener method cannot
						// throw the checked IntViewException.
						loadTable(sceltaPassa);
					} catch (IntViewException e1) {
						e1.printStackTrace();
					}
		          }
		        }
		      };
		      
		      // Add the listener to the buttons
		      p0.addSelectionListener(selectionListener);
		      p1.addSelectionListener(selectionListener);
		      p2.addSelectionListener(selectionListener);
		      p3.addSelectionListener(selectionListener);
		      p4.addSelectionListener(selectionListener);
		      p5.addSelectionListener(selectionListener);
		      p6.addSelectionListener(selectionListener);
		      
			loadTable(sceltaPassa);
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.show"), e); //$NON-NLS-1$
		}
		// canvas
		this.cPuls = new Canvas(this.blocco2, SWT.NONE);
		GridLayout pulsmenu = new GridLayout(1, false);
		pulsmenu.verticalSpacing = 6;
		this.cPuls.setLayout(pulsmenu);
		// Add
		this.bAdd = new Button(cPuls, SWT.PUSH);
		this.bAdd.setText(Messages.getString("default.add")); //$NON-NLS-1$
		this.bAdd.setToolTipText(Messages.getString("tooltip.action.add")); //$NON-NLS-1$
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		this.bAdd.setLayoutData(gd);
		this.bAdd.addListener(SWT.Selection, this);
		// Edit
		this.bEdit = new Button(cPuls, SWT.PUSH);
		this.bEdit.setText(Messages.getString("default.modify")); //$NON-NLS-1$
		this.bEdit.setToolTipText(Messages.getString("tooltip.action.mod")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.bEdit.setLayoutData(gd);
		this.bEdit.addListener(SWT.Selection, this);
		// Remove
		this.bRemove = new Button(cPuls, SWT.PUSH);
		this.bRemove.setText(Messages.getString("default.remove")); //$NON-NLS-1$
		this.bRemove.setToolTipText(Messages.getString("tooltip.action.del")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.bRemove.setLayoutData(gd);
		this.bRemove.addListener(SWT.Selection, this);
		// Ok
		this.bOk = new Button(cPuls, SWT.PUSH);
		this.bOk.setText(Messages.getString("default.save")); //$NON-NLS-1$
		this.bOk.setToolTipText(Messages.getString("tooltip.action.memo")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.bOk.setLayoutData(gd);
		this.bOk.addListener(SWT.Selection, this);
		// Cancel
		this.bCancel = new Button(cPuls, SWT.PUSH);
		this.bCancel.setText(Messages.getString("default.cancel")); //$NON-NLS-1$
		this.bCancel.setToolTipText(Messages.getString("tooltip.action.canc")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		this.bCancel.setLayoutData(gd);
		this.bCancel.addListener(SWT.Selection, this);
	}

	/**
	 * Clears and refills the table from the manager's action list in its order; each row carries
	 * its ActionChart as item data, which manageAction and the edit panel read back. A null ID
	 * shows as an empty cell. Example: with the key "gauge" an action whose chart time is "pie" is
	 * skipped, while with "all" every action is listed.
	 */
	private void loadTable(String sceltaPassa) throws IntViewException {
		try {
			this.table1.removeAll();
			// dati ..
			String[] vals = new String[ActionsChartMgrEditor.colName.length];
			// filtraggio in base al bottone premuto
			for (ActionChart f : this.manager.getActions()) {
				if(sceltaPassa.equals("all"))
				{	
				vals[0] = f.getChartId() == null ? "" : f.getChartId().toString();
				vals[1] = f.getChartTit();
				vals[2] = f.getChartSql();
				TableItem ti = new TableItem(this.table1, SWT.NONE);
				ti.setData(f);
				ti.setText(vals);
				}
				else if (f.getChartTime().equals(sceltaPassa))
				{
					vals[0] = f.getChartId() == null ? "" : f.getChartId().toString();
					vals[1] = f.getChartTit();
					vals[2] = f.getChartSql();
					TableItem ti = new TableItem(this.table1, SWT.NONE);
					ti.setData(f);
					ti.setText(vals);
				}
			}
		} catch (Exception exerr) {
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.buildvideo"), exerr); //$NON-NLS-1$
		}
	}

	/**
	 * Shows the failure in the project's error dialog, parented to this shell.
	 */
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}

	@Override
	public void handleEvent(Event event) {
		try {
			// If saveActions throws, returnValue and the shell stay as they are and the catch
			// below shows the error, so the user can retry or cancel.
			if (event.widget == this.bOk) {
				this.manager.saveActions(this.agent, this.user, this.field, this.record, this.file);
				this.returnValue = true;
				if (!this.shell.isDisposed())
					this.shell.dispose();
			}
			if (event.widget == this.bCancel) {
				this.returnValue = false;
				if (!this.shell.isDisposed())
					this.shell.dispose();
			}
			if (event.widget == this.bAdd)
				this.manageAction(ActionsChartMgrEditor.OpType.ADD);
			if (event.widget == this.bEdit)
				this.manageAction(ActionsChartMgrEditor.OpType.EDIT);
			if (event.widget == this.bRemove)
				this.manageAction(ActionsChartMgrEditor.OpType.REMOVE);
			
		} catch (Exception exerr) {
			this.showErrMsgBox(exerr);
		}
	}

	/**
	 * An index of -1 means no row is selected; for EDIT and REMOVE a warning box is shown and
	 * nothing else happens. The selected row's item data is the ActionChart that loadTable or the
	 * edit panel attached to it.
	 */
	private void manageAction(ActionsChartMgrEditor.OpType oper) throws Exception {
		
		int i = -1;
		if (oper == OpType.EDIT || oper == OpType.REMOVE) {
			i = this.table1.getSelectionIndex();
			if (i == -1) {
				MessageBox mb = new MessageBox(this.shell, SWT.ICON_WARNING | SWT.OK);
				mb.setMessage(Messages.getString("default.message.select")); //$NON-NLS-1$
				mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				mb.open();
				return;
			}
		}
		ActionChart act = i != -1 ? (ActionChart) this.table1.getItem(i).getData() : null;
	
		switch (oper) {
		case ADD:
			this.editElement(null);
			break;
		case EDIT:
			this.editElement(act);
			break;
		case REMOVE:
			this.removeElement(act);
			break;
		case ASSIGN:
			this.assignElement();
			break;
		}
	}

	// button per la gestione del tipo di chart
	private Composite blocco2;
	private Button p1;
	private Button p2;
	private Button p3;
	private Button p4;
	private Button p5;
	private Button p6;
	private Button p0;
	/**
	 * Current filter key, written by getSelected and read by the radio listener and by the panel's
	 * Cancel path.
	 */
	private String sceltaPassa;
	
	private void editElement(final ActionChart action) throws Exception {
		// Every main button and filter radio is disabled while the inline editor is open, and the
		// shared listener below enables them again on cancel and on an OK that passes the check.
		this.bAdd.setEnabled(false);
		this.bEdit.setEnabled(false);
		this.bRemove.setEnabled(false);
		this.bOk.setEnabled(false);
		this.bCancel.setEnabled(false);
		// button per la gestione del tipo di chart
		this.p0.setEnabled(false);
		this.p1.setEnabled(false);
		this.p2.setEnabled(false);
		this.p3.setEnabled(false);
		this.p4.setEnabled(false);
		this.p5.setEnabled(false);
		this.p6.setEnabled(false);
		
		
		// The table stays empty while the panel is open; Cancel refills it with the current filter
		// and OK refills it with "all".
		this.table1.removeAll();
		// Canvas ..
		final Canvas canv = new Canvas(this.shell, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		canv.setLayoutData(gd);
		canv.setLayout(new GridLayout(2, false));
		Group gEdit = new Group(canv, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gEdit.setLayoutData(gd);
		gEdit.setText(Messages.getString("text.actions.specificparms"));
		gEdit.setLayout(new FillLayout());
		// The editor is bound to the system SQL agent obtained from IntView, not to the agent
		// given to the constructor.
		this.actEditor.setSqlAgent(managerInt.getSqlSystemAgent());
		this.actEditor.setIntView(managerInt);
		String daPassare = null;
		if (action != null) {
			daPassare = action.getChartParms() + ";" + action.getChartInfo();
		}
		this.actEditor.load(gEdit, action == null ? null : daPassare);
		this.bOkAct = new Button(canv, SWT.PUSH);
		this.bOkAct.setText(Messages.getString("default.ok"));
		gd = new GridData();
		gd.widthHint = 100;
		this.bOkAct.setLayoutData(gd);
		this.bCancelAct = new Button(canv, SWT.PUSH);
		this.bCancelAct.setText(Messages.getString("default.cancel"));
		gd = new GridData();
		gd.widthHint = 100;
		this.bCancelAct.setLayoutData(gd);
		// ascoltatore
		Listener listen = new Listener() {
			public void handleEvent(Event event) {
				// A failed check returns before the editor closes, leaving the edit canvas open
				// with the main buttons still disabled so the user can correct the input.
				if (event.widget == ActionsChartMgrEditor.this.bOkAct
						&& !ActionsChartMgrEditor.this.actEditor.check())
					return;
				// Ripristino delle condizioni standard ..
				ActionsChartMgrEditor.this.bAdd.setEnabled(true);
				ActionsChartMgrEditor.this.bEdit.setEnabled(true);
				ActionsChartMgrEditor.this.bRemove.setEnabled(true);
				ActionsChartMgrEditor.this.bOk.setEnabled(true);
				ActionsChartMgrEditor.this.bCancel.setEnabled(true);
				// button per la gestione del tipo di chart
				ActionsChartMgrEditor.this.p0.setEnabled(true);
				ActionsChartMgrEditor.this.p1.setEnabled(true);
				ActionsChartMgrEditor.this.p2.setEnabled(true);
				ActionsChartMgrEditor.this.p3.setEnabled(true);
				ActionsChartMgrEditor.this.p4.setEnabled(true);
				ActionsChartMgrEditor.this.p5.setEnabled(true);
				ActionsChartMgrEditor.this.p6.setEnabled(true);
				// Cancel leaves the manager's action untouched and refills the table with the
				// filter the radios last set.
				if (event.widget == ActionsChartMgrEditor.this.bCancelAct) {
					try {
						ActionsChartMgrEditor.this.loadTable(sceltaPassa);
					} catch (IntViewException e) {
						e.printStackTrace();
					}
					ActionsChartMgrEditor.this.table1.deselectAll();
				}
				if (event.widget == ActionsChartMgrEditor.this.bOkAct) {
					// Dopo aver premuto OK simuliamo un click su "tutti"
					p0.setSelection(true);
					p1.setSelection(false);
					p2.setSelection(false);
					p3.setSelection(false);
					p4.setSelection(false);
					p5.setSelection(false);
					p6.setSelection(false);
					try {
						// This reload runs before a new action is added to the manager and before
						// an edited one receives its new values, so a new action is not yet listed
						// and an edited row still shows old text; both are corrected by hand
						// below.
						ActionsChartMgrEditor.this.loadTable("all");
					} catch (IntViewException e) {
						e.printStackTrace();
					}
					ActionChart newAct = action;
					// Se l'elemento non esiste va creato e aggiunto
					if (action == null) {
						newAct = new ActionChart();
						ActionsChartMgrEditor.this.manager.addAction(newAct);
					}
					// parsing della risposta dall'editor
					String parametri = ActionsChartMgrEditor.this.actEditor.save();
					String time = "";
					String sql = "";
					String info = ActionsChartMgrEditor.this.actEditor.info();
					if (parametri != null) {
						// The editor's save string is split on ';': field 0 becomes the SQL and
						// field 6 the chart time that the radio filter compares. Example:
						// "S;a;b;c;d;e;pie" yields SQL "S" and time "pie". String.split drops
						// trailing empty fields, so the seventh field must be non-empty; a null
						// string leaves both values empty.
						String[] v = parametri.split(";");
						sql = v[0];
						time = v[6];
					}
					
					newAct.setChartSql(sql);
					// The whole string is kept as the parameters, which a later edit feeds back to
					// the editor together with the info.
					newAct.setChartParms(parametri);
					newAct.setChartInfo(info);
					newAct.setChartTime(time);
					
					newAct.setChartTit(ActionsChartMgrEditor.this.actEditor.getTitoloChart());
					// Carica nella tabella
					if (action == null) {
						String[] vals = new String[ActionsChartMgrEditor.colName.length];
						TableItem ti = new TableItem(ActionsChartMgrEditor.this.table1, SWT.NONE);
						ti.setData(newAct);
						vals[0] = "";
						vals[1] = newAct.getChartTit();
						vals[2] = newAct.getChartSql();
						ti.setText(vals);
					} else {
						// The row to update is the one holding this action as data, since the
						// earlier reload with "all" leaves no row selected.
						int i = -1;
						for (int k = 0; k < ActionsChartMgrEditor.this.table1.getItemCount(); k++)
							if (ActionsChartMgrEditor.this.table1.getItem(k).getData() == action)
								i = k;
						if (i != -1) {
							String[] vals = new String[ActionsChartMgrEditor.colName.length];
							TableItem dasettare = ActionsChartMgrEditor.this.table1.getItem(i);
							vals[0] = newAct.getChartId() == null ? "" : newAct.getChartId().toString();
							vals[1] = newAct.getChartTit();
							vals[2] = newAct.getChartSql();
							dasettare.setText(vals);
						}
						ActionsChartMgrEditor.this.table1.deselectAll();
					}
				}
				// disattiva valorizzatori
				ActionsChartMgrEditor.this.actEditor.close();
				ActionsChartMgrEditor.this.bOkAct.dispose();
				ActionsChartMgrEditor.this.bCancelAct.dispose();
				// scarica
				canv.dispose();
				ActionsChartMgrEditor.this.shell.pack(true);
			}
		};
		this.bOkAct.addListener(SWT.Selection, listen);
		this.bCancelAct.addListener(SWT.Selection, listen);
		// Repacks so the shell grows to fit the new panel.
		this.shell.pack(true);
	}

	/**
	 * Removes the action from the manager only; nothing reaches the database until Save. The table
	 * is then rebuilt with the "pie" key.
	 */
	private void removeElement(ActionChart act) throws Exception {

		this.manager.delAction(act);
		loadTable("pie");
	}

	/**
	 * Opens the assignment dialog with the same keys and agent; this editor reads nothing back
	 * from it.
	 */
	private void assignElement() throws Exception {
		ActionChartAssign acs = new ActionChartAssign(this.shell);
		acs.open(this.user, this.field, this.record, this.file, this.agent);
	}

	/**
	 * Maps the checked radio to the key loadTable compares with each action's chart time: Tutti
	 * gives all, Torta pie, Gauge gauge, Barre barre, Linea linea, Giacenza stacked and Tempo
	 * time. With no radio checked the key stays empty, so only actions whose chart time is the
	 * empty string are listed.
	 */
	private void getSelected() {
		
		sceltaPassa="";
		
		if (p0.getSelection())
			sceltaPassa = "all";
		
		if (p1.getSelection())
			sceltaPassa = "pie";

		else if(p2.getSelection())
			sceltaPassa = "gauge";
		
		else if(p3.getSelection())
			sceltaPassa = "barre";
		
		else if(p4.getSelection())
			sceltaPassa = "linea";
		
		else if(p5.getSelection())
			sceltaPassa = "stacked";
		
		else if(p6.getSelection())
			sceltaPassa = "time";

	}

}
