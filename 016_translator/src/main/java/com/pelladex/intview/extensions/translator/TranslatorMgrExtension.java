/*
 * Translates the values of constant fields and non-numeric output fields into the client locale
 * when the server locale is known and differs from it. extensionInit records the client locale
 * string. attachVideo must run before openVideoFormat: it decides whether translation is on and
 * creates the cache. openVideoFormat then collects the eligible fields and applies translations.
 * For each trimmed value, the cache is checked first, then the ivconsttrans table. Found
 * translations are cached, and close empties the cache.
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

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

public class TranslatorMgrExtension extends GenericExtension {
	
	/**
	 * Stays null until openVideoFormat runs with translation on; applyTranslations returns early
	 * while it is null.
	 */
	private Vector videoFields = null;
	/**
	 * Also read by TableClickListener to refuse editing longer source texts.
	 */
	public static final int MAX_CONST_LENGHT = 256; 	
	private String clientLocaleString = null; 
	/**
	 * False when the server locale is null or equals the client locale.
	 */
	private boolean translating = false; 
	/**
	 * Maps trimmed source text to its translation; it is created once and then kept across
	 * attachVideo calls.
	 */
	private HashMap translationCache = null;
	
	

	public void extensionInit(String name, String desc, SqlAgent sqlAgent, IntView intViewMgr,
			boolean prefUsed) {
		super.extensionInit(name, desc, sqlAgent, intViewMgr, prefUsed);
		this.videoFields = null;
		this.clientLocaleString = LocaleUtils.localeToString(IntViewEnviroment.getClientLocale());
		
	}

	public void activateExtension(ToolBar toolbar, Menu menu) {
		super.activateExtension(toolbar, menu);
	}

	public boolean isEnabled() {
		return true;
	}

	public void attachVideo(VideoFile file) {
		Locale locale = manager.getExtensionMgr().getServerLocale();
		translating = (locale != null && !locale.equals(IntViewEnviroment.getClientLocale())); 
		if (translating && this.translationCache == null) this.translationCache = new HashMap();
	}

	public void close() {
		// Does nothing if no video was ever attached with translation on.
		if (this.translationCache != null) synchronized (this.translationCache) {
			this.translationCache.clear();
		}			
	}

	public void detachVideo(VideoFile file) {
	}

	public String getDescription() {
		return Messages.getString("text.extensions.translator.translator");
	}

	public String getName() {
		return "Traduttore"; //$NON-NLS-1$
	}

	public Control getVideoControl(Composite parent) {
		return null;
	}

	public void openVideoFormat(Vector videoFormat) {
		int i;
		VideoField field;
		
		if (!this.translating) return;
		
		this.videoFields = new Vector();
		for (i = 0; i < videoFormat.size(); i++) {
			field = (VideoField) videoFormat.elementAt(i);
			// Fields chosen are constants whose name does not start with "*", and output fields
			// whose type is not NUMERIC.
			if ((field.getScope() == VideoFieldScope.CONSTANT && !field.getFieldName().startsWith("*")) ||  //$NON-NLS-1$
					(field.getScope() == VideoFieldScope.OUTPUT && field.getType() != VideoFieldType.NUMERIC)) {
				videoFields.addElement(field);
			}
		}
		
		this.applyTranslations();
	}

	public boolean isVideoExtension() {
		return false;
	}

	/**
	 * Lookup for translation when video fields are created.
	 */
	private void applyTranslations() {
		int i;
		String strDaTr = null;
		VideoField field = null;
		String strCurStr = null;
		
		try {
			if (videoFields == null) return;
			
			for (i = 0; i < videoFields.size(); i++) {
				field = (VideoField)videoFields.elementAt(i);
				// The trimmed value is the key, so "  Total" and "Total" share one cache entry and
				// one lookup.
				strCurStr = field.getFieldValue().trim();
				if (strCurStr.isEmpty()) continue;
				if ((strDaTr = (String) translationCache.get(strCurStr)) == null) {
					strDaTr = this.lookupTranslation(strCurStr);
					// An empty result means no translation. It is not cached, so the same text is
					// queried again the next time, and the field gets no translated value.
					if (strDaTr.isEmpty()) continue;
					translationCache.put(strCurStr, strDaTr);
				}
				// To keep field behavior of original IU, fields which
				// starts with Space Characters, must keept same number of spaces
				// count number of spaces at the beginnig and complete with spaces the value
				strCurStr = field.getFieldValue();
				// Counts the leading spaces of the untrimmed value and appends that many spaces
				// after the translation. With "  Total" and translation "X", the stored value
				// becomes "X  ". Reassigning strDaTr leaves the cached entry unpadded.
				if (strCurStr.startsWith(" ")) { //$NON-NLS-1$
					char[] spaces = strCurStr.toCharArray();
					for (int s = 0; s < spaces.length; s++) {
						if (spaces[s] == ' ') strDaTr = strDaTr + " "; //$NON-NLS-1$
						else break;
					}
				}
				field.setFieldTranslatedValue(strDaTr);
			}
		} catch (Exception e) {
			// Any failure, including a lookup error, reaches the caller as a VideoException.
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.extensions.buildvideo"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Looks for a translation in database for given string.
	 * @param text source text
	 * @return found translation
	 * @throws IntViewException
	 */
	private String lookupTranslation(String text)
			throws IntViewException {
		
		ResultSet rs = null;
		String strDa = null;
		String strA = null;
		
		try {
			strA = this.clientLocaleString ;
			// The source text goes through the agent's fixStringSpecialChars before being placed
			// inside the quoted query literal.
			strDa = agent.fixStringSpecialChars(text);
			rs = agent.executeSelect("select ivctrans from ivconsttrans " + //$NON-NLS-1$
				"where ivclocale='" + strA + "'  " + //$NON-NLS-1$ //$NON-NLS-2$
				"and ivctext='" + strDa + "'", false); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the first matching row is used; when there is none, the empty string tells
			// applyTranslations to skip the field.
			if (!rs.next()) strA = ""; //$NON-NLS-1$
			else strA = rs.getString("ivctrans"); //$NON-NLS-1$
			agent.closeSelect(rs);
			rs.close();
			rs = null;
			return strA;
		} catch (IntViewException ie) {
			// IntViewException is rethrown unchanged; any other exception is wrapped in an
			// SqlException.
			throw ie;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.extensions.reptransl"), e); //$NON-NLS-1$
		} 
	}

	
}
