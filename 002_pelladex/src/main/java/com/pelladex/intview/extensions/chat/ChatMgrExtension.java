/*
 * Chat extension that connects a ChatServer to SWT widgets. extensionInit starts the server,
 * getVideoControl builds a buddy table, and double-clicking a row opens a ChatGui for that user.
 * One ChatGui per ChatUser is kept in chats and reused for later opens and for incoming messages.
 * The server calls updateBuddies and writeMessage from its own threads, so both pass their UI work
 * to the display thread with syncExec and return early before the table exists. The sorted users
 * array fills the table rows, and the double-click handler indexes into that same array.
 */
package com.pelladex.intview.extensions.chat;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.interfaces.ChatView;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;

public class ChatMgrExtension extends GenericExtension implements ChatView {
	private Table tBuddies = null;
	private ChatServer chatSrv = null;
	/**
	 * Chat windows keyed by ChatUser. They are created lazily in manageGui and closed together in
	 * close.
	 */
	private LinkedHashMap<ChatUser, ChatGui> chats = null;
	private ChatUser[] users = null;
	/**
	 * Milliseconds since a user's last presence after which its row is marked gray instead of
	 * green.
	 */
	public static final int CONNECTED_TIMEOUT = 30000;
	
	@Override
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, agent, manager, standalone);		
		this.manager = manager;
		chats = new LinkedHashMap<ChatUser, ChatGui>();
		chatSrv = new ChatServer(asUser, this);
		// The server thread is started during init, before any table exists, and its callbacks
		// return early until createUI has run.
		chatSrv.start();
	}
	
	@Override
	public void activateExtension(ToolBar tbToolBar, Menu mExtension) throws IntViewException {
		super.activateExtension(tbToolBar, mExtension);		
	}	

	public void attachVideo(VideoFile video) throws IntViewException {
	}	

	public void close() {
		// Every open chat window is closed before the server is stopped.
		for(ChatGui cg : chats.values())
			if (cg != null)
				cg.close();
		if (chatSrv != null)
			chatSrv.close();
	}

	@Override
	public void deactivateExtension(ToolBar tbToolBar, Menu mExtension) {
		super.deactivateExtension(tbToolBar, mExtension);
	}

	public void detachVideo(VideoFile video) {
	}

	public String getName() {
		return "Chat";
	}

	public String getDescription() {
		return Messages.getString("text.extensions.chat.1");
	}

	public Control getVideoControl(Composite compFather) {
		try {
			Canvas c = new Canvas(compFather, SWT.NONE);
			c.setLayoutData(new GridData(GridData.FILL_BOTH));
			c.setLayout(new GridLayout(1, false));
			createUI(c);
			return c;
		} catch (Exception e) {
			// Any failure while building the control yields null instead of a widget.
			return null;
		}
	}
	
	private void createUI(Canvas c) {		
		// A previous table is disposed and users is cleared, so the rows are rebuilt by the next
		// updateBuddies call.
		if (tBuddies != null && !tBuddies.isDisposed())
			tBuddies.dispose();
		users = null;
		
		int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;
		tBuddies = new Table(c, style);
		GridData gd = new GridData(GridData.FILL_BOTH);
		tBuddies.setLayoutData(gd);
		TableColumn tc = new TableColumn(tBuddies, SWT.NONE);
		tc.setWidth(20);
		tc = new TableColumn(tBuddies, SWT.NONE);
		tc.setWidth(150);
		
		// Gestione Doppio Click
		tBuddies.addListener (SWT.DefaultSelection, new Listener () {
			public void handleEvent(Event event) {			
				try {
					// On a double-click, the selected row index maps directly to users because
					// rows are written in the same sorted order.
					int i = tBuddies.getSelectionIndex();
					if (i == -1)
						return;
					ChatUser cu = users[i];
					manageGui(GuiOperation.OPEN, cu, null);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
		});
	}

	private void manageGui(GuiOperation operation, ChatUser cu, ChatMessage cm) throws Exception {
		// The window for a user is created on first use and kept for later operations.
		ChatGui cg = chats.get(cu);
		if (cg == null) {
			cg = new ChatGui(this, tBuddies.getShell());
			chats.put(cu, cg);
		}
		switch(operation) {
		case OPEN:
			cg.open(cu);
			break;
		case WRITE:
			// An incoming message opens or raises the window before it is appended, so a hidden
			// conversation comes up showing the new line.
			cg.open(cu);
			cg.addMessage(cm);
			break;
		}
	}
	
	private static enum GuiOperation {OPEN, WRITE}

	public void openVideoFormat(Vector<VideoField> vfFields) throws IntViewException {
	}
	
	private void showErrMsgBox(Exception exerr) {
		if (tBuddies.isDisposed())
			return;
		IntViewErrorMessage ivm = new IntViewErrorMessage(tBuddies.getShell());
		ivm.open(exerr);		
	}

	@Override
	public synchronized void updateBuddies(final Collection cus) {
		try {
			if (tBuddies == null)
				return;
			// The collection is copied and sorted here, outside the UI thread. Arrays.sort
			// requires ChatUser to be Comparable.
			users = new ChatUser[cus.size()];
			Iterator<ChatUser> c = cus.iterator();
			int i = 0;
			while(c.hasNext())
				users[i++] = c.next();
			Arrays.sort(users);
			tBuddies.getDisplay().syncExec(new Runnable() {
				public void run() {
					long actTime = new Date().getTime();
					// Se users e' nullo o vuoto rimuovi tutto
					if (users == null || users.length == 0) {
						tBuddies.removeAll();
						return;
					}
					// Aggiorna la lista utenti connessi
					for(int i = 0; i < users.length; i++) {
						TableItem ti = null;
						// Existing rows are reused and only missing ones are created, so the table
						// is not emptied on each refresh.
						if (tBuddies.getItemCount() > i) {
							ti = tBuddies.getItem(i);
						} else {
							ti = new TableItem(tBuddies, SWT.NONE);						
						}
						ti.setText(new String[] { "", users[i].getUser() + "@" + users[i].getAddress() } );
						// Take a user last seen 40000 ms ago. lastSee + 30000 is still before now,
						// so the status cell turns gray. A user seen 5000 ms ago gets green.
						if (users[i].getLastSee().getTime() + ChatMgrExtension.CONNECTED_TIMEOUT < actTime)
							ti.setBackground(0, tBuddies.getDisplay().getSystemColor(SWT.COLOR_GRAY));
						else
							ti.setBackground(0, tBuddies.getDisplay().getSystemColor(SWT.COLOR_GREEN));
					}
					// Rimuovi eventuali utenti in eccesso nella lista
					for(int i = tBuddies.getItemCount() - 1; i >= users.length; i--)
						tBuddies.remove(i);				
				}			
			});			
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	@Override
	public void writeMessage(final ChatUser cu, final ChatMessage cm) {
		if (tBuddies == null)
			return;
		// syncExec blocks the calling server thread until the window has been updated.
		tBuddies.getDisplay().syncExec(new Runnable() {
			public void run() {
				try {
					manageGui(GuiOperation.WRITE, cu, cm);
				} catch (Exception e) {
					showErrMsgBox(e);
				}
			}
		});
	}

	public void sendMessage(ChatUser cu, String message) throws Exception {
		chatSrv.sendMessage(cu, message);
	}	
	
	public boolean isVideoExtension() {
		return true;
	}	
	
	public boolean isEnabled() {
		// Enabled for every client type except WEB.
		if (IntViewEnviroment.CLIENT_TYPE != IntViewClientType.WEB)
			return true;
		return false;
	}

	public void toggleRightArea(boolean enable, Composite compFather) {
	}
}
