/*
 * Loads every stored document view from the database at construction and keeps them in an
 * in-memory list. Later deletes, inserts and updates change this list alongside the matching SQL
 * statements. Attributes are stored as one colon-separated string of attribute names:
 * saveAttributes builds it on write, and loadViews splits it and resolves the names through the
 * attribute manager on read. Strings that go into SQL pass through the agent's special-character
 * fix before they are joined into the statements.
 */
package com.pelladex.intview.extensions.documents.views;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.attributes.DocsAttributeManager;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Vector;

public class DocsViewManager {

	// sql agent object
	private SqlAgent agent = null;

	// list of views
	private Vector<DocsView> views = null;

	public DocsViewManager(SqlAgent agent, EnvironmentManager envMgr) throws IntViewException {
		this.agent = agent;

		// loads views from db
		loadViews(envMgr.getAttribsMgr());
	}

	// loads views from db
	private void loadViews(DocsAttributeManager attribs) throws IntViewException {
		// The query orders rows by description, so the list, and any UI filled from it, follows
		// description order.
		views = new Vector<DocsView>();
		String sql = new StringBuilder("select * from ").
			append(DocsView.SQL_TABLE_NAME).append(" order by ").
			append(DocsView.SQL_VIEW_DESCRIPTION).toString();
		try {
			String attribNames;
			ResultSet rs =  agent.executeSelect(sql, false);
			while (rs.next()) {
				DocsView dv = new DocsView();
				dv.setViewName(rs.getString(DocsView.SQL_VIEW_NAME));
				dv.setViewDescr(rs.getString(DocsView.SQL_VIEW_DESCRIPTION));
				attribNames = rs.getString(DocsView.SQL_VIEW_ATTRIBUTES);
				// A missing or empty attribute column loads as a null array, which matches the
				// empty string that saveAttributes writes for no attributes.
				if (attribNames == null || attribNames.isEmpty())
					dv.setViewAttributes(null);
				else
					dv.setViewAttributes(attribs.getAttributesByNames(attribNames.split(":")));
				views.add(dv);
			}
			agent.closeSelect(rs);
			rs.close();
		}
		catch (IntViewException e) {
			throw e;
		}
		catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,
					Messages.getString("error.extensions.viewsload"), e);
		}
	}

	// closes this manager object
	public boolean close() {
		return true;
	}

	// gets documents views list
	public Vector<DocsView> getViews() {
		return views;
	}

	// deletes one view
	public synchronized void deleteView(DocsView view)
			throws Exception {
		String sql = new StringBuilder("delete from ").
			append(DocsView.SQL_TABLE_NAME).
			append(" where ").
			append(DocsView.SQL_VIEW_NAME).
			append("='").append(agent.fixStringSpecialChars(view.getViewName())).append("'").toString();
		// The list is only changed after the statement succeeds, so a failed delete leaves the
		// list untouched.
		agent.executeUpdate(sql);
		// DocsView does not override equals, so this removes the exact instance passed in, which
		// must be one taken from getViews.
		views.remove(view);
	}

	// updates a single view
	public synchronized void updateView(DocsView oldView, DocsView newView)
			throws Exception {
		String sql = null;

		// fixes view strings
		String name = agent.fixStringSpecialChars(newView.getViewName());
		String descr = agent.fixStringSpecialChars(newView.getViewDescr());
		String attrsStr = agent.fixStringSpecialChars(saveAttributes(newView.getViewAttributes()));

		// A non-null old view means modify. The WHERE clause matches the old name, so the name
		// itself can be changed.
		if (oldView != null) {
			// modifies existing view
			sql = new StringBuilder("update ").
				append(DocsView.SQL_TABLE_NAME).
				append(" set ").
				append(DocsView.SQL_VIEW_NAME).append("='").
				append(name).append("', ").
				append(DocsView.SQL_VIEW_DESCRIPTION).
				append("='").append(descr).append("', ").
				append(DocsView.SQL_VIEW_ATTRIBUTES).
				append("='").append(attrsStr).append("' where ").
				append(DocsView.SQL_VIEW_NAME).
				append("='").append(agent.fixStringSpecialChars(oldView.getViewName())).append("'").toString();
		}
		else {
			// adds a new view
			sql = new StringBuilder("insert into ").
				append(DocsView.SQL_TABLE_NAME).
				append("(").
				append(DocsView.SQL_VIEW_NAME).append(", ").
				append(DocsView.SQL_VIEW_DESCRIPTION).append(", ").
				append(DocsView.SQL_VIEW_ATTRIBUTES).append(") values('").
				append(name).append("', '").
				append(descr).append("', '").
				append(attrsStr).append("')").toString();
		}
		agent.executeUpdate(sql);

		// refreshes local view
		if (oldView != null) {
			// The old view is found by identity, so the replacement keeps the old view's position;
			// if the old view is not in the list, the new one is appended instead.
			int i = views.indexOf(oldView);
			if (i != -1)
				views.set(i, newView);
			else
				views.add(newView);
		}
		else
			views.add(newView);
	}

	// obtains string representing attributes
	private String saveAttributes(DocsAttribute[] attrs) {
		// Joins attribute names with ":" and skips null entries, so [code, null, year] gives
		// "code:year". A null array gives the empty string, which loadViews reads back as no
		// attributes.
		if (attrs == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (DocsAttribute da : attrs) {
			if (da == null)
				continue;
			else {
				if (sb.length() > 0)
					sb.append(":");
				sb.append(da.getAttributeName());
			}
		}
		return sb.toString();
	}

	public SqlAgent getAgent() {
		return agent;
	}
}
