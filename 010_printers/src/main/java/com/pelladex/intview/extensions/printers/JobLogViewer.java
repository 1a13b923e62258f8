/*
 * Shows a modal dialog that lists the messages on the system's QSYSOPR message queue and lets the
 * user send one answer to the selected messages that need a reply. open builds the shell: a
 * message table above one row holding an exit button, an answer label, an answer field and a reply
 * button. It then calls refresh, which clears the table and fills it in two passes, reply-needed
 * messages first and then messages needing no reply. The reply button calls replySelected, which
 * replies through the same shared messageQueue and then refreshes again. open runs its own SWT
 * event loop and returns only after the shell is disposed.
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

	Shell shell = null;
	Table table = null;
	/**
	 * Created once in the constructor and reused by every refresh; refresh rewrites its selection
	 * flags before each load.
	 */
	MessageQueue messageQueue = null;
	private AS400 system = null;

	/**
	 * Read by replySelected and cleared after the replies are sent.
	 */
	Text answerText = null;

	/**
	 * Reply Dialog
	 */
	public JobLogViewer(Shell parentShell, AS400 system) {
		super(parentShell);
		this.system = system;
		// Only binds the queue object to the system and path; messages are fetched later, when
		// loadMessages calls load.
		this.messageQueue = new MessageQueue(this.system, "/QSYS.LIB/QSYSOPR.MSGQ");
	}

	private void initMessageQueue() {
		this.messageQueue = new MessageQueue(this.system, "/QSYS.LIB/QSYSOPR.MSGQ");
	}

	/**
	 * Blocks until the shell is disposed and then returns true. An exception from refresh
	 * propagates before the shell is ever shown.
	 */
	public boolean open() throws Exception {

		this.setText(Messages.getString("text.extensions.printers.sysoprmgr"));

		Shell parentShell = getParent();

		// create shell
		this.shell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.shell.setText(getText());
		this.shell.setImage(parentShell.getImage());

		// Four columns let the exit button, answer label, answer field and reply button share one
		// row, while the table spans all four above them.
		GridLayout gridLayout = new GridLayout(4, false);
		this.shell.setLayout(gridLayout);

		// create table
		createTable();

		// Must follow createTable, because refresh clears and fills this.table.
		refresh();

		// create buttons

		Button button = new Button(this.shell, SWT.NONE);
		button.setText(Messages.getString("default.exit"));
		GridData gridData = new GridData();
		gridData.widthHint = 50;
		button.setLayoutData(gridData);
		button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if (!shell.isDisposed()) {
					// Disposing the shell ends the event loop at the bottom of open, which then
					// returns.
					shell.dispose();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label labelAnswer = new Label(this.shell, SWT.NONE);
		labelAnswer.setText(Messages.getString("default.answer"));

		this.answerText = new Text(this.shell, SWT.NONE);
		gridData = new GridData();
		gridData.widthHint = 10;
		this.answerText.setLayoutData(gridData);

		button = new Button(this.shell, SWT.NONE);
		button.setText(Messages.getString("default.reply"));
		gridData = new GridData();
		gridData.widthHint = 50;
		button.setLayoutData(gridData);
		button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				// A failure while replying is shown in an error box and the dialog stays open.
				try {
					replySelected();
				} catch (Exception e) {

					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.toString());
					box.setText(Messages.getString("default.error"));
					box.open();
					return;
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		this.shell.pack();
		shell.pack();
		this.shell.open();

		Display display = parentShell.getDisplay();

		// Dispatches events for the whole display until the shell is disposed, which keeps the
		// caller blocked for the dialog's lifetime.
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}

	/**
	 * Builds the same widgets as open onto the current shell and packs it, but neither opens the
	 * shell nor runs an event loop.
	 */
	private void buildLayout() throws Exception {

		GridLayout gridLayout = new GridLayout(4, false);
		this.shell.setLayout(gridLayout);

		// create table
		createTable();

		refresh();

		// create buttons

		Button button = new Button(this.shell, SWT.NONE);
		button.setText(Messages.getString("default.exit"));
		GridData gridData = new GridData();
		gridData.widthHint = 50;
		button.setLayoutData(gridData);
		button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if (!shell.isDisposed()) {
					shell.dispose();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label labelAnswer = new Label(this.shell, SWT.NONE);
		labelAnswer.setText(Messages.getString("default.answer"));

		this.answerText = new Text(this.shell, SWT.NONE);
		gridData = new GridData();
		gridData.widthHint = 10;
		this.answerText.setLayoutData(gridData);

		button = new Button(this.shell, SWT.NONE);
		button.setText(Messages.getString("default.reply"));
		gridData = new GridData();
		gridData.widthHint = 50;
		button.setLayoutData(gridData);
		button.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				try {
					replySelected();
				} catch (Exception e) {

					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.toString());
					box.setText(Messages.getString("default.error"));
					box.open();
					return;
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		this.shell.pack();
	}

	private void replySelected() throws Exception {

		// check ans
		String sAnswer = this.answerText.getText();
		// Only an empty answer is rejected; an answer of spaces passes this check.
		if (sAnswer.isEmpty()) {
			MessageBox box = new MessageBox(this.shell, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("message.extensions.invalidans"));
			box.setText(Messages.getString("default.warning"));
			box.open();
			this.answerText.setFocus();
			return;
		}

		TableItem tItem[] = this.table.getSelection();

		if (tItem.length == 0) {
			MessageBox box = new MessageBox(this.shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(Messages.getString("message.extensions.noanselements"));
			box.setText(Messages.getString("default.warning"));
			box.open();
			return;
		}

		// Only items carrying a QueuedMessage as data, the reply-needed ones, get a reply; other
		// selected items are skipped. Selecting one green and one grayed row sends one reply.
		for (TableItem theItem : tItem) {
			if (theItem.getData() != null) {
				QueuedMessage qMsg = (QueuedMessage) theItem.getData();
				this.messageQueue.reply(qMsg.getKey(), sAnswer, false);
			}
		}

		// Reloads the table so that answered messages leave the reply-needed group.
		refresh();

		this.answerText.setText("");
	}

	/**
	 * Refresh display
	 */
	final void refresh() throws Exception {

		// The two loads below only append rows, so the table is cleared first to avoid duplicates.
		this.table.removeAll();

		/**
		 * Process need reply messages
		 */
		messageQueue.setSelectMessagesNeedReply(true);
		messageQueue.setSelectMessagesNoNeedReply(false);
		messageQueue.setSelectMessagesNoNeedReply(false);

		boolean needReply = true;

		// Loading reply-needed messages first places them at the top of the table.
		loadMessages(needReply);

		/**
		 * Process no reply needed messages
		 */
		messageQueue.setSelectMessagesNeedReply(false);
		messageQueue.setSelectMessagesNoNeedReply(true);
		messageQueue.setSelectMessagesNoNeedReply(true);

		needReply = false;

		loadMessages(needReply);
	}

	private void loadMessages(boolean needReply) throws Exception {

		TableItem item = null;
		QueuedMessage qMsg = null;
		int iType = 0;

		// load fetches only what the selection flags allow, so refresh must set those flags before
		// each call.
		this.messageQueue.load();

		Enumeration<?> msgs = messageQueue.getMessages();
		// While there are more messages, process them
		while (msgs.hasMoreElements()) {

			// Get the message.
			qMsg = (QueuedMessage) msgs.nextElement();

			item = new TableItem(this.table, SWT.NONE);

			if (needReply) {
				item.setGrayed(false);
			} else {
				item.setGrayed(true);
			}

			item.setText(new String[] { qMsg.getText() });

			if (needReply) {
				// replySelected depends on this data to find the message key; rows that need no
				// reply carry none and cannot be answered.
				item.setData(qMsg);
			}

			iType = qMsg.getType();

			// colour by message type
			if (needReply) {
				item.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			} else if (iType == 15) {
				item.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_RED));
			} else if (iType == 2 || iType == 8 || iType == 10) {

				item.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_BLUE));
			}
		}
	}

	private void createTable() {
		// MULTI lets the user select several rows, so one answer can go to several messages at
		// once.
		this.table = new Table(this.shell, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);

		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200;
		data.widthHint = 400;
		// Spanning all four layout columns keeps the table above the whole row of controls.
		data.horizontalSpan = 4;
		this.table.setLayoutData(data);

		this.table.setLinesVisible(true);
		this.table.setHeaderVisible(true);

		// first column
		TableColumn messageColumn = new TableColumn(this.table, SWT.NONE);
		messageColumn.setText(Messages.getString("default.message"));
		messageColumn.setWidth(400);
	}

	@Override
	protected void finalize() throws Throwable {

		// Disposes the shell if it is still open when this object is finalized.
		if (!this.shell.isDisposed()) {
			this.shell.dispose();
		}
		super.finalize();
	}
}
