/*
 * Keeps an in-memory list of every attribute row, loaded once at construction in description
 * order. It applies deletes, inserts and updates first to the database and then to that list. Each
 * write runs its SQL before touching the list, so a failing statement leaves the list unchanged.
 * The lookup helpers scan the list linearly by name.
 */
package com.pelladex.intview.extensions.documents.attributes;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;

public class DocsAttributeManager {

	private SqlAgent agent = null;
	private Vector<DocsAttribute> attributes = null;

	public DocsAttributeManager(SqlAgent agent) throws IntViewException {
		this.agent = agent;
		loadAttributes();
	}

	/**
	 * Replaces the list with a fresh one on every call. An unknown type code yields a null type.
	 * Extra fields split on colons, so a:b becomes [a, b] and an empty string becomes one empty
	 * entry, while empty fixed values become null.
	 */
	private void loadAttributes() throws IntViewException {
		this.attributes = new Vector<DocsAttribute>();
		try {
			ResultSet rs = this.agent.executeSelect("select * from "
					+ DocsAttribute.SQL_TABLE_NAME + " order by "
					+ DocsAttribute.SQL_ATTR_DESCRIPTION, false);
			while (rs.next()) {
				DocsAttribute da = new DocsAttribute();
				da.setAttributeName(rs.getString(DocsAttribute.SQL_ATTR_NAME));
				da.setAttributeDescr(rs
						.getString(DocsAttribute.SQL_ATTR_DESCRIPTION));
				da.setAttributeMandatory(rs
						.getBoolean(DocsAttribute.SQL_ATTR_MANDATORY));
				da.setAttributeEverVisible(rs
						.getBoolean(DocsAttribute.SQL_ATTR_EVERVISIBLE));
				da.setAttributeType(AttributeType.getAttributeByName(rs
						.getString(DocsAttribute.SQL_ATTR_TYPE)));

				da.setAttributeSqlTable(rs
						.getString(DocsAttribute.SQL_ATTR_TABLE_NAME));
				da.setAttributeSqlFiled(rs
						.getString(DocsAttribute.SQL_ATTR_TABLE_FIELD));
				String s = rs
						.getString(DocsAttribute.SQL_ATTR_TABLE_ADD_FIELDS);
				if (s != null) {
					da.setAttributeSqlAddFields(s.split(":"));
				} else {
					da.setAttributeSqlAddFields(null);
				}

				s = rs.getString(DocsAttribute.SQL_ATTR_FIXEDVALS);
				if (s != null && !s.isEmpty()) {
					da.setAttributeFixedVals(s.split(":"));
				} else {
					da.setAttributeFixedVals(null);
				}

				this.attributes.add(da);
			}
			this.agent.closeSelect(rs);
			rs.close();
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,
					Messages.getString("error.extensions.attrtv"), e);
		}
	}

	public boolean close() {
		return true;
	}

	/**
	 * Returns the live list, so callers see later changes and can alter it.
	 */
	public Vector<DocsAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Deletes by name. Removal from the list uses Object equality, which DocsAttribute does not
	 * override, so only the very instance held in the list is removed.
	 */
	public synchronized void deleteAttribute(DocsAttribute attr)
			throws Exception {
		String sql = new StringBuilder("delete from ")
				.append(DocsAttribute.SQL_TABLE_NAME).append(" where ")
				.append(DocsAttribute.SQL_ATTR_NAME).append("='")
				.append(agent.fixStringSpecialChars(attr.getAttributeName()))
				.append("'").toString();
		agent.executeUpdate(sql);
		attributes.remove(attr);
	}

	/**
	 * A null oldAttr inserts a new row; otherwise the row with the old name is updated, which also
	 * allows renaming. Booleans are written as bare true or false literals. Null SQL fields and a
	 * null extra-field list are stored as SQL null.
	 */
	public synchronized void updateAttribute(DocsAttribute oldAttr,
			DocsAttribute newAttr) throws Exception {
		String sql = null;

		// params
		String n = agent.fixStringSpecialChars(newAttr.getAttributeName());
		String d = agent.fixStringSpecialChars(newAttr.getAttributeDescr());
		String m = new Boolean(newAttr.isAttributeMandatory()).toString();
		String v = new Boolean(newAttr.isAttributeEverVisible()).toString();
		// The new attribute must have a type, or this line fails before any SQL runs.
		String t = newAttr.getAttributeType().getAttrName();
		String tF = newAttr.getAttributeSqlField();
		if (tF != null) {
			tF = agent.fixStringSpecialChars(tF);
		}
		String tT = newAttr.getAttributeSqlTable();
		if (tT != null) {
			tT = agent.fixStringSpecialChars(tT);
		}
		String[] addFields = newAttr.getAttributeSqlAddFields();
		String[] fixedVals = newAttr.getAttributeFixedVals();

		String addFieldsStr = null;
		// Joins with colons to match the split in loadAttributes, so [a, b] is stored as a:b.
		if (addFields != null) {
			addFieldsStr = new String();
			for (int i = 0; i < addFields.length; i++) {
				if (i != 0) {
					addFieldsStr = new StringBuilder(addFieldsStr).append(":")
							.toString();
				}
				addFieldsStr = new StringBuilder(addFieldsStr).append(
						addFields[i]).toString();
			}
		}

		// Starts empty, so a null fixed-value array is stored as an empty string, which
		// loadAttributes reads back as null.
		String fixedValsStr = new String();
		if (fixedVals != null) {
			fixedValsStr = new String();
			for (int i = 0; i < fixedVals.length; i++) {
				if (i != 0) {
					fixedValsStr = new StringBuilder(fixedValsStr).append(":")
							.toString();
				}
				fixedValsStr = new StringBuilder(fixedValsStr).append(
						fixedVals[i]).toString();
			}
		}
		fixedValsStr = agent.fixStringSpecialChars(fixedValsStr);
		if (addFieldsStr != null) {
			addFieldsStr = agent.fixStringSpecialChars(addFieldsStr);
		}

		if (oldAttr != null) {
			sql = new StringBuilder("update ")
					.append(DocsAttribute.SQL_TABLE_NAME).append(" set ")
					.append(DocsAttribute.SQL_ATTR_NAME).append("='").append(n)
					.append("', ").append(DocsAttribute.SQL_ATTR_DESCRIPTION)
					.append("='").append(d).append("', ")
					.append(DocsAttribute.SQL_ATTR_MANDATORY).append("=")
					.append(m).append(", ")
					.append(DocsAttribute.SQL_ATTR_EVERVISIBLE).append("=")
					.append(v).append(", ")
					.append(DocsAttribute.SQL_ATTR_TYPE).append("='").append(t)
					.append("', ")
					.append(DocsAttribute.SQL_ATTR_TABLE_FIELD).append("=")
					.append(sqlValue(tF)).append(", ")
					.append(DocsAttribute.SQL_ATTR_TABLE_NAME).append("=")
					.append(sqlValue(tT)).append(", ")
					.append(DocsAttribute.SQL_ATTR_FIXEDVALS).append("='")
					.append(fixedValsStr).append("', ")
					.append(DocsAttribute.SQL_ATTR_TABLE_ADD_FIELDS)
					.append("=").append(sqlValue(addFieldsStr)).append(" where ")
					.append(DocsAttribute.SQL_ATTR_NAME).append("='")
					.append(agent.fixStringSpecialChars(oldAttr.getAttributeName()))
					.append("'").toString();
		} else {
			sql = new StringBuilder("insert into ")
					.append(DocsAttribute.SQL_TABLE_NAME).append(
							"(").append(DocsAttribute.SQL_ATTR_NAME).append(
							", ").append(DocsAttribute.SQL_ATTR_DESCRIPTION)
					.append(", ").append(DocsAttribute.SQL_ATTR_MANDATORY)
					.append(", ").append(DocsAttribute.SQL_ATTR_EVERVISIBLE)
					.append(", ").append(DocsAttribute.SQL_ATTR_TYPE).append(
							", ").append(DocsAttribute.SQL_ATTR_TABLE_FIELD)
					.append(", ").append(DocsAttribute.SQL_ATTR_TABLE_NAME)
					.append(", ").append(
							DocsAttribute.SQL_ATTR_TABLE_ADD_FIELDS).append(
							", ").append(DocsAttribute.SQL_ATTR_FIXEDVALS)
					.append(") values('").append(n).append("', '").append(d)
					.append("', ").append(m).append(", ").append(v).append(
							", '").append(t).append("', ").append(sqlValue(tF)).append(
							", ").append(sqlValue(tT)).append(", ").append(
							sqlValue(addFieldsStr)).append(", '").append(fixedValsStr)
					.append("')").toString();
		}
		this.agent.executeUpdate(sql);
		if (oldAttr != null) {
			// indexOf also relies on identity; if the old instance is not in the list the new one
			// is appended instead.
			int i = attributes.indexOf(oldAttr);
			if (i != -1) {
				attributes.set(i, newAttr);
			} else {
				attributes.add(newAttr);
			}
		} else {
			attributes.add(newAttr);
		}
	}

	/**
	 * Quotes a value for the statement, or gives the bare keyword null so the column becomes SQL
	 * null.
	 */
	private static String sqlValue(String s) {
		return s == null ? "null" : new StringBuilder("'").append(s)
				.append("'").toString();
	}

	public SqlAgent getAgent() {
		return agent;
	}

	/**
	 * Collects matches into a full-size array and trims it; with five attributes of which the
	 * second and fourth are visible, idx ends at 1 and the copy has length 2. No matches gives
	 * null, not an empty array.
	 */
	public DocsAttribute[] getEverVisibleAttributes() {
		DocsAttribute tmp[] = new DocsAttribute[attributes.size()];
		int idx = -1;
		for (int i = 0; i < tmp.length; i++) {
			if (attributes.get(i).isAttributeEverVisible()) {
				tmp[++idx] = attributes.get(i);
			}
		}
		if (idx == -1) {
			return null;
		}
		return Arrays.copyOf(tmp, idx + 1);
	}

	/**
	 * Returns the first exact match; every attribute in the list needs a non-null name.
	 */
	public DocsAttribute getAttributeByName(String name) {
		if (attributes == null) {
			return null;
		}
		for (DocsAttribute d : attributes) {
			if (d.getAttributeName().equals(name)) {
				return d;
			}
		}
		return null;
	}
	
	/**
	 * The result has one slot per requested name, in order, with null where no attribute matches.
	 */
	public DocsAttribute[] getAttributesByNames(String[] name) {
		if (name == null) {
			return null;
		}
		DocsAttribute[] da = new DocsAttribute[name.length];
		for (int i = 0; i < name.length; i++) {
			da[i] = getAttributeByName(name[i]);
		}
		return da;
	}
}
