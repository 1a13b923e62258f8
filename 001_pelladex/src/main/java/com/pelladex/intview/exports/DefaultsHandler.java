/*
 * Saves the current input values of a screen as per-user field defaults in the ivfieldrules table,
 * through the SqlAgent passed in the token. Each eligible field is written with an update keyed by
 * user, field, record and file name, and an insert follows only when the update touched no row.
 */
package com.pelladex.intview.exports;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoRecord;

import lombok.SneakyThrows;

public class DefaultsHandler extends ExportHandler {
	
	public DefaultsHandler() { }

	@Override
	@SneakyThrows
	public boolean export() {
		
		try {

			VideoRecord rec = token.getRecord();

			// A null or empty object array fails here and is wrapped by the generic catch into the
			// same export error.
			Object obj = token.getObject()[0];
			
			if (!(obj instanceof SqlAgent)) {
				throw new ExportException(ExceptionType.ERROR,
					Messages.getString("error.exports.dftsave"), null);
			}
			
			SqlAgent sql = (SqlAgent)obj;

			VideoField fields [][] = rec.getFather().getManager().getVideoFields();
			
			int ncol = rec.getVideoCol();
			int nrow = rec.getVideoRow();
			
			String user = null; 

			for (int row = 0; row < nrow; row++) {
				for (int col = 0; col < ncol; col++) {
				
					// Constants, output-only fields and subfile fields are not saved as defaults.
					if (fields[row][col] == null 
						|| fields[row][col].getScope() == VideoFieldScope.CONSTANT
						|| fields[row][col].getScope() == VideoFieldScope.OUTPUT
						|| fields[row][col].getFather().getRecordType() == VideoRecordType.SUBFILE) { 
						continue;
					}

					// The user is read once from the first eligible field, trimmed and uppercased,
					// so the same key serves every field written.
					if (user == null) {
						user = fields[row][col]
							.getFather()
								.getFather()
								.getManager()
								.getManager()
								.getManager()
								.getAsUser().trim().toUpperCase();
					}

					String val = fields[row][col].getFieldValue();
					String fld = fields[row][col].getFieldName();
					String rcd = fields[row][col].getFather().getRecordName();
					String file = fields[row][col].getFather().getFather().getVideoName();
					
					String where = "where ivuser='" + user.trim() + "' and " +
						"ivfield='" + fld + "' and " +
						"ivrecord='" + rcd + "' and " +
						"ivfile='" + file + "'";
					
					/* Update the stored default, or insert a new rule when none exists */
					int ret = sql.executeUpdate("update ivfieldrules set " +  
						" ivdftval='" + sql.fixStringSpecialChars(val) + "', ivsetdft=true " + where);
					
					// A new rule starts with hidden and protected false, an empty class and
					// parameters, and both ivonlydft and ivsetdft true; an existing rule keeps
					// those columns and only gets the new value and ivsetdft.
					if (ret == 0) {
						sql.executeUpdate("insert into ivfieldrules (" +
							"ivuser, ivfield, ivrecord, ivfile, ivhidden, ivprotected, " +
							"ivcclass, ivvclassparms, ivdftval, ivonlydft, ivsetdft) values(" +
							"'" + user + "', '" + fld + "', '" + rcd + "', '" + file + "'," +
							" false, false, '', '', '" + sql.fixStringSpecialChars(val) + "', true, true)");
					}
				}
			}
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR,
					Messages.getString("error.exports.dftsave"), e);
		}
		return true;	
	}
}
