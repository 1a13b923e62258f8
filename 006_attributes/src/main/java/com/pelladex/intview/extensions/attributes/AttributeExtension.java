/*
 * Applies per-user display rules and field actions to the fields of each attached video, reading
 * them from the ivfieldrules and ivfieldactions tables through the SQL agent, and builds a menu of
 * global actions. attachVideo drives the work: on its first call it adds the global actions menu
 * to the main menu, then it applies the rules for the video to matching fields and calls
 * loadActions, which attaches Action objects to fields. Rules and actions are cached by video name
 * for the life of the instance, and only rows for the current user or for *ALL are read. Global
 * menu actions run through executeAction against the field stored by the latest openVideoFormat
 * call, so a format should be opened before they are chosen. A DEFAULTS export clears only the
 * rules cache.
 */
package com.pelladex.intview.extensions.attributes;

import com.pelladex.intview.actions.Action;
import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoAttribute;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.VideoRecord;
import com.pelladex.intview.video.customactions.GenericCustomAction;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Video extended attributes
 *
 */
public class AttributeExtension extends GenericExtension {

	// Actions cache
	private Map<String,List<ActionCache>> actionsCache = new HashMap<String,List<ActionCache>>();

	// Rules cache
	private Map<String,List<RuleCache>> rulesCache = new HashMap<String,List<RuleCache>>();
	/**
	 * True until an attachVideo call has built the global actions menu, so that menu is built once
	 * per extension instance.
	 */
	private boolean firstVideo = true;
	/**
	 * Field handed to CustomLoader when a global menu action runs; openVideoFormat sets it, and it
	 * is null when the latest format had no fields.
	 */
	private VideoField firstField = null;

	// Extension initializer
	@Override
	public void extensionInit(String asName,
			String asUser,
			String asUserGroup,
			boolean secured,
			SqlAgent agent,
			IntView manager,
			boolean standalone) throws IntViewException {
		super.extensionInit(asName,asUser,asUserGroup,secured,agent,manager,standalone);
	}

	// Rules cache element
	private class RuleCache {
		/**
		 * One ivfieldrules row, with each field named after its column; a zero color means the
		 * rule leaves that color unchanged.
		 */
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
		private int ivbackground;
		private int ivforeground;
		private String ivtooltip;
	}

	// Actions cache element
	private class ActionCache {
		/**
		 * Hash and equality cover all seven string fields and treat nulls as equal to each other,
		 * so two rows with identical column values are equal.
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
		/**
		 * Columns ivarecord, ivafield, ivaclass, ivadescr, ivaclassparms, ivamenu and ivafallback;
		 * afallback names another action by its description.
		 */
		private String record;
		private String field;
		private String aclass;
		private String adescr;
		private String aparms;
		private String amenu;
		private String afallback;
	}

	// Load global menu actions
	private void loadMainMenu(Menu menu) throws Exception {
		// Global actions are rows whose file name is *MAINMENU*, so they share the actions cache
		// under that key.
		List<ActionCache> actions = getActionsCache(asUser.toUpperCase().trim(),"*MAINMENU*");
		if (actions == null || actions.isEmpty())
			return;
		// Actions used only as fallback of another action are not shown in the menu
		Set<String> fba = actions.stream().filter(action->action!=null && action.afallback!=null && !action.afallback.isEmpty()).map(action->action.afallback).collect(Collectors.toSet());
		// The cascade item is added before the loop, so it appears even when every action is
		// hidden as a fallback.
		MenuItem mMenu = VideoBuilder.buildMItem(menu,SWT.CASCADE,Messages.getString("default.actions"),null,0);
		Menu mainMenu = new Menu(menu.getShell(),SWT.DROP_DOWN);
		mMenu.setMenu(mainMenu);
		// Submenus are keyed by their label, so actions with the same amenu text share one cascade
		// item, created when the first such row is reached.
		Map<String,Menu> submenu = new HashMap<String,Menu>();
		for(ActionCache ac : actions) {
			if (fba.contains(ac.adescr))
				continue;
			Menu actMenu = mainMenu;
			if (ac.amenu != null && !ac.amenu.isEmpty()) {
				actMenu = submenu.get(ac.amenu);
				if (actMenu == null) {
					MenuItem mi = new MenuItem(mainMenu,SWT.CASCADE);
					mi.setText(ac.amenu);
					actMenu = new Menu(mainMenu);
					mi.setMenu(actMenu);
					submenu.put(ac.amenu, actMenu);
				}
			}
			MenuItem mifill = VideoBuilder.buildMItem(actMenu,SWT.PUSH,ac.adescr,null,0);
			mifill.addListener(SWT.Selection,new Listener() {
				@Override
				public void handleEvent(Event event) {
					// The listener keeps this row and the whole list so the fallback chain is
					// resolved when the item is clicked.
					executeAction(ac,actions,menu.getShell());
				}
			});
		}
	}

