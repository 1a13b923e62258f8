/*
 * Provides the abstract base for extensions. extensionInit stores the caller's name, user, SQL
 * agent and managing IntView, and resets the lifecycle flags. Subclasses supply the name, the
 * description, attaching and detaching a video, format handling and the control to show.
 * activateExtension and deactivateExtension set and clear the active flag. The attached flag is
 * changed from outside through setAttached when the extension's control moves between its tab and
 * a separate window. loadHooks, toggleRightArea and dataExported are empty by default so that
 * subclasses can override them.
 */
package com.pelladex.intview.extensions;

import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

public abstract class GenericExtension 
{
	protected String 	asUser		= null;
	protected String 	asName		= null;
	protected String 	asUserGroup	= null;
	protected boolean 	secured		= false;
	protected SqlAgent 	agent		= null;
	protected IntView 	manager		= null;
	private   boolean	active		= false;
	private   boolean   detachable  = true;
	private   boolean   attached    = true;
	private   boolean   standalone  = false;
	
	/**
	 * Stores the user group and the secured flag, then initialises as the 5-argument form
	 */
	public void extensionInit(String 	asName,
							  String 	asUser,
							  String 	asUserGroup,
							  boolean	secured,
							  SqlAgent 	agent,
							  IntView	manager,
							  boolean	standalone) throws IntViewException
	{
		// The group and the secured flag are set here because the 5-argument form this delegates
		// to does not touch them. Calling the 5-argument form directly leaves them at their
		// previous values, which are null and false on a new instance.
		this.asUserGroup	= asUserGroup;
		this.secured		= secured;
		extensionInit(asName, asUser, agent, manager, standalone);
	}
	
	public void extensionInit(String 	asName,
			 				  String 	asUser, 
							  SqlAgent 	agent, 
							  IntView	manager,
							  boolean	standalone) throws IntViewException
	{
		this.asName 	= asName;
		this.asUser 	= asUser;
		this.agent		= agent; 
		this.manager 	= manager;
		// Each init sets active to false and attached and detachable to true, so calling it again
		// on an extension that was active or detached puts it back in its starting state.
		active			= false;
		attached		= true;
		detachable      = true;
		this.standalone = standalone;
	}
	
	public abstract String getName();
	
	public abstract String getDescription();
	
	public abstract void attachVideo(VideoFile file) throws IntViewException;
	
	public abstract void detachVideo(VideoFile file);
	
	public abstract void openVideoFormat (Vector<VideoField> formats) throws IntViewException;
	
	/**
	 * The base version ignores the toolbar and menu and only sets the flag that isActive reports.
	 * An override that does not call super leaves isActive false.
	 */
	public void activateExtension(ToolBar toolBar, Menu menu) throws IntViewException
	{
		active = true;		
	}
	
	public void deactivateExtension(ToolBar toolBar, Menu menu)
	{
		active = false;			
	}
	
	public void loadHooks(ToolBar toolBar, ToolBar toolBar2, Menu menu)
	{	
	}
	
	/**
	 * Does nothing by default; extensions that use the right area of the video override it.
	 */
	public void toggleRightArea(boolean on, Composite activeComposite)
	{
	}
	
	/**
	 * Called after the video has been exported; does nothing by default.
	 */
	public void dataExported(ExportType expTyp)
	{
	}
	
	public abstract void close();
	
	public abstract boolean isVideoExtension();
	
	public abstract boolean isEnabled();
	
	public abstract Control getVideoControl(Composite parent);
	
	public boolean isActive()
	{
		return active;
	}
	
	public boolean isAttached()
	{
		return attached;
	}

	/**
	 * GenericExtensionVideo calls this with false when the control moves into its own window, and
	 * with true when restoreTab puts the control back in the tab.
	 */
	public void setAttached(boolean attached)
	{
		this.attached = attached;
	}
	
	/**
	 * Nothing in this class changes detachable after extensionInit sets it to true, so this
	 * returns true after init.
	 */
	public boolean isDetacchable()
	{
		return detachable;
	}
	
	public boolean isStandalone()
	{
		return standalone;
	}
}
