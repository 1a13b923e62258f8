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

/**
 * DocsView manager class.
 */
public class DocsViewManager {

    private SqlAgent agent = null;
    private Vector<DocsView> views = null;

    /**
     * Initialize the manager that handles views of documents management extension.
     * 
     * @param agent Sql agent.
     * @param envMgr Environment manager.
     * @throws IntViewException On errors.
     */
    public DocsViewManager(SqlAgent agent, EnvironmentManager envMgr) throws IntViewException {
        
        this.agent = agent;
        loadViews(envMgr.getAttribsMgr());
    }
    
    /**
     * Load all views.
     * 
     * @param attribs Attribute manager.
     * @throws IntViewException On errors.
     */
    private void loadViews(DocsAttributeManager attribs) throws IntViewException {
        
        // The list is rebuilt on each load, so rows come in ivdvdes order and a failed load leaves
        // a partly filled list.
        views = new Vector<DocsView>();
        
        try {
            
            ResultSet rs = agent.executeSelect("select * from ivdocviews order by ivdvdes", false);
            
            while(rs.next()) {
                
                DocsView dv = new DocsView();
                dv.setViewName(rs.getString("ivdvname"));
                dv.setViewDescr(rs.getString("ivdvdes"));
                
                String props = rs.getString("ivdvcprops");
                
                // ivdvcprops holds attribute names joined by ':', the same format saveAttributes
                // writes; null or empty gives a view with no attributes.
                if(props != null && !props.isEmpty())
                    dv.setViewAttributes(attribs.getAttributesByNames(props.split(":")));
                else
                    dv.setViewAttributes(null);
                
                views.add(dv);
            }
            
            // Reached only when every row was read; an exception skips both closes.
            agent.closeSelect(rs);
            rs.close();
        }
        catch(IntViewException e) {
            
            // Rethrown as is so its own type and message are kept; any other error is wrapped as a
            // SqlException.
            throw e;
        }
        catch(Exception e) {
            
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.viewsload"), e);
        }
    }
    
    /**
     * Close the manager.
     * 
     * @return Always true.
     */
    public boolean close() {
        
        return true;
    }
    
    /**
     * Get views.
     * 
     * @return Views.
     */
    public Vector<DocsView> getViews() {
        
        // Returns the live list that deleteView and updateView change, not a copy.
        return views;
    }
    
    /**
     * Delete a view.
     * 
     * @param view View to delete.
     * @throws Exception On errors.
     */
    public synchronized void deleteView(DocsView view) throws Exception {
        
        // The name is passed through fixStringSpecialChars because it is built into the SQL text.
        String sql = "delete from ivdocviews where ivdvname='"+agent.fixStringSpecialChars(view.getViewName())+"'";
        agent.executeUpdate(sql);
        
        // The in-memory list changes only after the delete statement returns without throwing.
        views.remove(view);
    }
    
    /**
     * Update a view.
     * 
     * @param oldView Old view version.
     * @param newView Updated view version.
     * @throws Exception On errors.
     */
    public synchronized void updateView(DocsView oldView, DocsView newView) throws Exception {
        
        String sql = null;
        
        String newName = agent.fixStringSpecialChars(newView.getViewName());
        String newDescr = agent.fixStringSpecialChars(newView.getViewDescr());
        String newAttrs = agent.fixStringSpecialChars(saveAttributes(newView.getViewAttributes()));
        
        // A null oldView means insert; otherwise the row is matched by the old name, so the name
        // itself may change.
        if(oldView != null)
            sql = "update ivdocviews set ivdvname='"+newName+"', ivdvdes='"+newDescr+"', ivdvcprops='"+newAttrs+"' where ivdvname='"+agent.fixStringSpecialChars(oldView.getViewName())+"'";
        else
            sql = "insert into ivdocviews(ivdvname, ivdvdes, ivdvcprops) values('"+newName+"', '"+newDescr+"', '"+newAttrs+"')";
        
        agent.executeUpdate(sql);
        
        if(oldView != null) {
            
            // If oldView is not in the list, the new view is appended so the list still shows the
            // saved row.
            int i = views.indexOf(oldView);
            if(i != -1)
                views.set(i, newView);
            else
                views.add(newView);
        }
        else
            views.add(newView);
    }
    
    /**
     * Save attributes in unique string they must be decoded.
     * 
     * @param attrs Attributes.
     * @return Merged attributes.
     */
    private String saveAttributes(DocsAttribute[] attrs) {
        
        // Null attributes are stored as an empty string, which loadViews reads back as no
        // attributes.
        if(attrs == null)
            return "";
        
        StringBuffer sb = new StringBuffer();
        for(DocsAttribute da : attrs) {
            
            if(da != null) {
                
                // Null entries are skipped, and the separator goes only between names, e.g. A,
                // null, B gives "A:B".
                if(sb.length() > 0)
                    sb.append(":");
                
                sb.append(da.getAttributeName());
            }
        }
        
        return sb.toString();
    }

    /**
     * Get SQL agent.
     * 
     * @return Sql agent.
     */
    public SqlAgent getAgent() {
        
        return agent;
    }
}
