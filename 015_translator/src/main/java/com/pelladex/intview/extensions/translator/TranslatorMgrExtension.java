/*
 * Replaces field values, combo entries and tooltips of a video format with translations for the
 * client locale, looked up in the ivconsttrans table. attachVideo turns the work on only when the
 * server and client locales differ, and creates the cache in that case. openVideoFormat must run
 * after attachVideo. It sorts the format's fields into three lists and calls loadTranslations,
 * which fills each translated value. For each text it trims the key, checks the cache, falls back
 * to the database, and re-adds leading spaces as trailing ones. close empties the cache.
 */
package com.pelladex.intview.extensions.translator;

import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.customwidgets.CCombo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

/**
 * 
 * Extension per la gestione delle traduzioni di campi, combo e tooltip.
 * 
 */

public class TranslatorMgrExtension extends GenericExtension {

	/**
	 * Stay null until openVideoFormat fills them for the current format.
	 */
	private List<VideoField> fields = null;
	private List<VideoField> combos = null;
	private List<VideoField> tooltips = null;

	/**
	 * Also read by the table cell editor to refuse keys longer than this.
	 */
	public static final int MAX_CONST_LENGHT = 256;

	/**
	 * Computed once in extensionInit; used as the ivclocale filter in every query.
	 */
	private String clientLocale = null;
	private boolean enabled = false;

	/**
	 * Maps trimmed source text to its translation and is kept across videos. Only non-empty
	 * translations are stored, so a text with no translation is queried again each time.
	 */
	private HashMap<String, String> cache = null;

	public TranslatorMgrExtension() {
	}

