/*
 * Applies per-user field rules and actions, read from the ivfieldrules and ivfieldactions tables,
 * to the records and fields of a VideoFile when it is attached. attachVideo reads the rules to set
 * default values, the hidden and protected attributes, and a custom manager string on each
 * matching field. It then calls attachActions, which adds one Action per row to each matching
 * field. Both queries select rows for the upper-cased, trimmed user or for '*ALL', and for the
 * trimmed video name. close, detachVideo and openVideoFormat do nothing, and no video control is
 * supplied.
 */
package com.pelladex.intview.extensions.attributes;

import com.pelladex.intview.actions.Action;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoAttribute;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.VideoRecord;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Estensione che permette di gestire gli attributi IntView 
 * estesi dell'applicazione.
 *
 */
public class AttributeExtension extends GenericExtension {

	@Override
	public void extensionInit(String name, String description, SqlAgent sqlAgent, IntView intViewManager, boolean enabled) {
		super.extensionInit(name, description, sqlAgent, intViewManager, enabled);
	}
	
	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public String getName() {
		return "Gestione attributi estesi";
	}

	@Override
	public String getDescription() {
		return Messages.getString("text.extensions.attribs.extendenattribsmgr"); //$NON-NLS-1$
	}

	@Override
	public Control getVideoControl(Composite parent) {
		return null;
	}

	/**
	 * Applica gli attributi estesi di IntView al file.
	 */
	@Override
	public void attachVideo(VideoFile videoFile) {
		
		try {
			
			String user = this.asUser.toUpperCase().trim();
			
			// Starting values for the previous record and field names; they only serve to differ
			// from the first row's names so that row is never skipped.
			String oldRcdName = "§§§§§§";
			String oldFldName = "§§§§§§§";


			// -----------------------------------------------------
			// ciclo di lettura delle regole
			// -----------------------------------------------------
			
			ResultSet rs = agent.executeSelect(
					"select * from ivfieldrules where " +
					"(ivuser='" + escapeSql(user) + "' or ivuser='*ALL') " +
					"and ivfile='" + escapeSql(videoFile.getVideoName().trim()) + "' " +
					"order by ivrecord, ivfield, ivuser desc"
					, false
					);
			
			// Rows arrive grouped by record and field. Within a group, the first row with
			// ivonlydft false is applied and later rows of that group are skipped. For example, if
			// a user row has ivonlydft true and the '*ALL' row has it false, both are applied; if
			// the user row has it false, the '*ALL' row is skipped.
			while (rs.next()) {
			
				String recordName = rs.getString("ivrecord");
				String fieldName = rs.getString("ivfield");
				
				if (recordName.equals(oldRcdName) && fieldName.equals(oldFldName)) {
					continue;
				}
				
				String dftValue = rs.getString("ivdftval");
				boolean hidden = rs.getBoolean("ivhidden");
				boolean protect = rs.getBoolean("ivprotected");
				boolean setDeft = rs.getBoolean("ivsetdft");
				boolean onlyDft = rs.getBoolean("ivonlydft");
				String ccClass = rs.getString("ivcclass");
				String vClassParms = rs.getString("ivvclassparms");
				
				// A row flagged ivonlydft is still fully applied, but it does not block later rows
				// for the same field.
				if (!onlyDft) {
					oldRcdName = recordName;
					oldFldName = fieldName;
				}
				
				VideoRecord vrc = null;
				
				if ((vrc = videoFile.getRecordByString(recordName)) != null) {
					
					VideoField[] videoFields;
					
					// A name starting with "@" is resolved through getConstantByPosition; any
					// other name is resolved through getFieldByName. A null array means nothing
					// matched, and the row then has no effect.
					if (fieldName.startsWith("@")) {
						videoFields = vrc.getConstantByPosition(fieldName);
					}
					else {
						videoFields = vrc.getFieldByName(fieldName);
					}
					
					if (videoFields != null) {
						
						for (VideoField vfd : videoFields) {
							
							// The map is raw and keyed by VideoAttributeType, so values must be
							// cast to VideoAttribute.
							LinkedHashMap fieldAttributes = vfd.getAttributes();
							
							if (setDeft) {
								vfd.setFieldDftValue(dftValue);
							}
							
							if (hidden) {
								
								// Reuses the existing FIELD_NOT_DISPLAYED attribute or creates and
								// registers one, then activates it with its indicator set to null.
								VideoAttribute attr = (VideoAttribute)fieldAttributes.get(VideoAttributeType.FIELD_NOT_DISPLAYED);
								
								if (attr == null) {
									attr = new VideoAttribute();
									attr.setAttrType(VideoAttributeType.FIELD_NOT_DISPLAYED);
									fieldAttributes.put(VideoAttributeType.FIELD_NOT_DISPLAYED, attr);
								}
								
								attr.setActive(true);
								attr.setAttrInd(null);
							}
							
							if (protect) {
								
								VideoAttribute attr = (VideoAttribute)fieldAttributes.get(VideoAttributeType.FIELD_PROTECTED);
								
								if (attr == null) {
									attr = new VideoAttribute();
									attr.setAttrType(VideoAttributeType.FIELD_PROTECTED);
									fieldAttributes.put(VideoAttributeType.FIELD_PROTECTED, attr);
								}
								
								attr.setActive(true);
								attr.setAttrInd(null);
							}
							
							// The manager string is the class alone, or "class:params" when
							// parameters are present. For example, class C with parameters p=1
							// gives "C:p=1".
							if (ccClass != null && !ccClass.isEmpty()) {
								
								String cCustManager = ccClass;

								if (vClassParms != null && !vClassParms.isEmpty()) {
									cCustManager += ":" + vClassParms; 
								}
								
								vfd.setCustomManager(cCustManager);
							}
						}
					}
				}
			}
			
			// Errors while closing the cursor are ignored, so they cannot hide the rules already
			// applied.
			try {
				agent.closeSelect(rs);
				rs.close();
			}
			catch (Exception e) {
				// nothing to do
			}
			
			this.attachActions(user, videoFile);
		}
		catch (IntViewException sqle) {
			throw sqle;
		}
		catch (Exception ex) {
			throw new SqlException(ExceptionType.ERROR,
					Messages.getString("error.extensions.repvideo"), ex);
		}		
	}

