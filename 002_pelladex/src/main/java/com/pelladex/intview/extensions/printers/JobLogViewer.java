/*
 * Shows the QSYSOPR message queue of an IBM i system in a modal SWT dialog and lets the user reply
 * to selected messages. The constructor creates the queue object, open() builds the window and
 * runs the event loop until the shell is disposed, and loadTable() fills the one-column table in
 * two passes. Replies go through answerMsgs(), which sends the typed text to the selected rows and
 * then reloads the table. The queue's selection flags are shared state: each loadMsg call reads
 * whatever filter loadTable set just before it.
 */
package com.pelladex.intview.extensions.printers;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.MessageQueue;
import com.ibm.as400.access.QueuedMessage;
import com.pelladex.intview.commons.Messages;

import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class JobLogViewer extends Dialog {
	
	private Shell shell=null;
	private Table table1=null;
	private MessageQueue queue=null;
	private AS400 as400=null;
	private Text tAns=null;


	
	public JobLogViewer(Shell shlParent, AS400 as400) throws Exception  {
		super(shlParent);
		this.as400=as400;
		businessInit();
	}
	
	private void businessInit() throws Exception{
		// The path names the QSYSOPR queue in library QSYS in integrated file system form;
		// messages are read only later, by queue.load() in loadMsg.
		queue=new MessageQueue(as400,"/QSYS.LIB/QSYSOPR.MSGQ");
	}
	
	public boolean open() throws Exception{
		setText(Messages.getString("text.extensions.printers.sysoprmgr"));
		Shell parent= getParent();
		shell=new Shell(parent,SWT.SHELL_TRIM | SWT.APPLICATION_MODAL | SWT.BORDER);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		loadUI();
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		// Blocks until the exit button or the window close disposes the shell, so open() returns
		// only after the dialog is gone, and it always returns true.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}
	
	private void loadUI() throws Exception{
		// Four columns: the table spans all four in the first row, and the exit button, answer
		// label, answer field and reply button fill the second row in that order.
		GridLayout layout =new GridLayout(4, false);
		shell.setLayout(layout);
		buildTable();
		loadTable();
		Button bExit =new Button(shell, SWT.NONE);
		bExit.setText(Messages.getString("default.exit"));
		GridData gd=new GridData();
		gd.widthHint=50;
		bExit.setLayoutData(gd);
		bExit.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				if (!shell.isDisposed()) shell.dispose();
			}
			
		});
		Label lab=new Label(shell, SWT.NULL);
		lab.setText(Messages.getString("default.answer"));
		tAns=new Text(shell, SWT.NULL);
		gd=new GridData();
		gd.widthHint=10;
		tAns.setLayoutData(gd);
		Button bAns=new Button(shell, SWT.NONE);
		bAns.setText(Messages.getString("default.reply"));
		gd=new GridData();
		gd.widthHint=50;
		bAns.setLayoutData(gd);
		bAns.addSelectionListener(new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Any exception from replying or reloading is shown in an error box with its text
			// instead of leaving the listener.
			public void widgetSelected(SelectionEvent e) {
				try{
					answerMsgs();
				}catch(Exception ex){
					MessageBox mb=new MessageBox(shell, SWT.ICON_ERROR|SWT.OK);
					mb.setMessage(ex.toString());
					mb.setText(Messages.getString("default.error"));
					mb.open();
				}
			}
			
		});
		shell.pack();
	}
	
	private void answerMsgs() throws Exception{
		String text=tAns.getText();
		// An empty answer sends nothing; the user gets a warning and focus returns to the field.
		if (text.isEmpty()){
			MessageBox mb=new MessageBox(shell, SWT.ICON_WARNING|SWT.OK);
			mb.setMessage(Messages.getString("message.extensions.invalidans"));
			mb.setText(Messages.getString("default.warning"));
			mb.open();
			tAns.setFocus();
			return;
		}
		TableItem[] items=table1.getSelection();
		if (items.length==0){
			MessageBox mb=new MessageBox(shell, SWT.ICON_INFORMATION|SWT.OK);
			mb.setMessage(Messages.getString("message.extensions.noanselements"));
			mb.setText(Messages.getString("default.warning"));
			mb.open();
			return;
		}
		// Only rows from the reply-needed pass carry a QueuedMessage as data, so grayed rows
		// selected with them are skipped; each reply is addressed by the message key.
		for (TableItem ti:items)
			if (ti.getData()!=null){
				QueuedMessage qm=(QueuedMessage)ti.getData();
				queue.reply(qm.getKey(), text, false);
			}
		// Reloading makes the table reflect the queue after the replies; the answer field is
		// cleared only when every reply succeeded.
		loadTable();
		tAns.setText("");
	}
	
	
	// Messages needing a reply are listed first, followed by the others
	private void loadTable() throws Exception{
		// queue.load() in loadMsg uses the flags set at that moment, so each filter must be set
		// before its call; the first pass gets reply-needed messages and the second the rest,
		// which puts reply-needed ones at the top.
		table1.removeAll();
		queue.setSelectMessagesNeedReply(true);
		queue.setSelectMessagesNoNeedReply(false);
		queue.setSelectMessagesNoNeedReply(false);
		loadMsg(true);
		queue.setSelectMessagesNeedReply(false);
		queue.setSelectMessagesNoNeedReply(true);
		queue.setSelectMessagesNoNeedReply(true);
		loadMsg(false);
	}

	
	/**
	 * With request true, rows are green and keep the QueuedMessage for replying; otherwise rows
	 * are grayed with no data, red for escape messages, blue for diagnostic and request types, and
	 * default color for the rest.
	 */
	private void loadMsg(boolean request) throws Exception{
		queue.load();
		Enumeration e=queue.getMessages();
		while (e.hasMoreElements()){
			QueuedMessage qm=(QueuedMessage)e.nextElement();
			TableItem ti= new TableItem(table1, SWT.NULL);
			ti.setGrayed(!request);
			ti.setText(new String [] {qm.getText()});
			if (request) ti.setData(qm);
			int mt=qm.getType();
			if (request)
				ti.setForeground(table1.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			else
				if (mt==QueuedMessage.ESCAPE)
					ti.setForeground(table1.getDisplay().getSystemColor(SWT.COLOR_RED));
				else if ((mt==QueuedMessage.DIAGNOSTIC) || (mt==QueuedMessage.REQUEST) || (mt==QueuedMessage.REQUEST_WITH_PROMPTING))
					ti.setForeground(table1.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		
		}
	}
	
	
	
	private void buildTable() {
		// SWT.MULTI lets several messages be selected so one answer is sent to each of them.
		table1 = new Table(shell,  SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL  | SWT.FULL_SELECTION | SWT.BORDER );
		GridData gd= new GridData(GridData.FILL_BOTH);
		gd.heightHint=200;
		gd.widthHint=400;
		gd.horizontalSpan=4;
		table1.setLayoutData(gd);
		table1.setLinesVisible (true);
		table1.setHeaderVisible (true);
		TableColumn col = new TableColumn (table1, SWT.NONE);
		col.setText (Messages.getString("default.message"));
		col.setWidth(400);
	}

	@Override
	protected void finalize() throws Throwable {
		// Disposes the shell if the dialog is collected while its window still exists.
		if (!shell.isDisposed()) shell.dispose();
		super.finalize();
	}

}