	public void extensionInit(String asName, String asUser, String asUserGroup, boolean secured, SqlAgent agent,
			IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, asUserGroup, secured, agent, manager, standalone);
		this.fields = null;
		this.combos = null;
		this.tooltips = null;
		clientLocale = LocaleUtils.localeToString(IntViewEnvironment.getClientLocale());
	}

	public void activateExtension(ToolBar toolBar, Menu menu) throws IntViewException {
		super.activateExtension(toolBar, menu);
	}

	public void attachVideo(VideoFile video) throws IntViewException {
		Locale l = manager.getExtensionMgr().getServerLocale();
		// Translation is needed only when the client locale differs from the server locale;
		// openVideoFormat relies on the cache existing whenever enabled is true.
		this.enabled = !LocaleUtils.compareLocales(l, IntViewEnvironment.getClientLocale());
		if (enabled && cache == null) {
			cache = new HashMap<String, String>();
		}
	}

	public void close() {
		// Synchronized on the map itself, so callers that lock the same map cannot run while it is
		// cleared.
		if (cache != null)
			synchronized (cache) {
				cache.clear();
			}
	}

	public void detachVideo(VideoFile video) {
	}

	public String getName() {
		return "Traduttore";
	}

	public String getDescription() {
		return Messages.getString("text.extensions.translator.translator");
	}

	public Control getVideoControl(Composite father) {
		return null;
	}

	public void openVideoFormat(Vector<VideoField> flds) throws IntViewException {

		if (!enabled)
			return;

		fields = new ArrayList<VideoField>();
		combos = new ArrayList<VideoField>();
		tooltips = new ArrayList<VideoField>();

		for (VideoField f : flds) {
			// Takes constants whose name does not start with "*" and non-numeric outputs; fields
			// failing both tests go to combos only if a CCombo is attached. Any field can also be
			// added to tooltips.
			if (f.getScope() == VideoFieldScope.CONSTANT && !f.getFieldName().startsWith("*")) {
				fields.add(f);
			} else if (f.getScope() == VideoFieldScope.OUTPUT && f.getType() != VideoFieldType.NUMERIC) {
				fields.add(f);
			} else if (f.getCustomWidgetAttached() != null && (Object) f.getCustomWidgetAttached() instanceof CCombo) {
				combos.add(f);
			}
			
			if(f.getTooltip(false)!=null && !f.getTooltip(false).isEmpty()) {
				tooltips.add(f);
			}
		}
		loadTranslations();
	}

	/**
	 * Each of the three blocks repeats the same lookup. The key is trimmed, and blank texts are
	 * skipped. A cache miss goes to repSqlTranslation, and an empty result leaves the original
	 * text untranslated.
	 */
	private void loadTranslations() throws IntViewException {
		try {

			String key, val;

			if (fields != null) {
				for (VideoField f : fields) {

					key = f.getFieldValue().trim();
					if (key.isEmpty())
						continue;

					// A cache hit avoids a database query per field.
					val = cache.get(key);
					if (val == null) {
						val = repSqlTranslation(key);
						if (val.isEmpty())
							continue;
						cache.put(key, val);
					}

					// per ogni spazio iniziale del testo originale aggiunge uno spazio in coda alla traduzione
					String rv = f.getFieldValue();
					// Counts leading spaces and appends that many after the translation. For
					// example, with "  Totale" and a stored "Total", the result is "Total"
					// followed by two spaces.
					if (rv.startsWith(" ")) {
						for (char element : rv.toCharArray()) {
							if (element != ' ')
								break;
							val = val + " ";
						}
					}
					f.setFieldTranslatedValue(val);
				}
			}

			if (combos != null) {
				for (VideoField f : combos) {
					CCombo combo = (CCombo) (Object) f.getCustomWidgetAttached();
					if (!combo.isTranslableCombo())
						continue;
					// Entries for blank or untranslated values stay null in this array.
					String[] translated = new String[combo.getComboValues().length];
					for (int i = 0; i < combo.getComboValues().length; i++) {
						key = combo.getComboValues()[i].trim();
						if (key.isEmpty())
							continue;

						val = cache.get(key);
						if (val == null) {
							val = repSqlTranslation(key);
							if (val.isEmpty())
								continue;
							cache.put(key, val);
						}

						String rv = combo.getComboValues()[i];
						if (rv.startsWith(" ")) {
							for (char element : rv.toCharArray()) {
								if (element != ' ')
									break;
								val = val + " ";
							}
						}

						translated[i] = val;
					}
					combo.setComboTranslatedValues(translated);
				}
			}
			
			if (tooltips != null) {
				for (VideoField f : tooltips) {

					key = f.getTooltip(false).trim();
					if (key.isEmpty())
						continue;

					val = cache.get(key);
					if (val == null) {
						val = repSqlTranslation(key);
						if (val.isEmpty())
							continue;
						cache.put(key, val);
					}

					String rv = f.getTooltip(false);
					if (rv.startsWith(" ")) {
						for (char element : rv.toCharArray()) {
							if (element != ' ')
								break;
							val = val + " ";
						}
					}
					f.setTooltipTranslatedValue(val);
				}
			}
		} catch (Exception e) {
			// Any failure, including a query error, is reported as a single VideoException.
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.buildvideo"), e);
		}
	}
	
	/**
	 * Returns ivctrans from the first matching row, or "" when no row exists for this locale and
	 * text.
	 */
	private String repSqlTranslation(String key) throws IntViewException {
		try {
			String value = null;
			ResultSet rs = agent.executeSelect("select ivctrans from ivconsttrans where ivclocale='" + clientLocale
					+ "'  and ivctext='" + agent.fixStringSpecialChars(key) + "'", false);
			if (!rs.next()) {
				value = "";
			} else
				value = rs.getString("ivctrans");
			agent.closeSelect(rs);
			rs.close();
			return value;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.reptransl"), e);
		}
	}

	/**
	 * Reports false, so the extension supplies no video control; getVideoControl returns null as
	 * well.
	 */
	public boolean isVideoExtension() {
		return false;
	}

	public void toggleRightArea(boolean enabled, Composite parent) {
	}

	/**
	 * Returns true regardless of the locale check done in attachVideo.
	 */
	public boolean isEnabled() {
		return true;
	}
}
