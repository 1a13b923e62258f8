/*
 * Reads and writes documents across three tables kept in step: the main row holding file data or
 * path, one attribute row per non-null value, and a flattened row where each attribute id is a
 * column and text is cut to 255 characters. Insert, update and delete run in one agent
 * transaction, committed at the end or rolled back on any exception. When the save manager's
 * parameters ask for it, the file goes to disk instead of the ddoc column. Reads rebuild a
 * Document from the main and attribute tables, then check read rights, and rebuildIndex
 * regenerates every flattened row.
 */
package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.DocumentAutoType;
import com.pelladex.intview.enums.DocumentsSqlOperatorType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.filters.DocFilter;
import com.pelladex.intview.extensions.documents.filters.DocFilter.FilterType;
import com.pelladex.intview.extensions.documents.filters.FiltersManager;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlAgent.CloseTransactionType;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * gestisce l'accesso alla tabella ivddocs e alle tabelle collegate ivdjoinda (attributi)
 * e ivddocsflat (indice usato per le ricerche), che vengono mantenute allineate
 */
public class DocsManager
{
        /**
         * Agent for the queries and transactions of this manager; rebuildIndex also uses the
         * environment's own agent to recreate the index table.
         */
        private SqlAgent agent = null;
        /**
         * Source of the authorization, save and attribute managers; when null, rights checks are
         * skipped, buildSqlFilter returns null and rebuildIndex fails.
         */
        private EnvironmentManager envManager = null;
 	/**
 	 * User whose rights are checked on each operation and whose name is passed to the filtered
 	 * search query.
 	 */
 	private String userName = null;

	public DocsManager(SqlAgent agent, EnvironmentManager envManager, String userName)
	{
             this.agent = agent;
             this.envManager = envManager;
             this.userName = userName;
        }

	public boolean close()
	{
	  return true; //non ci sono risorse da liberare
	}

	/**
	 * Checks delete rights, then removes the stored file if files live on disk, and deletes the
	 * attribute, main and flattened rows for the id in one transaction.
	 */
	public synchronized void deleteDocument(Document doc, DocSaveCntrl cntrl) throws IntViewException
	{
		if(this.envManager != null)
			this.envManager.getAuthMgr().checkAuth(this.userName, doc, DocOperationType.DELETE, true);

		final long docid = doc.getDocId();
		// A document that was never stored keeps id -1, so there is nothing to delete.
		if(docid == -1) return; //documenti fantasma

		try
		{
			this.agent.openTransaction();

			//per primo cosa cancello le traccie fisiche del documento
			if(this.envManager.getSaveMgr().getParms().isSaveFs())
				this.envManager.getSaveMgr().deleteDoc(doc, cntrl);

			String sql = "delete from " + Document.SQL_TABLE_JOIN_NAME + " where ddocid=" + Long.toString(docid);
			this.agent.executeUpdate(sql);

			sql = "delete from " + Document.SQL_TABLE_DOCS_NAME + " where did=" + Long.toString(docid);
			this.agent.executeUpdate(sql);

			sql = "delete from " + Document.SQL_TABLE_DOCS_FLAT_NAME + " where ddocid=" + Long.toString(docid);
			this.agent.executeUpdate(sql);

			this.agent.closeTransaction(CloseTransactionType.COMMIT);
		}
		catch(Exception e)
		{
			// Rollback errors are swallowed so that the original exception is the one reported;
			// IntViewExceptions pass through unchanged and anything else is wrapped in an
			// SqlException.
			try{this.agent.closeTransaction(CloseTransactionType.ROLLBACK);}catch(Exception ign){}
			if(e instanceof IntViewException) throw (IntViewException)e;
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.delrow"), e);
		}
	}