	// Execute an action, following its fallback chain while actions fail
	private void executeAction(ActionCache ac,List<ActionCache> actions,Shell shell) {
		try {
			Action a = new Action();
			a.setActionClass(ac.aclass);
			a.setActionDescr(ac.adescr);
			a.setActionParms(ac.aparms);
			a.setActionSubmenu(ac.amenu);
			a.setFallbackAction(ac.afallback);
			// Runs the action and, while it reports failure, moves to the action whose description
			// equals the fallback name. The loop stops on success, on an empty fallback or on a
			// fallback that is not in the list; an action already tried in this chain is not run again.
			Set<String> tried = new HashSet<String>();
			// Example: A falls back to B and B falls back to A. A fails, B is built and fails, the
			// loop returns to A, tried.add rejects it and the chain ends without running A again.
			do {
				if (!tried.add(a.getActionDescr()))
					break;
				// Each step loads a fresh custom action against firstField. An exception while
				// loading or running any step ends the chain and opens the error dialog.
				GenericCustomAction genAct = CustomLoader.loadCustomAction(firstField,a.getActionClass());
				genAct.loadParameters(a.getActionParms());
				if (genAct.startAction(true))
					break;
				if (a.getFallbackAction() == null || a.getFallbackAction().isEmpty())
					break;
				boolean found = false;
				for(ActionCache act : actions) {
					// The first row whose description matches wins, and the search covers the
					// whole list, including actions hidden from the menu.
					if (act.adescr.equals(a.getFallbackAction())) {
						found = true;
						a = new Action();
						a.setActionClass(act.aclass);
						a.setActionDescr(act.adescr);
						a.setActionParms(act.aparms);
						a.setActionSubmenu(act.amenu);
						a.setFallbackAction(act.afallback);
						break;
					}
				}
				if (!found)
					break;
			} while(true);
		} catch(Exception e) {
			showErrMsgBox(e,shell);
		}
	}

