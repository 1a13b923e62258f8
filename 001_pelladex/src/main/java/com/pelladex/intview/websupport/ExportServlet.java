/*
 * Streams the pending export back to the browser. GET and POST both read the handler stored in the
 * session under "iwexport", and the handler writes straight into the response output stream.
 */
package com.pelladex.intview.websupport;

import com.pelladex.intview.exports.ExportHandlerWeb;
import com.pelladex.intview.exports.ExportToken;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportServlet extends HttpServlet
{
	private static final long serialVersionUID = -1253396396644439927L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		writeExport(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		writeExport(req, resp);
	}

	private static void writeExport(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Object obj = req.getSession().getAttribute("iwexport");
		
		// A missing, wrong-typed or tokenless handler ends the request with an empty body and no
		// error status.
		if (obj == null) return;
		
		if (!(obj instanceof ExportHandlerWeb)) return;

		ExportHandlerWeb exp = (ExportHandlerWeb)obj;
		
		resp.setContentType(exp.getContentType());
		
		ExportToken et = exp.getToken();
		
		if (et == null) return;
		
		et.setStream(resp.getOutputStream());
		
		try
		{
			// Export errors are only printed, and any bytes already written stay in the response.
			exp.export();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