	/**
	 * Checks modify rights, then rewrites the main row, syncs the attribute rows with the
	 * document's map and overwrites the flattened row, all in one transaction; a missing main or
	 * flattened row aborts with a not-found error.
	 */
	public synchronized void updateDocument(Document doc, DocSaveCntrl cntrl) throws IntViewException
	{
		if(this.envManager != null)
			this.envManager.getAuthMgr().checkAuth(this.userName, doc, DocOperationType.MODIFY, true);

		final long docid = doc.getDocId();
		if(docid == -1) return; //documenti fantasma

		try
		{
			this.agent.openTransaction();
			// One timestamp is taken so the main and flattened rows get the same modification
			// date.
			final java.util.Date now = new java.util.Date();
			String sql = "select * from " + Document.SQL_TABLE_DOCS_NAME + " where did=" + Long.toString(docid);
			ResultSet rs = this.agent.executeSelect(sql, false);
			if(!rs.next()) throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docnotfound"), null);
			
			rs.updateString("dname", doc.getDocName());
			rs.updateString("ddesc", doc.getDescription());
			rs.updateDate("dmoddate", new java.sql.Date(now.getTime()));
			// With on-disk storage the old file is removed and the current one saved; otherwise
			// the bytes replace the ddoc column.
			if(this.envManager.getSaveMgr().getParms().isSaveFs())
			{
				try
				{
					this.envManager.getSaveMgr().deleteDoc(doc, cntrl);
					this.envManager.getSaveMgr().addDoc(doc, cntrl);
				}
				catch(IntViewException e)
				{
					rs.close();
					throw e;
				}
			}
			else rs.updateBytes("ddoc", doc.getFileData());
			
			
			rs.updateString("ddocpath", doc.getDocPath());
			rs.updateString("dmoduser", doc.getModUser());
			rs.updateShort("dauto", doc.getAutoType().getType());
			rs.updateRow();
			rs.close();

			sql = "select * from " + Document.SQL_TABLE_JOIN_NAME + " where ddocid=" + Long.toString(docid);
			rs = this.agent.executeSelect(sql, false);
			final HashMap attributes = doc.getAttributes();
			
			// Records the attribute ids whose rows already exist so only missing ones are inserted
			// later; unused slots stay empty strings so the array can be sorted and searched.
			String[] names = new String[attributes.size()];
			Arrays.fill(names, "");

			int idx = 0;
			while(rs.next())
			{
				final String attId = rs.getString("dattrid");
				// Rows for attributes no longer in the map, or whose value is null, are deleted;
				// the others get the current value.
				if(!attributes.containsKey(attId)||attributes.get(attId) == null) rs.deleteRow();
				else
				{
					rs.updateString("dattrval", (String)attributes.get(attId));
					rs.updateRow();
					names[idx++] = attId;
				}
			}

			// Binary search needs the sorted array. Example: map {a, b} and existing rows a and c:
			// c is deleted, a is updated, names becomes ["", "a"], and b is not found, so b is
			// inserted.
			Arrays.sort(names);
			for(Iterator i = attributes.keySet().iterator(); i.hasNext();)
			{
				final String attId = (String)i.next();
				if(Arrays.binarySearch(names, attId)<0)
				{
					final String val = (String)attributes.get(attId);
					// Null values are not stored as rows, matching the deletion rule above.
					if(val == null) continue;
					rs.moveToInsertRow();
					rs.updateLong("ddocid", docid);
					rs.updateString("dattrid", attId);
					rs.updateString("dattrval", val);
					rs.insertRow();
				}
			}

			rs.close();
			
			sql = "select * from " + Document.SQL_TABLE_DOCS_FLAT_NAME + " where ddocid=" + Long.toString(docid);
			rs = this.agent.executeSelect(sql, false);
			if(!rs.next()) throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docnotfound"), null);
			rs.updateString("dname", DocsManager.truncateValue(doc.getDocName()));
			rs.updateString("ddesc", DocsManager.truncateValue(doc.getDescription()));
			rs.updateDate("dmoddate", new java.sql.Date(now.getTime()));
			rs.updateString("dmoduser", doc.getModUser());
			rs.updateShort("dauto", doc.getAutoType().getType());
			// Each attribute id is used as a column name of the flattened table; a null value
			// writes null into that column.
			for(Iterator i = doc.getAttributes().entrySet().iterator(); i.hasNext();)
			{
				final Map.Entry entry = (Map.Entry)i.next();
				rs.updateString((String)entry.getKey(), DocsManager.truncateValue((String)entry.getValue()));
			}
			rs.updateRow();
			rs.close();

			this.agent.closeTransaction(CloseTransactionType.COMMIT);
		}
		catch(Exception e)
		{
			try{this.agent.closeTransaction(CloseTransactionType.ROLLBACK);}catch(Exception ign){}
			if(e instanceof IntViewException) throw (IntViewException)e;
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.modrow"), e);
		}
	}

