/*
 * Shows one chat conversation with a single ChatUser in its own top-level window, made of a
 * read-only history pane, an input box and a Send button. open builds the window the first time
 * and again after close, because close disposes the shell and clears the reference. Each build
 * replays the user's stored history through addMessage, which is also how the manager appends live
 * messages. Pressing Send hands the typed text to the owning ChatMgrExtension and clears the box,
 * and failures are shown in an error dialog on this window.
 */
package com.pelladex.intview.extensions.chat;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.video.views.CustStyleRange;
import com.pelladex.intview.video.views.CustStyledText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChatGui implements Listener {
	private Shell shell = null;
	private Display display = null;
	private Shell father = null;
	private ChatMgrExtension manager = null;
	private ChatUser chatUser = null;
	private CustStyledText sHistory = null;
	private Text tText = null;
	private Button bSend = null;
	
	public ChatGui(ChatMgrExtension manager, Shell father) throws Exception {
		this.manager = manager;
		this.father = father;
	}

	public void open(ChatUser cu) throws Exception {
		// The user is stored before loadUI because both the window title and the replayed history
		// are read from it.
		chatUser = cu;
		// A missing, disposed or hidden shell is rebuilt from scratch, while a visible one is only
		// brought to the front.
		if (shell == null || shell.isDisposed() || !shell.isVisible()) {
			loadUI();
			shell.open();
		} else {			
			shell.setActive();
		}
	}

	private void loadUI() throws Exception {
		display = father.getDisplay();
		shell = new Shell(display);
		shell.setLayout(new GridLayout(2, false));
		shell.setImage(father.getImage());
		shell.setText(chatUser.getUser()+"@"+chatUser.getAddress());
		buildControls();
		
		shell.addShellListener(new ShellListener() {
			public void shellActivated(ShellEvent e) {
			}
			public void shellClosed(ShellEvent e) {
				close();				
			}
			public void shellDeactivated(ShellEvent e) {
			}
			public void shellDeiconified(ShellEvent e) {	
			}
			public void shellIconified(ShellEvent e) {
			}			
		});
		shell.pack();
	}
	
	private void buildControls() throws Exception {
		sHistory = new CustStyledText(shell, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER | SWT.READ_ONLY);
		GridData gd = new GridData();
		gd.heightHint = 300;
		gd.widthHint = 450;
		gd.horizontalSpan = 2;
		sHistory.setLayoutData(gd);
		tText = new Text(shell, SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 150;
		tText.setLayoutData(gd);
		bSend = new Button(shell, SWT.PUSH);
		bSend.setText(Messages.getString("default.send"));
		bSend.setToolTipText(Messages.getString("tooltip.extensions.sendmsg"));
		gd = new GridData();
		gd.heightHint = 150;
		bSend.setLayoutData(gd);
		tText.setFocus();
		loadHistory();
		bSend.addListener(SWT.Selection, this);
	}
	
	private void loadHistory() throws Exception {
		ChatMessage[] cms = chatUser.getHistory();
		for(ChatMessage cm : cms) {
			addMessage(cm);
		}
	}

	public void addMessage(ChatMessage cm) throws Exception {
		// This is the character count before appending. Zero means the pane is empty, so no
		// leading newline is added.
		int i = sHistory.getCharCount();
		String msg1 = cm.getMessageDate().toString() + " - ";
		String msg2 = cm.getMessage();
		if (i > 0)
			msg1 = "\n" + msg1;
		// When the text would not fit, the limit is raised with room for the message twice. With
		// 100 chars present, a 22-char prefix and a 10-char message need 132, so the limit becomes
		// 142.
		if (sHistory.getTextLimit() < i + msg1.length() + msg2.length())
			sHistory.setTextLimit(i + (msg1.length() + (msg2.length() * 2)));
		sHistory.append(msg1, null);
		CustStyleRange csr = null;
		// Messages received from the other user are shown in blue
		if (cm.getWhoIs() == ChatMessage.Who.YOU) {
			csr = new CustStyleRange();
			csr.setForeground(SWT.COLOR_BLUE);
		}
		sHistory.append(msg2, csr);
		// Scrolls so the last line, which holds the new message, is visible.
		sHistory.setTopIndex(sHistory.getLineCount() - 1);
	}
	
	/**
	 * Exceptions while disposing are ignored. Clearing shell makes the next open build a fresh
	 * window.
	 */
	protected void close() {
		try {
			if (shell != null && !shell.isDisposed())
				shell.dispose();
			shell = null;
		} catch (Exception e) {		
		}
	}

	/**
	 * Send button handler. The input is cleared only after sendMessage returns without throwing,
	 * so text that failed to send stays in the box.
	 */
	public void handleEvent(Event event) {
		try {
			manager.sendMessage(chatUser, tText.getText());
			tText.setText("");
			tText.setFocus();
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}
	
	private void showErrMsgBox(Exception exerr) {		
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);		
	}
}
