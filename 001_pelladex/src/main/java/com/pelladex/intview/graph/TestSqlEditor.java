/*
 * Runs a caller-supplied SQL query through an SqlAgent and turns its result into a JSON-like
 * string for the chart kind named by type. Row-based kinds (pie, barre, linea, time, multitime)
 * write one object per row inside square brackets. The gauge kind keeps only the last row's first
 * column, and stacked keeps the last row's first three columns, split across two objects. Any
 * exception is caught and its message is returned in place of the data, so the caller always gets
 * a string, which is also printed to standard output.
 */
package com.pelladex.intview.graph;

import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class TestSqlEditor {
	
	
	
	/**
	 * The kind is matched with equals, except gauge, which matches any type containing that word;
	 * a type matching no branch returns the empty string.
	 */
	public String faiQueryEditor(SqlAgent sqlAgent, String type, String sql) throws IntViewException, SQLException {
		
		
		SqlAgent sa = sqlAgent;
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		
		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		BigDecimal a = null;
		BigDecimal b = null;
		BigDecimal c=null;
		String jasone = ""; 
		float risu = 0;
	
		try {
			if (type.equals("pie") || type.equals("barre") || type.equals("linea") || type.equals("time") || type.equals("multitime")) {
			
			rs = sa.executeSelect(sql, false);
			// Counts the rows written so far, so a comma goes before every row object except the
			// first.
			int tot=0;
			jasone="[";
			
			while (rs.next()){
				if (tot!=0) jasone = jasone + ",";
				tot++;
				jasone =jasone+"{";
				
				if (type.equals("time")) {
	            	ResultSetMetaData rsmd = rs.getMetaData();
	            	int totcol = rsmd.getColumnCount();
	            	String[] parm = new String[totcol];
	            
	            	
	            		   		
	            		
	            	for (int u=0; u< totcol; u++) {
	            		
	            		
	            		
	            		parm[u] = rsmd.getColumnName(u+1);
	            		if (u!=0) jasone = jasone + ",";
	            		if (u==0) {
	            			// Reformats the first column from its first six characters, e.g.
	            			// "202403" becomes "2024-03"; a shorter value throws, and the catch
	            			// below turns that into an error string.
	            			String substri = rs.getString(1).substring(0,4) + "-" + rs.getString(1).toString().substring(4, 6);
	            			jasone = jasone + "\""+parm[u]+"\" :" + "\"" + substri + "\"";
	            			
	            		} else {
	            			// Non-date columns are inserted without quotes, so their text, such as
	            			// 12.5, appears as written.
	            			jasone = jasone + "\""+parm[u]+"\" :" + rs.getString(u+1);
	            		}	            		
	            		
	            		
	            	}
				} else if (type.equals("multitime")) {
					String substri=null;
					
					ResultSetMetaData rsmd = rs.getMetaData();
	            	int totcol = rsmd.getColumnCount();
	            	String[] parm = new String[totcol];
	            			            	
	            	for (int u=0; u< totcol; u++) {	            		
	            		parm[u] = rsmd.getColumnName(u+1);
	            	}
	            	 substri = rs.getString(1).substring(0,4) + "-" + rs.getString(1).toString().substring(4, 6);
	            	 // Only the first four columns are written, so the query needs at least four;
	            	 // the first is reformatted as a year-month as in the time branch.
	            	 jasone =jasone + parm[0] + " :\"" + substri + "\", " + parm[1] + " :" + rs.getString(2) + ", " + parm[2] + " :" + rs.getString(3) + ", " + parm[3] + " :" + rs.getString(4);
				}
				else if (type.equals("doppio") || type.equals("barre") || type.equals("linea")) {	

		        	ResultSetMetaData rsmd = rs.getMetaData();
		        	int totcol = rsmd.getColumnCount();
		        	String[] parm = new String[totcol];
		        	String prova="";
		        	
		        	for (int u=0; u< totcol; u++) {	        		
		        		parm[u] = rsmd.getColumnName(u+1);
		        		if (u!=0) jasone = jasone + ",";
		        		jasone = jasone + "\""+parm[u]+"\" :" + rs.getString(u+1);
		        		
		        	}
		        	System.out.println("prova:"+prova);
		        	
		        }
				else if (type.equals("pie")) {	

		        	ResultSetMetaData rsmd = rs.getMetaData();
		        	int totcol = rsmd.getColumnCount();
		        	String[] parm = new String[totcol];
		        	
		        	for (int u=0; u< totcol; u++) {	        		
		        		parm[u] = rsmd.getColumnName(u+1);
		        	}
		        	// The first column is quoted as the label and the second left raw, e.g. a row
		        	// ("Rome", 12) gives "name" :"Rome", "total" :12 for those column names.
		        	jasone = jasone + "\""+parm[0]+"\" :" + "\"" + rs.getString(1) + "\", \"" + parm[1]+"\" :" + rs.getString(2);
		        	
		        }
				jasone =jasone+"}";
			}
			jasone = jasone +"]";
			sa.closeSelect(rs);

		}

		else if (type.contains("gauge")) {
							
			rs1 = sa.executeSelect(sql, false);
		    	
		    	while (rs1.next()) {
		    		a = rs1.getBigDecimal(1);
		    	}
		    	// With no rows or a null last value the result stays the empty string; otherwise
		    	// the value is written as a float under "date".
		    	if (a == null) a = BigDecimal.ZERO;
		    	else {		    		
		    		jasone = "[{\"date\" :" + a.floatValue() + "}]";		    		
		    	}
		    
		    	sa.closeSelect(rs1);			
		}
			else if (type.equals("stacked")) {
				String astack = "";
				String bstack = "";
				String cstack="";
				rs2 = sa.executeSelect(sql, false);
				
				// Each row overwrites the three values, so only the last row survives; with no
				// rows they stay empty strings.
				while (rs2.next()) {					
					
					astack = rs2.getString(1);
					
					bstack = rs2.getString(2);
					
					cstack = rs2.getString(3);
					
				}
				ResultSetMetaData rsmd = rs2.getMetaData();
				int totcol=rsmd.getColumnCount();
				String[] parm = new String[totcol];
	            
	            for (int u=0; u< totcol; u++) {	        		
        		parm[u] = rsmd.getColumnName(u+1);
	            }
				
				// The first object, x-axis "0", carries columns one and two; the second, x-axis
				// "1", carries column three.
				jasone = "[{ \"x-axis\": \"0\", \"" +parm[0]+"\": " + astack + ", " + "\""+parm[1]+"\": " + bstack + " }, { " + "\"x-axis" + "\": " + "\"1" + "\"," + "\"" + parm[2] + "\": " + cstack + "}]";
									
				sa.closeSelect(rs2);

			}
						
			
		} catch(Exception e) {

			// An IntViewException reports its original exception's message. Any other failure, or
			// one without an original exception, reports its own message.
			String msg = (e instanceof IntViewException && ((IntViewException)e).getOriginalException() != null)
					? ((IntViewException)e).getOriginalException().getMessage() : e.getMessage();
			System.out.println("Errore nella query: " + msg);
			
             // The error text replaces any partial JSON already built, so the caller never
             // receives a half-finished array.
             jasone = "Errore nella query: " + msg;

		}
		System.out.println("jasone:"+jasone);
		return jasone;
	}
	
}