	/**
	 * Checks insert rights, then inserts the main row, one attribute row per non-null value and
	 * the flattened row in one transaction, using the new document id for the last two. On
	 * PostgreSQL the id comes from the sequence before inserting; otherwise it is read back with
	 * LAST_INSERT_ID() after the insert.
	 */
	public synchronized void insertDocument(Document doc, DocSaveCntrl cntrl) throws IntViewException
	{
		if(this.envManager != null)
			this.envManager.getAuthMgr().checkAuth(this.userName, doc, DocOperationType.INSERT, true);

		// True on the first attempt; cleared before the single MySQL retry so the file is not
		// added to disk a second time.
		boolean checkFail = true;
       while(true)
		{
			try
			{
				this.agent.openTransaction();
				long maxid = -1;
				ResultSet rs;
				// If the sequence query returns no row, the id falls back to 1.
				if (this.agent instanceof PostgreSqlAgent)
        {
		  String sql = "select nextval('ivddocs_did_seq')";
	    	rs = this.agent.executeSelect(sql, false);
		if(rs.next()) maxid = rs.getLong(1);
		else maxid = 1;
		rs.close();
        }
		// The where clause on -1 selects no rows and only provides an updatable result set to
		// insert into.
		final String sql = "select * from " + Document.SQL_TABLE_DOCS_NAME + " where did=-1";
				rs = this.agent.executeSelect(sql, false);
				rs.moveToInsertRow();
		    if (this.agent instanceof PostgreSqlAgent) rs.updateLong("did", maxid);

				rs.updateString("dname", doc.getDocName());
				rs.updateString("ddesc", doc.getDescription());
				final java.sql.Date crtDate = new java.sql.Date((new java.util.Date()).getTime());
				rs.updateDate("dcrtdate", crtDate);
				rs.updateDate("dmoddate", crtDate);
				if(this.envManager.getSaveMgr().getParms().isSaveFs())
				{
					try
					{
						// Skipped on the retry, because the file was already saved on the first
						// attempt.
						if(checkFail)
							this.envManager.getSaveMgr().addDoc(doc, cntrl);
					}
					catch(IntViewException e)
					{
						rs.close();
						throw e;
					}
				}
				else rs.updateBytes("ddoc", doc.getFileData());
				rs.updateString("ddocpath", doc.getDocPath());
				rs.updateString("dcrtuser", doc.getCrtUser());
				rs.updateString("dmoduser", doc.getModUser());
				rs.updateShort("dauto", doc.getAutoType().getType());
				rs.insertRow();
				rs.close();
                // For other agents the database assigns did itself and the generated key is
                // fetched here; no row gives 1.
                if (!(this.agent instanceof PostgreSqlAgent))
          {
                             rs=this.agent.executeSelect("select LAST_INSERT_ID()", false);
              if(rs.next()) maxid = rs.getLong(1);
              else maxid = 1;
              rs.close();
                       }

				rs = this.agent.executeSelect("select * from " + Document.SQL_TABLE_JOIN_NAME + " where ddocid=-1", false);
				final HashMap attributes = doc.getAttributes();
				for(Iterator i = attributes.keySet().iterator(); i.hasNext();)
				{
					final String id = (String)i.next();
					final String val = (String)attributes.get(id);
					// Null attribute values produce no attribute row.
					if(val != null)
					{
						rs.moveToInsertRow();

						rs.updateLong("ddocid", maxid);
						rs.updateString("dattrid", id);
						rs.updateString("dattrval", val);
						rs.insertRow();
					}
				}

				rs.close();

				// The flattened row repeats the main fields, with name and description cut to 255
				// characters, plus one column per attribute id.
				rs = this.agent.executeSelect("select * from " + Document.SQL_TABLE_DOCS_FLAT_NAME + " where ddocid=-1", false);
				rs.moveToInsertRow();

				rs.updateLong("ddocid", maxid);
				rs.updateString("dname", DocsManager.truncateValue(doc.getDocName()));
				rs.updateString("ddesc", DocsManager.truncateValue(doc.getDescription()));
				rs.updateDate("dcrtdate", crtDate);
				rs.updateDate("dmoddate", crtDate);
				rs.updateString("dcrtuser", doc.getCrtUser());
				rs.updateString("dmoduser", doc.getModUser());
				rs.updateShort("dauto", doc.getAutoType().getType());
				for(Iterator i = doc.getAttributes().entrySet().iterator(); i.hasNext();)
				{
					final Map.Entry entry = (Map.Entry)i.next();
					rs.updateString((String)entry.getKey(), DocsManager.truncateValue((String)entry.getValue()));
				}
				rs.insertRow();
				rs.close();
                
				this.agent.closeTransaction(CloseTransactionType.COMMIT);
				// Leaves the retry loop only after a successful commit.
				break;
			}
			catch(Exception e)
			{
				try{this.agent.closeTransaction(CloseTransactionType.ROLLBACK);}catch(Exception ign){}
				if(e instanceof IntViewException) throw (IntViewException)e;
				// A non-IntView failure on a MySQL agent triggers one more pass through the loop;
				// a second failure, or any failure on another agent, is wrapped in an
				// SqlException.
				if(checkFail && this.agent instanceof MySqlAgent)
				{
					// con MySQL si ritenta una sola volta, senza salvare di nuovo il file
					checkFail = false;
				}
				else throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.addrow"), e);
			}
		}
	}

