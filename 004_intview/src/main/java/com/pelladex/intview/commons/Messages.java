package com.pelladex.intview.commons;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "resources.Messages";
	private static ResourceBundle bundle = null;
	private static Locale actLocale = null;

	private Messages()
	{
	}

	/**
	 * Returns a message for a key
	 * @param key
	 * @return message
	 */
	public static String getString(String key)
	{
		try
		{
			if (bundle == null)
				setActLocale(Locale.getDefault());
			// The first call loads the bundle for the default locale; a key absent from the bundle
			// comes back wrapped in exclamation marks, so "text.graph.bar" missing yields
			// "!text.graph.bar!".
			return bundle.getString(key);
		} catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
	/**
	 * Set a new locale. Note, if old locale is the same,
	 * it will not set a new one!
	 * @param l new locale
	 */
	public static synchronized void setActLocale(Locale l)
	{
		// A null locale is ignored and the current bundle is kept.
		if (l == null)
			return;
		if (actLocale != null)
			if (l.equals(actLocale))
				return;
		actLocale = l;
		// Reached only for a non-null locale that differs from the current one.
		bundle = ResourceBundle.getBundle(BUNDLE_NAME, actLocale);
	}
}
