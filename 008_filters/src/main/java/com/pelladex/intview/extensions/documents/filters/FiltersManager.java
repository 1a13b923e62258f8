/*
 * Builds SQL text that selects documents from the flat documents table, filtered by DocFilter
 * criteria that callers keep in a Vector through addFilter and removeFilter. getFilteredSql turns
 * each name, description, date or attribute filter into a where condition joined by and. It adds
 * attribute columns to the select list and orders by the first filtered column, and composeSql
 * always limits rows to those the user created or that are not private. getSqlToken wraps this for
 * a view: each SQL or FIXED view attribute becomes a branch token that absorbs the stored filters
 * on that attribute. A final leaf token carries the remaining query, with one "$n$" placeholder
 * condition per branch.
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
	 * Filters in insertion order; duplicates are kept, and getFilters enumerates this live Vector.
	 */
	private Vector<DocFilter> filters = null;
	
	public FiltersManager() {
		filters = new Vector<DocFilter>();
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
		// Vector.remove drops only the first element equal to filter; a filter that is not present
		// leaves the list unchanged.
		this.filters.remove(filter);
	}
	
	public Enumeration<DocFilter> getFilters() {
		return this.filters.elements();
	}

	/**
	 * Same query with no stored filter skipped and no generated filter added.
	 */
	public String getFilteredSql(DocsAttribute[] everVis, String user) throws Exception {
		return this.getFilteredSql(everVis, user, null, null);
	}

	// filtra sui filtri NON usati e sui filtri generati
	public String getFilteredSql(DocsAttribute[] everVis, String user, Vector<DocFilter> usedFilters, Vector<DocFilter> generatedFilters) throws Exception {
		// Generated filters come first, so when any exist the order by column is the attribute of
		// the first branch.
		Vector<DocFilter> intFilters = new Vector<DocFilter>();

		if(generatedFilters != null) {
			for(DocFilter df : generatedFilters)
				intFilters.add(df);
		}

		for(DocFilter df : this.filters) {
			// se utilizzato lo salto (caso across: viene rimosso dalla WHERE)
			if((usedFilters != null) && (usedFilters.indexOf(df) >= 0))
				continue;
	
			intFilters.add(df);
		}
		
		boolean[] visOk = null;
		
		if(everVis != null) {
			// Sorts the caller's array in place, so the everVis columns are added in the natural
			// order of DocsAttribute; the elements must be mutually comparable.
			Arrays.sort(everVis);
			visOk = new boolean[everVis.length];
			// No entry of visOk is set to true below, so every everVis attribute ends up in the
			// select list.
			Arrays.fill(visOk, false);
		}
		
		// composeSql reads slot 1 as the table, 3 as the select list, 4 as the where conditions
		// and 6 as the order by column. Slots 4 and 6 start empty, so the first condition gets no
		// leading and, and the first filtered column sets the ordering.
		String[] sql = new String[7];
		sql[0] = "_MAIN_";
		sql[1] = "ivddocsflat";
		sql[3] = "ddocid as \"id@ddocid\", ddesc as \"Descrizione@ddesc\", dname as \"Nome doc.@dname\", dcrtdate as \"Data Gen.@dcrtdate\", dmoddate as \"Data Mod.@dmoddate\"";
		sql[4] = new String();
		sql[6] = new String();
		
		for(DocFilter df : intFilters) {
			// Example: after one name EQ filter sql[4] is " dname='abc'"; a following description
			// CONTAIN filter on x makes it " dname='abc' and ddesc like '%x%'".
			sql[4] = this.addSeparator(sql[4], "and");
			
			if(df.getFilterType() == DocFilter.FilterType.DOC_NAME || df.getFilterType() == DocFilter.FilterType.DOC_DESCRIPTION) {
				if(df.getFilterType() == DocFilter.FilterType.DOC_NAME) {
					sql[4] += " dname";
					if(sql[6].isEmpty())
						sql[6] = "dname";
				} else {
					sql[4] += " ddesc";
					if(sql[6].isEmpty())
						sql[6] = "ddesc";
				}
				sql[4] += this.addOperator(df.getConditionType());
				sql[4] += "'" + this.addPreOperator(df.getConditionType()) + this.escapeSql(df.getFilterText()) + this.addPostOperator(df.getConditionType()) + "'";
				continue;
			}

			if(df.getFilterType() == DocFilter.FilterType.DOC_CREATION_DATE || df.getFilterType() == DocFilter.FilterType.DOC_MODIF_DATE) {
				if(df.getFilterType() == DocFilter.FilterType.DOC_CREATION_DATE) {
					sql[4] += " dcrtdate";
					if(sql[6].isEmpty())
						sql[6] = "dcrtdate";
				} else {
					sql[4] += " dmoddate";
					if(sql[6].isEmpty())
						sql[6] = "dmoddate";
				}
				Date d = df.getFilterDate();
				// A missing date means the current day; java.sql.Date prints only the day, in
				// yyyy-mm-dd form, with no time part.
				if(d == null) d = new Date();
				String dateTxt = (new java.sql.Date(d.getTime())).toString();
				sql[4] += this.addOperator(df.getConditionType());
				sql[4] += "'" + this.addPreOperator(df.getConditionType()) + dateTxt + this.addPostOperator(df.getConditionType()) + "'";
				continue;
			}

			if(df.getFilterType() == DocFilter.FilterType.ATTRIBUTE_FILTER) {
				// Generated filters belong to view attributes, whose column is left out of the
				// select list; only stored attribute filters add their column, labelled
				// "descr@name".
				if((generatedFilters == null) || (generatedFilters.indexOf(df) < 0)) {
					sql[3] = this.addSeparator(sql[3], ",");
					sql[3] += " " + df.getDocAttribute().getAttributeName() + " as \"" + df.getDocAttribute().getAttributeDescr() + "@" + df.getDocAttribute().getAttributeName() + "\"";
				}
				sql[4] += " " + df.getDocAttribute().getAttributeName();
				sql[4] += this.addOperator(df.getConditionType());
				sql[4] += "'" + this.addPreOperator(df.getConditionType()) + this.escapeSql(df.getFilterText()) + this.addPostOperator(df.getConditionType()) + "'";
				if(sql[6].isEmpty())
					sql[6] = df.getDocAttribute().getAttributeName();
			}
		}
			
		if(everVis != null) {
			for(int i=0; i<everVis.length; i++) {
				if(!visOk[i]) {
					sql[3] = this.addSeparator(sql[3], ",");
					sql[3] += " " + everVis[i].getAttributeName() + " as \"" + everVis[i].getAttributeDescr() + "@" + everVis[i].getAttributeName() + "\"";
				}
			}
		}
		
		return this.composeSql(sql, user);
	}
	
	private String composeSql(String[] sql, String user) throws Exception {
		StringBuffer sb = new StringBuffer();
		
		sb.append("select ");
		
		if(!sql[3].isEmpty())
			sb.append(sql[3]);
		
		sb.append(" from ");
		sb.append(" " + sql[1]);
		
		boolean first = true;
		
		if(!sql[4].isEmpty()) {
			sb.append(" where " + sql[4]);
			first = false;
		}
		
		// The visibility condition is always appended, so the query has a where clause even when
		// there are no filters.
		if(first) {
			sb.append(" where ");
		} else {
			sb.append(" and ");
		}
		// user must not be null, because trim is called on it; a row passes when the user created
		// it or its dauto differs from the PRIVATE code.
		sb.append("(dcrtuser='" + this.escapeSql(user.trim()) + "' or dauto<>" + Short.toString(DocumentAutoType.PRIVATE.getType()) + ")");
		
		if(!sql[6].isEmpty()) {
			sb.append(" order by " + sql[6]);
		}

		return sb.toString(); 
	}

	// raddoppia gli apici per l'uso dentro un letterale SQL
	private String escapeSql(String value) {
		// A null value returns null, which string concatenation then writes into the literal as
		// the text null.
		return (value == null) ? null : value.replace("'", "''");
	}

	private String addPostOperator(DocumentsSqlOperatorType conditionType) {
		// START gives 'text%' for a prefix match and CONTAIN gives '%text%'; the other operators
		// add nothing.
		return ((conditionType == DocumentsSqlOperatorType.START) || (conditionType == DocumentsSqlOperatorType.CONTAIN)) ? "%" : "";
	}

	private String addPreOperator(DocumentsSqlOperatorType conditionType) {
		return (conditionType == DocumentsSqlOperatorType.CONTAIN) ? "%" : "";
	}

	private String addOperator(DocumentsSqlOperatorType conditionType) {
		// Comparison operators carry no spaces because the quoted literal follows directly, while
		// like is padded. A null conditionType throws NullPointerException at the switch, and any
		// other value gives an empty operator.
		switch(conditionType) {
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

	private String addSeparator(String sql, String separator) {
		// Empty text stays empty, so the first item gets no separator; otherwise the separator is
		// appended after a space, and the caller supplies its own leading space.
		if(sql.isEmpty())
			return sql;
		
		return sql + " " + separator;
	}

	
	/*
	 * Senza vista si restituisce un solo token SQL standalone
	 */
	public SqlToken[] getSqlToken(DocsAttribute[] everVis, String user, DocsView docsView) throws Exception {
		if(docsView == null) {
			return new SqlToken[] {
				new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, this.getFilteredSql(everVis, user), null)
			};
		}

		// usd collects the stored filters absorbed by branch tokens; gen holds one placeholder
		// filter per branch.
		Vector<DocFilter> usd = new Vector<DocFilter>();
		Vector<DocFilter> gen = new Vector<DocFilter>();
		SqlToken[] tok = new SqlToken[] { }; 
		
		for(DocsAttribute element : docsView.getViewAttributes()) {
			if(element != null) {
				SqlTokenType typ = null;
				String[][] vals = null;
				String[][] namLab = null;
				String sql = null;
				
				switch(element.getAttributeType()) {
				case SQL:
					typ = SqlTokenType.SQL_BRANCH;
					namLab = new String[1][2];
					namLab[0][0] = element.getAttributeSqlField();
					namLab[0][1] = element.getAttributeDescr();
					// A branch query such as "select f from t", which chkFilter may extend with
					// where conditions.
					sql = "select " + element.getAttributeSqlField() + " from " + element.getAttributeSqlTable();
					break;
				case FIXED:
					typ = SqlTokenType.FIXED_BRANCH;
					namLab = new String[1][2];
					namLab[0][0] = element.getAttributeName();
					namLab[0][1] = element.getAttributeDescr();
					// Each fixed value becomes a one-column row.
					vals = new String[element.getAttributeFixedVals().length][1];
					for(int i1=0; i1<vals.length; i1++)
						vals[i1][0] = element.getAttributeFixedVals()[i1];
					break;
				default: break;
				}
				
				if(typ != null){
					// i1 is both the new token's index and the number in its placeholder: the
					// first branch gets index 0 and filter text "$0$", which gives the leaf
					// condition " attr='$0$'".
					int i1 = tok.length;
					tok = Arrays.copyOf(tok, i1+1);
					tok[i1] = new SqlToken(typ, vals, namLab, sql, null);
					this.chkFilter(tok[i1], element, usd);
					DocFilter df = new DocFilter();
					df.setConditionType(DocumentsSqlOperatorType.EQ);
					df.setFilterType(DocFilter.FilterType.ATTRIBUTE_FILTER);
					df.setDocAttribute(element);
					df.setFilterText("$" + i1 + "$");
					gen.add(df);
				}
			}
		}
		
		String sql = this.getFilteredSql(everVis, user, usd, gen);
		
		// When the query is ordered, ddesc becomes a second sort key.
		if(sql.indexOf("order by") > -1)
			sql += ", ddesc";
		
		int i = tok.length;
		tok = Arrays.copyOf(tok, i+1);
		// The leaf is always the last token, after every branch.
		tok[i] = new SqlToken(SqlTokenType.SQL_LEAF, null, SqlUtilities.loadNamLabFormSql(sql), sql, null);
		
		return tok;
	}
			
	private void chkFilter(SqlToken sqlT, DocsAttribute docAttr, Vector<DocFilter> usd) {
		boolean first = true;
		
		// Matching uses reference identity on the attribute, so a filter applies only when it
		// holds this exact DocsAttribute object.
		for(DocFilter df : this.filters) {
			if((df.getFilterType() != DocFilter.FilterType.ATTRIBUTE_FILTER) || (df.getDocAttribute() != docAttr))
				continue;

			if(docAttr.getAttributeType() == AttributeType.SQL) {
				if(first) {
					first = false;
					// The first matching filter opens a where clause and each later one is joined
					// with and.
					sqlT.setSql(sqlT.getSql() + " where ");
				} else {
					sqlT.setSql(sqlT.getSql() + " and ");
				}

				// Example: "select f from t" with EQ x becomes "select f from t where f='x'".
				String s = sqlT.getSql() + docAttr.getAttributeSqlField();
				s += this.addOperator(df.getConditionType());
				s += "'" + this.addPreOperator(df.getConditionType()) + this.escapeSql(df.getFilterText()) + this.addPostOperator(df.getConditionType()) + "'";
				sqlT.setSql(s);
			}
			
			if(docAttr.getAttributeType() == AttributeType.FIXED) {
				String[][] tmp = sqlT.getFixedVals();
				int nof = 0;
				
				// Values that fail the condition are set to null and counted, then the rest are
				// copied into a shorter array; values A, B, C with EQ B leave only B.
				for(int i=0; i<tmp.length; i++) {
					if(!chkFilterVal(tmp[i][0], df.getConditionType(), df.getFilterText())) {
						tmp[i][0] = null;
						nof++;
					}
				}

				if(nof > 0) {
					String[][] tmp1 = new String[tmp.length - nof][tmp[0].length];
					int z = 0;
					
					for(String[] element : tmp) {
						if(element[0] == null)
							continue;
						
						for(int k=0; k<element.length; k++)
							tmp1[z][k] = element[k];
						
						z++;
					}
					
					sqlT.setFixedVals(tmp1);
				}
			}
			
			// Each matching filter is marked used for both SQL and FIXED attributes, so
			// getFilteredSql leaves it out of the leaf query.
			usd.add(df);
		}
	}

	/**
	 * Repeats the operators of addOperator in Java, using case-sensitive lexicographic String
	 * order, so "10" counts as less than "9"; any operator not listed rejects the value.
	 */
	private boolean chkFilterVal(String val, DocumentsSqlOperatorType condType, String filterText) {
		switch(condType) {
		case EQ:
			return val.equals(filterText);
		case NOT_EQ:
			return !(val.equals(filterText));
		case GT:
			return (val.compareTo(filterText) > 0);
		case GE:
			return (val.compareTo(filterText) >= 0);
		case LT:
			return (val.compareTo(filterText) < 0);
		case LE:
			return (val.compareTo(filterText) <= 0);
		case CONTAIN:
			return val.contains(filterText);
		case START:
			return val.startsWith(filterText);
		default:
			return false;
		}
	}
	
}
