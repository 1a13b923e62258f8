/*
 * Translates the text of a video format into the client locale: constant and non-numeric output
 * field texts, values of translatable combos, and tooltips. Each text is trimmed and looked up in
 * the ivconsttrans table, with a cache in front of the query. extensionInit fixes the client
 * locale string. attachVideo decides whether translation is active and creates the cache, so it
 * must run before openVideoFormat. openVideoFormat then sorts the fields into three lists and
 * calls loadTranslations, which writes results back through the translated-value setters. close
 * empties the cache.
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
import com.pelladex.intview.video.IntViewEnviroment;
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
 * Video Extension che effettua la traduzione di campi video costanti e di output
 */
public class TranslatorMgrExtension extends GenericExtension {
	
	/**
	 * Constant fields whose name does not start with "*" and non-numeric output fields; their
	 * displayed value is translated. Rebuilt on each openVideoFormat call.
	 */
	private List<VideoField> fields = null;
	/**
	 * Fields with an attached CCombo that failed both text checks; their option values are
	 * translated, not the field value.
	 */
	private List<VideoField> combos = null;
	private List<VideoField> tooltips = null;
	
	public static final int MAX_CONST_LENGHT = 256;
	
	private String clientLocale = null;
	
	private boolean enabled = false;
	
	/**
	 * Maps trimmed source text to its translation across every video attached while the extension
	 * lives. Texts with no database row are not stored, so they are queried again on every format.
	 */
	private HashMap<String, String> cache = null;

	
	@Override
	public void extensionInit(String asName, String asUser, String asUserGroup, boolean secured, SqlAgent agent, IntView manager, boolean standalone) throws IntViewException {
		super.extensionInit(asName, asUser, asUserGroup, secured, agent, manager, standalone);
		// Drops lists from an earlier format; the locale is turned once into the string form the
		// query compares against ivclocale.
		this.fields = null;
		this.combos = null;
		this.tooltips = null;
		this.clientLocale = LocaleUtils.localeToString(IntViewEnviroment.getClientLocale());
	}

	
	@Override
	public void activateExtension(ToolBar toolBar, Menu menu) throws IntViewException {
		super.activateExtension(toolBar, menu);
	}
	
	
	@Override
	public void attachVideo(VideoFile video) throws IntViewException {
		Locale serverLocale = this.manager.getExtensionMgr().getServerLocale();
		// Translation runs only when the server and client locales differ; with equal locales
		// openVideoFormat returns at once.
		this.enabled = ! LocaleUtils.compareLocales(serverLocale, IntViewEnviroment.getClientLocale());
		// An existing cache is kept, so translations found for one video serve the next.
		if (this.enabled && this.cache==null) {
			this.cache = new HashMap<String, String>();
		}
	}


	@Override
	public void close() {
		if (this.cache!=null) {
			synchronized (this.cache) {
				this.cache.clear();
			}
		}
	}


	@Override
	public void detachVideo(VideoFile video) {
	}

	@Override
	public String getName() {
		return "Traduttore";
	}

	@Override
	public String getDescription() {
		return Messages.getString("text.extensions.translator.translator");
	}

	@Override
	public Control getVideoControl(Composite parent) {
		return null;
	}

