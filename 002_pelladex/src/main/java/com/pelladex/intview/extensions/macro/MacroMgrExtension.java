package com.pelladex.intview.extensions.macro;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Extension that manage the macro of the client.
 * The macro hereby is a keyboard sequence (w/shift keys).
 * They can be played back in any time either if they are a text field.
 */
public class MacroMgrExtension extends GenericExtension implements Listener 
{
	/** Tool bar where to attach	*/
	private ToolBar toolBar = null;
	
	/** History of macroes			*/
	public static final String MACRO_HISTORY_FILE = "macrohistory.xml";
	
	/** Macro manager				*/
	private MacroManager macroMgr = null;
	
	/** Listener to delete a macro	*/
	private DeleteMgr deleteMgr = null;
	
	/** Operation available in the management		*/
	private enum MacroOperation
	{
		/**
		 * These values are stored as widget data to tell the tool item and the popup entries apart
		 * in handleEvent.
		 */
		MANAGE,
		RECORD,
		STOP
	}

	/**
	 * Initialization of the extension.
	 * 
	 * @param asName
	 *            Name of the extension.
	 * @param asUser
	 *            User of the session.
	 * @param agent
	 *            Connection for possible queries of the extension.
	 * @param manager
	 *            Application object to attach the extension.
	 * @param standalone
	 *            Standalone flag.
	 * @throws IntViewException Exception for future implementation
	 */
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView manager, boolean standalone)
			throws IntViewException
	{
		super.extensionInit(asName, asUser, agent, manager, standalone);
	}

	/**
	 * Activates the extension.
	 * 
	 * @param tbToolBar
	 *            Tool bar where to attach Menu Items or Tool Items.
	 * @param mnuMenu
	 *            Menu where to attach Menu Items.
	 */
	public void activateExtension(ToolBar tbToolBar, Menu mnuMenu) throws IntViewException
	{
		super.activateExtension(tbToolBar, mnuMenu);
	}

	/**
	 * Attaches the extension to the selected video.
	 * 
	 * @throws IntViewException Exception for future implementation
	 */
	public void attachVideo(VideoFile aVideo) throws IntViewException
	{
	}
	
	/**
	 * Closes the extension manager.
	 */
	public void close()
	{
		if(macroMgr != null)
			macroMgr.close();
	}

	/**
	 * Deactivates the extension.
	 */
	public void deactivateExtension(ToolBar tbToolBar, Menu mnuMenu)
	{
		super.deactivateExtension(tbToolBar, mnuMenu);
	}

	/**
	 * Detaches the video.
	 */
	public void detachVideo(VideoFile aVideo)
	{
	}

	/**
	 * Returns the name of the extension.
	 * 
	 * @return The name of the extension.
	 */
	public String getName()
	{
		return "Macro da tastiera";
	}

	/**
	 * Returns the description/company information of the extension.
	 * 
	 * @return Comments about the extenstion.
	 */
	public String getDescription()
	{
		return Messages.getString("text.extensions.macro.keyboardmacro");
	}

	/**
	 * Returns control to inject in the right window of interfaces.
	 * 
	 * @param aCmp
	 *            The composite to attach
	 * @return The Control object that contains the information, null if it was
	 *         built in the right area.
	 */
	public Control getVideoControl(Composite aCmp)
	{
		return null;
	}

	/**
	 * It's invoked for extension that has to be attached to videos, when format
	 * is opened (attached video).
	 * 
	 * @param aSearchFields
	 *            Fields of the interface.
	 * @throws IntViewException Exception for future implementation
	 */
	public void openVideoFormat(Vector<VideoField> aSearchFields) throws IntViewException
	{
	}

	/**
	 * Show a message box to notify the exception
	 * 
	 * @param exerr
	 *            Exception involved.
	 */
	private void showErrMsgBox(Exception exerr)
	{
		IntViewErrorMessage ivm = new IntViewErrorMessage(toolBar.getShell());
		ivm.open(exerr);
	}

	/**
	 * isVideoExtension()
	 * 
	 * @return <code>true</code> if is a video[field] extension,
	 *         <code>false</code> otherwise.
	 */
	public boolean isVideoExtension()
	{
		return false;
	}

	/**
	 * Returns the enabled status for the extension.
	 * 
	 * @return <code>true</code> unless the client is the web client
	 */
	public boolean isEnabled()
	{
		// The extension is disabled only for the web client.
		if(IntViewEnviroment.CLIENT_TYPE != IntViewClientType.WEB)
			return true;
		return false;
	}

	/**
	 * Load hooks to extension.
	 * 
	 * @param aToolBar
	 *            Paramater related to vertical tool bar of the application.
	 * @param aExtToolBar
	 *            Paramater related to right are tool bar of the application.
	 * @param aExtMenuItem
	 *            Paramater related to menu item bar of the application.
	 */
	public void loadHooks(ToolBar aToolBar, ToolBar aExtToolBar, Menu aExtMenuItem)
	{
		super.loadHooks(aToolBar, aExtToolBar, aExtMenuItem);
		toolBar = aToolBar;

		// initExecutor reads toolBar.getShell(), so it must run after toolBar is assigned. It must
		// also run before either tool item can be selected.
		initExecutor();

		loadToolBar(toolBar);
		// The same entry is added to both tool bars. Both route selection through this listener.
		loadToolBar(aExtToolBar);
		
	}
	
	/**
	 * Loads the main menu to operate the Macro
	 */
	private void loadToolBar(ToolBar tb)
	{
		FileSystemFinder fsf = new FileSystemFinder();
		ToolItem ti1 = new ToolItem(tb, SWT.SEPARATOR);
		ti1 = new ToolItem(tb, SWT.PUSH);
		ti1.setData(MacroOperation.MANAGE);
		ti1.setToolTipText(Messages.getString("tooltip.extensions.macromgr"));
		ti1.addListener(SWT.Selection, this);
		String imagePath = "resources/macro.gif";

		URL url = fsf.getURL(imagePath);
		// When url is null, the item gets neither image nor text. Text is set only when loading
		// the image throws.
		if(url != null)
			try
			{
				ti1.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
			}
			catch (Exception e)
			{
				ti1.setText(Messages.getString("text.extensions.macro.macro"));
			}
	}

	public void handleEvent(Event event)
	{
		// One listener serves the tool items and the popup entries, dispatching by widget type.
		// Delete submenu entries go to DeleteMgr instead.
		if(event.widget instanceof ToolItem)
			buildPopUp((ToolItem) event.widget);
		else if(event.widget instanceof MenuItem)
			managePopUp((MenuItem) event.widget);
	}

	/**
	 * Manage the selection of anthing in the popup menu.
	 * @param widget Selected item.
	 */
	private void managePopUp(MenuItem widget)
	{
		try
		{
			// Macro data plays that macro, and MacroOperation data runs the matching command.
			// MANAGE sits only on the tool items, so it falls to default.
			if(widget.getData() instanceof Macro)
				macroMgr.executeMacro((Macro) widget.getData());
			else if(widget.getData() instanceof MacroOperation)
			{
				MacroOperation mo = (MacroOperation) widget.getData();
				switch(mo)
				{
					case RECORD:
						MacroNameRequest mnr = new MacroNameRequest(toolBar.getShell());
						String name = mnr.open();
						// A null name means the dialog was cancelled or closed, so no recording
						// starts.
						if(name != null)
							macroMgr.startRecording(name);
						break;
					case STOP:
						macroMgr.stopOperation();
						break;
					default:
						break;
				}
			}
		}
		catch(Exception e)
		{
			showErrMsgBox(e);
		}
	}

	/**
	 * Build the popup menu when the tool item is selected
	 * @param ti Selected tool item
	 */
	private void buildPopUp(ToolItem ti)
	{
		try
		{
			// A single DeleteMgr is created once and reused by every popup.
			if(deleteMgr == null)
				deleteMgr = new DeleteMgr();
			Rectangle rect = ti.getBounds();
			// The popup opens just below the selected tool item. Its bottom-left corner is
			// converted to display coordinates.
			Point pt = new Point(rect.x, rect.y + rect.height);
			pt = toolBar.toDisplay(pt);
			Menu menuMacro = new Menu(toolBar.getShell(), SWT.POP_UP);
			loadMacroMenu(menuMacro, this);
			MenuItem mnuItem = new MenuItem(menuMacro, SWT.SEPARATOR);
			menuMacro.setLocation(pt.x, pt.y);
			// act drives enabling: record and delete only when idle, stop only while recording or
			// playing.
			boolean act = macroMgr.isExecuting() || macroMgr.isRecording();
			
			mnuItem = new MenuItem(menuMacro, SWT.PUSH);
			mnuItem.setText(Messages.getString("text.extensions.macro.record"));
			mnuItem.setEnabled(act == false);
			mnuItem.addListener(SWT.Selection, this);
			mnuItem.setData(MacroOperation.RECORD);

			mnuItem = new MenuItem(menuMacro, SWT.PUSH);
			mnuItem.setText(Messages.getString("default.stop"));
			mnuItem.setEnabled(act == true);
			mnuItem.setData(MacroOperation.STOP);
			mnuItem.addListener(SWT.Selection, this);

			mnuItem = new MenuItem(menuMacro, SWT.CASCADE);
			mnuItem.setText(Messages.getString("default.delete"));
			mnuItem.setEnabled(act == false);
			Menu submnu = new Menu(toolBar.getShell(), SWT.DROP_DOWN);
			mnuItem.setMenu(submnu);
			loadMacroMenu(submnu, deleteMgr);
			
			menuMacro.setVisible(true);
		}
		catch(Exception e)
		{
			showErrMsgBox(e);
		}
	}

	/**
	 * Loads the menu item of every macro.
	 * @param menuMacro
	 * @throws IntViewException 
	 */
	private void loadMacroMenu(Menu menuMacro, Listener list) throws IntViewException
	{
		/* Loads the list of macros */
		Vector<Macro> macros = macroMgr.getMacros();
		for(Macro m : macros)
		{
			MenuItem mnuItem = new MenuItem(menuMacro, SWT.PUSH);
			mnuItem.setText(m.getName());
			mnuItem.setData(m);
			mnuItem.addListener(SWT.Selection, list);
			// Macro entries are disabled while busy. executeMacro does not itself refuse a second
			// playback.
			if(macroMgr.isExecuting() || macroMgr.isRecording())
				mnuItem.setEnabled(false);
		}
	}

	/**
	 * Starts the macro executor from its history
	 */
	private void initExecutor()
	{
		try
		{
			/* Load history URI */
			macroMgr = new MacroManager(new URL(manager.getExtensionsPath(),
				MACRO_HISTORY_FILE).toURI(), toolBar.getShell());
		}
		catch(Exception e)
		{
			showErrMsgBox(e);
		}
	}

	/**
	 * Delete a macro from the history list
	 */
	private class DeleteMgr implements Listener
	{
		public void handleEvent(Event event)
		{
			// Deletion goes ahead only when the user confirms with OK.
			MessageBox mb = new MessageBox(toolBar.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			mb.setMessage(Messages.getString("message.extensions.macrodel"));
			mb.setText(Messages.getString("default.warning"));
			if(mb.open() != SWT.OK)
				return;
			try
			{
				// The menu data holds the same object returned by getMacros. Macro does not
				// override equals, so remove matches it by identity.
				macroMgr.delMacro((Macro) event.widget.getData());
			}
			catch(IntViewException e)
			{
				showErrMsgBox(e);
			}
		}
	}
	
	public void toggleRightArea(boolean aRight, Composite cmp) {
		
	}
}