	/**
	 * Applica le azioni di IntView al file.
	 */
	private void attachActions(String user, VideoFile videoFile) throws Exception {
		
		// Declared outside the try so the finally block can close the cursor. If the select itself
		// fails, rs stays null, the cleanup throws, and that error is swallowed.
		ResultSet rs = null;
		
		try {
			
			String oldRcdName = "§§§§§§";
			String oldFldName = "§§§§§§§";
			
			VideoField[] videoFields = null;

			// Unlike the rules, both user and '*ALL' rows are kept. Within a field, actions are
			// added in ivauser then ivaprg order.
			rs = agent.executeSelect(
					"select * from ivfieldactions where " +
					"(ivauser='" + escapeSql(user) + "' or ivauser='*ALL') " +
					"and ivafile='" + escapeSql(videoFile.getVideoName().trim()) + "' " +
					"order by ivarecord, ivafield, ivauser, ivaprg", false);
			
			while (rs.next()) {
			
				String recordName = rs.getString("ivarecord");
				String fieldName = rs.getString("ivafield");
				
				// -----------------------------------------------------
				// nuovo field?
				// -----------------------------------------------------
				
				if (!recordName.equals(oldRcdName) || !fieldName.equals(oldFldName)) {
					
					// The fields are looked up once per record/field group. Resetting videoFields
					// to null means that when the record is missing, the remaining rows of that
					// group add nothing. Names starting with "@" are not treated as constants
					// here.
					oldRcdName = recordName;
					oldFldName = fieldName;
					videoFields = null;
					
					VideoRecord vrc = videoFile.getRecordByString(recordName);
					
					if (vrc == null) {
						continue;
					}
					
					videoFields = vrc.getFieldByName(fieldName);
				}
					
				// -----------------------------------------------------
				// lettura informazioni azione
				// -----------------------------------------------------
				
				if (videoFields != null) {
					
					// Each row adds a new Action to every matching field, so duplicate rows yield
					// duplicate actions.
					for (VideoField vfd : videoFields) {
						
						Action action = new Action();
						
						action.setActionClass(rs.getString("ivaclass"));
						action.setActionDescr(rs.getString("ivadescr"));
						action.setActionParms(rs.getString("ivaclassparms"));
						
						vfd.addAction(action);
					}
				}
			}
		}
		finally {
			try {
				agent.closeSelect(rs);
				rs.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}

	/**
	 * Raddoppia gli apici per l'uso in un letterale SQL.
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so that the value stays inside the quoted literal; for
		// example, O'B becomes O''B.
		return value.replace("'", "''");
	}

	@Override
	public void detachVideo(VideoFile videoFile) {
		// nothing to do
	}

	/**
	 * Questa estensione non è un'estensione video.
	 */
	@Override
	public boolean isVideoExtension() {
		return false;
	}

	@Override
	public void openVideoFormat(Vector data) {
		// nothing to do
	}

	/**
	 * Questa estensione è sempre abilitata.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}
}
