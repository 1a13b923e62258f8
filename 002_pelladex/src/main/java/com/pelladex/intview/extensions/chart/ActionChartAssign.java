/*
 * Lets the user attach their own charts to the current screen file, detach them, and save the
 * result. open loads the user's charts and this file's chart views through ActionsChartManager,
 * builds a two-table dialog and runs a modal event loop until the shell is disposed. Add copies
 * the chart selected in the first table into a new view held only in memory. Remove drops the
 * selected view from memory. Save writes the whole view list back in one transaction, while Cancel
 * closes without writing. The returned boolean tells the caller which button ended the dialog.
 */
package com.pelladex.intview.extensions.chart;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.sql.SqlAgent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 
 * Associa un campo del chart a una videata
 */
public class ActionChartAssign extends Dialog implements Listener {

	private Shell shell=null;
	private Table table1=null;
	private Table table2=null;
	private Button bAdd=null;
	private Button bRemove=null;	
	private Button bOk=null;
	private Button bCancel=null;	
	private String user=null;
	private String field=null;
	private String record=null;
	private String file=null;
	private SqlAgent agent=null;
	/**
	 * Holds the in-memory lists; a table row maps to the list entry at the same position, so each
	 * table is reloaded after its list changes.
	 */
	private ActionsChartManager manager=null;
	/**
	 * Cancel sets this false and Save sets it true; open returns it once the event loop ends.
	 */
	private boolean returnValue=true;
	
