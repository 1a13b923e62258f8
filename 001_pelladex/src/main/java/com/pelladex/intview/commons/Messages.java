package com.pelladex.intview.commons;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 
 * This class returns the string according to the string ID.<BR>
 * The strings are located in the file Messages_XX_YY_ZZ.properties, where XX-YY_ZZ
 * constitutes the language, country and variant.For example Messages_en_US_WIN will contain all
 * the text in English/US/WIN.<BR>
 * If this file is not found it will look for Messages_en_US.properties. When this file is not
 * found it will look for Messages_en.properties, and if it is not found it will look for the
 * default file.
 * 
 */
public class Messages
{
    /**
     * Base name of the properties family; lookup falls back from full locale to language to the
     * default file.
     */
    private static final String bundleName = "resources.Messages";//$NON-NLS-1$
    private static ResourceBundle bundle = null;
    private static Locale activeLocale = null;
    
    private Messages()
    {
    }
    
    /**
     * Returns the message in the resource bundle according to the ID
     * 
     * @param key The ID of the text
     * @return The message
     */
    public static String getString(String key)
    {
        String s = null;
        try
        {
            // Lazily loads the bundle for the JVM default locale on first use.
            if (bundle == null)
            {
                setActLocale(Locale.getDefault());
            }
            s = bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key returns the key wrapped in exclamation marks so it stands out in the
            // UI instead of failing.
            s = '!' + key + '!';
        }
        return s;
    }
    
    /**
     * Set the active locale to be use to choose the text in the resource bundle.
     * 
     * @param locale active active locale
     */
    public static synchronized void setActLocale(Locale locale)
    {
        // A null argument keeps the current locale, and does nothing if none has been set yet.
        if (locale == null)
        {
            if (activeLocale == null)
                return;
            locale = activeLocale;
        }
        if (activeLocale != null)
        {
            // Reloading is skipped when the locale is unchanged.
            if (locale.equals(activeLocale))
                return;
        }
        activeLocale = locale;
        bundle = ResourceBundle.getBundle(bundleName, activeLocale);
    }
}
