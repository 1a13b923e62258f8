package com.pelladex.intview.extensions.macro;

import com.pelladex.intview.commons.VideoBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Thread that manage the macro execution.
 */
public class MacroExec extends Thread
{
	/** Condition to stop all			*/
	private volatile boolean stopThread = false;
	
	/** Macro to execute				*/
	private Macro macro = null;
	
	/** Object of the caller			*/
	private MacroManager executor = null;
	
	/**
	 * Creates a new MacroExec object
	 * @param macro Macro to execute.
	 * @param executor Object of the caller.
	 */
	public MacroExec(Macro macro, MacroManager executor)
	{
		stopThread = false;
		this.macro = macro;
		this.executor = executor;
	}
	
	@Override
	public void run()
	{
		// The keypad-decimal setting is kept here so the finally block restores it however
		// playback ends. It stays off while keys are posted.
		boolean actCheck = VideoBuilder.isCheckKeypadDecimal();
		try
		{
			VideoBuilder.setCheckKeypadDecimal(false);
			Display dsp = executor.getDisplay();
			int[] c = macro.getChars();
			int[] m = macro.getMasks();
			// stopThread is checked before each key, so closeDaemon takes effect after the current
			// key's full down/up sequence.
			for(int i = 0; !stopThread && i < c.length; i++)
			{
				// Pending UI events are drained on the display thread before each key, so the
				// previous key is processed first. Draining stops when there is no active shell.
				dsp.syncExec(new Runnable()
				{
					@Override
					public void run()
					{
						Shell sh = dsp.getActiveShell();
						while(sh != null && !sh.isDisposed() && dsp.readAndDispatch());
					}
				});
				// The modifier wraps the key: mask down, key down, key up, mask up. A zero mask
				// sends only the key events.
				if(m[i] != 0)
					dispatchEvent(m[i], false, dsp);
				dispatchEvent(c[i], false, dsp);
				dispatchEvent(c[i], true, dsp);
				if(m[i] != 0)
					dispatchEvent(m[i], true, dsp);
				// Keys are posted 100 ms apart, so a 20-key macro takes at least 2 seconds.
				Thread.sleep(100);
			}
		}
		catch(Exception e)
		{
			/* Something went wrong in the process */
			System.out.println(e.toString());
		}
		finally
		{
			VideoBuilder.setCheckKeypadDecimal(actCheck);
			try
			{
				// This call is in finally so the manager's executing flag clears even when
				// playback throws.
				executor.endExecution();
			}
			catch(Exception e)
			{
				/* Fail in the finalization */
			}
		}
	}
	
	/**
	 * Dispatch a macro event
	 * @param key Code to dispatch
	 * @param up Up or down?
	 * @param dsp Display to dispatch on
	 */
	private void dispatchEvent(final int key, final boolean up, final Display dsp) throws Exception
	{
		final Display d1 = dsp;
		final Event evt = new Event();
		evt.display = dsp;
		evt.type = up ? SWT.KeyUp: SWT.KeyDown;
		evt.keyCode = key;
		evt.character = (char)key;
		dsp.syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				d1.post(evt);
			}
		});
	}
	
	/**
	 * Closes the thread few time.
	 */
	public synchronized void closeDaemon()
	{
		stopThread = true;
	}
}
