/*
 * A modal SWT dialog lists users with checkboxes and saves which of them are linked to one action
 * in the ivnuseractions table. open stores the action and builds the widgets through loadUI.
 * loadUI calls loadList, which reads the action's current rows and checks the matching users. open
 * then runs the event loop until the shell is disposed. handleEvent routes the four buttons, and
 * open returns the flag the closing button left.
 */
package com.pelladex.intview.actions;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ActionGestUteEditor extends Dialog implements Listener {
	private Shell shell = null;
	private SqlAgent agent = null;
	/**
	 * Starts as true, so closing the window from its title bar, without either button, also
	 * reports true.
	 */
	private boolean returnValue = true;
	private List<String> listaUte = null;
	
	private Button BSelect = null;
	private Button BDeselect = null;
	private Button bCancel = null;
	private Button bSalva = null;
	
	private Table table = null;
	
	private Action azione;
	
	public ActionGestUteEditor(Shell shell, SqlAgent agent, String[]listaUte) {
		super(shell);
		this.shell = shell;
		this.agent = agent;
		if(listaUte!=null){
		  this.listaUte=Arrays.asList(listaUte);
		}else{
		  this.listaUte=new ArrayList<String>();	
		}
	}

	public boolean open(Action azione) throws IntViewException {
        Shell parent = getParent();
        setText(Messages.getString("text.actions.gestute"));
        // Replaces the shell given to the constructor with a new modal child, which later parents
        // the error box.
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        shell.setText(getText());
        shell.setImage(parent.getImage());
       
        // Must be assigned before loadUI, because loadList builds its query from azione.getIdAz().
        this.azione = azione;
        loadUI();
        shell.pack();
        shell.open();
        Display display = parent.getDisplay();
        while (!shell.isDisposed())
          if (!display.readAndDispatch()) display.sleep();
    
        return returnValue;
    }
	private void loadUI() throws IntViewException{
		try{
			GridLayout layout=new GridLayout(2, false);
			shell.setLayout(layout);
			// SWT.CHECK gives every row a checkbox, whose state salvaAggiornamento later turns
			// into database rows.
			table = new Table(shell, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
		    loadList();
		    Rectangle clientArea = shell.getClientArea();
		    table.setBounds(clientArea.x, clientArea.y, 100, 100);
		    GridData gd = new GridData(GridData.FILL_VERTICAL);
		    
		    // The layout has two columns, so spanning five rows keeps the table in the first
		    // column while the four buttons stack one per row in the second.
		    gd.verticalSpan=5;
		    gd.widthHint=300;
		    gd.heightHint=200;
		    table.setLayoutData(gd);
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
		  throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.show"), e);
		} 
		
	    BSelect=new Button(shell, SWT.PUSH);
	    BSelect.setText(Messages.getString("text.actions.selall"));
	    BSelect.setToolTipText(Messages.getString("text.actions.selall"));
	    GridData gd=new GridData(GridData.FILL_HORIZONTAL);
	    BSelect.setLayoutData(gd);
	    BSelect.addListener(SWT.Selection, this);
	    
	    BDeselect=new Button(shell, SWT.PUSH);
	    BDeselect.setText(Messages.getString("text.actions.deselall"));
	    BDeselect.setToolTipText(Messages.getString("text.actions.deselall"));
	    gd=new GridData(GridData.FILL_HORIZONTAL);
	    BDeselect.setLayoutData(gd);
	    BDeselect.addListener(SWT.Selection, this);
	    
	    bSalva = new Button(shell, SWT.PUSH);
	    bSalva.setText(Messages.getString("default.save"));
	    bSalva.setToolTipText(Messages.getString("default.save"));
	    gd=new GridData(GridData.FILL_HORIZONTAL);
	    bSalva.setLayoutData(gd);
	    bSalva.addListener(SWT.Selection, this);
	    
	    bCancel = new Button(shell, SWT.PUSH);
	    bCancel.setText(Messages.getString("default.erase"));
	    bCancel.setToolTipText(Messages.getString("default.erase"));
	    gd=new GridData(GridData.FILL_HORIZONTAL);
	    bCancel.setLayoutData(gd);
	    bCancel.addListener(SWT.Selection, this);
	}
	private void loadList() throws Exception{
		ResultSet rs = null;
		
		agent.openTransaction();
		
		List<String> listaAzUt=new ArrayList<String>();
		// The DB2400 agent gets the USER column in double quotes because USER is also an SQL
		// keyword; other agents get it bare.
		if( agent instanceof DB2400SqlAgent) {
			rs = agent.executeSelect("SELECT \"USER\" FROM ivnuseractions where azione = "+azione.getIdAz(), false);
		}else {
			rs = agent.executeSelect("SELECT USER FROM ivnuseractions where azione = "+azione.getIdAz(), false);
		}
		while(rs.next()) {
			listaAzUt.add(rs.getString("USER"));
		}
		rs.close();
		
		// The connection is closed once the stored names are read, before any table rows are
		// built.
		agent.closeConnection();
		for(int i=0;i<listaUte.size();i++){
			TableItem item = new TableItem(table, SWT.NONE);
		    item.setText(""+listaUte.get(i));
		    // A user is checked only on an exact string match, so with stored rows "anna" and
		    // "luca" and listaUte [anna, marco], only anna is checked and luca is not shown.
		    if(listaAzUt.contains(listaUte.get(i))){
		    		item.setChecked(true);
			}
		}
	}
	@Override
	public void handleEvent(Event event) {
	    try {
	      // If salvaAggiornamento throws, returnValue and dispose are skipped, so the dialog stays
	      // open and the error box is shown instead.
	      if (event.widget == bSalva) {
	        salvaAggiornamento();
	        returnValue = true;
	        if ( !shell.isDisposed())
	          shell.dispose();
	      }
	     if (event.widget == bCancel) {
	        returnValue = false;
	        if ( !shell.isDisposed())
	          shell.dispose();
	      }
	     if (event.widget == BSelect) {
	        modificaflag(true);
	      }
	     if (event.widget == BDeselect) {
	        modificaflag(false);
	      }
	    } catch (Exception e) {
	      showErrMsgBox(e);
	    }
	    
	}
	/**
	 * Replaces the action's whole assignment in one transaction: it deletes every row for the
	 * action, then inserts one row per checked item.
	 */
	private void salvaAggiornamento() throws IntViewException {
		agent.openTransaction();
		boolean committed = false;
		try {
		agent.executeUpdate("delete from ivnuseractions where  azione="+azione.getIdAz());
		// If nothing is checked, only the delete runs, which leaves the action with no users.
		for(int i=0;i<table.getItems().length;i++){
			if (table.getItem(i).getChecked()) {
				//Raddoppia gli apici per usare il nome utente come letterale SQL
				String utente = table.getItem(i).getText().replace("'", "''");
				if( agent instanceof DB2400SqlAgent) {
					String sql11 = "INSERT INTO ivnuseractions (\"USER\", azione) VALUES "+"('" + utente + "', " + azione.getIdAz()+")";
					agent.executeUpdate(sql11);
				}else {
					String sql11 = "INSERT INTO ivnuseractions (USER, azione) VALUES "+"('" + utente + "', " + azione.getIdAz()+")";
					agent.executeUpdate(sql11);
				}
			}
		} 
		agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
		committed = true;
		} finally {
			// committed becomes true only after a successful commit, so any earlier failure,
			// including a failing commit, triggers a rollback. Errors from the rollback are
			// swallowed so the original exception still reaches handleEvent.
			if (!committed) {
				try { agent.closeTransaction(SqlAgent.CloseTransactionType.ROLLBACK); } catch (Exception e2) {	/* do nothing */ }
			}
		}
	}
	private void modificaflag(boolean flag){
		// Changes only the on-screen checkboxes; nothing is stored until save is pressed.
		for(TableItem item : table.getItems()) {
		    item.setChecked(flag);
		}
		table.redraw();
	}
	private void showErrMsgBox(Exception exerr) {
	    IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
	    ivm.open(exerr);
	  }
}
