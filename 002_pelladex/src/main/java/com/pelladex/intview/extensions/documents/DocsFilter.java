package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.exceptions.DocumentAuthException;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;
import com.pelladex.intview.sql.AbstractSqlFilter;

import java.sql.ResultSet;

/**
 * questo filtro seleziona i documenti visibili all'utente corrente
 */
public class DocsFilter extends AbstractSqlFilter
{
	private final DocSaveCntrl cntrl;
	private final DocsManager manager;
	
	DocsFilter(DocSaveCntrl cntrl, DocsManager manager, String baseSql)
	{
		super(baseSql);
		this.cntrl = cntrl;
		this.manager = manager;
	}

	/**
	 * A row is kept only if the document in column 1 loads without an authorization error; file
	 * data is not loaded and the read check runs with auth=false.
	 */
	public boolean checkRow(ResultSet row)
	{
		try
		{
			final long docId = row.getLong(1);
			this.manager.getDocument(docId, this.cntrl, false, false);
		}
		catch(DocumentAuthException e)
		{
			//mancano i diritti di visibilità su questo documento --> il documento non deve essere visibile!
			return false;
		}
		catch(Exception e)
		{
			// Any other failure also hides the row, so a broken document never shows up in the
			// filtered list.
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
