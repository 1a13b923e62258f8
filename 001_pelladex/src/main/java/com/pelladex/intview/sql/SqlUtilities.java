package com.pelladex.intview.sql;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class SqlUtilities {

	/**
	 * [0] is true if "group by" appears anywhere, ignoring case. [1] is true if the trimmed text
	 * starts with "select". A null argument throws NullPointerException.
	 */
	public synchronized static boolean [] chkSqlString(String sSql){
		boolean ret[] = new boolean[2];
		ret[0] = sSql.toLowerCase().contains("group by");
		ret[1] = (sSql.trim().toLowerCase().startsWith("select"));
		return ret;
	}

	/**
	 * Read the alias with the possible format "namColName" and "namColName@alias name" into a string array
	 * param bA if true the alias will be emitted as quoated
	 */
	public synchronized static String[][] getColumnNameAndLabel(ResultSetMetaData rsmd,boolean bA) throws SQLException{
		// Per column: [0] the part after '@', [1] the part before it, [2] the display label, [3]
		// the java.sql.Types code as text. JDBC columns are 1-based, hence i+1.
		String[][] metadata = new String[rsmd.getColumnCount()][4];

		for(int i=0;i<rsmd.getColumnCount();i++) {
			metadata[i][2] = rsmd.getColumnLabel(i+1);
			metadata[i][3] = Integer.toString(rsmd.getColumnType(i+1));
			int j;
			//It is the parser for the label that resolve in: origincolname ColumnMame@table
			if ((j=metadata[i][2].indexOf('@'))!=-1) {
				metadata[i][1] = metadata[i][2].substring(0,j);
				metadata[i][0] = metadata[i][2].substring(j+1);
				metadata[i][2] = (bA)?
						"\""+metadata[i][2]+"\"":
							metadata[i][0];
			} else {
				metadata[i][1] = metadata[i][2];
				metadata[i][0] = metadata[i][2];
			}
		}
		return metadata;
	}

	/**
	 * Add a string comparison filter in the where clause (no splitter system for or) if not present another one is added 
	 * Filters are added by putting an "and ( ) after the where condiction
	 * for the inserted condiction
	 */
	public synchronized static String addSqlFilter(String sQquery,String connector,int sqlType, String[] filter,boolean bExcept, SqlAgent agent) {
		char qCar;
		switch(sqlType) {
		case Types.ROWID:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			qCar = ' ';
			break;
		default:
			qCar = '\'';
		}
		//A value that is not a plain number is always emitted as a quoted literal
		if (qCar==' ' && filter[1]!=null && !isNumber(filter[1]))
			qCar = '\'';
		int whereP = sQquery.toLowerCase().indexOf(" where ");
		int orderP = sQquery.toLowerCase().indexOf(" order by ");
		int groupP = sQquery.toLowerCase().indexOf(" group by ");
		// groupP ends up at whichever of " group by " or " order by " comes first, or at the end
		// of the query. Only the first occurrence of each keyword counts, and only with single
		// spaces around it.
		if((orderP!=-1 && orderP<groupP) || groupP==-1){
			groupP = orderP;
		}
		if(groupP==-1)
			groupP = sQquery.length();
		//If a where condition is already present the new filter is considered to have detaul "and" prefix
		String ret = "";
		if (whereP!=-1) {
			// whereP+7 is just past " where ". The old condition is wrapped so an existing "or"
			// cannot absorb the new term: "where x=1 or y=2 order by a" -> "where (x=1 or y=2) and
			// ... order by a".
			ret =ret + sQquery.substring(0,whereP+7)+"("+sQquery.substring(whereP+7, groupP)+") and ";
		} else
			//Otherwise a where clause is added before any group by or order by clause
			ret = ret + sQquery.substring(0,groupP)+" where ";

		if(!bExcept){
			// Emits connector, filter[0], then filter[1] escaped by the agent. Numeric values are
			// padded with spaces instead of quotes.
			ret = ret +connector + " "+filter[0]+" "+qCar+agent.fixStringSpecialChars(filter[1])+qCar+" ";
		} else {
			ret = ret +"not ("+connector + " "+filter[0]+" "+qCar+agent.fixStringSpecialChars(filter[1])+qCar+") ";
		}
		if (groupP!=sQquery.length()) 
			ret=ret+sQquery.substring(groupP);
		return ret;
	}

	/**
	 * Accepts anything BigDecimal parses after trimming, e.g. "-1.5e3". Callers must rule out
	 * null.
	 */
	private static boolean isNumber(String value) {
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Split a select list by the commas that are not inside parentheses
	 */
	private static String[] splitFields(String sFields) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i=0;i<sFields.length();i++) {
			char c = sFields.charAt(i);
			if (c=='(')
				depth++;
			else if (c==')' && depth>0)
				depth--;
			else if (c==',' && depth==0) {
				parts.add(sFields.substring(start,i));
				start = i+1;
			}
		}
		parts.add(sFields.substring(start));
		return parts.toArray(new String[0]);
	}

	/**
	 * Quote character used for a value of the given sql type: none for numeric types
	 */
	private static char quoteChar(int sqlType) {
		switch(sqlType) {
		case Types.ROWID:
			return ' ';
		case Types.TINYINT:
			return ' ';
		case Types.BIGINT:
			return ' ';
		case Types.NUMERIC:
			return ' ';
		case Types.DECIMAL:
			return ' ';
		case Types.INTEGER:
			return ' ';
		case Types.SMALLINT:
			return ' ';
		case Types.FLOAT:
			return ' ';
		case Types.REAL:
			return ' ';
		case Types.DOUBLE:
			return ' ';
		default:
			return '\'';
		}
	}

	/**
	 * Remove a column from the query. A new SqlUtilities.select is formatted with the table.column@labe notation, then munipulated in memory, must be passed to the query on the db and reloaded
	 * from the db.

	 */
	public synchronized static String removeSqlColumn(String sSql,String[][] colName, int p) {
		// Rebuilds the select list in the form col[0] as "col[1]@col[0]". getColumnNameAndLabel
		// reads this back into the same [0] and [1]. Index p is skipped; if p is out of range,
		// nothing is skipped. Text from " from " on is kept.
		int iS = sSql.toLowerCase().indexOf("select ");
		int iF = sSql.toLowerCase().indexOf(" from ");
		String ret = sSql.substring(0,iS+7);
		boolean primo = true;
		for (int i=0;i<colName.length;i++) {
			if (i==p)
				continue;
			if (!primo)
				ret = ret+", ";
			else
				primo=false;
			ret= ret +colName[i][0]+" as \""+colName[i][1]+"@"+colName[i][0]+"\"";
		}
		ret = ret +sSql.substring(iF);
		return ret;
	}

	public synchronized static String rightTrim(String ts) {
		// Strips trailing spaces only, not tabs. An all-space string gives "".
		int f=ts.length()-1;
		while (f>=0 && ts.charAt(f)==' ')
			f--;
		if(f<0)
			return "";
		else
			return ts.substring(0,f+1);
	}

	public synchronized static String fixNewLine(String sString) {
		if(sString==null)
			return null;
		else {
			StringBuffer lBuf = new StringBuffer();
			char[] lCh = sString.toCharArray();
			for(int i=0;i<lCh.length;i++) {
				// Backspaces are dropped, and tab, newline, form feed and carriage return become
				// spaces.
				if(lCh[i]=='\b')
					continue;
				lBuf.append(lCh[i]=='\t'||lCh[i]=='\n'||lCh[i]=='\f'||lCh[i]=='\r' ? ' ' : lCh[i]);
			}
			return lBuf.toString();
		}
	}

	public synchronized static String setParameters(String sString, String[] params) {
		if(sString==null)
			return null;
		if(params==null||params.length==0)
			return sString;
		//Replace the parameters with $-number-$ with the element with index number	
		String ret = new String(sString);
		// "$i$" is replaced by params[i] everywhere, e.g. "a=$0$ and b=$1$" with {"1","x"} -> "a=1
		// and b=x". Replacement runs in index order, so a value that contains "$1$" is replaced
		// again on the next pass.
		for(int i=0;i<params.length;i++) {
			String lParameter = "$"+i+"$";
			int l=0;
			if((l=ret.indexOf(lParameter))>=0)
				ret = ret.replace(lParameter,params[i]);
		}
		return ret;
	}

	/**
	 * Load from the select the format colName as label for internal mechanism
	 * @return null if the sQuery is not a select or a two dimension array the firs index the columns, the second the fields pair colName@label
	 */
	public synchronized static String[][] loadNamLabFormSql(String sQuery) {
		//1. Check it is a select
		if(!sQuery.toLowerCase().startsWith("select "))
			return null;
		//2. Cut out fields from query
		String sFields = sQuery.substring(7,sQuery.toLowerCase().indexOf(" from "));
		//3. load the field and split sFields by the coma splitting the fields
		String[] sFields1 = splitFields(sFields);
		//4. For each of the sFields1 elments split by the " as "
		String[][] namLabs = new String[sFields1.length][2];
		int j;
		for(int i=0;i<sFields1.length;i++) {
			if ((j=sFields1[i].toLowerCase().indexOf(" as "))<0) {
				namLabs[i][0] = sFields1[i].trim();
				namLabs[i][1] = sFields1[i].trim();
			} else {
				namLabs[i][0] = sFields1[i].substring(0,j).trim();
				namLabs[i][1] = sFields1[i].substring(j+4).trim();
				//If this is in the form whichis"fieldlabel@field then clean the fields"
				String[] tmp;
				// A label such as "Bee@b" keeps only "Bee". The part after '@' and a leading
				// double quote are dropped.
				if ((tmp = namLabs[i][1].split("@")).length>1) {
					if(tmp[0].startsWith("\""))
						namLabs[i][1] = tmp[0].substring(1).trim();
					else 
						namLabs[i][1] = tmp[0].trim();
				}
			}
		}
		return namLabs;
	}
}
