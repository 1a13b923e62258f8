/*
 * Drives the user drop-down on the toolbar's queue item: when the arrow part is pressed, it fills
 * the popup menu with the system's users once and shows the menu just below the item. Choosing an
 * entry is handled by SpoolUI's shared popup handler, which stores the name in the item's tooltip
 * and refreshes the spool list.
 */
package com.pelladex.print;

import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;

import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;

/*
 * Gestisce la tendina di scelta dell'utente
 */
class SpoolUI$ComboHandler implements Listener {

	private SpoolUI spoolUi = null;

	SpoolUI$ComboHandler(SpoolUI spoolUi) {
		this.spoolUi = spoolUi;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event event) {

		switch (event.detail) {
		// A drop-down tool item reports detail ARROW only for its arrow part; a click on the
		// button body arrives with detail 0 and falls to default.
		case SWT.ARROW:
			// scelta di utenti e code
			if (spoolUi.userList == null && spoolUi.system != null) {
				loadUsers();
			}
			Rectangle rect = spoolUi.queueItem.getBounds();
			// The point is the item's bottom-left corner in toolbar coordinates; bounds (30, 0,
			// 24, 22) give (30, 22), which toDisplay converts, because menu locations are in
			// screen coordinates.
			Point pt = new Point(rect.x, rect.y + rect.height);
			pt = spoolUi.toolBar.toDisplay(pt);
			spoolUi.userMenu.setLocation(pt.x, pt.y);
			spoolUi.userMenu.setVisible(true);
			break;
		default:
			break;
		}

	}

	private void loadUsers() {

		if (spoolUi.system == null) {
			return;
		}

		// carica tutti gli utenti
		try {
			// userList is assigned before enumeration, so if listing fails partway, the entries
			// already added stay and later clicks do not retry.
			spoolUi.userList = new UserList(spoolUi.system);
			Enumeration<?> users = spoolUi.userList.getUsers();
			User user = null;
			while (users.hasMoreElements()) {
				user = (User) users.nextElement();
				MenuItem userItem = new MenuItem(spoolUi.userMenu, SWT.PUSH);
				userItem.setText(user.getName());
				userItem.addSelectionListener(spoolUi.popupHandler);
			}
		} catch (Exception e) {
			// in mancanza di utente non faccio caricare i dati
			return;
		}

	}

}
