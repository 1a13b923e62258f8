package com.pelladex.intview.extensions.macro;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.MacroException;
import com.pelladex.intview.video.views.CustCComboCli;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Object to manage macro recording and execution
 */
public class MacroManager implements Listener
{
	/** Recording status						*/
	private boolean recording = false;

	/** Execution status						*/
	private boolean executing = false;
	
	/** The focus widget becomes odd when		*
	 * pressed Tab key. I need to unify the one	*
	 * tab pressure in 1 event.					*/
	private boolean odd = false;
	
	/** List of loaded macros					*/
	private Vector<Macro> macros = null;
	
	/** Uri where to save the macros			*/
	private URI macroPath = null;
	
	/** Shell where to do the macro				*/
	private Shell father = null;
	
	/** Macro to build while recording			*/
	private Macro actMacro = null;
	
	/** Daemon of the macro execution			*/
	private MacroExec actThread = null;
	
	/**
	 * Creates a new MacroManager object
	 * @param macroPath Path where to store and load past macroes.
	 * @param father Shell where to operate.
	 */
	public MacroManager(URI macroPath, Shell father)
	{
		this.macroPath = macroPath;
		this.father	= father;
	}
	
	/**
	 * Returns list of macros
	 * @return Vector with macros
	 */
	public Vector<Macro> getMacros() throws IntViewException
	{
		// The file is read only on the first call. Later calls return the same Vector, which
		// addMacro and delMacro modify.
		if(macros != null)
			return macros;
		loadMacros();
		return macros;
	}

	/**
	 * Load macros from History file
	 */
	private void loadMacros() throws IntViewException
	{
		try
		{
			// The list is created before the file check, so a missing file yields an empty list
			// instead of null.
			macros = new Vector<Macro>();
			File f = new File(macroPath);
			if(!f.exists() || !f.isFile())
				return;
			
			Properties p = new Properties();
			FileInputStream fis = new FileInputStream(f);
			p.loadFromXML(fis);
			fis.close();
			
			// Entries are numbered name0/command0, name1/command1 and so on. Reading stops at the
			// first missing name, so numbering must be contiguous. saveMacros writes it that way.
			for(int i = 0; i < Integer.MAX_VALUE; i++)
			{
				String name = p.getProperty("name" + i);
				if(name == null)
					break;
				Macro m = new Macro();
				m.setName(name);
				// A missing command entry leaves the macro without keys, because loadSaveCommand
				// handles its own errors.
				m.loadSaveCommand(p.getProperty("command" + i));
				macros.add(m);
			}
			return;
		}
		catch(Exception e)
		{
			/* Something went wrong in the process */
			throw new MacroException(ExceptionType.ERROR, Messages.getString("error.extensions.macroload"), e);
		}
	}
	
	/**
	 * Adds a new macro to the list
	 * @param m Macro to add.
	 */
	protected void addMacro(Macro m) throws IntViewException
	{
		if(macros == null)
			loadMacros();
		macros.add(m);
		saveMacros();
	}

	/**
	 * Deletes a macro from the list
	 * @param m Macro to delete.
	 */
	protected void delMacro(Macro m) throws IntViewException
	{
		if(macros == null)
			loadMacros();
		macros.remove(m);
		saveMacros();
	}

	/**
	 * Save macros to History file
	 */
	private void saveMacros() throws IntViewException
	{
		try
		{
			File f = new File(macroPath);
			// When the path is a directory, saving is skipped. A missing file is created.
			if(f.exists() && !f.isFile())
				return;
			
			Properties p = new Properties();
			int i = 0;
			// Numbering restarts at 0 on every save, so a deleted macro leaves no gap.
			for(Macro m : macros)
			{
				p.put("name" + i, m.getName());
				p.put("command" + i, m.buildSaveCommand());
				i++;
			}
			FileOutputStream fos = new FileOutputStream(f);
			p.storeToXML(fos, Messages.getString("text.extensions.macro.macrolist"));
			fos.close();
			return;
		}
		catch(Exception e)
		{
			/* Something went wrong in the process */
			throw new MacroException(ExceptionType.ERROR, Messages.getString("error.extensions.macrosave"), e);
		}
	}

	/**
	 * Returns the recording status
	 * @return True if a recording is on.
	 */
	public boolean isRecording()
	{
		return recording;
	}
	
	/**
	 * Returns the execution status
	 * @return True if a execution is on.
	 */
	public boolean isExecuting()
	{
		return executing;
	}
	
	/**
	 * Start the execution of a macro
	 * @param data Macro to execute.
	 */
	protected void executeMacro(Macro data) throws IntViewException
	{
		try
		{
			actThread = new MacroExec(data, this);
			// The flag is set before start, so a thread that ends quickly cannot clear it in
			// endExecution before it is set.
			executing = true;
			actThread.start();
		}
		catch(Exception e)
		{
			throw new MacroException(ExceptionType.ERROR, Messages.getString("error.extensions.macroexec"), e);
		}
	}
	
	/**
	 * Stops the macro operation	(recording/execution)
	 */
	public boolean stopOperation() throws IntViewException
	{
		if(recording)
		{
			// The filters come off first, so no further keys are captured even if the save below
			// throws.
			father.getDisplay().removeFilter(SWT.KeyDown, this);
			father.getDisplay().removeFilter(SWT.Traverse, this);
			if(actMacro == null)
				throw new MacroException(ExceptionType.ERROR, Messages.getString("error.extensions.macrosave"), null);
			addMacro(actMacro);
			actMacro = null;
			recording = false;
		}
		else if(executing)
		{
			// This only requests the stop. executing clears when the thread calls endExecution.
			// Without a thread, the flag is reset here.
			if(actThread != null)
				actThread.closeDaemon();
			else
				executing = false;
		}
		return true;
	}
	
	/**
	 * Positivize the end of macro execution.
	 */
	protected void endExecution()
	{
		executing = false;
		actThread = null;
	}
	
	/**
	 * Starts the recording.
	 * @param name Name for the macro to save.
	 */
	public void startRecording(String name) throws IntViewException
	{
		if(recording | executing)
			throw new MacroException(ExceptionType.ERROR, Messages.getString("error.extensions.macrorec"), null);
		actMacro = new Macro();
		actMacro.setName(name);
		// Display filters see every key event of the display before any widget handles it, so keys
		// are recorded whatever control has focus.
		father.getDisplay().addFilter(SWT.KeyDown, this);
		// Traverse is filtered too because Tab arrives as a traverse event. handleEvent keeps only
		// the Tab ones.
		father.getDisplay().addFilter(SWT.Traverse, this);
		odd = false;
		recording = true;
	}

	/**
	 * Put down the manager.
	 */
	public boolean close()
	{
		try
		{
			if(recording | executing)
				stopOperation();
		}
		catch(Exception e)
		{
			/* Something happened */
		}
		return true;
	}
	
	public void handleEvent(Event event)
	{
		if(event.type == SWT.Traverse && event.keyCode != SWT.TAB)
			return;
		// On CustCComboCli the flag toggles and every other event is dropped, so one Tab press
		// there is recorded once.
		if(event.widget instanceof CustCComboCli)
			if(odd = !odd)
				return;
		int c = event.keyCode;
		int m = event.stateMask;
		// The flag is reset after each accepted event so the next combo event starts unpaired.
		odd = false;
		if(actMacro != null && recording)
			actMacro.addChar(c, m);
	}

	/**
	 * Returns a Display to work on
	 * @return SWT Display
	 */
	protected Display getDisplay()
	{
		return father != null? father.getDisplay(): null;
	}
}
