/*
 * Holds one permission entry: a user, a property name and its value, and four add, read, modify
 * and delete flags, with constants naming the table and columns where such entries are stored.
 * Getters and setters are plain field access. clone makes a field-by-field copy, and equals and
 * hashCode compare and hash all seven fields in the same way, so copies compare equal to their
 * source.
 */
package com.pelladex.intview.extensions.documents.auths;

/**
 * 用户权限结构
 */
public class UserAuth {
    // 表名称
    public static final String SQL_TABLE_NAME = "ivdauths";
    // 用户名称
    public static final String SQL_AUTH_USER = "ivdauser";
    // 属性名称
    public static final String SQL_AUTH_PROPERTY = "ivdaprop";
    // 属性值
    public static final String SQL_AUTH_PROP_VALUE = "ivdapropv";
    // 增加权限
    public static final String SQL_AUTH_PROP_ADD = "ivdaadd";
    // 读取权限
    public static final String SQL_AUTH_PROP_READ = "ivdaread";
    // 修改权限
    public static final String SQL_AUTH_PROP_MODIFY = "ivdamodify";
    // 删除权限
    public static final String SQL_AUTH_PROP_DELETE = "ivdadel";
    
    // 权限用户
    private String authUser = null;
    // 权限属性
    private String authProp = null;
    // 权限属性值
    private String authPropValue = null;
    // 增加权限
    private boolean authAdd = false;
    // 读取权限
    private boolean authRead = false;
    // 修改权限
    private boolean authModify = false;
    // 删除权限
    private boolean authDelete = false;
    
    
    @Override
    protected UserAuth clone() throws CloneNotSupportedException {
        // Builds a new instance directly instead of calling super.clone, so no Cloneable check
        // applies; the String fields are shared with the source, which is harmless because strings
        // are immutable.
        UserAuth ua = new UserAuth();
        ua.authAdd = this.authAdd;
        ua.authDelete = this.authDelete;
        ua.authModify = this.authModify;
        ua.authProp = this.authProp;
        ua.authPropValue = this.authPropValue;
        ua.authRead = this.authRead;
        ua.authUser = this.authUser;
        return ua;
    }
    
    /**
     *  用户名称
     */
    public String getAuthUser() {
        return authUser;
    }
    /**
     * 设置用户名称
     */
    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }
    /**
     * 属性名称
     */
    public String getAuthProp() {
        return authProp;
    }
    /**
     * 设置属性名称
     */
    public void setAuthProp(String authProp) {
        this.authProp = authProp;
    }
    /**
     * 属性值
     */
    public String getAuthPropValue() {
        return authPropValue;
    }
    /**
     * 设置属性值
     */
    public void setAuthPropValue(String authPropValue) {
        this.authPropValue = authPropValue;
    }
    /**
     * 增加权限
     */
    public boolean isAuthAdd() {
        return authAdd;
    }
    /**
     * 设置增加权限
     */
    public void setAuthAdd(boolean authAdd) {
        this.authAdd = authAdd;
    }
    /**
     * 读取权限
     */
    public boolean isAuthRead() {
        return authRead;
    }
    /**
     * 设置读取权限
     */
    public void setAuthRead(boolean authRead) {
        this.authRead = authRead;
    }
    /**
     * 修改权限
     */
    public boolean isAuthModify() {
        return authModify;
    }
    /**
     * 设置修改权限
     */
    public void setAuthModify(boolean authModify) {
        this.authModify = authModify;
    }
    /**
     * 删除权限
     */
    public boolean isAuthDelete() {
        return authDelete;
    }
    /**
     * 设置删除权限
     */
    public void setAuthDelete(boolean authDelete) {
        this.authDelete = authDelete;
    }

    /**
     * hashCode is overridden to match, so equal instances hash alike in hash-based
     * collections.
     */
    @Override
    public boolean equals(Object obj) {
        // Anything that is not a UserAuth, null included, falls back to Object.equals, which
        // compares identity and so yields false here.
        if(!(obj instanceof UserAuth))
            return super.equals(obj);
        UserAuth c = (UserAuth) obj;
        // User, property and property value may be null; two nulls compare equal.
        // The non-short-circuit & evaluates every comparison.
        return (eq(this.getAuthUser(), c.getAuthUser()) 
                & eq(this.getAuthProp(), c.getAuthProp()) 
                & eq(this.getAuthPropValue(), c.getAuthPropValue())
                & this.isAuthAdd() == c.isAuthAdd()
                & this.isAuthDelete() == c.isAuthDelete()
                & this.isAuthModify() == c.isAuthModify()
                & this.isAuthRead() == c.isAuthRead()
                );
    }

    @Override
    public int hashCode() {
        // Each field is folded in as h = 31*h + part, with null counting as 0 and a flag as 1 or
        // 0. For example, a null user gives 31*17+0 = 527, then a null property gives 31*527 =
        // 16337. Overflow of int wraps silently, which is fine for a hash.
        int h = 17;
        h = 31 * h + (getAuthUser() == null ? 0 : getAuthUser().hashCode());
        h = 31 * h + (getAuthProp() == null ? 0 : getAuthProp().hashCode());
        h = 31 * h + (getAuthPropValue() == null ? 0 : getAuthPropValue().hashCode());
        h = 31 * h + (isAuthAdd() ? 1 : 0);
        h = 31 * h + (isAuthDelete() ? 1 : 0);
        h = 31 * h + (isAuthModify() ? 1 : 0);
        h = 31 * h + (isAuthRead() ? 1 : 0);
        return h;
    }

    /**
     * Null-safe string equality: two nulls are equal, and null against a non-null string is not.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
