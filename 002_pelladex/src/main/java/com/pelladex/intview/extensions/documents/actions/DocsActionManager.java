package com.pelladex.intview.extensions.documents.actions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.documents.enums.ActionType;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;

/**
 * Keeps the document actions read from the ivdocacts table in memory, keyed by action name, and
 * writes every change to the table before the in-memory map.
 */
public class DocsActionManager {

	private SqlAgent agent = null;

	private HashMap<String, AbstractDocAction> actions = null;

	public DocsActionManager(SqlAgent agent) throws IntViewException {
		this.agent = agent;
		loadActions();
	}

	/**
	 * Builds a fresh map on each call. Rows are read in ivdades order, but the HashMap does not
	 * keep that order. When two rows share a name, the later row replaces the earlier one.
	 */
	private void loadActions() throws IntViewException {
		this.actions = new HashMap<String, AbstractDocAction>();
		ResultSet rs;
		try {
			rs = agent.executeSelect("select * from ivdocacts order by ivdades", false);
			while (rs.next()) {
				ActionType at = ActionType.getActionByName(rs.getString("ivdatype"));
				// An unknown ivdatype stops the whole load, so one bad row means no actions are
				// loaded.
				if (at == null) {
					throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actnotfnd"), null);
				}
				// The action class comes from the ActionType and needs a public no-argument
				// constructor. A reflection failure is reported as the generic database error
				// below.
				AbstractDocAction action = (AbstractDocAction) at.getAction().newInstance();
				action.setActionName(rs.getString("ivdaname"));
				action.setActionDescr(rs.getString("ivdades"));
				// The value is applied last, after name and description, because subclasses parse
				// it into their own fields and may reject it.
				action.setActionValue(rs.getString("ivdavalue"));
				this.actions.put(action.getActionName(), action);
			}
			agent.closeSelect(rs);
			rs.close();
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.dberr"), e);
		}
	}
	
	public boolean close() {
		return true;
	}

	/**
	 * obtain the list of the loaded actions (all of them)
	 * @return the collection of the loaded actions (empty list if any)
	 */
	public synchronized Collection<AbstractDocAction> getActions() {
		// This is a live view of the map, so later updates and deletes show through it.
		return this.actions.values();
	}

	/**
	 * obtain the action whose name is name
	 * @param name the action name
	 * @return the action whose name is name (or null in any case the action is not found)
	 */
	public AbstractDocAction getAction(String name) {
		return this.actions.get(name);
	}

	/**
	 * delete an action
	 * @param action the action to be deleted (must be loaded in memory)
	 * @throws Exception
	 */
	public synchronized void deleteAction(AbstractDocAction action) throws Exception {
		// The name is passed through fixStringSpecialChars because it is placed inside a quoted
		// SQL literal.
		String sql = new StringBuilder("delete from ivdocacts where ")
				.append("ivdaname")
				.append("='")
				.append(this.agent.fixStringSpecialChars(action.getActionName()))
				.append("'").toString();
		this.agent.executeUpdate(sql);
		// The map entry is dropped only after the delete runs, so a failing delete leaves memory
		// unchanged.
		this.actions.remove(action.getActionName());
	}

	/**
	 * update action with the new content. The action is selected by the name (only a single instance of the action with the
	 * selected name can exist in the list)
	 * @param oldAction the old action to be updated (null to insert a new action)
	 * @param newAction the data to insert in the stored action
	 * @throws Exception 
	 */
	public synchronized void updateAction(AbstractDocAction oldAction, AbstractDocAction newAction) throws Exception  {
		// The name, description and value are escaped for the quoted literals. The type name is
		// inserted as it is.
		String sql = null;
		String n = this.agent.fixStringSpecialChars(newAction.getActionName());
		String d = this.agent.fixStringSpecialChars(newAction.getActionDescr());
		String t = newAction.getActionType().getName();
		String v = this.agent.fixStringSpecialChars(newAction.getActionValue());
		// The row to update is found by the old name, which lets an update rename an action.
		if (oldAction != null) {
			sql = new StringBuilder("update ivdocacts set ")
					.append("ivdaname")
					.append("='")
					.append(n)
					.append("', ")
					.append("ivdades")
					.append("='")
					.append(d)
					.append("', ")
					.append("ivdatype")
					.append("='")
					.append(t)
					.append("', ")
					.append("ivdavalue")
					.append("='")
					.append(v)
					.append("' where ")
					.append("ivdaname")
					.append("='")
					.append(this.agent.fixStringSpecialChars(oldAction.getActionName()))
					.append("'").toString();
		} else {
			sql = new StringBuilder("insert into ivdocacts(")
					.append("ivdaname")
					.append(", ")
					.append("ivdades")
					.append(", ")
					.append("ivdatype")
					.append(", ")
					.append("ivdavalue")
					.append(") values('")
					.append(n)
					.append("', '")
					.append(d)
					.append("', '")
					.append(t)
					.append("', '")
					.append(v)
					.append("')").toString();
		}
		this.agent.executeUpdate(sql);
		// The old key is removed first, so a rename does not leave a stale entry under the
		// previous name.
		if (oldAction != null) {
			this.actions.remove(oldAction.getActionName());
		}
		this.actions.put(newAction.getActionName(), newAction);
	}
	
	public SqlAgent getAgent() {
		return this.agent;
	}
}
