/*
 * Caches per-user document authorization rows read from the ivdauths table and decides whether a
 * user may perform an operation on a document. getAuths loads a user's rows on first request
 * through loadAuths and keeps them in a synchronized map keyed by user. Users with no rows get a
 * null entry, so they are not queried again. deleteAuth and updateAuth write to the table first
 * and then patch the cached vectors. checkAuth matches the user's rows, or the "*DEFAULT" user's
 * rows when the user has none, against the document's attribute values, and on success can hand
 * the matched rows to the events manager.
 */
package com.pelladex.intview.extensions.documents.auths;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentAuthException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class UserAuthManager {
    private SqlAgent agent = null;
    private EnvironmentManager envMgr = null;
    /**
     * Maps a user name to that user's authorization rows; a key mapped to null marks a user
     * already looked up who has no rows. The map is synchronized because getAuths reads it without
     * holding the object lock that the writers take.
     */
    private Map<String, Vector<UserAuth>> auths = null;

    public UserAuthManager(SqlAgent agent, EnvironmentManager envMgr)
	    throws IntViewException {
	this.agent = agent;
	this.envMgr = envMgr;
	auths = Collections.synchronizedMap(new HashMap<String, Vector<UserAuth>>());
    }

    /**
     * Reloads the rows for one user, or for all users when user is null, replacing what the cache
     * holds, and returns true if at least one row was read. Rows arrive ordered by user, property
     * and property value, so each user's vector keeps that order.
     */
    protected boolean loadAuths(String user) throws IntViewException {
	boolean found = false;
	try {
	    // Dropping the old entries first means rows deleted from the table also disappear from the
	    // cache.
	    if (user == null)
		auths.clear();
	    else
		auths.remove(user);

	    String where = user == null ? "" : (" where " +
		    "ivdauser" + "='" + agent.fixStringSpecialChars(user) + "' ");
	    ResultSet rs = agent.executeSelect(
		    "select * from " + "ivdauths" + where +
		    " order by " + "ivdauser" +
			    ", " + "ivdaprop" +
			    ", " + "ivdapropv", false);
	    while (rs.next()) {
		UserAuth ua = new UserAuth();
		ua.setAuthUser(rs.getString("ivdauser"));
		ua.setAuthProp(rs.getString("ivdaprop"));
		ua.setAuthPropValue(rs.getString("ivdapropv"));
		ua.setAuthAdd(rs.getBoolean("ivdaadd"));
		ua.setAuthRead(rs.getBoolean("ivdaread"));
		ua.setAuthModify(rs.getBoolean("ivdamodify"));
		ua.setAuthDelete(rs.getBoolean("ivdadel"));

		// Rows are grouped by the user column of each row, so a full reload fills one vector per
		// distinct user.
		Vector<UserAuth> v = auths.get(ua.getAuthUser());
		if (v == null) {
		    v = new Vector<UserAuth>();
		    auths.put(ua.getAuthUser(), v);
		}
		v.add(ua);

		if (!found)
		    found = true;
	    }
	    agent.closeSelect(rs);
	    rs.close();

	    // Remember that the user has no authorizations to avoid reloading
	    if (!found)
		auths.put(user, null);

	    return found;
	} catch (IntViewException e) {
	    throw e;
	} catch (Exception e) {
	    throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.authrtv"), e);
	}
    }

    public boolean close() {
	return true;
    }

    /**
     * The name is upper-cased before lookup, so "abc" and "ABC" share one entry. containsKey is
     * used instead of get, so a null entry does not trigger another load. Returns null for a user
     * without rows; user itself must not be null.
     */
    public Vector<UserAuth> getAuths(String user) throws IntViewException {
	user = user.toUpperCase();
	if (!auths.containsKey(user))
	    loadAuths(user);
	return auths.get(user);
    }

    /**
     * Deletes the row that matches the user, property and property value, then drops the object
     * from the cached vector. Vector.remove compares with equals, so the cache entry goes only if
     * UserAuth equality matches the passed object.
     */
    public synchronized void deleteAuth(UserAuth auth) throws Exception {
	String sql = "delete from " + "ivdauths" +
		" where " + "ivdauser" + "='" + agent.fixStringSpecialChars(auth.getAuthUser()) +
		"' and " + "ivdaprop" + "='" +
		agent.fixStringSpecialChars(auth.getAuthProp()) + "' and " +
		"ivdapropv" + "='" +
		agent.fixStringSpecialChars(auth.getAuthPropValue()) + "'";
	agent.executeUpdate(sql);
	Vector<UserAuth> v = auths.get(auth.getAuthUser());
	if (v != null)
	    v.remove(auth);
    }

    /**
     * With a null oldAuth, inserts newAuth as a new row. Otherwise updates the row identified by
     * oldAuth's user, property and value, and may change those key columns as well. Returns
     * without touching the table when the two are equal.
     */
    public synchronized void updateAuth(UserAuth oldAuth, UserAuth newAuth) throws Exception {
	if (oldAuth != null && oldAuth.equals(newAuth))
	    return;

	String sql = null;
	String user = agent.fixStringSpecialChars(newAuth.getAuthUser());
	String prop = agent.fixStringSpecialChars(newAuth.getAuthProp());
	String propValue = agent.fixStringSpecialChars(newAuth.getAuthPropValue());
	// The flags are written into the SQL as the bare literals true and false.
	String add = new Boolean(newAuth.isAuthAdd()).toString();
	String read = new Boolean(newAuth.isAuthRead()).toString();
	String modify = new Boolean(newAuth.isAuthModify()).toString();
	String delete = new Boolean(newAuth.isAuthDelete()).toString();

	if (oldAuth != null)
	    sql = "update " + "ivdauths" +
		    " set " + "ivdauser" + "='" + user +
		    "', " + "ivdaprop" + "='" + prop +
		    "', " + "ivdapropv" + "='" + propValue +
		    "', " + "ivdaadd" + "=" + add +
		    ", " + "ivdaread" + "=" + read +
		    ", " + "ivdamodify" + "=" + modify +
		    ", " + "ivdadel" + "=" + delete +
		    " where " + "ivdauser" + "='" +
			    agent.fixStringSpecialChars(oldAuth.getAuthUser()) +
		    "' and " + "ivdaprop" + "='" +
			    agent.fixStringSpecialChars(oldAuth.getAuthProp()) + "' and " +
			    "ivdapropv" + "='" +
			    agent.fixStringSpecialChars(oldAuth.getAuthPropValue()) + "'";
	else
	    sql = "insert into " + "ivdauths" + " (" +
		    "ivdauser" + ", " +
		    "ivdaprop" + ", " +
		    "ivdapropv" + ", " +
		    "ivdaadd" + ", " +
		    "ivdaread" + ", " +
		    "ivdamodify" + ", " +
		    "ivdadel" + ") " +
		    "values('" + user + "', " +
		    "'" + prop + "', " +
		    "'" + propValue + "', " +
		    " " + add + ", " +
		    " " + read + ", " +
		    " " + modify + ", " +
		    " " + delete + ")";

	agent.executeUpdate(sql);
	// The old row leaves its user's cached vector before the new one is added, since an update may
	// move a row to another user.
	if (oldAuth != null) {
	    Vector<UserAuth> vc = auths.get(oldAuth.getAuthUser());
	    if (vc != null)
		vc.remove(oldAuth);
	}
	// Only update the cache for users already loaded
	if (auths.containsKey(newAuth.getAuthUser())) {
	    Vector<UserAuth> vc = auths.get(newAuth.getAuthUser());
	    // A null vector here means the user was cached as having no rows; a new vector replaces
	    // that marker.
	    if (vc == null) {
		vc = new Vector<UserAuth>();
		auths.put(newAuth.getAuthUser(), vc);
	    }
	    vc.add(newAuth);
	}
    }

    public SqlAgent getAgent() {
        return agent;
    }

    /**
     * Returns the first of the user's rows whose property and value both match exactly, or null;
     * no "*DEFAULT" fallback is applied here.
     */
    public UserAuth getSpecificAuth(String user, String prop, String propValue) throws IntViewException {
	Vector<UserAuth> uas = this.getAuths(user);
	if (uas == null)
	    return null;

	for (UserAuth ua : uas) {
	    if (ua.getAuthProp().equals(prop) && ua.getAuthPropValue().equals(propValue))
		return ua;
	}

	return null;
    }

    /**
     * Allows the operation only if every applicable row grants it and a "*DEFAULT" property row
     * was reached. Otherwise it throws DocumentAuthException instead of returning false, so any
     * normal return is true. Example: rows {*DEFAULT, read=true} and {DEPT=SALES, read=false} on a
     * document whose DEPT values include SALES give okauth false, and the call throws.
     */
    public boolean checkAuth(String user, Document doc, DocOperationType oper, boolean doEvent)
	    throws IntViewException {
	try {
	    Vector<UserAuth> usedAuths = new Vector<UserAuth>();

	    Vector<UserAuth> uas = this.getAuths(user);
	    if (uas == null)
		uas = this.getAuths("*DEFAULT");
	    if (uas == null)
		throw new DocumentAuthException(ExceptionType.ERROR, Messages.getString("error.extensions.authpolicy"), null);

	    boolean okauth = true;
	    boolean dft = false;
	    for (UserAuth ua : uas) {
		if (ua.getAuthProp().equals("*DEFAULT")) {
		    okauth &= chkAuthInt(ua, oper);
		    usedAuths.add(ua);
		    dft = true;
		} else {
		    // A row for any other property applies only when the document has that attribute; a
		    // row value of "*DEFAULT" matches every attribute value.
		    Set<Map.Entry<Integer, String>> s = doc.getAttributeValues(ua.getAuthProp());
		    if (s == null || s.isEmpty())
			continue;
		    boolean used = false;
		    for (Map.Entry<Integer, String> e : s) {
			if (ua.getAuthPropValue().equals("*DEFAULT") ||
				ua.getAuthPropValue().equals(e.getValue())) {
			    okauth &= chkAuthInt(ua, oper);
			    used = true;
			}
		    }
		    // Each row that applied is added once, even when several attribute values matched;
		    // these rows are passed to the events.
		    if (used)
			usedAuths.add(ua);
		}

		// Stops at the first denial, since okauth can never become true again.
		if (!okauth)
		    break;
	    }
	    if (!okauth || !dft)
		throw new DocumentAuthException(ExceptionType.ERROR, Messages.getString("error.extensions.userauth"), null);
	    else if (doEvent)
		this.envMgr.getEventsMgr().executeEvents(user, doc, oper, usedAuths);
	    return okauth && dft;
	} catch (IntViewException e) {
	    throw e;
	} catch (Exception e) {
	    throw new DocumentAuthException(ExceptionType.ERROR, Messages.getString("error.extensions.authverify"), e);
	}
    }

    /**
     * Maps the operation to the matching flag of the row. INSERT uses the add flag, and any other
     * operation value is denied.
     */
    private boolean chkAuthInt(UserAuth ua, DocOperationType oper) {
	switch (oper) {
	case READ:
	    return ua.isAuthRead();
	case INSERT:
	    return ua.isAuthAdd();
	case MODIFY:
	    return ua.isAuthModify();
	case DELETE:
	    return ua.isAuthDelete();
	default:
	    return false;
	}
    }
}
