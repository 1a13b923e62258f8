/*
 * Holds the shared SqlAgent and export manager for the document extension and creates each
 * sub-manager lazily on first request. It passes itself to the sub-managers that need the others,
 * as UserAuthManager does to fire events. The docs manager is not created here; getDocsManager
 * returns null until setDocsManager has been called. close shuts down whichever sub-managers have
 * been created.
 */
package com.pelladex.intview.extensions.documents.environment;

import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.DocsManager;
import com.pelladex.intview.extensions.documents.actions.DocsActionManager;
import com.pelladex.intview.extensions.documents.attributes.DocsAttributeManager;
import com.pelladex.intview.extensions.documents.auths.UserAuthManager;
import com.pelladex.intview.extensions.documents.events.DocsEventManager;
import com.pelladex.intview.extensions.documents.save.DocsSaveManager;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.sql.SqlAgent;

public class EnvironmentManager {

    private UserAuthManager authMgr = null;
    private DocsSaveManager saveMgr = null;
    private DocsAttributeManager attribsMgr = null;
    private DocsActionManager actionsMgr = null;
    private DocsEventManager eventsMgr = null;
    private DocsManager docsManager = null;

    private SqlAgent agent = null;
    private ExportManager exportMgr = null;

    public EnvironmentManager(SqlAgent agent, ExportManager exportMgr)
	    throws IntViewException {
	this.agent = agent;
	this.exportMgr = exportMgr;
    }

    /**
     * Closes each created sub-manager in its own try block, so a failure in one does not stop the
     * rest. Exceptions are discarded and the result is always true. The docs manager is not
     * closed, and the fields are not reset, so a later getter returns the already closed instance.
     */
    public boolean close() {
	try {
	    if (authMgr != null)
		authMgr.close();
	} catch (Exception e) {
	    ;
	}

	try {
	    if (saveMgr != null)
		saveMgr.close();
	} catch (Exception e) {
	    ;
	}

	try {
	    if (attribsMgr != null)
		attribsMgr.close();
	} catch (Exception e) {
	    ;
	}

	try {
	    if (actionsMgr != null)
		actionsMgr.close();
	} catch (Exception e) {
	    ;
	}

	try {
	    if (eventsMgr != null)
		eventsMgr.close();
	} catch (Exception e) {
	    ;
	}

	return true;
    }

    /**
     * Manager di autorizzazioni su documenti
     */
    public UserAuthManager getAuthMgr() throws IntViewException {
	// Built with this environment so checkAuth can reach getEventsMgr when it fires events.
	if (authMgr == null)
	    authMgr = new UserAuthManager(agent, this);
	return authMgr;
    }

    /**
     * Manager di salvataggio di documenti
     */
    public DocsSaveManager getSaveMgr() throws IntViewException {
	if (saveMgr == null)
	    saveMgr = new DocsSaveManager(agent, this);
	return saveMgr;
    }

    /**
     * Manager per la gestione degli attributi dei documenti
     */
    public DocsAttributeManager getAttribsMgr() throws IntViewException {
	// The attribute and action managers receive only the agent, with no reference back to this
	// environment.
	if (attribsMgr == null)
	    attribsMgr = new DocsAttributeManager(agent);
	return attribsMgr;
    }

    /**
     * Manager di azioni collegate ad eventi sui documenti
     */
    public DocsActionManager getActionsMgr() throws IntViewException {
	if (actionsMgr == null)
	    actionsMgr = new DocsActionManager(agent);
	return actionsMgr;
    }

    /**
     * Manager degli eventi sui documenti
     */
    public DocsEventManager getEventsMgr() throws IntViewException {
	// Like the auth and save managers, it receives this environment together with the agent.
	if (eventsMgr == null)
	    eventsMgr = new DocsEventManager(agent, this);
	return eventsMgr;
    }

    public SqlAgent getAgent() {
	return agent;
    }

    public ExportManager getExportMgr() {
	return exportMgr;
    }

    public void setExportMgr(ExportManager exportMgr) {
	this.exportMgr = exportMgr;
    }

    public DocsManager getDocsManager() {
	return docsManager;
    }

    public void setDocsManager(DocsManager docsManager) {
	this.docsManager = docsManager;
    }

}