	/**
	 * Loads the main and attribute rows of the id into a new Document, reading the file from disk
	 * or from ddoc only when deployFileData is true, then checks read rights with auth passed on;
	 * DocsFilter calls it with both flags false only to learn whether the rights check throws.
	 */
	public synchronized Document getDocument(long docid, DocSaveCntrl cntrl, boolean auth, boolean deployFileData) throws IntViewException
	{
		try
		{
			// Id -1 marks an unsaved document, so null is returned without querying.
			if(docid == -1) return null;
			final String sql = "select * from " + Document.SQL_TABLE_DOCS_NAME + " where did=" + Long.toString(docid);
			ResultSet rs = this.agent.executeSelect(sql, false);
			if(!rs.next())
			{
				this.agent.closeSelect(rs);
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.docnotfound"), null);
			}
			final Document doc = new Document();
			doc.setDocId(docid);
			doc.setDescription(rs.getString("ddesc"));
			doc.setDocName(rs.getString("dname"));
			doc.setCreationDate(rs.getDate("dcrtdate"));
			doc.setModifyDate(rs.getDate("dmoddate"));
		//setto prima i permessi e poi carico il file
			doc.setAutoType(DocumentAutoType.getDocumentAutoTypeByVal(rs.getShort("dauto")));
			doc.setDocPath(rs.getString("ddocpath"));
			if(deployFileData)
			{
				if(this.envManager.getSaveMgr().getParms().isSaveFs())
				{
					try
					{
						this.envManager.getSaveMgr().loadDoc(doc, cntrl);
					}
					catch(IntViewException e)
					{
						rs.close();
						this.agent.closeSelect(rs);
						throw e;
					}
				}
				else doc.setFileData(rs.getBytes("ddoc"));
			}
			else doc.setFileData(null);
			doc.setCrtUser(rs.getString("dcrtuser"));
			doc.setModUser(rs.getString("dmoduser"));
			rs.close();
			this.agent.closeSelect(rs);
			
			String sqlJoin = "select * from " + Document.SQL_TABLE_JOIN_NAME + " where ddocid=" + Long.toString(docid);
			ResultSet rsJoin = this.agent.executeSelect(sqlJoin, false);
			while(rsJoin.next())
			{
				doc.setAttribute(rsJoin.getString("dattrid"), rsJoin.getString("dattrval"));
			}
			rsJoin.close();
			this.agent.closeSelect(rsJoin);
			// Rights are checked after the attributes are loaded, so the check receives the
			// document with its attributes.
			if(this.envManager != null)
				this.envManager.getAuthMgr().checkAuth(this.userName, doc, DocOperationType.READ, auth);
			return doc;
		}
		catch(Exception e)
		{
			if(e instanceof IntViewException)throw (IntViewException)e;
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.docread"), e);
		}
	}

