/*
 * Applies per-user field rules and field actions, read from database tables, to a screen's fields
 * when the screen is attached. attachVideo loads the rules for the screen, caches them by trimmed
 * screen name, and applies default values, hidden or protected attributes, chart parameters and
 * custom managers to the matching fields. It then calls loadActions, which caches and attaches
 * Action objects in the same way. A DEFAULTS export clears the rule cache so the next attach
 * re-reads the rules.
 */
package com.pelladex.intview.extensions.attributes;

import com.pelladex.intview.actions.Action;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AttributeExtension extends GenericExtension {

	/**
	 * Action rows keyed by trimmed screen name only, in query order; once a name is present its
	 * list is reused on every later attach.
	 */
	private Map<String,List<ActionCache>>actionsCache=new HashMap<String,List<ActionCache>>();
	/**
	 * Rule rows keyed by trimmed screen name; emptied by dataExported on a DEFAULTS export.
	 */
	private Map<String,List<RuleCache>>rulesCache=new HashMap<String, List<RuleCache>>();
	
	public AttributeExtension() {
	}

	public void close() {
	}

	public void		detachVideo(VideoFile video) {
	}

	/**
	 * Returns a fixed name; the description below is the one taken from the message bundle.
	 */
	public String getName() {
		return "Gestione attributi estesi"; //$NON-NLS-1$
	}

	public String getDescription() {
		return Messages.getString("text.extensions.attribs.extendenattribsmgr"); //$NON-NLS-1$
	}

	public Control getVideoControl(Composite father) {
		return null;
	}
	
	public boolean isVideoExtension() {
		return false;
	}

	public boolean isEnabled() {
		return true;
	}

	public void		toggleRightArea(boolean enabled, Composite parent) {
	}
	
	/**
	 * Only a DEFAULTS export drops the cached rules, forcing the next attachVideo to query
	 * ivfieldrules again; every export type is still passed on to the superclass.
	 */
	public void		dataExported(ExportType expTyp) {
		if (expTyp==ExportType.DEFAULTS) {
			rulesCache.clear();
		}
		super.dataExported(expTyp);
	}

	/**
	 * attachVideo relies on the inherited asUser and agent fields.
	 */
	@Override
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView manager, boolean standalone)	throws IntViewException {
		super.extensionInit(asName, asUser, agent, manager, standalone);
	}

	public void		attachVideo(VideoFile video) throws IntViewException {
		ResultSet rs=null;
		try {
			// The upper-cased, trimmed user is used in the rule query and passed on to
			// loadActions.
			String user=asUser.toUpperCase().trim();
			// Starting values for the record/field comparison that skips repeated rules.
			String prevRecord="§§§§§§", prevField="§§§§§§§"; //$NON-NLS-1$ //$NON-NLS-2$
			List<RuleCache>rules=rulesCache.get(video.getVideoName().trim());
			if (rules==null) {
				rules=new ArrayList<RuleCache>();
				try {
					// Single quotes are doubled to keep the values inside the SQL literals. Rows
					// come grouped by record and field with ivuser descending, so where '*' sorts
					// below letters and digits a user's own row comes before the matching *ALL
					// row.
					rs=agent.executeSelect("select * from ivfieldrules where (ivuser='"+user.replace("'", "''")+"' or ivuser='*ALL') and ivfile='"+video.getVideoName().trim().replace("'", "''")+"' order by ivrecord, ivfield, ivuser desc", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					while (rs.next()) {
						RuleCache	rc=new RuleCache();
						rc.ivrecord=rs.getString("ivrecord"); //$NON-NLS-1$
						rc.ivfield=rs.getString("ivfield"); //$NON-NLS-1$
						rc.ivdftval=rs.getString("ivdftval"); //$NON-NLS-1$
						rc.ivhidden=rs.getBoolean("ivhidden"); //$NON-NLS-1$
						rc.ivprotected=rs.getBoolean("ivprotected"); //$NON-NLS-1$
						rc.ivsetdft=rs.getBoolean("ivsetdft"); //$NON-NLS-1$
						rc.ivonlydft=rs.getBoolean("ivonlydft"); //$NON-NLS-1$
						rc.ivcclass=rs.getString("ivcclass"); //$NON-NLS-1$
						rc.ivvclassparms=rs.getString("ivvclassparms"); //$NON-NLS-1$
						rc.ivchartparm=rs.getString("ivchartparm"); //$NON-NLS-1$
						rules.add(rc);
					}
					// The list is cached only after every row was read; if reading fails nothing
					// is cached and the next attach queries again.
					rulesCache.put(video.getVideoName().trim(), rules);
				} finally {
					// Close errors are swallowed so they cannot replace the outcome of the query.
					try { agent.closeSelect(rs); rs.close(); } catch (Exception e) {}
				}
			}
			for(RuleCache	rc:rules) {
				String recordName=rc.ivrecord;
				String fieldName=rc.ivfield;
				// Once a rule for a record/field pair has been applied, later rows for the same
				// pair, such as the *ALL row following a user's row, are skipped.
				if (recordName.equals(prevRecord) && fieldName.equals(prevField))
					continue;
				String dftValue=rc.ivdftval;
				boolean hidden=rc.ivhidden;
				boolean protect=rc.ivprotected;
				boolean setDft=rc.ivsetdft;
				boolean onlyDft=rc.ivonlydft;
				String customClass=rc.ivcclass;
				String classParms=rc.ivvclassparms;
				String chartParm=rc.ivchartparm;
				// Only-default rows leave the previous pair unchanged, so a user row with
				// ivonlydft set followed by the *ALL row for the same field applies both rows to
				// that field.
				if (!onlyDft) {
					prevRecord=recordName;
					prevField=fieldName;
				}
				// Rules naming a record this screen lacks are ignored.
				VideoRecord record=video.getRecordByString(recordName);
				if (record==null)	continue;
				VideoField[] fieldsFound=null;
				// Names starting with '@' are resolved through getConstantByPosition, others
				// through getFieldByName; a null result skips the rule, otherwise every returned
				// field gets it.
				if (fieldName.startsWith("@")) fieldsFound=record.getConstantByPosition(fieldName); else fieldsFound=record.getFieldByName(fieldName, false); //$NON-NLS-1$
				if (fieldsFound==null) continue;
				for(VideoField	field:fieldsFound) {
					LinkedHashMap<VideoAttributeType,VideoAttribute>attributes=field.getAttributes();
					// With setDft the default is written even if ivdftval is null.
					if (setDft)		field.setFieldDftValue(dftValue);
					if (chartParm!=null && !chartParm.isEmpty()) field.setGraphParm(chartParm);
					// Flags only switch attributes on: a false hidden or protected flag leaves the
					// field's existing attribute as it is, and an existing attribute is updated in
					// place rather than replaced.
					if (hidden) {
						VideoAttribute		attribute=attributes.get(VideoAttributeType.FIELD_NOT_DISPLAYED);
						if (attribute==null) {
							attribute=new VideoAttribute();
							attribute.setAttrType(VideoAttributeType.FIELD_NOT_DISPLAYED);
							attributes.put(VideoAttributeType.FIELD_NOT_DISPLAYED, attribute);
						}
						attribute.setActive(true);
						attribute.setAttrInd(null);
					}
					if (protect) {
						VideoAttribute		attribute=attributes.get(VideoAttributeType.FIELD_PROTECTED);
						if (attribute==null) {
							attribute=new VideoAttribute();
							attribute.setAttrType(VideoAttributeType.FIELD_PROTECTED);
							attributes.put(VideoAttributeType.FIELD_PROTECTED, attribute);
						}
						attribute.setActive(true);
						attribute.setAttrInd(null);
					}
					if (customClass!=null && !customClass.isEmpty()) {
						String managerName=customClass;
						// The manager name is the class optionally followed by a colon and the
						// parameters, e.g. class X with parms a,b gives X:a,b.
						if (classParms!=null && !classParms.isEmpty()) managerName+=":"+classParms;
						field.setCustomManager(managerName);
					}
				}
			}
			// Actions are attached after the rules, for the same user.
			loadActions(user, video);
		} catch (IntViewException e) {
			// IntViewException passes through unchanged; any other failure is wrapped in an ERROR
			// SqlException below.
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.repvideo"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Holds one row of ivfieldrules so cached rules can be applied without querying again.
	 */
	private class RuleCache {
		private String ivrecord;
		private String ivfield;
		private String ivdftval;
		private boolean ivhidden;
		private boolean ivprotected;
		private boolean ivsetdft;
		private boolean ivonlydft;
		private String ivcclass;
		private String ivvclassparms;
		private String ivchartparm;
	}
	
	/**
	 * Reads the actions linked to this screen whose action id is granted to the user or to *ALL in
	 * ivnuseractions, ordered by record, field and ivaprg, so each field receives its actions in
	 * ivaprg order.
	 */
	private void loadActions(String usr, VideoFile video) throws Exception { //carico azioni ed eventuali parametri
		ResultSet rs=null;
		try {
			String prevRecord="§§§§§§", prevField="§§§§§§§"; //$NON-NLS-1$ //$NON-NLS-2$
			VideoRecord record=null;
			VideoField[] fieldsFound=null;
			List<ActionCache>actions=actionsCache.get(video.getVideoName().trim());
			if (actions==null) {
				actions=new ArrayList<ActionCache>();
				String sql="SELECT * from ivnfieldactions as w inner join ivnactions as a on a.id = w.azione "+ //$NON-NLS-1$
						" where w.ivafile='"+video.getVideoName().trim().replace("'", "''")+"' and w.azione in (SELECT u.azione FROM ivnuseractions as u  " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						"where (u.user='"+usr.replace("'", "''")+"' or u.user='*ALL'))"+ //$NON-NLS-1$ //$NON-NLS-2$
						" order by w.ivarecord, w.ivafield, ivaprg"; //$NON-NLS-1$
				rs=agent.executeSelect(sql, false);
				try {
					while (rs.next()) {
						ActionCache	ac=new ActionCache();
						ac.record=rs.getString("ivarecord"); //$NON-NLS-1$
						ac.field=rs.getString("ivafield"); //$NON-NLS-1$
						ac.aclass=rs.getString("ivaclass"); //$NON-NLS-1$
						ac.adescr=rs.getString("ivadescr"); //$NON-NLS-1$
						ac.aparms=rs.getString("ivaclassparms"); //$NON-NLS-1$
						ac.amenu=rs.getString("ivamenu"); //$NON-NLS-1$
						ac.afallback=rs.getString("ivafallback"); //$NON-NLS-1$
						actions.add(ac);
					}
					actionsCache.put(video.getVideoName().trim(), actions);
				} finally {
					try { agent.closeSelect(rs); rs.close(); } catch (Exception e) {}
				}
			}
			for(ActionCache	ac:actions) {
				String recordName=ac.record;
				String fieldName=ac.field;
				// Here the comparison does not skip rows: consecutive rows for the same pair reuse
				// the fields already looked up, and each row still adds its action.
				if (recordName.equals(prevRecord) && fieldName.equals(prevField)) {

				} else {
					prevRecord=recordName;
					prevField=fieldName;
					// Reset before the lookup so a missing record leaves it null; following rows
					// for that pair then take the empty branch and are skipped at the null check.
					fieldsFound=null;
					record=video.getRecordByString(recordName);
					if (record==null)	continue;
					// Unlike rules, '@' names get no special handling here.
					fieldsFound=record.getFieldByName(fieldName, false);
				}
				if (fieldsFound==null) 	continue;
				for(VideoField	field:fieldsFound) {
					// A new Action is built for each field, so no two fields share one instance.
					Action	action=new Action();
					action.setActionClass(ac.aclass);
					action.setActionDescr(ac.adescr);
					action.setActionParms(ac.aparms);
					action.setActionSubmenu(ac.amenu);
					action.setFallbackAction(ac.afallback);
					field.addAction(action);
				}
			}
		} catch (Exception e) {
			// Exceptions are rethrown unchanged for attachVideo to wrap.
			throw e;
		} 
	}
	
	/**
	 * Holds one joined row of ivnfieldactions and ivnactions.
	 */
	private class ActionCache {
		private String record;
		private String field;
		private String aclass;
		private String adescr;
		private String aparms;
		private String amenu;
		private String afallback;
		/**
		 * Combines all seven fields with the usual 31 multiplier, counting a null field as 0,
		 * consistent with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((aclass == null) ? 0 : aclass.hashCode());
			result = prime * result + ((adescr == null) ? 0 : adescr.hashCode());
			result = prime * result + ((afallback == null) ? 0 : afallback.hashCode());
			result = prime * result + ((amenu == null) ? 0 : amenu.hashCode());
			result = prime * result + ((aparms == null) ? 0 : aparms.hashCode());
			result = prime * result + ((field == null) ? 0 : field.hashCode());
			result = prime * result + ((record == null) ? 0 : record.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class comparison, so only another ActionCache can be equal.
			if (getClass() != obj.getClass())
				return false;
			ActionCache other = (ActionCache) obj;
			if (aclass == null) {
				if (other.aclass != null)
					return false;
			} else if (!aclass.equals(other.aclass))
				return false;
			if (adescr == null) {
				if (other.adescr != null)
					return false;
			} else if (!adescr.equals(other.adescr))
				return false;
			if (afallback == null) {
				if (other.afallback != null)
					return false;
			} else if (!afallback.equals(other.afallback))
				return false;
			if (amenu == null) {
				if (other.amenu != null)
					return false;
			} else if (!amenu.equals(other.amenu))
				return false;
			if (aparms == null) {
				if (other.aparms != null)
					return false;
			} else if (!aparms.equals(other.aparms))
				return false;
			if (field == null) {
				if (other.field != null)
					return false;
			} else if (!field.equals(other.field))
				return false;
			if (record == null) {
				if (other.record != null)
					return false;
			} else if (!record.equals(other.record))
				return false;
			return true;
		}
	}

	/**
	 * Opening a screen format needs no work from this extension.
	 */
	public void openVideoFormat(Vector<VideoField> fields)	throws IntViewException {}

}
