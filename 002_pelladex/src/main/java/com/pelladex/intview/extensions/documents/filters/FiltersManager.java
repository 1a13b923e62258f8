/*
 * Builds a SQL query over the ivddocs table from a list of document filters, and splits it into a
 * chain of SqlToken objects when a DocsView is given. getFilteredSql turns each filter into a
 * where clause, or into an inner join on ivdjoinda for attribute filters, and composeSql adds the
 * rule that a user sees only their own rows or rows that are not private. getSqlToken first makes
 * one branch token per SQL or FIXED view attribute. chkFilter applies the matching attribute
 * filters to that token and records them, so getFilteredSql leaves them out of the final leaf
 * query. All methods read the same filters vector, which callers fill through addFilter before
 * asking for SQL.
 */
package com.pelladex.intview.extensions.documents.filters;

import com.pelladex.intview.enums.DocumentAutoType;
import com.pelladex.intview.enums.DocumentsSqlOperatorType;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.filters.DocFilter.FilterType;
import com.pelladex.intview.extensions.documents.views.DocsView;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;

import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Class FiltersManager.
 */
public class FiltersManager {
    
    /** The filters. */
    private Vector<DocFilter> filters=null;

    /**
     * Instantiates a new filters manager.
     */
    public FiltersManager() {
        // Starts empty; the query methods iterate this vector, so it must not be null.
        filters=new Vector<DocFilter>();
    }
    /**
     * Close.
     * @return true, if successful
     */
    public boolean close() {
        return true;
    }
    /**
     * Removes the filters.
     */
    public void clearFilters() {
        filters.clear();
    }
    /**
     * Adds the filter.
     * 
     * @param filter the filter
     */
    public void addFilter(final DocFilter filter) {
        filters.add(filter);
    }
    /**
     * Removes the filter.
     * 
     * @param filter the filter
     */
    public void removeFilter(final DocFilter filter) {
        filters.remove(filter);
    }
    /**
     * Gets the filters.
     * 
     * @return the filters
     */
    public Enumeration<DocFilter> getFilters() {
        // The Enumeration walks the live vector, so adding or removing filters while enumerating
        // affects what it returns.
        return filters.elements();
    }
    
    /**
     * Gets the filtered sql.
     * 
     * @param everVis the ever vis
     * @param user the user
     */
    public String getFilteredSql(DocsAttribute[] everVis,final String user) throws Exception {
        // Passes no used or generated filters, so every stored filter becomes a condition.
        return getFilteredSql(everVis,user,null,null);
    }
    
