package com.pelladex.intview.extensions.web;

import com.pelladex.intview.manager.IntView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Menu of the "Tasti funzionali" drop-down tool item: each entry carries the index of its key
 * (as the buttons of WebMgrExtension do) and sends that key to the active record when picked.
 */
public class DropdownSelectionListener extends SelectionAdapter
{
	private ToolItem dropdown;
	private Menu menu;

	public DropdownSelectionListener(ToolItem dropdown)
	{
		this.dropdown = dropdown;
		menu = new Menu(dropdown.getParent().getShell());
	}

	/**
	 * Adds an entry to the menu.
	 * @param item text of the entry
	 * @param index key index (1..27) as in WebMgrExtension
	 * @param manager IntView that receives the key
	 */
	public void add(String item, int index, final IntView manager)
	{
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText(item);
		menuItem.setData(index);
		menuItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// The extension is looked up at selection time, not when the entry is added.
				WebMgrExtension ext = (WebMgrExtension) manager.getExtensionMgr().getExtension(WebMgrExtension.class);
				// The key index stored in the item's data travels with event.widget.
				ext.lanciaEvent(event.widget, manager);
			}
		});
	}

	/**
	 * Shows the menu below the tool item, on the arrow as on the item itself.
	 */
	public void widgetSelected(SelectionEvent event)
	{
		Rectangle rect = dropdown.getBounds();
		// The item bounds are relative to the toolbar and must be converted to screen coordinates
		// for the menu.
		Point pt = dropdown.getParent().toDisplay(new Point(rect.x, rect.y));
		// Adding the item height places the menu just below the tool item.
		menu.setLocation(pt.x, pt.y + rect.height);
		menu.setVisible(true);
	}
}