	/**
	 * The header order matches the order in which loadTable1 fills vals: id, title, SQL.
	 */
	private static final String[] colName = new String[] { "ID", "Titolo","SQL"};
	private static final String[] colName2 = new String[] { "ID", "VideoFile","VideoFormat","Titolo"};	
	 /**
	  * manageAction's switch only handles ADD and REMOVE.
	  */
	 private enum  OpType
	 {
		 ADD,
		 EDIT,
		 REMOVE,
		 ASSIGN
	 };		
	public ActionChartAssign(Shell parent) {
		super (parent);

	}
	/**
	 * Blocks the calling UI thread until the shell is disposed. The data loads before any widget
	 * exists, so a database failure throws out of open before a window is shown.
	 */
	public boolean open (String user, String field, String record, String file, SqlAgent agent) throws IntViewException{
		this.user=user;
		this.field=field;
		this.record=record;
		this.file=file;
		this.agent=agent;
		// This runs before loadUI because the UI fills both tables from the manager's lists.
		loadManager();
		// Create the dialog window
		setText(Messages.getString("text.chart.actions.modactass"));
		Shell parent = getParent();
		shell = new Shell (parent, SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL);		
        shell.setText (getText ());
        shell.setImage(parent.getImage());
        loadUI();
        shell.pack();
        shell.open();
		Display display = parent.getDisplay ();		
		while (!shell.isDisposed ()) {
			if (!display.readAndDispatch ()) display.sleep ();
		}			
		return returnValue;
	}
	private void loadManager() throws IntViewException{	
		manager = new ActionsChartManager();
		// Charts are filtered by user only, while views are filtered by user and file; both calls
		// append to this fresh manager's empty vectors.
		manager.loadActions(agent, user, field, record, file);
		manager.loadChartViews (agent,user,field,record,file);
	}
	private void loadUI() throws IntViewException{
		// In the two-column grid each table takes the left cell and its button the right, while
		// the labels span both columns.
		GridLayout layout = new GridLayout (2, false);
		shell.setLayout (layout);
		
		GridData gdt=new GridData(GridData.FILL_BOTH);
		gdt.horizontalSpan=2;
		Label lab1=new Label (shell,SWT.NONE);
		lab1.setText("Elenco Grafici Disponibili");
		lab1.setLayoutData(gdt);	
        
        table1 = new Table (shell, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        gdt=new GridData(GridData.FILL_BOTH);
        gdt.horizontalSpan=1;
        table1.setLayoutData(gdt);
        table1.setLinesVisible(true);
        table1.setHeaderVisible(true);
        // The ID column is 50 wide, the SQL column 300, and the title column 100.
        int i=0;
        for (String st: colName){   
        	final TableColumn column = new TableColumn (table1, SWT.NONE);
        	column.setText(st);
        	if (i==0){
        		column.setWidth(50);
        	}else if (i==2){
        		column.setWidth(300);
        	}else{
        		column.setWidth(100);
        	}
        	i++;
        }
        //chart
        loadTable1();

        bAdd =new Button(shell,SWT.PUSH);
        bAdd.setText(Messages.getString("default.add"));
        bAdd.setToolTipText(Messages.getString("tooltip.action.add"));
        GridData gd= new GridData (GridData.FILL_HORIZONTAL);
        gd.verticalAlignment=SWT.FILL;
        bAdd.setLayoutData(gd);
		bAdd.addListener (SWT.Selection, this);
		
		Label lab3=new Label (shell,SWT.NONE);
		lab3.setText("Elenco Grafici Videata Corrente: "+file);
		gdt=new GridData(GridData.FILL_BOTH);
		gdt.horizontalSpan=2;
		lab3.setLayoutData(gdt);
			        
        table2 = new Table (shell, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        gdt=new GridData(GridData.FILL_BOTH);
        gdt.horizontalSpan=1;
        table2.setLayoutData(gdt);
        table2.setLinesVisible(true);
        table2.setHeaderVisible(true);

        int j=0;
        for (String st: colName2){     
        	final TableColumn column = new TableColumn (table2, SWT.NONE);
        	column.setText(st);
        	column.setWidth(100);
        	j++;
        }
        //chartview
        loadTable2();	
                
        bRemove =new Button(shell,SWT.PUSH);
        bRemove.setText(Messages.getString("default.remove"));
        bRemove.setToolTipText(Messages.getString("tooltip.action.del"));
        gd= new GridData (GridData.FILL_HORIZONTAL);
        gd.verticalAlignment=SWT.FILL;
        bRemove.setLayoutData(gd);
		bRemove.addListener (SWT.Selection, this);
		
		//bottoni in basso
		Label lab4=new Label (shell,SWT.NONE);
		lab4.setText("");
		gdt=new GridData(GridData.FILL_BOTH);
		gdt.horizontalSpan=2;
		lab4.setLayoutData(gdt);		
		
		bOk=new Button(shell,SWT.PUSH);
		bOk.setText(Messages.getString("default.save"));
		bOk.setToolTipText(Messages.getString("tooltip.action.memo"));
		gd= new GridData (GridData.FILL_HORIZONTAL);
		bOk.setLayoutData (gd);
		bOk.addListener (SWT.Selection, this);	
		
		bCancel= new Button(shell,SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel"));
		bCancel.setToolTipText(Messages.getString("tooltip.action.canc"));
		gd= new GridData (GridData.FILL_HORIZONTAL);
		bCancel.setLayoutData (gd);
		bCancel.addListener (SWT.Selection, this);	
		
	}
	/**
	 * Rows are added in list order, so a selection index in table1 is also the index to pass to
	 * manager.getAction. A null chart id makes toString throw, and that error is rethrown as a
	 * VideoException.
	 */
	private void loadTable1() throws IntViewException{		
		try{
			table1.removeAll();
	        String[] vals= new String[colName.length];  
	        for (ActionChart f: manager.getActions ()){ // chart action
	        	vals[0]=f.getChartId().toString();
	        	vals[1]=f.getChartTit();
	        	vals[2]=f.getChartSql();
	        	TableItem ti=new TableItem(table1,SWT.NONE);
	        	ti.setData(f);
	        	ti.setText(vals);
	        }	
		}catch (Exception e){
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.extensions.buildvideo"),e);
		}
	}	
	/**
	 * Rows follow the view list order, so row j corresponds to manager.getChartView(j).
	 */
	private void loadTable2()  throws IntViewException{		
		try{
			table2.removeAll();
	        String[] vals= new String[colName2.length];  
	        for (ChartView f: manager.getChartView ()){ // chart view
	        	vals[0]=f.getChartId().toString();
	        	vals[1]=f.getChartVideoFile();
	        	vals[2]=f.getChartVideoFormat();
	        	vals[3]=f.getChartTit();	        	
	        	TableItem ti=new TableItem(table2,SWT.NONE);
	        	ti.setData(f);
	        	ti.setText(vals);
	        }	
		}catch (Exception e){
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.extensions.buildvideo"),e);
		}
	}		
	@Override
	public void handleEvent(Event event) {
		try{		
			if (event.widget==bOk){ // save	            
				// The save happens before the dispose call, so a failure skips both setting
				// returnValue and closing the dialog.
				manager.saveChartView(agent, user, field, record, file);
				returnValue=true;
				if (!shell.isDisposed())
				 shell.dispose (); 			
			}
			if (event.widget==bCancel){ // Quit
				returnValue=false;
				if (!shell.isDisposed())
				 shell.dispose (); 		
			}				 	
			if (event.widget==bAdd){ // Add
				manageAction(OpType.ADD);
			}	
			if (event.widget==bRemove){ // Remove
				manageAction(OpType.REMOVE);
			}			
		}catch(Exception e){
			showErrMsgBox(e);			
		}
		
	}
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell); 
		ivm.open(exerr);
	}
	/**
	 * A selection index of -1 means no row is chosen, so a warning is shown and nothing changes.
	 * Example: choosing the third row of table1 gives i = 2, which maps to manager.getAction(2).
	 */
	private void manageAction(OpType oper) throws Exception {
		int i,j;
		i=j=-1;
			if (oper==OpType.ADD){
				i=table1.getSelectionIndex();
				if (i==-1){					
					MessageBox mb= new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					mb.setMessage(Messages.getString("default.message.select"));
					mb.setText(Messages.getString("default.warning"));
					mb.open();
					return;
				}
			}
			if (oper==OpType.REMOVE){
				j=table2.getSelectionIndex();
				if (j==-1){					
					MessageBox mb= new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
					mb.setMessage(Messages.getString("default.message.select"));
					mb.setText(Messages.getString("default.warning"));
					mb.open();
					return;
				}
			}			
			// These indices are valid because each table is rebuilt from its manager list after
			// every change.
			ActionChart act= i!=-1 ? manager.getAction(i):null;	
			ChartView chv = j!=-1 ? manager.getChartView(j):null;
			switch (oper) {
			case ADD:				
				addElement(act);				
			break;
			case REMOVE:
				removeElement(chv);					
			break;
		}				
	}
	/**
	 * Only the in-memory list changes here; on Save, saveChartView deletes the stored row whose
	 * sequence number has fallen past the shortened list.
	 */
	private void removeElement(ChartView chv) throws Exception {		
		manager.delChartView(chv);
		loadTable2();		
	}
	/**
	 * The new view is appended at the end of the list and stores the record as its video format.
	 * Example: with three views already listed, it is saved with chviewseqz 3. Adding the same
	 * chart twice creates two views.
	 */
	private void addElement(ActionChart act) throws Exception {
		
		ChartView chnew = new ChartView();
		chnew.setChartId(act.getChartId());
		chnew.setChartUserView(user);
		chnew.setChartVideoFile(file);
		chnew.setChartVideoFormat(record);
		chnew.setChartTit(act.getChartTit());
		manager.addChartView(chnew);
		loadTable2();		
	}
}
