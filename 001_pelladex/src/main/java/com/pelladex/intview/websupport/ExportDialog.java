/*
 * Opens a web export in a separate window. The export handler is stored in the HTTP session under
 * "iwexport", and a new shell with an embedded browser then loads the export servlet, which
 * streams the result. Any failure is rethrown as an ExportException with a localized message and
 * the original cause.
 */
package com.pelladex.intview.websupport;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exports.ExportHandlerWeb;

import lombok.SneakyThrows;

import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

public class ExportDialog extends Dialog 
{
	public ExportDialog(Shell parentShell)
	{
		super(parentShell);
	}
	
	@SneakyThrows
	public void openExportDialog(ExportHandlerWeb exp)
	{
		try
		{
			// This must run before the browser loads the URL, because the servlet finds the
			// handler only through this session attribute.
			RWT.getUISession().getHttpSession().setAttribute("iwexport", exp); 
			
			Shell shell = new Shell(this.getParent().getDisplay());
			shell.setText(exp.getTitle());
			shell.setLayout(new FillLayout());
			shell.setSize(600,600);

			String url = RWT.getRequest().getRequestURI();
			String urls = RWT.getRequest().getRequestURL().toString();
			// Example: with URI "/app/ui" and context "/app", the URI's length is cut from the end
			// of the full URL, leaving scheme, host and port, and "/app/export" is then appended.
			String ctx = RWT.getRequest().getContextPath();
			// base of the request URL + context path + the export servlet mapping
			urls = urls.substring(0, (urls.length()-url.length())) + ctx +"/export";
			
		    Browser browser = new Browser(shell, SWT.NONE);
		    
		    browser.setUrl(urls);
		    
			shell.open();
		}
		catch (Exception e)
		{
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.websupport.export"), e);
		}
	}
	
}