	/**
	 * Looks up the first main row with exactly this name and delegates to getDocument; an unknown
	 * or null name gives null rather than an error.
	 */
	public synchronized Document getDocumentByName(String name, DocSaveCntrl cntrl, boolean auth, boolean deployFileData) throws IntViewException
	{
		try
		{
			if(name == null) return null;
			// Single quotes are doubled to keep the name inside the SQL string literal; for
			// example l'uno becomes l''uno.
			final String sql = "select * from " + Document.SQL_TABLE_DOCS_NAME + " where dname=\'" + name.replace("'", "''") + "\'";
			ResultSet rs = this.agent.executeSelect(sql, false);
			if(!rs.next())
			{
				this.agent.closeSelect(rs);
				return null;
			}
			final long id = rs.getLong("did");
			this.agent.closeSelect(rs);
			return this.getDocument(id, cntrl, auth, deployFileData);
		}
		catch(Exception e)
		{
			if(e instanceof IntViewException) throw (IntViewException)e;
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.docread"), e);
		}
	}

	public SqlAgent getAgent()
	{
            return this.agent;
	}

	/**
	 * Fills in the null entries of attValues: non-null pairs become equality filters on the named
	 * attributes, the first matching document's id is taken, and its stored values are copied into
	 * the remaining nulls. attValues must be at least as long as attNames; checked exceptions
	 * escape unchecked through sneakyThrow.
	 */
	public void findAttributes(String[] attNames, String[] attValues)
	{
		final FiltersManager flmgr = new FiltersManager();
		try
		{
			for(int i = 0; i < attNames.length; i++)
			{
				if(attValues[i] != null)
				{
					DocFilter docFilter = new DocFilter();
					docFilter.setFilterType(FilterType.ATTRIBUTE_FILTER);
					docFilter.setConditionType(DocumentsSqlOperatorType.EQ);
					docFilter.setDocAttribute(this.envManager.getAttribsMgr().getAttributeByName(attNames[i]));
					docFilter.setFilterText(attValues[i]);
					flmgr.addFilter(docFilter);
				}
			}

			final String sql = flmgr.getFilteredSql(null, this.userName);
			final ResultSet rs = this.agent.executeSelect(sql, false);
			if(!rs.next())
			{
				this.agent.closeSelect(rs);
				return;
			}
			// Only the first column of the first row is used as the document id; no match leaves
			// attValues unchanged.
			final long id = rs.getLong(1);
			this.agent.closeSelect(rs);
			this.loadAttributeValues(id, attNames, attValues);
		}
		catch(Exception e)
		{
			throw DocsManager.sneakyThrow(e);
		}
		finally
		{
			flmgr.close();
		}
	}
	
	/**
	 * Only values still null are filled, and only the first name matching each stored attribute id
	 * is considered; example: names [a, b], values ["x", null] and stored rows a=1, b=2 give
	 * values ["x", "2"].
	 */
	private void loadAttributeValues(long docid, String[] attNames, String[] attValues)
	{
		try
		{
			final String sql = "select * from " + Document.SQL_TABLE_JOIN_NAME + " where ddocid=" + Long.toString(docid);
			final ResultSet rs = this.agent.executeSelect(sql, false);
			while(rs.next())
			{
				final String id = rs.getString("dattrid");
				final String val = rs.getString("dattrval");
				for(int i = 0; i < attNames.length; i++)
				{
					if(attNames[i].equals(id))
					{
						if(attValues[i] == null) attValues[i] = val;
						break;
					}
				}
			}

			rs.close();
			this.agent.closeSelect(rs);
		}
		catch(Exception e)
		{
			throw DocsManager.sneakyThrow(e);
		}
	}