    /**
     * Gets the filtered sql.
     * 
     * @param everVis attribute to join and add to the query
     * @param user the user
     */
    public String getFilteredSql(DocsAttribute[] everVis,final String user,final Vector<DocFilter> usedFilters,final Vector<DocFilter> generatedFilters) 
        throws Exception {
        
        // Generated filters go in first, so with the stored attribute filters after them, the k-th
        // generated filter takes join alias "ak" (for example "a0" for the first view attribute).
        final Vector<DocFilter> intFilters=new Vector<DocFilter>();
        if (generatedFilters!=null) {
            for (DocFilter df: generatedFilters) {
                intFilters.add(df);
            }
        }
        // Filters already applied to a view token by chkFilter are skipped; indexOf uses equals,
        // so an equal filter is skipped too.
        for (DocFilter df: filters) {
            if (usedFilters!=null && usedFilters.indexOf(df)>=0) {
                continue;
            }
            intFilters.add(df);
        }
        
        boolean[] visOk=null; 
        if (everVis!=null) {
            // Sorts the caller's array in place, so the extra columns and aliases follow the
            // sorted order; the elements must be Comparable or this throws.
            Arrays.sort(everVis);
            visOk=new boolean[everVis.length];
            Arrays.fill(visOk,false);
        }
        // Slot 1 is the table, 3 the select list, 4 the where text, 6 the order by column and 7
        // the join text; composeSql reads these slots.
        final String[] sql=new String[8];
        sql[0]="_MAIN_";
        sql[1]="ivddocs";
        sql[3]="did as \"id@did\", ddesc as \"Descrizione@ddesc\", dname as \"Nome doc.@dname\","
            + " dcrtdate as \"Data Gen.@dcrtdate\", dmoddate as \"Data Mod.@dmoddate\"";
        sql[4]=new String(); //where
        sql[6]=new String(); //order by
        sql[7]=new String(); //JOIN
        // Join alias counter, shared by attribute filters and the everVis columns so that every
        // alias in one query is distinct.
        int tn=0;
        for (DocFilter df: intFilters) {
            if (df.getFilterType()==FilterType.DOC_NAME || df.getFilterType()==FilterType.DOC_DESCRIPTION) {
                sql[4]=addSeparator(sql[4],"and");
                if (df.getFilterType()==FilterType.DOC_NAME) {
                    sql[4]+=" dname";
                    // Only the first filter that sets a column decides the sort order; later
                    // filters keep it.
                    if (sql[6].isEmpty()) {
                        sql[6]="dname";
                    }
                } else {
                    sql[4]+=" ddesc";
                    if (sql[6].isEmpty()) {
                        sql[6]="ddesc";
                    }
                }
                sql[4]+=addOperator(df.getConditionType());
                // Builds, for example, " dname like '%abc%'" for CONTAIN with text "abc" or "
                // dname='abc'" for EQ; a null filter text becomes the literal 'null' through
                // string concatenation.
                sql[4]+="'"+addPreOperator(df.getConditionType())+escapeSql(df.getFilterText())+addPostOperator(df.getConditionType())+"'";
                
            } else if (df.getFilterType()==FilterType.DOC_CREATION_DATE || df.getFilterType()==FilterType.DOC_MODIF_DATE) {
                sql[4]=addSeparator(sql[4],"and");
                if (df.getFilterType()==FilterType.DOC_CREATION_DATE) {
                    sql[4]+=" dcrtdate";
                    if (sql[6].isEmpty()) {
                        sql[6]="dcrtdate";
                    }
                } else {
                    sql[4]+=" dmoddate";
                    if (sql[6].isEmpty()) {
                        sql[6]="dmoddate";
                    }
                }
                
                Date filterDate=df.getFilterDate();
                // A missing date compares against today.
                if (filterDate==null) {
                    filterDate=new Date();
                }
                // java.sql.Date.toString gives the yyyy-mm-dd form, so the condition reads for
                // example " dcrtdate>='2020-01-31'" without the time part.
                final String dateTxt=new java.sql.Date(filterDate.getTime()).toString();
                sql[4]+=addOperator(df.getConditionType());
                sql[4]+="'"+addPreOperator(df.getConditionType())+dateTxt+addPostOperator(df.getConditionType())+"'";
                
            } else if (df.getFilterType()==FilterType.ATTRIBUTE_FILTER) {
                // Post-increment: the first attribute filter gets "a0", the next "a1".
                final String tname="a"+tn++;
                // Generated view filters only restrict the join; they add no select column, so the
                // view's placeholder attributes do not show up as result columns.
                if (generatedFilters==null || generatedFilters.indexOf(df)<0) {
                    sql[3]=addSeparator(sql[3],",");
                    sql[3]+=" "+tname+".dattrval as \""+df.getDocAttribute().getAttributeDescr()+"@"+tname+".dattrval\"";
                }
                // Being an inner join, it drops documents that have no matching attribute row with
                // a passing value.
                sql[7]+=" inner join ivdjoinda as "+tname+" on did="+tname+".ddocid and "+tname+".dattrid='"
                    +df.getDocAttribute().getAttributeName()+"' and "+tname+".dattrval ";
                sql[7]+=addOperator(df.getConditionType());
                sql[7]+="'"+addPreOperator(df.getConditionType())+escapeSql(df.getFilterText())+addPostOperator(df.getConditionType())+"'";
                if (sql[6].isEmpty()) {
                    sql[6]=tname+".dattrval";
                }
            }
        }
        
        // Each entry of visOk is still false here, so every attribute in everVis gets a select
        // column and an inner join without a value test. Documents missing any of those attributes
        // are therefore excluded.
        if (everVis!=null) {
            for (int i=0;i<everVis.length;i++) {
                if (!visOk[i]) {
                    final String tname="a"+tn++;
                    sql[3]=addSeparator(sql[3],",");
                    sql[3]+=" "+tname+".dattrval as \""+everVis[i].getAttributeDescr()+"@"+tname+".dattrval\"";
                    sql[7]+=" inner join ivdjoinda as "+tname+" on did="+tname+".ddocid and "+tname+".dattrid='"
                        +everVis[i].getAttributeName()+"'";
                }
            }
        }
        
        // The user must not be null, since composeSql calls trim on it.
        return composeSql(sql,user);
    }
    
