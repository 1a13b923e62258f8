/*
 * Supplies one shared set of document-related managers built on a single SqlAgent. Each manager is
 * created on the first call to its getter and cached, so later calls return the same instance. The
 * auth, save and event managers also receive this environment. close() shuts down whichever
 * managers were created, while the docs manager is only assigned from outside through its setter.
 */
package com.pelladex.intview.extensions.documents.enviroment;

import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.DocsManager;
import com.pelladex.intview.extensions.documents.actions.DocsActionManager;
import com.pelladex.intview.extensions.documents.attributes.DocsAttributeManager;
import com.pelladex.intview.extensions.documents.auths.UserAuthManager;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.events.DocsEventManager;
import com.pelladex.intview.extensions.documents.save.DocsSaveManager;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.sql.SqlAgent;

public class EnviromentManager extends EnvironmentManager {

    private UserAuthManager authMgr = null;
    private DocsSaveManager saveMgr = null;
    private DocsAttributeManager attribsMgr = null;
    private DocsActionManager actionsMgr = null;
    private DocsEventManager eventsMgr = null;
    private DocsManager docsManager = null;
    
    private SqlAgent agent = null;
    private ExportManager exportMgr = null;
    
    /**
     * Passes agent and exportMgr to the superclass and also keeps its own copies, which the lazy
     * getters and accessors below read.
     */
    public EnviromentManager( SqlAgent agent, ExportManager exportMgr) throws IntViewException{
        super( agent, exportMgr );
        this.agent = agent;
        this.exportMgr = exportMgr;
    }
    
    /**
     * Each close runs in its own try block, so a failing manager does not stop the ones after it
     * from closing. Managers never requested are still null and are skipped. The result is true in
     * every case.
     */
    public boolean close(){
        try{ if( this.authMgr!=null ) this.authMgr.close(); }catch(Exception e){}
        try{ if( this.saveMgr!=null ) this.saveMgr.close(); }catch(Exception e){}
        try{ if( this.attribsMgr!=null ) this.attribsMgr.close(); }catch(Exception e){}
        try{ if( this.actionsMgr!=null ) this.actionsMgr.close(); }catch(Exception e){}
        try{ if( this.eventsMgr!=null ) this.eventsMgr.close(); }catch(Exception e){}
        return true;
    }
    
    public UserAuthManager getAuthMgr() throws IntViewException {
        // Lazy creation: the first call builds the manager and later calls reuse it. The check has
        // no locking.
        if( this.authMgr==null )
            this.authMgr = new UserAuthManager( this.agent, this );
        return authMgr;
    }
    
    public DocsSaveManager getSaveMgr() throws IntViewException {
        if( this.saveMgr==null )
            this.saveMgr = new DocsSaveManager( this.agent, this );
        return saveMgr;
    }
    
    public DocsAttributeManager getAttribsMgr() throws IntViewException {
        if( this.attribsMgr==null )
            this.attribsMgr = new DocsAttributeManager( this.agent );
        return attribsMgr;
    }

    public DocsActionManager getActionsMgr() throws IntViewException {
        if( this.actionsMgr==null )
            this.actionsMgr = new DocsActionManager( this.agent );
        return actionsMgr;
    }

    public DocsEventManager getEventsMgr() throws IntViewException {
        if( this.eventsMgr==null)
            this.eventsMgr = new DocsEventManager( this.agent, this );
        return this.eventsMgr;
    }

    /**
     * @return the agent
     */
    public SqlAgent getAgent() {
        return agent;
    }

    /**
     * @return the exportMgr
     */
    public ExportManager getExportMgr() {
        return exportMgr;
    }
    
    /**
     * Changes only the field read by getExportMgr; the superclass keeps the value given to its
     * constructor.
     */
    public void setExportMgr( ExportManager exportMgr ){
        this.exportMgr = exportMgr;
    }
    
    public DocsManager getDocsManager(){
        // Returns null until setDocsManager has been called, because nothing in this class creates
        // it.
        return this.docsManager;
    }
    
    public void setDocsManager( DocsManager docsManager ){
        this.docsManager = docsManager;
    }
}
