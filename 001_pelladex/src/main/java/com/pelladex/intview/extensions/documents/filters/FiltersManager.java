/*
 * Builds the SQL text that lists documents from ivddocs, narrowed by a list of DocFilter objects
 * held by this manager, and can split that query into a chain of SqlToken objects for a DocsView.
 * getFilteredSql gathers the filter conditions into slots of a string array, and composeSql joins
 * those slots into one select statement with a visibility condition on the creating user.
 * getSqlToken first turns each SQL or FIXED view attribute into a branch token, and chkFilter
 * narrows each branch by the stored filters on the same attribute. It then asks getFilteredSql for
 * a leaf query that skips those filters and joins on placeholders that stand for the values chosen
 * in the branches.
 */
package com.pelladex.intview.extensions.documents.filters;

import com.pelladex.intview.enums.DocumentAutoType;
import com.pelladex.intview.enums.DocumentsSqlOperatorType;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.views.DocsView;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;

import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class FiltersManager {

    /**
     * User filters in the order they were added. Each call that builds SQL reads them again, so
     * changes between calls take effect on the next query.
     */
    private Vector<DocFilter> filters = null;

    public FiltersManager() {
        this.filters = new Vector<DocFilter>();
    }

    public boolean close() {
        return true;
    }

    public void clearFilters() {
        this.filters.clear();
    }

    public void addFilter(DocFilter filter) {
        this.filters.add(filter);
    }

    public void removeFilter(DocFilter filter) {
        this.filters.remove(filter);
    }

    public Enumeration<DocFilter> getFilters() {
        return this.filters.elements();
    }

    /**
     * With both filter lists null, every stored filter is applied and every attribute filter adds
     * its own output column.
     */
    public String getFilteredSql(DocsAttribute[] everVis,String user) throws Exception {
        return getFilteredSql(everVis,user,null,null);
    }

    /**
     * Placeholder filters in generatedFilters come first, then the stored filters that are not in
     * usedFilters (membership by equals). Either list may be null.
     */
    public String getFilteredSql(DocsAttribute[] everVis, String user, Vector<DocFilter> usedFilters,Vector<DocFilter> generatedFilters) throws Exception {
        Vector<DocFilter> intFilters=new Vector<>();
        if(generatedFilters!=null)
            for(DocFilter df : generatedFilters) {
                intFilters.add(df);
            }
        for (DocFilter df : filters) {
            if(usedFilters!=null&&usedFilters.indexOf(df)>=0)
                continue;
            intFilters.add(df);
        }

        // One flag per entry of everVis. Any entry whose flag is still false later gets its own
        // column and join.
        boolean[] visOk=null;
        if(everVis!=null) {
            Arrays.sort(everVis);
            visOk=new boolean[everVis.length];
            Arrays.fill(visOk,false);
        }

        // Slots used by composeSql: 1 is the table, 3 the select list, 4 the where conditions
        // joined by "and", 6 the order-by column and 7 the join clauses. Slots 4, 6 and 7 start
        // empty so the isEmpty checks below work.
        String[] sql = new String[8];
        sql[0] = "_MAIN_";
        sql[1] = "ivddocs";
        // Column aliases take the form "label@column".
        sql[3] = "did as \"id@did\", ddesc as \"Descrizione@ddesc\", dname as \"Nome doc.@dname\", dcrtdate as \"Data Gen.@dcrtdate\", dmoddate as \"Data Mod.@dmoddate\"";
        sql[4] = new String();
        sql[6] = new String();
        sql[7] = new String();
        // Counter for join aliases a0, a1 and so on. It is shared by filter joins and everVis
        // joins, so no two joins get the same alias.
        int tn = 0;
        for (DocFilter df : intFilters) {
            if (df.getFilterType() == DocFilter.FilterType.DOC_NAME || df.getFilterType() == DocFilter.FilterType.DOC_DESCRIPTION) {
                // Example: a DOC_NAME filter with CONTAIN and text ab gives " dname like '%ab%'".
                // A later DOC_DESCRIPTION filter with EQ and text x appends " and ddesc='x'".
                sql[4] = addSeparator(sql[4], "and");
                if (df.getFilterType() == DocFilter.FilterType.DOC_NAME) {
                    sql[4] += " dname";
                    // Only the first filter that matches sets the sort column. Later filters keep
                    // it.
                    if (sql[6].isEmpty())
                        sql[6] = "dname";
                } else {
                    sql[4] += " ddesc";
                    if (sql[6].isEmpty())
                        sql[6] = "ddesc";
                }
                sql[4] += addOperator(df.getConditionType());
                sql[4] += "'" + addPreOperator(df.getConditionType()) + escapeSqlLiteral(df.getFilterText()) + addPostOperator(df.getConditionType()) + "'";
            } else if (df.getFilterType() == DocFilter.FilterType.DOC_CREATION_DATE || df.getFilterType() == DocFilter.FilterType.DOC_MODIF_DATE) {
                sql[4] = addSeparator(sql[4], "and");
                if (df.getFilterType() == DocFilter.FilterType.DOC_CREATION_DATE) {
                    sql[4] += " dcrtdate";
                    if (sql[6].isEmpty())
                        sql[6] = "dcrtdate";
                } else {
                    sql[4] += " dmoddate";
                    if (sql[6].isEmpty())
                        sql[6] = "dmoddate";
                }
                Date d = df.getFilterDate();
                // A filter with no date compares against the current date.
                if (d == null) {
                    d = new Date();
                }
                java.sql.Date tmp = new java.sql.Date(d.getTime());
                // java.sql.Date prints the date as yyyy-mm-dd, without the time part.
                String dateTxt = tmp.toString();
                sql[4] += addOperator(df.getConditionType());
                sql[4] += "'" + addPreOperator(df.getConditionType()) + dateTxt + addPostOperator(df.getConditionType()) + "'";

            } else if (df.getFilterType() == DocFilter.FilterType.ATTRIBUTE_FILTER) {
                String tname = "a" + tn++;
                // Placeholder filters still add a join but no output column.
                if(generatedFilters==null||generatedFilters.indexOf(df)<0) {
                    sql[3] = addSeparator(sql[3], ",");
                    sql[3] += " "+tname+".dattrval as \""+df.getDocAttribute().getAttributeDescr()+"@"+tname+".dattrval\"";
                }
                // Example for alias a0 with EQ: " inner join ivdjoinda as a0 on did=a0.ddocid and
                // a0.dattrid='NAME' and a0.dattrval ='v'". The inner join drops documents that
                // have no matching attribute value.
                sql[7] += " inner join ivdjoinda as " + tname + " on did=" + tname + ".ddocid and " + tname + ".dattrid='" + df.getDocAttribute().getAttributeName() + "' and " + tname + ".dattrval ";
                sql[7] += addOperator(df.getConditionType());
                sql[7] += "'" + addPreOperator(df.getConditionType()) + escapeSqlLiteral(df.getFilterText()) + addPostOperator(df.getConditionType()) + "'";
                if(sql[6].isEmpty())
                    sql[6]=tname+".dattrval";
            }

        }
        if(everVis!=null) {
            for(int i=0;i<everVis.length;i++) {
                if(visOk[i])
                    continue;
                String tname = "a" + tn++;
                sql[3] = addSeparator(sql[3], ",");
                sql[3] += " "+tname+".dattrval as \""+everVis[i].getAttributeDescr()+"@"+tname+".dattrval\"";
                // This join has no value condition, so it only adds the attribute as a column. It
                // also drops documents that lack that attribute.
                sql[7] += " inner join ivdjoinda as " + tname + " on did=" + tname + ".ddocid and " + tname + ".dattrid='" + everVis[i].getAttributeName() + "'";

            }
        }
        return composeSql(sql,user);
    }

    private String composeSql(String[] sql,String user) throws Exception {
        // Sketch of the result: select <list> from ivddocs <joins> where <conds> and
        // (<visibility>) order by <column>.
        StringBuffer sb = new StringBuffer();
        sb.append("select ");
        if(!sql[3].isEmpty()) {
            sb.append(sql[3]);
        }
        sb.append(" from ");
        sb.append(" " + sql[1]);
        if(!sql[7].isEmpty()) {
            sb.append(" " + sql[7]);
        }
        boolean first=true;
        if(!sql[4].isEmpty()) {
            sb.append(" where " + sql[4]);
            first=false;
        }
        // The visibility condition is always added, so every query has a where clause.
        if(first) {
            sb.append(" where ");
        } else {
            sb.append(" and ");
        }
        // Keeps rows created by the trimmed user, or rows whose dauto differs from the PRIVATE
        // type. A null user throws NullPointerException here.
        sb.append("(dcrtuser='"+escapeSqlLiteral(user.trim())+"' or dauto<>"+Short.toString(DocumentAutoType.PRIVATE.getType())+")");
        if(!sql[6].isEmpty()) {
            sb.append(" order by " + sql[6]);
        }
        return sb.toString();
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private String escapeSqlLiteral(String value) {
        // Concatenation later turns a null result into the text null inside the quotes.
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    private String addPostOperator(DocumentsSqlOperatorType conditionType) {
        // START puts % only after the text, and CONTAIN puts it on both sides. This matches the "
        // like " operator that addOperator returns for them.
        if (conditionType == DocumentsSqlOperatorType.START || conditionType == DocumentsSqlOperatorType.CONTAIN) {
            return "%";
        } else {
            return "";
        }
    }

    private String addPreOperator(DocumentsSqlOperatorType conditionType) {
        if (conditionType == DocumentsSqlOperatorType.CONTAIN) {
            return "%";
        } else {
            return "";
        }
    }

    /**
     * The like operators carry their own spaces because the column name comes right before them.
     * Any other condition type adds no operator.
     */
    private String addOperator(DocumentsSqlOperatorType conditionType) {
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
            default:
                return "";
        }
    }

    /**
     * An empty string comes back unchanged, so the first condition never starts with a separator.
     */
    private String addSeparator(String sql, String separator) {
        if (sql.isEmpty()) {
            return sql;
        }
        return sql + " " + separator;
    }

    /**
     * With no view, the result is one standalone token holding the full query. Otherwise the
     * result holds one branch token per SQL or FIXED view attribute, in view order, followed by
     * one leaf token.
     */
    public SqlToken[] getSqlToken(DocsAttribute[] everVis,String user,DocsView docsView) throws Exception {
        if(docsView==null) {
            return new SqlToken[]{new SqlToken(SqlTokenType.SQL_STANDALONE, null, null,getFilteredSql(everVis, user), null, null)};
        }
        // usd gets the stored filters already applied to a branch, and gen gets one placeholder
        // filter per branch.
        Vector<DocFilter> usd=new Vector<>();
        Vector<DocFilter> gen=new Vector<>();
        SqlToken[] tok=new SqlToken[0];
        for(DocsAttribute element : docsView.getViewAttributes()) {
            if(element!=null) {
                SqlTokenType typ = null;
                String[][] vals = null;
                String[][] namLab = null;
                String sql=null;
                switch(element.getAttributeType()) {
                    case SQL:
                        typ = SqlTokenType.SQL_BRANCH;
                        namLab = new String[1][2];
                        namLab[0][0] = element.getAttributeSqlField();
                        namLab[0][1] = element.getAttributeDescr();
                        // Unfiltered query for the branch's values. chkFilter may add where
                        // conditions to it.
                        sql="select "+element.getAttributeSqlField()+" from "+element.getAttributeSqlTable();
                        break;
                    case FIXED:
                        typ = SqlTokenType.FIXED_BRANCH;
                        namLab = new String[1][2];
                        namLab[0][0] = element.getAttributeName();
                        namLab[0][1] = element.getAttributeDescr();
                        vals = new String[element.getAttributeFixedVals().length][1];
                        for(int j=0;j<vals.length;j++) {
                            vals[j][0]=element.getAttributeFixedVals()[j];
                        }
                        break;
                    default:
                        break;
                }
                if(typ!=null) {
                    int tokIndex=tok.length;
                    tok = Arrays.copyOf(tok, tokIndex + 1);
                    tok[tokIndex]=new SqlToken(typ, vals, namLab,sql, null,null);
                    // Must run before getFilteredSql, because it fills usd with the filters that
                    // the leaf query then skips.
                    chkFilter(tok[tokIndex],element,usd);
                    // Placeholder filter bound to the value chosen in branch token tokIndex
                    DocFilter df=new DocFilter();
                    df.setConditionType(DocumentsSqlOperatorType.EQ);
                    df.setFilterType(DocFilter.FilterType.ATTRIBUTE_FILTER);
                    df.setDocAttribute(element);
                    // Example: the third branch (index 2) gets text $2$, which reaches the leaf
                    // join as a0.dattrval ='$2$'. The dollar signs are not changed by
                    // escapeSqlLiteral.
                    df.setFilterText("$"+tokIndex+"$");
                    gen.add(df);
                }
            }
        }
        String sql=getFilteredSql(everVis,user,usd,gen);
        // "ddesc" becomes a second sort key, but only when some filter has set the first one.
        if(sql.indexOf("order by")>-1)
            sql+=", ddesc";
        int i=tok.length;
        tok = Arrays.copyOf(tok, i + 1);
        // The leaf token is last. Its name and label pairs come from the aliases of the query.
        tok[i]=new SqlToken(SqlTokenType.SQL_LEAF,null,SqlUtilities.loadNamLabFormSql(sql),sql,null,null);
        return tok;
    }

    /**
     * Matches stored attribute filters to docAttr by reference, not equals. Every match is
     * recorded in usd, whether or not it changed the token.
     */
    private void chkFilter(SqlToken sqlT,DocsAttribute docAttr,Vector<DocFilter> usd) {
        boolean first=true;
        for (DocFilter df : filters) {
            if(df.getFilterType()!=DocFilter.FilterType.ATTRIBUTE_FILTER || df.getDocAttribute()!=docAttr)
                continue;
            if(docAttr.getAttributeType()== AttributeType.SQL) {
                if (first) {
                    first = false;
                    // The first matching filter opens the where clause and later ones add "and",
                    // so several filters on one attribute all apply.
                    sqlT.setSql(sqlT.getSql()+" where ");
                } else {
                    sqlT.setSql(sqlT.getSql()+" and ");
                }
                String s=sqlT.getSql() + docAttr.getAttributeSqlField();
                s += addOperator(df.getConditionType());
                s += "'" + addPreOperator(df.getConditionType()) + escapeSqlLiteral(df.getFilterText()) + addPostOperator(df.getConditionType()) + "'";
                sqlT.setSql(s);
            }
            if(docAttr.getAttributeType()== AttributeType.FIXED) {
                String[][] tmp=sqlT.getFixedVals();
                // Counts the values removed by this filter. Each filter narrows the list left by
                // the filter before it.
                int nof=0;
                for(int i=0;i<tmp.length;i++) {
                    if(!chkFilterVal(tmp[i][0],df.getConditionType(),df.getFilterText())) {
                        tmp[i][0] = null;
                        nof++;
                    }
                }
                if(nof>0) {
                    // Example: fixed values A, B and C with filter GT A mark A as null (nof=1), so
                    // kept holds B and C. tmp[0] is only read when something was removed, so tmp
                    // has at least one row.
                    String[][] kept = new String[tmp.length - nof][tmp[0].length];
                    int pos = 0;
                    for (String[] element : tmp) {
                        if (element[0] != null) {
                            for (int k = 0; k < element.length; k++) {
                                kept[pos][k] = element[k];
                            }
                            pos++;
                        }
                    }
                    sqlT.setFixedVals(kept);
                }
            }
            usd.add(df);
        }
    }


    /**
     * Compares strings in the same way as the SQL operators for FIXED values. GT, GE, LT and LE
     * use lexicographic order, so for example "10" counts as less than "9". A null val throws, and
     * a condition type with no case here returns false.
     */
    private boolean chkFilterVal(String val,DocumentsSqlOperatorType condType,String filterText) {
        switch(condType) {
            case EQ:
                return val.equals(filterText);
            case NOT_EQ: 
                return !val.equals(filterText);
            case GT:  
                if(val.compareTo(filterText)>0)
                    return true;
                else
                    return false;
            case GE:  
                if(val.compareTo(filterText)>=0)
                    return true;
                else
                    return false;
            case LT:  
                if(val.compareTo(filterText)<0)
                    return true;
                else
                    return false;
            case LE: 
                if(val.compareTo(filterText)<=0)
                    return true;
                else
                    return false;
            case CONTAIN:  
                return val.contains(filterText);
            case START:  
                return val.startsWith(filterText);
        }
        return false;
    }

}