    /**
     * Compose sql.
     */
    private String composeSql(final String[] sql,final String user) throws Exception {
        
        // Produces "select <cols> from ivddocs <joins> where <filters> and (<visibility>) order by
        // <col>", with the parts that are empty left out.
        final StringBuffer sb=new StringBuffer();
        sb.append("select ");
        if (!sql[3].isEmpty()) {
            sb.append(sql[3]);
        }
        sb.append(" from ");
        sb.append(" "+sql[1]);
        if (!sql[7].isEmpty()) {
            sb.append(" "+sql[7]);
        }
        boolean first=true;
        if (!sql[4].isEmpty()) {
            sb.append(" where "+sql[4]);
            first=false;
        }
        
        // The visibility condition is always appended, so the query needs either "where" or "and"
        // before it, depending on whether any filter text exists.
        if (first) {
            sb.append(" where ");
        } else {
            sb.append(" and ");
        }
        
        // A row passes if the user created it or if its dauto value differs from the PRIVATE code.
        sb.append("(dcrtuser='"+escapeSql(user.trim())+"' or dauto<>"+Short.toString(DocumentAutoType.PRIVATE.getType())+")");
        
        if (!sql[6].isEmpty()) {
            sb.append(" order by "+sql[6]);
        }
        
        return sb.toString();
    }
    
    /**
     * Adds the post operator.
     * 
     * @param conditionType the condition type
     * @return the string
     */
    private String addPostOperator(final DocumentsSqlOperatorType conditionType) {
        // Closes the LIKE pattern for START and CONTAIN, so START with "ab" gives 'ab%'.
        if (conditionType==DocumentsSqlOperatorType.START || conditionType==DocumentsSqlOperatorType.CONTAIN) {
            return "%";
        }
        return "";
    }
    /**
     * Gets the pre operator.
     * 
     * @param conditionType the condition type
     * @return the string
     */
    private String addPreOperator(final DocumentsSqlOperatorType conditionType) {
        // Only CONTAIN opens the pattern, giving '%ab%' together with the post operator.
        if (conditionType==DocumentsSqlOperatorType.CONTAIN) {
            return "%";
        }
        return "";
    }
    /**
     * Gets the operator.
     * 
     * @param conditionType the condition type
     * @return the operator
     */
    private String addOperator(final DocumentsSqlOperatorType conditionType) {
        // A null condition type throws NullPointerException in this switch.
        switch (conditionType) {
        case EQ:
            return "=";
        case NOT_EQ:
            return "<>";
        case GT:
            return ">";
        case GE:
            return ">=";
        case LT:
            return "<";
        case LE:
            return "<=";
        case CONTAIN:
            return " like ";
        case START:
            return " like ";
        }
        // Any other condition type yields no operator, and the value follows the column directly.
        return "";
    }
    /**
     * Adds the separator.
     * 
     * @param sql the sql
     * @param separator the separator
     * @return the string
     */
    private String addSeparator(final String sql,final String separator) {
        // Empty text stays empty, so the first condition gets no leading "and"; otherwise " x"
        // becomes " x and", ready for the next condition.
        if (sql.isEmpty()) {
            return sql;
        }
        return sql+" "+separator;
    }

