/*
 * Key of user, property and value, set only in the constructor, that indexes the manager's event
 * cache and selects table rows.
 */
package com.pelladex.intview.extensions.documents.events;

import java.util.Objects;

public class DocEventKey 
{
    private String user = null;
    private String prop = null;
    private String value = null;
    
    public DocEventKey(String u, String p, String v) 
    {
        this.user = u;
        this.prop = p;
        this.value = v;
    }

    public String getUser()
    {
        return this.user;
    }

    public String getProp()
    {
        return this.prop;
    }

    public String getValue()
    {
        return this.value;
    }

    public boolean equals(Object obj) 
    {
        if(obj instanceof DocEventKey == false)
            return false;
        
        DocEventKey h = (DocEventKey)obj;
        
        // The single & evaluates all three comparisons, and keys are equal only when user,
        // property and value all match by content.
        return (this.user.equals(h.getUser()) 
                & this.prop.equals(h.getProp()) 
                & this.value.equals(h.getValue()));
    }

    // Consistent with equals, so equal keys hit the same map entry
    public int hashCode()
    {
        return Objects.hash(this.user, this.prop, this.value);
    }
}