	/**
	 * Returns a DocsFilter, or null without an environment; the filter keeps only rows whose
	 * document getDocument can load without a rights error.
	 */
	public AbstractSqlFilter buildSqlFilter(DocSaveCntrl cntrl) throws IntViewException
	{
		if(this.envManager == null) return null;
		this.envManager.getAuthMgr();
		return new DocsFilter(cntrl, this, this.userName);
	}

	/**
	 * Recreates the flattened index table with one column per known attribute and fills it with
	 * one row per document, built from a join of the main and attribute tables.
	 */
	public synchronized void rebuildIndex() throws IntViewException
	{
		if(this.envManager == null)
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("message.extensions.indexrbderror"), null);
		
		final List attIds = new ArrayList();
		for(Iterator i = this.envManager.getAttribsMgr().getAttributes().iterator(); i.hasNext();)
			attIds.add(((DocsAttribute)i.next()).getAttributeName());

		this.envManager.getAgent().createDocIndexDataBase(attIds);
		
		// doRebuild says a row is pending in the insert buffer; lastid holds the document it
		// belongs to.
		boolean doRebuild = false;
		long lastid = -1;
		
		try
		{
			// The left outer join yields one row per attribute, or one row with null attribute
			// columns for a document without attributes, and ordering by did keeps the rows of
			// each document adjacent.
			final String sql = "select * from " + Document.SQL_TABLE_DOCS_NAME + " as a left outer join " + Document.SQL_TABLE_JOIN_NAME + " as b on a.did=b.ddocid order by a.did";
			final ResultSet rs = this.agent.executeSelect(sql, false);
			this.agent.openTransaction();
			// This result set is used only to insert rows into the flattened table.
			final ResultSet rsFlat = this.agent.executeSelect("select * from " + Document.SQL_TABLE_DOCS_FLAT_NAME, false);
			
			while(rs.next())
			{
				final long id = rs.getLong("did");
				// A new id flushes the pending row of the previous document and starts a new one.
				// Example: rows (1,a), (1,b), (2,null) set a and b on row 1, insert it when id 2
				// appears, and start row 2, which gets no attribute column.
				if(id != lastid)
				{
					lastid = id;
					if(doRebuild == true)
						rsFlat.insertRow();
					else
						doRebuild = true;
					rsFlat.moveToInsertRow();
					
					rsFlat.updateLong("ddocid", id);
					rsFlat.updateString("ddesc", DocsManager.truncateValue(rs.getString("ddesc")));
					rsFlat.updateString("dname", DocsManager.truncateValue(rs.getString("dname")));
					rsFlat.updateDate("dcrtdate", rs.getDate("dcrtdate"));
					rsFlat.updateDate("dmoddate", rs.getDate("dmoddate"));
					rsFlat.updateString("dcrtuser", rs.getString("dcrtuser"));
					rsFlat.updateString("dmoduser", rs.getString("dmoduser"));
					rsFlat.updateShort("dauto", rs.getShort("dauto"));
				}
				
				final String attId = rs.getString("dattrid");
				if(attId != null)
				{
					rsFlat.updateString(attId, DocsManager.truncateValue(rs.getString("dattrval")));
				}
			}

			// Inserts the last document's row, which no id change flushed; with no documents
			// nothing is inserted.
			if(doRebuild) rsFlat.insertRow();
			rsFlat.close();
			rs.close();
			this.agent.closeSelect(rs);
			this.agent.closeTransaction(CloseTransactionType.COMMIT);
		}
		catch(Exception e)
		{
			try{this.agent.closeTransaction(CloseTransactionType.ROLLBACK);}catch(Exception ign){}
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.rebuildindex"), e);
		}	
	}
	
	/**
	 * Cuts text to its first 255 characters for the flattened table, so 300 characters become 255;
	 * null stays null.
	 */
	private static String truncateValue(String value)
	{
		if(value == null) return null;
		if(value.length() > 255) return value.substring(0, 255);
		return value;
	}

	// rilancia l'eccezione così com'è, senza doverla dichiarare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast to T is erased at run time, so the original exception, checked or
		// not, is thrown as is and the declared return is never reached.
		throw (T)thrown;
	}
}
