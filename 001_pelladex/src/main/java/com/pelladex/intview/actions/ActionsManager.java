package com.pelladex.intview.actions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlAgent.CloseTransactionType;

import java.sql.ResultSet;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Manages a group of {@link com.pelladex.intview.actions.Action} objects.
 */
public class ActionsManager {

	/**
	 * Position in this list becomes the ivaprg column on save, so order matters and removing an
	 * entry renumbers every later one.
	 */
	private Vector actions = null;

	/**
	 * Create a new instance.
	 */
	public ActionsManager() {
		actions = new Vector();
	}

	/**
	 * Get an action stored at the specified index position.
	 * @param index
	 * @return an Action object.
	 */
	public synchronized Action getAction(int index) {
		// The index must match the action's row in the editor list; an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		return (Action) actions.elementAt(index);
	}

	/**
	 * Add an Action object to internal list.
	 * @param action
	 * @return the index of the action in the internal list.
	 */
	public synchronized int addAction(Action action) {
		actions.add(action);
		// Action does not override equals, so indexOf matches by identity; adding the same
		// instance twice returns its first position.
		return actions.indexOf(action);
	}

	/**
	 * Delete an action from internal list
	 * @param action Action object to delete
	 * @return <b>true</b> if successful, otherwise <b>false</b>
	 */
	public synchronized boolean delAction(Action action) {
		// Also by identity; later actions shift down one place and get a lower ivaprg at the next
		// save.
		return actions.remove(action);
	}

	/**
	 * Get an array of Action objects in the internal list.
	 * @return An Action array, could be size zero.
	 */
	public synchronized Action[] getActions() {
		// The array is a snapshot of the list, but it holds the same Action instances, not copies.
		Action[] toReturn = new Action[actions.size()];
		return (Action[]) actions.toArray(toReturn);
	}

	/**
	 * Load all field actions
	 * @param agent A SqlAgent object to operate on database.
	 * @param user db user
	 * @param field db file field
	 * @param record record key
	 * @param file db file name
	 * @return <b>true</b> if successful
	 */
	@SneakyThrows
	public synchronized boolean loadActions(SqlAgent agent, String user, String field, String record, String file) {
		// Rows are appended to whatever is already in the list, so loading twice duplicates them.
		// If stored ivaprg values have gaps, an action's list index differs from its stored
		// ivaprg.
		ResultSet rs = null;
		try {
			// select all field actions
			StringBuilder selectStmt = new StringBuilder();
			selectStmt.append("select * from ivfieldactions where ivauser='");
			selectStmt.append(escape(user)).append("' and ");
			selectStmt.append("ivafield='").append(escape(field)).append("' and ");
			selectStmt.append("ivarecord='").append(escape(record)).append("' and ");
			selectStmt.append("ivafile='").append(escape(file)).append("' ");
			selectStmt.append("order by ivaprg");
			rs = agent.executeSelect(selectStmt.toString(), false);

			while (rs.next()) {
				// create and add action
				Action action = new Action();
				action.setActionClass(rs.getString("ivaclass"));
				action.setActionDescr(rs.getString("ivadescr"));
				action.setActionParms(rs.getString("ivaclassparms"));
				actions.add(action);
			}
			return true;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.load"), e);
		} finally {
			try {
				// rs is null when the select failed; the exception that follows is swallowed here
				// along with any close error.
				agent.closeSelect(rs);
				rs.close();
			} catch (Exception e2) {	/* do nothing */ }
		}
	}

	/**
	 *  Save all field actions
	 * @param agent A SqlAgent object to operate on database.
	 * @param user db user
	 * @param field db file field
	 * @param record record key
	 * @param file db file name
	 * @return <b>true</b> if successful
	 */
	@SneakyThrows
	public synchronized boolean saveActions(SqlAgent agent, String user, String field, String record, String file) {
		ResultSet rs = null;
		boolean committed = false;
		try {
			// work on a local copy of the actions
			Action localActions[] = this.getActions();
			agent.openTransaction();
			
			StringBuilder selectStmt = new StringBuilder();
			selectStmt.append("select * from ivfieldactions where ivauser='");
			selectStmt.append(escape(user)).append("' and ");
			selectStmt.append("ivafield='").append(escape(field)).append("' and ");
			selectStmt.append("ivarecord='").append(escape(record)).append("' and ");
			selectStmt.append("ivafile='").append(escape(file)).append("' ");
			selectStmt.append("order by ivaprg");
			// The result set must be updatable: rows are deleted, updated and inserted through it.
			rs = agent.executeSelect(selectStmt.toString(), false);
			
			// for each record update it
			while (rs.next()) {
				int ivaprg = rs.getInt("ivaprg");
				// A row whose position no longer exists is deleted; with stored rows 0, 1, 2 and
				// two actions, row 2 goes.
				if (ivaprg >= localActions.length) {
					rs.deleteRow();
					continue;
				}
				String oldClass = rs.getString("ivaclass");
				String oldDescr = rs.getString("ivadescr");
				String oldParms = rs.getString("ivaclassparms");
				// Rows that differ in any of the three fields are rewritten in place; identical
				// rows are left untouched.
				if (localActions[ivaprg].getActionClass().equals(oldClass) &&
					localActions[ivaprg].getActionDescr().equals(oldDescr) &&
					localActions[ivaprg].getActionParms().equals(oldParms)) {
					//this one is equal to the updated one
					localActions[ivaprg] = null;
				} else {
					rs.updateString("ivaclass", localActions[ivaprg].getActionClass());
					rs.updateString("ivadescr", localActions[ivaprg].getActionDescr());
					rs.updateString("ivaclassparms", localActions[ivaprg].getActionParms());
					rs.updateRow();
					localActions[ivaprg] = null;
				}
			}

			// insert the new actions
			for (int i = 0; i < localActions.length; i++) {
				// Example: two stored rows and four actions insert ivaprg 2 and 3.
				if (localActions[i] == null) continue;
				// Inserts reuse the select's result set, so the select must cover the same key
				// columns written below.
				rs.moveToInsertRow();
				rs.updateString("ivauser", user);
				rs.updateString("ivafield", field);
				rs.updateString("ivarecord", record);
				rs.updateString("ivafile", file);
				rs.updateInt("ivaprg", i);
				rs.updateString("ivaclass", localActions[i].getActionClass());
				rs.updateString("ivadescr", localActions[i].getActionDescr());
				rs.updateString("ivaclassparms", localActions[i].getActionParms());
				rs.insertRow();

			}
			rs.close();
			agent.closeTransaction(CloseTransactionType.COMMIT);
			committed = true;
			return true;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.save"), e);
		} finally {
			if (!committed) {
				try {
					if (rs != null) rs.close();
				} catch (Exception e2) {	/* do nothing */ }
				try {
					agent.closeTransaction(CloseTransactionType.ROLLBACK);
				} catch (Exception e2) {	/* do nothing */ }
			}
		}

	}

	/**
	 * Free resources.
	 */
	public boolean close() {
		// No resources are held, so this always succeeds.
		return true;
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escape(String value) {
		// A null value stays null, which StringBuilder.append writes as the text null.
		return value == null ? null : value.replace("'", "''");
	}

}