	// Show error message from exception
	private void showErrMsgBox(Exception exerr,Shell shell) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}

	// Attach video
	public void attachVideo(VideoFile video) throws IntViewException {
		if (firstVideo) {
			try {
				// If building the menu throws, firstVideo stays true and the next attach tries
				// again.
				loadMainMenu(video.getManager().getManager().getMainMenu());
			} catch(Exception e) {
				throw new IntViewException(ExceptionType.ERROR,Messages.getString("error.extensions.repvideo"),e);
			}
			firstVideo = false;
		}
		ResultSet rs = null;
		try {
			String user = asUser.toUpperCase().trim();
			// Previous record/field pair, used below to skip later rules for a pair that has
			// already been applied.
			String prevRecord = "§§§§§§";
			String prevField = "§§§§§§§";
			// Keyed by the trimmed video name. On a cache miss the table is read once, and the
			// list is stored even when it is empty, so later attaches reuse it.
			List<RuleCache> rules = rulesCache.get(video.getVideoName().trim());
			if (rules == null) {
				rules = new ArrayList<RuleCache>();
				try {
					// Quotes are doubled before the values are concatenated. The ordering keeps
					// all rows for one record/field pair together, which the skip test below
					// depends on.
					rs = agent.executeSelect("select * from ivfieldrules where (ivuser='"+user.replace("'","''")+"' or ivuser='*ALL') and ivfile='"+video.getVideoName().trim().replace("'","''")+"' order by ivrecord, ivfield, ivuser desc",false);
					while(rs.next()) {
						RuleCache rc = new RuleCache();
						rc.ivrecord = rs.getString("ivrecord");
						rc.ivfield = rs.getString("ivfield");
						rc.ivdftval = rs.getString("ivdftval");
						rc.ivhidden = rs.getBoolean("ivhidden");
						rc.ivprotected = rs.getBoolean("ivprotected");
						rc.ivsetdft = rs.getBoolean("ivsetdft");
						rc.ivonlydft = rs.getBoolean("ivonlydft");
						rc.ivcclass = rs.getString("ivcclass");
						rc.ivvclassparms = rs.getString("ivvclassparms");
						rc.ivchartparm = rs.getString("ivchartparm");
						rc.ivbackground = rs.getInt("ivbackground");
						rc.ivforeground = rs.getInt("ivforeground");
						rc.ivtooltip = rs.getString("ivtooltip");
						rules.add(rc);
					}
					rulesCache.put(video.getVideoName().trim(),rules);
				} finally {
					// Errors while closing are swallowed so that they do not replace the result or
					// the exception already thrown.
					try { agent.closeSelect(rs); rs.close(); } catch(Exception e) {}
				}
			}
			for(RuleCache rc : rules) {
				String recordName = rc.ivrecord;
				String fieldName = rc.ivfield;
				// Within one pair the first row wins. A row without ivonlydft records the pair,
				// and later rows for it are skipped, while an ivonlydft row leaves the pair open.
				// Example: (R,F,onlydft) followed by (R,F,hidden) applies both rows; (R,F,hidden)
				// followed by (R,F,onlydft) applies only the first.
				if (recordName.equals(prevRecord) && fieldName.equals(prevField))
					continue;
				String defaultValue = rc.ivdftval;
				boolean hidden = rc.ivhidden;
				boolean protect = rc.ivprotected;
				boolean setDefault = rc.ivsetdft;
				boolean onlyDefault = rc.ivonlydft;
				String customClass = rc.ivcclass;
				String classParms = rc.ivvclassparms;
				String chartParm = rc.ivchartparm;
				if (!onlyDefault) {
					prevRecord = recordName;
					prevField = fieldName;
				}
				VideoRecord vr = video.getRecordByString(recordName);
				if (vr == null)
					continue;
				VideoField[] vf = null;
				// A field name starting with @ addresses constants by position instead of a named
				// field.
				if (fieldName.startsWith("@"))
					vf = vr.getConstantByPosition(fieldName);
				else 
					vf = vr.getFieldByName(fieldName,false);
				if (vf == null)
					continue;
				for(VideoField field : vf) {
					LinkedHashMap<VideoAttributeType,VideoAttribute> lhm = field.getAttributes();
					// The default goes to the constant value or to the field value, depending on
					// the field's scope.
					if (setDefault) {
						if (field.getScope() == VideoFieldScope.CONSTANT)
							field.setConstantdDftValue(defaultValue);
						else
							field.setFieldDftValue(defaultValue);
					}
					if (chartParm != null && !chartParm.isEmpty())
						field.setGraphParm(chartParm);
					if (hidden) {
						// Hidden and protected both reuse an existing attribute entry or add a new
						// one, then force it active and clear its indicator.
						VideoAttribute va = lhm.get(VideoAttributeType.FIELD_NOT_DISPLAYED);
						if (va == null) {
							va = new VideoAttribute();
							va.setAttrType(VideoAttributeType.FIELD_NOT_DISPLAYED);
							lhm.put(VideoAttributeType.FIELD_NOT_DISPLAYED,va);
						}
						va.setActive(true);
						va.setAttrInd(null);
					}
					if (protect) {
						VideoAttribute va = lhm.get(VideoAttributeType.FIELD_PROTECTED);
						if (va == null) {
							va = new VideoAttribute();
							va.setAttrType(VideoAttributeType.FIELD_PROTECTED);
							lhm.put(VideoAttributeType.FIELD_PROTECTED,va);
						}
						va.setActive(true);
						va.setAttrInd(null);
					}
					// Zero colors and empty tooltips mean no change, so the field keeps the
					// settings it already has.
					if (rc.ivforeground != 0)
						field.setForeground(rc.ivforeground);
					if (rc.ivbackground != 0)
						field.setBackground(rc.ivbackground);
					if (rc.ivtooltip != null && !rc.ivtooltip.isEmpty())
						field.setTooltip(rc.ivtooltip);
					if (customClass != null && !customClass.isEmpty()) {
						// Class and parameters are joined with a colon: class X with parameters p
						// gives X:p. With no parameters the class name is used alone.
						String manager = customClass;
						if (classParms != null && !classParms.isEmpty())
							manager+=(":"+classParms);
						field.setCustomManager(manager);
					}
				}
			}
			// Load actions
			loadActions(user,video);
		} catch(IntViewException e) {
			// An IntViewException passes through unchanged; any other failure, SQL errors
			// included, is wrapped in a SqlException.
			throw e;
		} catch(Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.extensions.repvideo"),e);
		}
	}

	// Load actions for each field
	private void loadActions(String user, VideoFile video) throws Exception {
		try {
			String prevRecord = "§§§§§§";
			String prevField = "§§§§§§§";
			VideoRecord vr = null;
			VideoField[] vf = null;
			// Reads the same cache as the main menu, keyed by the trimmed video name.
			List<ActionCache> actions = getActionsCache(user,video.getVideoName().trim());
			for(ActionCache ac : actions) {
				String recordName = ac.record;
				String fieldName = ac.field;
				// Look up the fields again only when record or field changes
				if (!recordName.equals(prevRecord) || !fieldName.equals(prevField)) {
					prevRecord = recordName;
					prevField = fieldName;
					// vf is cleared first so that, when the record is missing, later rows for the
					// same pair fail the null check instead of reusing the previous pair's fields.
					vf = null;
					vr = video.getRecordByString(recordName);
					if (vr == null)
						continue;
					// Unlike rules, action rows do not treat @ names as constants.
					vf = vr.getFieldByName(fieldName,false);
				}
				if (vf == null)
					continue;
				for(VideoField field : vf) {
					// Each matching field gets its own Action object built from the row.
					Action action = new Action();
					action.setActionClass(ac.aclass);
					action.setActionDescr(ac.adescr);
					action.setActionParms(ac.aparms);
					action.setActionSubmenu(ac.amenu);
					action.setFallbackAction(ac.afallback);
					field.addAction(action);
				}
			}
		} catch(Exception e) {
			throw e;
		}
	}

	// Load personalized actions
	private List<ActionCache> getActionsCache(String usr,String video) throws Exception {
		ResultSet rs = null;
		try {
			// The cache is keyed by video only. The user filters the rows just once, when they are
			// first read.
			List<ActionCache> actions = actionsCache.get(video);
			if (actions != null)
				return actions;
			actions = new ArrayList<ActionCache>();
			String sql = "SELECT * from ivfieldactions where " +
					"ivafile='"+video.replace("'","''")+"' and " + 
					"(ivauser='"+usr.replace("'","''")+"' or ivauser='*ALL')" + 
					" order by ivarecord, ivafield, ivaprg";
			rs = agent.executeSelect(sql,false);
			try {
				while(rs.next()) {
					ActionCache ac = new ActionCache();
					ac.record = rs.getString("ivarecord");
					ac.field = rs.getString("ivafield");
					ac.aclass = rs.getString("ivaclass");
					ac.adescr = rs.getString("ivadescr");
					ac.aparms = rs.getString("ivaclassparms");
					ac.amenu = rs.getString("ivamenu");
					ac.afallback = rs.getString("ivafallback");
					actions.add(ac);
				}
				// Stored under the trimmed name. Callers in this class already pass trimmed names,
				// so later lookups find the entry.
				actionsCache.put(video.trim(),actions);
			} finally {
				try { agent.closeSelect(rs); rs.close(); } catch(Exception e) {}
			}
			return actions;
		} catch(Exception e) {
			throw e;
		}
	}

	// Close
	public void close() {
	}

	// Detach video
	public void detachVideo(VideoFile video) {
	}

	// Get extension name
	public String getName() {
		return "Gestione attributi estesi";
	}

	// Get extension description
	public String getDescription() {
		return Messages.getString("text.extensions.attribs.extendenattribsmgr");
	}

	// Get video control
	public Control getVideoControl(Composite father) {
		// Returns no control because this extension only changes fields and menus.
		return null;
	}

	// Remember the first field of the format
	public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {
		// Each call replaces firstField, so the latest call decides which field global menu
		// actions receive.
		if (fields != null && !fields.isEmpty())
			firstField = fields.get(0);
		else
			firstField = null;
	}

	// This is not a video extension
	public boolean isVideoExtension() {
		return false;
	}

	// Check if enabled 
	public boolean isEnabled() {
		return true;
	}

	// Toggle right area
	public void toggleRightArea(boolean enabled, Composite parent) {
	}

	// Invalidate rules cache when defaults are exported
	@Override
	public void dataExported(ExportType expTyp) {
		// Only a DEFAULTS export drops the cached rules, so the next attachVideo reads them again.
		// The actions cache is kept.
		if (expTyp == ExportType.DEFAULTS)
			rulesCache.clear();
		super.dataExported(expTyp);
	}

}