	@Override
	public boolean isVideoExtension() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}



	@Override
	public void openVideoFormat(Vector<VideoField> videoFields) throws IntViewException {
		if (! this.enabled) return;
		
		this.fields = new ArrayList<VideoField>();
		this.combos = new ArrayList<VideoField>();
		this.tooltips = new ArrayList<VideoField>();
		
		// Because of the else-if chain a field lands in fields or combos, never both: an output
		// text field with a combo is translated only as text, while a "*"-named constant with a
		// combo goes to combos. The tooltip check is independent of both.
		for (VideoField f : videoFields) {
			
			if (f.getScope()==VideoFieldScope.CONSTANT && ! f.getFieldName().startsWith("*")) {
				this.fields.add(f);
			}
			else if (f.getScope()==VideoFieldScope.OUTPUT && f.getType()!=VideoFieldType.NUMERIC) {
				this .fields.add(f);
			}
			
			else if (f.getCustomWidgetAttached()!=null && f.getCustomWidgetAttached() instanceof CCombo) {
				this .combos.add(f);
			}
			
			if (f.getTooltip(false)!=null && ! f.getTooltip(false).isEmpty()) {
				this .tooltips.add(f);
			}
		}
		
		loadTranslations();
	}


	@Override
	public void toggleRightArea(boolean on, Composite parent) {
	}

	
	private void loadTranslations() throws IntViewException {
		
		try {
			if (this.fields!=null) {
				for (VideoField f : this.fields) {
					// Trimming makes "Nome" and "  Nome " share one cache entry and one query.
					String key = f.getFieldValue().trim();
					if (key.isEmpty()) continue;

					String val = this.cache.get(key);
					if (val==null) {
						val = repSqlTranslation(key);
						// An empty result means no row, so no setter is called and the field keeps
						// its original text.
						if (val.isEmpty()) {
							continue; //no translation
						}
						else {
							this.cache.put(key, val);
						}
					}
					
					// one trailing space for each leading space of the original text
					String rv = f.getFieldValue();
					// Example: original "  Nome" with translation "Name" becomes "Name  ", keeping
					// the field's overall width.
					if (rv.startsWith(" ")) {
						for (char element : rv.toCharArray()) {
							if (element==' ') {
								val = val + " ";
							}
							else break;
						}
					}
					f.setFieldTranslatedValue(val);
				}
			}

			if (this.combos!=null) {
				for (VideoField f : this.combos) {
					CCombo combo = (CCombo) f.getCustomWidgetAttached();
					if (! combo.isTranslableCombo()) continue;
					
					// The array is as long as the combo values so indexes match; blank or
					// untranslated entries stay null.
					String[] translated = new String[combo.getComboValues().length];
					for (int i=0; i<combo.getComboValues().length; i++) {
						String key = combo.getComboValues()[i].trim();
						if (key.isEmpty()) continue;

						String val = this.cache.get(key);
						if (val==null) {
							val = repSqlTranslation(key);
							if (val.isEmpty()) {
								continue; //no translation
							}
							else {
								this.cache.put(key, val);
							}
						}
						String rv = combo.getComboValues()[i];
						if (rv.startsWith(" ")) {
							for (char element : rv.toCharArray()) {
								if (element==' ') {
									val = val + " ";
								}
								else break;
							}
						}
						translated[i] = val;
					}
					
					combo.setComboTranslatedValues(translated);
				}
			}

			if (this.tooltips!=null) {
				for (VideoField f : this.tooltips) {
					String key = f.getTooltip(false).trim();
					if (key.isEmpty()) continue;

					String val = this.cache.get(key);
					if (val==null) {
						val = repSqlTranslation(key);
						if (val.isEmpty()) {
							continue; //no translation
						}
						else {
							this.cache.put(key, val);
						}
					}
					String rv = f.getTooltip(false);
					if (rv.startsWith(" ")) {
						for (char element : rv.toCharArray()) {
							if (element==' ') {
								val = val + " ";
							}
							else break;
						}
					}
					f.setTooltipTranslatedValue(val);
				}
			}		
		}
		
		catch (Exception ex) {
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.buildvideo"), ex);
		}
	}
	
	
	private String repSqlTranslation(String key) throws IntViewException {
		try {
			String value = null;
			// Only the key passes through fixStringSpecialChars; only the first matching row is
			// read.
			ResultSet rs = this.agent.executeSelect("select ivctrans from ivconsttrans where ivclocale='" + this.clientLocale + "' " + " and ivctext='" + this.agent.fixStringSpecialChars(key) + "'", false);
			if (! rs.next()) {
				value = "";
			}
			else {
				value = rs.getString("ivctrans");
			}
			
			// The agent is told the select is done before the result set itself is closed.
			this.agent.closeSelect(rs); 
			rs.close();
			return value;
		}
		
		catch (IntViewException ex) {
			// Passed through unchanged so callers see the agent's own error; other exceptions are
			// wrapped as SqlException.
			throw ex;
		}
		
		catch (Exception ex) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.reptransl"), ex);
		}
	}
	
}
