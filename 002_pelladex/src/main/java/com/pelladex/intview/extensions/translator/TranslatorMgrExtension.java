/*
 * Translates the text of a video format's fields into the client locale, using rows of the
 * ivconsttrans table read through the SQL agent. extensionInit stores the client locale used in
 * each query. attachVideo turns translation on only when the server and client locales differ, and
 * creates the cache the first time it is on. openVideoFormat then picks the candidate fields and
 * fills in their translated values, querying only keys not already cached. close empties the
 * cache, so attachVideo must run before any format is opened.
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

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Translator manager extension performs on the fly browsed data translation. It reads
 * translations from special table into dbclient(ivconsttrans).
 */
public class TranslatorMgrExtension extends GenericExtension {
	private Vector<VideoField> fields=null;
	public final static int MAX_CONST_LENGHT=256;
	private String clientLocale=null;
	private boolean enabled=false;
	/**
	 * Maps a trimmed field value to its translation. Only lookups that return text are stored, so
	 * a value with no translation is queried again every time a format is opened.
	 */
	private HashMap<String, String> cache=null;

	@Override
	public void extensionInit(String asName, String asUser, SqlAgent agent, IntView manager,boolean standalone) 
		throws IntViewException
	{
		super.extensionInit(asName, asUser, agent, manager,standalone);
		fields=null;
		clientLocale=LocaleUtils.localeToString(IntViewEnvironment.getClientLocale());
	}

	@Override
	public void activateExtension(ToolBar toolBar, Menu menu) 
		throws IntViewException 
	{
		super.activateExtension(toolBar, menu);
	}

	public void attachVideo(VideoFile video) throws IntViewException {
		Locale l=manager.getExtensionMgr().getServerLocale();
		// Recomputed on every attach. When the locales match, openVideoFormat returns early, so
		// loadTranslations never uses the cache while it may still be null.
		enabled=!LocaleUtils.compareLocales(l,IntViewEnvironment.getClientLocale());
		if (enabled && cache==null) {
			cache=new HashMap<String, String>();
		}
	}

	public void close() {
		if (cache!=null) {
			synchronized(cache) {
				cache.clear();
			}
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
		fields=new Vector<VideoField>();
		// Keeps constants, except those whose name starts with "*", and output fields of any type
		// but NUMERIC.
		for (VideoField f :flds) {
			// consider only column types that are string by definition or datatype
			//numeric are not fieldof interest
			if (f.getScope()==VideoFieldScope.CONSTANT 
				&& !f.getFieldName().startsWith("*")) //NON-NLS-1$
			{
				fields.add(f);
			} else {
				if (f.getScope()==VideoFieldScope.OUTPUT && 
					f.getType()!=VideoFieldType.NUMERIC)
				{
					fields.add(f);
				}
			}

		}
		loadTranslations();
	}

	private void loadTranslations() throws IntViewException {
		try {
			if (fields==null) {
				return;
			}
			for (VideoField f:fields) {
				// Trimming lets "  Qty" and "Qty" share one cache entry and one query.
				String key=f.getFieldValue().trim();
				//empty (trimmed) value
				if (key.isEmpty()) {
					continue;
				}
				String val=cache.get(key);
				if (val==null) {
					val=repSqlTranslation(key);
					// An empty result means no row was found, so the field gets no translated
					// value and nothing is cached.
					if (val.isEmpty()) {
						continue;
					}
					cache.put(key, val);
				}
				String rv=f.getFieldValue();
				// Appends one trailing space for each leading space of the original. The loop
				// stops at the first non-space, so "  Qty" translated as "Quantita" becomes
				// "Quantita  ".
				if (rv.startsWith(" ")) { //pad the translation with as many spaces as the original has at the start //NON-NLS-1$
					char[] c=rv.toCharArray();
					for (int i=0;i<c.length && c[i]==' ';i++) {
						val+=" "; //NON-NLS-1$
					}
				}
				f.setFieldTranslatedValue(val);
			}
		} catch (Exception e) {
			// Any failure, including SQL errors from the lookup, reaches the caller as a
			// VideoException.
			throw new VideoException(ExceptionType.ERROR,Messages.getString("error.extensions.buildvideo"), e);
		}
			
	}
	
	private String repSqlTranslation(String key) 
		throws IntViewException 
	{
		try {
			String value=null;
			// The key is passed through fixStringSpecialChars before it is quoted, and only the
			// first matching row is read.
			ResultSet rs=agent.executeSelect("select ivctrans from ivconsttrans where ivclocale='"+clientLocale+
					"'  and ivctext='"+agent.fixStringSpecialChars(key)+"'", false);
				if (rs.next()) {
					value=rs.getString("ivctrans"); //NON-NLS-1$
				} else {
					//no translation found
					value=""; //NON-NLS-1$
				}
			agent.closeSelect(rs);
			rs.close();
			return value;
		} catch (IntViewException e) {
			// IntViewException is passed on unchanged, and any other exception is wrapped in a
			// SqlException.
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.extensions.reptransl"), e);
		}
	}

	public boolean isVideoExtension() {
		return false;
	}

	public boolean isEnabled() {
		// Returns true in every case; the enabled field only controls whether openVideoFormat does
		// any work.
		return true;
	}

	public void toggleRightArea(boolean enabled, Composite parent) {
	}

}