    /**
     * Escapes single quotes so the text can be placed inside an SQL string literal.
     * 
     * @param text the text, may be null
     * @return the escaped text, or null if text is null
     */
    private String escapeSql(final String text) {
        if (text==null) {
            return null;
        }
        return text.replace("'","''");
    }

    /**
     * Gets the filtered document sql tokens.
     * 
     * @param everVis the ever vis
     * @param user the user
     * @param docsView the docs view
     * @return the filtered document sql tokens
     */
    public SqlToken[] getSqlToken(DocsAttribute[] everVis,final String user,final DocsView docsView)
        throws Exception {
        // Without a view the whole query goes into one standalone token with no branches.
        if (docsView==null) {
            return new SqlToken[] {new SqlToken(SqlTokenType.SQL_STANDALONE,null,null,getFilteredSql(everVis,user),null,null)};
        }
        final Vector<DocFilter> usd=new Vector<DocFilter>();
        final Vector<DocFilter> gen=new Vector<DocFilter>();
        SqlToken[] tok=new SqlToken[0];
        // Null entries and attributes that are neither SQL nor FIXED add no token.
        for (final DocsAttribute da: docsView.getViewAttributes()) {
            if (da==null) {
                continue;
            }
            SqlTokenType typ=null;
            String[][] vals=null;
            String[][] namLab=null;
            String sql=null;
            // An SQL attribute's branch lists the values of its field from its table; a FIXED
            // attribute's branch holds its fixed values, one per row in a single column.
            switch (da.getAttributeType()) {
            case SQL: 
                typ=SqlTokenType.SQL_BRANCH;
                namLab=new String[1][2];
                namLab[0][0]=da.getAttributeSqlField();
                namLab[0][1]=da.getAttributeDescr();
                sql="select "+da.getAttributeSqlField()+" from "+da.getAttributeSqlTable();
            break;
            case FIXED: 
                typ=SqlTokenType.FIXED_BRANCH;
                namLab=new String[1][2];
                namLab[0][0]=da.getAttributeName();
                namLab[0][1]=da.getAttributeDescr();
                vals=new String[da.getAttributeFixedVals().length][1];
                for (int valIdx=0;valIdx<vals.length;valIdx++) {
                    vals[valIdx][0]=da.getAttributeFixedVals()[valIdx];
                }
            break;
            }
            if (typ==null) {
                continue;
            }
            final int tokIdx=tok.length;
            tok=Arrays.copyOf(tok,tokIdx+1);
            tok[tokIdx]=new SqlToken(typ,vals,namLab,sql,null,null);
            // Must run before getFilteredSql so that usd lists the filters already applied here,
            // which keeps them out of the leaf query.
            chkFilter(tok[tokIdx],da,usd);
            
            // Ties the leaf query to this branch: an EQ join on the attribute whose value is the
            // placeholder text built from the token's index.
            DocFilter df=new DocFilter();
            df.setConditionType(DocumentsSqlOperatorType.EQ);
            df.setFilterType(FilterType.ATTRIBUTE_FILTER);
            df.setDocAttribute(da);
            // For the third token this is "$2$", the same index the token has in the returned
            // array.
            df.setFilterText("$"+tokIdx+"$");
            gen.add(df);
        }
        String sql=getFilteredSql(everVis,user,usd,gen);
        // A leaf with an order by clause gets ddesc as a second sort key; a leaf without one stays
        // unsorted.
        if (sql.indexOf("order by")>-1) {
            sql+=", ddesc";
        }
        final int i=tok.length;
        tok=Arrays.copyOf(tok,i+1);
        // The leaf is always last, after every branch token, and its name and label pairs are
        // derived from the final SQL.
        tok[i]=new SqlToken(SqlTokenType.SQL_LEAF,null,SqlUtilities.loadNamLabFormSql(sql),sql,null,null);
        return tok;
    }
    
