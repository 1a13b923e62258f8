/*
 * Modal calendar popup that returns the chosen date as a string. open builds a tool-style shell at
 * the given position, containing a DateTime calendar and a confirm button, then runs its own event
 * loop until that shell is disposed. Pressing the button calls widgetSelected, which formats day,
 * month and year according to the format code and optional separator, stores result and disposes
 * the shell, which ends the loop. If the shell is closed without confirming, open returns null.
 * Errors are shown in an error dialog parented on the popup shell.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CustDateChoser extends Dialog implements SelectionListener  {
	
	private Shell shell = null; 
	private String result = null;
	private DateTime dateTime = null;
	private String format = null;
	private String separator = null;
	
	/**
	 * In the codes, GG is the day, MM the month, AAAA the full year and AA the year's last two
	 * digits, as the formatting in widgetSelected shows.
	 */
	public static final String [] SUPPORTED_FORMAT = {"GGMMAA", "GGMMAAAA", "MMAA",
			 "MMAAAA", "AA", "AAAA"};
	
	public CustDateChoser(Shell parent) {
		super(parent);
		this.result = null;
	}

	public String open (final int offsetX, final int offsetY, final String format) {
		return this.open(offsetX, offsetY, format, null);
	}
	
	public String open (final int offsetX, final int offsetY, final String format, final String separator) {
		
		// Reset on every call so that a previous choice never leaks into a new one.
		this.result = null;
		// A new shell is built for each call, so one chooser can be opened again after closing.
		this.shell = new Shell(getParent(), VideoBuilder.getToolStyle());
		this.format = format;
		this.separator = separator;
		
		this.initialize();

		this.shell.pack();
		this.shell.setLocation(offsetX, offsetY);
		this.shell.open();
		Display display = getParent().getDisplay();
		// Nested event loop: open blocks its caller until the shell is disposed, either by the
		// confirm button or by closing the window.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) 
				display.sleep();
		}
		// Gives focus back to the parent only if the parent still exists.
		if (!getParent().isDisposed()) 
			getParent().setActive();
		return this.result;
		
	}

	private void initialize() {
		
		this.shell.setLayout(new GridLayout(1, false));
		this.dateTime = new DateTime(this.shell, SWT.SHORT | SWT.CALENDAR); 
		
	    Button btnBtnre = new Button(this.shell, SWT.PUSH);
	    btnBtnre.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    btnBtnre.setText(Messages.getString("text.video.choice")); 
	    
	    // This chooser is the button's listener, so pressing it runs widgetSelected.
	    btnBtnre.addSelectionListener(this);
	    
	    
		
	}

	@Override
	@SneakyThrows
	protected void finalize () {
		
		try {
			
			// During finalization, disposes a shell that is still open and then continues with the
			// superclass finalization; any Throwable is rethrown.
			if(!this.shell.isDisposed())
				this.shell.dispose();
			super.finalize();
			
		} catch (Throwable e) {
			throw e;
		}
		
	}

	public void widgetDefaultSelected(SelectionEvent arg0) {
		// Do nothing.
		
	}

	public void widgetSelected(SelectionEvent arg0) {
		
		String day = null;
		String month = null;
		String year = null;
		
		try {
			
			day = Integer.toString(this.dateTime.getDay());
			// DateTime months are zero-based, so January comes back as 0 and becomes "1", then
			// "01" after padding.
			month = Integer.toString(this.dateTime.getMonth() + 1);
			year = Integer.toString(this.dateTime.getYear());
			
			// Pads single digits to two characters: day 5 becomes "05".
			if (day.length() < 2) {
				day = "0" + day; 
			}
			if (month.length() < 2) {
				month = "0" + month; 
			}
			
			// The separator picks between delimited and plain forms: GGMMAA with "/" yields
			// DD/MM/YY, without a separator DDMMYY; substring(2) keeps the last two digits of a
			// four-digit year.
			if (this.format.equals("GGMMAA") && (this.separator != null)) {
				
				this.result = day + this.separator + month + this.separator + year.substring(2); 
				
			} else if (this.format.equals("GGMMAAAA") && (this.separator != null)) {
				
				this.result = day + this.separator + month + this.separator + year; 
				
			} else if (this.format.equals("MMAAAA") && (this.separator != null)) {
				
				this.result = month + this.separator + year; 
				
			} else if (this.format.equals("MMAA") && (this.separator != null)) {
				
				this.result = month + this.separator + year.substring(2); 
				
			} else if (this.format.equals("GGMMAA") && (this.separator == null)) {
				
				this.result = day + month + year.substring(2); 
				
			} else if (this.format.equals("GGMMAAAA") && (this.separator == null)) {
				
				this.result = day + month + year; 
				
			} else if (this.format.equals("MMAAAA") && (this.separator == null)) {
				
				this.result = month + year; 
				
			} else if (this.format.equals("MMAA") && (this.separator == null)) {
				
				this.result = month + year.substring(2); 
				
			} else if (this.format.equals("AAAA")) {
					
					this.result = year; 
					
			} else if (this.format.equals("AA")) {
				
				this.result = year.substring(2); 						
			
			}
			
			// A format matching none of the codes leaves result null, yet the shell is still
			// disposed here, so open returns null.
			if(shell.isDisposed()) {
				return;
			}
			
			this.shell.dispose();
			
		} catch (Exception e) {
		
		    // An exception skips disposal, so the popup stays open after the error is shown.
		    this.showError(e);
		    
		}
		
	}
		
		/**
		 * Builds the result string from the selected date and closes the shell.
		 */
		private void computeResult () {

			String day = null;
			String month = null;
			String year = null;
	
			try {
				
				day = Integer.toString(this.dateTime.getDay());
				month = Integer.toString(this.dateTime.getMonth() + 1);
				year = Integer.toString(this.dateTime.getYear());
				
				if (day.length() < 2) {
					day = "0" + day; 
				}
				if (month.length() < 2) {
					month = "0" + month; 
				}
				
				if (this.format.equals("GGMMAA") && (this.separator != null)) {
					
					this.result = day + this.separator + month + this.separator + year.substring(2); 
					
				} else if (this.format.equals("GGMMAAAA") && (this.separator != null)) {
					
					this.result = day + this.separator + month + this.separator + year; 
					
				} else if (this.format.equals("MMAAAA") && (this.separator != null)) {
					
					this.result = month + this.separator + year; 
					
				} else if (this.format.equals("MMAA") && (this.separator != null)) {
					
					this.result = month + this.separator + year.substring(2); 
					
				} else if (this.format.equals("GGMMAA") && (this.separator == null)) {
					
					this.result = day + month + year.substring(2); 
					
				} else if (this.format.equals("GGMMAAAA") && (this.separator == null)) {
					
					this.result = day + month + year; 
					
				} else if (this.format.equals("MMAAAA") && (this.separator == null)) {
					
					this.result = month + year; 
					
				} else if (this.format.equals("MMAA") && (this.separator == null)) {
					
					this.result = month + year.substring(2); 
					
				} else if (this.format.equals("AAAA")) {
						
						this.result = year; 
						
				} else if (this.format.equals("AA")) {
					
					this.result = year.substring(2); 						
				
				}
				
				if(shell.isDisposed()) {
					return;
				}
				
				this.shell.dispose();
				
			} catch (Exception e) {
			
			    this.showError(e);
			    
			}
			
	}


	private void showError(final Exception e) {
		
		// The error dialog is parented on the popup shell rather than on the dialog's parent.
		IntViewErrorMessage errorMessage = new IntViewErrorMessage(this.shell);
    	errorMessage.open(e);
		
	}

}