    /**
     * Chk filter.
     * 
     * @param sqlT the sql t
     * @param docAttr the doc attr
     * @param usd collects the filters applied to the token
     */
    private void chkFilter(final SqlToken sqlT,final DocsAttribute docAttr,final Vector<DocFilter> usd) {
        // Tracks whether the token's SQL still needs "where" before its first condition, so that
        // later ones get "and".
        boolean first=true;
        // Reads the stored filters directly, not the generated ones, so only filters the caller
        // added can narrow a branch.
        for (DocFilter df: filters) {
            if (df.getFilterType()!=FilterType.ATTRIBUTE_FILTER) {
                continue;
            }
            // Compares references, so only filters that hold this very attribute object match.
            if (df.getDocAttribute()!=docAttr) {
                continue;
            }
            // For example, "select code from t" with a START filter "ab" becomes "select code from
            // t where code like 'ab%'".
            if (docAttr.getAttributeType()==AttributeType.SQL) {    
                if (first) {
                    first=false;
                    sqlT.setSql(sqlT.getSql()+" where ");
                } else {
                    sqlT.setSql(sqlT.getSql()+" and ");
                }
                String current=sqlT.getSql()+docAttr.getAttributeSqlField();
                current+=addOperator(df.getConditionType());
                current+="'"+addPreOperator(df.getConditionType())+escapeSql(df.getFilterText())+addPostOperator(df.getConditionType())+"'";
                sqlT.setSql(current);
            }
            // Several filters on the same FIXED attribute each narrow the values left by the
            // previous one.
            if (docAttr.getAttributeType()==AttributeType.FIXED) {
                final String[][] tmp=sqlT.getFixedVals();
                int nof=0;
                for (int i=0;i<tmp.length;i++) {
                    // Values that fail are marked null in the array returned by getFixedVals and
                    // counted, so the compact copy can be sized before it is filled.
                    if (!chkFilterVal(tmp[i][0],df.getConditionType(),df.getFilterText())) {
                        tmp[i][0]=null;
                        nof++;
                    }
                }
                // Copies the remaining rows in order; with values {"A","B","C"} and NOT_EQ "B" the
                // token ends up with {"A","C"}.
                if (nof>0) {
                    final String[][] tmp1=new String[tmp.length-nof][tmp[0].length];
                    int z=0;
                    for (String[] element : tmp) {
                        if (element[0]!=null) {
                            for (int k=0;k<element.length;k++) {
                                tmp1[z][k]=element[k];
                            }
                            z++;
                        }
                    }
                    sqlT.setFixedVals(tmp1);
                }
            }
            // Every matched filter is recorded, whichever of the two attribute types it applies
            // to.
            usd.add(df);
        }
    }
    
    /**
     * Chk filter val.
     * 
     * @param val the val
     * @param condType the cond type
     * @param filterText the filter text
     */
    private boolean chkFilterVal(final String val,final DocumentsSqlOperatorType condType,final String filterText) {
        // Evaluates the condition in Java on plain strings, as the database would for the SQL
        // branch; a null value throws NullPointerException.
        switch (condType) {
        case EQ:
            return val.equals(filterText);
        case NOT_EQ:
            return !val.equals(filterText);
        case GT:
            // The comparison is lexicographic, so with GT and filter "5" the value "10" fails,
            // because "1" sorts before "5".
            if (val.compareTo(filterText)>0) {
                return true;
            }
            return false;
        case GE:
            if (val.compareTo(filterText)>=0) {
                return true;
            }
            return false;
        case LT:
            if (val.compareTo(filterText)<0) {
                return true;
            }
            return false;
        case LE:
            if (val.compareTo(filterText)<=0) {
                return true;
            }
            return false;
        // CONTAIN and START test the raw text, with no LIKE wildcards involved.
        case CONTAIN:
            return val.contains(filterText);
        case START:
            return val.startsWith(filterText);
        }
        return false;
    }


}
